/*
 * hideNotify sets GameCanvas.paused, and frames stop once the current one ends. showNotify resumes
 * them, and on screen 2 it restarts track 11. When the game is hidden during play on screen 22, it
 * comes back on screen 35.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HideShowTest {
    @Test
    public void hiddenGamePausesAndTheTitleMusicStartsAgain() throws Exception {
        Phone.start();
        Phone.waitUntil(() -> GameState.screen == 37 && GameState.phase == 2);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 2 && GameState.phase == 3);
        // Stopping the sound first shows that track 11 is restarted by showNotify, not left over
        // from before.
        Phone.between(() -> GameCanvas.saver.stop());
        Phone.canvas().hideNotify();
        assertTrue(GameCanvas.paused);
        // the frame under way ends, then none follows
        Thread.sleep(100);
        // timers[9] staying the same over 300 ms shows that no frame ran while hidden.
        int frame = Renderer.timers[9];
        Thread.sleep(300);
        assertEquals(frame, Renderer.timers[9]);
        Phone.canvas().showNotify();
        Phone.frames(2);
        assertEquals(11, GameCanvas.saver.track);
        // hidden during play, the game comes back on the pause menu
        Phone.press('5');
        Phone.waitUntil(() -> GameState.screen == 3 && GameState.phase == 2);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        Phone.canvas().hideNotify();
        Phone.canvas().showNotify();
        Phone.waitUntil(() -> GameState.screen == 35);
    }
}
