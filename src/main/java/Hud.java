/**
 * Panels drawn with Renderer's rectangles.
 */
public final class Hud {
    /**
     * Drawing goes to Renderer.graphics, so a panel lands in the background while that is being
     * built.
     */
    public Hud(GameCanvas canvas) {
    }

    // a bevelled w x h panel centred on the screen, moved dy down
    public final void drawHudFrame(int w, int h, int dy) {
        // Centring example: on a 240 wide screen, a 100 wide panel starts at x = 70.
        drawBevel((GameState.screenWidth - w) / 2, (GameState.screenHeight - h) / 2 + dy, w, h, 0x06327C);
    }

    // the lighter inner field of a panel
    public final void drawHudBar(int w, int h, int dy) {
        int x = (GameState.screenWidth - w) / 2;
        int y = (GameState.screenHeight - h) / 2 + dy;
        Renderer.setColor(0, 98, 166);
        // Corners are inclusive, so this fills exactly w by h.
        Renderer.fillRect(x, y, x + w - 1, y + h - 1);
    }

    // a w x h panel centred across, moved dx, its top at originY + top
    public final void drawFramedPanel(int w, int h, int dx, int top) {
        drawBevel((GameState.screenWidth - w) / 2 + dx, GameState.originY + top, w, h, 0x007CD2);
    }

    /**
     * The light fill shows as a 2 px border around the rgb fill, which is w - 4 by h - 4; w and h
     * must exceed 4 for the inner fill to show.
     */
    private static void drawBevel(int x, int y, int w, int h, int rgb) {
        Renderer.setColor(147, 205, 233);
        Renderer.fillRect(x, y, x + w - 1, y + h - 1);
        Renderer.setColor(rgb);
        Renderer.fillRect(x + 2, y + 2, x + w - 3, y + h - 3);
    }
}
