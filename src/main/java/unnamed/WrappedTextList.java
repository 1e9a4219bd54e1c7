/*
 * Shows a block of text wrapped to the widget's width, moved either row by row through an attached
 * scroll bar or page by page with a page-number child whose id is 997. Every change of text or
 * size goes through relayout, which calls layoutText one or more times: layoutText wraps the text,
 * shrinks or clamps the height and, when the content is taller than the view, records page heights
 * in pageBreaks. scrollOffset is shared by the scroll, page and autoscroll paths and shifts where
 * paintContent starts drawing. Each handleKeys call handles page keys, the alternative-text timer
 * and autoscroll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextList extends SelectableItem implements KeyHandler {
	private int textColor;

	public int underlineColor = -1;

	public int pageIndex;

	public int pageCount;

	private Vector pageBreaks; // height of each full page

	private int lineHeight;

	public int spacing;

	private ColorText[] lines;

	private String text;

	/**
	 * Shown in place of text while non-empty; cleared by setText or when delayTimer runs out.
	 */
	private String altText;

	private int delayTimer;

	private boolean autoScroll;

	private int contentHeight;

	/**
	 * Height available for rows: layout[5] minus scrollBase and both vertical insets, layout[9]
	 * and layout[11].
	 */
	private int viewHeight;

	/**
	 * How far the content can scroll, contentHeight minus viewHeight; this is the limit for
	 * scrollTo and the scroll bar's maxOffset.
	 */
	private int overflow;

	/**
	 * Vertical shift added to the drawing start. It is zero or negative after scrolling or paging;
	 * autoscroll can make it positive so the text enters from below.
	 */
	private int scrollOffset;

	private int alignment;

	/**
	 * While true, paintContent also draws rows cut by the view edges.
	 */
	private boolean scrolling = false;

	private int scrollBase; // height reserved for the page indicator

	private int scrollTick;

	/**
	 * Row height starts as the font height, and the minimum height is raised to it so that at
	 * least one row fits.
	 */
	public WrappedTextList(int[] params) {
		super(params);
		this.scrollTick = 0;
		this.setType(52);
		this.lineHeight = this.font.getHeight();
		if (this.lineHeight > this.getMinHeight()) {
			this.setMinHeight(this.lineHeight);
		}

		this.autoScroll = false;
		this.setCollapsed(true);
	}

	/**
	 * Rebuilds wrapping, height and paging from scratch. reservedWidth is extra right margin that
	 * relayout passes for a scroll bar; the larger of it and layout[10] is used.
	 */
	private void layoutText(int reservedWidth) {
		this.pageIndex = 0;
		this.pageCount = 1;
		this.overflowing = false;
		this.scrollOffset = 0;
		this.contentHeight = 0;
		this.overflow = 0;
		this.scrolling = false;

		if (this.getWidth() < this.getMinWidth()) {
			this.setWidth(this.getMinWidth());
		}
		else if (this.getWidth() > this.getMaxWidth()) {
			this.setWidth(this.getMaxWidth());
		}

		if (this.getHeight() < this.getMinHeight()) {
			this.setHeight(this.getMinHeight());
		}
		else if (this.getHeight() > this.getMaxHeight()) {
			this.setHeight(this.getMaxHeight());
		}

		int rightPadding;
		if ((rightPadding = this.layout[10]) < reservedWidth) {
			rightPadding = reservedWidth;
		}

		String shown = !Util.isEmpty(this.altText) ? this.altText : this.text;
		int wrapWidth = this.layout[4] - this.layout[8] - rightPadding;
		this.lines = ColorText.wrap(shown, this.font, wrapWidth);
		boolean hasText = false;
		if (!Util.isEmpty(shown)) {
			hasText = true;
		}

		if (hasText) {
			int step = this.minRowHeight();

			int count = this.lines == null ? 0 : this.lines.length;

			int total = 0;

			for (int line = 0; line < count; ++line) {
				total += this.getLineHeight(line, step);
			}

			this.contentHeight = total;
			int fitted;
			// Shrinks the widget to the content plus its vertical insets but never grows it here;
			// the next check restores the minimum height.
			if ((fitted = this.contentHeight + this.layout[9] + this.layout[11]) < this.getHeight()) {
				this.setHeight(fitted);
			}

			if (this.getHeight() < this.getMinHeight()) {
				this.setHeight(this.getMinHeight());
			}
		}

		this.viewHeight = this.layout[5] - this.scrollBase - this.layout[9] - this.layout[11];
		if (this.contentHeight > this.viewHeight) {
			this.overflowing = true;
			int step = this.minRowHeight();
			int limit = this.viewHeight;
			// visible becomes the total height of the whole rows that fit, so no row is left half
			// shown: rows of 20 in a 50 view give 40.
			int visible = limit;
			if (this.lines != null) {
				int sum = 0;

				for (int line = 0; line < this.lines.length; ++line) {
					int height = this.getLineHeight(line, step);
					if (sum + height > limit) {
						visible = sum;
						break;
					}

					sum += height;
				}
			}

			int newHeight;
			if ((newHeight = visible + this.scrollBase + this.layout[9] + this.layout[11]) < this.getMinHeight()) {
				newHeight = this.getMinHeight();
			}
			else if (newHeight > this.getMaxHeight()) {
				newHeight = this.getMaxHeight();
			}

			this.setHeight(newHeight);
			this.viewHeight = this.layout[5] - this.scrollBase - this.layout[9] - this.layout[11];
			this.overflow = this.contentHeight - this.viewHeight;
			step = this.minRowHeight();
			this.pageCount = 1;
			this.pageBreaks = new Vector();
			if (this.lines != null) {
				int pageHeight = 0;

				// Each row that would overflow the current page closes it and starts the next one.
				// Five rows of 20 in a 40 view record breaks of 40 and 40, with a last page of 20,
				// so pageCount is 3.
				for (int line = 0; line < this.lines.length; ++line) {
					int height = this.getLineHeight(line, step);
					if (pageHeight + height > this.viewHeight) {
						this.pageCount++;
						this.pageBreaks.addElement(new Integer(pageHeight));
						pageHeight = height;
					}
					else {
						pageHeight += height;
					}
				}
			}
		}

		// Autoscroll starts the text 5 pixels below the top, and handleKeys moves it up from
		// there.
		if (this.autoScroll && this.overflowing) {
			this.scrolling = true;
			this.scrollOffset = 5;
		}
	}

	public final void pinPageIndicator() {
		Widget child;
		if ((child = this.findChildById(997)) != null) {
			// Sets the child's layout[3] to this height minus layout[11] and the child's height,
			// for example 100 - 4 - 16 = 80.
			child.layout[3] = this.getHeight() - this.layout[11] - child.getHeight();
		}

	}

	private void relayout() {
		// Cleared first so the first pass measures the view without the page indicator.
		scrollBase = 0;
		layoutText(0);
		if (scrollBar != null) {
			if (overflowing) {
				// Second pass, which keeps the scroll bar's width free so wrapped rows do not run
				// beneath it.
				layoutText(scrollBar.getMinWidth() - scrollBar.layout[17]);
			}

			scrollBar.reset();
			scrollBar.maxOffset = overflow;
			scrollBar.pageLength = viewHeight;
		}
		else {
			Widget child;
			// Without a scroll bar, child 997 is shown only when the text overflows; its height
			// then becomes scrollBase and the text is laid out again, so pages are measured in the
			// smaller view.
			if ((child = this.findChildById(997)) != null) {
				child.setVisible(false);
				if (overflowing) {
					child.setVisible(true);
					scrollBase = child.getHeight();
					layoutText(0);
				}

				this.showPageNumber();
			}
		}

	}

	private void showPageNumber() {
		Widget child;
		if ((child = this.findChildById(997)) == null) {
			return;
		}
		else if (child instanceof TextLabel) {
			((TextLabel) child).setText(pageIndex + 1 + "/" + pageCount);
		}

	}

	private int minRowHeight() {
		return this.lineHeight + this.spacing;
	}

	public final void scrollUp() {
		this.scrollTo(this.minRowHeight(), true);
		if (this.scrollBar != null) {
			this.scrollBar.offset = -this.scrollOffset;
		}

	}

	public final void scrollDown() {
		this.scrollTo(this.minRowHeight(), false);
		if (this.scrollBar != null) {
			this.scrollBar.offset = -this.scrollOffset;
		}

	}

	public final void nextPage() {
		++this.pageIndex;
		if (this.pageIndex >= this.pageCount) {
			this.pageIndex = 0;
		}

		// Negative, because scrollOffset moves the text up by the summed heights of the earlier
		// pages.
		this.scrollOffset = -this.getPageOffset();
		if (this.scrollBar != null) {
			this.scrollBar.offset = -this.scrollOffset;
		}

		this.showPageNumber();
	}

	public final void prevPage() {
		--this.pageIndex;
		if (this.pageIndex < 0) {
			this.pageIndex = this.pageCount - 1;
		}

		this.scrollOffset = -this.getPageOffset();
		if (this.scrollBar != null) {
			this.scrollBar.offset = -this.scrollOffset;
		}

		this.showPageNumber();
	}

	/**
	 * When the move would leave 0..maxOffset, dy is reduced to the distance actually applied, so
	 * scrollOffset stays equal to -offset. Setting scrolling also lets rows cut by the view
	 * edges be drawn.
	 */
	public final void onScroll(int dx, int dy) {
		if (!this.overflowing) {
			return;
		}
		else if (this.scrollBar == null) {
			return;
		}
		else {
			this.scrolling = true;
			if (this.scrollBar.offset - dy <= this.scrollBar.maxOffset) {
				int previous = this.scrollBar.offset;
				this.scrollBar.offset -= dy;
				if (this.scrollBar.offset < 0) {
					this.scrollBar.offset = 0;
					dy = previous;
				}
			}
			else {
				// Moves to the limit and passes on only the distance actually applied: with offset
				// 10, maxOffset 50 and dy -60, dy becomes -40.
				dy = this.scrollBar.offset - this.scrollBar.maxOffset;
				this.scrollBar.offset = this.scrollBar.maxOffset;
			}

			this.scrollOffset += dy;
		}
	}

	/**
	 * Show, hide, enter and exit map to scrollUp, scrollDown, prevPage and nextPage in that order.
	 */
	public final void onShow() {
		this.scrollUp();
	}

	public final void onHide() {
		this.scrollDown();
	}

	public final void onEnter() {
		this.prevPage();
	}

	public final void onExit() {
		this.nextPage();
	}

	public final void paintContent(Graphics g) {
		if (this.lines == null) {
			return;
		}

		// Uses layout[10] as the right margin, even though the text may have been wrapped with a
		// wider reserved margin.
		int width = this.layout[4] - this.layout[8] - this.layout[10];
		int top = this.layout[18] + this.layout[7] + this.layout[9];
		int step = this.minRowHeight();
		int left = this.layout[17] + this.layout[6] + this.layout[8];
		g.setFont(this.font);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int bottom = top + this.viewHeight;
		g.clipRect(left, top, width, this.viewHeight);

		int line = 0;
		for (int y = top + this.scrollOffset; y < bottom && line < this.lines.length; line++) {
			int rowHeight;
			ColorText row;
			if ((row = this.lines[line]) == null) {
				rowHeight = 0;
			}
			else {
				rowHeight = step;
				if (row.getHeight() > rowHeight) {
					rowHeight = row.getHeight();
				}

				// rows cut by the view edges are only drawn while scrolling
				if (y + rowHeight > top && (this.scrolling || y >= top && y + rowHeight <= bottom)) {
					int textX = left;
					int textY = y;
					int anchor;
					// The bits follow the Graphics anchor values: HCENTER 1, VCENTER 2, RIGHT 8,
					// TOP 16, BOTTOM 32.
					if (((anchor = this.alignment) & 1) != 0) {
						textX += width / 2;
					}
					else if ((anchor & 8) != 0) {
						textX += width;
					}

					// VCENTER is replaced by TOP, and the centring is done here instead: for a
					// 20-pixel row and 14-pixel text, textY moves down 3.
					if ((anchor & 2) != 0) {
						anchor = (anchor & -3) | 16;
						textY += (rowHeight - row.getHeight()) / 2;
					}
					else if ((anchor & 32) != 0) {
						// With BOTTOM and the same numbers, textY moves down 17, so the text's
						// bottom sits 3 pixels above the row's end.
						textY += rowHeight - (rowHeight - row.getHeight()) / 2;
					}

					g.setColor(this.textColor);
					row.draw(g, textX, textY, anchor);
					if (this.underlineColor != -1) {
						g.setColor(this.underlineColor);
						g.drawLine(left, y + rowHeight, left + width, y + rowHeight);
					}
				}
			}

			y += rowHeight;
		}

		// Restores the default font and the clip saved above, so later painting is not confined to
		// this view.
		g.setFont(Fonts.defaultFont);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setStyle(int[] params, AnimationFrame frame, int value) {
		super.setFrameTiles(params, frame, value, value);
	}

	public final void setBounds(int x, int y, int width, int height) {
		int oldHeight = this.getHeight();
		int oldWidth = this.getWidth();
		super.setBounds(x, y, width, height);
		// A change of width or height wraps the text again.
		if (oldHeight != this.getHeight() || oldWidth != this.getWidth()) {
			this.relayout();
		}

	}

	public final void setContent(String text, int color, int alignment, boolean autoScroll) {
		this.autoScroll = autoScroll;
		this.textColor = color;
		this.alignment = alignment;
		this.setText(text);
	}

	public final void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
		this.altText = null;
		this.delayTimer = 0;
		this.relayout();
	}

	/**
	 * Shows altText for the next 20 handleKeys calls, then the main text returns.
	 */
	public final void setAltText(String altText) {
		this.altText = altText;
		this.delayTimer = 20;
		this.relayout();
	}

	/**
	 * A delay of zero or less stops the countdown, and any alternative text then stays shown.
	 */
	public final void resetDelay(int delay) {
		this.delayTimer = delay;
	}

	/**
	 * The lines array and the pageBreaks vector are shared with the copy, not duplicated. altText,
	 * delayTimer, scrollBase and scrollTick are not set here, so they keep what the constructor
	 * left.
	 */
	public final Widget copy() {
		int[] params = this.getBoundsCopy();
		WrappedTextList copy = new WrappedTextList(params);
		super.copyWidgetTo(copy);
		super.copyInto(copy);
		super.copyTo(copy);
		copy.textColor = this.textColor;
		copy.underlineColor = this.underlineColor;
		copy.pageIndex = this.pageIndex;
		copy.lineHeight = this.lineHeight;
		copy.spacing = this.spacing;
		copy.text = this.text;
		copy.pageCount = this.pageCount;
		copy.autoScroll = this.autoScroll;
		copy.viewHeight = this.viewHeight;
		copy.contentHeight = this.contentHeight;
		copy.overflow = this.overflow;
		copy.scrollOffset = this.scrollOffset;
		copy.lines = this.lines;
		copy.pageBreaks = this.pageBreaks;
		copy.scrolling = this.scrolling;
		copy.alignment = this.alignment;
		return copy;
	}

	public final void handleKeys() {
		// while it has the focus (a text longer than its room, Dialog), up and down turn its pages; a key at its
		// first or last page moves the focus on
		int key = ChildLink.direction(Game.pressedKey);
		if (this.isFocused() && this.overflowing) {
			if (key == Canvas.UP && this.pageIndex > 0) {
				this.prevPage();
				Game.pressedKey = 0;
			}
			else if (key == Canvas.DOWN && this.pageIndex < this.pageCount - 1) {
				this.nextPage();
				Game.pressedKey = 0;
			}
		}
		// The countdown started by setAltText ends by dropping altText and laying out the main
		// text again.
		if (this.delayTimer > 0) {
			--this.delayTimer;
			if (this.delayTimer <= 0) {
				this.altText = null;
				this.relayout();
				return;
			}
		}

		if (!this.overflowing) {
			return;
		}
		else if (!this.autoScroll) {
			return;
		}
		else {
			++this.scrollTick;
			// Wrapping at 100, an even number, keeps the move every second call steady.
			if (this.scrollTick == 100) {
				this.scrollTick = 0;
			}

			if (this.scrollTick % 2 == 0) {
				--this.scrollOffset;
			}

			// Once the last row has passed the top, the text restarts from the bottom edge of the
			// view.
			if (this.scrollOffset < -this.contentHeight) {
				this.scrollOffset = this.viewHeight;
			}

		}
	}

	/**
	 * Sums the breaks of the pages before pageIndex: with breaks 40 and 40, page 2 starts 80
	 * pixels down.
	 */
	private int getPageOffset() {
		if (this.pageBreaks == null) {
			return 0;
		}
		else {
			int offset = 0;

			for (int page = 0; page < this.pageIndex && page < this.pageBreaks.size(); ++page) {
				offset += ((Integer) this.pageBreaks.elementAt(page)).intValue();
			}

			return offset;
		}
	}

	/**
	 * Gives 0 for missing lines, an index out of range or a null row; otherwise the row height,
	 * raised to at least minHeight.
	 */
	private int getLineHeight(int index, int minHeight) {
		if (this.lines == null) {
			return 0;
		}
		else if (index >= 0 && index < this.lines.length) {
			ColorText row;
			if ((row = this.lines[index]) == null) {
				return 0;
			}
			else {
				int height;
				if ((height = row.getHeight()) < minHeight) {
					height = minHeight;
				}

				return height;
			}
		}
		else {
			return 0;
		}
	}

	/**
	 * Finds the first row whose bottom is below the current offset. Going up, it aligns to that
	 * row's top, or moves up by the previous row's height if already aligned. Going down, it moves
	 * to that row's bottom. With 20-pixel rows at offset 30, up gives 20 and down gives 40; from
	 * offset 40, up gives 20.
	 */
	private final void scrollTo(int step, boolean up) {
		if (this.lines == null) {
			return;
		}
		else {
			int offset = -this.scrollOffset;
			int bottom = 0;

			int height;
			for (int line = 0; line < this.lines.length; ++line) {
				height = this.getLineHeight(line, step);
				if ((bottom += height) - offset > 0) {
					if (up) {
						if (bottom - offset == height) {
							// For the first row this adds 0, because getLineHeight(-1) returns 0,
							// so offset 0 stays at 0.
							offset -= this.getLineHeight(line - 1, step);
						}
						else {
							offset -= height - (bottom - offset);
						}

						if (offset < 0) {
							offset = 0;
						}
					}
					else {
						offset += bottom - offset;
						if (offset > this.overflow) {
							offset = this.overflow;
						}
					}
					break;
				}
			}

			this.scrollOffset = -offset;
		}
	}
}
