/*
 * With Default-Cheat on, number keys pressed during play change the level. From level 1, '9' goes
 * to 2, '7' goes back to 1 and '5' adds ten to reach 11. '0' ends the level on screen 33. Each
 * press waits for screen 22, phase 2, before the next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    private static void playing() {
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
    }

    @Test
    public void zeroWinsFiveAddsTenSevenAndNineStep() throws Exception {
        Phone.toMainMenu("Default-Cheat: ON");
        assertTrue(GameState.cheat);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        playing();
        Phone.press('9');
        playing();
        assertEquals(2, GameState.level);
        Phone.press('7');
        playing();
        assertEquals(1, GameState.level);
        Phone.press('5');
        playing();
        assertEquals(11, GameState.level);
        Phone.press('0');
        Phone.waitUntil(() -> GameState.screen == 33);
    }
}
