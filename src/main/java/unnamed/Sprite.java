/*
 * Draws the current animation step of a Cell model, or in attachment mode only moves the model's
 * overlay and shadow cells. frameData maps currentFrame to an entry of model.frames, whose
 * parallel arrays give each part's index, frame, flip and offset. A missing model, frame list,
 * step, frame or part list makes paint return without drawing anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 渲染精灵动画的当前帧
public final class Sprite {
	Cell model = null;

	int frame = -1;

	int index = -1;
	byte[] frameData = null;

	byte[] frameOrder;

	byte[] pixelMap = null;

	byte[] paletteMap = null;

	int offsetX = 0;
	int offsetY = 0;

	public byte flipMode = -1;

	public short currentFrame;

	public short frameTimer;

	/**
	 * Resets the step, timer and offsets but keeps the model and frame data.
	 */
	public final void reset() {
		this.currentFrame = 0;
		this.frameTimer = 0;

		this.offsetX = 0;
		this.offsetY = 0;
	}

	public final int getIndex() {
		return this.index;
	}

	public final void paint(Graphics g, int x, int y, boolean isLeftFacing, boolean placeAttachments) {
		if (model == null) {
			return;
		}

		CompositeFrame[] frames;
		CompositeFrame frame;
		SpritePart[] cellParts;
		int cx, cy;
		if ((frames = model.frames) == null) {
			return;
		}

		if (this.frameData == null) {
			return;
		}

		// An out-of-range step draws nothing instead of throwing.
		if (currentFrame < 0 || this.currentFrame >= frameData.length) {
			return;
		}

		int frameIndex = Util.toUnsigned(frameData[currentFrame]);

		frame = frames[frameIndex];
		if (frame == null) {
			return;
		}

		cx = x;
		cy = y;

		// Facing left mirrors the horizontal offsets, both the sprite's own and each part's, by
		// subtracting them instead of adding.
		if (isLeftFacing) {
			cx -= offsetX;
		} else {
			cx += offsetX;
		}
		cy += offsetY;

		if (placeAttachments) {
			// 只移动附着层到第一个类型为 6xxx 的部件位置，不绘制
			Cell model = this.model;
			if ((cellParts = model.parts) == null) {
				return;
			}
			if (frame.partIndexes == null) {

				return;
			}

			Cell overlay = model.overlay;
			Cell shadow = model.shadow;

			for (int i = 0; i < frame.partIndexes.length; i++) {
				SpritePart part = cellParts[frame.partIndexes[i]];
				// Integer division picks part types 6000 to 6999; only the first such part
				// positions both cells, and nothing is drawn in this mode.
				if (part != null && part.getType() / 1000 == 6) {

					int adjX;
					if (isLeftFacing) {
						adjX = cx - frame.offsetX[i];
					} else {
						adjX = cx + frame.offsetX[i];
					}
					int adjY = cy + frame.offsetY[i];
					if (overlay != null) {
						overlay.setPosition(adjX, adjY);
					}
					if (shadow != null) {
						shadow.setPosition(adjX, adjY);
					}
					return;
				}

			}
			return;
		}

		byte partFrame;
		byte flip;
		SpritePart part;
		Cell model = this.model;

		if ((cellParts = model.parts) == null) {
			return;
		}

		if (frame.partIndexes == null) {
			return;
		}

		for (int i = 0; i < frame.partIndexes.length; i++) {
			int adjX;
			part = cellParts[frame.partIndexes[i]];
			// A null part is skipped so the remaining parts still draw.
			if (part == null) {
				continue;
			}

			partFrame = frame.partFrames[i];
			flip = frame.flipModes[i];

			if (isLeftFacing) {
				adjX = cx - frame.offsetX[i];
			} else {
				adjX = cx + frame.offsetX[i];
			}

			part.draw(g, partFrame, adjX, cy + frame.offsetY[i], isLeftFacing, flip, 3);
		}
	}
}
