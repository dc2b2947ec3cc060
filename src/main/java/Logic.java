public final class Logic {
    public Logic(GameScreen screen) {
    }
    public static void updateTimer() {}
    public static void updatePieces() {}
    public final void updateSelection() {}
    public static void updateMatches() {}
    public static void updateDrops() {}
    public final void handleKey(int key) {}
    public static boolean isBusy() { return false; }
    public final void checkBoard() {}
    public static void refillBoard() {}
    public final void checkProgress() {}
    public final void initLevel() {}
    public final void initEndless() {}
    public static void resetBoard() {}
}
