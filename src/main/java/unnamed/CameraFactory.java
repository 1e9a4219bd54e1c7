package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Probes the device's camera for the photo album: a camera form when the device can capture
 * video ("capture://video", opened through the connector), null when it can't; takePicture
 * reads a picture from it.
 */
public final class CameraFactory {

    private CameraFactory() {
    }

    public static Camera getCamera() {
        if (!"true".equals(System.getProperty("supports.video.capture"))) {
            return null;
        }
        try {
            Connector.open(LOCATOR).close();
        } catch (Exception e) {
            return null;
        }
        return Camera.create();
    }

    private static final String LOCATOR = "capture://video";

    /** A picture taken by the camera (its image file's bytes), or null when it gives none. */
    public static byte[] takePicture() {
        InputStream in = null;
        try {
            in = Connector.openInputStream(LOCATOR);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.size() == 0 ? null : out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
