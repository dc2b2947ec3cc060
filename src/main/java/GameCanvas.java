/*
 * Runs the whole game from one Canvas. The constructor shows the canvas full screen and reads the
 * descriptor properties. run() then loops while running is true, and each pass hands at most one
 * queued key to handleKey, repaints synchronously, waits out the rest of frameDelay and advances
 * the Renderer timers. paint() dispatches on GameState.screen to a draw method here or an update
 * method on GameScreen. Most of these are state machines on GameState.phase: they capture a static
 * background once, then redraw only the changing parts each frame and act on GameState.lastKey
 * before clearing it. Startup goes through the logo, eleven loading steps, the language and sound
 * prompts, then the title and the main menu. Settings and progress persist through saveState and
 * loadState as a 17-int record.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor overwrites the static midlet and imageLoader references, so a second instance
 * would replace the first one's. cursorIndex is the single cursor shared by every menu, so each
 * screen transition sets or resets it for the screen it enters.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Pool of 41 entries allocated in the static block and filled by createArrays. pieceTargets,
     * trailsA and trailsB have the same size.
     */
    public static Sprite[] pieceSprites;
    public static Sprite[] pieceTargets;
    public static SpriteList[] trailsA;
    public static SpriteList[] trailsB;
    /**
     * Ten-entry pools, also allocated in the static block and filled in createArrays.
     */
    public static HudItem[] hudEffects;
    public static Stage[] scorePopups;
    /**
     * Forty entries, one fewer than the piece pools above.
     */
    public static Cell[] fallingSprites;
    public static Board comboPopup;
    /**
     * Set in the constructor. Used for descriptor properties, for the Display lookup, for
     * platformRequest and for teardown.
     */
    public static Ushuffle midlet;
    public static GameScreen gameScreen;
    public static ImageLoader imageLoader;
    public static Hud hud;
    public Image[] logoImages;
    /**
     * Shared menu cursor. Its range depends on the current screen: 0–6 on the main menu with
     * moreGames, 0–5 on the language list, 0–2 in options, 0–6 on the help pages.
     */
    public int cursorIndex;
    public Image[] menuBackImages;
    public static Assets assets;
    public Image[] gameImages;
    public Image[] menuImages;
    public Image[] helpImages;
    public Image[] arrowImages;
    public Image[] titleImages;
    public static Thread gameThread;
    public static Saver saver;
    /**
     * Read from the More-Games property. It adds a seventh main-menu entry that opens moreUrl.
     */
    public boolean moreGames;
    public String moreUrl;
    /**
     * Read from the Force-SFC property. When it is set, drawLogo shows two logo images instead of
     * three and finishes sooner.
     */
    public boolean forceSfc;
    /**
     * The loop condition of run(). drawExitConfirm clears it, and the loop then ends and calls
     * destroyApp(true).
     */
    public static boolean running;
    /**
     * Set by hideNotify and cleared by showNotify or by NUM5 on screens 48 and 49. While it is
     * set, run() only yields and nothing is painted.
     */
    public static boolean paused;
    /**
     * Target length of one frame in milliseconds, used by run() to compute each frame's deadline.
     */
    public static int frameDelay;
    /**
     * The key most recently popped from the queue, stored before handleKey widens it to an int.
     */
    public static byte lastKey;
    /**
     * FIFO of pending keys, holding at most two. queueSize counts the valid slots from index 0.
     */
    public static byte[] keyQueue;
    public static byte queueSize;
    
    /**
     * The order matters. midlet is stored first because the Display lookup and readAppProperties
     * both go through it. The screen starts at 1, phase 1, so the first paint runs drawLogo's
     * loading step. No thread is started here.
     */
    public GameCanvas(final Ushuffle midletApp) {
        this.moreUrl = null;
        this.logoImages = new Image[3];
        this.cursorIndex = 0;
        GameCanvas.midlet = midletApp;
        // Full-screen mode is set before the canvas is shown, so the first getWidth and getHeight
        // seen by paint already cover the whole display.
        this.setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        GameCanvas.imageLoader = new ImageLoader(this);
        GameState.screen = 1;
        GameState.phase = 1;
        GameCanvas.saver = new Saver();
        this.readAppProperties();
    }
    
    /**
     * Performs one loading step, selected by runLoadStep from the loading screen's tick count. The
     * heavy work is thus spread across frames and the progress bar redraws between them. Values 2
     * to 8 map to asset sets 0 to 6 (i - 2). Values outside 0–8 do nothing.
     */
    private void loadAssets(final int i) {
        switch (i) {
            case 0: {
                this.loadArrow("arrow");
                this.loadHelp("menunum");
                break;
            }
            case 1: {
                GameCanvas.assets = new Assets(this);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                Assets.loadSet(i - 2);
                break;
            }
            case 8: {
                Assets.loadSet(i - 2);
                // GameScreen, Hud and the object pools exist only once loading reaches step 8.
                // Every draw method that uses hud, from the language prompt onward, runs after
                // this step.
                GameCanvas.gameScreen = new GameScreen(this);
                GameCanvas.hud = new Hud(this);
                createArrays();
                break;
            }
        }
    }
    
    /**
     * Fills the arrays allocated in the static block. The bounds 41, 10 and 40 must match those
     * allocations, or the stores throw ArrayIndexOutOfBoundsException. A second call replaces
     * every entry with a fresh object.
     */
    private static void createArrays() {
        for (int i = 0; i < 41; ++i) {
            GameCanvas.pieceSprites[i] = new Sprite();
            GameCanvas.pieceTargets[i] = new Sprite();
            GameCanvas.trailsA[i] = new SpriteList();
            GameCanvas.trailsB[i] = new SpriteList();
        }
        for (int j = 0; j < 10; ++j) {
            GameCanvas.hudEffects[j] = new HudItem();
            GameCanvas.scorePopups[j] = new Stage();
        }
        for (int k = 0; k < 40; ++k) {
            GameCanvas.fallingSprites[k] = new Cell();
        }
        GameCanvas.comboPopup = new Board();
    }
    
    /**
     * Loop body for a Thread given this Runnable. The deadline is taken before any work, so key
     * handling and painting time come out of frameDelay. For example, with frameDelay 40 and a 25
     * ms paint, the loop spins about 15 ms more; if the work overruns, the spin is skipped. Each
     * frame holds this canvas's monitor. pushKey and popKey lock the class object instead, so key
     * events can still be queued during a frame.
     */
    public final void run() {
        while (GameCanvas.running) {
            final long sleepUntil = System.currentTimeMillis() + GameCanvas.frameDelay;
            synchronized (this) {
                if (!GameCanvas.paused) {
                    // Input is handled before painting, so the draw methods see any state
                    // handleKey changed in the same frame.
                    this.processKey();
                    this.repaint(0, 0, GameState.screenWidth, GameState.screenHeight);
                    // serviceRepaints blocks until the requested paint has finished. Every
                    // transition made inside paint is therefore complete before the wait and the
                    // timer advance.
                    this.serviceRepaints();
                    while (System.currentTimeMillis() < sleepUntil) {
                        Thread.yield();
                    }
                    // Timers advance once per painted frame, after the wait. They stand still
                    // while paused.
                    advanceTimers();
                }
                else {
                    // While paused, no keys are taken from the queue, so up to two presses wait
                    // there until play resumes.
                    Thread.yield();
                }
            }
        }
        // Reached once running becomes false. The MIDlet's destroyApp(true) then performs the
        // teardown.
        GameCanvas.midlet.destroyApp(true);
    }
    
    /**
     * Adds a fixed 100 to every Renderer timer per frame, whatever frameDelay is. The timers
     * therefore count frames in steps of 100 rather than measured milliseconds: at frameDelay 40
     * with frames that keep pace, that is 2500 per second.
     */
    private static void advanceTimers() {
        for (int i = 0; i < Renderer.timers.length; ++i) {
            Renderer.timers[i] += 100;
            if (Renderer.timers[i] > Integer.MAX_VALUE) {
                Renderer.timers[i] = 0;
            }
        }
    }
    
    static {
        // These sizes are relied on by the loop bounds in createArrays.
        GameCanvas.pieceSprites = new Sprite[41];
        GameCanvas.pieceTargets = new Sprite[41];
        GameCanvas.trailsA = new SpriteList[41];
        GameCanvas.trailsB = new SpriteList[41];
        GameCanvas.hudEffects = new HudItem[10];
        GameCanvas.scorePopups = new Stage[10];
        GameCanvas.fallingSprites = new Cell[40];
        // running starts true so the loop runs as soon as a thread is started on this canvas.
        GameCanvas.running = true;
        GameCanvas.paused = false;
        // Default frame length in milliseconds.
        GameCanvas.frameDelay = 40;
        // Two slots. pushKey drops presses that arrive while both are full.
        GameCanvas.keyQueue = new byte[2];
    }
    
    /**
     * Unsynchronized read. Within this class only processKey removes entries, on the loop thread,
     * so a positive count seen here stays positive until popKey runs.
     */
    private static int queueCount() {
        return GameCanvas.queueSize;
    }
    
    /**
     * Removes the oldest key by shifting the rest left. With queueSize 2, slot 1 moves to slot 0
     * and the count becomes 1. The method does not test for an empty queue, so callers must check
     * queueCount first.
     */
    private static synchronized byte popKey() {
        final byte b = GameCanvas.keyQueue[0];
        for (int i = 0; i < GameCanvas.queueSize - 1; ++i) {
            GameCanvas.keyQueue[i] = GameCanvas.keyQueue[i + 1];
        }
        --GameCanvas.queueSize;
        return b;
    }
    
    /**
     * A third key arriving while two are waiting is discarded, so a fast burst keeps only its
     * first two keys. Callers narrow the key code to a byte, so codes outside -128..127 wrap
     * around.
     */
    private static synchronized void pushKey(final byte b) {
        if (GameCanvas.queueSize < 2) {
            GameCanvas.keyQueue[GameCanvas.queueSize] = b;
            ++GameCanvas.queueSize;
        }
    }
    
    /**
     * Handles at most one key per frame, so a second queued key waits for the next frame.
     */
    private void processKey() {
        if (queueCount() > 0) {
            GameCanvas.lastKey = popKey();
            this.handleKey(GameCanvas.lastKey);
        }
    }
    
    /**
     * Every property read here must be present in the descriptor. getAppProperty returns null for
     * a missing key, and equals is called directly on the result. Default-Cheat enables the cheat
     * keys at the end of handleKey.
     */
    private void readAppProperties() {
        if (GameCanvas.midlet.getAppProperty("Default-Cheat").equals("ON")) {
            GameState.cheat = true;
        }
        else {
            GameState.cheat = false;
        }
        // n selects a row of GameState.keyMaps. Each recognised vendor-key string maps to a row
        // from 1 to 9, and any other value keeps row 0. The property is re-read for each
        // comparison.
        int n = 0;
        if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("MOTO1")) {
            n = 1;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("MOTO2")) {
            n = 2;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("MOTO3")) {
            n = 3;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("MOTO4")) {
            n = 4;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("SHARP1")) {
            n = 5;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("SAGEM1")) {
            n = 6;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("SAGEM2")) {
            n = 7;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("LGT1")) {
            n = 8;
        }
        else if (GameCanvas.midlet.getAppProperty("Default-Vendor-Key").equals("BENQ")) {
            n = 9;
        }
        // Column order as used here: select, alternate select, back, up, down, left, right.
        // keyMaps therefore needs at least ten rows of seven entries.
        GameState.keySelect = GameState.keyMaps[n][0];
        GameState.keySelectAlt = GameState.keyMaps[n][1];
        GameState.keyBack = GameState.keyMaps[n][2];
        GameState.keyUp = GameState.keyMaps[n][3];
        GameState.keyDown = GameState.keyMaps[n][4];
        GameState.keyLeft = GameState.keyMaps[n][5];
        GameState.keyRight = GameState.keyMaps[n][6];
        GameState.version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        // Force-Language selects a string-table index from 0 to 5, matching loadLanguage's cases.
        // An unrecognised value leaves GameState.language unchanged, and loadState can later
        // replace it with the saved value.
        if (GameCanvas.midlet.getAppProperty("Force-Language").equals("EN")) {
            GameState.language = 0;
        }
        else if (GameCanvas.midlet.getAppProperty("Force-Language").equals("DE")) {
            GameState.language = 1;
        }
        else if (GameCanvas.midlet.getAppProperty("Force-Language").equals("FR")) {
            GameState.language = 2;
        }
        else if (GameCanvas.midlet.getAppProperty("Force-Language").equals("ES")) {
            GameState.language = 3;
        }
        else if (GameCanvas.midlet.getAppProperty("Force-Language").equals("IT")) {
            GameState.language = 4;
        }
        else if (GameCanvas.midlet.getAppProperty("Force-Language").equals("PT")) {
            GameState.language = 5;
        }
        if (GameCanvas.midlet.getAppProperty("More-Games").equals("ON")) {
            this.moreGames = true;
        }
        else {
            this.moreGames = false;
        }
        // Passed unchanged to platformRequest when the extra main-menu entry is chosen.
        this.moreUrl = GameCanvas.midlet.getAppProperty("More-Url");
        if (GameCanvas.midlet.getAppProperty("Force-SFC").equals("ON")) {
            this.forceSfc = true;
        }
        else {
            this.forceSfc = false;
        }
    }
    
    /**
     * Runs on the platform's event thread. It only queues the code, so all handling happens on the
     * loop thread.
     */
    public final void keyPressed(final int n) {
        pushKey((byte)n);
    }
    
    /**
     * Every release, whichever key it was, is queued as the same value, -50. handleKey treats -50
     * as a release during play and never stores it in GameState.lastKey.
     */
    public final void keyReleased(final int n) {
        pushKey((byte)(-50));
    }
    
    /**
     * Renderer.setup runs only on the first paint, with that call's Graphics and the canvas size.
     * Later paints skip it because Renderer.graphics is then set. Screen values without a case
     * paint nothing. Most handlers reached from here also read GameState.lastKey and change
     * GameState.screen, so screen transitions happen during paint.
     */
    public final void paint(final Graphics graphics) {
        if (Renderer.graphics == null) {
            Renderer.setup(graphics, this.getWidth(), this.getHeight());
        }
        switch (GameState.screen) {
            case 1: {
                this.drawLogo();
                break;
            }
            case 2: {
                this.drawTitle();
                break;
            }
            case 3: {
                this.drawMainMenu();
                break;
            }
            case 4: {
                this.drawModeMenu();
                break;
            }
            case 5: {
                this.drawTimedMenu();
                break;
            }
            case 8: {
                this.drawMovesMenu();
                break;
            }
            case 17: {
                this.drawOptions();
                break;
            }
            case 18: {
                this.drawHelp();
                break;
            }
            case 19: {
                this.drawHighScores();
                break;
            }
            case 21: {
                // Screens 21 to 25 and 33 to 35 are drawn and advanced by GameScreen, apart from
                // 23 and 36, which have their own cases.
                GameCanvas.gameScreen.updateLevelStart();
                break;
            }
            case 22: {
                GameCanvas.gameScreen.updateGame();
                break;
            }
            case 48:
            case 49: {
                // Screens 48 and 49 share one drawing and differ only in how handleKey leaves
                // them.
                drawSplash();
                break;
            }
            case 24: {
                GameCanvas.gameScreen.updateLevelScreen();
                break;
            }
            case 25: {
                GameCanvas.gameScreen.updateTimedFinale();
                break;
            }
            case 23: {
                GameCanvas.gameScreen.updateMovesFinale();
                break;
            }
            case 33: {
                GameCanvas.gameScreen.updateBonusTally();
                break;
            }
            case 34: {
                GameCanvas.gameScreen.updateGameOver();
                break;
            }
            case 35: {
                GameCanvas.gameScreen.updatePauseMenu();
                break;
            }
            case 36: {
                this.drawLoading();
                break;
            }
            case 37: {
                this.drawLanguageMenu();
                break;
            }
            case 38: {
                this.drawExitConfirm();
                break;
            }
            case 39: {
                this.drawCredits();
                break;
            }
            case 40: {
                this.drawQuitConfirm();
                break;
            }
        }
    }
    
    /**
     * Handles the key just popped from the queue. The switch covers the screens whose input is
     * handled here rather than in paint: the title, the main menu in phase 2, play, and screens 48
     * and 49. Setting n to -50 stops a consumed key from reaching GameState.lastKey, so no draw
     * method sees it a second time. Other screens get the key only through lastKey, which their
     * draw methods read and clear.
     */
    private void handleKey(int n) {
        screenSwitch: switch (GameState.screen) {
            case 2: {
                // The title also accepts NUM5 besides the mapped select keys. The state is saved
                // and the title images are dropped before the main menu loads its own.
                if (n == KEY_NUM5 || n == GameState.keySelect || n == GameState.keySelectAlt) {
                    GameState.ticks = 0;
                    Renderer.random(146, 161);
                    GameScreen.playSound(0, 11);
                    GameState.screen = 3;
                    GameState.phase = 1;
                    saveState();
                    releaseTitle();
                    n = -50;
                }
                break;
            }
            case 3: {
                // Menu keys are handled only once drawMainMenu's phase 1 has run. A key pressed
                // during phase 1 goes on to lastKey instead.
                if (GameState.phase == 2) {
                    // The cursor wraps over 7 entries (0–6) with moreGames and 6 entries (0–5)
                    // without. For example, down from 6 gives 0 and up from 0 gives 6 with
                    // moreGames.
                    if (n == GameState.keyDown) {
                        if (this.moreGames) {
                            if (++this.cursorIndex == 7) {
                                this.cursorIndex = 0;
                            }
                        }
                        else if (++this.cursorIndex == 6) {
                            this.cursorIndex = 0;
                        }
                        Renderer.random(146, 161);
                    }
                    else if (n == GameState.keyUp) {
                        if (this.moreGames) {
                            if (--this.cursorIndex == -1) {
                                this.cursorIndex = 6;
                            }
                        }
                        else if (--this.cursorIndex == -1) {
                            this.cursorIndex = 5;
                        }
                        Renderer.random(146, 161);
                    }
                    else if (n == GameState.keySelect || n == GameState.keySelectAlt) {
                        // Entries 0 to 4 lead to the mode menu (4), options (17), help (18), high
                        // scores (19) and credits (39). Options and help come back to screen 3
                        // through returnScreen. Credits restart timer 4, which drawCredits scrolls
                        // by.
                        switch (this.cursorIndex) {
                            case 0: {
                                GameState.screen = 4;
                                break;
                            }
                            case 1: {
                                GameState.screen = 17;
                                GameState.returnScreen = 3;
                                break;
                            }
                            case 2: {
                                GameState.screen = 18;
                                GameState.returnScreen = 3;
                                break;
                            }
                            case 3: {
                                GameState.screen = 19;
                                break;
                            }
                            case 4: {
                                GameState.screen = 39;
                                Renderer.resetTimer(4);
                                break;
                            }
                            // With moreGames, entry 5 asks the platform to open moreUrl and, if
                            // the request does not throw, tears the MIDlet down. Either caught
                            // exception returns at once and skips the reset below, so the menu and
                            // cursor stay as they were. Without moreGames, entry 5 opens the exit
                            // confirmation.
                            case 5: {
                                if (this.moreGames) {
                                    try {
                                        GameCanvas.midlet.platformRequest(this.moreUrl);
                                    }
                                    catch (ConnectionNotFoundException ex) {
                                        return;
                                    }
                                    catch (Exception ex) {
                                        return;
                                    }
                                    GameCanvas.midlet.destroyApp(false);
                                    GameCanvas.midlet.notifyDestroyed();
                                    break;
                                }
                                GameState.screen = 38;
                                GameState.returnScreen = 3;
                                break;
                            }
                            // Only reachable with moreGames, where the exit entry moves from index
                            // 5 to 6.
                            case 6: {
                                GameState.screen = 38;
                                GameState.returnScreen = 3;
                                break;
                            }
                        }
                        // After any selection the new screen starts at phase 1 with the cursor on
                        // 0. The menu bar images are dropped here, and drawMainMenu loads them
                        // again when the menu is next shown.
                        this.cursorIndex = 0;
                        GameState.ticks = 0;
                        GameState.phase = 1;
                        releaseMenu();
                        Assets.setMenuAssetsLoaded(false);
                    }
                    // Every key in phase 2, whether used or not, is consumed here.
                    n = -50;
                }
                break;
            }
            case 22: {
                // resetTimer(2) runs for every key on this screen. resetTimer(0) below runs only
                // for keys that pass the guard.
                Renderer.resetTimer(2);
                // Keys are dropped when every target is cleared, or when the board is busy and the
                // key is a new press other than the held one. A release (-50) or a repeat of the
                // held key still passes while the board is busy.
                if ((GameState.boardBusy != 0 && GameState.heldKey != n && n != -50) || GameState.targetsCleared == GameState.targetsTotal) {
                    break;
                }
                // Keys other than the eight direction keys: # sets mode2 to 2 and is recorded as
                // heldKey. A release either records -50 as heldKey when keyPhase is 2, or sets
                // keyReleased.
                if (n != KEY_NUM2 && n != KEY_NUM4 && n != KEY_NUM6 && n != KEY_NUM8 && n != GameState.keyRight && n != GameState.keyLeft && n != GameState.keyUp && n != GameState.keyDown) {
                    if (n == KEY_POUND) {
                        GameState.mode2 = 2;
                        GameState.heldKey = n;
                    }
                    else if (n == -50) {
                        if (GameState.keyPhase == 2) {
                            GameState.heldKey = n;
                        }
                        else {
                            GameState.keyReleased = 1;
                        }
                    }
                }
                else {
                    // Direction keys: lastRepeat is 0 when the same key is pressed again and 1 for
                    // a different one, which also zeroes resetCount. Every direction press sets
                    // mode2 1, moved 1, keyPhase 1 and heldKey.
                    if (GameState.heldKey == n) {
                        GameState.lastRepeat = 0;
                    }
                    else {
                        GameState.lastRepeat = 1;
                        GameState.resetCount = 0;
                    }
                    GameState.mode2 = 1;
                    if (n != -50) {
                        GameState.moved = 1;
                    }
                    GameState.keyPhase = 1;
                    GameState.heldKey = n;
                }
                Renderer.resetTimer(0);
                break;
            }
            // On screen 48, NUM5 clears the pause flag and returns to the main menu with the
            // cursor on entry 5.
            case 48: {
                if (n == KEY_NUM5) {
                    GameCanvas.paused = false;
                    this.cursorIndex = 5;
                    GameState.screen = 3;
                    break;
                }
                break;
            }
            case 49: {
                // NUM5 clears the pause flag. The inner switch reads GameState.screen, which is 49
                // at this point, so it takes the default branch and leaves the outer switch
                // without playing a sound.
                if (n == KEY_NUM5) {
                    GameCanvas.paused = false;
                    switch (GameState.screen) {
                        case 21:
                        case 22:
                        case 25:
                        case 35: {
                            GameState.screen = 35;
                            break;
                        }
                        case 2: {
                            break;
                        }
                        default: {
                            break screenSwitch;
                        }
                    }
                    GameScreen.playSound(2, 11);
                    break;
                }
                break;
            }
        }
        // Release values never overwrite lastKey, so draw methods only ever see presses.
        if (n != -50) {
            GameState.lastKey = n;
        }
        // Cheat keys act only while playing (screen 22) with Default-Cheat on, and never in mode
        // 7. Each of these keys except NUM0 restarts the level-start screen (21) at phase 1.
        if (GameState.cheat && GameState.screen == 22) {
            switch (n) {
                case KEY_NUM0: {
                    if (GameState.gameMode == 7) {
                        return;
                    }
                    if (GameState.screen != 21 && GameState.screen != 22) {
                        break;
                    }
                    // NUM0 jumps to the bonus tally screen (33) from its first phase.
                    GameState.screen = 33;
                    GameState.phase = 1;
                    break;
                }
                case KEY_NUM5: {
                    if (GameState.gameMode == 7) {
                        return;
                    }
                    // Jumps ten levels with a clamp. In mode 6, level 995 becomes 1005 and is
                    // clamped to 999; in other modes, 95 becomes 105 and is clamped to 99.
                    GameState.level += 10;
                    if (GameState.gameMode == 6) {
                        if (GameState.level >= 1000) {
                            GameState.level = 999;
                        }
                    }
                    else if (GameState.level >= 100) {
                        GameState.level = 99;
                    }
                    GameState.screen = 21;
                    GameState.phase = 1;
                    break;
                }
                case KEY_NUM7: {
                    if (GameState.gameMode == 7) {
                        return;
                    }
                    // Steps back one level, wrapping from 1 to 1000 in mode 6 or to 100 otherwise.
                    // lastTimer is zeroed whenever the resulting level is 100 or below.
                    if (GameState.gameMode == 6) {
                        if (--GameState.level == 0) {
                            GameState.level = 1000;
                        }
                    }
                    else if (--GameState.level == 0) {
                        GameState.level = 100;
                        if (GameState.level <= 100) {
                            GameState.lastTimer = 0;
                        }
                    }
                    if (GameState.level <= 100) {
                        GameState.lastTimer = 0;
                    }
                    GameState.screen = 21;
                    GameState.phase = 1;
                    break;
                }
                case KEY_NUM9: {
                    if (GameState.gameMode == 7) {
                        return;
                    }
                    // Steps forward one level, wrapping 1000 to 1 in mode 6 and 100 to 1
                    // otherwise. Outside mode 6, bonusX is also copied from bonusY.
                    if (GameState.gameMode == 6) {
                        if (++GameState.level == 1001) {
                            GameState.level = 1;
                        }
                    }
                    else {
                        if (++GameState.level == 101) {
                            GameState.level = 1;
                        }
                        GameState.bonusX = GameState.bonusY;
                    }
                    GameState.screen = 21;
                    GameState.phase = 1;
                    break;
                }
            }
        }
    }
    
    /**
     * Phase 1 loads the images and falls through into phase 2, so the first logo is drawn in the
     * same frame that loads it. A failed image load is swallowed, leaving that slot null.
     */
    private void drawLogo() {
        switch (GameState.phase) {
            case 1: {
                GameState.ticks = 0;
                try {
                    this.logoImages[0] = Image.createImage("/img/LOG0.png");
                    this.logoImages[1] = Image.createImage("/img/LOG1.png");
                    this.logoImages[2] = Image.createImage("/img/LOG2.png");
                }
                catch (Exception ex) {}
                // The captured background is taken right after resetState, so each logo frame
                // starts from that cleared state.
                Renderer.beginBackground(true);
                Renderer.resetState();
                Renderer.endBackground();
                GameState.phase = 2;
                GameState.lastKey = 0;
            }
            case 2: {
                Renderer.restoreBackground();
                // With forceSfc, logo 0 shows for ticks 0–14 and logo 2 for ticks 15–25. The frame
                // that raises ticks to 26 switches to phase 5, so the sequence lasts 26 frames.
                if (this.forceSfc) {
                    if (GameState.ticks < 15) {
                        // Centers the image. For example, a 100-pixel-wide logo on a 176-pixel
                        // screen is drawn at x 88 - 50 = 38.
                        Renderer.drawImage(GameState.screenWidth / 2 - this.logoImages[0].getWidth() / 2, GameState.screenHeight / 2 - this.logoImages[0].getHeight() / 2, this.logoImages[0]);
                    }
                    else {
                        Renderer.drawImage(GameState.screenWidth / 2 - this.logoImages[2].getWidth() / 2, GameState.screenHeight / 2 - this.logoImages[2].getHeight() / 2, this.logoImages[2]);
                    }
                    GameState.ticks++;
                    if (GameState.ticks > 25) {
                        GameState.phase = 5;
                        break;
                    }
                    break;
                }
                else {
                    // Without forceSfc, the three logos show for ticks 0–14, 15–29 and 30–40. The
                    // sequence ends after 41 frames.
                    if (GameState.ticks < 15) {
                        Renderer.drawImage(GameState.screenWidth / 2 - this.logoImages[0].getWidth() / 2, GameState.screenHeight / 2 - this.logoImages[0].getHeight() / 2, this.logoImages[0]);
                    }
                    else if (GameState.ticks < 30) {
                        Renderer.drawImage(GameState.screenWidth / 2 - this.logoImages[1].getWidth() / 2, GameState.screenHeight / 2 - this.logoImages[1].getHeight() / 2, this.logoImages[1]);
                    }
                    else {
                        Renderer.drawImage(GameState.screenWidth / 2 - this.logoImages[2].getWidth() / 2, GameState.screenHeight / 2 - this.logoImages[2].getHeight() / 2, this.logoImages[2]);
                    }
                    GameState.ticks++;
                    if (GameState.ticks > 40) {
                        GameState.phase = 5;
                        break;
                    }
                    break;
                }
            }
            // Drops each logo image and then the array itself, and starts the loading screen (36)
            // at phase 1. No reference to the new TextRenderer is stored here.
            case 5: {
                for (int i = 0; i < 3; ++i) {
                    this.logoImages[i] = null;
                }
                this.logoImages = null;
                GameState.ticks = 0;
                GameState.screen = 36;
                GameState.phase = 1;
                new TextRenderer(this);
                GameState.ticks = 0;
                break;
            }
        }
    }
    
    /**
     * Draws a softkey label from the string table in font 0, 13 pixels above the bottom edge.
     * Align 0 draws at the left edge (x 1) and align 2 against the right edge (x screenWidth); any
     * other align draws nothing.
     */
    public static void drawNavButton(final int textId, final int align) {
        TextRenderer.setFont(0);
        switch (align) {
            case 0: {
                TextRenderer.layoutText(textId, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, 1, GameState.screenHeight - 13, 2, 1);
                break;
            }
            case 2: {
                TextRenderer.layoutText(textId, 25, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth, GameState.screenHeight - 13, 2, 2);
                break;
            }
        }
    }
    
    /**
     * Redrawn every frame over the captured background. Select clears running, which ends run's
     * loop and destroys the app; back returns to returnScreen. lastKey is cleared at the end so
     * each key acts only once.
     */
    private void drawExitConfirm() {
        Renderer.restoreBackground();
        GameCanvas.hud.drawHudFrame(120, 128, 0);
        GameCanvas.hud.drawHudBar(110, 100, 4);
        TextRenderer.setFont(2);
        TextRenderer.layoutText(54, 18, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 20, 10, 0);
        drawNavButton(9, 0);
        drawNavButton(10, 2);
        if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
            GameCanvas.running = false;
        }
        else if (GameState.lastKey == GameState.keyBack) {
            GameState.screen = GameState.returnScreen;
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Select leaves the game for the main menu (3) and calls unloadTiles(0, 161). In mode 7, a
     * score above endlessHighScore is stored and saved first. Back returns to the pause menu (35),
     * with the cursor on 3 in mode 7 and on 4 otherwise.
     */
    private void drawQuitConfirm() {
        Renderer.restoreBackground();
        GameCanvas.hud.drawHudFrame(120, 128, 0);
        GameCanvas.hud.drawHudBar(110, 100, 4);
        TextRenderer.setFont(2);
        TextRenderer.layoutText(118, 18, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 20, 10, 0);
        drawNavButton(9, 0);
        drawNavButton(10, 2);
        if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
            if (GameState.gameMode == 7) {
                GameState.ticks = 0;
                this.cursorIndex = 0;
                if (GameState.gameMode == 7 && GameState.endlessHighScore < GameState.score) {
                    GameState.endlessHighScore = GameState.score;
                    saveState();
                }
                GameState.screen = 3;
                GameState.phase = 1;
                GameCanvas.assets.unloadTiles(0, 161);
            }
            else {
                GameState.ticks = 0;
                this.cursorIndex = 0;
                if (GameState.gameMode == 7 && GameState.endlessHighScore < GameState.score) {
                    GameState.endlessHighScore = GameState.score;
                    saveState();
                }
                GameState.screen = 3;
                GameState.phase = 1;
                GameCanvas.assets.unloadTiles(0, 161);
            }
        }
        else if (GameState.lastKey == GameState.keyBack) {
            GameState.screen = 35;
            if (GameState.gameMode == 7) {
                this.cursorIndex = 3;
            }
            else {
                this.cursorIndex = 4;
            }
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Languages 0 to 5 map to the EN, DE, FR, ES, IT and PT string files. Any other value leaves
     * GameState.strings unchanged, so text keeps using the previous table.
     */
    private static void loadLanguage() {
        switch (GameState.language) {
            case 0: {
                GameState.strings = TextRenderer.loadStrings("/txt/LAN_EN.efm");
                break;
            }
            case 1: {
                GameState.strings = TextRenderer.loadStrings("/txt/LAN_DE.efm");
                break;
            }
            case 2: {
                GameState.strings = TextRenderer.loadStrings("/txt/LAN_FR.efm");
                break;
            }
            case 3: {
                GameState.strings = TextRenderer.loadStrings("/txt/LAN_ES.efm");
                break;
            }
            case 4: {
                GameState.strings = TextRenderer.loadStrings("/txt/LAN_IT.efm");
                break;
            }
            case 5: {
                GameState.strings = TextRenderer.loadStrings("/txt/LAN_PT.efm");
                break;
            }
        }
    }
    
    /**
     * Runs the first-start prompts. Phase 2 lists six languages, phase 3 asks about sound, and
     * phase 5 hands over to the title screen. Phase 1 builds the background from the two stacked
     * menu-back images and releases them right away, so they are held for that one frame only.
     */
    private void drawLanguageMenu() {
        switch (GameState.phase) {
            case 1: {
                Renderer.beginBackground(true);
                loadMenuBack("menuback");
                Renderer.drawImage(0, 0, this.menuBackImages[0]);
                Renderer.drawImage(0, this.menuBackImages[0].getHeight(), this.menuBackImages[1]);
                TextRenderer.setFont(0);
                Renderer.endBackground();
                releaseMenuBack();
                // Strings are loaded before any text is drawn. When a save exists, its language is
                // already in GameState.language, so the language list is skipped and the sound
                // prompt comes straight up.
                loadLanguage();
                if (!GameState.hasSave) {
                    TextRenderer.layoutText(0, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 80, 10, 0);
                    GameState.phase = 2;
                }
                else {
                    GameState.phase = 3;
                }
                GameState.lastKey = 0;
            }
            case 3:
            case 2: {
                Renderer.restoreBackground();
                // Cases 3 and 2 share one entry point. Phase 2 draws the language list and returns
                // before the sound prompt below.
                if (GameState.phase == 2) {
                    TextRenderer.setFont(0);
                    TextRenderer.layoutText(0, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 80, 10, 0);
                    Renderer.setColor(65280);
                    // Highlight bar under the selected row: a green fill, then a yellow fill one
                    // pixel further in. Its top is at screenHeight/2 - 42 + 20*cursor, 2 pixels
                    // above the label rows at screenHeight/2 - 40 + 20*i. For example, cursor 2
                    // places it just above the row drawn at screenHeight/2.
                    Renderer.fillRect(0, GameState.screenHeight / 2 - 42 + this.cursorIndex * 20, GameState.screenWidth, GameState.screenHeight / 2 - 40 + 10 + this.cursorIndex * 20);
                    Renderer.setColor(16776960);
                    Renderer.fillRect(0, GameState.screenHeight / 2 - 41 + this.cursorIndex * 20, GameState.screenWidth - 1, GameState.screenHeight / 2 - 40 + 9 + this.cursorIndex * 20);
                    TextRenderer.setFont(2);
                    TextRenderer.layoutText(1, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 40, 10, 0);
                    TextRenderer.layoutText(2, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 20, 10, 0);
                    TextRenderer.layoutText(3, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2, 10, 0);
                    TextRenderer.layoutText(4, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 + 20, 10, 0);
                    TextRenderer.layoutText(5, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 + 40, 10, 0);
                    TextRenderer.layoutText(6, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 + 60, 10, 0);
                    drawNavButton(7, 0);
                    // The cursor wraps over the six rows 0 to 5.
                    if (GameState.lastKey == GameState.keyDown) {
                        if (++this.cursorIndex == 6) {
                            this.cursorIndex = 0;
                        }
                    }
                    else if (GameState.lastKey == GameState.keyUp) {
                        if (--this.cursorIndex < 0) {
                            this.cursorIndex = 5;
                        }
                    }
                    else if (GameState.lastKey == GameState.keySelectAlt || GameState.lastKey == GameState.keySelect) {
                        GameState.phase = 3;
                        GameState.language = this.cursorIndex;
                        loadLanguage();
                        saveState();
                    }
                    GameState.lastKey = 0;
                    return;
                }
                // Sound prompt. Select stores soundSetting 1 and back stores 0, and either moves
                // to phase 5. The choice is not saved here; handleKey saves it when the title
                // screen is left.
                GameCanvas.hud.drawHudFrame(120, 128, 0);
                GameCanvas.hud.drawHudBar(110, 100, 4);
                TextRenderer.setFont(2);
                TextRenderer.layoutText(8, 18, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 20, 7, 0);
                drawNavButton(9, 0);
                drawNavButton(10, 2);
                if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    GameState.phase = 5;
                    GameState.soundSetting = 1;
                }
                else if (GameState.lastKey == GameState.keyBack) {
                    GameState.soundSetting = 0;
                    GameState.phase = 5;
                }
                GameState.lastKey = 0;
                return;
            }
            // Hands over to the title screen (2) at phase 1 with the counters reset.
            case 5: {
                GameState.ticks = 0;
                this.cursorIndex = 0;
                GameState.screen = 2;
                GameState.phase = 1;
                return;
            }
        }
    }
    
    /**
     * Phase 1 draws the frame, the empty progress outline and the caption once. loadState and
     * loadLanguage must run before the caption, because its text comes from the string table of
     * the saved language.
     */
    private void drawLoading() {
        switch (GameState.phase) {
            case 1: {
                Renderer.beginBackground(true);
                Renderer.setBackground(566015);
                Renderer.setColor(16777215);
                Renderer.fillRect(5, 5, GameState.screenWidth - 5, GameState.screenHeight - 5);
                Renderer.setColor(6710886);
                Renderer.drawRect(GameState.screenWidth / 2 - 51, GameState.screenHeight / 2 - 2, GameState.screenWidth / 2 - 51 + 101, GameState.screenHeight / 2 - 2 + 5);
                loadState();
                loadLanguage();
                TextRenderer.setFont(1);
                TextRenderer.layoutText(88, 20, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth / 2, GameState.screenHeight / 2 - 20, 10, 0);
                Renderer.endBackground();
                GameState.phase = 2;
                GameState.lastKey = 0;
            }
            case 2: {
                // Each frame widens the red bar by 10 pixels and runs the load step numbered by
                // ticks, from 0 to 10. At ticks 10 the bar is 100 pixels wide, filling the
                // 101-pixel outline, and step 10 switches to the language screen.
                Renderer.restoreBackground();
                Renderer.setColor(16711680);
                Renderer.fillRect(GameState.screenWidth / 2 - 50, GameState.screenHeight / 2 - 1, GameState.screenWidth / 2 - 50 + GameState.ticks * 10, GameState.screenHeight / 2 - 2 + 4);
                runLoadStep(GameState.ticks);
                GameState.ticks++;
                break;
            }
        }
    }
    
    /**
     * Phase 1 loads the four title strips and falls through into case 2. Case 2 draws the strips
     * stacked top to bottom into the background, restarts timer 8 and plays sound 2. Both leave
     * the screen in phase 3, which only restores the background and blinks the prompt. Keys on
     * this screen are handled in handleKey.
     */
    private void drawTitle() {
        switch (GameState.phase) {
            case 1: {
                loadTitle("title");
                GameState.phase = 3;
            }
            case 2: {
                GameState.ticks = 0;
                Renderer.beginBackground(true);
                Renderer.drawImage(0, 0, this.titleImages[0]);
                Renderer.drawImage(0, this.titleImages[0].getHeight(), this.titleImages[1]);
                Renderer.drawImage(0, this.titleImages[0].getHeight() + this.titleImages[1].getHeight(), this.titleImages[2]);
                Renderer.drawImage(0, this.titleImages[0].getHeight() + this.titleImages[1].getHeight() + this.titleImages[2].getHeight(), this.titleImages[3]);
                Renderer.endBackground();
                Renderer.resetTimer(8);
                GameScreen.playSound(2, 11);
                GameState.phase = 3;
                break;
            }
            case 3: {
                Renderer.restoreBackground();
                GameState.ticks++;
                // animFrame cycles through 0 to 3, changing every 3 ticks.
                GameState.animFrame = GameState.ticks / 3 % 4;
                TextRenderer.setFont(0);
                TextRenderer.layoutText(117, 50, 14, 1, GameState.strings);
                // ticks/4 % 3 == 1 holds for 4 of every 12 frames (ticks 4–7, 16–19, and so on),
                // so the prompt is visible a third of the time.
                if (GameState.ticks / 4 % 3 == 1) {
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.viewWidth - 106 >> 1, GameState.viewHeight - 30, 10, 0);
                    break;
                }
                break;
            }
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Only draws. Navigation and selection in phase 2 happen in handleKey. Phase 1 loads the menu
     * images and marks the menu assets as loaded; handleKey drops them and clears the mark on
     * every selection.
     */
    private void drawMainMenu() {
        GameState.ticks++;
        switch (GameState.phase) {
            case 1: {
                Renderer.beginBackground(true);
                loadMenuBack("menuback");
                loadMenu("menubar");
                Assets.setMenuAssetsLoaded(true);
                Renderer.drawImage(0, 0, this.menuBackImages[0]);
                Renderer.drawImage(0, this.menuBackImages[0].getHeight(), this.menuBackImages[1]);
                Renderer.endBackground();
                releaseMenuBack();
                GameState.phase = 2;
            }
            case 2: {
                Renderer.restoreBackground();
                Renderer.drawImage(GameState.screenWidth / 2, 1, Assets.menuBar);
                GameState.menuLength = 8;
                TextRenderer.setFont(1);
                if (this.moreGames) {
                    // GameState.animFrame is the loop counter, so afterwards it holds 7 (or 6
                    // without moreGames). drawModeMenu adds animFrame to its x positions without
                    // setting it, so it starts from that value.
                    for (GameState.animFrame = 0; GameState.animFrame < 7; ++GameState.animFrame) {
                        // Rows 22 pixels apart from y 37, staggered into a curve with x offsets 0,
                        // -12, -23, -23, -23, -12, 0.
                        if (GameState.animFrame == 1 || GameState.animFrame == 5) {
                            GameState.itemX = -12;
                        }
                        else if (GameState.animFrame == 2 || GameState.animFrame == 3 || GameState.animFrame == 4) {
                            GameState.itemX = -23;
                        }
                        else {
                            GameState.itemX = 0;
                        }
                        GameState.itemY = 37 + 22 * GameState.animFrame;
                        if (this.cursorIndex == GameState.animFrame) {
                            Renderer.drawImage(GameState.itemX, GameState.itemY, this.menuImages[0]);
                        }
                        else {
                            Renderer.drawImage(GameState.itemX, GameState.itemY, this.menuImages[1]);
                        }
                        // Rows 0 to 4 use strings 11 to 15, row 5 the extra entry 123, and row 6
                        // string 16, which is row 5's label in the six-entry menu.
                        if (GameState.animFrame < 5) {
                            TextRenderer.layoutText(11 + GameState.animFrame, 20, 14, 1, GameState.strings);
                            TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 8, GameState.itemY + 3, 10, 1);
                        }
                        else if (GameState.animFrame == 5) {
                            TextRenderer.layoutText(123, 20, 14, 1, GameState.strings);
                            TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 8, GameState.itemY + 3, 10, 1);
                        }
                        else if (GameState.animFrame == 6) {
                            TextRenderer.layoutText(16, 20, 14, 1, GameState.strings);
                            TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 8, GameState.itemY + 3, 10, 1);
                        }
                    }
                }
                else {
                    for (GameState.animFrame = 0; GameState.animFrame < 6; ++GameState.animFrame) {
                        // Without moreGames there are six rows, 24 pixels apart from y 45, with x
                        // offsets 0, -15, -26, -26, -15, 0 and labels 11 to 16.
                        if (GameState.animFrame == 1 || GameState.animFrame == 4) {
                            GameState.itemX = -15;
                        }
                        else if (GameState.animFrame == 2 || GameState.animFrame == 3) {
                            GameState.itemX = -26;
                        }
                        else {
                            GameState.itemX = 0;
                        }
                        GameState.itemY = 45 + 24 * GameState.animFrame;
                        if (this.cursorIndex == GameState.animFrame) {
                            Renderer.drawImage(GameState.itemX, GameState.itemY, this.menuImages[0]);
                        }
                        else {
                            Renderer.drawImage(GameState.itemX, GameState.itemY, this.menuImages[1]);
                        }
                        TextRenderer.layoutText(11 + GameState.animFrame, 18, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 8, GameState.itemY + 3, 10, 1);
                    }
                }
                drawNavButton(7, 0);
                break;
            }
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Offers three modes: row 0 is mode 6, row 1 mode 7, row 2 mode 9. Phase 1 reloads the record
     * before drawing, so the choices below see the saved progress.
     */
    private void drawModeMenu() {
        switch (GameState.phase) {
            case 1: {
                loadState();
                Renderer.beginBackground(true);
                GameCanvas.hud.drawHudFrame(137, 140, 0);
                GameCanvas.hud.drawHudBar(120, 100, 4);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(17, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX, GameState.originY + 38, 10, 0);
                Renderer.endBackground();
                GameState.phase = 2;
            }
            case 2: {
                GameState.ticks++;
                Renderer.restoreBackground();
                drawNavButton(7, 0);
                drawNavButton(22, 2);
                for (int i = 0; i < 3; ++i) {
                    // The selected row uses font 1 and the others font 2.
                    if (this.cursorIndex == i) {
                        TextRenderer.setFont(1);
                    }
                    else {
                        TextRenderer.setFont(2);
                    }
                    TextRenderer.layoutText(18 + i, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + GameState.animFrame, GameState.originY + 72 + i * 22, 10, 0);
                }
                if (GameState.lastKey == GameState.keyDown) {
                    if (++this.cursorIndex == 3) {
                        this.cursorIndex = 0;
                    }
                }
                else if (GameState.lastKey == GameState.keyUp) {
                    if (--this.cursorIndex == -1) {
                        this.cursorIndex = 2;
                    }
                }
                else if (GameState.lastKey == GameState.keyBack) {
                    GameState.screen = 3;
                    GameState.phase = 1;
                    GameState.ticks = 0;
                    this.cursorIndex = 0;
                }
                else if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    switch (this.cursorIndex) {
                        // Mode 6 reloads its saved level first. A game already started and past
                        // level 1 goes to the continue-or-restart screen (5). Otherwise the
                        // started flag is set and saved, and the level screen (24) begins.
                        case 0: {
                            GameState.gameMode = 6;
                            loadState();
                            if (GameState.timedStarted == 1 && GameState.level > 1) {
                                this.cursorIndex = 0;
                                GameState.ticks = 0;
                                GameState.score = 0;
                                GameState.screen = 5;
                                GameState.phase = 1;
                            }
                            else {
                                GameScreen.playSound(0, 0);
                                this.cursorIndex = 0;
                                GameState.ticks = 0;
                                GameState.score = 0;
                                GameState.timedStarted = 1;
                                saveState();
                                GameState.screen = 24;
                                GameState.phase = 1;
                            }
                            break;
                        }
                        case 1: {
                            // Mode 7 always starts fresh at level 1 with score 0 and a new
                            // randomPick.
                            GameState.gameMode = 7;
                            loadState();
                            this.cursorIndex = 0;
                            GameState.ticks = 0;
                            GameState.level = 1;
                            GameState.score = 0;
                            GameState.randomPick = Renderer.random(0, 7);
                            GameState.screen = 21;
                            GameState.phase = 1;
                            break;
                        }
                        case 2: {
                            // Mode 9 behaves like mode 6, but its continue screen is 8 and a new
                            // game goes straight to the level start (21).
                            GameState.gameMode = 9;
                            loadState();
                            if (GameState.movesStarted == 1 && GameState.level > 1) {
                                this.cursorIndex = 0;
                                GameState.ticks = 0;
                                GameState.screen = 8;
                                GameState.phase = 1;
                            }
                            else {
                                this.cursorIndex = 0;
                                GameState.ticks = 0;
                                GameState.movesStarted = 1;
                                saveState();
                                GameState.screen = 21;
                                GameState.phase = 1;
                            }
                            break;
                        }
                    }
                    // Runs after every selection. When a record exists, modes 6 and 9 get level
                    // and maxLevel from their saved slot and score from the saved score, so score
                    // = 0 above lasts only where saveState stored it first. Level 1 and score 0
                    // set for mode 7 survive either way.
                    loadState();
                    break;
                }
                break;
            }
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Continue-or-restart screen for mode 6. The heading depends on the level: string 18 up to
     * level 100 and string 21 above it.
     */
    private void drawTimedMenu() {
        switch (GameState.phase) {
            case 1: {
                Renderer.beginBackground(true);
                Renderer.restoreBackground();
                GameCanvas.hud.drawHudFrame(137, 140, 0);
                GameCanvas.hud.drawHudBar(110, 100, 4);
                TextRenderer.setFont(0);
                if (GameState.level <= 100) {
                    TextRenderer.layoutText(18, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 56, GameState.originY + 38, 10, 0);
                }
                else {
                    TextRenderer.layoutText(21, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 56, GameState.originY + 38, 10, 0);
                }
                Renderer.endBackground();
                GameState.phase = 2;
            }
            case 2: {
                GameState.ticks++;
                Renderer.restoreBackground();
                drawNavButton(30, 0);
                drawNavButton(22, 2);
                for (int i = 0; i < 2; ++i) {
                    if (this.cursorIndex == i) {
                        TextRenderer.setFont(1);
                    }
                    else {
                        TextRenderer.setFont(2);
                    }
                    TextRenderer.layoutText(23 + i, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 71 + GameState.animFrame, GameState.originY + 85 + i * 26, 10, 0);
                }
                if (GameState.lastKey == GameState.keyDown) {
                    if (++this.cursorIndex == 2) {
                        this.cursorIndex = 0;
                    }
                }
                else if (GameState.lastKey == GameState.keyUp) {
                    if (--this.cursorIndex == -1) {
                        this.cursorIndex = 1;
                    }
                }
                else if (GameState.lastKey == GameState.keyBack) {
                    GameState.screen = 4;
                    GameState.phase = 1;
                    GameState.ticks = 0;
                    this.cursorIndex = 0;
                }
                else if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    switch (this.cursorIndex) {
                        case 0: {
                            GameState.screen = 21;
                            GameState.phase = 1;
                            GameState.gameMode = 6;
                            this.cursorIndex = 0;
                            GameState.ticks = 0;
                            // A saved level of 1001 goes straight to the timed finale screen (25)
                            // at phase 3 instead of a level start.
                            if (GameState.level == 1001) {
                                GameState.screen = 25;
                                GameState.phase = 3;
                                this.cursorIndex = 0;
                                GameState.ticks = 0;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            this.cursorIndex = 1;
                            GameState.ticks = 0;
                            // Restart asks for confirmation in phase 3 first, keeping the cursor
                            // on row 1.
                            GameState.phase = 3;
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                Renderer.restoreBackground();
                GameState.ticks++;
                GameState.animFrame = GameState.ticks / 3 % 2;
                GameCanvas.hud.drawHudFrame(137, 140, 0);
                GameCanvas.hud.drawHudBar(110, 100, 4);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(24, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 64, GameState.originY + 38, 10, 0);
                TextRenderer.setFont(2);
                TextRenderer.layoutText(25, 20, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 39, GameState.originY + 70, 7, 0);
                drawNavButton(9, 0);
                drawNavButton(10, 2);
                // Back from the confirmation re-enters phase 1, which recaptures the background
                // before the list is shown again.
                if (GameState.lastKey == GameState.keyBack) {
                    GameState.phase = 1;
                    GameState.ticks = 0;
                    this.cursorIndex = 0;
                }
                else if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    // Restart resets mode 6 progress: level, maxLevel and score become 0 and
                    // saveState writes them to slots 9 and 6. This works because gameMode is still
                    // 6 from the mode menu; the assignment after the save does not affect it.
                    GameScreen.playSound(0, 0);
                    GameState.level = 0;
                    GameState.maxLevel = 0;
                    GameState.score = 0;
                    this.cursorIndex = 0;
                    GameState.ticks = 0;
                    saveState();
                    GameState.screen = 24;
                    GameState.phase = 1;
                    GameState.gameMode = 6;
                }
                break;
            }
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Continue-or-restart screen for mode 9, laid out like drawTimedMenu but with heading 20 and
     * no finale shortcut.
     */
    private void drawMovesMenu() {
        switch (GameState.phase) {
            case 1: {
                Renderer.beginBackground(true);
                Renderer.restoreBackground();
                GameCanvas.hud.drawHudFrame(137, 140, 0);
                GameCanvas.hud.drawHudBar(110, 100, 4);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(20, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 56, GameState.originY + 38, 10, 0);
                Renderer.endBackground();
                GameState.phase = 2;
            }
            case 2: {
                GameState.ticks++;
                Renderer.restoreBackground();
                drawNavButton(30, 0);
                drawNavButton(22, 2);
                for (int i = 0; i < 2; ++i) {
                    if (this.cursorIndex == i) {
                        TextRenderer.setFont(1);
                    }
                    else {
                        TextRenderer.setFont(2);
                    }
                    TextRenderer.layoutText(23 + i, 50, 14, 1, GameState.strings);
                    TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 71 + GameState.animFrame, GameState.originY + 85 + i * 26, 10, 0);
                }
                if (GameState.lastKey == GameState.keyDown) {
                    if (++this.cursorIndex == 2) {
                        this.cursorIndex = 0;
                    }
                }
                else if (GameState.lastKey == GameState.keyUp) {
                    if (--this.cursorIndex == -1) {
                        this.cursorIndex = 1;
                    }
                }
                else if (GameState.lastKey == GameState.keyBack) {
                    GameState.screen = 4;
                    GameState.phase = 1;
                    GameState.ticks = 0;
                    this.cursorIndex = 0;
                }
                else if (GameState.lastKey == KEY_NUM1 || GameState.lastKey == KEY_NUM2) {
                    // number keys 1 and 2 jump straight to the matching entry
                    this.cursorIndex = GameState.lastKey - KEY_NUM1;
                }
                else if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    // Continue starts the level screen (21) at the level loaded by the mode menu.
                    // Restart asks for confirmation in phase 3 first.
                    switch (this.cursorIndex) {
                        case 0: {
                            GameState.screen = 21;
                            GameState.phase = 1;
                            GameState.gameMode = 9;
                            this.cursorIndex = 0;
                            GameState.ticks = 0;
                            break;
                        }
                        case 1: {
                            this.cursorIndex = 1;
                            GameState.ticks = 0;
                            GameState.phase = 3;
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                Renderer.restoreBackground();
                GameState.ticks++;
                GameState.animFrame = GameState.ticks / 3 % 2;
                GameCanvas.hud.drawHudFrame(137, 140, 0);
                GameCanvas.hud.drawHudBar(110, 100, 4);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(24, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 64, GameState.originY + 38, 10, 0);
                TextRenderer.setFont(2);
                TextRenderer.layoutText(25, 20, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 42, GameState.originY + 70, 7, 0);
                drawNavButton(9, 0);
                drawNavButton(10, 2);
                if (GameState.lastKey == GameState.keyBack) {
                    GameState.phase = 1;
                    GameState.ticks = 0;
                    this.cursorIndex = 0;
                }
                else if (GameState.lastKey == GameState.keySelect || GameState.lastKey == GameState.keySelectAlt) {
                    // Restart resets mode 9 to level 1, maxLevel 1 and score 0, which saveState
                    // writes to slots 10 and 8 because gameMode is still 9 from the mode menu.
                    GameState.level = 1;
                    GameState.maxLevel = 1;
                    GameState.score = 0;
                    this.cursorIndex = 0;
                    GameState.ticks = 0;
                    saveState();
                    GameState.screen = 21;
                    GameState.phase = 1;
                    GameState.gameMode = 9;
                }
                break;
            }
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Three rows. Row 0 is sound (left or right toggles soundSetting between 0 and 1), row 1 is
     * language (cycles 0–5) and row 2 is speed (cycles 0–2, shown as 1–3). Left and right act on
     * the current row before up and down move the cursor. Changes take effect at once but are
     * saved only on back.
     */
    private void drawOptions() {
        Renderer.restoreBackground();
        drawNavButton(22, 2);
        GameState.ticks++;
        GameState.animFrame = GameState.ticks / 3 % 2;
        GameCanvas.hud.drawHudFrame(120, 144, 0);
        GameCanvas.hud.drawHudBar(108, 110, 6);
        TextRenderer.layoutText(12, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 61, GameState.originY + 34, 10, 0);
        TextRenderer.setFont(1);
        TextRenderer.layoutText(26, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, GameState.originY + 70 + 0, 10, 0);
        TextRenderer.layoutText(28, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, GameState.originY + 70 + 25, 10, 0);
        TextRenderer.layoutText(29, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, GameState.originY + 70 + 50, 10, 0);
        for (int i = 0; i < 3; ++i) {
            if (this.cursorIndex == i) {
                // Arrows frame the selected row on both sides and shift by animFrame, alternating
                // 0 and 1 every 3 ticks.
                Renderer.drawImage(GameState.panelWidth / 2 + 60 + GameState.animFrame, GameState.originY + 80 + i * 25, this.arrowImages[1]);
                Renderer.drawImage(GameState.panelWidth / 2 - 68 + GameState.animFrame, GameState.originY + 80 + i * 25, this.arrowImages[0]);
            }
        }
        TextRenderer.setFont(2);
        // Value labels come from string ids derived from the setting: 34 + soundSetting and 36 +
        // language. For example, language 3 shows string 39.
        TextRenderer.layoutText(34 + GameState.soundSetting, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, GameState.originY + 84, 10, 0);
        TextRenderer.layoutText(36 + GameState.language, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.panelWidth / 2, GameState.originY + 84 + 25, 10, 0);
        TextRenderer.drawString(Renderer.graphics, GameState.panelWidth / 2, GameState.originY + 84 + 50, String.valueOf(GameState.speedLevel + 1), 0);
        switch (this.cursorIndex) {
            case 0: {
                if (GameState.lastKey == GameState.keyLeft || GameState.lastKey == GameState.keyRight) {
                    if (GameState.soundSetting == 0) {
                        GameState.soundSetting = 1;
                        break;
                    }
                    GameState.soundSetting = 0;
                    break;
                }
                break;
            }
            case 1: {
                if (GameState.lastKey == GameState.keyLeft) {
                    if (--GameState.language == -1) {
                        GameState.language = 5;
                    }
                }
                else if (GameState.lastKey == GameState.keyRight && ++GameState.language == 6) {
                    GameState.language = 0;
                }
                // Runs on every frame the cursor is on this row, not only after a change, so the
                // string file is re-read each frame.
                loadLanguage();
                break;
            }
            case 2: {
                if (GameState.lastKey == GameState.keyLeft) {
                    if (--GameState.speedLevel == -1) {
                        GameState.speedLevel = 2;
                    }
                }
                else if (GameState.lastKey == GameState.keyRight && ++GameState.speedLevel == 3) {
                    GameState.speedLevel = 0;
                }
                // Likewise applied on every frame while row 2 is selected, using speedTable
                // indexed 0 to 2.
                Renderer.setFrameDelay(GameState.speedTable[GameState.speedLevel]);
                break;
            }
        }
        if (GameState.lastKey == GameState.keyDown) {
            if (++this.cursorIndex == 3) {
                this.cursorIndex = 0;
            }
        }
        else if (GameState.lastKey == GameState.keyUp) {
            if (--this.cursorIndex == -1) {
                this.cursorIndex = 2;
            }
        }
        else if (GameState.lastKey == GameState.keyBack) {
            // Back saves all settings and returns to returnScreen at phase 1.
            GameScreen.playSound(0, 0);
            GameState.ticks = 0;
            saveState();
            GameState.screen = GameState.returnScreen;
            // Returning to the pause menu outside mode 7 puts the cursor on 2. The main menu and
            // the mode 7 pause menu get 1, which is the options entry on the main menu.
            if (GameState.screen == 35 && GameState.gameMode != 7) {
                this.cursorIndex = 2;
            }
            else {
                this.cursorIndex = 1;
            }
            GameState.phase = 1;
        }
        GameState.lastKey = 0;
    }
    
    /**
     * Seven help pages indexed by cursorIndex, drawn every frame over the captured background.
     * Only phase 1 exists here, and it never changes phase.
     */
    private void drawHelp() {
        switch (GameState.phase) {
            case 1: {
                Renderer.restoreBackground();
                GameCanvas.hud.drawHudFrame(160, 200, 0);
                GameCanvas.hud.drawHudBar(150, 180, 5);
                TextRenderer.setFont(0);
                TextRenderer.layoutText(13, 50, 14, 1, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, GameState.viewWidth / 2, GameState.viewHeight / 2 - 99, 10, 0);
                drawNavButton(22, 2);
                // The page counter runs from "1/7" to "7/7", one more than the cursor.
                final String s = (this.cursorIndex + 1) + "/7";
                TextRenderer.setFont(1);
                TextRenderer.drawString(Renderer.graphics, GameState.viewWidth / 2, GameState.originY + 180, s, 0);
                Renderer.drawImage(GameState.viewWidth / 2 - 35, GameState.originY + 183, this.arrowImages[0]);
                Renderer.drawImage(GameState.viewWidth / 2 + 25, GameState.originY + 183, this.arrowImages[1]);
                switch (this.cursorIndex) {
                    case 0: {
                        // Page 0 shows two groups of four images, 7–10 above and 1, 3, 5, 6 below,
                        // each with string 53 as its caption.
                        Renderer.drawImage(GameState.originX + 81, GameState.originY + 66 - 25, this.helpImages[7]);
                        Renderer.drawImage(GameState.originX + 44 - 14, GameState.originY + 86 - 25, this.helpImages[8]);
                        Renderer.drawImage(GameState.originX + 113 + 14, GameState.originY + 86 - 25, this.helpImages[9]);
                        Renderer.drawImage(GameState.originX + 81, GameState.originY + 104 - 25, this.helpImages[10]);
                        Renderer.drawImage(GameState.originX + 81, GameState.originY + 66 + 45, this.helpImages[1]);
                        Renderer.drawImage(GameState.originX + 44 - 14, GameState.originY + 86 + 45, this.helpImages[3]);
                        Renderer.drawImage(GameState.originX + 113 + 14, GameState.originY + 86 + 45, this.helpImages[5]);
                        Renderer.drawImage(GameState.originX + 81, GameState.originY + 104 + 45, this.helpImages[6]);
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(53, 50, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 69, GameState.originY + 87 - 23, 10, 0);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 69, GameState.originY + 87 + 47, 10, 0);
                        break;
                    }
                    case 1: {
                        // itemY starts at -25 and is stepped by 14 twice, so the heading sits at
                        // originY + 22 and the body at originY + 50.
                        GameState.itemY = -25;
                        GameState.step = 14;
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(42, 50, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 10, 0);
                        GameState.itemY += GameState.step;
                        GameState.itemY += GameState.step;
                        TextRenderer.setFont(2);
                        TextRenderer.layoutText(47, 23, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 7, 0);
                        break;
                    }
                    case 2: {
                        GameState.itemY = -25;
                        GameState.step = 14;
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(43, 50, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 10, 0);
                        GameState.itemY += GameState.step;
                        GameState.itemY += GameState.step;
                        TextRenderer.setFont(2);
                        TextRenderer.layoutText(48, 23, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 7, 0);
                        break;
                    }
                    case 3: {
                        GameState.itemY = -25;
                        GameState.step = 14;
                        TextRenderer.setFont(2);
                        // Page 3 has no heading. Its body starts 20 pixels lower, at originY + 42,
                        // with a narrower layout.
                        TextRenderer.layoutText(49, 23, 7, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY + 20, 7, 0);
                        break;
                    }
                    case 4: {
                        GameState.itemY = -25;
                        GameState.step = 14;
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(44, 50, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 10, 0);
                        GameState.itemY += GameState.step;
                        GameState.itemY += GameState.step;
                        TextRenderer.setFont(2);
                        TextRenderer.layoutText(50, 23, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 7, 0);
                        break;
                    }
                    case 5: {
                        GameState.itemY = -25;
                        GameState.step = 14;
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(45, 50, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 10, 0);
                        GameState.itemY += GameState.step;
                        GameState.itemY += GameState.step;
                        TextRenderer.setFont(2);
                        TextRenderer.layoutText(51, 23, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 7, 0);
                        break;
                    }
                    case 6: {
                        GameState.itemY = -25;
                        GameState.step = 14;
                        TextRenderer.setFont(1);
                        TextRenderer.layoutText(46, 50, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 10, 0);
                        GameState.itemY += GameState.step;
                        GameState.itemY += GameState.step;
                        TextRenderer.setFont(2);
                        TextRenderer.layoutText(52, 23, 14, 1, GameState.strings);
                        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 30, GameState.originY + 47 + GameState.itemY, 7, 0);
                        break;
                    }
                }
                // Back from the pause menu puts the cursor on 2 in mode 7 and on 3 otherwise. Back
                // to the main menu puts it on 2, the help entry.
                if (GameState.lastKey == GameState.keyBack) {
                    GameState.screen = GameState.returnScreen;
                    GameState.phase = 1;
                    GameState.ticks = 0;
                    if (GameState.screen == 35) {
                        if (GameState.gameMode == 7) {
                            this.cursorIndex = 2;
                        }
                        else {
                            this.cursorIndex = 3;
                        }
                    }
                    else {
                        this.cursorIndex = 2;
                    }
                }
                else if (GameState.lastKey == GameState.keyRight) {
                    // Left and right page through 0 to 6 and wrap at both ends.
                    if (++this.cursorIndex > 6) {
                        this.cursorIndex = 0;
                    }
                }
                else if (GameState.lastKey == GameState.keyLeft && --this.cursorIndex < 0) {
                    this.cursorIndex = 6;
                }
                GameState.lastKey = 0;
                break;
            }
        }
    }
    
    /**
     * Called once per frame with ticks 0, 1, 2 and so on. Steps 0 to 8 load assets, step 9 loads
     * the level data and applies the frame delay for the saved speed, and step 10 moves to the
     * language screen (37). At step 9 ticks is already 9, so the assignment leaves it unchanged;
     * values above 10 do nothing.
     */
    private void runLoadStep(final int step) {
        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                this.loadAssets(step);
                break;
            }
            case 9: {
                LevelData.load();
                GameState.ticks = 9;
                Renderer.setFrameDelay(GameState.speedTable[GameState.speedLevel]);
                break;
            }
            case 10: {
                GameState.screen = 37;
                GameState.phase = 1;
                break;
            }
        }
    }
    
    /**
     * Reads the record from storage on every frame. It shows the best values for mode 6 (slot 6),
     * mode 7 (slot 7) and mode 9 (slot 8) against headings 18, 19 and 20. Back returns to the main
     * menu with the cursor on entry 3.
     */
    private void drawHighScores() {
        Renderer.restoreBackground();
        loadState();
        GameState.ticks++;
        GameState.animFrame = GameState.ticks / 3 % 2;
        GameCanvas.hud.drawHudFrame(160, 182, 0);
        GameCanvas.hud.drawHudBar(139, 41, -47);
        GameCanvas.hud.drawHudBar(139, 41, -1);
        GameCanvas.hud.drawHudBar(139, 41, 43);
        TextRenderer.setFont(0);
        TextRenderer.layoutText(14, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 63, GameState.originY + 14, 10, 0);
        TextRenderer.setFont(1);
        TextRenderer.layoutText(18, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 26, GameState.originY + 39, 10, 1);
        TextRenderer.layoutText(19, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 26, GameState.originY + 84, 10, 1);
        TextRenderer.layoutText(20, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.originX + 26, GameState.originY + 127, 10, 1);
        GameScreen.drawNumber(Assets.digits, 135, 57, GameState.bestScoreMode6, 8, 2);
        GameScreen.drawNumber(Assets.digits, 135, 102, GameState.endlessHighScore, 8, 2);
        GameScreen.drawNumber(Assets.digits, 135, 146, GameState.bestScoreMode9, 8, 2);
        drawNavButton(22, 2);
        if (GameState.lastKey == GameState.keyBack) {
            GameState.ticks = 0;
            this.cursorIndex = 3;
            GameState.screen = 3;
            GameState.phase = 1;
        }
    }
    
    private void drawCredits() {
        Renderer.restoreBackground();
        GameState.spacing = 15;
        GameState.step = GameState.itemX;
        TextRenderer.setFont(2);
        if (Renderer.elapsed(4) < 65000) {
            GameState.itemY = Renderer.elapsed(4) / 80;
        }
        else {
            Renderer.resetTimer(4);
        }
        for (int i = 0; i < 28; ++i) {
            if (i == 1) {
                TextRenderer.layoutText(89 + i, 30, 14, 2, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, (GameState.viewWidth >> 1) - 45, GameState.viewHeight - GameState.itemY + i * 20, 20, 1);
                TextRenderer.drawString(Renderer.graphics, (GameState.viewWidth >> 1) + 50 - 35, GameState.viewHeight - GameState.itemY + i * 20, GameState.version, 1);
            }
            else {
                TextRenderer.layoutText(89 + i, 25, 14, 2, GameState.strings);
                TextRenderer.drawFirstPage(Renderer.graphics, (GameState.viewWidth >> 1) - 80, GameState.viewHeight - GameState.itemY + i * 20, 2, 0);
            }
        }
        drawNavButton(22, 2);
        // Back returns to the main menu with the cursor on entry 4, the credits entry.
        if (GameState.lastKey == GameState.keyBack) {
            GameState.ticks = 0;
            this.cursorIndex = 4;
            GameState.screen = 3;
            GameState.phase = 1;
        }
    }
    
    /**
     * Black full-screen panel with string 117 for screens 48 and 49. handleKey's NUM5 branch
     * leaves both.
     */
    private static void drawSplash() {
        Renderer.setColor(0);
        Renderer.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        TextRenderer.setFont(1);
        TextRenderer.layoutText(117, 50, 14, 1, GameState.strings);
        TextRenderer.drawFirstPage(Renderer.graphics, GameState.screenWidth, GameState.screenHeight / 2, 10, 0);
    }
    
    /**
     * Called when the canvas becomes visible again. It clears paused and replays the title sound
     * on the title screen. A level start, game or timed finale (21, 22, 25) is moved to the pause
     * menu (35) so play does not resume immediately.
     */
    public final void showNotify() {
        GameCanvas.paused = false;
        switch (GameState.screen) {
            case 2: {
                GameScreen.playSound(2, 11);
                break;
            }
            case 21:
            case 22:
            case 25: {
                GameState.screen = 35;
                break;
            }
        }
    }
    
    /**
     * Suspends the saver, then sets paused; run() only yields until showNotify clears it.
     */
    public final void hideNotify() {
        GameCanvas.saver.suspend();
        GameCanvas.paused = true;
    }
    
    /**
     * Copies settings and progress into saveData and writes all 17 ints as record "mi". Slots 6
     * and 9 (mode 6) and 8 and 10 (mode 9) hold score and maxLevel and change only while that mode
     * is current. Slot 0 is the validity flag and is set by loadState, not here.
     */
    public static void saveState() {
        // slot 1 packs soundMode into the high 16 bits and the sound setting into the low 16 bits
        GameState.saveData[1] = GameState.saveData[1] & 0xffff | GameState.soundMode << 16 & ~0xffff;
        GameState.saveData[1] = GameState.saveData[1] & ~0xffff | GameState.soundSetting;
        GameState.saveData[2] = GameState.savedValue2;
        GameState.saveData[3] = GameState.speedLevel;
        GameState.saveData[4] = GameState.savedValue4;
        GameState.saveData[5] = GameState.savedValue5;
        GameState.saveData[12] = GameState.timedStarted;
        GameState.saveData[13] = GameState.movesStarted;
        GameState.saveData[14] = GameState.savedValue14;
        // The endless high score is written in every mode, because it has its own slot independent
        // of gameMode.
        GameState.saveData[7] = GameState.endlessHighScore;
        switch (GameState.gameMode) {
            case 6: {
                GameState.saveData[9] = GameState.maxLevel;
                GameState.saveData[6] = GameState.score;
                break;
            }
            case 9: {
                GameState.saveData[10] = GameState.maxLevel;
                GameState.saveData[8] = GameState.score;
                break;
            }
        }
        GameState.saveData[16] = GameState.language;
        Renderer.saveRecord(GameState.saveData, 17, "mi", false);
    }
    
    /**
     * Reads the 17-int record back. When slot 0 holds 1, the fields are restored and hasSave
     * becomes true; for modes 6 and 9, level and maxLevel both take the saved maxLevel. Otherwise
     * defaults are set in memory and slot 0 is marked 1, but nothing is written until saveState
     * runs.
     */
    public static void loadState() {
        GameState.saveData = Renderer.loadRecord(GameState.saveData, 17, "mi", false);
        if (GameState.saveData[0] == 1) {
            // Reverses the packing in saveState. For example, 131073 gives (131073 & ~0xffff) >>
            // 16 = 2 for soundMode and 131073 & 0xffff = 1 for soundSetting.
            GameState.soundMode = (GameState.saveData[1] & ~0xffff) >> 16;
            GameState.soundSetting = GameState.saveData[1] & 0xffff;
            GameState.savedValue2 = GameState.saveData[2];
            GameState.speedLevel = GameState.saveData[3];
            GameState.savedValue4 = GameState.saveData[4];
            GameState.savedValue5 = GameState.saveData[5];
            GameState.timedStarted = GameState.saveData[12];
            GameState.movesStarted = GameState.saveData[13];
            GameState.savedValue14 = GameState.saveData[14];
            GameState.bestScoreMode6 = GameState.saveData[6];
            GameState.bestScoreMode9 = GameState.saveData[8];
            GameState.endlessHighScore = GameState.saveData[7];
            switch (GameState.gameMode) {
                case 6: {
                    GameState.level = GameState.maxLevel = GameState.saveData[9];
                    GameState.score = GameState.saveData[6];
                    break;
                }
                case 9: {
                    GameState.level = GameState.maxLevel = GameState.saveData[10];
                    GameState.score = GameState.saveData[8];
                    break;
                }
            }
            GameState.language = GameState.saveData[16];
            GameState.hasSave = true;
            return;
        }
        // Defaults for a missing record: level 1 for both modes, zero scores and no game started.
        GameState.saveData[0] = 1;
        GameState.soundMode = 2;
        GameState.soundSetting = 1;
        GameState.savedValue2 = 1;
        GameState.speedLevel = 1;
        GameState.savedValue4 = 1;
        GameState.savedValue5 = 0;
        GameState.score = 0;
        GameState.maxLevel = 1;
        GameState.level = 1;
        GameState.timedStarted = 0;
        GameState.movesStarted = 0;
        GameState.savedValue14 = 0;
        GameState.saveData[9] = 1;
        GameState.saveData[10] = 1;
        GameState.saveData[6] = GameState.score;
        GameState.saveData[7] = GameState.score;
        GameState.saveData[8] = GameState.score;
        // lastTimer is set to -1 only on this fresh-start path.
        GameState.lastTimer = -1;
        GameState.hasSave = false;
    }
    
    /**
     * Builds the resource path "/data/<name>.mgd". Callers here ignore the returned int.
     */
    private static int openPack(final String name) {
        return GameCanvas.imageLoader.open("/data/" + name + ".mgd");
    }
    
    /**
     * Replaces the array with a fresh one, so previously loaded images are no longer held by this
     * field.
     */
    private void allocMenuBack() {
        this.menuBackImages = null;
        this.menuBackImages = new Image[2];
    }
    
    /**
     * Opens the pack, copies entries 0 and 1, and closes it before returning, so no pack stays
     * open between these loaders.
     */
    private void loadMenuBack(final String name) {
        this.allocMenuBack();
        openPack(name);
        for (int i = 0; i < 2; ++i) {
            this.menuBackImages[i] = GameCanvas.imageLoader.getImage(i);
        }
        GameCanvas.imageLoader.close();
    }
    
    /**
     * Drops the reference. drawLanguageMenu and drawMainMenu call this right after the background
     * is captured.
     */
    private void releaseMenuBack() {
        if (this.menuBackImages != null) {
            this.menuBackImages = null;
        }
    }
    
    private void allocGameImages() {
        this.gameImages = null;
        this.gameImages = new Image[12];
    }
    
    /**
     * Same open, copy and close sequence for the first 12 images of the named pack.
     */
    public final void loadGameImages(final String name) {
        this.allocGameImages();
        openPack(name);
        for (int i = 0; i < 12; ++i) {
            this.gameImages[i] = GameCanvas.imageLoader.getImage(i);
        }
        GameCanvas.imageLoader.close();
    }
    
    public final void releaseGameImages() {
        if (this.gameImages != null) {
            this.gameImages = null;
        }
    }
    
    private void allocMenu() {
        this.menuImages = null;
        this.menuImages = new Image[2];
    }
    
    /**
     * Two images. drawMainMenu draws entry 0 for the selected row and entry 1 for the others.
     */
    private void loadMenu(final String name) {
        this.allocMenu();
        openPack(name);
        for (int i = 0; i < 2; ++i) {
            this.menuImages[i] = GameCanvas.imageLoader.getImage(i);
        }
        GameCanvas.imageLoader.close();
    }
    
    private void releaseMenu() {
        if (this.menuImages != null) {
            this.menuImages = null;
        }
    }
    
    private void allocHelp() {
        this.helpImages = null;
        this.helpImages = new Image[11];
    }
    
    /**
     * Eleven images. drawHelp's first page uses indices 1, 3 and 5 to 10.
     */
    private void loadHelp(final String name) {
        this.allocHelp();
        openPack(name);
        for (int i = 0; i < 11; ++i) {
            this.helpImages[i] = GameCanvas.imageLoader.getImage(i);
        }
        GameCanvas.imageLoader.close();
    }
    
    private void allocArrow() {
        this.arrowImages = null;
        this.arrowImages = new Image[2];
    }
    
    /**
     * Two images. Entry 0 is drawn on the left of a row and entry 1 on the right, in options and
     * on the help page counter.
     */
    private void loadArrow(final String name) {
        this.allocArrow();
        openPack(name);
        for (int i = 0; i < 2; ++i) {
            this.arrowImages[i] = GameCanvas.imageLoader.getImage(i);
        }
        GameCanvas.imageLoader.close();
    }
    
    private void allocTitle() {
        this.titleImages = null;
        this.titleImages = new Image[4];
    }
    
    /**
     * Four strips that drawTitle stacks vertically, each placed at the sum of the heights above
     * it.
     */
    private void loadTitle(final String name) {
        this.allocTitle();
        openPack(name);
        for (int i = 0; i < 4; ++i) {
            this.titleImages[i] = GameCanvas.imageLoader.getImage(i);
        }
        GameCanvas.imageLoader.close();
    }
    
    /**
     * Called by handleKey when the title screen is left.
     */
    private void releaseTitle() {
        if (this.titleImages != null) {
            this.titleImages = null;
        }
    }
}
