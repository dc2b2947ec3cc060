/**
 * Mutable record of a state, a position, a count and two frame counters.
 */
public final class Board {
    public int state, x, y, count, ticks, frame;
}
