/*
 * Starts the emulated phone with four app properties and checks their effects. The vendor key
 * makes select -20 and down -6, and the logo timer stays within 3000. The Italian strings are
 * loaded. Without More-Games, two presses up from item 1 wrap to item 5, so the main menu has six
 * items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppPropertiesTest {
    @Test
    public void vendorKeysLanguageShortLogosAndNoMoreGames() throws Exception {
        Phone.start("Default-Vendor-Key: MOTO1", "Force-Language: IT", "Force-SFC: ON", "More-Games: OFF");
        Phone.waitUntil(() -> GameState.screen == 36);
        assertTrue(Renderer.timers[9] <= 3000);
        assertEquals(-20, GameState.keySelect);
        assertEquals(-6, GameState.keyDown);
        Phone.waitUntil(() -> GameState.screen == 37 && GameState.phase == 2);
        assertEquals("Gioca", GameState.strings[11]);
        Phone.press(-20, -20);
        Phone.waitUntil(() -> GameState.screen == 2);
        Phone.press('5');
        Phone.waitUntil(() -> GameState.screen == 3 && GameState.phase == 2);
        // Down is sent as the raw code -6 that the vendor key set.
        Phone.press(-6);
        assertEquals(1, Phone.canvas().cursorIndex);
        // six items without More-Games
        Phone.press(GameState.keyUp, GameState.keyUp);
        assertEquals(5, Phone.canvas().cursorIndex);
    }
}
