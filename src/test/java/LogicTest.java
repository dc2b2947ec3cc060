/*
 * Drives the running game through Phone with custom eleven-row layouts. It checks swaps, blocked
 * moves, runs of three, combos, the clock, the win condition, endless refills and the level data
 * loader. The main menu is reached once for the whole class, and each game test loads its own
 * layout through Phone.play, so all tests share one game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, on small layouts played through the real game loop. The cursor starts on
 * row 5, column 4.
 */
public class LogicTest {
    private static final String WALL = "##########";
    private static final String EMPTY = "#........#";

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * Only rows 4 to 6 vary; the other rows are walls at the top and bottom with EMPTY rows
     * between.
     */
    private static void play(int mode, String row4, String row5, String row6) {
        Phone.play(mode, WALL, EMPTY, EMPTY, EMPTY, row4, row5, row6, EMPTY, EMPTY, EMPTY, WALL);
    }

    private static int cell(int row, int col) {
        return GameState.grid[row][col];
    }

    // picks up the piece under the cursor and moves it one cell
    private static void move(int direction) {
        Phone.press('5', direction);
        Phone.settle();
    }

    @Test
    public void swapsMovesOntoEmptyCellsAndLeavesByExits() {
        // The cursor is on the 'a' in column 4. The first left swaps it with column 3's 'b' (146
        // and 147). Three more lefts carry it over '.' cells into the exit E at column 0. That
        // makes four moves in all, taking movesLeft from 10 to 6.
        play(9, EMPTY, "E..ba#a. #", EMPTY);
        Phone.between(() -> GameState.movesLeft = 10);
        move(Phone.LEFT);
        assertEquals(146, cell(5, 3));
        assertEquals(147, cell(5, 4));
        assertEquals(9, GameState.movesLeft);
        assertEquals(-1, GameState.selection);
        // the cursor followed the piece
        move(Phone.LEFT);
        assertEquals(146, cell(5, 2));
        assertEquals(161, cell(5, 3));
        move(Phone.LEFT);
        move(Phone.LEFT);
        assertEquals(162, cell(5, 0));
        assertEquals(161, cell(5, 1));
        assertEquals(1, GameState.targetsCleared);
        assertEquals(6, GameState.movesLeft);
        // mode 9 has no clock
        assertEquals(100, GameState.timeLeft);
    }

    @Test
    public void wallsFloorsAndTheSameKindStopAPieceAndCostNothing() {
        // The 'a' at column 4 has a wall to its right, another 'a' above it and a ' ' floor below
        // it, so right, down and up all fail.
        play(9, "#...a....#", "#...a#a  #", "#... ....#");
        Phone.between(() -> GameState.movesLeft = 10);
        Phone.press('5', Phone.RIGHT, Phone.DOWN, Phone.UP);
        Phone.settle();
        assertEquals(146, cell(5, 4));
        assertEquals(120, cell(5, 5));
        assertEquals(10, GameState.movesLeft);
        assertEquals(141, GameCanvas.pieceSprites[0].tile);
        // moves of the cursor alone cost nothing either
        Phone.press('5', Phone.RIGHT, Phone.RIGHT);
        assertEquals(-1, GameState.selection);
        assertEquals(10, GameState.movesLeft);
    }

    @Test
    public void aRunOfThreeClearsVanishesThenGoesAndARunOfTwoStays() {
        // Moving the 'b' from column 4 to column 3 makes b b b in columns 1 to 3, a run of three
        // worth 150. The 'a a' in columns 6 and 7 is only two long.
        play(6, EMPTY, "#bb.b.aa.#", EMPTY);
        // A slower frame rate lets the check catch the cleared piece still in its cell; the rate
        // is set back to 10 after settle.
        GameCanvas.frameDelay = 60;
        Phone.press('5', Phone.LEFT);
        Phone.waitUntil(() -> GameState.targetsCleared == 3);
        // the cleared pieces vanish over a few frames before their cells are free
        assertEquals(147, cell(5, 1));
        Phone.settle();
        GameCanvas.frameDelay = 10;
        assertEquals(161, cell(5, 1));
        assertEquals(161, cell(5, 3));
        assertEquals(0, GameCanvas.pieceSprites[1].tile);
        assertEquals(-1, GameCanvas.trailsA[1].sprite);
        assertEquals(146, cell(5, 6));
        assertEquals(146, cell(5, 7));
        // the popup's points reach the score when it lands
        Phone.waitUntil(() -> GameState.score == 150);
    }

    @Test
    public void aClearOnTheNextMoveIsACombo() {
        // The cursor moves right onto column 5's 'c', and left makes c c c in columns 2 to 4. The
        // cursor, now at column 4, goes down and right to row 6's 'd', and left makes d d d. The
        // result is 150 plus a doubled 300, for a score of 450.
        play(6, EMPTY, "#.cc.c...#", "#.dd.d...#");
        Phone.press(Phone.RIGHT);
        move(Phone.LEFT);
        assertEquals(3, GameState.targetsCleared);
        assertEquals(0, GameCanvas.comboPopup.state);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        Phone.press('5', Phone.LEFT);
        Phone.waitUntil(() -> GameCanvas.comboPopup.state == 1);
        assertEquals(2, GameCanvas.comboPopup.count);
        // the second clear counts double; the extra goes to the combo bonus
        assertEquals(150, GameState.speedBonus);
        Phone.waitUntil(() -> GameState.score == 450);
    }

    @Test
    public void theClockLosesASecondEveryTenFramesAndEndsTheGameAtZero() {
        // Thirty frames should take at least two seconds off; setting timeLeft to 1 then brings
        // the time-up screen 34.
        play(6, EMPTY, "#.a......#", EMPTY);
        assertEquals(150, GameState.timeTotal);
        int left = GameState.timeLeft;
        Phone.frames(30);
        assertTrue(GameState.timeLeft <= left - 2);
        Phone.between(() -> GameState.timeLeft = 1);
        Phone.waitUntil(() -> GameState.screen == 34 && GameState.phase == 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 3);
    }

    @Test
    public void theLevelIsWonOnlyWhenTheLastTargetsPopupLands() {
        // Clearing the 'a' run scores 150, but the level stays on screen 22 while row 6's 'b'
        // remains. Carrying that 'b' two cells left into the exit wins, for 200 in all.
        play(6, EMPTY, "#.aa.a...#", "E.b......#");
        Phone.press(Phone.RIGHT);
        move(Phone.LEFT);
        Phone.waitUntil(() -> GameState.score == 150);
        Phone.frames(5);
        assertEquals(22, GameState.screen);
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT);
        move(Phone.LEFT);
        Phone.press('5', Phone.LEFT);
        Phone.waitUntil(() -> GameState.screen == 33);
        assertEquals(200, GameState.score);
    }

    @Test
    public void anEndlessBoardWithNoKindOfThreeRefills() {
        String floor = "#        #";
        // Only the two '.' cells in row 5 get pieces, so no run of three can form. Sending the
        // piece in column 1 out of the exit makes the game add a new one there, raising
        // targetsTotal to 3.
        Phone.play(7, WALL, floor, floor, floor, floor, "E..      #", floor, floor, floor, floor, WALL);
        assertEquals(2, GameState.targetsTotal);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        move(Phone.LEFT);
        Phone.waitUntil(() -> GameState.targetsTotal == 3);
        assertTrue(cell(5, 1) >= 146 && cell(5, 1) < 152);
    }

    @Test
    public void levelDataReadsTheBudgetsAndLayouts() {
        // load fills levelMoves and layouts: a budget of 1 for the first level, and 6 at index 98.
        LevelData.load();
        assertEquals(1, GameState.levelMoves[0]);
        assertEquals(6, GameState.levelMoves[98]);
        assertTrue(LevelData.layouts.length >= 10);
        assertEquals("#.aa.a...#", LevelData.layouts[0][5]);
        // trailing floor cells are filled in
        assertEquals(10, LevelData.layouts[5][8].length());
    }
}
