import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndlessTest {
    @Test
    public void levelsUpRefillsAndKeepsTheBestScore() throws Exception {
        Phone.toMainMenu();
        // The second mode menu item is the endless game.
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
        // the walls of the layout randomPick names, filled with the first six kinds
        String[] layout = LevelData.layouts[GameState.randomPick];
        for (int row = 0; row < 11; ++row) {
            for (int col = 0; col < 10; ++col) {
                char c = layout[row].charAt(col);
                int cell = GameState.grid[row][col];
                if (c == '#' || c == ' ' || c == 'E') {
                    // Walls alternate 120 and 121 by (row + col) parity, exits are 162, and a
                    // blank cell holds (row * 10 + col) % 12; at row 1, column 3 that is 13 % 12 =
                    // 1.
                    assertEquals(c == '#' ? 120 + (row + col) % 2 : c == 'E' ? 162 : (row * 10 + col) % 12, cell);
                }
                else {
                    // Every other cell is empty (161) or one of the six kinds 146 to 151.
                    assertTrue(cell == 161 || cell >= 146 && cell < 152);
                }
            }
        }
        // clearing the goal levels up with the banner and a refill; the random board's own
        // matches may have levelled up already, so the level is read with the change
        int total = GameState.targetsTotal;
        int[] level = new int[1];
        // Runs between frames, so the level read and the count set belong to the same frame.
        Phone.between(() -> {
            level[0] = GameState.level;
            GameState.clearedCount = 10;
        });
        Phone.waitUntil(() -> GameState.level == level[0] + 1);
        assertEquals(1, GameState.bannerActive);
        assertEquals(0, GameState.clearedCount);
        // A refill only adds targets.
        assertTrue(GameState.targetsTotal >= total);
        // level 11 takes the next tile set
        Phone.between(() -> {
            GameState.level = 10;
            GameState.clearedCount = 10;
        });
        Phone.waitUntil(() -> GameState.level == 11);
        // The second tile set's walls are 122 and 123 where the first set's are 120 and 121.
        assertTrue(GameState.grid[0][0] == 122 || GameState.grid[0][0] == 123);
        // out of time with a new best score: it is kept and shown in the high scores
        Phone.between(() -> {
            GameState.score = 4321;
            // With one second left, the next clock tick ends the game.
            GameState.timeLeft = 1;
        });
        Phone.waitUntil(() -> GameState.screen == 34 && GameState.phase == 4);
        int best = GameState.endlessHighScore;
        assertTrue(best >= 4321);
        Phone.press(Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 3 && GameState.phase == 2);
        // Zeroed so that the value read later must come from the saved best.
        Phone.between(() -> GameState.endlessHighScore = 0);
        // Three downs from 0 reach the high scores item.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil(() -> GameState.screen == 19);
        Phone.frames(1);
        assertEquals(best, GameState.endlessHighScore);
    }
}
