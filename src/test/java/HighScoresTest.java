/*
 * Saves twice: mode 6 with score 1200, then mode 9 with 3400 and an endless best of 5600. Opening
 * screen 19 must show all three values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void showsTheThreeSavedBests() throws Exception {
        Phone.toMainMenu();
        Phone.between(() -> {
            GameState.gameMode = 6;
            GameState.score = 1200;
            GameCanvas.saveState();
            GameState.gameMode = 9;
            GameState.score = 3400;
            GameState.endlessHighScore = 5600;
            GameCanvas.saveState();
            // Zeroing the field in memory proves that screen 19 loads the saved endless best
            // rather than keeping the old field.
            GameState.endlessHighScore = 0;
        });
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 19);
        Phone.frames(1);
        assertEquals(1200, GameState.bestScoreMode6);
        assertEquals(5600, GameState.endlessHighScore);
        assertEquals(3400, GameState.bestScoreMode9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 3);
    }
}
