/*
 * Records MicroEmulator messages, wraps the menu cursor two presses up to item 5 and sends select
 * straight to the canvas. The test passes once a message carries the games URL and the current
 * MIDlet is no longer Ushuffle.
 */
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void asksThePlatformForTheUrlThenEnds() throws Exception {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.toMainMenu();
        Phone.press(Phone.UP, Phone.UP);
        Phone.between(() -> GameCanvas.gameScreen.canvas.keyPressed(Phone.SELECT));
        Phone.waitUntil(() -> messages.toString().contains("http://localhost/games"));
        // the MIDlet is gone: MicroEmulator shows its launcher
        Phone.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Ushuffle));
    }
}
