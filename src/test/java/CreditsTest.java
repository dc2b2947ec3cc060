/*
 * Three presses up wrap the menu cursor from 0 to item 4, which opens screen 39. Its itemY grows
 * as frames pass and the version reads 1.0.0. Back returns to the menu with the cursor still on 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void linesScrollWithTheVersion() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 39);
        Phone.frames(2);
        int top = GameState.itemY;
        Phone.frames(20);
        assertTrue(GameState.itemY > top);
        assertEquals("1.0.0", GameState.version);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 3);
        assertEquals(4, Phone.canvas().cursorIndex);
    }
}
