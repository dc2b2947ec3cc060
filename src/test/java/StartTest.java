import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLoadingLanguageSoundTitleThenMainMenu() throws Exception {
        Phone.start();
        Phone.waitUntil(() -> GameState.screen == 36);
        // the full logo run is about 41 frames (the short one 26); the timers were reset when it began
        assertTrue(Renderer.timers[9] >= 3500);
        Phone.waitUntil(() -> GameState.screen == 37 && GameState.phase == 2);
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(1, GameState.language);
        assertEquals("Spielen", GameState.strings[11]);
        // Phase 3 is the sound question that follows the language.
        assertEquals(3, GameState.phase);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 2 && GameState.phase == 3);
        assertEquals(1, GameState.soundSetting);
        // With sound on, track 11 plays.
        assertEquals(11, GameCanvas.saver.track);
        Phone.press('5');
        Phone.waitUntil(() -> GameState.screen == 3 && GameState.phase == 2);
        // a second start finds the saved language and asks only for the sound
        Phone.between(() -> {
            GameState.language = 0;
            // Resetting the ticks and reopening screen 36 in phase 1 replays the start.
            GameState.ticks = 0;
            GameState.screen = 36;
            GameState.phase = 1;
        });
        Phone.waitUntil(() -> GameState.screen == 37 && GameState.phase == 3);
        assertEquals(1, GameState.language);
    }
}
