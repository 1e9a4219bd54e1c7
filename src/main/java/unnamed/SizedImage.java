/*
 * Pairs an image with a width and height packed into one int by Util.pack. sameSizeAs compares
 * only those packed ints, returns false for null, and never looks at the image, which is set or
 * loaded on its own.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SizedImage {
	public SizedImage(int width, int height) {
		packedSize = Util.pack(width, height);
	}

	public final int getWidth() {
		return Util.unpackWidth(packedSize);
	}

	public final int getHeight() {
		return Util.unpackHeight(packedSize);
	}

	private int packedSize;

	private Image image;

	public final Image getImage() {
		return this.image;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final boolean sameSizeAs(SizedImage size) {
		if (size == null) {
			return false;
		}
		if (size.packedSize == packedSize) {
			return true;
		}
		return false;
	}

	public final void loadImage(byte[] pixels, byte[] map) {
		this.image = Fonts.loadImage(pixels, map);
	}

}
