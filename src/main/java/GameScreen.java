/*
 * Runs the in-game screens of a grid board game one frame at a time: level start and intro, the
 * running board, the bonus tally, game over, the level map and ending screens, two final screens
 * and the pause menu. Each public update method is called once per frame for its screen. It
 * switches on GameState.phase to run one-time setup, usually painting a cached background between
 * Renderer.beginBackground and endBackground, and then draws each frame over
 * Renderer.restoreBackground. It moves the game on by writing GameState.screen and phase. Nearly
 * all state, including loop counters such as index, row, col and step, lives in static GameState
 * fields shared with Logic, GameCanvas and Assets, so a helper that uses a counter must not be
 * called inside a loop over the same counter. Every public update method clears GameState.lastKey
 * before it returns, so each key press is acted on in one frame only.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreen {
    /**
     * Set when the level 0 intro paints its background, so the level 1 map branch reuses that
     * background instead of painting a new one; the level 1 branch clears it when leaving.
     */
    public boolean backgroundLoaded = false;
    /**
     * Last mode passed to playSound while sound is enabled: 0 stopped, 1 one-shot, 2 looping.
     * updateGame starts its music track only while this is 0.
     */
    public static int soundState;
    /**
     * Static and shared, so every GameScreen constructor call replaces it with a Logic bound to
     * the newest screen.
     */
    public static Logic logic;
    public GameCanvas canvas;

    public GameScreen(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        logic = new Logic(this);
    }

    /**
     * Draws the top-right counter. Modes 6 and 7 show the score; mode 9 shows a text label and
     * then movesLeft; other modes show nothing. drawNumber adds originX and originY itself, so
     * subtracting them here places the digits at absolute screen positions. With align 2 the ones
     * digit sits one spacing left of x. For example, screenWidth 176 puts the score's ones digit
     * at x 165 and longer numbers grow leftwards.
     */
    private void drawStatusBar() {
        if (GameState.gameMode == 6 || GameState.gameMode == 7) {
            drawNumber(Assets.digits, GameState.screenWidth - 3 - GameState.originX, 1 - GameState.originY, GameState.score, 8, 2);
        } else if (GameState.gameMode == 9) {
            TextRenderer.setFont(2);
            TextRenderer.layoutText(121, 25, 14, 1, GameState.strings);
            TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth - 7 - 24 + 2, 1, 10, 2);
            drawNumber(Assets.digits, GameState.screenWidth - 7 - GameState.originX, 1 - GameState.originY, GameState.movesLeft, 8, 2);
        }
    }

    /**
     * Advances the ten hudEffects slots through a fixed life without drawing anything. State 1
     * counts timer up from 0 to 4, and the fifth call in that state switches to state 2 with the
     * timer reset. State 2 lasts one call. State 3 clears the slot back to state 0 with position
     * and timer zeroed. A slot started at timer 0 therefore stays busy for seven calls. Slots in
     * state 0 are not touched.
     */
    private static void updateEffects() {
        GameState.index = 0;
        while (GameState.index < 10) {
            switch (GameCanvas.hudEffects[GameState.index].state) {
                case 1:
                    if (GameCanvas.hudEffects[GameState.index].timer == 4) {
                        GameCanvas.hudEffects[GameState.index].state = 2;
                        GameCanvas.hudEffects[GameState.index].timer = 0;
                    } else {
                        GameCanvas.hudEffects[GameState.index].timer++;
                    }
                    break;
                case 2:
                    GameCanvas.hudEffects[GameState.index].state = 3;
                    break;
                case 3:
                    GameCanvas.hudEffects[GameState.index].state = 0;
                    GameCanvas.hudEffects[GameState.index].timer = 0;
                    GameCanvas.hudEffects[GameState.index].x = 0;
                    GameCanvas.hudEffects[GameState.index].y = 0;
                    break;
            }
            GameState.index++;
        }
    }

    /**
     * Runs, draws and banks the ten floating score popups. Each slot's current position is first
     * copied to prevX/prevY, and updateGame compares these on the next frame to decide whether to
     * redraw. State 1 is a countdown: the call that finds delay 1 switches to state 2 and delay
     * still drops to 0, so a popup with delay 3 waits three calls before it is drawn. State 2
     * draws the popup and lifts it four pixels per call.
     */
    private static void updateScorePopups() {
        GameState.index = 0;
        while (GameState.index < 10) {
            GameCanvas.scorePopups[GameState.index].prevX = GameCanvas.scorePopups[GameState.index].x;
            GameCanvas.scorePopups[GameState.index].prevY = GameCanvas.scorePopups[GameState.index].y;
            switch (GameCanvas.scorePopups[GameState.index].state) {
                case 1:
                    if (GameCanvas.scorePopups[GameState.index].delay == 1) {
                        GameCanvas.scorePopups[GameState.index].state = 2;
                    }
                    GameCanvas.scorePopups[GameState.index].delay--;
                    break;
                case 2:
                    // smallDigits[10] leads the popup at x, one pixel lower than the digits; rise
                    // << 2 lifts the whole popup four pixels per step.
                    Renderer.drawImage(GameCanvas.scorePopups[GameState.index].x, (GameCanvas.scorePopups[GameState.index].y + 1) - (GameCanvas.scorePopups[GameState.index].rise << 2), Assets.smallDigits[10]);
                    // Digits are emitted from the hundred-thousands place down. value acts as a
                    // started flag, so leading zeros are skipped and each drawn digit takes the
                    // next 12-pixel slot. For 450 points the places read 0,0,0,4,5,0, and the
                    // digits 4, 5 and 0 land at x+12, x+24 and x+36. Points above 999999 lose
                    // their top digits, and 0 points draws no digit at all.
                    GameState.step = 100000;
                    GameState.value = 0;
                    int digitIndex = 1;
                    GameState.count = 0;
                    while (GameState.count < 6) {
                        if (GameState.value != 0 || GameCanvas.scorePopups[GameState.index].points / GameState.step != 0) {
                            GameState.value = 1;
                            Renderer.drawImage(GameCanvas.scorePopups[GameState.index].x + (digitIndex * 12), GameCanvas.scorePopups[GameState.index].y - (GameCanvas.scorePopups[GameState.index].rise << 2), Assets.smallDigits[GameCanvas.scorePopups[GameState.index].points / GameState.step % 10]);
                            digitIndex++;
                        }
                        GameState.step /= 10;
                        GameState.count++;
                    }
                    // rise is tested before it is incremented, so a popup starting at rise 0 is
                    // drawn at rises 0 through 6: seven frames, topping out 24 pixels up. Its
                    // points are added on the frame it is drawn at rise 6, and the slot returns to
                    // state 0.
                    if (GameCanvas.scorePopups[GameState.index].rise >= 6) {
                        GameCanvas.scorePopups[GameState.index].state = 0;
                        GameCanvas.scorePopups[GameState.index].x = 0;
                        GameCanvas.scorePopups[GameState.index].y = 0;
                        GameCanvas.scorePopups[GameState.index].rise = 0;
                        GameState.score += GameCanvas.scorePopups[GameState.index].points;
                        // In modes 6 and 9, adding points once every target is cleared ends the
                        // level. Timer 5's milliseconds become whole seconds (42750 ms gives 42),
                        // and screen 33 starts at phase 1. The test runs only when a popup is
                        // banked, so the switch waits until the final points have reached the
                        // score.
                        if ((GameState.gameMode == 6 || GameState.gameMode == 9) && GameState.targetsCleared == GameState.targetsTotal) {
                            GameState.elapsedSeconds = Renderer.elapsed(5) / 1000;
                            GameState.screen = 33;
                            GameState.phase = 1;
                        }
                        GameCanvas.scorePopups[GameState.index].points = 0;
                        break;
                    }
                    GameCanvas.scorePopups[GameState.index].rise++;
                    break;
            }
            GameState.index++;
        }
    }

    /**
     * Draws the bottom time bar, in modes 6 and 7 only. barWidth is the track length, screenWidth
     * minus 53, and value is the spent part in pixels. With screenWidth 176 and 60 of 120 time
     * units left, barWidth is 123 and value is 123 - 61 = 62, so the remaining fill starts at x
     * 94. timeTotal must be nonzero, because the division runs before the mode check.
     */
    private static void drawProgressBar() {
        GameState.barWidth = (GameState.screenWidth - 32) - 21;
        GameState.value = GameState.barWidth - ((GameState.barWidth * GameState.timeLeft) / GameState.timeTotal);
        if (GameState.gameMode == 7 || GameState.gameMode == 6) {
            // Thresholds use (timeTotal / 10) * n, so tenths are truncated first: with timeTotal
            // 125 the 50% line is 60, not 62. Above 50% one image set is used (track, fill and two
            // end caps at x 29 and screenWidth - 23), above 30% a second set, and at or below 30%
            // a third.
            if (GameState.timeLeft > ((GameState.timeTotal / 10) * 5)) {
                // The track image is laid from x 32 to screenWidth - 23. The fill loop then
                // repaints from 32 + value onward, so the fill covers only the time still left.
                for (int barX = 32; barX < GameState.screenWidth - 22; barX++) {
                    Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[1]);
                }
                for (int barX = 32 + GameState.value; barX < GameState.screenWidth - 22; barX++) {
                    Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[3]);
                }
                Renderer.drawImage(29, GameState.screenHeight - 11, Assets.timeBar[0]);
                Renderer.drawImage(GameState.screenWidth - 23, GameState.screenHeight - 11, Assets.timeBar[2]);
            } else if (GameState.timeLeft > ((GameState.timeTotal / 10) * 3)) {
                for (int barX = 32; barX < GameState.screenWidth - 22; barX++) {
                    Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[5]);
                }
                for (int barX = 32 + GameState.value; barX < GameState.screenWidth - 22; barX++) {
                    Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[7]);
                }
                Renderer.drawImage(29, GameState.screenHeight - 11, Assets.timeBar[4]);
                Renderer.drawImage(GameState.screenWidth - 23, GameState.screenHeight - 11, Assets.timeBar[6]);
            } else {
                for (int barX = 32; barX < GameState.screenWidth - 22; barX++) {
                    Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[9]);
                }
                // In the lowest band the fill flickers once time left is at or below 20%, cycling
                // timeBar 11, 12 and 13 by frame % 3.
                for (int barX = 32 + GameState.value; barX < GameState.screenWidth - 22; barX++) {
                    if (GameState.timeLeft > ((GameState.timeTotal / 10) * 2)) {
                        Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[11]);
                    } else {
                        Renderer.drawImage(barX, GameState.screenHeight - 11, Assets.timeBar[11 + (GameState.frame % 3)]);
                    }
                }
                Renderer.drawImage(29, GameState.screenHeight - 11, Assets.timeBar[8]);
                Renderer.drawImage(GameState.screenWidth - 23, GameState.screenHeight - 11, Assets.timeBar[10]);
            }
            // The warning digit indexes digits by timeLeft directly, so it is shown only for
            // values 1 to 9.
            if (GameState.timeLeft < 10 && GameState.timeLeft > 0) {
                Renderer.drawImage((GameState.screenWidth - 43), (GameState.screenHeight - 52), Assets.timeWarning);
                Renderer.drawImage(((GameState.screenWidth - 43) + 7), ((GameState.screenHeight - 52) + 5), Assets.digits[GameState.timeLeft]);
            }
        }
    }

    /**
     * Plays a short sparkle over objects whose tile is 146 or more, at most once per ten seconds
     * of Renderer timer 2. Each such object steps animFrame from 0 to 1 without drawing, then
     * draws sparkles 0, 1 and 2 on the next three calls. The object that reaches case 3 resets
     * animFrame and restarts timer 2, which closes the window for all objects until ten seconds
     * pass again. Positions are kept in sixteenths of a pixel, hence the >> 4 before adding
     * boardX/boardY.
     */
    private static void animateSprites() {
        if (Renderer.elapsed(2) > 10000) {
            GameState.index = 0;
            // objectCount is an inclusive upper index, here and in every loop over pieceSprites
            // and the trails in this class.
            while (GameState.index <= GameState.objectCount) {
                if (GameCanvas.pieceSprites[GameState.index].tile >= 146) {
                    switch (GameCanvas.pieceSprites[GameState.index].animFrame) {
                        case 0:
                            GameCanvas.pieceSprites[GameState.index].animFrame++;
                            break;
                        case 1:
                            Renderer.drawImage((GameState.boardX + (GameCanvas.pieceSprites[GameState.index].x >> 4)), (GameState.boardY + (GameCanvas.pieceSprites[GameState.index].y >> 4)), Assets.sparkles[GameCanvas.pieceSprites[GameState.index].animFrame - 1]);
                            GameCanvas.pieceSprites[GameState.index].animFrame++;
                            break;
                        case 2:
                            Renderer.drawImage((GameState.boardX + (GameCanvas.pieceSprites[GameState.index].x >> 4)), (GameState.boardY + (GameCanvas.pieceSprites[GameState.index].y >> 4)), Assets.sparkles[GameCanvas.pieceSprites[GameState.index].animFrame - 1]);
                            GameCanvas.pieceSprites[GameState.index].animFrame++;
                            break;
                        case 3:
                            Renderer.drawImage((GameState.boardX + (GameCanvas.pieceSprites[GameState.index].x >> 4)), (GameState.boardY + (GameCanvas.pieceSprites[GameState.index].y >> 4)), Assets.sparkles[GameCanvas.pieceSprites[GameState.index].animFrame - 1]);
                            GameCanvas.pieceSprites[GameState.index].animFrame = 0;
                            Renderer.resetTimer(2);
                            break;
                    }
                }
                GameState.index++;
            }
        }
    }

    /**
     * Draws the combo label and its count while comboPopup.state is 1. ticks rises by one per call
     * and frame is ticks / 2, so eight calls draw, and the call after ticks reaches 8 (frame 4)
     * clears the popup instead. Counts 0 to 9 draw one digit at +22; 10 to 99 draw tens at +22 and
     * units at +32. Counts of 100 or more draw nothing, not even the label. The origin is added
     * here directly rather than through drawNumber.
     */
    private static void drawFloatingLabel() {
        if (GameCanvas.comboPopup.state == 1) {
            if (GameCanvas.comboPopup.frame == 4) {
                GameCanvas.comboPopup.state = 0;
                GameCanvas.comboPopup.x = 0;
                GameCanvas.comboPopup.y = 0;
                GameCanvas.comboPopup.count = 0;
                GameCanvas.comboPopup.ticks = 0;
                GameCanvas.comboPopup.frame = 0;
                return;
            }
            GameCanvas.comboPopup.ticks++;
            GameCanvas.comboPopup.frame = GameCanvas.comboPopup.ticks / 2;
            if (GameCanvas.comboPopup.count < 10) {
                Renderer.drawImage(GameState.originX + GameCanvas.comboPopup.x, GameState.originY + GameCanvas.comboPopup.y, Assets.comboLabel);
                Renderer.drawImage((GameState.originX + GameCanvas.comboPopup.x) + 22, (GameState.originY + GameCanvas.comboPopup.y) + 9, Assets.digits[GameCanvas.comboPopup.count % 10]);
            } else if (GameCanvas.comboPopup.count >= 10 && GameCanvas.comboPopup.count < 100) {
                Renderer.drawImage(GameState.originX + GameCanvas.comboPopup.x, GameState.originY + GameCanvas.comboPopup.y, Assets.comboLabel);
                Renderer.drawImage((GameState.originX + GameCanvas.comboPopup.x) + 22, (GameState.originY + GameCanvas.comboPopup.y) + 9, Assets.digits[GameCanvas.comboPopup.count / 10]);
                Renderer.drawImage((GameState.originX + GameCanvas.comboPopup.x) + 32, (GameState.originY + GameCanvas.comboPopup.y) + 9, Assets.digits[GameCanvas.comboPopup.count % 10]);
            }
        }
    }

    /**
     * Runs the banner animation started by a mode 7 level-up. Each call advances bannerFrame (0
     * becomes 1 on the first call) and scatters ten stars at random spots in the box given to
     * Renderer.random. It then draws two banner parts whose positions change every three frames:
     * 1-3, 4-6, and so on up to 16-18. Frame 19 draws no parts and clears both bannerFrame and
     * bannerActive, so updateGame stops calling this. GameState.step is used as the loop counter.
     */
    private static void drawBannerCycle() {
        GameState.bannerFrame++;
        GameState.step = 0;
        while (GameState.step < 10) {
            Renderer.drawImage(Renderer.random(14, 80), Renderer.random(5, 50), Assets.stars[Renderer.random(0, 5)]);
            GameState.step++;
        }
        if (GameState.bannerFrame < 4) {
            Renderer.drawImage(41, 16, Assets.bannerParts[3]);
            Renderer.drawImage(22, 2, Assets.bannerParts[2]);
        } else if (GameState.bannerFrame < 7) {
            Renderer.drawImage(44, 5, Assets.bannerParts[3]);
            Renderer.drawImage(22, 9, Assets.bannerParts[0]);
        } else if (GameState.bannerFrame < 10) {
            Renderer.drawImage(41, 15, Assets.bannerParts[1]);
            Renderer.drawImage(25, 8, Assets.bannerParts[2]);
        } else if (GameState.bannerFrame < 13) {
            Renderer.drawImage(44, 5, Assets.bannerParts[3]);
            Renderer.drawImage(22, 9, Assets.bannerParts[0]);
        } else if (GameState.bannerFrame < 16) {
            Renderer.drawImage(47, 18, Assets.bannerParts[1]);
            Renderer.drawImage(25, 8, Assets.bannerParts[2]);
        } else if (GameState.bannerFrame < 19) {
            Renderer.drawImage(41, 16, Assets.bannerParts[3]);
            Renderer.drawImage(22, 2, Assets.bannerParts[2]);
        } else {
            GameState.bannerFrame = 0;
            GameState.bannerActive = 0;
        }
    }

    /**
     * Overlays animated arrows on grid cells holding 140 to 161 that lie next to a 162 on the
     * board edge. The sides are tested in order: column 1 beside column 0, row 1 below row 0,
     * column 8 beside column 9, row 9 above row 10, so a corner cell takes the first match. index
     * toggles between 0 and 1 every three frames and picks one image of each side's pair: 0/1,
     * 2/3, 4/5, 6/7. The grid is 11 rows by 10 columns, and tileSize is in sixteenths of a pixel:
     * with tileSize 256, column 3 starts 48 pixels right of boardX.
     */
    private static void drawTileDecorations() {
        GameState.index = (GameState.frame / 3) % 2;
        GameState.row = 0;
        while (GameState.row < 11) {
            GameState.col = 0;
            while (GameState.col < 10) {
                if (GameState.grid[GameState.row][GameState.col] >= 140 && GameState.grid[GameState.row][GameState.col] <= 161) {
                    // The col == 1 and row == 1 tests are evaluated first, so the col - 1 and row
                    // - 1 reads never leave the array.
                    if (GameState.col == 1 && GameState.grid[GameState.row][GameState.col - 1] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitArrows[GameState.index]);
                    } else if (GameState.row == 1 && GameState.grid[GameState.row - 1][GameState.col] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitArrows[2 + GameState.index]);
                    } else if (GameState.col == 8 && GameState.grid[GameState.row][9] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitArrows[4 + GameState.index]);
                    } else if (GameState.row == 9 && GameState.grid[10][GameState.col] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitArrows[6 + GameState.index]);
                    }
                }
                GameState.col++;
            }
            GameState.row++;
        }
    }

    /**
     * Flashes exitMarks[4] over the same edge-adjacent cells as drawTileDecorations, with two
     * differences. Only values 140 to 160 qualify, so 161 is excluded. The mark is drawn only on
     * frames divisible by four, so it shows one frame in four. The position tests come before the
     * grid reads, keeping col - 1 and row - 1 in range.
     */
    private static void drawTileBlinks() {
        GameState.row = 0;
        while (GameState.row < 11) {
            GameState.col = 0;
            while (GameState.col < 10) {
                if (GameState.col == 1 && GameState.grid[GameState.row][GameState.col - 1] == 162 && GameState.grid[GameState.row][GameState.col] >= 140 && GameState.grid[GameState.row][GameState.col] < 161) {
                    if (GameState.frame % 4 == 0) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[4]);
                    }
                } else if (GameState.row == 1 && GameState.grid[GameState.row - 1][GameState.col] == 162 && GameState.grid[GameState.row][GameState.col] >= 140 && GameState.grid[GameState.row][GameState.col] < 161) {
                    if (GameState.frame % 4 == 0) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[4]);
                    }
                } else if (GameState.col == 8 && GameState.grid[GameState.row][9] == 162 && GameState.grid[GameState.row][GameState.col] >= 140 && GameState.grid[GameState.row][GameState.col] < 161) {
                    if (GameState.frame % 4 == 0) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[4]);
                    }
                } else if (GameState.row == 9 && GameState.grid[10][GameState.col] == 162 && GameState.grid[GameState.row][GameState.col] >= 140 && GameState.grid[GameState.row][GameState.col] < 161) {
                    if (GameState.frame % 4 == 0) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[4]);
                    }
                }
                GameState.col++;
            }
            GameState.row++;
        }
    }

    /**
     * Per-frame update of the running board. It first shifts the motion trails and decides whether
     * this frame needs a redraw. It then runs the phase: phase 1 does one-time setup and falls
     * through into phase 2. Phase 2 switches music, runs the Logic steps, repeats held keys, and
     * checks level goals and end conditions. It redraws only when redrawFlag is nonzero. lastKey
     * is cleared at the end whatever the phase.
     */
    public final void updateGame() {
        GameState.index = 0;
        while (GameState.index <= GameState.objectCount) {
            // Shifts each object's trail one step: trailsB takes trailsA's position, trailsA takes
            // the piece's position, and each slot saves its old position in prevX/prevY first.
            // Logic.updatePieces moves the pieces later in the frame, so trailsA ends up one frame
            // behind its piece and trailsB two frames behind.
            GameCanvas.trailsB[GameState.index].prevX = GameCanvas.trailsB[GameState.index].x;
            GameCanvas.trailsB[GameState.index].prevY = GameCanvas.trailsB[GameState.index].y;
            GameCanvas.trailsB[GameState.index].x = GameCanvas.trailsA[GameState.index].prevX = GameCanvas.trailsA[GameState.index].x;
            GameCanvas.trailsB[GameState.index].y = GameCanvas.trailsA[GameState.index].prevY = GameCanvas.trailsA[GameState.index].y;
            GameCanvas.trailsA[GameState.index].x = GameCanvas.pieceSprites[GameState.index].prevX = GameCanvas.pieceSprites[GameState.index].x;
            GameCanvas.trailsA[GameState.index].y = GameCanvas.pieceSprites[GameState.index].prevY = GameCanvas.pieceSprites[GameState.index].y;
            // cooldown counts down by one per frame and stops at zero.
            if (GameCanvas.pieceSprites[GameState.index].cooldown != 0) {
                GameCanvas.pieceSprites[GameState.index].cooldown--;
            }
            // Any movement or pending effect forces a full redraw of this frame
            if (GameState.redrawFlag == 0) {
                // Every fourth frame is redrawn regardless. Otherwise movement of trailsB alone
                // forces a redraw. When trailsB is still, any of these forces one: movement of
                // trailsA or the piece, an active hudEffect, a moving score popup, the first
                // sparkle frame, or less than 20% time left. Only the first ten slots are checked
                // for hudEffects and scorePopups, matching the ten-slot loops that update them.
                if (GameState.frame % 4 == 0) {
                    GameState.redrawFlag = -1;
                } else if (GameCanvas.trailsB[GameState.index].prevX == GameCanvas.trailsB[GameState.index].x && GameCanvas.trailsB[GameState.index].prevY == GameCanvas.trailsB[GameState.index].y) {
                    if (GameCanvas.trailsA[GameState.index].prevX != GameCanvas.trailsA[GameState.index].x || GameCanvas.trailsA[GameState.index].prevY != GameCanvas.trailsA[GameState.index].y) {
                        GameState.redrawFlag = -1;
                    } else if (GameCanvas.pieceSprites[GameState.index].prevX != GameCanvas.pieceSprites[GameState.index].x || GameCanvas.pieceSprites[GameState.index].prevY != GameCanvas.pieceSprites[GameState.index].y) {
                        GameState.redrawFlag = -1;
                    } else if (GameState.index < 10 && GameCanvas.hudEffects[GameState.index].state == 1) {
                        GameState.redrawFlag = -1;
                    } else if (GameState.index < 10 && (GameCanvas.scorePopups[GameState.index].prevX != GameCanvas.scorePopups[GameState.index].x || GameCanvas.scorePopups[GameState.index].prevY != GameCanvas.scorePopups[GameState.index].y)) {
                        GameState.redrawFlag = -1;
                    } else if (GameCanvas.pieceSprites[GameState.index].animFrame == 1) {
                        GameState.redrawFlag = -1;
                    } else if (GameState.timeLeft < (GameState.timeTotal / 10) * 2) {
                        GameState.redrawFlag = -1;
                    }
                } else {
                    GameState.redrawFlag = -1;
                }
            }
            GameState.index++;
        }
        switch (GameState.phase) {
            case 1:
                // Phase 1 restores the cached background, zeroes elapsedSeconds and speedBonus,
                // sets selection to -1, picks musicTrack with Renderer.random(0, 2) and draws the
                // bottom icons. It then falls through into phase 2 in the same call.
                Renderer.restoreBackground();
                GameState.elapsedSeconds = 0;
                GameState.musicTrack = Renderer.random(0, 2);
                GameState.speedBonus = 0;
                GameState.selection = -1;
                GameState.phase = 2;
                if (GameState.gameMode == 6 || GameState.gameMode == 9) {
                    Renderer.drawImage(GameState.screenWidth - 18, GameState.screenHeight - 17, Assets.cornerIcon);
                }
                Renderer.drawImage(1, GameState.screenHeight - 17, Assets.markerIcon);
            case 2:
                GameState.frame++;
                if (GameState.soundMode == 2) {
                    // In sound mode 2 the looping track follows the time left: musicTrack + 18
                    // above 30%, musicTrack + 20 at or below it. lowTimeMusic flips at each
                    // crossing, so the switch is tried once per crossing. playSound is called only
                    // while soundState is 0, that is after a stop, so a track already looping from
                    // playSound(2, ...) leaves soundState at 2 and is not replaced.
                    if (GameState.timeLeft > ((GameState.timeTotal / 10) * 3) && GameState.lowTimeMusic == 0) {
                        if (soundState != 2 && soundState == 0) {
                            playSound(2, GameState.musicTrack + 18);
                        }
                        GameState.lowTimeMusic = 1;
                    } else if (GameState.timeLeft <= ((GameState.timeTotal / 10) * 3) && GameState.lowTimeMusic == 1) {
                        if (soundState != 2 && soundState == 0) {
                            playSound(2, (GameState.musicTrack + 18) + 2);
                        }
                        GameState.lowTimeMusic = 0;
                    }
                }
                // Logic steps run in a fixed order every frame: timer, pieces, selection, matches,
                // drops. Pieces move in updatePieces, after the trail shift above, which is what
                // keeps the trails behind the pieces.
                Logic.updateTimer();
                Logic.updatePieces();
                logic.updateSelection();
                Logic.updateMatches();
                Logic.updateDrops();
                // A direction key, numeric or mapped, that is also the held key is handled again
                // every frame while held. The repeat stops when keyReleased resets heldKey to -50
                // at the end of this phase.
                if ((GameState.lastKey == Canvas.KEY_NUM2
                  || GameState.lastKey == Canvas.KEY_NUM4
                  || GameState.lastKey == Canvas.KEY_NUM6
                  || GameState.lastKey == Canvas.KEY_NUM8
                  || GameState.lastKey == GameState.keyUp
                  || GameState.lastKey == GameState.keyDown
                  || GameState.lastKey == GameState.keyLeft
                  || GameState.lastKey == GameState.keyRight)
                  && GameState.lastKey == GameState.heldKey) {
                    logic.handleKey(GameState.heldKey);
                }
                // While Logic reports activity, the board is marked busy and redrawn. Only an idle
                // board clears the press, drag and release flags, runs checkBoard and tests level
                // goals, so goals are judged only once falls and matches have settled.
                if (Logic.isBusy()) {
                    GameState.boardBusy = 1;
                    GameState.redrawFlag = -1;
                } else {
                    GameState.boardBusy = 0;
                    GameState.pressFlag = 0;
                    GameState.dragFlag = 0;
                    GameState.releaseFlag = 0;
                    logic.checkBoard();
                    if (GameState.gameMode == 7) {
                        // In mode 7 a level-up happens when clearedCount reaches clearTarget. The
                        // new target is 10 times the level's group of ten, taken before the level
                        // increments: at level 15 it becomes 10 * (14 / 10 + 1) = 20. The banner
                        // restarts from frame 0. The level stops rising at 100, but the counter
                        // and target still reset.
                        if (GameState.clearedCount >= GameState.clearTarget) {
                            GameState.clearedCount = 0;
                            GameState.clearTarget = ((10 * (((GameState.level - 1) / 10) + 1)));
                            GameState.bannerActive = 1;
                            GameState.bannerFrame = 0;
                            if (GameState.level < 100) {
                                if (GameState.soundMode == 1) {
                                    playSound(1, 4);
                                }
                                GameState.level++;
                                // When the new level opens a group of ten (11, 21, ...), grid
                                // values below 120 rise by 12 and values 120 to 139 by 2. Since
                                // these values are tile indices, those cells show other tile
                                // images. The cached background is then repainted with the
                                // backdrop, board and border for the new group, and a full redraw
                                // is forced.
                                if ((GameState.level - 1) % 10 == 0) {
                                    GameState.row = 0;
                                    while (GameState.row < 11) {
                                        GameState.col = 0;
                                        while (GameState.col < 10) {
                                            if (GameState.grid[GameState.row][GameState.col] < 120) {
                                                GameState.grid[GameState.row][GameState.col] += 12;
                                            } else if (GameState.grid[GameState.row][GameState.col] < 140) {
                                                GameState.grid[GameState.row][GameState.col] += 2;
                                            }
                                            GameState.col++;
                                        }
                                        GameState.row++;
                                    }
                                    Renderer.beginBackground(true);
                                    drawBackdrop();
                                    drawBoard();
                                    drawBorder(1);
                                    Renderer.endBackground();
                                    GameState.redrawFlag = -1;
                                }
                                // refillBoard runs on every mode 7 level-up below 100, not only
                                // when the group changes.
                                Logic.refillBoard();
                            }
                        }
                        logic.checkProgress();
                    } else if (GameState.gameMode == 9 && GameState.movesLeft == 0) {
                        if (GameState.targetsCleared != GameState.targetsTotal) {
                            GameState.screen = 34;
                            GameState.phase = 1;
                        }
                    }
                }
                // keySelectAlt leaves for screen 35 at any time in phase 2. The background capture
                // is ended and saver is stopped directly, so soundState is not touched. The menu
                // cursor starts at 0.
                if (GameState.lastKey == GameState.keySelectAlt) {
                    Renderer.endBackground();
                    GameCanvas.saver.stop();
                    GameState.screen = 35;
                    canvas.cursorIndex = 0;
                }
                // A redraw repaints everything over the restored background, back to front: edge
                // decorations, trails, pieces, edge blinks, effects and popups, combo label,
                // sparkles, then the HUD (time bar, status, level, tutorial panel, banner and
                // icons). updateEffects and updateScorePopups advance only on redraw frames, so
                // their timing follows redraws rather than raw frames.
                if (GameState.redrawFlag != 0) {
                    Renderer.restoreBackground();
                    drawTileDecorations();
                    drawMovingPieces();
                    drawEntities();
                    drawTileBlinks();
                    updateEffects();
                    updateScorePopups();
                    drawFloatingLabel();
                    animateSprites();
                    drawProgressBar();
                    drawStatusBar();
                    drawLevelNumber();
                    if (GameState.gameMode == 6 || GameState.gameMode == 9) {
                        drawTutorialPanel();
                    }
                    if (GameState.bannerActive == 1) {
                        drawBannerCycle();
                    }
                    if (GameState.gameMode == 6 || GameState.gameMode == 9) {
                        Renderer.drawImage(GameState.screenWidth - 18, GameState.screenHeight - 17, Assets.cornerIcon);
                    }
                    Renderer.drawImage(1, GameState.screenHeight - 17, Assets.markerIcon);
                }
                // keyPhase 1 becomes 2 after one frame. A pending key release sets heldKey to -50,
                // which ends key repeat.
                if (GameState.keyPhase == 1) {
                    GameState.keyPhase = 2;
                }
                if (GameState.keyReleased == 1) {
                    GameState.heldKey = -50;
                    GameState.keyReleased = 0;
                }
                // Resetting here means the next frame starts at 0 and must earn a redraw through
                // the checks at the top. A nonzero value already present on entry skips those
                // checks.
                GameState.redrawFlag = 0;
                break;
        }
        GameState.lastKey = 0;
    }

    /**
     * Draws both trail images for each object whose trailsA sprite is 0 or more. The older trailsB
     * copy is drawn first, so the newer trailsA copy lands on top. Each copy uses its own sprite
     * index into Assets.pieces, and a negative trailsA sprite hides both.
     */
    private static void drawMovingPieces() {
        GameState.index = 0;
        while (GameState.index <= GameState.objectCount) {
            if (GameCanvas.trailsA[GameState.index].sprite >= 0) {
                Renderer.drawImage((GameState.boardX + (GameCanvas.trailsB[GameState.index].x >> 4)), (GameState.boardY + (GameCanvas.trailsB[GameState.index].y >> 4)), Assets.pieces[GameCanvas.trailsB[GameState.index].sprite]);
                Renderer.drawImage((GameState.boardX + (GameCanvas.trailsA[GameState.index].x >> 4)), (GameState.boardY + (GameCanvas.trailsA[GameState.index].y >> 4)), Assets.pieces[GameCanvas.trailsA[GameState.index].sprite]);
            }
            GameState.index++;
        }
    }

    /**
     * Draws each object's current tile image at its position; a tile of 0 or below draws nothing.
     * updateGame calls this after drawMovingPieces, so each piece covers its own trail.
     */
    private static void drawEntities() {
        GameState.index = 0;
        while (GameState.index <= GameState.objectCount) {
            if (GameCanvas.pieceSprites[GameState.index].tile > 0) {
                Renderer.drawImage((GameState.boardX + (GameCanvas.pieceSprites[GameState.index].x >> 4)), (GameState.boardY + (GameCanvas.pieceSprites[GameState.index].y >> 4)), Assets.tiles[GameCanvas.pieceSprites[GameState.index].tile]);
            }
            GameState.index++;
        }
    }

    /**
     * Draws a board tile image, creating and loading it into Assets.tiles only while that slot is
     * null. The resource name is built from the index: tile 57 loads /img/I_Tile[57].pngnx.
     * drawBoard calls GameCanvas.assets.unloadTiles(0, 140) straight after its loop over these
     * images.
     */
    private static void drawTileImage(int x, int y, int tileIndex) {
        // Tile images are loaded lazily on first use
        if (Assets.tiles[tileIndex] == null) {
            Assets.tiles[tileIndex] = new SpriteImage();
            Renderer.loadImage(Assets.tiles[tileIndex], "/img/I_Tile[" + tileIndex + "].pngnx");
        }
        Renderer.drawImage(x, y, Assets.tiles[tileIndex]);
    }

    /**
     * Paints the static board. Every caller here invokes it between Renderer.beginBackground and
     * endBackground, so it lands in the cached background. The fill colour depends on the level's
     * group of ten within each hundred, (level - 1) / 10 % 10, so level 25 uses group 2. Cells 120
     * to 161 get a one-cell fill and cells below 140 get their tile image, so cells 120 to 139 get
     * both, image on top. fillRect is given opposite corners, hence start plus one cell minus one.
     */
    private void drawBoard() {
        if (((GameState.level - 1) / 10) % 10 == 0) {
            Renderer.setColor(0, 24, 61);
        } else if (((GameState.level - 1) / 10) % 10 == 1) {
            Renderer.setColor(2, 30, 0);
        } else if (((GameState.level - 1) / 10) % 10 == 2) {
            Renderer.setColor(2, 30, 0);
        } else if (((GameState.level - 1) / 10) % 10 == 3) {
            Renderer.setColor(86, 53, 6);
        } else if (((GameState.level - 1) / 10) % 10 == 4) {
            Renderer.setColor(11, 12, 26);
        } else if (((GameState.level - 1) / 10) % 10 == 5) {
            Renderer.setColor(11, 33, 66);
        } else if (((GameState.level - 1) / 10) % 10 == 6) {
            Renderer.setColor(44, 3, 1);
        } else if (((GameState.level - 1) / 10) % 10 == 7) {
            Renderer.setColor(44, 3, 1);
        } else if (((GameState.level - 1) / 10) % 10 == 8) {
            Renderer.setColor(11, 33, 66);
        } else if (((GameState.level - 1) / 10) % 10 == 9) {
            Renderer.setColor(11, 33, 66);
        }
        GameState.row = 0;
        while (GameState.row < 11) {
            GameState.col = 0;
            while (GameState.col < 10) {
                if (GameState.grid[GameState.row][GameState.col] >= 120 && GameState.grid[GameState.row][GameState.col] <= 161) {
                    Renderer.fillRect((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)),
                      ((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)) + (GameState.tileSize >> 4)) - 1,
                      ((GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)) + (GameState.tileSize >> 4)) - 1);
                }
                if (GameState.grid[GameState.row][GameState.col] < 140) {
                    drawTileImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), GameState.grid[GameState.row][GameState.col]);
                }
                GameState.col++;
            }
            GameState.row++;
        }
        GameCanvas.assets.unloadTiles(0, 140);
        // The second pass covers only the inner cells (rows 1 to 9, columns 1 to 8). It marks 161
        // cells next to a 162 edge cell with exitMarks 0 to 3. The right and bottom marks are
        // drawn one cell further out, over the 162 cell itself.
        GameState.row = 1;
        while (GameState.row < 10) {
            GameState.col = 1;
            while (GameState.col < 9) {
                if (GameState.grid[GameState.row][GameState.col] == 161) {
                    if (GameState.col == 1 && GameState.grid[GameState.row][GameState.col - 1] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[0]);
                    } else if (GameState.row == 1 && GameState.grid[GameState.row - 1][GameState.col] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[1]);
                    } else if (GameState.col == 8 && GameState.grid[GameState.row][9] == 162) {
                        Renderer.drawImage((GameState.boardX + (((GameState.col + 1) * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)), Assets.exitMarks[2]);
                    } else if (GameState.row == 9 && GameState.grid[10][GameState.col] == 162) {
                        Renderer.drawImage((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + (((GameState.row + 1) * GameState.tileSize) >> 4)), Assets.exitMarks[3]);
                    }
                }
                GameState.col++;
            }
            GameState.row++;
        }
        // The last pass fills 161 cells in rows 0 to 9 and columns 0 to 8 with the colour last set
        // on Renderer.
        GameState.row = 0;
        while (GameState.row < 10) {
            GameState.col = 0;
            while (GameState.col < 9) {
                if (GameState.grid[GameState.row][GameState.col] == 161) {
                    Renderer.fillRect((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)), (GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)),
                    ((GameState.boardX + ((GameState.col * GameState.tileSize) >> 4)) + (GameState.tileSize >> 4)) - 1,
                    ((GameState.boardY + ((GameState.row * GameState.tileSize) >> 4)) + (GameState.tileSize >> 4)) - 1);
                }
                GameState.col++;
            }
            GameState.row++;
        }
    }

    private void drawBackdrop() {
        // Screens other than 21, 22 and 35 always use background 1. Otherwise the background
        // follows the level's group of ten, wrapping every 100 levels.
        if ((GameState.screen != 21 && GameState.screen != 22 && GameState.screen != 35) || ((GameState.level - 1) / 10) % 10 == 0) {
            // The last two arguments are the image's width and height, which drawTiledBackground
            // uses as its grid step.
            drawTiledBackground(1, 44, 25);
        } else if (((GameState.level - 1) / 10) % 10 == 1) {
            drawTiledBackground(2, 45, 49);
        } else if (((GameState.level - 1) / 10) % 10 == 2) {
            drawTiledBackground(3, 40, 30);
        } else if (((GameState.level - 1) / 10) % 10 == 3) {
            drawTiledBackground(4, 60, 59);
        } else if (((GameState.level - 1) / 10) % 10 == 4) {
            drawTiledBackground(5, 20, 20);
        } else if (((GameState.level - 1) / 10) % 10 == 5) {
            drawTiledBackground(6, 74, 68);
        } else if (((GameState.level - 1) / 10) % 10 == 6) {
            drawTiledBackground(7, 48, 50);
        } else if (((GameState.level - 1) / 10) % 10 == 7) {
            drawTiledBackground(8, 66, 48);
        } else if (((GameState.level - 1) / 10) % 10 == 8) {
            drawTiledBackground(9, 54, 68);
        } else if (((GameState.level - 1) / 10) % 10 == 9) {
            drawTiledBackground(10, 41, 53);
        }
    }

    /**
     * Draws the level left-aligned at absolute screen position (20, 1); drawNumber adds the origin
     * back, cancelling the subtraction. Like every drawNumber call, it overwrites GameState.value
     * and count.
     */
    private void drawLevelNumber() {
        drawNumber(Assets.digits, 20 - GameState.originX, 1 - GameState.originY, GameState.level, 8, 0);
    }

    /**
     * Intro overlay driven by GameState.frame, which updateLevelStart increments before each call.
     * Frame 1 plays sound 5 and draws nothing. Frames 2 to 15 show the panel with level details in
     * modes 6 and 9, or a start label in other modes. Frames 16 to 25 show the panel with the go
     * label, playing sound 6 on frame 16. From frame 26, or on any key, the intro ends.
     */
    private void drawLevelIntro() {
        if (GameState.frame == 1) {
            playSound(1, 5);
        }
        if (GameState.frame <= 1 || GameState.frame >= 16) {
            if (GameState.frame >= 16 && GameState.frame < 26) {
                Renderer.drawImage((GameState.screenWidth - 112) >> 1, (GameState.screenHeight - 105) >> 1, Assets.introPanel);
                if (GameState.frame == 16) {
                    playSound(1, 6);
                }
                Renderer.drawImage((GameState.screenWidth - 114) >> 1, ((GameState.screenHeight - 63) >> 1) - 10, Assets.goLabel);
            }
        } else {
            Renderer.drawImage((GameState.screenWidth - 112) >> 1, (GameState.screenHeight - 105) >> 1, Assets.introPanel);
            if (GameState.gameMode == 6 || GameState.gameMode == 9) {
                // row is used as a vertical shift. It stays 20 for levels above 100, which have no
                // stage image, lifting the label and number into the freed space. Stage images are
                // indexed by group of ten, so level 100 uses image 9.
                GameState.row = 20;
                if (GameState.level <= 100) {
                    Renderer.drawImage((GameState.screenWidth - 66) >> 1, ((GameState.screenHeight - 19) >> 1) - 25, Assets.stageImages[(GameState.level - 1) / 10]);
                    GameState.row = 0;
                }
                Renderer.drawImage((GameState.screenWidth - 59) >> 1, ((GameState.screenHeight - 16) >> 1) - GameState.row, Assets.levelLabel);
                // The number moves 4 pixels left per extra digit, half the 8-pixel spacing, so it
                // stays centred: x 80 for one digit, 76 for two, 72 for three, 68 beyond.
                if (GameState.level < 10) {
                    drawNumber(Assets.digits, 80, 113 - GameState.row, GameState.level, 8, 0);
                } else if (GameState.level < 100) {
                    drawNumber(Assets.digits, 80 - 4, 113 - GameState.row, GameState.level, 8, 0);
                } else if (GameState.level < 1000) {
                    drawNumber(Assets.digits, 80 - 8, 113 - GameState.row, GameState.level, 8, 0);
                } else {
                    drawNumber(Assets.digits, 80 - 12, 113 - GameState.row, GameState.level, 8, 0);
                }
            } else {
                Renderer.drawImage((GameState.screenWidth - 102) >> 1, ((GameState.screenHeight - 40) >> 1) - 10, Assets.startLabel);
            }
        }
        // Ending the intro clears the input flags and records the score as levelStartScore, which
        // the pause menu's restart puts back in mode 6. It then moves to screen 22 phase 1 with
        // frame 0, stops sound and calls setIntroAssetsLoaded(false).
        if (GameState.frame >= 26 || GameState.lastKey != 0) {
            GameState.boardBusy = 0;
            GameState.pressFlag = 0;
            GameState.dragFlag = 0;
            GameState.releaseFlag = 0;
            GameState.levelStartScore = GameState.score;
            GameState.screen = 22;
            GameState.phase = 1;
            GameState.frame = 0;
            playSound(0, 0);
            GameCanvas.assets.setIntroAssetsLoaded(false);
        }
        GameState.lastKey = 0;
    }

    /**
     * For levels 1 to 5 only, draws a text panel across the bottom of the screen. Four nested
     * fills, each one pixel shorter at top and bottom, leave three one-pixel bands framing the
     * inner area. The text is string 64 for level 1 through string 68 for level 5, except that
     * level 3 outside mode 6 shows string 69. index and row are overwritten as shared scratch.
     */
    private static void drawTutorialPanel() {
        if (GameState.level <= 5) {
            Renderer.setColor(6, 50, 124);
            Renderer.fillRect(0, GameState.screenHeight - 73, GameState.screenWidth, GameState.screenHeight - 19);
            Renderer.setColor(147, 205, 233);
            Renderer.fillRect(0, GameState.screenHeight - 73 + 1, GameState.screenWidth, GameState.screenHeight - 19 - 1);
            Renderer.setColor(0, 98, 166);
            Renderer.fillRect(0, GameState.screenHeight - 73 + 1 + 1, GameState.screenWidth, GameState.screenHeight - 19 - 1 - 1);
            Renderer.setColor(0, 124, 210);
            Renderer.fillRect(0, GameState.screenHeight - 73 + 1 + 1 + 1, GameState.screenWidth, GameState.screenHeight - 19 - 1 - 1 - 1);
            GameState.index = 14;
            GameState.row = 0;
            TextRenderer.setFont(2);
            if (GameState.level == 3 && GameState.gameMode != 6) {
                TextRenderer.layoutText(69, 25, 10, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 29, GameState.screenHeight - 68, 3, 0);
            } else {
                TextRenderer.layoutText(64 + (GameState.level - 1), 23, 10, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 29, GameState.screenHeight - 68, 3, 0);
            }
        }
    }

    /**
     * Tiles the top, left, right and bottom edges one pixel at a time with repeated images, then
     * draws the corner pieces. Style 1 uses gameImages 8 to 11; any other style uses 0, 2, 5 and
     * 7. The board screens pass 1 and the map and intro screens pass 0.
     */
    private void drawBorder(int style) {
        // Border images are valid only between loadGameImages and releaseGameImages.
        canvas.loadGameImages("layout");
        for (GameState.index = 0; GameState.index < GameState.screenWidth; GameState.index++) {
            Renderer.drawImage(GameState.index, 0, canvas.gameImages[1]);
        }
        for (GameState.index = 0; GameState.index < GameState.screenHeight; GameState.index++) {
            Renderer.drawImage(0, GameState.index, canvas.gameImages[3]);
        }
        for (GameState.index = 0; GameState.index < GameState.screenHeight; GameState.index++) {
            Renderer.drawImage(GameState.screenWidth - 3, GameState.index, canvas.gameImages[4]);
        }
        for (GameState.index = 0; GameState.index < GameState.screenWidth; GameState.index++) {
            Renderer.drawImage(GameState.index, GameState.screenHeight - 3, canvas.gameImages[6]);
        }
        if (style == 1) {
            Renderer.drawImage(0, 0, canvas.gameImages[8]);
            Renderer.drawImage(GameState.screenWidth - 86, 0, canvas.gameImages[9]);
            Renderer.drawImage(0, GameState.screenHeight - 51, canvas.gameImages[10]);
            Renderer.drawImage(GameState.screenWidth - 42, GameState.screenHeight - 25, canvas.gameImages[11]);
        } else {
            Renderer.drawImage(0, 0, canvas.gameImages[0]);
            Renderer.drawImage(GameState.screenWidth - 27, 0, canvas.gameImages[2]);
            Renderer.drawImage(0, GameState.screenHeight - 26, canvas.gameImages[5]);
            Renderer.drawImage(GameState.screenWidth - 27, GameState.screenHeight - 26, canvas.gameImages[7]);
        }
        canvas.releaseGameImages();
    }

    /**
     * Starts a level. Phase 1 paints the cached background (backdrop, level setup through Logic,
     * board, border), resets the combo popup, the hud effects, frame and bounceTime. It sets
     * lowTimeMusic to the opposite of the current time band, so updateGame's first frame starts
     * the matching track. Mode 9 then waits in phase 3 on a moves panel; other modes go to phase
     * 5, the intro. The phase 1 call, phase 3 and phase 5 all continue to the drawing below; any
     * other phase only clears lastKey and returns.
     */
    public final void updateLevelStart() {
        switch (GameState.phase) {
            case 1:
                playSound(0, 0);
                Renderer.beginBackground(true);
                GameCanvas.assets.loadTiles();
                drawBackdrop();
                logic.initLevel();
                // initEndless runs after initLevel and before drawBoard, so the painted board
                // reflects both.
                if (GameState.gameMode == 7) {
                    logic.initEndless();
                }
                drawBoard();
                drawBorder(1);
                Renderer.endBackground();
                GameState.frame = 0;
                GameState.bounceTime = 0;
                GameCanvas.comboPopup.state = 0;
                GameCanvas.comboPopup.x = 0;
                GameCanvas.comboPopup.y = 0;
                GameCanvas.comboPopup.count = 0;
                GameCanvas.comboPopup.ticks = 0;
                GameCanvas.comboPopup.frame = 0;
                GameState.index = 0;
                while (GameState.index < 10) {
                    GameCanvas.hudEffects[GameState.index].state = 0;
                    GameCanvas.hudEffects[GameState.index].x = 0;
                    GameCanvas.hudEffects[GameState.index].y = 0;
                    GameCanvas.hudEffects[GameState.index].timer = 0;
                    GameState.index++;
                }
                if (GameState.timeLeft > ((GameState.timeTotal / 10) * 3)) {
                    GameState.lowTimeMusic = 0;
                } else {
                    GameState.lowTimeMusic = 1;
                }
                if (GameState.gameMode == 9) {
                    // Mode 9 grants the level's levelMoves entry plus three, so an entry of 12
                    // gives 15 moves. levelMoves is indexed from level 1, so level must be at
                    // least 1 here.
                    GameState.movesLeft = (GameState.levelMoves[GameState.level - 1]) + 3;
                    GameState.phase = 3;
                    break;
                } else {
                    GameCanvas.assets.setIntroAssetsLoaded(true);
                    GameState.phase = 5;
                    break;
                }
            case 3:
            case 5:
                break;
            default:
                GameState.lastKey = 0;
                return;
        }
        // Drawing runs on top of the background just painted or restored: phase 3 shows the moves
        // panel and waits for a select key, while phase 5 advances frame and runs the intro.
        Renderer.restoreBackground();
        if (GameState.phase == 3) {
            drawLevelNumber();
            GameState.frame++;
            drawEntities();
            drawStatusBar();
            drawProgressBar();
            GameCanvas.hud.drawHudFrame(118, 123, 0);
            GameCanvas.hud.drawHudBar(103, 71, -3);
            TextRenderer.setFont(0);
            TextRenderer.layoutText(122, 13, 14, 1, GameState.strings);
            TextRenderer.drawFirstPage(Renderer.graphics, (GameState.originX + 25) + 10, (GameState.originY + 35) + 10 + 1, 10, 1);
            drawNumber(Assets.digits, 125, 47, GameState.level, 9, 0);
            Renderer.setColor(255, 105, 52);
            Renderer.fillRect(0, (GameState.originY + 75) - 7, GameState.viewWidth, (GameState.originY + 100) + 7);
            Renderer.setColor(255, 255, 255);
            Renderer.fillRect(0, ((GameState.originY + 75) - 7) + 2, GameState.viewWidth, ((GameState.originY + 100) + 7) - 2);
            // Draws movesLeft with up to three digits, hundreds first, 17 pixels apart. Leading
            // zeros are skipped, but the ones place (index 1) always draws. col shifts shorter
            // numbers right: 16 for one digit, 8 for two. For 7 moves only the ones digit draws,
            // at originX + 100 - 7 - 17 - 16 = originX + 60, and moveIcons[1] is drawn after it at
            // originX + 66, seven pixels higher.
            GameState.step = 100;
            GameState.value = 0;
            if (GameState.movesLeft < 10) {
                GameState.col = 16;
            } else if (GameState.movesLeft < 100) {
                GameState.col = 8;
            } else {
                GameState.col = 0;
            }
            GameState.index = 3;
            while (GameState.index > 0) {
                if (GameState.value != 0 || GameState.movesLeft / GameState.step != 0 || GameState.index <= 1) {
                    GameState.value++;
                    Renderer.drawImage(((GameState.originX + 100) - 7 - (GameState.index * 17)) - GameState.col, GameState.originY + 75 + 5, Assets.digits[(GameState.movesLeft / GameState.step) % 10]);
                    Renderer.drawImage((((GameState.originX + 100) - 1) - (GameState.index * 17)) - GameState.col, (GameState.originY + 75) - 2, Assets.moveIcons[1]);
                }
                GameState.step /= 10;
                GameState.index--;
            }
            // The loop leaves index at 0, and the increment gives the label one digit slot of
            // offset, so it sits at originX + 98 - col.
            GameState.index++;
            TextRenderer.setFont(1);
            TextRenderer.layoutText(80, 25, 14, 1, GameState.strings);
            TextRenderer.drawFirstPage(Renderer.graphics, (((GameState.originX + 130) - 15) - (GameState.index * 17)) - GameState.col, GameState.originY + 75 + 5, 10, 1);
            TextRenderer.layoutText(81, 25, 14, 1, GameState.strings);
            TextRenderer.drawFirstPage(Renderer.graphics, GameState.viewWidth / 2, GameState.originY + 115, 10, 0);
            GameCanvas.drawNavButton(7, 0);
            // Either select key starts the intro: phase 5 with frame 0 and the intro assets marked
            // loaded.
            if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                GameState.frame = 0;
                GameCanvas.assets.setIntroAssetsLoaded(true);
                GameState.phase = 5;
            }
        } else {
            GameState.frame++;
            drawLevelNumber();
            drawEntities();
            drawStatusBar();
            drawProgressBar();
            drawLevelIntro();
        }
        GameState.lastKey = 0;
    }

    /**
     * Draws a non-negative number with one image per digit, adding originX/originY to the given
     * position. Leading zeros are skipped, but the ones place always draws, so 0 shows one digit.
     * align 2 right-aligns by place: with spacing 8, 345 lands at x - 24, x - 16 and x - 8. align
     * 0 starts at x: x, x + 8, x + 16. align 1 first counts the digits to centre them: offset 3 *
     * 8 / 2 = 12 gives x - 12, x - 4 and x + 4.
     */
    public static void drawNumber(SpriteImage[] images, int x, int y, int number, int spacing, int align) {
        int offset;
        // Centered numbers need their digit count first
        if (align == 1) {
            int digitCount = 0;
            int divisor = 1000000000;
            for (int place = 10; place > 0; place--) {
                if (digitCount != 0 || number / divisor != 0 || place <= 1) {
                    digitCount++;
                }
                divisor /= 10;
            }
            offset = digitCount * spacing / 2;
        } else {
            offset = 0;
        }
        int digitCount = 0;
        int divisor = 1000000000;
        for (int place = 10; place > 0; place--) {
            if (digitCount != 0 || number / divisor != 0 || place <= 1) {
                if (align == 2) {
                    Renderer.drawImage(GameState.originX + x - spacing * place, GameState.originY + y, images[number / divisor % 10]);
                } else {
                    Renderer.drawImage(GameState.originX + x - offset + spacing * digitCount, GameState.originY + y, images[number / divisor % 10]);
                }
                digitCount++;
            }
            divisor /= 10;
        }
        // value and count are scratch outputs for callers. For align 0 and 1, value is the x just
        // past the last digit, without the origin; count is y.
        GameState.value = x - offset + spacing * digitCount;
        GameState.count = y;
    }

    /**
     * Draws the gauge: four base layers at one spot, then segment images from the level's group of
     * ten up to 9. Levels above 100 are clamped to 100, so level 35 draws segments 3 to 9, and any
     * level of 91 or more draws only segment 9. Level 0 gives (0 - 1) / 10 = 0 under Java's
     * truncating division, so all ten segments draw. GameState.step is used as the counter.
     */
    private static void drawGauge(int offsetX, int offsetY, int level) {
        if (level > 100) {
            level = 100;
        }
        int firstSegment = (level - 1) / 10;
        for (int layer = 0; layer < 4; layer++) {
            Renderer.drawImage(((GameState.screenWidth - 161) >> 1) + offsetX, ((GameState.screenHeight - 162) >> 1) + offsetY, Assets.gaugeBase[layer]);
        }
        GameState.step = firstSegment;
        while (GameState.step < 10) {
            Renderer.drawImage(((GameState.screenWidth - 161) >> 1) + offsetX, ((GameState.screenHeight - 162) >> 1) + offsetY, Assets.gaugeSegments[GameState.step]);
            GameState.step++;
        }
    }

    /**
     * Slides two images in from left and right and bounces them where they meet. bounceTime grows
     * by 50 per call, and speed grows by 50 * t * t / 100000, capped at 700. The first three calls
     * add 1, 5 and 11, giving speeds 1, 6 and 17 and positions 0, 1 and 4. Position is clamped at
     * 148, where both images sit at viewWidth / 2. There speed flips to minus one sixth and time
     * restarts, so each rebound is smaller. From frame 5 on, ten random stars are drawn each call.
     */
    private static void updateBounceEffect() {
        if (GameState.frame >= 5) {
            GameState.step = 0;
            while (GameState.step < 10) {
                Renderer.drawImage(Renderer.random((GameState.screenWidth - 120) >> 1, ((GameState.screenWidth - 120) >> 1) + 120), Renderer.random(((GameState.screenHeight - 56) >> 1) - 65, ((GameState.screenHeight - 56) >> 1) + 56) - 65,
                        Assets.stars[Renderer.random(0, 5)]);
                GameState.step++;
            }
        }
        GameState.bounceTime += 50;
        GameState.bounceSpeed = Renderer.min(700, GameState.bounceSpeed + ((50 * GameState.bounceTime * GameState.bounceTime) / 100000));
        GameState.bouncePos += GameState.bounceSpeed / 5;
        if (148 < GameState.bouncePos) {
            GameState.bouncePos = 148;
            GameState.bounceSpeed = -(GameState.bounceSpeed / 6);
            GameState.bounceTime = 0;
        }
        Renderer.drawImage(GameState.viewWidth / 2 - 148 + GameState.bouncePos, ((GameState.screenHeight - 56) >> 1) - 13, Assets.slideImages[0]);
        Renderer.drawImage(GameState.viewWidth / 2 + 148 - GameState.bouncePos, ((GameState.screenHeight - 56) >> 1) - 13, Assets.slideImages[1]);
    }

    /**
     * Per-frame tally for the bonus screen, driven by frame, which updateBonusTally increments
     * before each call. Each bonus is added to the score in ten steps of a tenth, then the
     * remainder on the next frame, so the total is exact: 4005 adds 400 ten times, then 5. A label
     * and its value blink in thirds of frames only while that tenth is exactly 1, that is for
     * bonuses of 10 to 19. Keys -5 and -6 are accepted only after the counting has finished.
     */
    private void drawScoreTally() {
        if (GameState.gameMode == 9) {
            drawNumber(Assets.digits, 165, 163, GameState.score, 9, 2);
            // Mode 9: the time bonus is counted on frames 1 to 11, the moves-left line appears
            // from frame 17, and the moves bonus is counted on frames 22 to 32.
            if (GameState.frame == 1) {
                GameState.tallyStep = GameState.timeBonus / 10;
                GameState.tempValue = GameState.timeBonus % 10;
            }
            if (GameState.frame > 11 || GameState.tallyStep != 1 || (GameState.frame / 3) % 2 == 1) {
                TextRenderer.setFont(0);
                TextRenderer.layoutText(84, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 81 + 22, 10, 1);
                drawNumber(Assets.digits, 165, 103, GameState.timeBonus, 9, 2);
            }
            if (GameState.frame <= 10) {
                GameState.score += GameState.tallyStep;
            }
            if (GameState.frame == 11) {
                GameState.score += GameState.tempValue;
            }
            if (GameState.frame > 16) {
                TextRenderer.setFont(0);
                TextRenderer.layoutText(85, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 100 + 22, 10, 1);
                drawNumber(Assets.digits, 165, 122, GameState.movesLeft, 9, 2);
            }
            if (GameState.frame == 21) {
                GameState.tallyStep = GameState.movesBonus / 10;
                GameState.tempValue = GameState.movesBonus % 10;
            }
            if (GameState.frame > 21) {
                if (GameState.frame > 33 || GameState.tallyStep != 1 || (GameState.frame / 3) % 2 == 1) {
                    TextRenderer.setFont(0);
                    TextRenderer.layoutText(74, 25, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 117 + 4 + 22, 10, 1);
                    drawNumber(Assets.digits, 165, 143, GameState.movesBonus, 9, 2);
                }
                if (GameState.frame <= 31) {
                    GameState.score += GameState.tallyStep;
                }
                if (GameState.frame == 32) {
                    GameState.score += GameState.tempValue;
                }
            }
            GameCanvas.drawNavButton(7, 0);
            if (GameState.frame > 33) {
                switch (GameState.lastKey) {
                    case 0:
                        break;
                    case -6:
                    case -5:
                        if (GameState.level < 100) {
                            GameState.level++;
                            // totalSeconds is capped at 359999 seconds, which is 99:59:59, the
                            // largest value the two-digit hours of updateMovesFinale can show.
                            GameState.totalSeconds += GameState.elapsedSeconds;
                            if (GameState.totalSeconds > 359999) {
                                GameState.totalSeconds = 359999;
                            }
                            // State is saved here only when a new highest level is reached.
                            if (GameState.level > GameState.maxLevel) {
                                GameState.maxLevel = GameState.level;
                                GameCanvas.saveState();
                            }
                        }
                        // At level 100 the game saves and moves to screen 23. Below it, the next
                        // level starts through screen 21 with the bonus assets marked unloaded.
                        if (GameState.level >= 100) {
                            GameCanvas.saveState();
                            GameState.screen = 23;
                            GameState.phase = 1;
                        } else {
                            GameState.screen = 21;
                            GameState.phase = 1;
                            Assets.setBonusAssetsLoaded(false);
                        }
                        break;
                }
            }
        } else {
            // Other modes: speedBonus is shown from frame 1. Remaining time is computed on frame 9
            // and shown from frame 11. The time bonus is counted on frames 21 to 31.
            drawNumber(Assets.digits, 165, 162, GameState.score, 9, 2);
            if (GameState.frame > 0) {
                TextRenderer.setFont(0);
                TextRenderer.layoutText(72, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 81 + 22, 10, 1);
                drawNumber(Assets.digits, 165, 103, GameState.speedBonus, 9, 2);
            }
            if (GameState.frame == 9) {
                // Remaining time is timeTotal minus elapsedSeconds, floored at zero, then split
                // into minutes and seconds, each modulo 60. 125 gives 02:05, and so does 3725,
                // since whole hours drop out.
                GameState.tempValue = GameState.timeTotal - GameState.elapsedSeconds;
                if (GameState.tempValue < 0) {
                    GameState.tempValue = 0;
                }
                GameState.timeParts[1] = GameState.tempValue / 60;
                GameState.timeParts[1] = GameState.timeParts[1] % 60;
                GameState.timeParts[2] = GameState.tempValue;
                GameState.timeParts[2] = GameState.timeParts[2] % 60;
            }
            if (GameState.frame > 10) {
                TextRenderer.setFont(0);
                TextRenderer.layoutText(73, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 101 + 22, 10, 1);
                Renderer.drawImage((GameState.originX + 108) + 15, GameState.originY + 101 + 22, Assets.digits[GameState.timeParts[1] / 10]);
                Renderer.drawImage((GameState.originX + 108) + 15 + 9, GameState.originY + 101 + 22, Assets.digits[GameState.timeParts[1] % 10]);
                Renderer.drawImage((GameState.originX + 108) + 15 + 9 + 10, GameState.originY + 101 + 22, Assets.colon);
                Renderer.drawImage((GameState.originX + 108) + 15 + 9 + 10 + 5, GameState.originY + 101 + 22, Assets.digits[GameState.timeParts[2] / 10]);
                Renderer.drawImage((GameState.originX + 108) + 15 + 9 + 10 + 5 + 9, GameState.originY + 101 + 22, Assets.digits[GameState.timeParts[2] % 10]);
            }
            if (GameState.frame == 19) {
                GameState.tallyStep = GameState.timeBonus / 10;
                GameState.tempValue = GameState.timeBonus % 10;
            }
            if (GameState.frame > 20) {
                if (GameState.frame > 31 || GameState.tallyStep != 1 || (GameState.frame / 3) % 2 == 1) {
                    TextRenderer.setFont(0);
                    TextRenderer.layoutText(74, 25, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 121 + 22, 10, 1);
                    drawNumber(Assets.digits, 165, 143, GameState.timeBonus, 9, 2);
                }
                if (GameState.frame <= 30) {
                    GameState.score += GameState.tallyStep;
                }
                if (GameState.frame == 31) {
                    GameState.score += GameState.tempValue;
                }
            }
            GameCanvas.drawNavButton(7, 0);
            if (GameState.frame > 32) {
                switch (GameState.lastKey) {
                    case 0:
                        break;
                    case -6:
                    case -5:
                        // The level can climb to 1001 here. Level 1001 goes to screen 25 phase 3.
                        // The first level of each group of ten from 11 to 101 goes to screen 24
                        // after unloadTiles(0, 161). Any other level goes to screen 21.
                        if (GameState.level <= 1000) {
                            GameState.level++;
                            if (GameState.level > GameState.maxLevel) {
                                GameState.maxLevel = GameState.level;
                                GameCanvas.saveState();
                            }
                        }
                        switch (GameState.level) {
                            case 1001:
                                GameState.screen = 25;
                                GameState.phase = 3;
                                break;
                            case 11:
                            case 21:
                            case 31:
                            case 41:
                            case 51:
                            case 61:
                            case 71:
                            case 81:
                            case 91:
                            case 101:
                                GameState.screen = 24;
                                GameState.phase = 1;
                                GameCanvas.assets.unloadTiles(0, 161);
                                Assets.setBonusAssetsLoaded(false);
                                break;
                            default:
                                GameState.screen = 21;
                                GameState.phase = 1;
                                Assets.setBonusAssetsLoaded(false);
                                break;
                        }
                }
            }
        }
    }

    /**
     * Bonus screen. Phase 1 resets the bounce animation and frame, ends any background capture,
     * plays sound 13, computes the bonuses, marks the bonus assets loaded and moves to phase 3.
     * Phase 3 paints the static parts once and moves to phase 4. Phase 4 restores that background
     * every frame and runs the bounce effect and the tally. Other phases do nothing.
     */
    public final void updateBonusTally() {
        switch (GameState.phase) {
            case 1:
                GameState.bounceTime = 0;
                GameState.bounceSpeed = 0;
                GameState.bouncePos = 0;
                GameState.frame = 0;
                Renderer.endBackground();
                playSound(1, 13);
                if (GameState.gameMode == 9) {
                    // Mode 9: the time bonus scales with movesLeft + 1 and steps down with elapsed
                    // seconds: 18 seconds with 4 moves left gives 3000 * 5 = 15000, and over 120
                    // seconds gives 0. The moves bonus pays, per move left, 1000 times one more
                    // than the level's group within its hundred, so level 25 with 4 moves left
                    // gives 4 * 3000 = 12000.
                    if (GameState.elapsedSeconds <= 10) {
                        GameState.timeBonus = 5000 * (GameState.movesLeft + 1);
                    } else if (GameState.elapsedSeconds <= 15) {
                        GameState.timeBonus = 4000 * (GameState.movesLeft + 1);
                    } else if (GameState.elapsedSeconds <= 20) {
                        GameState.timeBonus = 3000 * (GameState.movesLeft + 1);
                    } else if (GameState.elapsedSeconds <= 30) {
                        GameState.timeBonus = 2000 * (GameState.movesLeft + 1);
                    } else if (GameState.elapsedSeconds <= 60) {
                        GameState.timeBonus = 1000 * (GameState.movesLeft + 1);
                    } else if (GameState.elapsedSeconds <= 120) {
                        GameState.timeBonus = 500 * (GameState.movesLeft + 1);
                    } else {
                        GameState.timeBonus = 0;
                    }
                    GameState.movesBonus = GameState.movesLeft * (1000 * (1 + ((GameState.level - 1) / 10) % 10));
                } else if (GameState.gameMode == 6) {
                    // Mode 6: the time bonus comes from the share of time left. Above 90% gives
                    // 5000; at least 80, 70, 60 and 50% give 4000, 3000, 2000 and 1000; at least
                    // 30% gives 500; anything less gives 0. Tenths are truncated first, as in
                    // drawProgressBar. In other modes timeBonus is not reassigned here.
                    if (GameState.timeLeft > ((GameState.timeTotal / 10) * 9)) {
                        GameState.timeBonus = 5000;
                    } else if (GameState.timeLeft >= ((GameState.timeTotal / 10) * 8)) {
                        GameState.timeBonus = 4000;
                    } else if (GameState.timeLeft >= ((GameState.timeTotal / 10) * 7)) {
                        GameState.timeBonus = 3000;
                    } else if (GameState.timeLeft >= ((GameState.timeTotal / 10) * 6)) {
                        GameState.timeBonus = 2000;
                    } else if (GameState.timeLeft >= ((GameState.timeTotal / 10) * 5)) {
                        GameState.timeBonus = 1000;
                    } else if (GameState.timeLeft >= ((GameState.timeTotal / 10) * 3)) {
                        GameState.timeBonus = 500;
                    } else {
                        GameState.timeBonus = 0;
                    }
                }
                GameState.phase = 3;
                Assets.setBonusAssetsLoaded(true);
                break;
            default:
                break;
            case 3:
                Renderer.beginBackground(true);
                Renderer.restoreBackground();
                // Phase 3 paints the title, framed panel, level line and label 75 once into the
                // cached background, so phase 4 only restores it and draws the parts that change.
                Renderer.drawImage((GameState.screenWidth - 112) >> 1, 2, Assets.bonusTitle);
                GameCanvas.hud.drawFramedPanel(176, 125, 0, 42);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(120, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 35, GameState.originY + 66 + 22, 10, 1);
                drawNumber(Assets.digits, 120, 88, GameState.level, 8, 0);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(75, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 5, GameState.originY + 141 + 22, 10, 1);
                Renderer.endBackground();
                GameState.frame = 0;
                GameState.phase = 4;
                break;
            case 4:
                GameState.frame++;
                Renderer.restoreBackground();
                updateBounceEffect();
                drawScoreTally();
                break;
        }
        GameState.lastKey = 0;
    }

    /**
     * Draws and moves the 40 falling sprites. Each is drawn at its current spot and then moved
     * left and down by its own speed. Passing x -27 wraps it to screenWidth + 20, and passing the
     * bottom wraps it to y -30, so the field keeps drifting diagonally.
     */
    private static void drawStarfield() {
        for (int i = 0; i < 40; i++) {
            Renderer.drawImage(GameCanvas.fallingSprites[i].x, GameCanvas.fallingSprites[i].y, Assets.fallingImages[GameCanvas.fallingSprites[i].sprite]);
            GameCanvas.fallingSprites[i].x -= GameCanvas.fallingSprites[i].speed;
            GameCanvas.fallingSprites[i].y += GameCanvas.fallingSprites[i].speed;
            if (GameCanvas.fallingSprites[i].x < -27) {
                GameCanvas.fallingSprites[i].x = GameState.screenWidth + 20;
            }
            if (GameCanvas.fallingSprites[i].y > GameState.screenHeight) {
                GameCanvas.fallingSprites[i].y = -30;
            }
        }
    }

    /**
     * Game-over screen. Phase 1 resets the board, plays sound 14, passes all tiles to unloadTiles
     * and marks the game-over assets loaded, then picks a view. Mode 7 with a score above
     * endlessHighScore saves it and goes to phase 4; mode 7 otherwise goes to phase 3; other modes
     * go to phase 2. Phase 2 offers retry and leave. Phase 3 shows the level and score, phase 4
     * the score with stars, and both return to screen 3 on select.
     */
    public final void updateGameOver() {
        switch (GameState.phase) {
            case 1:
                Renderer.beginBackground(true);
                Renderer.endBackground();
                Renderer.restoreBackground();
                Logic.resetBoard();
                canvas.cursorIndex = 0;
                playSound(1, 14);
                if (GameState.gameMode == 7) {
                    if (GameState.score > GameState.endlessHighScore) {
                        GameState.endlessHighScore = GameState.score;
                        GameCanvas.saveState();
                        GameState.phase = 4;
                    } else {
                        GameState.phase = 3;
                    }
                } else {
                    GameState.phase = 2;
                }
                GameCanvas.assets.unloadTiles(0, 161);
                Assets.setGameOverAssetsLoaded(true);
                break;
            default:
                break;
            case 2:
                // Popups still in flight keep running here, so their points are still added to the
                // score; anything they draw is covered by the restoreBackground that follows.
                updateScorePopups();
                Renderer.restoreBackground();
                GameState.frame++;
                drawStarfield();
                GameState.index = 0;
                // Two horizontal bands, 61 pixels apart, are tiled one pixel at a time across the
                // full width behind the game-over images.
                while (GameState.index < GameState.screenWidth) {
                    Renderer.drawImage(GameState.index, (GameState.screenHeight - 83) >> 1, Assets.gameOverImages[2]);
                    GameState.index++;
                }
                GameState.index = 0;
                while (GameState.index < GameState.screenWidth) {
                    Renderer.drawImage(GameState.index, ((GameState.screenHeight - 83) >> 1) + 61, Assets.gameOverImages[3]);
                    GameState.index++;
                }
                Renderer.drawImage(GameState.originX + 22, GameState.originY + 41, Assets.gameOverImages[0]);
                Renderer.drawImage(GameState.originX + 86, GameState.originY + 53, Assets.gameOverImages[1]);
                TextRenderer.setFont(1);
                TextRenderer.layoutText(82, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 18, GameState.originY + 125, 5, 0);
                TextRenderer.setFont(1);
                GameCanvas.drawNavButton(9, 0);
                GameCanvas.drawNavButton(10, 2);
                // Select retries through screen 21. Mode 7 stores a higher endless high score and
                // restarts from score 0 at level 1; mode 6 stores a higher timedHighScore; mode 9
                // reloads the saved state with loadState.
                if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    GameState.screen = 21;
                    GameState.phase = 1;
                    playSound(0, 0);
                    if (GameState.gameMode == 7) {
                        if (GameState.endlessHighScore < GameState.score) {
                            GameState.endlessHighScore = GameState.score;
                            GameCanvas.saveState();
                        }
                        GameState.score = 0;
                        GameState.level = 1;
                    } else if (GameState.gameMode == 6) {
                        if (GameState.timedHighScore < GameState.score) {
                            GameState.timedHighScore = GameState.score;
                            GameCanvas.saveState();
                        }
                    } else if (GameState.gameMode == 9) {
                        GameCanvas.loadState();
                    }
                    Assets.setGameOverAssetsLoaded(false);
                } else if (GameState.lastKey == GameState.keyBack) {
                    if (GameState.gameMode == 7) {
                        if (GameState.endlessHighScore < GameState.score) {
                            GameState.endlessHighScore = GameState.score;
                            GameCanvas.saveState();
                        }
                        playSound(0, 0);
                        canvas.cursorIndex = 0;
                        GameState.screen = 3;
                        GameState.phase = 1;
                    } else {
                        GameCanvas.saveState();
                        canvas.cursorIndex = 0;
                        playSound(0, 0);
                        GameState.screen = 3;
                        GameState.phase = 1;
                    }
                    Assets.setGameOverAssetsLoaded(false);
                }
                break;
            case 3:
                Renderer.restoreBackground();
                GameState.frame++;
                // Builds a full-width framed band from originY + 71 to 156 out of nested fills and
                // two one-pixel lines, then draws the level and, around x 84, the centred score.
                Renderer.setColor(6, 50, 124);
                Renderer.fillRect(0, GameState.originY + 71, GameState.screenWidth, GameState.originY + 156);
                Renderer.setColor(147, 205, 233);
                Renderer.fillRect(0, GameState.originY + 72, GameState.screenWidth, GameState.originY + 153);
                Renderer.setColor(0, 98, 166);
                Renderer.fillRect(0, GameState.originY + 73, GameState.screenWidth, GameState.originY + 73);
                Renderer.fillRect(0, GameState.originY + 152, GameState.screenWidth, GameState.originY + 152);
                Renderer.setColor(0, 124, 210);
                Renderer.fillRect(0, GameState.originY + 74, GameState.screenWidth, GameState.originY + 97);
                Renderer.fillRect(0, GameState.originY + 127, GameState.screenWidth, GameState.originY + 151);
                Renderer.drawImage(GameState.originX + 14, GameState.originY + 35, Assets.gameOverImages[0]);
                Renderer.drawImage(GameState.originX + 93, GameState.originY + 35, Assets.gameOverImages[1]);
                TextRenderer.setFont(1);
                TextRenderer.layoutText(119, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 40, GameState.originY + 81, 10, 1);
                drawNumber(Assets.digits, 103, 81, GameState.level, 10, 0);
                drawNumber(Assets.digits, 84, 106, GameState.score, 10, 1);
                GameCanvas.drawNavButton(7, 0);
                if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    canvas.cursorIndex = 0;
                    GameState.screen = 3;
                    GameState.phase = 1;
                    Assets.setGameOverAssetsLoaded(false);
                    playSound(0, 0);
                }
                break;
            case 4:
                Renderer.restoreBackground();
                GameState.frame++;
                Renderer.setColor(6, 50, 124);
                Renderer.fillRect(0, GameState.originY + 71, GameState.screenWidth, GameState.originY + 156);
                Renderer.setColor(147, 205, 233);
                Renderer.fillRect(0, GameState.originY + 72, GameState.screenWidth, GameState.originY + 153);
                Renderer.setColor(0, 98, 166);
                Renderer.fillRect(0, GameState.originY + 73, GameState.screenWidth, GameState.originY + 73);
                Renderer.fillRect(0, GameState.originY + 152, GameState.screenWidth, GameState.originY + 152);
                Renderer.setColor(0, 124, 210);
                Renderer.fillRect(0, GameState.originY + 74, GameState.screenWidth, GameState.originY + 97);
                Renderer.fillRect(0, GameState.originY + 127, GameState.screenWidth, GameState.originY + 151);
                Renderer.drawImage(GameState.originX + 14, GameState.originY + 35, Assets.gameOverImages[0]);
                Renderer.drawImage(GameState.originX + 93, GameState.originY + 35, Assets.gameOverImages[1]);
                // Phase 4 adds twenty random stars inside the band on every frame.
                GameState.step = 0;
                while (GameState.step < 20) {
                    Renderer.drawImage(Renderer.random(GameState.originX + 0, GameState.originX + 175), Renderer.random(GameState.originY + 71, GameState.originY + 156), Assets.stars[Renderer.random(0, 5)]);
                    GameState.step++;
                }
                TextRenderer.setFont(1);
                TextRenderer.layoutText(83, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX, GameState.originY + 89, 10, 0);
                GameCanvas.drawNavButton(7, 0);
                drawNumber(Assets.digits, 84, 106, GameState.score, 10, 1);
                if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    canvas.cursorIndex = 0;
                    GameState.screen = 3;
                    GameState.phase = 1;
                    Assets.setGameOverAssetsLoaded(false);
                    playSound(0, 0);
                }
                break;
        }
        GameState.lastKey = 0;
    }

    /**
     * Loads background image backgroundIndex, repeats it across the screen on a tileWidth by
     * tileHeight grid, then releases it, so the image lives only for this call. One extra row and
     * column cover any remainder: with screenHeight 208 and tileHeight 25 it draws 9 rows,
     * reaching 225 pixels. The resource name follows /img/I_Back[n].pngnx, and GameState.row and
     * col are used as counters.
     */
    private static void drawTiledBackground(int backgroundIndex, int tileWidth, int tileHeight) {
        SpriteImage spriteImage = new SpriteImage();
        Renderer.loadImage(spriteImage, "/img/I_Back[" + backgroundIndex + "].pngnx");
        int rows = (GameState.screenHeight / tileHeight) + 1;
        int columns = (GameState.screenWidth / tileWidth) + 1;
        GameState.row = 0;
        while (GameState.row < rows) {
            GameState.col = 0;
            while (GameState.col < columns) {
                Renderer.drawImage(GameState.col * tileWidth, GameState.row * tileHeight, spriteImage);
                GameState.col++;
            }
            GameState.row++;
        }
        spriteImage.release();
    }

    /**
     * Screen keyed on the current level. Level 0 pages through intro text; level 1 shows the gauge
     * and the first stage; the first level of each group of ten from 11 to 91 animates progress to
     * the next stage; level 101 runs the ending. Each branch paints its background in phase 1 and
     * draws in phase 2, and unlisted phases leave through break levelSwitch. Other levels draw
     * nothing. targetsCleared is set to -1 on every call.
     */
    public final void updateLevelScreen() {
        GameState.targetsCleared = -1;
        levelSwitch:
        switch (GameState.level) {
            case 0:
                switch (GameState.phase) {
                    case 1:
                        Renderer.beginBackground(true);
                        Renderer.setBackground(0);
                        drawBorder(0);
                        playSound(2, 8);
                        Renderer.endBackground();
                        GameState.introPage = 0;
                        GameState.phase = 2;
                        backgroundLoaded = true;
                        break;
                    case 2:
                        break;
                    default:
                        break levelSwitch;
                }
                Renderer.restoreBackground();
                Renderer.setDrawMode(0);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(70, 18, 14, 1, GameState.strings);
                // The text is laid out from string 70 and centred vertically by its line count;
                // introPage picks the page to draw.
                TextRenderer.drawTextPage(Renderer.graphics, (GameState.screenWidth >> 1) - 80, (GameState.screenHeight >> 1) - (TextRenderer.lineCount / 2 * TextRenderer.lineHeight + 2), 2, GameState.introPage, 0);
                GameCanvas.drawNavButton(30, 0);
                if (GameState.lastKey != GameState.keySelectAlt && GameState.lastKey != GameState.keySelect) {
                    break;
                }
                // Each select shows the next page. Going past pageCount sets level and maxLevel to
                // 1, saves, and sets phase 1, so the next call enters the level 1 branch.
                GameState.introPage++;
                if (GameState.introPage > TextRenderer.pageCount) {
                    GameState.level = 1;
                    GameState.maxLevel = 1;
                    GameCanvas.saveState();
                    GameState.phase = 1;
                }
                break;
            case 1:
                switch (GameState.phase) {
                    case 1:
                        // backgroundLoaded is still true when arriving straight from the level 0
                        // intro, so that border-only background is reused; the gauge is drawn
                        // every frame below in any case.
                        if (!backgroundLoaded) {
                            Renderer.beginBackground(true);
                            Renderer.setBackground(0);
                            GameCanvas.assets.setGaugeAssetsLoaded(true);
                            drawGauge(0, 13, GameState.level);
                            GameCanvas.assets.setGaugeAssetsLoaded(false);
                            drawBorder(0);
                            Renderer.endBackground();
                        }
                        Assets.setMapAssetsLoaded(true);
                        GameState.frame = 0;
                        GameState.phase = 2;
                        break;
                    case 2:
                        break;
                    default:
                        break levelSwitch;
                }
                Renderer.restoreBackground();
                GameCanvas.assets.setGaugeAssetsLoaded(true);
                drawGauge(0, 13, GameState.level);
                GameCanvas.assets.setGaugeAssetsLoaded(false);
                GameState.frame++;
                // index toggles every three frames and bobs the marker one pixel above the first
                // stage image.
                GameState.index = (GameState.frame / 3) % 2;
                Renderer.drawImage(GameState.originX + 34, GameState.originY + 133, Assets.stageImages[0]);
                Renderer.drawImage(GameState.originX + 34 + 25, GameState.originY + 133 - 17 + GameState.index, Assets.markerIcon);
                // While quitDialog is open, select leaves for screen 3 and calls saver.stop(), and
                // back closes the dialog. The break leaves the level switch, so the regular
                // buttons below are not drawn under the dialog. Outside the dialog, back opens it
                // and select starts the level through screen 21.
                if (GameState.quitDialog) {
                    GameCanvas.hud.drawHudFrame(120, 128, 0);
                    GameCanvas.hud.drawHudBar(110, 100, 4);
                    TextRenderer.setFont(2);
                    TextRenderer.layoutText(118, 18, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, (GameState.panelHeight / 2) - 20, 10, 0);
                    GameCanvas.drawNavButton(9, 0);
                    GameCanvas.drawNavButton(10, 2);
                    if (GameState.lastKey != GameState.keySelect && GameState.lastKey != GameState.keySelectAlt) {
                        if (GameState.lastKey == GameState.keyBack) {
                            GameState.quitDialog = false;
                        }
                        break;
                    }
                    GameState.screen = 3;
                    GameState.phase = 1;
                    backgroundLoaded = false;
                    Assets.setMapAssetsLoaded(false);
                    GameCanvas.saver.stop();
                    GameState.quitDialog = false;
                    break;
                }
                GameCanvas.drawNavButton(7, 0);
                if (GameState.lastKey != GameState.keySelect && GameState.lastKey != GameState.keySelectAlt) {
                    if (GameState.lastKey == GameState.keyBack) {
                        GameState.quitDialog = true;
                    }
                } else {
                    playSound(0, 0);
                    GameState.screen = 21;
                    GameState.phase = 1;
                    backgroundLoaded = false;
                }
                GameCanvas.drawNavButton(22, 2);
                break;
            case 11:
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 81:
            case 91:
                switch (GameState.phase) {
                    case 1:
                        Renderer.beginBackground(true);
                        drawTiledBackground(1, 44, 25);
                        GameCanvas.assets.setGaugeAssetsLoaded(true);
                        drawGauge(0, 13, GameState.level);
                        Assets.loadMapMarkers();
                        drawBorder(0);
                        Renderer.endBackground();
                        Assets.setMapAssetsLoaded(true);
                        GameState.frame = 0;
                        GameState.phase = 2;
                        break;
                    case 2:
                        break;
                    default:
                        break levelSwitch;
                }
                Renderer.restoreBackground();
                // frame does not advance while quitDialog is open, freezing the whole stage
                // animation behind the dialog.
                if (!GameState.quitDialog) {
                    GameState.frame++;
                }
                GameState.index = 0;
                // Draws one finished-stage image per stage already passed: level 31 draws entries
                // 0 and 1 of mapX/mapY. (level - 11) / 10 is also the index of the stage just
                // completed.
                while (GameState.index < (GameState.level - 11) / 10) {
                    Renderer.drawImage((GameState.originX + GameState.mapX[GameState.index]) + 17, GameState.originY + GameState.mapY[GameState.index], Assets.slideImages[2]);
                    GameState.index++;
                }
                GameState.index = (GameState.frame / 3) % 2;
                if (GameState.frame == 1) {
                    playSound(1, 1);
                }
                // Frames 1 to 29 blink the gauge segment of the finished group on odd thirds and
                // show its stage. Frames 30 to 39 each start hudEffect slot frame - 30, if that
                // slot is idle, at a random spot in sixteenths of a pixel; effects advance through
                // frame 45. From frame 46 the next stage image appears with the bobbing marker.
                if (GameState.frame < 30) {
                    if (GameState.index == 1) {
                        Renderer.drawImage((GameState.screenWidth - 161) >> 1, ((GameState.screenHeight - 152) >> 1) + 13, Assets.gaugeSegments[((GameState.level - 1) / 10) - 1]);
                    }
                    Renderer.drawImage(GameState.originX + GameState.mapX[(GameState.level - 11) / 10], GameState.originY + GameState.mapY[(GameState.level - 11) / 10], Assets.stageImages[(GameState.level - 11) / 10]);
                } else if (GameState.frame < 46) {
                    if (GameState.frame < 40 && GameCanvas.hudEffects[GameState.frame - 30].state == 0) {
                        GameCanvas.hudEffects[GameState.frame - 30].state = 1;
                        GameCanvas.hudEffects[GameState.frame - 30].timer = 0;
                        GameCanvas.hudEffects[GameState.frame - 30].x = Renderer.random(12, 148) << 4;
                        GameCanvas.hudEffects[GameState.frame - 30].y = Renderer.random(47, 165) << 4;
                    }
                    Renderer.drawImage((GameState.originX + GameState.mapX[(GameState.level - 11) / 10]) + 17, GameState.originY + GameState.mapY[(GameState.level - 11) / 10], Assets.slideImages[2]);
                    if (!GameState.quitDialog) {
                        updateEffects();
                    }
                } else {
                    Renderer.drawImage((GameState.originX + GameState.mapX[(GameState.level - 11) / 10]) + 17, GameState.originY + GameState.mapY[(GameState.level - 11) / 10], Assets.slideImages[2]);
                    Renderer.drawImage(GameState.originX + GameState.mapX[((GameState.level - 11) / 10) + 1], GameState.originY + GameState.mapY[((GameState.level - 11) / 10) + 1], Assets.stageImages[((GameState.level - 11) / 10) + 1]);
                    Renderer.drawImage((GameState.originX + GameState.mapX[((GameState.level - 11) / 10) + 1]) + 25, (GameState.originY + GameState.mapY[((GameState.level - 11) / 10) + 1]) - 17 + GameState.index, Assets.markerIcon);
                }
                if (GameState.quitDialog) {
                    GameCanvas.hud.drawHudFrame(120, 128, 0);
                    GameCanvas.hud.drawHudBar(110, 100, 4);
                    TextRenderer.setFont(2);
                    TextRenderer.layoutText(118, 18, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, (GameState.panelHeight / 2) - 20, 10, 0);
                    GameCanvas.drawNavButton(9, 0);
                    GameCanvas.drawNavButton(10, 2);
                    if (GameState.lastKey != GameState.keySelect && GameState.lastKey != GameState.keySelectAlt) {
                        if (GameState.lastKey == GameState.keyBack) {
                            GameState.quitDialog = false;
                        }
                        break;
                    }
                    GameState.screen = 3;
                    GameState.phase = 1;
                    GameCanvas.assets.setGaugeAssetsLoaded(false);
                    Assets.setMapAssetsLoaded(false);
                    GameCanvas.saver.stop();
                    GameState.quitDialog = false;
                    break;
                }
                GameCanvas.drawNavButton(7, 0);
                if (GameState.lastKey != GameState.keySelect && GameState.lastKey != GameState.keySelectAlt) {
                    if (GameState.lastKey == GameState.keyBack) {
                        GameState.quitDialog = true;
                    }
                } else if (GameState.frame < 30) {
                    GameState.frame = 30;
                } else {
                    GameState.screen = 21;
                    GameState.phase = 1;
                    GameCanvas.assets.setGaugeAssetsLoaded(false);
                    Assets.setMapAssetsLoaded(false);
                }
                GameCanvas.drawNavButton(22, 2);
                break;
            case 101:
                switch (GameState.phase) {
                    case 1:
                        Renderer.beginBackground(true);
                        drawTiledBackground(1, 44, 25);
                        GameCanvas.assets.setGaugeAssetsLoaded(true);
                        drawGauge(0, 13, GameState.level);
                        GameCanvas.assets.setGaugeAssetsLoaded(false);
                        drawBorder(0);
                        Renderer.endBackground();
                        GameState.frame = 0;
                        // Timer 4 restarts here and drives the text scroll in phase 2.
                        Renderer.resetTimer(4);
                        playSound(1, 7);
                        GameState.phase = 2;
                        Assets.setEndingAssetsLoaded(true);
                        break;
                    case 2:
                        break;
                    // Phases 3 and 4 draw complete frames themselves and leave through break
                    // levelSwitch, skipping the phase 2 drawing below. keySelectAlt moves phase 3
                    // to 4, and phase 4 back to screen 21 with the ending assets unmarked.
                    case 3:
                        GameState.frame++;
                        GameState.index = (GameState.frame / 5) % 2;
                        Renderer.restoreBackground();
                        Renderer.setColor(6, 50, 124);
                        Renderer.fillRect(0, GameState.originY + 71, GameState.screenWidth, GameState.originY + 160);
                        Renderer.setColor(147, 205, 233);
                        Renderer.fillRect(0, GameState.originY + 72, GameState.screenWidth, GameState.originY + 157);
                        Renderer.setColor(0, 98, 166);
                        Renderer.fillRect(0, GameState.originY + 73, GameState.screenWidth, GameState.originY + 156);
                        Renderer.setColor(0, 124, 210);
                        Renderer.fillRect(0, GameState.originY + 74, GameState.screenWidth, GameState.originY + 155);
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(21, 14, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 55, GameState.originY + 77, 10, 0);
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(77, 14, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 100, 5, 0);
                        GameState.step = 0;
                        while (GameState.step < 20) {
                            Renderer.drawImage(Renderer.random(GameState.originX + 3, GameState.originX + 168), Renderer.random(GameState.originY + 11, GameState.originY + 80), Assets.stars[Renderer.random(0, 5)]);
                            GameState.step++;
                        }
                        Renderer.drawImage(GameState.viewWidth / 2, (GameState.originY + 26) + GameState.index, Assets.celebration);
                        GameCanvas.drawNavButton(7, 0);
                        if (GameState.lastKey == GameState.keySelectAlt) {
                            GameState.phase = 4;
                        }
                        break levelSwitch;
                    case 4:
                        GameState.frame++;
                        GameState.index = (GameState.frame / 5) % 2;
                        Renderer.restoreBackground();
                        Renderer.setColor(6, 50, 124);
                        Renderer.fillRect(0, GameState.originY + 71, GameState.screenWidth, GameState.originY + 160);
                        Renderer.setColor(147, 205, 233);
                        Renderer.fillRect(0, GameState.originY + 72, GameState.screenWidth, GameState.originY + 157);
                        Renderer.setColor(0, 98, 166);
                        Renderer.fillRect(0, GameState.originY + 73, GameState.screenWidth, GameState.originY + 156);
                        Renderer.setColor(0, 124, 210);
                        Renderer.fillRect(0, GameState.originY + 74, GameState.screenWidth, GameState.originY + 155);
                        GameCanvas.hud.drawFramedPanel(153, 100, 0, 17);
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(21, 14, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 55, GameState.originY + 77, 10, 0);
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(78, 15, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 100, 5, 0);
                        GameState.step = 0;
                        while (GameState.step < 20) {
                            Renderer.drawImage(Renderer.random(GameState.originX + 3, GameState.originX + 168), Renderer.random(GameState.originY + 11, GameState.originY + 80), Assets.stars[Renderer.random(0, 5)]);
                            GameState.step++;
                        }
                        GameCanvas.drawNavButton(7, 0);
                        Renderer.drawImage(GameState.viewWidth / 2, (GameState.originY + 26) + GameState.index, Assets.celebration);
                        if (GameState.lastKey == GameState.keySelectAlt) {
                            GameState.frame = 0;
                            GameState.phase = 1;
                            GameState.screen = 21;
                            Assets.setEndingAssetsLoaded(false);
                        }
                        break levelSwitch;
                    default:
                        break levelSwitch;
                }
                GameState.frame++;
                // index toggles every five frames and bobs the celebration image by one pixel.
                GameState.index = (GameState.frame / 5) % 2;
                Renderer.restoreBackground();
                GameState.step = 0;
                while (GameState.step < 20) {
                    Renderer.drawImage(Renderer.random(GameState.originX + 3, GameState.originX + 168), Renderer.random(GameState.originY + 11, GameState.originY + 80), Assets.stars[Renderer.random(0, 5)]);
                    GameState.step++;
                }
                // Scroll the ending text upwards until the timer runs out
                if (Renderer.elapsed(4) < 35000) {
                    // The text rises one pixel every 80 ms: at 8000 ms row is 100, so the text
                    // starts 100 pixels above the bottom edge. From 35000 ms row keeps its last
                    // value and phase 3 begins; keySelectAlt jumps there early.
                    GameState.row = Renderer.elapsed(4) / 80;
                } else {
                    GameState.frame = 0;
                    GameState.phase = 3;
                }
                TextRenderer.setFont(1);
                TextRenderer.layoutText(79, 19, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, (GameState.screenWidth >> 1) - 80, GameState.screenHeight - GameState.row, 5, 0);
                Renderer.drawImage(GameState.viewWidth / 2, (GameState.originY + 26) + GameState.index, Assets.celebration);
                GameCanvas.drawNavButton(71, 0);
                if (GameState.lastKey == GameState.keySelectAlt) {
                    GameState.frame = 0;
                    GameState.phase = 3;
                }
                break;
            default:
                break;
        }
        GameState.lastKey = 0;
    }

    /**
     * Final results screen. Phase 1 plays sound 7, passes all tiles to unloadTiles, marks the
     * ending assets loaded and falls through into phase 2. Each frame, phase 2 draws the panel,
     * twenty random stars, the bobbing celebration image, totalSeconds as hh:mm:ss and the
     * right-aligned score. Select returns to screen 3 with saver stopped.
     */
    public final void updateMovesFinale() {
        switch (GameState.phase) {
            default:
                break;
            case 1:
                playSound(1, 7);
                GameState.phase = 2;
                GameCanvas.assets.unloadTiles(0, 161);
                Assets.setEndingAssetsLoaded(true);
            case 2:
                Renderer.restoreBackground();
                GameCanvas.hud.drawFramedPanel(176, 130, 0, 18);
                GameState.frame++;
                GameState.index = (GameState.frame / 5) % 2;
                GameState.step = 0;
                while (GameState.step < 20) {
                    Renderer.drawImage(Renderer.random(GameState.originX + 3, GameState.originX + 168), Renderer.random(GameState.originY + 11, GameState.originY + 80), Assets.stars[Renderer.random(0, 5)]);
                    GameState.step++;
                }
                Renderer.drawImage(GameState.viewWidth / 2, (GameState.originY + 26) + GameState.index, Assets.celebration);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(86, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 18, GameState.originY + 80, 10, 1);
                TextRenderer.layoutText(75, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 18, GameState.originY + 97, 10, 1);
                // totalSeconds splits into hours, minutes modulo 60 and seconds modulo 60, two
                // digits each: 3725 gives 01:02:05. The 359999 cap in drawScoreTally keeps hours
                // at 99 or below.
                GameState.timeParts[0] = GameState.totalSeconds / 60 / 60;
                GameState.timeParts[1] = GameState.totalSeconds / 60;
                GameState.timeParts[1] = GameState.timeParts[1] % 60;
                GameState.timeParts[2] = GameState.totalSeconds;
                GameState.timeParts[2] = GameState.timeParts[2] % 60;
                Renderer.drawImage(GameState.originX + 83, GameState.originY + 97, Assets.digits[GameState.timeParts[0] / 10]);
                Renderer.drawImage(GameState.originX + 92, GameState.originY + 97, Assets.digits[GameState.timeParts[0] % 10]);
                Renderer.drawImage(GameState.originX + 104, GameState.originY + 97, Assets.colon);
                Renderer.drawImage(GameState.originX + 112, GameState.originY + 97, Assets.digits[GameState.timeParts[1] / 10]);
                Renderer.drawImage(GameState.originX + 121, GameState.originY + 97, Assets.digits[GameState.timeParts[1] % 10]);
                Renderer.drawImage(GameState.originX + 133, GameState.originY + 97, Assets.colon);
                Renderer.drawImage(GameState.originX + 141, GameState.originY + 97, Assets.digits[GameState.timeParts[2] / 10]);
                Renderer.drawImage(GameState.originX + 150, GameState.originY + 97, Assets.digits[GameState.timeParts[2] % 10]);
                TextRenderer.layoutText(87, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 18, GameState.originY + 130, 10, 1);
                drawNumber(Assets.digits, 158, 130, GameState.score, 9, 2);
                GameCanvas.drawNavButton(7, 0);
                if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    canvas.cursorIndex = 0;
                    GameCanvas.saver.stop();
                    GameState.screen = 3;
                    GameState.phase = 1;
                    Assets.setEndingAssetsLoaded(false);
                }
                break;
        }
        GameState.lastKey = 0;
    }

    /**
     * Phase 3 saves state and paints the backdrop as the cached background. It fills two 15-entry
     * tile columns, 146 to 160 on the left and 160 to 146 on the right, plays sound 7, and loads
     * tiles when tiles[140] is missing. Phase 4 scrolls the columns in opposite directions behind
     * stars, labels and text until select returns to screen 3.
     */
    public final void updateTimedFinale() {
        switch (GameState.phase) {
            case 3:
                Renderer.beginBackground(true);
                drawBackdrop();
                GameCanvas.saveState();
                GameState.index = 0;
                while (GameState.index < 15) {
                    GameState.leftColumn[GameState.index] = 146 + GameState.index;
                    GameState.rightColumn[GameState.index] = 160 - GameState.index;
                    GameState.index++;
                }
                Renderer.endBackground();
                playSound(1, 7);
                GameState.frame = 0;
                GameState.phase = 4;
                Assets.setBonusAssetsLoaded(true);
                if (Assets.tiles[140] == null) {
                    GameCanvas.assets.loadTiles();
                }
                break;
            case 4:
                GameState.frame++;
                Renderer.restoreBackground();
                // tileStep is one tile in pixels, for example 16 for tileSize 256. Each frame the
                // left column moves down and the right one up by frame pixels.
                int tileStep = GameState.tileSize >> 4;
                GameState.index = 0;
                while (GameState.index < 15) {
                    Renderer.drawImage(GameState.originX + 8, (GameState.originY - 80) + (tileStep * GameState.index) + GameState.frame, Assets.tiles[GameState.leftColumn[GameState.index]]);
                    Renderer.drawImage(GameState.originX + 148, (GameState.originY - 60) + (tileStep * GameState.index) - GameState.frame, Assets.tiles[GameState.rightColumn[GameState.index]]);
                    GameState.index++;
                }
                // After one tile of scrolling, rotate both columns by one entry
                if (GameState.frame == tileStep) {
                    // Adjacent swaps move rightColumn's first entry to the end and leftColumn's
                    // last entry to the front. The right column 160, 159, ..., 146 becomes 159,
                    // ..., 146, 160, and the left column 146, ..., 160 becomes 160, 146, ..., 159.
                    // With frame reset to 0, each column looks continuous as it wraps.
                    GameState.index = 0;
                    while (GameState.index < 14) {
                        GameState.tempValue = GameState.rightColumn[GameState.index];
                        GameState.rightColumn[GameState.index] = GameState.rightColumn[GameState.index + 1];
                        GameState.rightColumn[GameState.index + 1] = GameState.tempValue;
                        GameState.index++;
                    }
                    GameState.index = 14;
                    while (GameState.index > 0) {
                        GameState.tempValue = GameState.leftColumn[GameState.index];
                        GameState.leftColumn[GameState.index] = GameState.leftColumn[GameState.index - 1];
                        GameState.leftColumn[GameState.index - 1] = GameState.tempValue;
                        GameState.index--;
                    }
                    GameState.frame = 0;
                }
                GameState.step = 0;
                while (GameState.step < 10) {
                    Renderer.drawImage(Renderer.random(GameState.originX + 28, GameState.originX + 149), Renderer.random(GameState.originY + 28, GameState.originY + 87), Assets.stars[Renderer.random(0, 5)]);
                    GameState.step++;
                }
                Renderer.drawImage(GameState.originX + 80, GameState.originY + 11, Assets.levelLabel);
                Renderer.drawImage(GameState.viewWidth / 2, GameState.originY + 30, Assets.slideImages[0]);
                Renderer.drawImage(GameState.viewWidth / 2, GameState.originY + 30, Assets.slideImages[1]);
                TextRenderer.setFont(1);
                TextRenderer.layoutText(76, 16, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 8, GameState.originY + 90, 5, 0);
                GameCanvas.drawNavButton(7, 0);
                // Select leaves for screen 3 with saver stopped, the bonus assets unmarked and all
                // tiles passed to unloadTiles.
                if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    GameState.frame = 0;
                    GameState.screen = 3;
                    GameState.phase = 1;
                    GameCanvas.saver.stop();
                    Assets.setBonusAssetsLoaded(false);
                    GameCanvas.assets.unloadTiles(0, 161);
                }
                break;
            default:
                break;
        }
        GameState.lastKey = 0;
    }

    /**
     * Pause menu drawn over the restored background each frame: four options in mode 7, five
     * otherwise, with font 1 marking the option at cursorIndex. Down and up move the cursor with
     * wrap-around, and confirm acts on that option. Mode 7 also accepts number keys 1 to 5 as
     * confirm, but they act on the highlighted option, not on the digit pressed.
     */
    public final void updatePauseMenu() {
        Renderer.restoreBackground();
        GameState.frame++;
        GameCanvas.hud.drawHudFrame(140, 154, 0);
        GameCanvas.hud.drawHudBar(119, 117, 0);
        GameCanvas.drawNavButton(7, 0);
        if (GameState.gameMode == 7) {
            // Option texts are strings 55 to 58, placed 22 pixels apart from originY + 60.
            for (int option = 0; option < 4; option++) {
                if (canvas.cursorIndex == option) {
                    TextRenderer.setFont(1);
                } else {
                    TextRenderer.setFont(2);
                }
                TextRenderer.layoutText(55 + option, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 65, (GameState.originY + 60) + (option * 22), 10, 0);
            }
            if (GameState.lastKey == GameState.keyDown) {
                canvas.cursorIndex++;
                if (canvas.cursorIndex == 4) {
                    canvas.cursorIndex = 0;
                }
            } else if (GameState.lastKey == GameState.keyUp) {
                canvas.cursorIndex--;
                if (canvas.cursorIndex == -1) {
                    canvas.cursorIndex = 3;
                }
            } else if (GameState.lastKey == Canvas.KEY_NUM1 || GameState.lastKey == Canvas.KEY_NUM2 || GameState.lastKey == Canvas.KEY_NUM3 || GameState.lastKey == Canvas.KEY_NUM4 || GameState.lastKey == Canvas.KEY_NUM5 || GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                switch (canvas.cursorIndex) {
                    default:
                        break;
                    case 0:
                        // Resume sets lowTimeMusic opposite to the current time band and stops
                        // sound, so updateGame's next frame starts the track that matches the time
                        // left. The board background is repainted and the static layers drawn.
                        // Play returns to screen 22 at phase 2, skipping phase 1 so
                        // elapsedSeconds, musicTrack, speedBonus and selection keep their values.
                        if (GameState.timeLeft > ((GameState.timeTotal / 10) * 3)) {
                            GameState.lowTimeMusic = 0;
                        } else {
                            GameState.lowTimeMusic = 1;
                        }
                        playSound(0, 0);
                        Renderer.beginBackground(true);
                        drawBackdrop();
                        drawBoard();
                        drawBorder(1);
                        Renderer.endBackground();
                        Renderer.restoreBackground();
                        if (GameState.gameMode == 6 || GameState.gameMode == 9) {
                            drawTutorialPanel();
                        }
                        drawLevelNumber();
                        drawEntities();
                        drawStatusBar();
                        drawProgressBar();
                        GameState.screen = 22;
                        GameState.phase = 2;
                        break;
                    case 1:
                        // Options 1 to 3 open screens 17, 18 and 40 with returnScreen set to 35;
                        // the first two also reset the cursor.
                        canvas.cursorIndex = 0;
                        GameState.screen = 17;
                        GameState.phase = 1;
                        GameState.returnScreen = 35;
                        break;
                    case 2:
                        canvas.cursorIndex = 0;
                        GameState.screen = 18;
                        GameState.phase = 1;
                        GameState.returnScreen = 35;
                        break;
                    case 3:
                        GameState.returnScreen = 35;
                        GameState.screen = 40;
                        break;
                }
            }
        } else {
            // Option texts are strings 59 to 63 from originY + 49. Option 1 restarts the level
            // through screen 21, and in mode 6 it first restores the score to the levelStartScore
            // recorded when the intro ended; options 2 to 4 match mode 7's options 1 to 3.
            for (int option = 0; option < 5; option++) {
                if (canvas.cursorIndex == option) {
                    TextRenderer.setFont(1);
                } else {
                    TextRenderer.setFont(2);
                }
                TextRenderer.layoutText(59 + option, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 65, (GameState.originY + 49) + (option * 22), 10, 0);
            }
            if (GameState.lastKey == GameState.keyDown) {
                canvas.cursorIndex++;
                if (canvas.cursorIndex == 5) {
                    canvas.cursorIndex = 0;
                }
            } else if (GameState.lastKey == GameState.keyUp) {
                canvas.cursorIndex--;
                if (canvas.cursorIndex == -1) {
                    canvas.cursorIndex = 4;
                }
            } else if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                switch (canvas.cursorIndex) {
                    default:
                        break;
                    case 0:
                        if (GameState.timeLeft > ((GameState.timeTotal / 10) * 3)) {
                            GameState.lowTimeMusic = 0;
                        } else {
                            GameState.lowTimeMusic = 1;
                        }
                        playSound(0, 0);
                        Renderer.beginBackground(true);
                        drawBackdrop();
                        drawBoard();
                        drawBorder(1);
                        Renderer.endBackground();
                        Renderer.restoreBackground();
                        if (GameState.gameMode == 6 || GameState.gameMode == 9) {
                            drawTutorialPanel();
                        }
                        drawLevelNumber();
                        drawEntities();
                        drawStatusBar();
                        drawProgressBar();
                        GameState.screen = 22;
                        GameState.phase = 2;
                        break;
                    case 1:
                        if (GameState.gameMode == 6) {
                            GameState.score = GameState.levelStartScore;
                        }
                        GameState.screen = 21;
                        GameState.phase = 1;
                        break;
                    case 2:
                        canvas.cursorIndex = 0;
                        GameState.screen = 17;
                        GameState.phase = 1;
                        GameState.returnScreen = 35;
                        break;
                    case 3:
                        canvas.cursorIndex = 0;
                        GameState.screen = 18;
                        GameState.phase = 1;
                        GameState.returnScreen = 35;
                        break;
                    case 4:
                        GameState.returnScreen = 35;
                        GameState.screen = 40;
                        break;
                }
            }
        }
        GameState.lastKey = 0;
    }

    /**
     * Sound gate for every screen. With soundSetting 0 nothing happens and soundState keeps its
     * value. Otherwise mode 0 stops playback, mode 1 plays track once and any other mode loops it,
     * and soundState records 0, 1 or 2 to match. track is ignored when stopping.
     */
    public static void playSound(int mode, int track) {
        if (GameState.soundSetting == 0) {
            return;
        }
        if (mode == 0) {
            soundState = 0;
            GameCanvas.saver.stop();
        } else if (mode == 1) {
            soundState = 1;
            GameCanvas.saver.play(track, false);
        } else {
            soundState = 2;
            GameCanvas.saver.play(track, true);
        }
    }
}
