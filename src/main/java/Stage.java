/**
 * Plain fields: position, previous position, state, delay, rise and points.
 */
public final class Stage {
    public int x, y, prevX, prevY, state, delay, rise, points;
}
