import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music. running says whether music plays: playMusic starts the new Player only while it is
 * set. Media errors are caught, so a phone without sound plays on silently.
 */
public final class GameEngine {

    public Player player;
    public boolean running;

    /**
     * This sets the flag and nothing else.
     */
    public final void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * The current Player is closed first. A looped track repeats without end (loop count -1).
     */
    public final void playMusic(String name, boolean loop) {
        release();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            if (loop) {
                player.setLoopCount(-1);
            }
            if (running) {
                player.start();
            }
        } catch (Exception exception) {
        }
    }

    public final void setMusicEnabled(boolean enabled) {
        running = enabled;
        try {
            if (player != null) {
                if (enabled) {
                    player.start();
                } else {
                    player.stop();
                }
            }
        } catch (Exception exception) {
        }
    }

    public final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
