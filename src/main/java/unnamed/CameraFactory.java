package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Probes the device's camera for the photo album: a camera form when the device can capture
 * video (MMAPI "capture://video"), null when it can't.
 */
public final class CameraFactory {

    private CameraFactory() {
    }

    public static Camera getCamera() {
        if (!"true".equals(System.getProperty("supports.video.capture"))) {
            return null;
        }
        try {
            Player player = Manager.createPlayer("capture://video");
            player.close();
        } catch (Exception e) {
            return null;
        }
        return Camera.create();
    }
}
