/**
 * Mutable record of a position, a speed and a sprite number.
 */
public final class Cell {
    public int x, y, speed, sprite;
}
