/*
 * Starts a timed game and opens the pause menu (screen 35) with the left soft key during play. It
 * then selects each entry by its position. Entry 1 reopens the level intro (screen 21) with the
 * score reset. Entries 2 and 3 open screens 17 and 18, and closing either with the right soft key
 * leads back to the pause menu. Entry 4 opens screen 40, whose select returns to the main menu
 * (screen 3).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
    /**
     * Play must be running (screen 22, phase 2) before the soft key is pressed.
     */
    private static void pause() {
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil(() -> GameState.screen == 35);
    }

    @Test
    public void resumeRestartOptionsHelpAndQuit() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        pause();
        Phone.press(Phone.SELECT);
        // restart puts back the score the level began with
        Phone.between(() -> GameState.score = 500);
        pause();
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(0, GameState.score);
        pause();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 17);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 35);
        // Returning from options leaves the cursor on entry 2, the one that opened it, rather than
        // at the top.
        assertEquals(2, Phone.canvas().cursorIndex);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 35);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 40);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil(() -> GameState.screen == 35);
        assertEquals(4, Phone.canvas().cursorIndex);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 40);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 3);
    }
}
