package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A slot that shows one thing (BadgeItem): draw() clips to the slot and draws its frame, the
 * focused one while it has the focus; a subclass draws its content over it and puts the clip back
 * to the whole screen.
 */
public class ItemWidget extends Widget implements Drawable {

	public ItemWidget(int[] metrics) {
		super(metrics);
	}

	public void draw() {
		Graphics g = Game.graphics;
		if (hasClipRect()) {
			int[] clip = getClipRect();
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		} else {
			g.setClip(metrics[6], metrics[7], metrics[4], metrics[5]);
		}
		int x = metrics[17] + metrics[6];
		int y = metrics[18] + metrics[7];
		if (isFocused()) {
			Painter.drawFrame(g, x, y, metrics[4], metrics[5], getFocusTiles(), getSelectedFill(), getSelectedBorder(), null, -1, -1);
		} else if (frameTiles != null) {
			Painter.drawFrame(g, x, y, metrics[4], metrics[5], frameTiles, getFill(), getBorder(), null, -1, -1);
		}
	}

	public Widget copy() {
		ItemWidget copy = new ItemWidget(getBoundsCopy());
		copyWidgetTo(copy);
		return copy;
	}
}
