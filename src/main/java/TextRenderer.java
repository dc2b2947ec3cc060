import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts: the language file, word wrapping into lines and pages, and drawing with the system
 * fonts.
 */
public final class TextRenderer {
    // lines of the first page, pixels from one line to the next; index of the last page of the
    // text last drawn page by page, and of the text last laid out
    public static int lineCount;
    public static int lineHeight;
    public static int pageCount;
    private static int lastPage;
    private static Font[] fonts;
    /**
     * Indexed by the same style number as fonts: 0 and 2 white, 1 orange.
     */
    private static int[] colors = { 0xFFFFFF, 0xFFA000, 0xFFFFFF };
    private static Font font;
    private static int color;
    private static Vector lines = new Vector();
    // index in lines of each page's first line, and one past the last page
    private static int[] pageStart = new int[32];

    // made once after the logos: sets up the fonts
    public TextRenderer(GameCanvas canvas) {
        fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };
        // Plain text is the default until setFont is called.
        setFont(2);
    }

    // the lines of a UTF-8 resource, each ending in a newline: one line a text
    public static String[] loadStrings(String path) {
        try {
            // A missing resource gives a null stream, and the exception this causes ends in the
            // null return.
            InputStream in = GameState.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            Vector texts = new Vector();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            // Text after the last newline is never added, so the file must end with a newline; a
            // carriage return stays in its line.
            while ((end = all.indexOf('\n', start)) != -1) {
                texts.addElement(all.substring(start, end));
                start = end + 1;
            }
            String[] strings = new String[texts.size()];
            texts.copyInto(strings);
            return strings;
        }
        catch (Exception ex) {
            return null;
        }
    }

    // 0 titles, 1 the highlighted item, 2 plain text
    public static void setFont(int style) {
        font = fonts[style];
        color = colors[style];
    }

    // lays out text id: wrapped at spaces to at most charsPerLine characters, '|' starts a page
    public static void layoutText(int id, int charsPerLine, int height, int lineGap, String[] strings) {
        String text = strings[id];
        lines.removeAllElements();
        int pages = 0;
        pageStart[0] = 0;
        int start = 0;
        // The check is <= so that a text ending in '|' gets a final empty page, and an empty text
        // gets one page with no lines.
        while (start <= text.length()) {
            int bar = text.indexOf('|', start);
            if (bar == -1) {
                bar = text.length();
            }
            wrap(text.substring(start, bar), charsPerLine);
            // pageStart[p] is page p's first line, and pageStart[pages] is one past the last line.
            pageStart[++pages] = lines.size();
            start = bar + 1;
        }
        // This counts the lines of the first page only.
        lineCount = pageStart[1];
        lineHeight = height + lineGap;
        // Zero-based, so a text of one page gives 0.
        lastPage = pages - 1;
    }

    private static void wrap(String text, int charsPerLine) {
        int start = 0;
        while (start < text.length()) {
            // With "ab cd ef" and 4 characters a line: "ab", then "cd", then "ef". A word longer
            // than the line has no space after start and is cut mid-word.
            int end = start + charsPerLine;
            if (end >= text.length()) {
                end = text.length();
            }
            else {
                int space = text.lastIndexOf(' ', end);
                if (space > start) {
                    end = space;
                }
            }
            lines.addElement(text.substring(start, end).trim());
            start = end;
            // Spaces at the break are skipped, so no line starts with one.
            while (start < text.length() && text.charAt(start) == ' ') {
                ++start;
            }
        }
    }

    // the first page from y down, at most maxLines lines
    public static void drawFirstPage(Graphics g, int x, int y, int maxLines, int align) {
        drawLines(g, x, y, lineHeight, 0, maxLines, align);
    }

    public static void drawTextPage(Graphics g, int x, int y, int lineGap, int page, int align) {
        // pageCount follows the text laid out most recently before this draw.
        pageCount = lastPage;
        drawLines(g, x, y, lineHeight + lineGap, page, pageStart[page + 1] - pageStart[page], align);
    }

    private static void drawLines(Graphics g, int x, int y, int step, int page, int maxLines, int align) {
        // Stops at the page's end even when maxLines is larger.
        for (int i = 0; i < maxLines && pageStart[page] + i < pageStart[page + 1]; ++i) {
            drawString(g, x, y + i * step, (String)lines.elementAt(pageStart[page] + i), align);
        }
    }

    // align 0 centres the string between x and the screen's width less x, which is the screen's
    // centre; 1 starts it at x, 2 ends it at x; it is kept on the screen
    public static void drawString(Graphics g, int x, int y, String s, int align) {
        int width = font.stringWidth(s);
        int left = x;
        if (align == 0) {
            // Centred on the screen, so x is ignored.
            left = (GameState.screenWidth - width) / 2;
        }
        else if (align == 2) {
            left = x - width;
        }
        // The right edge is clamped first, so a string wider than the screen starts at 0 and runs
        // off the right.
        if (left + width > GameState.screenWidth) {
            left = GameState.screenWidth - width;
        }
        if (left < 0) {
            left = 0;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, left, y, Graphics.TOP | Graphics.LEFT);
    }
}
