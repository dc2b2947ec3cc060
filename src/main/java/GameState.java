/**
 * Shared game state: static fields only, read and written by every screen.
 */
public final class GameState {
    // screen flow
    public static int screen;
    /**
     * Logic.updateTimer sets this to 1, together with screen 34, when the clock of mode 6 or 7
     * reaches 0.
     */
    public static int phase;
    public static int returnScreen;
    public static int ticks;
    /**
     * Logic.updateTimer takes one second off timeLeft on each frame whose value is a multiple of
     * 10.
     */
    public static int frame;
    public static int animFrame;
    /**
     * Logic tells modes 6, 7 and 9 apart: 6 gets a clock that shrinks with the level, 7 a fixed
     * clock and random pieces, and 9 a move count.
     */
    public static int gameMode;
    public static int menuLength;
    public static int introPage;
    public static boolean quitDialog;
    public static boolean hasSave;
    public static boolean cheat;
    public static String version;
    public static String[] strings;
    public static int language;

    // keys
    public static int lastKey;
    public static int heldKey;
    public static int keyReleased;
    public static int keyPhase;
    public static int keySelect;
    public static int keySelectAlt;
    public static int keyBack;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int mode2;
    public static int moved;
    public static int lastRepeat;
    public static int resetCount;
    public static int pressFlag;
    public static int dragFlag;
    public static int releaseFlag;
    // one row a vendor: select, selectAlt, back, up, down, left, right
    public static int[][] keyMaps = {
        { -5, -6, -7, -1, -2, -3, -4 },
        { -20, -21, -22, -1, -6, -2, -5 },
        { -20, -21, -22, -1, -2, -3, -4 },
        { -5, 21, 22, -1, -2, -3, -4 },
        { 20, 21, 22, 1, 6, 2, 5 },
        { -5, -21, -22, -1, -2, -3, -4 },
        { -5, -7, -6, -1, -2, -3, -4 },
        { -20, -7, -6, -1, -2, -3, -4 },
        { -8, -6, -7, -1, -2, -3, -4 },
        { -26, -1, -4, -59, -60, -61, -62 }
    };

    // settings and saved values
    public static int soundSetting;
    public static int soundMode;
    public static int speedLevel;
    public static int[] speedTable = { 140, 100, 60 };
    public static int[] saveData = new int[17];
    public static int savedValue2;
    public static int savedValue4;
    public static int savedValue5;
    public static int savedValue14;
    public static int timedStarted;
    public static int movesStarted;
    public static int maxLevel;
    public static int endlessHighScore;
    public static int bestScoreMode6;
    public static int bestScoreMode9;
    public static int timedHighScore;
    public static int lastTimer;
    public static int bonusX;
    public static int bonusY;

    // geometry, set by Renderer.setup
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * The origin centres a 176 x 208 layout: a 240 x 320 screen gives 32, 56, and a smaller screen
     * gives a negative origin.
     */
    public static int originX;
    public static int originY;
    /**
     * boardX and boardY sit 8 and 12 px inside the layout origin.
     */
    public static int boardX;
    public static int boardY;
    /**
     * 256 is one 16 px cell in Logic's 1/16 px units, so a piece in column 3 rests at x 768.
     */
    public static int tileSize = 256;

    // scratch values shared by the drawing loops
    public static int index;
    public static int row;
    public static int col;
    public static int step;
    public static int value;
    public static int count;
    public static int tempValue;
    public static int itemX;
    public static int itemY;
    public static int spacing;
    public static int barWidth;

    // play
    public static int level;
    public static int score;
    public static int levelStartScore;
    /**
     * Mode 7 takes the layout at this index, wrapped modulo the number of layouts.
     */
    public static int randomPick;
    /**
     * Rows 0..10, columns 0..9. Codes are floor 0..119, wall 120..139, piece 146..160, empty field
     * 161 and exit 162.
     */
    public static int[][] grid = new int[11][10];
    /**
     * The highest piece slot in use; piece loops run over slots 1..objectCount.
     */
    public static int objectCount;
    /**
     * -1 while no piece is held, otherwise the held piece's slot.
     */
    public static int selection;
    public static int boardBusy;
    public static int redrawFlag;
    /**
     * Each cleared piece adds one; in mode 6 the clock stops once this equals targetsTotal.
     */
    public static int targetsCleared;
    /**
     * addPiece adds one for each piece it places, including refills.
     */
    public static int targetsTotal;
    public static int clearedCount;
    public static int clearTarget;
    /**
     * Mode 9 takes one off for each move that moves a piece.
     */
    public static int movesLeft;
    /**
     * The 100 move budgets that LevelData.load reads from the head of levels.txt.
     */
    public static int[] levelMoves = new int[100];
    public static int timeLeft;
    /**
     * Mode 6 gives 150 at levels 1..10 and 5 fewer for each further ten levels, never below 60;
     * mode 7 gives 120 and other modes 100.
     */
    public static int timeTotal;
    public static int elapsedSeconds;
    public static int totalSeconds;
    public static int[] timeParts = new int[3];
    /**
     * clear adds only the combo part of a score: a combo of 2 on 3 pieces scores 300 and adds 150
     * here.
     */
    public static int speedBonus;
    public static int timeBonus;
    public static int movesBonus;
    public static int tallyStep;
    public static int musicTrack;
    public static int lowTimeMusic;
    public static int bannerActive;
    public static int bannerFrame;
    public static int bounceTime;
    public static int bounceSpeed;
    public static int bouncePos;
    public static int[] leftColumn = new int[15];
    public static int[] rightColumn = new int[15];
    // the ten stage spots on the map, relative to the layout origin
    public static int[] mapX = { 34, 84, 124, 124, 84, 34, 10, 50, 100, 124 };
    public static int[] mapY = { 133, 150, 125, 90, 70, 80, 50, 30, 25, 45 };
}
