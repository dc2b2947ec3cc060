/**
 * Mutable record of a state, a timer and a position.
 */
public final class HudItem {
    public int state, timer, x, y;
}
