import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's Headless mode in the test JVM and presses keys through
 * the real canvas. Each test class runs in a JVM of its own.
 */
final class Phone {
    /**
     * Negative codes are the keys the canvas receives. Keys such as '5' and '#' are passed as
     * their chars.
     */
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    // starts the game with the JAD's properties; each "Name: value" given replaces the JAD's line
    static void start(String... properties) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/game.jad"))) {
            for (String property : properties) {
                // The name is matched with its colon, so "Name:" does not also replace "NameX:".
                if (line.startsWith(property.substring(0, property.indexOf(':') + 1))) {
                    line = property;
                }
            }
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write(jad.toString());
        }
        // A short delay runs frames quickly. It is set before the emulator starts.
        GameCanvas.frameDelay = 10;
        // The emulator gets a thread of its own so the test thread stays free to drive it.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", file.getPath(), "Ushuffle" })).start();
    }

    // starts the game, chooses English and sound on, and passes the title screen
    static void toMainMenu(String... properties) throws Exception {
        start(properties);
        waitUntil(() -> GameState.screen == 37 && GameState.phase == 2);
        press(SELECT, SELECT);
        waitUntil(() -> GameState.screen == 2);
        press('5');
        waitUntil(() -> GameState.screen == 3 && GameState.phase == 2);
        // Set again once the menu is up, as the speed option sets frameDelay too.
        GameCanvas.frameDelay = 10;
    }

    static GameCanvas canvas() {
        return GameCanvas.gameScreen.canvas;
    }

    static void waitUntil(BooleanSupplier condition) {
        // Every wait fails after 30 seconds, naming the screen and phase it was stuck on.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out on screen " + GameState.screen + " phase " + GameState.phase, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(2);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    // waits for count frames, or for the game loop to end
    static void frames(int count) {
        // Frames are counted by timers[9], which steps 100 a frame. Two frames wait for 200 more.
        // A dead game loop ends the wait, so presses after quitting do not time out.
        int until = Renderer.timers[9] + 100 * count;
        waitUntil(() -> Renderer.timers[9] >= until || !GameCanvas.gameThread.isAlive());
    }

    // each key is pressed for two frames and released for two; like the host, from another thread
    static void press(int... keys) {
        for (int key : keys) {
            // Called from the test thread, as the host would from its own thread.
            GameCanvas.gameScreen.canvas.keyPressed(key);
            frames(2);
            GameCanvas.gameScreen.canvas.keyReleased(key);
            frames(2);
        }
    }

    // runs a change to the game's state between two frames; the game loop holds the canvas's
    // lock for a whole frame, so it is paused first to let the lock go between its turns
    static void between(Runnable change) {
        // Pausing first lets the game loop release the lock between frames. Otherwise this could
        // wait a whole frame or more for it.
        GameCanvas.paused = true;
        synchronized (GameCanvas.gameScreen.canvas) {
            change.run();
        }
        GameCanvas.paused = false;
    }

    // plays a layout of 11 rows of 10 characters as level 1 of the mode, past its intro
    static void play(int mode, String... rows) {
        between(() -> {
            // The only layout becomes level 1.
            LevelData.layouts = new String[][] { rows };
            GameState.gameMode = mode;
            GameState.level = 1;
            GameState.score = 0;
            GameState.screen = 21;
            GameState.phase = 1;
        });
        waitUntil(() -> GameState.screen == 21 && GameState.phase != 1);
        // Mode 9 needs a select before '#' passes the intro.
        if (mode == 9) {
            press(SELECT);
        }
        press('#');
        waitUntil(() -> GameState.screen == 22 && GameState.phase == 2);
    }

    // waits until no piece moves or vanishes
    static void settle() {
        // A move may not have begun on the frame of the key, so a frame passes before isBusy is
        // asked.
        frames(1);
        waitUntil(() -> !Logic.isBusy());
        frames(1);
    }

    // a won level's tally, as the play screen opens it, for level; select goes on
    static void winLevel(int level) {
        between(() -> {
            // The tally opens with this level and adds one to it.
            GameState.level = level;
            GameState.screen = 33;
            GameState.phase = 1;
        });
        waitUntil(() -> GameState.screen == 33 && GameState.phase == 4 && GameState.frame > 33);
        press(SELECT);
    }

    static void toModeMenu() {
        between(() -> {
            GameState.screen = 4;
            GameState.phase = 1;
        });
        waitUntil(() -> GameState.screen == 4 && GameState.phase == 2);
    }
}
