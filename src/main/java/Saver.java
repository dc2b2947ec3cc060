/*
 * Plays one MIDI resource at a time through an MMAPI Player. play calls stop first, so any earlier
 * player is closed. It then opens /snd/<track>.mid and starts it, with a loop count of -1 for
 * endless looping. stop zeroes track and closes the player; suspend only pauses it and keeps
 * player and track.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: plays /snd/<track>.mid.
 */
public final class Saver {
    // the track now playing, 0 when stopped
    public int track;
    private Player player;

    public final void play(int track, boolean loop) {
        stop();
        // Set after stop, because stop resets track to 0.
        this.track = track;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + track + ".mid"), "audio/midi");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        }
        catch (Exception ex) {}
    }

    public final void stop() {
        track = 0;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // the game is hidden: the player pauses
    public final void suspend() {
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception ex) {}
        }
    }
}
