package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames cut from one sheet image, read from a {@code .fr} file.
 * <p>
 * The {@code .fr} format (big-endian, as DataInputStream reads it):
 * <pre>
 *   unsigned short count                  number of frames
 *   count x { byte width; byte height;    frame size, unsigned (0..255)
 *             short x; short y }          top-left corner of the frame in the sheet
 * </pre>
 * The sheet is the PNG beside the file, {@code <base><id>.png}. Without it (blank placeholder
 * art) the frames keep their sizes and draw nothing.
 */
public class FrameSet {

	/** The frame set's id: the number in its file name. */
	protected final short id;

	/** Where the set was loaded from, e.g. "/common/". */
	protected String baseName;

	/** Frame widths and heights, unsigned bytes. */
	protected byte[] frameWidths;
	protected byte[] frameHeights;

	/** Frame positions in the sheet. */
	protected short[] frameX;
	protected short[] frameY;

	/** The sheet image, or null. */
	protected Image image;

	public FrameSet(short id) {
		this.id = id;
	}

	/** Sets the set up for the resource base + id: its name and its sheet image, when there is one. */
	public final void load(String baseName, short id) {
		this.baseName = baseName;
		this.image = ImageLoader.load(baseName + id + ".png");
	}

	/** Reads the frame table of a {@code .fr} file. */
	public final void load(DataInputStream in) throws IOException {
		int count = in.readUnsignedShort();
		frameWidths = new byte[count];
		frameHeights = new byte[count];
		frameX = new short[count];
		frameY = new short[count];
		for (int i = 0; i < count; i++) {
			frameWidths[i] = in.readByte();
			frameHeights[i] = in.readByte();
			frameX[i] = in.readShort();
			frameY[i] = in.readShort();
		}
	}

	public final int getFrameCount() {
		return frameWidths == null ? 0 : frameWidths.length;
	}

	/** Width of a frame; 0 for a frame that is not there. */
	public final int frameWidth(int frame) {
		return frame >= 0 && frame < getFrameCount() ? Util.toUnsigned(frameWidths[frame]) : 0;
	}

	/** Height of a frame; 0 for a frame that is not there. */
	public final int frameHeight(int frame) {
		return frame >= 0 && frame < getFrameCount() ? Util.toUnsigned(frameHeights[frame]) : 0;
	}

	/**
	 * Draws a frame at x, y. transform is a Sprite transform (see Fonts.styleFor); mirror flips it
	 * horizontally on top of that. anchor is a Graphics anchor (0 is TOP | LEFT; VCENTER allowed).
	 * A frame that is not there, or a set without a sheet image, draws nothing.
	 */
	public final void render(Graphics g, int x, int y, int frame, boolean mirror, int transform, int anchor) {
		int width = frameWidth(frame);
		int height = frameHeight(frame);
		if (image == null || g == null || width == 0 || height == 0) {
			return;
		}
		if (mirror) {
			transform ^= 2; // Sprite.TRANS_MIRROR
		}
		Fonts.drawRegion(g, image, frameX[frame], frameY[frame], width, height, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws a frame with a style (Fonts.styleFor) and an anchor. */
	public final void drawAligned(Graphics g, int frame, int x, int y, int style, int anchor) {
		render(g, x, y, frame, false, Fonts.styleFor((byte) style), anchor);
	}
}
