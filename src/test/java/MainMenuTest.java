/*
 * Two downs from 0 give 2, five more wrap past seven items back to 0, and up from 0 gives 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void downAndUpWrapOverSevenItems() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.canvas().cursorIndex);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(0, Phone.canvas().cursorIndex);
        Phone.press(Phone.UP);
        assertEquals(6, Phone.canvas().cursorIndex);
    }
}
