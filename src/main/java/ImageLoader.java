import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * Reads an image pack (.mgd): an int count, then for each image an int length and that many
 * PNG bytes.
 */
public final class ImageLoader {
    /**
     * Holds the raw PNG bytes between open and close; null otherwise.
     */
    private byte[][] images;

    public ImageLoader(GameCanvas canvas) {
    }

    /**
     * Returns 0 on any read error. getImage is valid only for indexes below a nonzero count, and
     * only until close.
     */
    public final int open(String path) {
        images = null;
        try {
            // A missing pack gives a null stream, so the first read throws and open returns 0.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            images = new byte[in.readInt()][];
            for (int i = 0; i < images.length; ++i) {
                images[i] = new byte[in.readInt()];
                in.readFully(images[i]);
            }
            in.close();
        }
        catch (Exception ex) {
            return 0;
        }
        return images.length;
    }

    public final Image getImage(int i) {
        return Image.createImage(images[i], 0, images[i].length);
    }

    public final void close() {
        images = null;
    }
}
