package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A list whose children can be selected one at a time: a menu, a tab bar, an item grid. The
 * selected child is focused (setActive) and scrolled into view. While the list itself has the
 * focus it follows the keys: up and down (left and right in a horizontal list) move the
 * selection, once a frame from ContainerView.validateTree, and the key is used up.
 * <p>
 * selected, target, widget, value and owner are one thing, the selected child, under the names its
 * callers use; selectedIndex and index are its index (-1 none). Change them through select,
 * setWidget, reset or remove, which keep the names in step.
 */
public final class ChildLink extends SelectableItem implements KeyHandler {

	public Widget selected;
	public Widget target;
	public Widget widget;
	public Widget value;
	public Widget owner;

	public int selectedIndex = -1;
	public int index = -1;

	/** Rows in use, from the first child, as getCount last found them. */
	public int count;

	/** The rows setChildCount allows; -1 means all children. */
	private int limit = -1;

	/** The row a reset goes back to (handleTroopCommand, 13626); 0 unless set. */
	public int resetIndex;

	public ChildLink(int[] bounds) {
		super(bounds);
	}

	/** The number of rows in use: all children, or fewer after setChildCount. */
	public final int getCount() {
		int size = childCount();
		count = limit >= 0 && limit < size ? limit : size;
		return count;
	}

	/** Uses only the first rows of the list; -1 uses all. */
	public final void setChildCount(int rows) {
		limit = rows;
		getCount();
	}

	/**
	 * Selects the child at i, or nothing when i is out of range. The previous child loses the
	 * focus, and the list scrolls so the new one is in view.
	 */
	public final void select(int i) {
		Widget previous = selected;
		Widget next = i >= 0 && i < getCount() ? getChild(i) : null;
		setSelection(next, next == null ? -1 : i);
		if (previous != null && previous != next) {
			previous.setActive(false);
		}
		if (next != null) {
			next.setActive(true);
			adjustScroll(previous == null ? getChild(0) : previous, next);
		}
	}

	/** Selects a child (or, for a widget that is not one, just points at it); null clears. */
	public final void setWidget(Widget child) {
		int i = indexOf(child);
		if (i >= 0) {
			select(i);
		} else {
			if (selected != null) {
				selected.setActive(false);
			}
			setSelection(child, -1);
		}
	}

	/** Scrolls back to the top and selects the child at i. */
	public final void reset(int i) {
		if (scrollBar != null && scrollBar.offset > 0) {
			scrollBy(0, scrollBar.offset);
		}
		select(i);
	}

	/** Moves the selection to the previous row; at the first row, to the last when wrap is set. */
	public final void scrollUp(boolean wrap) {
		int size = getCount();
		if (size == 0) {
			return;
		}
		if (selectedIndex > 0) {
			select(selectedIndex - 1);
		} else if (selectedIndex < 0) {
			select(0);
		} else if (wrap) {
			select(size - 1);
		}
	}

	/** Moves the selection to the next row; at the last row, to the first when wrap is set. */
	public final void scrollDown(boolean wrap) {
		int size = getCount();
		if (size == 0) {
			return;
		}
		if (selectedIndex < size - 1) {
			select(selectedIndex + 1);
		} else if (wrap) {
			select(0);
		}
	}

	/** Singles out a row (the guide's step 8): it stays in the list and is selected. */
	public final void remove(Widget child) {
		setWidget(child);
	}

	private void setSelection(Widget child, int i) {
		selected = target = widget = value = owner = child;
		selectedIndex = index = i;
	}

	/** The hooks of the four directions (ContainerView) move the selection. */
	public final void onShow() {
		if (layoutParams[0] != 1) {
			scrollUp(false);
		}
	}

	public final void onHide() {
		if (layoutParams[0] != 1) {
			scrollDown(false);
		}
	}

	public final void onEnter() {
		if (layoutParams[0] == 1) {
			scrollUp(false);
		}
	}

	public final void onExit() {
		if (layoutParams[0] == 1) {
			scrollDown(false);
		}
	}

	/** While focused, turns a pressed direction key into its hook and uses the key up. */
	public final void handleKeys() {
		if (!isFocused() || Game.pressedKey == 0) {
			return;
		}
		int before = selectedIndex;
		switch (direction(Game.pressedKey)) {
		case Canvas.UP:
			onShow();
			break;
		case Canvas.DOWN:
			onHide();
			break;
		case Canvas.LEFT:
			onEnter();
			break;
		case Canvas.RIGHT:
			onExit();
			break;
		default:
			return;
		}
		if (selectedIndex != before) {
			Game.pressedKey = 0;
		}
	}

	/** The direction of a key: the arrow keys (-1 to -4) or the digits 2, 8, 4 and 6. */
	static int direction(int key) {
		switch (key) {
		case -1:
		case '2':
			return Canvas.UP;
		case -2:
		case '8':
			return Canvas.DOWN;
		case -3:
		case '4':
			return Canvas.LEFT;
		case -4:
		case '6':
			return Canvas.RIGHT;
		default:
			return 0;
		}
	}

	public final Widget copy() {
		ChildLink copy = new ChildLink(getBoundsCopy());
		copyWidgetTo(copy);
		copyInto(copy);
		copyTo(copy);
		copy.count = count;
		copy.limit = limit;
		copy.resetIndex = resetIndex;
		return copy;
	}
}
