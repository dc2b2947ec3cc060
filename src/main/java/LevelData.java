import java.util.Vector;

/**
 * Reads /data/levels.txt: the 100 move budgets of mode 9, then layouts of 11 lines of 10
 * characters, an empty line before each: 'E' exit, '#' wall, ' ' floor, '.' empty field cell,
 * 'a'..'o' a piece of kind 146..160.
 */
public final class LevelData {
    public static String[][] layouts;

    /**
     * If the file is missing, layouts stays null.
     */
    public static void load() {
        String[] lines = TextRenderer.loadStrings("/data/levels.txt");
        if (lines == null) {
            return;
        }
        int n = 0;
        int i = 0;
        // Budget lines are read until exactly 100 numbers are in. A line may hold any number of
        // them, split on spaces, and runs of spaces are skipped.
        while (n < 100) {
            // The added space ends the last number on the line too.
            String numbers = lines[i++] + " ";
            int start = 0;
            int end;
            while ((end = numbers.indexOf(' ', start)) != -1) {
                if (end > start) {
                    GameState.levelMoves[n++] = Integer.parseInt(numbers.substring(start, end));
                }
                start = end + 1;
            }
        }
        Vector found = new Vector();
        // Each layout takes 12 lines: the empty separator line, then its 11 rows. A trailing
        // incomplete block is dropped.
        for (; i + 11 < lines.length; i += 12) {
            String[] layout = new String[11];
            for (int row = 0; row < 11; ++row) {
                // trailing floor cells may be left out
                layout[row] = (lines[i + 1 + row] + "          ").substring(0, 10);
            }
            found.addElement(layout);
        }
        layouts = new String[found.size()][];
        found.copyInto(layouts);
    }
}
