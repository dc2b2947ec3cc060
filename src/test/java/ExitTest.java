/*
 * One press up wraps the cursor to the last item, the exit prompt on screen 38. The right soft key
 * returns to the menu. Select ends the game thread within ten seconds.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void noGoesBackAndYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 38);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 3);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 38);
        Phone.press(Phone.SELECT);
        GameCanvas.gameThread.join(10000);
        assertFalse(GameCanvas.gameThread.isAlive());
    }
}
