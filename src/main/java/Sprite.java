/**
 * Plain fields: tile, current and previous position, cooldown and animation frame.
 */
public final class Sprite {
    public int tile, x, y, prevX, prevY, cooldown, animFrame;
}
