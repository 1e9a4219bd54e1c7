package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base of every element of a dialog. The geometry lives in one int array, the metrics, which the
 * subclasses read under the names bounds, metrics and layout (three names, one array):
 * <pre>
 * [0] id                      [1] command code (getCode, setCommandCode)
 * [2] [3] x, y relative to the parent        [4] [5] width, height
 * [6] [7] absolute x, y, kept by setLocation, setBounds and ContainerView.updateBounds
 * [8] [9] [10] [11] left, top, right, bottom insets
 * [12] [13] minimum width, height: the size a parent's layout gives the widget
 * [14] [15] maximum width, height; 0 or less means no cap
 * [16] state bits (INVISIBLE ... TOUCHABLE below)
 * [17] [18] drawing offset x, y, added to the absolute position when painting
 * </pre>
 * A shorter array is copied into one of full length; a full one is used as given, so a template
 * passes getBoundsCopy() to the constructor of its copy.
 */
public class Widget {

	/** Length of the metrics array. */
	public static final int METRICS = 19;

	/** State bits in metrics[16]. */
	public static final int INVISIBLE = 1;
	public static final int FOCUSED = 2;
	/** Fills its cell in a grid, or sizes a container to its children. */
	public static final int AUTO_SIZE = 4;
	/** Scrolled out of its container's inner area (or cut by the layout): neither drawn nor hit. */
	public static final int OUTSIDE = 8;
	public static final int CONTAINER = 16;
	/** Takes the focus (ContainerView.findFocusable). */
	public static final int FOCUSABLE = 32;
	/** Answers a click (ContainerView.childAt). */
	public static final int CLICKABLE = 64;
	/** Not drawn while Game.drawMode is 1 (BadgeItem). */
	public static final int DRAW_MODE_HIDDEN = 256;
	/** Answers a touch (ContainerView.findTouchable). */
	public static final int TOUCHABLE = 4096;

	/** Widths larger than any screen, returned for "no cap". */
	private static final int NO_CAP = 0x3FFF;

	/** Focus rings a widget draws when it has none of its own (Painter.drawFrame colours). */
	public static int[] defaultFocusTiles = { 0xFFCC00 };

	public final int[] bounds;
	public final int[] metrics;
	public final int[] layout;

	/** The container this widget was added to (ContainerView.addChild). */
	public ContainerView parent;

	/** Slot in a border layout: 0 top, 1 bottom, 2 left, 3 right, 4 centre; -1 none. */
	public int tag = -1;

	public Font font = Fonts.defaultFont;

	/**
	 * Rings of the normal frame, then the fill colour (-1 none) and corner cut passed with them to
	 * Painter.drawFrame; the focused frame has its own three.
	 */
	public int[] frameTiles;
	private int fill = -1;
	private int border;
	private int[] focusTiles;
	private int focusFill = -1;
	private int focusBorder;

	/** Set by a container's layout: the height of its children, and how far they scroll. */
	public int contentHeight;
	public int scrollRange;

	private int type;
	private int layer;
	private int align;
	private Object value;

	public Widget(int[] metrics) {
		int[] m = metrics;
		if (m == null || m.length < METRICS) {
			m = new int[METRICS];
			if (metrics != null) {
				System.arraycopy(metrics, 0, m, 0, metrics.length);
			}
		}
		this.bounds = m;
		this.metrics = m;
		this.layout = m;
	}

	// ---- ids and values

	public final int getId() {
		return metrics[0];
	}

	/** The command code the dialog's handler gets when this widget fires. */
	public final int getCode() {
		return metrics[1];
	}

	public final void setCommandCode(int code) {
		metrics[1] = code;
	}

	/** The object this widget stands for (an item, a player, an Integer code, ...). */
	public final Object getValue() {
		return value;
	}

	public final void setValue(Object value) {
		this.value = value;
	}

	/** Widget class: 1 badge, 2 content panel, 7 progress bar, 52 wrapped text, ... */
	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final int getLayer() {
		return layer;
	}

	public final void setLayer(int layer) {
		this.layer = layer;
	}

	/**
	 * The selectable list (ChildLink) this widget belongs to: the nearest one among its
	 * containers, or null.
	 */
	public final ChildLink getParent() {
		for (ContainerView p = parent; p != null; p = p.parent) {
			if (p instanceof ChildLink) {
				return (ChildLink) p;
			}
		}
		return null;
	}

	// ---- geometry

	/** Absolute x on the screen, as last laid out. */
	public final int getX() {
		return metrics[6];
	}

	/** Absolute y on the screen, as last laid out. */
	public final int getY() {
		return metrics[7];
	}

	public final int getWidth() {
		return metrics[4];
	}

	public final int getHeight() {
		return metrics[5];
	}

	public final void setWidth(int width) {
		metrics[4] = width;
	}

	public final void setHeight(int height) {
		metrics[5] = height;
	}

	public final void setSize(int width, int height) {
		metrics[4] = width;
		metrics[5] = height;
	}

	/** Moves the widget within its parent and refreshes its absolute position. */
	public void setLocation(int x, int y) {
		place(x, y);
	}

	public void setBounds(int x, int y, int width, int height) {
		metrics[4] = width;
		metrics[5] = height;
		place(x, y);
	}

	private void place(int x, int y) {
		metrics[2] = x;
		metrics[3] = y;
		metrics[6] = getAbsX();
		metrics[7] = getAbsY();
	}

	/** x on the screen: the parent's plus the relative x. */
	public final int getAbsX() {
		return parent == null ? metrics[2] : parent.getAbsX() + metrics[2];
	}

	public final int getAbsY() {
		return parent == null ? metrics[3] : parent.getAbsY() + metrics[3];
	}

	public final int getMinWidth() {
		return metrics[12];
	}

	public final int getMinHeight() {
		return metrics[13];
	}

	public final void setMinWidth(int width) {
		metrics[12] = width;
	}

	public final void setMinHeight(int height) {
		metrics[13] = height;
	}

	/**
	 * Makes a size the widget has worked out for itself (an auto-size container) the size its
	 * parent's layout gives it.
	 */
	public final void setExtent(int width, int height) {
		metrics[12] = width;
		metrics[13] = height;
	}

	public final int getMaxWidth() {
		return metrics[14] > 0 ? metrics[14] : NO_CAP;
	}

	public final int getMaxHeight() {
		return metrics[15] > 0 ? metrics[15] : NO_CAP;
	}

	/** The size the widget has chosen (a wrapped text's fitted size). */
	public final int getPreferredWidth() {
		return metrics[4];
	}

	public final int getPreferredHeight() {
		return metrics[5];
	}

	// ---- state

	/** Turns the given state bits on. */
	public final void setState(int bits) {
		metrics[16] |= bits;
	}

	/** True when any of the given state bits is on. */
	public final boolean hasState(int bits) {
		return (metrics[16] & bits) != 0;
	}

	private void setBit(int bit, boolean on) {
		if (on) {
			metrics[16] |= bit;
		} else {
			metrics[16] &= ~bit;
		}
	}

	public final boolean isVisible() {
		return !hasState(INVISIBLE);
	}

	public final void setVisible(boolean visible) {
		setBit(INVISIBLE, !visible);
	}

	public final boolean isOutside() {
		return hasState(OUTSIDE);
	}

	public final void setOutside(boolean outside) {
		setBit(OUTSIDE, outside);
	}

	public final boolean isAutoSize() {
		return hasState(AUTO_SIZE);
	}

	/** Shown and within its container's view, so a pointer can reach it. */
	public final boolean isTouchable() {
		return isVisible() && !isOutside();
	}

	public final boolean isFocused() {
		return hasState(FOCUSED);
	}

	/** Gives or takes the focus. */
	public void setActive(boolean active) {
		setBit(FOCUSED, active);
	}

	public final boolean isContainer() {
		return hasState(CONTAINER);
	}

	public final void setContainer(boolean container) {
		setBit(CONTAINER, container);
	}

	// ---- text placement

	/** Graphics anchor bits of the widget's text (DrawUtil.drawContent). */
	public final int getTextAlign() {
		return align;
	}

	public final void setAlign(int align) {
		this.align = align;
	}

	/** Pixels the text keeps from the aligned edges: the left inset. */
	public final int getTextOffset() {
		return metrics[8];
	}

	// ---- frames

	/**
	 * Sets both frames: rings (Painter.drawFrame colours from the outside in), fill colour (-1
	 * none) and corner cut, normal then focused. Null focused rings fall back to
	 * defaultFocusTiles.
	 */
	public final void setTiles(int[] tiles, int fill, int border, int[] focusTiles, int focusFill, int focusBorder) {
		this.frameTiles = tiles;
		this.fill = fill;
		this.border = border;
		this.focusTiles = focusTiles;
		this.focusFill = focusFill;
		this.focusBorder = focusBorder;
	}

	public final int getFill() {
		return fill;
	}

	public final int getBorder() {
		return border;
	}

	public final int[] getFocusTiles() {
		return focusTiles != null ? focusTiles : defaultFocusTiles;
	}

	public final int getSelectedFill() {
		return focusFill;
	}

	public final int getSelectedBorder() {
		return focusBorder;
	}

	// ---- clip

	/** A widget inside a scrolling container is clipped to that container's inner area. */
	public final boolean hasClipRect() {
		return parent != null && (parent.overflowing || parent.hasClipRect());
	}

	/**
	 * {x, y, width, height} on the screen: the widget's box cut by the inner areas of the
	 * containers above it.
	 */
	public final int[] getClipRect() {
		int[] clip = { metrics[6], metrics[7], metrics[4], metrics[5] };
		for (ContainerView p = parent; p != null; p = p.parent) {
			int[] m = p.bounds;
			clip = Util.clipRect(clip[0], clip[1], clip[2], clip[3], m[6] + m[8], m[7] + m[9],
					m[4] - m[8] - m[10], m[5] - m[9] - m[11]);
		}
		return clip;
	}

	// ---- copies

	/** A fresh copy of the metrics array, for the constructor of a copy. */
	public final int[] getBoundsCopy() {
		return Util.copyArray(metrics);
	}

	/** A copy of this widget, not yet added to any container. */
	public Widget copy() {
		Widget copy = new Widget(getBoundsCopy());
		copyWidgetTo(copy);
		return copy;
	}

	/** Copies what Widget holds besides the metrics (which the copy's constructor took). */
	protected final void copyWidgetTo(Widget copy) {
		copy.tag = tag;
		copy.font = font;
		copy.setTiles(frameTiles, fill, border, focusTiles, focusFill, focusBorder);
		copy.contentHeight = contentHeight;
		copy.scrollRange = scrollRange;
		copy.type = type;
		copy.layer = layer;
		copy.align = align;
		copy.value = value;
	}
}
