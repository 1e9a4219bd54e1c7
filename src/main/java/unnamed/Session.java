package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The background of a screen: its mode (1 to 5 pick the tune of a dungeon), announced with a
 * short tone when sound is on.
 */
public final class Session {

    public static byte mode;

    private Session() {
    }

    public static void setMode(byte mode) {
        Session.mode = mode;
        if (!GameState.soundEnabled || mode <= 0) {
            return;
        }
        try {
            // a note per mode, from middle C up by thirds
            Manager.playTone(60 + (mode - 1) * 4, 200, 60);
        } catch (MediaException e) {
            // no sound on this device
        } catch (RuntimeException e) {
            // no sound on this device
        }
    }
}
