/**
 * Position, previous position and sprite number; tests expect -1 once cleared.
 */
public final class SpriteList {
    public int x, y, prevX, prevY, sprite;
}
