/*
 * Drives the options screen (17) from the main menu, checking that sound, language and speed take
 * effect as soon as they change and that GameCanvas.loadState restores all three after they are
 * overwritten in memory.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundLanguageAndSpeedAreKeptInTheRecordStore() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 17);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameState.soundSetting);
        Phone.press(Phone.DOWN, Phone.LEFT);
        // the texts change at once
        assertEquals(5, GameState.language);
        assertEquals("Opções", GameState.strings[12]);
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(2, GameState.speedLevel);
        // The speed level indexes speedTable to give the frame delay, so level 2 appears as
        // speedTable[2].
        assertEquals(GameState.speedTable[2], GameCanvas.frameDelay);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 3);
        // a restart reads them back from the record store
        Phone.between(() -> {
            // These differ from the chosen values, so the asserts below pass only if loadState
            // replaced them.
            GameState.soundSetting = 1;
            GameState.language = 0;
            GameState.speedLevel = 1;
            GameCanvas.loadState();
        });
        assertEquals(0, GameState.soundSetting);
        assertEquals(5, GameState.language);
        assertEquals(2, GameState.speedLevel);
    }
}
