/*
 * Holds one Image; release clears the reference so it can be collected.
 */
import javax.microedition.lcdui.Image;

public final class SpriteImage {
    public Image image;

    public final void release() {
        image = null;
    }
}
