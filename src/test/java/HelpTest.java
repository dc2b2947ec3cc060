/*
 * Two presses down open item 2, screen 18, whose seven pages wrap: left from page 0 gives 6, and
 * right from 6 gives 0. Back returns to the menu with the cursor still on item 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void sevenPagesWrapAndBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 18);
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.canvas().cursorIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.canvas().cursorIndex);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, Phone.canvas().cursorIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 3);
        assertEquals(2, Phone.canvas().cursorIndex);
    }
}
