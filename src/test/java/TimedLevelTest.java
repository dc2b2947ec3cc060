/*
 * Plays the timed mode from the main menu. Level 1's intro passes by itself with a 150 time total,
 * one move wins, and the tally adds the time bonus to the score and raises level and maxLevel to
 * 2. Phone.winLevel then skips to level 10's tally, after which the map screen (24) opens at level
 * 11. Setting timeLeft to 1 runs the clock out, giving screen 34, whose select replays level 11
 * with fresh time. Choosing the mode again goes through screen 5 and resumes at level 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedLevelTest {
    @Test
    public void playWinTheTallyTheMapTimeOutAndContinue() throws Exception {
        Phone.toMainMenu();
        assertFalse(GameState.cheat);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        // the intro ends by itself
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        assertEquals(150, GameState.timeTotal);
        // level 1: one move lines up three
        Phone.press(Phone.RIGHT, '5', Phone.LEFT);
        Phone.waitUntil(() -> GameState.screen == 33 && GameState.phase == 4);
        // One line of three scores 150, before any bonus is added.
        assertEquals(150, GameState.score);
        // nearly all the time is left
        assertTrue(GameState.timeBonus >= 4000);
        Phone.waitUntil(() -> GameState.frame > 32);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(2, GameState.level);
        assertEquals(150 + GameState.timeBonus, GameState.score);
        assertEquals(2, GameState.maxLevel);
        // level 11 opens the map with the next stage
        Phone.winLevel(10);
        Phone.waitUntil(() -> GameState.screen == 24 && GameState.phase == 2);
        assertEquals(11, GameState.level);
        Phone.waitUntil(() -> GameState.frame > 46);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        // out of time: game over, then try again
        Phone.between(() -> GameState.timeLeft = 1);
        Phone.waitUntil(() -> GameState.screen == 34 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        assertEquals(11, GameState.level);
        // More than 100 shows that the retry reset the clock rather than keeping the spent time.
        assertTrue(GameState.timeLeft > 100);
        // a later game continues at the saved level
        Phone.toModeMenu();
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 5 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(11, GameState.level);
    }
}
