/*
 * Routes all drawing through one static Graphics that points either at the screen or at an
 * offscreen background image the size of the screen. setup must run first: it stores the screen
 * Graphics, derives the layout geometry in GameState and creates the background image the
 * background calls rely on. It also keeps ten counters and a shared Random, and stores an int
 * array as the single record of a named record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, the cached background, timers, random numbers and the record store.
 */
public final class Renderer {
    // where drawing goes now: the screen, or the background image between begin and end
    public static Graphics graphics;
    /**
     * Ten counters; resetTimer zeroes one and elapsed reads it.
     */
    public static int[] timers = new int[10];
    private static Graphics screen;
    private static Image background;
    private static Random random = new Random();

    /**
     * Screen, view and panel sizes are all set to the full screen size.
     */
    public static void setup(Graphics g, int width, int height) {
        graphics = screen = g;
        GameState.screenWidth = GameState.viewWidth = GameState.panelWidth = width;
        GameState.screenHeight = GameState.viewHeight = GameState.panelHeight = height;
        // the layout is 176 x 208, centred on the screen
        GameState.originX = (width - 176) / 2;
        // For 240 x 320 the origin is 32, 56 and the board corner 40, 68.
        GameState.originY = (height - 208) / 2;
        GameState.boardX = GameState.originX + 8;
        GameState.boardY = GameState.originY + 12;
        background = Image.createImage(width, height);
    }

    /**
     * Drawing goes offscreen until endBackground, so the two calls must be paired.
     */
    public static void beginBackground(boolean keep) {
        graphics = background.getGraphics();
    }

    public static void endBackground() {
        graphics = screen;
    }

    /**
     * The background always goes to the screen Graphics, whatever graphics currently points at.
     */
    public static void restoreBackground() {
        screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the background through its own Graphics, leaving the current target unchanged.
     */
    public static void setBackground(int rgb) {
        Graphics g = background.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Zeroes all ten counters and paints the background black.
     */
    public static void resetState() {
        for (int i = 0; i < timers.length; ++i) {
            timers[i] = 0;
        }
        setBackground(0);
    }

    /**
     * Every mode sends drawing back to the screen.
     */
    public static void setDrawMode(int mode) {
        graphics = screen;
    }

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    // corners are inclusive
    public static void fillRect(int x1, int y1, int x2, int y2) {
        // Width and height add 1 because both corners are filled: (0, 0, 9, 9) fills 10 x 10.
        graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    public static void drawRect(int x1, int y1, int x2, int y2) {
        // Graphics.drawRect already outlines width + 1 by height + 1 pixels, so both corners are
        // covered here without the + 1.
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    public static void drawImage(int x, int y, Image image) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(int x, int y, SpriteImage image) {
        drawImage(x, y, image.image);
    }

    public static void loadImage(SpriteImage image, String path) {
        try {
            image.image = Image.createImage(path);
        }
        catch (Exception ex) {}
    }

    // a value in [min, max)
    public static int random(int min, int max) {
        // max must be greater than min, since nextInt rejects a bound of 0 or less.
        return min + random.nextInt(max - min);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static void resetTimer(int n) {
        timers[n] = 0;
    }

    public static int elapsed(int n) {
        return timers[n];
    }

    public static void setFrameDelay(int delay) {
        // Writes the delay into GameCanvas.frameDelay.
        GameCanvas.frameDelay = delay;
    }

    /**
     * Writes count ints of 4 bytes each, so 17 values make a 68-byte record.
     */
    public static void saveRecord(int[] data, int count, String name, boolean shared) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < count; ++i) {
                out.writeInt(data[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The store keeps one record, id 1: the first save adds it, and later saves overwrite
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                // Any failure is caught, so a save that fails has no effect and gives no sign.
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    // returns data unchanged when the store holds no record yet
    public static int[] loadRecord(int[] data, int count, String name, boolean shared) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // A record shorter than count ints stops at the first missing int; the values read
                // before it keep their new values.
                for (int i = 0; i < count; ++i) {
                    data[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        // The same array comes back, filled in place.
        return data;
    }
}
