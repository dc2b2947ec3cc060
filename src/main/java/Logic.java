/*
 * Runs one board of play: initLevel builds grid codes and piece slots from a layout, key handlers
 * move a cursor or a held piece, and a per-frame sequence glides pieces, finds runs of three and
 * removes what vanished. The static arrays slots, arrived, vanishing and marked are shared by
 * every instance and tie each board cell to a piece slot and to that slot's frame state.
 * updatePieces must run before updateMatches in a frame, since arrived is true only in the frame a
 * piece reaches its cell, and updateDrops removes a vanishing piece once its cooldown is 0.
 * Scores, bonuses, clocks and counts go into GameState, and popups and effects into GameCanvas
 * arrays.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The rules of play: the board, the cursor, moves, runs that clear, the clock and refills.
 * Pieces live in slots 1..40 of GameCanvas.pieceSprites (slot 0 is the cursor); a slot's cell
 * is kept in pieceTargets, in the same 1/16 px units as the piece's position.
 */
public final class Logic {
    // how far a piece glides a frame: 4 px, in 1/16 px
    private static final int GLIDE = 64;
    // frames a cleared piece takes to vanish
    private static final int VANISH = 6;
    /**
     * The piece slot resting in each cell, or 0 when no piece is there; exit cells keep 0.
     */
    private static int[][] slots = new int[11][10];
    /**
     * Set by updatePieces only in the frame a piece lands on its target, and cleared again in the
     * next frame.
     */
    private static boolean[] arrived = new boolean[41];
    /**
     * True from clear until updateDrops removes the piece; runs and pick-ups skip vanishing
     * pieces.
     */
    private static boolean[] vanishing = new boolean[41];
    // the cells of the pieces to clear; clear() empties it again
    private static boolean[][] marked = new boolean[11][10];
    /**
     * Always within rows 1..9 and columns 1..8, so a held piece moved one cell out from it stays
     * inside the 11 x 10 grid.
     */
    private static int cursorRow;
    private static int cursorCol;
    // moves in a row that cleared something, and whether the last move has cleared yet
    private static int combo;
    /**
     * clear raises combo only while this is false, so one move counts once however many runs it
     * causes.
     */
    private static boolean moveCleared;
    private GameScreen screen;

    public Logic(GameScreen screen) {
        this.screen = screen;
    }

    public final void initLevel() {
        // Layouts wrap around: with 30 layouts, level 35 uses layout 4.
        String[] layout = LevelData.layouts[(GameState.gameMode == 7 ? GameState.randomPick : GameState.level - 1) % LevelData.layouts.length];
        // The tens of level - 1, wrapped to 0..9: levels 1..10 give 0, level 23 gives 2 and level
        // 101 gives 0 again.
        int stage = ((GameState.level - 1) / 10) % 10;
        // Every slot must be free before addPiece runs, so pieces fill slots from 1 up.
        freeSlots();
        for (int k = 0; k < 10; ++k) {
            GameCanvas.scorePopups[k].state = 0;
            GameCanvas.scorePopups[k].rise = 0;
            GameCanvas.scorePopups[k].points = 0;
        }
        // Reset before the layout's pieces are added, since addPiece counts each one into
        // targetsTotal.
        GameState.targetsTotal = 0;
        GameState.targetsCleared = 0;
        GameState.selection = -1;
        // runs that no move made (a new board, a refill) do not start a combo
        combo = 0;
        // With moveCleared already true, runs found before the first move neither raise combo nor
        // reset it.
        moveCleared = true;
        for (int row = 0; row < 11; ++row) {
            for (int col = 0; col < 10; ++col) {
                char c = layout[row].charAt(col);
                if (c == 'E') {
                    GameState.grid[row][col] = 162;
                }
                else if (c == '#') {
                    // Two wall codes a stage, in a checkerboard: stage 2 alternates 124 and 125.
                    GameState.grid[row][col] = 120 + 2 * stage + (row + col) % 2;
                }
                else if (c == ' ') {
                    // Twelve floor codes a stage, cycling with the cell number: row 1, column 3 of
                    // stage 0 gives 13 % 12 = 1.
                    GameState.grid[row][col] = 12 * stage + (row * 10 + col) % 12;
                }
                else {
                    // Every other character, including the piece letters, becomes empty field;
                    // addPiece then writes the piece kind over it.
                    GameState.grid[row][col] = 161;
                    // endless mode takes the layout's pieces out and fills the board itself
                    if (c >= 'a' && c <= 'o' && GameState.gameMode != 7) {
                        // A letter maps to a kind: 'c' gives 148.
                        addPiece(row, col, 146 + c - 'a');
                    }
                }
            }
        }
        // 140 is the cursor when no piece is held; updateSelection switches it to 141 while a
        // piece is held.
        GameCanvas.pieceSprites[0].tile = 140;
        GameCanvas.trailsA[0].sprite = -1;
        GameCanvas.trailsB[0].sprite = -1;
        // The cursor starts at row 5, column 4, inside the 1..9 by 1..8 range.
        moveCursor(5, 4);
        if (GameState.gameMode == 6) {
            // Level 95 gives 150 - 9 * 5 = 105; level 200 gives 55, which is raised to 60.
            GameState.timeTotal = 150 - (GameState.level - 1) / 10 * 5;
            if (GameState.timeTotal < 60) {
                GameState.timeTotal = 60;
            }
        }
        else if (GameState.gameMode == 7) {
            GameState.timeTotal = 120;
        }
        else {
            // mode 9 has no clock; the time bar still divides by timeTotal
            GameState.timeTotal = 100;
        }
        GameState.timeLeft = GameState.timeTotal;
        // Timer 5 restarts with each board.
        Renderer.resetTimer(5);
    }

    public final void initEndless() {
        // clearTarget and clearedCount are used only by mode 7, where clear adds to clearedCount.
        GameState.clearTarget = 10;
        GameState.clearedCount = 0;
        refillBoard();
    }

    // every empty field cell gets a random kind of the first six, up to 40 pieces
    public static void refillBoard() {
        // Only the inner cells, rows 1..9 and columns 1..8, are filled.
        for (int row = 1; row < 10; ++row) {
            for (int col = 1; col < 9; ++col) {
                // A cell needs both an empty-field code and no resting piece; a piece gliding out
                // has already freed its old cell in handleKey.
                if (GameState.grid[row][col] == 161 && slots[row][col] == 0) {
                    // random's upper bound is exclusive, so kinds are 146..151. addPiece places
                    // nothing once all 40 slots are taken.
                    addPiece(row, col, Renderer.random(146, 152));
                }
            }
        }
    }

    // refills the endless board when no kind has three pieces left
    public final void checkProgress() {
        // One counter for each kind 146..160.
        int[] kinds = new int[15];
        for (int i = 1; i <= 40; ++i) {
            // It returns on the first kind to reach 3 pieces. Vanishing pieces still carry their
            // tile and are counted.
            if (GameCanvas.pieceSprites[i].tile >= 146 && ++kinds[GameCanvas.pieceSprites[i].tile - 146] >= 3) {
                return;
            }
        }
        refillBoard();
    }

    // game over: every slot is freed and the starfield is scattered
    public static void resetBoard() {
        // Piece slots only; grid and GameState counts other than objectCount are left as they are.
        freeSlots();
        for (int k = 0; k < 40; ++k) {
            GameCanvas.fallingSprites[k].x = Renderer.random(0, GameState.screenWidth);
            GameCanvas.fallingSprites[k].y = Renderer.random(0, GameState.screenHeight);
            // Speed 1..3 and sprite 0..4, since random excludes its upper bound.
            GameCanvas.fallingSprites[k].speed = Renderer.random(1, 4);
            GameCanvas.fallingSprites[k].sprite = Renderer.random(0, 5);
        }
    }

    private static void freeSlots() {
        for (int i = 0; i <= 40; ++i) {
            // Slot 0, the cursor, is freed too; initLevel sets its tile back to 140.
            GameCanvas.pieceSprites[i].tile = 0;
            GameCanvas.pieceSprites[i].cooldown = 0;
            GameCanvas.trailsA[i].sprite = -1;
            GameCanvas.trailsB[i].sprite = -1;
            vanishing[i] = false;
            arrived[i] = false;
        }
        for (int row = 0; row < 11; ++row) {
            for (int col = 0; col < 10; ++col) {
                // With every slot 0, no cell holds a piece until addPiece runs.
                slots[row][col] = 0;
            }
        }
        GameState.objectCount = 0;
    }

    private static void addPiece(int row, int col, int kind) {
        // The first free slot is taken; when all 40 are in use the piece is dropped and
        // targetsTotal is not raised.
        for (int i = 1; i <= 40; ++i) {
            if (GameCanvas.pieceSprites[i].tile == 0) {
                Sprite sprite = GameCanvas.pieceSprites[i];
                sprite.tile = kind;
                // Position, previous position and target are equal, so the piece rests and never
                // counts as arrived.
                sprite.x = sprite.prevX = GameCanvas.pieceTargets[i].x = col * GameState.tileSize;
                sprite.y = sprite.prevY = GameCanvas.pieceTargets[i].y = row * GameState.tileSize;
                sprite.cooldown = 0;
                GameCanvas.trailsA[i].x = GameCanvas.trailsB[i].x = sprite.x;
                GameCanvas.trailsA[i].y = GameCanvas.trailsB[i].y = sprite.y;
                // Trail sprites are the kind's index 0..14.
                GameCanvas.trailsA[i].sprite = GameCanvas.trailsB[i].sprite = kind - 146;
                GameState.grid[row][col] = kind;
                slots[row][col] = i;
                // objectCount only grows here; updateDrops trims it from the top.
                if (i > GameState.objectCount) {
                    GameState.objectCount = i;
                }
                ++GameState.targetsTotal;
                return;
            }
        }
    }

    // the cursor's frame is drawn 1 px up and left of its cell
    private static void moveCursor(int row, int col) {
        cursorRow = row;
        cursorCol = col;
        // Row 5, column 4 puts the cursor at x 1008, y 1264.
        GameCanvas.pieceSprites[0].x = col * GameState.tileSize - 16;
        GameCanvas.pieceSprites[0].y = row * GameState.tileSize - 16;
    }

    // modes 6 and 7 lose a second every 10 play frames; at 0 the game is over
    public static void updateTimer() {
        // Mode 6 stops counting once every target is cleared, while mode 7 always counts.
        if ((GameState.gameMode == 6 || GameState.gameMode == 7) && GameState.frame % 10 == 0
          && (GameState.gameMode == 7 || GameState.targetsCleared != GameState.targetsTotal)) {
            // timeLeft is clamped to 0 so that a later frame cannot show a negative time.
            if (--GameState.timeLeft <= 0) {
                GameState.timeLeft = 0;
                GameState.screen = 34;
                GameState.phase = 1;
            }
        }
    }

    // pieces glide to their cells
    public static void updatePieces() {
        // Slots above objectCount are all free, so the loop stops there.
        for (int i = 1; i <= GameState.objectCount; ++i) {
            Sprite sprite = GameCanvas.pieceSprites[i];
            // Cleared for every slot each frame, so arrived holds only this frame's landings.
            arrived[i] = false;
            if (sprite.tile != 0 && (sprite.x != GameCanvas.pieceTargets[i].x || sprite.y != GameCanvas.pieceTargets[i].y)) {
                // Both axes move at once, each by at most 64 a frame, so one cell of 256 takes 4
                // frames.
                sprite.x = glide(sprite.x, GameCanvas.pieceTargets[i].x);
                sprite.y = glide(sprite.y, GameCanvas.pieceTargets[i].y);
                // True only on the frame the last step lands on the target.
                arrived[i] = sprite.x == GameCanvas.pieceTargets[i].x && sprite.y == GameCanvas.pieceTargets[i].y;
            }
        }
    }

    private static int glide(int from, int to) {
        // Steps are clamped so that a piece never overshoots: 200 toward 256 gives 256, not 264.
        if (from < to) {
            return Renderer.min(from + GLIDE, to);
        }
        return from > to ? Math.max(from - GLIDE, to) : from;
    }

    public static boolean isBusy() {
        // True while any piece glides or vanishes; moving a held piece and the run search in
        // updateMatches wait for it to be false.
        for (int i = 1; i <= GameState.objectCount; ++i) {
            if (vanishing[i] || (GameCanvas.pieceSprites[i].tile != 0
              && (GameCanvas.pieceSprites[i].x != GameCanvas.pieceTargets[i].x || GameCanvas.pieceSprites[i].y != GameCanvas.pieceTargets[i].y))) {
                return true;
            }
        }
        return false;
    }

    // select or 5 picks up the piece under the cursor, or puts the held one down
    public final void updateSelection() {
        // Any other key, or no key, leaves the selection as it is.
        if (GameState.lastKey != GameState.keySelect && GameState.lastKey != Canvas.KEY_NUM5) {
            return;
        }
        // Pressing again while holding puts the piece down where it is, without a move.
        if (GameState.selection >= 0) {
            drop();
        }
        else if (slots[cursorRow][cursorCol] != 0 && !vanishing[slots[cursorRow][cursorCol]]) {
            GameState.selection = slots[cursorRow][cursorCol];
            GameCanvas.pieceSprites[0].tile = 141;
        }
    }

    private static void drop() {
        // Only the hold is released here; the piece keeps its cell and target.
        GameState.selection = -1;
        GameCanvas.pieceSprites[0].tile = 140;
    }

    // a direction moves the cursor, or the held piece one cell that way
    public final void handleKey(int key) {
        int dRow = 0;
        int dCol = 0;
        if (key == Canvas.KEY_NUM2 || key == GameState.keyUp) {
            dRow = -1;
        }
        else if (key == Canvas.KEY_NUM8 || key == GameState.keyDown) {
            dRow = 1;
        }
        else if (key == Canvas.KEY_NUM4 || key == GameState.keyLeft) {
            dCol = -1;
        }
        else if (key == Canvas.KEY_NUM6 || key == GameState.keyRight) {
            dCol = 1;
        }
        // A key that is not a direction leaves dRow and dCol at 0, so the target is the cursor's
        // own cell.
        int row = cursorRow + dRow;
        int col = cursorCol + dCol;
        if (GameState.selection < 0) {
            // The bare cursor cannot leave the inner 1..9 by 1..8 area.
            if (row >= 1 && row <= 9 && col >= 1 && col <= 8) {
                moveCursor(row, col);
            }
            return;
        }
        // A held piece moves only while the board is still.
        if (isBusy()) {
            return;
        }
        int slot = GameState.selection;
        int kind = GameCanvas.pieceSprites[slot].tile;
        // With a held piece, row and col can reach the border, 0 or 10 and 0 or 9, where exits
        // lie.
        int target = GameState.grid[row][col];
        // A piece of the same kind, the held piece's own cell included, falls through to the
        // no-move branch.
        if (target >= 146 && target <= 160 && target != kind) {
            // swap with the piece there
            int other = slots[row][col];
            // The other piece takes the cursor's cell first, then the held piece takes the target,
            // so both cells stay filled and both pieces glide.
            place(other, cursorRow, cursorCol);
            place(slot, row, col);
        }
        else if (target == 161) {
            // place writes only the new cell, so the old one is freed here.
            GameState.grid[cursorRow][cursorCol] = 161;
            slots[cursorRow][cursorCol] = 0;
            place(slot, row, col);
        }
        else if (target == 162) {
            // the piece leaves through the exit and clears when it gets there
            GameState.grid[cursorRow][cursorCol] = 161;
            // The exit keeps code 162 and slot 0; updateMatches finds the piece by its target once
            // it arrives.
            slots[cursorRow][cursorCol] = 0;
            GameCanvas.pieceTargets[slot].x = col * GameState.tileSize;
            GameCanvas.pieceTargets[slot].y = row * GameState.tileSize;
            // The cursor stays on the old cell, since the piece will not rest on the exit.
            row = cursorRow;
            col = cursorCol;
        }
        else {
            // a wall, a floor or a piece of the same kind: no move
            return;
        }
        // A move always releases the piece and moves the cursor to the cell it went to.
        drop();
        moveCursor(row, col);
        // A move that came after a move that cleared nothing restarts the combo at 0.
        if (!moveCleared) {
            combo = 0;
        }
        // False until this move's landing causes a clear.
        moveCleared = false;
        // Every kind of move costs one in mode 9: swap, step or exit.
        if (GameState.gameMode == 9) {
            --GameState.movesLeft;
        }
    }

    private static void place(int slot, int row, int col) {
        // Writes the new cell only; callers free or refill the old cell.
        GameState.grid[row][col] = GameCanvas.pieceSprites[slot].tile;
        slots[row][col] = slot;
        GameCanvas.pieceTargets[slot].x = col * GameState.tileSize;
        GameCanvas.pieceTargets[slot].y = row * GameState.tileSize;
    }

    // runs through the pieces that arrived this frame, and pieces that reached an exit
    public static void updateMatches() {
        for (int i = 1; i <= GameState.objectCount; ++i) {
            if (arrived[i]) {
                // The target in 1/16 px divided by 256 gives the cell: x 768 is column 3.
                int row = GameCanvas.pieceTargets[i].y / GameState.tileSize;
                int col = GameCanvas.pieceTargets[i].x / GameState.tileSize;
                if (GameState.grid[row][col] == 162) {
                    marked[row][col] = true;
                    // The slot is put on the exit only for clear to find the piece, and removed
                    // again right after.
                    slots[row][col] = i;
                    // An exit clears a single piece for 50 points times the combo, if the combo is
                    // above 1.
                    clear(1);
                    slots[row][col] = 0;
                }
            }
        }
        // Runs are searched only once nothing moves or vanishes, and then only those through a
        // piece that landed this frame.
        if (!isBusy()) {
            findRuns(true);
        }
    }

    // runs on the whole still board
    public final void checkBoard() {
        // Unlike updateMatches, every run counts, whether or not a piece just landed.
        findRuns(false);
    }

    // marks every row or column run of 3 or more resting pieces of one kind and clears them
    private static void findRuns(boolean arrivedOnly) {
        int count = 0;
        // Pass 0 scans rows 1..9 across columns 1..8; pass 1 scans columns 1..8 down rows 1..9.
        for (int pass = 0; pass < 2; ++pass) {
            for (int line = 1; line < (pass == 0 ? 10 : 9); ++line) {
                int start = 1;
                // end is exclusive: 9 stops rows at column 8, 10 stops columns at row 9.
                int end = pass == 0 ? 9 : 10;
                while (start < end) {
                    // Empty cells and vanishing pieces read as kind 0 and never form a run.
                    int kind = kindAt(pass, line, start);
                    int stop = start + 1;
                    // The run grows while the next cell has the same kind; kind 0 makes a run of
                    // length 1.
                    while (kind != 0 && stop < end && kindAt(pass, line, stop) == kind) {
                        ++stop;
                    }
                    // With arrivedOnly false every run counts; otherwise one piece of the run must
                    // have landed this frame.
                    boolean fresh = !arrivedOnly;
                    for (int k = start; k < stop; ++k) {
                        fresh |= arrived[slotAt(pass, line, k)];
                    }
                    // For example, kinds 148, 148, 148, 150 give a run of three from start to
                    // start + 3.
                    if (kind != 0 && stop - start >= 3 && fresh) {
                        for (int k = start; k < stop; ++k) {
                            int row = pass == 0 ? line : k;
                            int col = pass == 0 ? k : line;
                            // A cell in both a row run and a column run counts once: a row of 4
                            // and a column of 3 sharing a cell give 6.
                            if (!marked[row][col]) {
                                marked[row][col] = true;
                                ++count;
                            }
                        }
                    }
                    // The scan goes on right after the run, so runs never overlap in one line.
                    start = stop;
                }
            }
        }
        // All runs found in both passes are cleared together as one match.
        if (count > 0) {
            clear(count);
        }
    }

    // pass 0 runs along row line, pass 1 down column line
    private static int slotAt(int pass, int line, int k) {
        return pass == 0 ? slots[line][k] : slots[k][line];
    }

    private static int kindAt(int pass, int line, int k) {
        int slot = slotAt(pass, line, k);
        // A cell's kind is its piece's tile, or 0 when the cell is empty or the piece is
        // vanishing.
        return slot == 0 || vanishing[slot] ? 0 : GameCanvas.pieceSprites[slot].tile;
    }

    // the marked pieces vanish; one popup for the match, one effect a piece
    private static void clear(int count) {
        // The combo rises once for each move, at its first clear.
        if (!moveCleared) {
            ++combo;
            moveCleared = true;
        }
        // 4 pieces with a combo of 2 score 50 * 4 * 2 = 400; a combo of 0 or 1 scores plain 50 a
        // piece.
        int points = 50 * count * (combo > 1 ? combo : 1);
        // Only the extra above 50 a piece goes into speedBonus: 200 in the example above.
        GameState.speedBonus += points - 50 * count;
        // After the scan these hold the last marked cell in row-major order, where the popups go.
        int popupX = 0;
        int popupY = 0;
        int effect = 0;
        for (int row = 0; row < 11; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (marked[row][col]) {
                    marked[row][col] = false;
                    int slot = slots[row][col];
                    vanishing[slot] = true;
                    GameCanvas.pieceSprites[slot].cooldown = VANISH;
                    // Resetting marked here leaves it empty for the next search.
                    popupX = col;
                    popupY = row;
                    // The first free effect slot is found; pieces beyond the tenth free slot get
                    // no effect.
                    while (effect < 10 && GameCanvas.hudEffects[effect].state != 0) {
                        ++effect;
                    }
                    if (effect < 10) {
                        GameCanvas.hudEffects[effect].state = 1;
                        GameCanvas.hudEffects[effect].timer = 0;
                        GameCanvas.hudEffects[effect].x = col * GameState.tileSize;
                        GameCanvas.hudEffects[effect].y = row * GameState.tileSize;
                    }
                }
            }
        }
        // Exit clears add here too, with count 1.
        GameState.targetsCleared += count;
        if (GameState.gameMode == 7) {
            GameState.clearedCount += count;
        }
        int popup = 0;
        while (popup < 10 && GameCanvas.scorePopups[popup].state != 0) {
            ++popup;
        }
        // The popup carries the points; when all 10 popups are busy, the points go straight to
        // score instead.
        if (popup < 10) {
            Stage block = GameCanvas.scorePopups[popup];
            block.state = 1;
            block.delay = 2;
            block.rise = 0;
            // The popup sits 16 screen px a cell from the board corner.
            block.x = GameState.boardX + popupX * 16;
            block.y = GameState.boardY + popupY * 16;
            block.points = points;
        }
        else {
            GameState.score += points;
        }
        // A combo popup appears only from the second clearing move in a row.
        if (combo >= 2) {
            GameCanvas.comboPopup.state = 1;
            // 8 and 12 are the board's offset within the layout; the popup sits 20 px above the
            // cell.
            GameCanvas.comboPopup.x = 8 + popupX * 16;
            GameCanvas.comboPopup.y = 12 + popupY * 16 - 20;
            GameCanvas.comboPopup.count = combo;
            GameCanvas.comboPopup.ticks = 0;
            GameCanvas.comboPopup.frame = 0;
        }
    }

    // vanished pieces are removed
    public static void updateDrops() {
        // Removed only once the cooldown that clear set to 6 reaches 0.
        for (int i = 1; i <= GameState.objectCount; ++i) {
            if (vanishing[i] && GameCanvas.pieceSprites[i].cooldown == 0) {
                // The cell comes from the target, where the piece rests; for an exit clear that is
                // the exit cell.
                int row = GameCanvas.pieceTargets[i].y / GameState.tileSize;
                int col = GameCanvas.pieceTargets[i].x / GameState.tileSize;
                vanishing[i] = false;
                GameCanvas.pieceSprites[i].tile = 0;
                GameCanvas.trailsA[i].sprite = -1;
                GameCanvas.trailsB[i].sprite = -1;
                // An exit cell keeps 162 and already has slot 0.
                if (GameState.grid[row][col] != 162) {
                    GameState.grid[row][col] = 161;
                    slots[row][col] = 0;
                }
            }
        }
        // Only free slots at the top are trimmed; free slots below the highest used one remain
        // inside the loops.
        while (GameState.objectCount > 0 && GameCanvas.pieceSprites[GameState.objectCount].tile == 0) {
            --GameState.objectCount;
        }
    }
}
