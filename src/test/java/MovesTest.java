import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovesTest {
    /**
     * A move is '5' held with a direction. Settling afterwards makes movesLeft final before it is
     * read.
     */
    private static void move(int direction) {
        Phone.press('5', direction);
        Phone.settle();
    }

    @Test
    public void onlyMadeMovesCountAWinPaysTheBonusesAndLevelOneHundredEnds() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21 && GameState.phase == 3);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        // This mode starts the level with four moves.
        assertEquals(4, GameState.movesLeft);
        // the cursor's moves are free; four moves that clear nothing end the game
        Phone.press(Phone.RIGHT);
        move(Phone.RIGHT);
        move(Phone.RIGHT);
        move(Phone.RIGHT);
        // Three moves that cleared nothing have used three of the four.
        assertEquals(1, GameState.movesLeft);
        move(Phone.LEFT);
        Phone.waitUntil(() -> GameState.screen == 34 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21 && GameState.phase == 3);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        // a win with three moves left
        Phone.press(Phone.RIGHT, '5', Phone.LEFT);
        Phone.waitUntil(() -> GameState.screen == 33 && GameState.phase == 4);
        assertEquals(3, GameState.movesLeft);
        // the time bonus steps with the seconds taken and scales with the moves left + 1
        assertTrue(GameState.timeBonus >= 2000 && GameState.timeBonus % 2000 == 0);
        // Three moves left give 3000, which is 1000 for each move left.
        assertEquals(3000, GameState.movesBonus);
        // Select is pressed only once the tally has run past frame 33, as winLevel does too.
        Phone.waitUntil(() -> GameState.frame > 33);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(2, GameState.level);
        // The score began at 0, so it is 150 for the cleared line plus both bonuses.
        assertEquals(150 + GameState.timeBonus + 3000, GameState.score);
        // a later game continues at the saved level
        Phone.toModeMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 8 && GameState.phase == 2);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 21);
        assertEquals(2, GameState.level);
        // level 100 leads to the final screen with the total time
        Phone.winLevel(99);
        Phone.waitUntil(() -> GameState.screen == 23);
        assertEquals(100, GameState.level);
        assertTrue(GameState.totalSeconds > 0);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 3);
    }
}
