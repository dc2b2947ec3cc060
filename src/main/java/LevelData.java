public final class LevelData {
    public static void load() {
    }
}
