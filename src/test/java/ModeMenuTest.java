/*
 * Checks the three entries of the mode menu on screen 4. The first opens the map at stage 1. The
 * second starts mode 7 with targets. The third starts mode 9 with levelMoves[0] + 3 moves. After
 * two games are saved, each entry asks whether to continue or start anew, and continuing resumes
 * the saved level. A new game asks for confirmation, then shows the story one page per press
 * before reaching stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModeMenuTest {
    @Test
    public void theThreeModesAndTheChoicesOfASavedGame() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 4 && GameState.phase == 2);
        // the first timed game opens the map of stage 1
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        assertEquals(1, GameState.level);
        Phone.toModeMenu();
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21 && GameState.phase == 5);
        assertEquals(7, GameState.gameMode);
        assertTrue(GameState.targetsTotal > 0);
        Phone.toModeMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21 && GameState.phase == 3);
        assertEquals(9, GameState.gameMode);
        assertEquals(GameState.levelMoves[0] + 3, GameState.movesLeft);
        // with saved games: continue or a new game
        Phone.between(() -> {
            // gameMode is still 9 from the third entry, so this saves level 7 for mode 9; the next
            // save is level 12 for mode 6.
            GameState.level = GameState.maxLevel = 7;
            GameCanvas.saveState();
            GameState.gameMode = 6;
            GameState.level = GameState.maxLevel = 12;
            GameCanvas.saveState();
        });
        Phone.toModeMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // With a save, the third entry shows screen 8 first, and select continues at level 7.
        Phone.waitUntil(() -> GameState.screen == 8 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(7, GameState.level);
        Phone.toModeMenu();
        Phone.press(Phone.SELECT);
        // With a save, the first entry shows screen 5, and select continues at level 12.
        Phone.waitUntil(() -> GameState.screen == 5 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(12, GameState.level);
        // a new game asks first, then tells the story
        Phone.toModeMenu();
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 5 && GameState.phase == 2);
        // The second choice asks in phase 3, and the right soft key backs out to phase 2.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(3, GameState.phase);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.phase == 2);
        // Choosing the new game and confirming starts at level 0, the story.
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        assertEquals(0, GameState.level);
        // one press a page of the story, then the map of stage 1
        int pages = GameState.strings[70].split("\\|").length;
        for (int page = 1; page < pages; ++page) {
            Phone.press(Phone.SELECT);
            assertEquals(page, GameState.introPage);
            assertEquals(0, GameState.level);
        }
        // The press after the last page opens the map of stage 1.
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2 && GameState.level == 1);
    }
}
