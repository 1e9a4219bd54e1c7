package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images of the program's jar.
 */
public final class ImageLoader {

	private ImageLoader() {
	}

	/** The image at a resource path such as "/common/ok.png", or null when it is missing or broken. */
	public static Image load(String path) {
		InputStream in = Fonts.getResourceStream(path);
		if (in == null) {
			return null;
		}
		try {
			return Image.createImage(in);
		} catch (Exception e) {
			return null;
		} finally {
			Util.close(in);
		}
	}

	/** Draws an image at an anchor (0 is TOP | LEFT); a null image draws nothing. */
	public static void draw(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}
}
