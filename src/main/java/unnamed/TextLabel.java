/*
 * Draws a single line of text, or a parsed ColorText, inside a framed widget that may be focused,
 * and scrolls it when it is wider than its text area. Setting text, bounds or icon text recomputes
 * the content size in updateLayout and whether scrolling is needed in updateScrollState.
 * handleKeys then advances the scroll offset that draw adds to the text position. All on/off
 * options live as bits in flags, and the base Widget's metrics array supplies position, size and
 * insets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget implements KeyHandler, Drawable {

	/**
	 * Bits used here: 1 scrolling back right, 2 and 4 together allow scrolling, 4 text too wide, 8
	 * wrap-around scrolling, 16 scroll only with focus, 32 frame widened sideways, 64 border mode,
	 * 128 outlined text, 512 underline, 1024, 4096 and 8192 large, medium or small icon.
	 */
	private short flags;

	private byte iconIndex = -1;

	public int textAlign;

	public int focusColor;

	public int normalColor;

	int normalFontId;

	int focusFontId;

	private AnimationFrame bgImage;

	private int bgOffsetX;

	private int bgOffsetY;

	private AnimationFrame focusImage;

	private int normalFrame;

	private int focusFrame;

	private int focusFlags;

	String text;

	private ColorText iconLabel;

	private int textWidth;

	/**
	 * Pixels the text is shifted from its start; negative values move it left.
	 */
	private int scrollOffset;

	private int scrollStep = 6;

	/**
	 * Calls to handleKeys skipped between scroll steps.
	 */
	private int scrollDelay = 3;

	private int scrollCounter;

	private int[] borderTiles;

	private boolean checked;

	public final void setFlag(int flag, boolean enable) {
		if (enable) {
			flags = ((short) (flags | flag));
		} else {
			flags = ((short) (flags & ~flag));
		}
	}

	protected final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public final void setIcon(byte index, int align) {
		iconIndex = index;
		setFlag(align, true);
	}

	public TextLabel(int[] bounds) {
		super(bounds);

		setFlag(8, false);
		// Font id -1 means plain Graphics.drawString with the widget font.
		normalFontId = -1;
		focusFontId = -1;
		
		setState(4);
	}

	/**
	 * Grows the widget to fit its content and then caps it at the maximum size, so the cap wins
	 * over oversized content.
	 */
	protected void updateLayout() {
		int contentHeight = getContentHeight();
		textWidth = getContentWidth();
		
		if (contentHeight > getHeight()) {
			setHeight(contentHeight);
		}
		if (textWidth > getWidth()) {
			setWidth(textWidth);
		}
		if (getWidth() > getMaxWidth()) {
			setWidth(getMaxWidth());
		}
		if (getHeight() > getMaxHeight()) {
			setHeight(getMaxHeight());
		}
	}

	protected int getContentHeight() {
		// Parsed icon text, when present, sets the size instead of the plain text.
		if (iconLabel != null) {
			return iconLabel.getHeight();
		}
		return font.getHeight();
	}

	protected int getContentWidth() {
		if (iconLabel != null) {
			return iconLabel.getWidth();
		}
		if (text == null) {
			return 0;
		}
		return font.stringWidth(text);
	}

	private void updateScrollState() {
		// The text area is the width metrics[4] less the insets metrics[8] and metrics[10].
		int availWidth = metrics[4] - metrics[8] - metrics[10];

		// 文本宽于可用区域时需要滚动
		if (availWidth < textWidth) {
			setFlag(4, true);
		} else {
			setFlag(4, false);
		}
		// Each new layout restarts scrolling at the left edge, moving left.
		scrollOffset = 0;
		setFlag(1, false);
	}

	public void draw() {
		Graphics g = Game.graphics;
		int[] clipRect = null;
		// clipRect is the rectangle later text and tick clips intersect with; without a widget
		// clip it is the whole screen, while drawing is first clipped to the widget bounds.
		if (hasClipRect()) {
			clipRect = getClipRect();
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		} else {
			clipRect = new int[] { 0, 0, Game.screenWidth, Game.screenHeight };
			g.setClip(metrics[6], metrics[7], metrics[4], metrics[5]);
		}

		if (isFocused()) {
			int fx = metrics[6];
			int fy = metrics[7];
			int fw = metrics[4];
			int fh = metrics[5];

			int[] focusTiles = getFocusTiles();
			// With flag 32 the frame extends outward by the tile count on each side.
			if (hasFlag(32)) {
				if (focusTiles != null) {
					fx -= focusTiles.length;
					fw += (focusTiles.length << 1);
				}
			}

			Painter.drawFrame(g, fx, fy, fw, fh, focusTiles, getSelectedFill(),
					getSelectedBorder(), bgImage, bgOffsetX, bgOffsetY);

			// The border sits inside the frame: with 3 frame tiles it moves 2 px right and is 5 px
			// narrower, and unless flag 32 is set it is also 2 px lower and 4 px shorter.
			int borderOffset = 0;
			if (frameTiles != null) {
				borderOffset = frameTiles.length - 1;
			}

			if (!hasFlag(32)) {
				fy += borderOffset;
				fh -= (borderOffset << 1);
			}
			Painter.drawBorder(g, borderTiles, fx + borderOffset, fy, fw
					- (borderOffset << 1) - 1, fh, hasFlag(64),
					true);
		} else if (frameTiles != null) {

			int bx = metrics[6];
			int by = metrics[7];
			int bw = metrics[4];
			int bh = metrics[5];

			if (hasFlag(32)) {
				bx -= frameTiles.length;
				bw += (frameTiles.length << 1);
			}

			Painter.drawFrame(g, bx, by, bw, bh, frameTiles, getFill(),
					getBorder(), bgImage, bgOffsetX, bgOffsetY);

			int borderOffset = frameTiles.length - 1;

			if (!hasFlag(32)) {
				by += borderOffset;
				bh -= (borderOffset << 1);
			}
			Painter.drawBorder(g, borderTiles, bx + borderOffset, by, bw
					- (borderOffset << 1) - 1, bh, hasFlag(64),
					false);
		}

		if (focusImage != null) {

			int fx = metrics[6];
			int fy = metrics[7];

			// Bits 1 and 8 move the anchor point to the horizontal center or right edge, and bits
			// 2 and 32 to the vertical center or bottom.
			if ((focusFlags & 1) != 0) {
				fx += (getWidth() >> 1);
			} else if ((focusFlags & 8) != 0) {
				fx += getWidth();
			}

			if ((focusFlags & 2) != 0) {
				fy += (getHeight() >> 1);
			} else if ((focusFlags & 32) != 0) {
				fy += getHeight();
			}

			int frame = isFocused() ? focusFrame : normalFrame;

			focusImage.drawAligned(g, frame, fx, fy, 0, focusFlags);
		}

		if (text != null) {

			int tx = metrics[17] + metrics[6] + metrics[8];
			int ty = metrics[18] + metrics[7] + metrics[9];
			int tw = metrics[4] - metrics[8] - metrics[10];
			int th = metrics[5] - metrics[9] - metrics[11];

			int textX = tx;
			int textY = ty;

			// Only the drawing position scrolls; textX and textY keep the unscrolled area for the
			// clip, underline and icons.
			tx += scrollOffset;

			if (iconIndex >= 0) {

				// Small and large icons reserve a 16 px column; the medium one shifts the text 24
				// px but narrows it by only 12.
				if (hasFlag(1024) || hasFlag(8192)) {

					tx += 16;
					tw -= 16;
				} else if (hasFlag(4096)) {

					tx += 24;
					tw -= 12;
				}
			}

			int align = textAlign;
			if ((align & 1) != 0) {
				tx += tw / 2;
			} else if ((align & 8) != 0) {
				tx += tw;
			}

			// Graphics.drawString rejects VCENTER, so the centered y is computed here and the
			// anchor becomes TOP. With th 20 and content height 12 the text starts 4 px down; with
			// BOTTOM it ends 16 px down.
			if ((align & 2) != 0) {
				ty += (th - getContentHeight()) / 2;
				align &= ~2;
				align |= 16;
			} else if ((align & 32) != 0) {
				ty += th - (th - getContentHeight()) / 2;
			}

			// Intersecting with the unscrolled text area cuts scrolled text at the insets.
			int[] newClip = Util.clipRect(clipRect[0], clipRect[1],
					clipRect[2], clipRect[3], textX, textY, tw, th);
			g.setClip(newClip[0], newClip[1], newClip[2], newClip[3]);

			drawContent(g, tx, ty, align);
			if (hasFlag(512)) {
				int lineColor = isFocused() ? focusColor : normalColor;
				// The underline runs along the last pixel row of the text area, one pixel in from
				// each end.
				int lineY = textY + th - 1;
				int lineStartX = textX + 1;
				int lineEndX = lineStartX + tw - 2;
				g.setColor(lineColor);
				g.drawLine(lineStartX, lineY, lineEndX, lineY);
			}

			if (iconIndex >= 0) {
				if (hasFlag(1024)) {

					if (Painter.iconLarge != null) {
						// Icons are centered in their reserved column, at textX + 8 for 16 px or
						// textX + 12 for 24 px, and vertically in the text area.
						Painter.iconLarge.drawAligned(g, iconIndex, textX + 8,
								textY + th / 2, 0, 3);
					}
				} else if (hasFlag(4096)) {
					if (Painter.iconMedium != null) {

						Painter.iconMedium.drawAligned(g, iconIndex, textX
								+ 12, textY + th / 2, 0, 3);
					}
				} else if (hasFlag(8192)) {

					if (Painter.iconSmall != null) {
						Painter.iconSmall.drawAligned(g, iconIndex, textX + 8,
								textY + th / 2, 0, 3);
					}
				}

			}

		}

		// A checked label (a check box) shows a tick inside its right edge.
		if (checked) {
			int cx = metrics[6] + metrics[4] - metrics[10] - 10;
			int cy = metrics[7] + metrics[5] / 2;
			int[] box = Util.clipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3],
					metrics[6], metrics[7], metrics[4], metrics[5]);
			g.setClip(box[0], box[1], box[2], box[3]);
			g.setColor(isFocused() ? focusColor : normalColor);
			g.drawLine(cx, cy, cx + 3, cy + 3);
			g.drawLine(cx + 3, cy + 3, cx + 8, cy - 4);
		}

		// Clip and font are reset so that drawing which follows is not cut or restyled.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setFont(Fonts.defaultFont);
	}

	protected void drawContent(Graphics g, int x, int y, int align) {
		int color = isFocused() ? focusColor : normalColor;
		if (iconLabel != null) {
			g.setColor(color);
			iconLabel.draw(g, x, y, align);
		} else {
			int fontIndex = isFocused() ? focusFontId : normalFontId;
			g.setFont(font);
			if (fontIndex != -1) {
				if (hasFlag(128)) {
					Painter.drawTextOutlined(g, fontIndex, color, text, x, y,
							align);
				} else {
					Painter.drawText(g, fontIndex, color, text, x, y, align);
				}

			} else {
				g.setColor(color);
				g.drawString(text, x, y, align);
			}
		}
	}

	public final void handleKeys() {

		// Scrolling needs flags 2 and 4; with flag 16 the label or its parent must also be
		// focused.
		if (!hasFlag(2) || !hasFlag(4)) {
			return;
		}

		if (hasFlag(16)) {
			if (!isFocused()) {
				Widget parent = getParent();
				if (parent == null || !parent.isFocused()) {
					return;
				}
			}
		}

		// With scrollDelay 3 the first three calls only count, so the offset moves on every fourth
		// call.
		if (this.scrollCounter < this.scrollDelay) {
			this.scrollCounter++;
			return;
		}

		this.scrollCounter = 0;

		// With flag 1 the text moves back right by scrollStep until the offset passes 2, then
		// turns left again.
		if (hasFlag(1)) {
			if (this.scrollOffset > 2) {
				setFlag(1, false);
			} else {
				scrollOffset += this.scrollStep;
			}
		} else {
			// minOffset is the most negative useful offset. For text 150 wide in 92 px it is -58, so
			// reversal starts once the offset drops below -60.
			int minOffset = metrics[4] - textWidth - metrics[8] - metrics[10];
			// With flag 8 the text keeps moving left and never bounces.
			if (hasFlag(8)) {
				this.scrollOffset -= this.scrollStep;
			} else {
				if (this.scrollOffset < minOffset - 2) {
					setFlag(1, true);
				} else {
					this.scrollOffset -= this.scrollStep;
				}
			}

			// Wrap-around text that has fully left restarts at the right edge: 150 px text in a 92
			// px area resets to 92 once the offset drops below -150.
			if ((this.scrollOffset + textWidth < 0) && (hasFlag(8))) {
				this.scrollOffset = metrics[4] - metrics[8] - metrics[10];
			}
		}

	}

	public final String getText() {
		return text;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setBackground(int[] tiles, AnimationFrame sprite,
			int offsetX, int offsetY) {
		// Tiles are always replaced; a null sprite keeps the earlier background image and offsets.
		this.frameTiles = tiles;

		if (sprite != null) {
			bgImage = sprite;
			bgOffsetX = offsetX;
			bgOffsetY = offsetY;
		}
	}

	public final void setFocusImage(AnimationFrame sprite, int normalFrame,
			int focusFrame, int anchor) {
		this.focusImage = sprite;
		this.focusFrame = focusFrame;
		this.normalFrame = normalFrame;
		this.focusFlags = anchor;
	}

	public final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// New bounds can change the text area, so the scroll state is recomputed and the offset
		// reset.
		updateScrollState();
	}

	public final void setTextWithColors(String text, int textColor,
			int focusTextColor, int align) {
		this.text = text;
		this.normalColor = textColor;
		this.focusColor = textColor;
		// A focusTextColor of -1 leaves the focus color equal to textColor.
		if (focusTextColor != -1) {
			this.focusColor = focusTextColor;
		}
		this.textAlign = align;
		updateLayout();
		updateScrollState();
	}

	public final void setBorderTiles(int[] tiles, boolean forSprite) {
		this.borderTiles = tiles;
		setFlag(64, forSprite);
	}

	public final void setNormalFont(int fontId) {
		normalFontId = fontId;

		// The focus font follows the normal font until set on its own, so call setFocusFont after
		// this one for a different focus font.
		if (focusFontId == -1) {
			focusFontId = normalFontId;
		}
	}

	public final void setFocusFont(int fontId) {
		focusFontId = fontId;
	}

	public final void setActive(boolean active) {
		super.setActive(active);
		if (!active) {
			// An inactive label snaps back to its unscrolled position.
			scrollOffset = 0;
		}
	}

	public final void setText(String text) {
		this.text = text;
		updateLayout();
		updateScrollState();
	}

	public final void setIconText(String text) {
		// Once set, iconLabel replaces text for measuring and in drawContent, but draw reaches
		// drawContent only while text is non-null.
		this.iconLabel = ColorText.parse(text, font);
		updateLayout();
		updateScrollState();
	}

	public Widget copy() {
		int[] bounds = getBoundsCopy();
		TextLabel newLabel = new TextLabel(bounds);
		// Base widget state is copied first, then label state, including the live scroll position
		// and counter.
		super.copyWidgetTo(newLabel);
		copyStateTo(newLabel);
		return newLabel;
	}

	/**
	 * Images, tile arrays and the icon text are shared with the target, not cloned.
	 */
	protected final void copyStateTo(TextLabel target) {
		target.textAlign = textAlign;
		target.focusColor = focusColor;
		target.normalColor = normalColor;
		target.normalFontId = normalFontId;
		target.focusFontId = focusFontId;

		target.bgImage = bgImage;
		target.bgOffsetX = bgOffsetX;
		target.bgOffsetY = bgOffsetY;
		target.focusImage = focusImage;
		target.normalFrame = normalFrame;
		target.focusFrame = focusFrame;
		target.focusFlags = focusFlags;

		target.text = text;
		target.iconIndex = iconIndex;
		target.iconLabel = iconLabel;
		target.textWidth = textWidth;
		target.scrollOffset = scrollOffset;
		target.scrollStep = scrollStep;
		target.scrollDelay = scrollDelay;
		target.scrollCounter = scrollCounter;

		target.borderTiles = borderTiles;
		target.flags = flags;
		target.checked = checked;
	}
}
