/*
 * In mode 6, winning level 100 lands on screen 24 at level 101. Three left soft key presses step
 * phase 2 to 3 to 4 and then reach screen 21, still at level 101. Winning level 1000 instead ends
 * on screen 25, phase 4, at 1001, and select returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinaleTest {
    @Test
    public void levelOneHundredAndOneEndsOnTheMapAndLevelOneThousandAndOneIsTheLast() throws Exception {
        Phone.toMainMenu();
        Phone.between(() -> GameState.gameMode = 6);
        Phone.winLevel(100);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        assertEquals(101, GameState.level);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, GameState.phase);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, GameState.phase);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(101, GameState.level);
        Phone.winLevel(1000);
        Phone.waitUntil(() -> GameState.screen == 25 && GameState.phase == 4);
        assertEquals(1001, GameState.level);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 3);
    }
}
