package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The views: the widget tree of each dialog kind, read from /view/KIND.txt (UTF-8), one widget a
 * line, a line indented two spaces more than a list or group being one of its children:
 * <pre>
 * title TEXT                  the title line
 * text ID [TEXT]              a line of text
 * box ID [TEXT]               a wrapped, scrolling text
 * button ID CODE TEXT         a widget that takes the focus and fires CODE (Widget.getCode)
 * list ID [CODE [ROWS]]       a list (ChildLink) of the indented rows, or of ROWS empty rows
 * tabs ID [CODE]              a list laid out across
 * row ID CODE TEXT            a row of a list: a line of text
 * item ID CODE TEXT           a row of a list: a panel (SelectableItem) holding a line of text, then the indented widgets
 * group ID / line ID          a panel of the indented widgets, down or across (a line framed while it has the focus)
 * image ID HEIGHT             a panel at most HEIGHT high (and an eighth of the room) that draws a picture in its middle
 * soft LEFT RIGHT [L|R]       the codes of the soft keys (-1 the handler's skipAction) and labels
 * fire CODE                   the mode the fire key and taps send (0 unless set)
 * key KEY CODE                a key that presses the widget whose code is CODE
 * full / preview              the dialog fills the screen / moves in lists are sent as 4 and 5
 * bar                         a bar at the bottom that takes only its keys and taps, the scene the rest
 * </pre>
 */
final class View {

	/** Colours of text, focused text, and of a focused row's frame. */
	private static final int TEXT = 0xFFFFFF;
	private static final int FOCUS_TEXT = 0xFFFF00;
	private static final int[] FOCUS_RING = { 0xE0C070 };
	private static final int FOCUS_FILL = 0x403018;
	private static final int BUTTON_FILL = 0x283850;

	/** Gap between widgets, and the insets of a line. */
	private static final int GAP = 2;
	private static final int PAD = 2;

	private View() {
	}

	/** Builds the widget tree of the dialog's kind into its root, with the view's keys. */
	static void build(Dialog dialog) {
		ContainerView root = dialog.root;
		setDown(root);
		dialog.title = label(0, 0, null, false);
		dialog.title.setVisible(false);
		String[] lines = read("/view/" + dialog.kind() + ".txt");
		ContainerView[] boxes = new ContainerView[8];
		boxes[0] = root;
		for (int n = 0; lines != null && n < lines.length; n++) {
			String line = lines[n];
			int depth = 0;
			while (depth < line.length() && line.charAt(depth) == ' ') {
				depth++;
			}
			String[] f = fields(line.trim());
			if (f.length == 0 || f[0].startsWith("#")) {
				continue;
			}
			depth = Math.min(depth / 2, boxes.length - 2);
			ContainerView box = boxes[depth];
			while (box == null && depth > 0) {
				box = boxes[--depth];
			}
			Widget w = make(dialog, f);
			if (w == null) {
				continue;
			}
			box.addChild(w);
			dialog.register(w);
			boxes[depth + 1] = w instanceof ContainerView ? (ContainerView) w : null;
			for (int i = depth + 2; i < boxes.length; i++) {
				boxes[i] = null;
			}
		}
	}

	/** One widget of a view line, or null for a line that sets something on the dialog. */
	private static Widget make(Dialog dialog, String[] f) {
		String type = f[0];
		if (type.equals("title")) {
			Dialog.setTitle(dialog, rest(f, 1));
		} else if (type.equals("soft")) {
			dialog.leftCode = number(f, 1, 0);
			dialog.rightCode = number(f, 2, 1);
			String labels = rest(f, 3);
			if (labels != null) {
				int bar = labels.indexOf('|');
				dialog.leftLabel = bar < 0 ? labels : labels.substring(0, bar);
				dialog.rightLabel = bar < 0 ? null : labels.substring(bar + 1);
			}
		} else if (type.equals("fire")) {
			dialog.fireCode = number(f, 1, 0);
		} else if (type.equals("key")) {
			dialog.keys.put(new Integer(number(f, 1, 0)), new Integer(number(f, 2, 0)));
		} else if (type.equals("full")) {
			dialog.full = true;
		} else if (type.equals("preview")) {
			dialog.preview = true;
		} else if (type.equals("bar")) {
			dialog.bar = true;
		} else if (type.equals("text")) {
			return label(number(f, 1, 0), 0, rest(f, 2), false);
		} else if (type.equals("button") || type.equals("row")) {
			return label(number(f, 1, 0), number(f, 2, 0), rest(f, 3), true);
		} else if (type.equals("item")) {
			return item(number(f, 1, 0), number(f, 2, 0), rest(f, 3));
		} else if (type.equals("box")) {
			WrappedTextList box = new WrappedTextList(metrics(number(f, 1, 0), 0));
			box.setContent(rest(f, 2), TEXT, 0, false);
			box.setVisible(!Util.isEmpty(rest(f, 2)));
			// framed while it has the focus (a text longer than its room scrolls, Dialog)
			box.setTiles(null, -1, 0, FOCUS_RING, FOCUS_FILL, 1);
			return box;
		} else if (type.equals("list") || type.equals("tabs")) {
			ChildLink list = new ChildLink(metrics(number(f, 1, 0), number(f, 2, 0)));
			if (type.equals("tabs")) {
				setAcross(list);
			} else {
				setDown(list);
			}
			for (int i = number(f, 3, 0); i > 0; i--) {
				list.addChild(label(0, 0, null, true));
			}
			// the first of the empty rows is selected, as setRows does (buildItemMenu fills only a list with a selection)
			list.select(0);
			return list;
		} else if (type.equals("image")) {
			ContentPanel image = new ContentPanel(metrics(number(f, 1, 0), 0));
			image.layout[15] = number(f, 2, 0);
			return image;
		} else if (type.equals("group") || type.equals("line")) {
			ContainerView group = type.equals("line") ? new SelectableItem(metrics(number(f, 1, 0), 0)) : new ContainerView(metrics(number(f, 1, 0), 0));
			if (type.equals("line")) {
				setAcross(group);
				// a line that is a list's row (属性's stats) is framed while it is selected, as the other rows are
				group.setTiles(null, -1, 0, FOCUS_RING, FOCUS_FILL, 1);
			} else {
				setDown(group);
			}
			return group;
		}
		return null;
	}

	/** A line of text; a focusable one is framed while it has the focus. */
	static TextLabel label(int id, int code, String text, boolean focusable) {
		TextLabel label = new TextLabel(metrics(id, code));
		label.setTextWithColors(text == null ? "" : text, TEXT, focusable ? FOCUS_TEXT : -1, 0);
		if (focusable) {
			label.setState(Widget.FOCUSABLE | Widget.CLICKABLE | Widget.TOUCHABLE);
			label.setTiles(null, -1, 0, FOCUS_RING, FOCUS_FILL, 1);
		}
		return label;
	}

	/** A row that is a panel holding a line of text (rows the handler reads as SelectableItem). */
	static SelectableItem item(int id, int code, String text) {
		SelectableItem item = new SelectableItem(metrics(id, code));
		setDown(item);
		item.setState(Widget.FOCUSABLE | Widget.CLICKABLE | Widget.TOUCHABLE);
		item.setTiles(null, -1, 0, FOCUS_RING, FOCUS_FILL, 1);
		item.addChild(label(0, 0, text, false));
		return item;
	}

	private static int[] metrics(int id, int code) {
		int[] m = new int[Widget.METRICS];
		m[0] = id;
		m[1] = code;
		m[8] = m[9] = m[10] = m[11] = PAD;
		return m;
	}

	private static void setDown(ContainerView box) {
		box.setLayoutParams(2, 0, GAP, 0, 0, 0);
		box.setState(Widget.AUTO_SIZE);
	}

	private static void setAcross(ContainerView box) {
		box.setLayoutParams(1, GAP, 0, 0, 0, 0);
		box.setState(Widget.AUTO_SIZE);
	}

	// ---------------------------------------------------------------- filling

	/**
	 * Makes a list's rows: one for each label, a copy of its first row (a plain text row when it
	 * has none), value i the row's value; extra rows are dropped. The first row is selected.
	 */
	static void setRows(Dialog dialog, ChildLink list, Vector labels, Vector values) {
		Widget pattern = list.childCount() > 0 ? list.getChild(0).copy() : label(0, 0, null, true);
		list.removeAllChildren();
		list.setWidget(null);
		list.setChildCount(-1);
		for (int i = 0; i < labels.size(); i++) {
			Widget row = pattern.copy();
			setText(row, (String) labels.elementAt(i));
			row.setValue(values != null && i < values.size() ? values.elementAt(i) : null);
			row.setActive(false);
			list.addChild(row);
		}
		list.select(labels.isEmpty() ? -1 : 0);
	}

	/** Sets the text of a line, a wrapped text, or of the line inside a panel. */
	static void setText(Widget w, String text) {
		if (w instanceof TextLabel) {
			((TextLabel) w).setText(text == null ? "" : text);
		} else if (w instanceof WrappedTextList) {
			((WrappedTextList) w).setText(text == null ? "" : text);
			w.setVisible(!Util.isEmpty(text));
		} else if (w instanceof ContainerView && ((ContainerView) w).childCount() > 0) {
			setText(((ContainerView) w).getChild(0), text);
		}
	}

	// ---------------------------------------------------------------- layout

	/** Sizes the tree for the screen, lays it out and places it: centred, or over the whole screen. */
	static void layout(Dialog dialog) {
		ContainerView root = dialog.root;
		int width = Game.screenWidth - 2 * Dialog.MARGIN;
		if (dialog.full) {
			width = Game.screenWidth;
		} else if (root.getMinWidth() > 0 && root.getMinWidth() < width) {
			width = root.getMinWidth();
		}
		TextLabel title = dialog.title;
		int top = title.isVisible() ? title.font.getHeight() + 2 * PAD : 0;
		int maxHeight = Game.screenHeight - Dialog.SOFT_BAR - top - (dialog.full ? 0 : 2 * Dialog.MARGIN);
		size(root, width, maxHeight);
		root.layout();
		// a page taller than the room (a list grown under others, as the country's heroes) is not cut: its longest list
		// gives up what is lacking, down to a row, then its tallest text; they scroll
		ChildLink list = root.overflowing ? (ChildLink) tallest(root, true, null) : null;
		if (list != null) {
			int row = list.childCount() > 0 ? list.getChild(0).getHeight() + list.layout[9] + list.layout[11] : 0;
			list.layout[15] = Math.max(list.getHeight() - (root.contentHeight - maxHeight), row);
			for (Widget w = list; w != root; w = w.parent) {
				// the heights the last layout left are no floor now
				w.setMinHeight(0);
			}
			root.layout();
		}
		Widget text = root.overflowing ? tallest(root, false, null) : null;
		if (text != null) {
			text.setMinHeight(0);
			size(text, text.getWidth(), Math.max(text.getHeight() - (root.contentHeight - maxHeight), title.font.getHeight()));
			root.layout();
		}
		int x = (Game.screenWidth - root.getWidth()) / 2;
		int y = dialog.full ? 0 : dialog.bar ? Game.screenHeight - Dialog.SOFT_BAR - top - root.getHeight()
				: (Game.screenHeight - Dialog.SOFT_BAR - top - root.getHeight()) / 2;
		title.setBounds(x, y, root.getWidth(), top);
		root.setLocation(x, y + top);
		root.updateBounds();
	}

	/** Gives each widget under w its size for a width, lists at most maxHeight high. */
	private static void size(Widget w, int width, int maxHeight) {
		w.setMinWidth(width);
		w.layout[14] = width;
		if (w instanceof WrappedTextList) {
			WrappedTextList box = (WrappedTextList) w;
			if (w.parent != null && lists(w.parent) > 0) {
				// a text over lists leaves them their room; a longer one scrolls (Dialog)
				maxHeight = maxHeight * 2 / 5;
			}
			w.layout[15] = maxHeight;
			// Only a change of size makes it wrap its text again: the first call forces one.
			box.setBounds(0, 0, width, maxHeight + 1);
			box.setBounds(0, 0, width, maxHeight);
			w.setMinHeight(w.getHeight());
			return;
		}
		if (w instanceof ContainerView) {
			ContainerView box = (ContainerView) w;
			// A list leaves room for what is under it; its rows scroll. Lists shown down one panel share that room.
			w.layout[15] = w instanceof ChildLink && w.parent != null && w.parent.childCount() > 1 ? maxHeight * 3 / 5
					/ Math.max(1, lists(w.parent)) : maxHeight;
			int inner = width - w.layout[8] - w.layout[10];
			int count = box.childCount();
			boolean across = box.layoutParams[0] == 1;
			int shown = 0;
			for (int i = 0; i < count; i++) {
				if (box.getChild(i).isVisible()) {
					shown++;
				}
			}
			int each = across && shown > 0 ? (inner - (shown - 1) * box.layoutParams[1]) / shown : inner;
			for (int i = 0; i < count; i++) {
				Widget child = box.getChild(i);
				size(child, each, maxHeight);
				if (!child.isVisible()) {
					child.setMinWidth(0);
					child.setMinHeight(0);
					child.setSize(0, 0);
				}
			}
			return;
		}
		if (w instanceof ContentPanel) {
			// a picture leaves the widgets under it their room on a small screen
			w.setMinHeight(Math.min(w.layout[15], maxHeight / 8));
			return;
		}
		w.setMinHeight(w.font.getHeight() + w.layout[9] + w.layout[11]);
	}

	/** The tallest list shown down (lists) or wrapped text under box, or the tallest so far. */
	private static Widget tallest(ContainerView box, boolean lists, Widget tallest) {
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (!w.isVisible()) {
				continue;
			}
			if (lists ? w instanceof ChildLink && ((ChildLink) w).layoutParams[0] != 1 : w instanceof WrappedTextList) {
				tallest = tallest == null || w.getHeight() > tallest.getHeight() ? w : tallest;
			} else if (w instanceof ContainerView && !(w instanceof ChildLink)) {
				tallest = tallest((ContainerView) w, lists, tallest);
			}
		}
		return tallest;
	}

	/** The lists shown down a panel. */
	private static int lists(ContainerView box) {
		int n = 0;
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (w instanceof ChildLink && w.isVisible() && ((ChildLink) w).layoutParams[0] != 1) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- reading

	/** The lines of a view resource, or null when there is none. */
	private static String[] read(String path) {
		InputStream in = View.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			lines.addElement(line.toString());
		} catch (IOException e) {
			return null;
		} finally {
			Util.close(in);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The words of a line, split at spaces. */
	private static String[] fields(String line) {
		Vector words = new Vector();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == ' ') {
				if (i > start) {
					words.addElement(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	/** The words from index on, joined by single spaces, or null. */
	private static String rest(String[] f, int index) {
		if (index >= f.length) {
			return null;
		}
		StringBuffer text = new StringBuffer(f[index]);
		for (int i = index + 1; i < f.length; i++) {
			text.append(' ').append(f[i]);
		}
		return text.toString();
	}

	private static int number(String[] f, int index, int otherwise) {
		if (index >= f.length) {
			return otherwise;
		}
		try {
			return Integer.parseInt(f[index]);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
