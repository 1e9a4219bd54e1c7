package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.hz.GameMIDlet;

/**
 * A window: a tree of widgets built from the view of its kind (View), shown over the scene in a
 * stack of open dialogs. Keys, soft keys and taps go to the top dialog, which hands them to its
 * handler as applyAction(dialog, mode): 0 a press on the focused widget, 1 back, 4 and 5 a move of
 * a list's selection (views that ask for it), other values the codes of the view's soft keys and
 * the codes posted to the dialog with sendAction. A dialog the handler consumes is closed.
 * <p>
 * Generic menus (kind 15, a text and a list of choices; kind 16, a plain list) carry a byte that
 * comes back to the handler as nextCode(); their list is widget 2, whose value is the values the
 * menu was made with. Questions (kind 14 in state 1) wait on the calling thread, which keeps
 * running frames so input goes on arriving, and return 10 (yes) or 20 (no).
 */
public class Dialog {

	/** The open dialogs, bottom first. */
	private static final Vector open = new Vector();

	/** A full-screen dialog its owner paints and ticks (a battle screen): input reaches it when no dialog is open. */
	private static Dialog locked;

	/** Codes a question and its answer use: yes, no. */
	public static final byte YES = 10;
	public static final byte NO = 20;

	/** Button sets of the questions and messages (the int they take). */
	static final int BUTTONS_OK_CANCEL = 3;
	static final int BUTTONS_YES_NO = 6;
	static final int BUTTONS_INFO = 20;

	/** Milliseconds a frame of a modal wait lasts. */
	private static final int FRAME_TIME = 50;

	/** Margin between a dialog and the screen edge, and the height of the soft key bar. */
	static final int MARGIN = 6;
	static final int SOFT_BAR = 18;

	private final int kind;
	private byte code;
	private byte mode;

	/** Free state of the dialog: 1 makes a kind-14 dialog a question. */
	public int state;

	private int flags;
	private Dialog parent;
	private Object owner;
	ActionHandler handler;

	/** The root of the widget tree; its value is the object the dialog shows (widget()). */
	final ContainerView root;
	TextLabel title;
	private final Hashtable widgets = new Hashtable();
	private Widget focus;
	private final Vector posted = new Vector();
	private boolean closed;
	private final Args args = new Args();

	/** From the view: the codes of the soft keys (-1 skipAction) and of the fire key, their labels, shortcut keys. */
	int leftCode;
	int rightCode = 1;
	int fireCode;
	String leftLabel;
	String rightLabel;
	final Hashtable keys = new Hashtable();
	/** From the view: the dialog fills the screen; moves of a list's selection are sent as 4 and 5. */
	boolean full;
	boolean preview;
	/** From the view: a bar (the world's menu) that takes only its own keys and the taps on it. */
	boolean bar;

	Dialog(int kind) {
		this.kind = kind;
		this.handler = ActionHandler2.getInstance();
		this.root = new ContainerView(null);
	}

	// ---------------------------------------------------------------- the open dialogs

	/** The top dialog, or null. */
	public static Dialog current() {
		// one step on the Vector's lock: another thread (a test, the system's) may close the last one
		synchronized (open) {
			return open.isEmpty() ? null : (Dialog) open.lastElement();
		}
	}

	/** True while any dialog is open; the world's menu bar does not count, the map under it takes input. */
	public static boolean isOpen() {
		for (int i = 0; i < open.size(); i++) {
			if (!((Dialog) open.elementAt(i)).bar) {
				return true;
			}
		}
		return false;
	}

	/** The top open dialog of a kind, or null. */
	public static Dialog findDialog(int kind) {
		for (int i = open.size() - 1; i >= 0; i--) {
			Dialog d = (Dialog) open.elementAt(i);
			if (d.kind == kind) {
				return d;
			}
		}
		return null;
	}

	/** The top open dialog of either kind, or null. */
	public static Dialog findOpen(int kind, int other) {
		for (int i = open.size() - 1; i >= 0; i--) {
			Dialog d = (Dialog) open.elementAt(i);
			if (d.kind == kind || d.kind == other) {
				return d;
			}
		}
		return null;
	}

	/** Closes the top dialog. */
	public static void close() {
		Dialog top = current();
		// the world's bar is a scene: a close leaves it (the guide's steps at its buttons close, then the tap on it runs)
		if (top != null && !top.bar) {
			top.consume();
		}
	}

	/** Closes every open dialog. */
	public static void closeAll() {
		while (!open.isEmpty()) {
			((Dialog) open.lastElement()).consume();
		}
	}

	/** Closes a dialog and every dialog opened over it. */
	public static void closeWindow(Dialog window) {
		if (window == null) {
			return;
		}
		int i = open.indexOf(window);
		while (i >= 0 && open.size() > i) {
			((Dialog) open.lastElement()).consume();
		}
		window.consume();
	}

	/** Posts a code to the top open dialog of a kind. */
	public static void notifyRefresh(int kind, int code) {
		Dialog d = findDialog(kind);
		if (d != null) {
			d.sendAction(code);
		}
	}

	/** Asks every open dialog to show its data again: code 50 is posted to each. */
	public static void refreshStatus() {
		for (int i = 0; i < open.size(); i++) {
			((Dialog) open.elementAt(i)).sendAction(50);
		}
	}

	/**
	 * Makes dialog the full-screen dialog its owner paints (a battle screen), or, with false, lets
	 * it go. True when there was a dialog to lock.
	 */
	public static boolean setLocked(Dialog dialog, boolean on) {
		if (dialog == null) {
			return false;
		}
		if (on) {
			locked = dialog;
			dialog.closed = false;
		} else if (locked == dialog) {
			locked = null;
			dialog.closed = true;
		}
		return true;
	}

	/** Scrolls a widget's list so that the widget is in view. */
	public static void focus(Widget widget) {
		if (widget != null && widget.parent != null) {
			widget.parent.scrollToChild(widget);
		}
	}

	// ---------------------------------------------------------------- input and painting (Game)

	/**
	 * Gives the pending key (Game.pressedKey) and tap (Game.targetPoint) to the top dialog, or to the
	 * locked screen when none is open, and runs the codes posted to the open dialogs. True when a
	 * dialog took the input, which is then used up.
	 */
	public static boolean handleInput() {
		Dialog top = current();
		if (top == null) {
			top = locked;
		}
		boolean taken = false;
		if (top != null && !top.closed) {
			if (Game.targetPoint != -1) {
				int x = Game.getTargetX(Game.targetPoint);
				int y = Game.getTargetY(Game.targetPoint);
				if (!top.bar || top.contains(x, y)) {
					Game.clearPointer();
					top.tap(x, y);
					taken = true;
				}
			}
			if (!top.closed && !top.bar) {
				top.tick(0);
			}
			int key = Game.pressedKey;
			if (key != 0 && (!top.bar || top.keys.containsKey(new Integer(key)) || key == -6 || key == -7)) {
				Game.pressedKey = 0;
				top.key(key);
				taken = true;
			}
		}
		for (int i = 0; i < open.size(); i++) {
			Dialog d = (Dialog) open.elementAt(i);
			d.runPosted();
		}
		if (locked != null) {
			locked.runPosted();
		}
		return taken;
	}

	/** Paints the open dialogs over the scene, bottom first, and the soft keys of the top one. */
	public static void paintAll(Graphics g) {
		for (int i = 0; i < open.size(); i++) {
			((Dialog) open.elementAt(i)).paint(g);
		}
		Dialog top = current();
		if (top != null) {
			top.paintSoftKeys(g);
		}
	}

	/**
	 * Runs frames on the calling thread until the dialog is closed: input keeps arriving through
	 * Game, posted codes run, the network is pumped and the screen repainted.
	 */
	static void waitFor(Dialog dialog) {
		while (!dialog.closed) {
			Game.takeInput();
			handleInput();
			Network.update();
			if (Game.instance != null) {
				Game.instance.repaintNow();
			}
			Util.sleep(FRAME_TIME);
		}
	}

	// ---------------------------------------------------------------- making dialogs

	/** A dialog of a kind, built from its view, not yet shown. */
	public static Dialog create(int kind) {
		Dialog dialog = new Dialog(kind);
		View.build(dialog);
		return dialog;
	}

	/**
	 * The generic menu, a text with a list of choices (kind 15), shown: labels (or the values'
	 * names when null) are the rows and values (a Vector matching them, or one object) the value of
	 * list 2; the choice reaches handler with code as nextCode().
	 */
	public static Dialog create(String text, String[] labels, Object values, ActionHandler handler, byte code,
			Dialog parent) {
		Dialog dialog = create(15);
		dialog.handler = handler;
		dialog.code = code;
		dialog.parent = parent;
		setContent(dialog, text, labels, values);
		dialog.show();
		return dialog;
	}

	/** The generic list (kind 16), width wide (-1 as wide as the screen allows), shown. */
	public static Dialog showList(String[] labels, Vector values, int width, ActionHandler handler, byte code,
			Dialog parent) {
		Dialog dialog = create(16);
		dialog.handler = handler;
		dialog.code = code;
		dialog.parent = parent;
		if (width > 0) {
			dialog.root.setMinWidth(width);
		}
		setContent(dialog, null, labels, values);
		dialog.show();
		return dialog;
	}

	/** Puts a text and a list of choices into a generic menu and lays it out again. */
	public static void setContent(Dialog dialog, String text, String[] labels, Object values) {
		if (dialog == null) {
			return;
		}
		showText(dialog, text);
		ChildLink list = dialog.findChild(2);
		if (list == null) {
			return;
		}
		if (labels == null && values instanceof Vector) {
			Vector items = (Vector) values;
			labels = new String[items.size()];
			for (int i = 0; i < labels.length; i++) {
				Object item = items.elementAt(i);
				labels[i] = item instanceof ArmyView ? ((ArmyView) item).getName()
						: item instanceof Equipment ? ((Equipment) item).name : String.valueOf(item);
			}
		}
		Vector rows = new Vector();
		for (int i = 0; labels != null && i < labels.length; i++) {
			rows.addElement(labels[i]);
		}
		View.setRows(dialog, list, rows, values instanceof Vector ? (Vector) values : null);
		list.setValue(values);
		dialog.layout();
	}

	/** Puts a text into a dialog's text box (widget 1), or its title when it has none. */
	public static void showText(Dialog dialog, String text) {
		if (dialog == null) {
			return;
		}
		Widget box = dialog.findWidget(1);
		if (box instanceof WrappedTextList) {
			((WrappedTextList) box).setText(text == null ? "" : text);
			box.setVisible(!Util.isEmpty(text));
		} else if (box instanceof TextLabel) {
			((TextLabel) box).setText(text);
		} else {
			setTitle(dialog, text);
		}
		if (dialog.isShown()) {
			dialog.layout();
		}
	}

	/** Sets the title line of a dialog. */
	public static void setTitle(Dialog dialog, String text) {
		if (dialog != null && dialog.title != null) {
			dialog.title.setText(text);
			dialog.title.setVisible(!Util.isEmpty(text));
		}
	}

	// ---------------------------------------------------------------- messages and questions

	/** A message with an OK button (kind 7); its code (pushCode) is run when it is closed. */
	public static Dialog showMessage(String text) {
		return show(GameStrings.getText(15), text, BUTTONS_INFO, (byte) 0, false);
	}

	/** A message with a title, as show(title, text, 20, 0, false). */
	public static Dialog show(String title, String text) {
		return show(title, text, BUTTONS_INFO, (byte) 0, false);
	}

	/** A message with a title, as show(title, text, 20, 0, wait). */
	public static Dialog show(String title, String text, boolean wait) {
		return show(title, text, BUTTONS_INFO, (byte) 0, wait);
	}

	/** A message with a title and buttons, as show(title, text, buttons, 0, wait). */
	public static Dialog show(String title, String text, int buttons, boolean wait) {
		return show(title, text, buttons, (byte) 0, wait);
	}

	/**
	 * A message (kind 7) with a title, a text and the OK button of buttons; closing it runs code
	 * (ActionHandler2: 0 nothing, 101 rename the role, 102 change the account, others a timed
	 * effect). With wait true the call returns once it is closed.
	 */
	public static Dialog show(String title, String text, int buttons, byte code, boolean wait) {
		Dialog dialog = create(7);
		dialog.code = code;
		setTitle(dialog, title);
		showText(dialog, text);
		setButtons(dialog, buttons, null, null);
		dialog.show();
		if (wait) {
			waitFor(dialog);
		}
		return dialog;
	}

	/**
	 * A question: shows title and text with the buttons of buttons (3 OK and cancel, 6 yes and no,
	 * 20 OK only) and waits on the calling thread for the answer: 10 yes or OK, 20 no or back.
	 */
	public static byte confirm(String title, String text, int buttons) {
		return confirm(title, text, null, null, buttons);
	}

	/** A question with OK and cancel. */
	public static byte confirm(String title, String text) {
		return confirm(title, text, null, null, BUTTONS_OK_CANCEL);
	}

	/** A question whose buttons read yes and no (null: the labels of buttons). */
	public static byte confirm(String title, String text, String yes, String no, int buttons) {
		Dialog dialog = create(14);
		dialog.state = 1;
		dialog.code = NO;
		setTitle(dialog, title);
		showText(dialog, text);
		setButtons(dialog, buttons, yes, no);
		dialog.show();
		waitFor(dialog);
		return dialog.code;
	}

	/** Labels the buttons 2 (yes) and 3 (no) of a message or question; set 20 hides button 3. */
	private static void setButtons(Dialog dialog, int buttons, String yes, String no) {
		TextLabel ok = (TextLabel) dialog.findWidget(2);
		TextLabel cancel = (TextLabel) dialog.findWidget(3);
		if (yes == null) {
			yes = buttons == BUTTONS_YES_NO ? "\u662f" : "\u786e\u5b9a";
		}
		if (no == null) {
			no = buttons == BUTTONS_YES_NO ? "\u5426" : "\u53d6\u6d88";
		}
		if (ok != null) {
			ok.setText(yes);
		}
		if (cancel != null) {
			cancel.setText(no);
			cancel.setVisible(buttons != BUTTONS_INFO);
		}
		dialog.leftLabel = yes;
		dialog.rightLabel = buttons == BUTTONS_INFO ? null : no;
	}

	// ---------------------------------------------------------------- the instance

	/** The kind of the dialog: its template, the case of ActionHandler2.applyAction it reaches. */
	public final int kind() {
		return kind;
	}

	/** The menu byte of a generic menu, or the answer of a question (10 or 20). */
	public final byte nextCode() {
		return code;
	}

	/** Sets nextCode(): a question's answer, a message's code. */
	public final void pushCode(byte code) {
		this.code = code;
	}

	public final byte getMode() {
		return mode;
	}

	public final void setMode(byte mode) {
		this.mode = mode;
	}

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/** Turns flag bits on or off. */
	public final void setState(boolean on, int flag) {
		flags = on ? flags | flag : flags & ~flag;
	}

	/** The dialog this one was opened from, or null. */
	public final Dialog getParent() {
		return parent;
	}

	public final void setParent(Dialog parent) {
		this.parent = parent;
	}

	/** The dialog's context object: its Dispatcher, or the object it works on. */
	public final Object getOwner() {
		return owner;
	}

	/** Sets the context object. */
	public final void setTarget(Object target) {
		this.owner = target;
	}

	/** The Dispatcher of the dialog, or null when its context is something else. */
	public final Dispatcher getDispatcher() {
		return owner instanceof Dispatcher ? (Dispatcher) owner : null;
	}

	/** The widget holding the object the dialog shows: the root, whose value it is. */
	public final Widget widget() {
		return root;
	}

	/** The scroll bar of the root container, or null. */
	public final ScrollBar getScrollBar() {
		return root.getScrollBar();
	}

	/** The root container of the widget tree. */
	public final ContainerView getContainer() {
		return root;
	}

	/** The dialog's arguments: slot 0 the item panel's TextMenu, the top the character shown. */
	public final Args getArgs() {
		return args;
	}

	/** The widgets of the dialog by id. */
	public final Hashtable getWidgets() {
		return widgets;
	}

	/** Makes a widget findable by its id. */
	public final void register(Widget widget) {
		if (widget != null && widget.getId() != 0) {
			widgets.put(new Integer(widget.getId()), widget);
		}
	}

	/** The widget with an id, or null. */
	public final Widget findWidget(int id) {
		return (Widget) widgets.get(new Integer(id));
	}

	/** The list (ChildLink) with an id, or null. */
	public final ChildLink findChild(int id) {
		Widget w = findWidget(id);
		return w instanceof ChildLink ? (ChildLink) w : null;
	}

	/** The widget a press acts on: the selected row of the focused list, or the focused widget. */
	public final Widget getFocusedWidget() {
		if (focus instanceof ChildLink) {
			return ((ChildLink) focus).widget;
		}
		return focus;
	}

	/** Moves the focus to a widget; a row of a list (or the row holding the widget) becomes that list's selection. */
	public final void setFocus(Widget widget) {
		Widget next = widget;
		ChildLink list = widget == null ? null : widget.getParent();
		if (list != null) {
			Widget row = widget;
			while (row.parent != list) {
				row = row.parent;
			}
			list.setWidget(row);
			next = row == widget ? list : widget;
		}
		if (focus != null && focus != next) {
			focus.setActive(false);
		}
		focus = next;
		if (next != null) {
			next.setActive(true);
		}
	}

	/** Shows the dialog's objects again (its screen fills it anew). */
	public final void refresh() {
		fill(this);
	}

	/** Posts a code to the dialog: the handler gets it as a mode on the next frame. */
	public final void sendAction(int code) {
		posted.addElement(new Integer(code));
	}

	/** Closes the dialog: the handler is done with it. */
	public final void consume() {
		if (!closed) {
			closed = true;
			open.removeElement(this);
			if (locked == this) {
				locked = null;
			}
			if (focus != null) {
				focus.setActive(false);
			}
			posted.removeAllElements();
		}
	}

	/** True while the dialog is open (shown and not closed). */
	final boolean isShown() {
		return !closed && open.contains(this);
	}

	/** Puts the dialog on top of the open dialogs, laid out, with the focus on its first widget. */
	public final void show() {
		closed = false;
		open.removeElement(this);
		open.addElement(this);
		layout();
		if (focus == null) {
			setFocus(getDefaultWidget());
		}
	}

	/** Sizes and places the widgets: centred, or over the whole screen for a full-screen view. */
	public final void layout() {
		View.layout(this);
	}

	/** Leaves the focus on its widget while that still takes it, else puts it on the first, as when the dialog was shown. */
	public final void init() {
		setFocus(focusables().contains(focus) ? focus : getDefaultWidget());
	}

	/** The widget that has the focus when the dialog is shown: its first list or focusable widget (not a text that scrolls). */
	public final Widget getDefaultWidget() {
		Vector all = focusables();
		for (int i = 0; i < all.size(); i++) {
			if (!(all.elementAt(i) instanceof WrappedTextList)) {
				return (Widget) all.elementAt(i);
			}
		}
		return null;
	}

	/** The index of the selected tab of the dialog's first row of tabs (a list laid out across), or -1. */
	public final byte getTabIndex() {
		ChildLink tabs = findTabs(root);
		return (byte) (tabs == null ? -1 : tabs.index);
	}

	private static ChildLink findTabs(ContainerView box) {
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (w instanceof ChildLink && ((ChildLink) w).layoutParams[0] == 1) {
				return (ChildLink) w;
			}
			if (w instanceof ContainerView && !(w instanceof ChildLink)) {
				ChildLink found = findTabs((ContainerView) w);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Puts a widget (of another dialog's template) in place of this dialog's widget with the same
	 * id, or at the end when it has none, and makes it findable here.
	 */
	public final void addWidget(Widget widget) {
		Widget old = findWidget(widget.getId());
		if (old == widget) {
			return;
		}
		if (widget.parent != null) {
			widget.parent.removeChild(widget, false);
		}
		ContainerView box = old != null && old.parent != null ? old.parent : root;
		int at = old != null ? box.indexOf(old) : -1;
		if (at >= 0) {
			box.children.setElementAt(widget, at);
			widget.parent = box;
			if (old == focus) {
				focus = null;
			}
		} else {
			box.addChild(widget);
		}
		register(widget);
		if (isShown()) {
			layout();
		}
	}

	/** Runs one frame of the dialog: the widgets' ticks (marquees, lists following the keys), the posted codes. */
	public final void tick(int frames) {
		ChildLink list = focus instanceof ChildLink ? (ChildLink) focus : null;
		int before = list == null ? -1 : list.index;
		root.validateTree();
		if (list != null && list.index != before) {
			Game.pressedKey = 0;
			moved(list, before);
		}
	}

	/** A list's selection moved: a row of tabs shows its page, a menu that asks previews the row. */
	private void moved(ChildLink list, int before) {
		// the role being made (kind 18) takes the tab chosen into the role, then fills itself
		// (showPlayerInfo): filled before, its tabs would show the role's old values again
		if (list.layoutParams[0] == 1 && kind() != 18) {
			fill(this);
		} else if (preview) {
			dispatch(list.index < before ? 4 : 5);
		}
	}

	/** Draws the dialog: its frame, its title and its widgets. */
	public final void paint(Graphics g) {
		Game.graphics = g;
		int[] m = root.bounds;
		int top = title.isVisible() ? title.getHeight() : 0;
		if (!full) {
			Painter.drawFrame(g, m[6] - 2, m[7] - top - 2, m[4] + 4, m[5] + top + 4, FRAME, 0x101828, 2, null, -1, -1);
		}
		if (top > 0) {
			title.draw();
		}
		root.repaintTree();
	}

	/** Colours of the dialog frame, outside in. */
	private static final int[] FRAME = { 0x806030, 0xE0C070 };

	/** The labels of the top dialog's soft keys, in the bar at the bottom of the screen. */
	private void paintSoftKeys(Graphics g) {
		String left = leftLabel != null ? leftLabel : leftCode == 0 ? "\u786e\u5b9a" : null;
		String right = rightLabel != null ? rightLabel : "\u8fd4\u56de";
		int y = Game.screenHeight;
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if (left != null) {
			Painter.drawTextOutlined(g, 0, 0xFFFFFF, left, 2, y - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
		Painter.drawTextOutlined(g, 0, 0xFFFFFF, right, Game.screenWidth - 2, y - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	// ---------------------------------------------------------------- events

	/** Gives an event to the handler: -1 skipAction, others applyAction with that mode. */
	final void dispatch(int mode) {
		if (handler == null) {
			if (mode == 1 || mode == -1) {
				consume();
			}
			return;
		}
		if (mode == -1) {
			handler.skipAction(this);
		} else {
			handler.applyAction(this, mode);
		}
	}

	/** Runs the codes posted to the dialog. */
	private void runPosted() {
		while (!closed && !posted.isEmpty()) {
			int code = ((Integer) posted.firstElement()).intValue();
			posted.removeElementAt(0);
			dispatch(code);
		}
	}

	/** A key for the dialog: arrows move the focus, fire presses, soft keys send their codes. */
	final void key(int key) {
		Integer shortcut = (Integer) keys.get(new Integer(key));
		if (shortcut != null) {
			Widget w = findCode(root, shortcut.intValue());
			if (w != null) {
				setFocus(w);
				dispatch(0);
			}
			return;
		}
		switch (key) {
		case -1:
		case '2':
		case -3:
		case '4':
			moveFocus(-1);
			return;
		case -2:
		case '8':
		case -4:
		case '6':
			moveFocus(1);
			return;
		case -5:
		case '5':
			dispatch(fireCode);
			return;
		case -6:
			dispatch(leftCode);
			return;
		case -7:
		case -8:
			dispatch(rightCode);
			return;
		}
	}

	/** True when x, y is on the dialog (or the soft key bar of a dialog that has it). */
	final boolean contains(int x, int y) {
		int[] m = root.bounds;
		return Util.contains(m[6], m[7], m[4], m[5], x, y) || y >= Game.screenHeight - SOFT_BAR;
	}

	/** A tap at x, y: on a widget it focuses and presses it, on a soft key label it sends that key. */
	final void tap(int x, int y) {
		if (y >= Game.screenHeight - SOFT_BAR && this == current()) {
			if (x < Game.screenWidth / 3) {
				dispatch(leftCode);
			} else if (x > Game.screenWidth * 2 / 3) {
				dispatch(rightCode);
			}
			return;
		}
		Vector all = focusables();
		for (int i = 0; i < all.size(); i++) {
			Widget text = (Widget) all.elementAt(i);
			if (text instanceof WrappedTextList && Util.contains(text.getAbsX(), text.getAbsY(), text.getWidth(), text.getHeight(), x, y)) {
				// a text longer than its room turns a page at a tap
				setFocus(text);
				((WrappedTextList) text).onExit();
				return;
			}
		}
		Widget w = root.findFocusable(x, y);
		if (w == null) {
			w = root.childAt(x, y);
		}
		if (w == null || w == root || w instanceof ScrollBar) {
			return;
		}
		if (w instanceof ChildLink) {
			return;
		}
		ChildLink list = w.getParent();
		int before = list == null ? -1 : list.index;
		setFocus(w);
		if (list != null && list.index != before && list.layoutParams[0] == 1) {
			moved(list, before);
		}
		dispatch(fireCode);
	}

	/** Moves the focus to the previous (-1) or next (1) focusable widget, wrapping round. */
	private void moveFocus(int step) {
		Vector all = focusables();
		if (all.isEmpty()) {
			return;
		}
		int i = all.indexOf(focus);
		i = i < 0 ? 0 : (i + step + all.size()) % all.size();
		Widget next = (Widget) all.elementAt(i);
		if (next instanceof ChildLink) {
			ChildLink list = (ChildLink) next;
			if (list.index < 0) {
				list.select(step > 0 ? 0 : list.getCount() - 1);
			}
		}
		setFocus(next);
		focus(next instanceof ChildLink ? ((ChildLink) next).widget : next);
	}

	/** The lists, texts longer than their room (they scroll) and focusable widgets of the dialog that are shown, in tree order. */
	private Vector focusables() {
		Vector all = new Vector();
		collect(root, all);
		return all;
	}

	private static void collect(ContainerView box, Vector all) {
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (w == null || !w.isVisible()) {
				continue;
			}
			if (w instanceof ChildLink) {
				if (((ChildLink) w).getCount() > 0) {
					all.addElement(w);
				}
			} else if (w instanceof WrappedTextList) {
				if (((WrappedTextList) w).overflowing) {
					all.addElement(w);
				}
			} else if (w instanceof ContainerView) {
				collect((ContainerView) w, all);
			} else if (w.hasState(Widget.FOCUSABLE)) {
				all.addElement(w);
			}
		}
	}

	/** The first visible widget under box whose command code is code. */
	private static Widget findCode(ContainerView box, int code) {
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (w == null || !w.isVisible()) {
				continue;
			}
			if (w.getCode() == code && !(w instanceof ContainerView)) {
				return w;
			}
			if (w instanceof ContainerView) {
				Widget found = findCode((ContainerView) w, code);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ================================================================ screens: common parts

	/** A dialog of a kind opened from parent, with its Dispatcher. */
	static Dialog screen(int kind, Dialog parent) {
		Dialog dialog = create(kind);
		dialog.setParent(parent);
		Dispatcher.attach(dialog);
		return dialog;
	}

	/** The open dialog of a kind, or a new one from parent. */
	private static Dialog reuse(int kind, Dialog parent) {
		Dialog dialog = findDialog(kind);
		return dialog != null ? dialog : screen(kind, parent);
	}

	/** Fills a dialog from its objects and shows it. */
	private static Dialog open(Dialog dialog) {
		fill(dialog);
		if (!dialog.isShown()) {
			dialog.show();
		}
		return dialog;
	}

	/** Makes the rows of list id: labels, the row i standing for values i. */
	static void rows(Dialog dialog, int id, Vector labels, Vector values) {
		ChildLink list = dialog == null ? null : dialog.findChild(id);
		if (list != null) {
			int at = list.index;
			View.setRows(dialog, list, labels, values);
			if (at > 0 && at < list.getCount()) {
				list.select(at);
			}
		}
	}

	/** Sets the text of widget id. */
	static void text(Dialog dialog, int id, String text) {
		Widget w = dialog == null ? null : dialog.findWidget(id);
		if (w != null) {
			View.setText(w, text);
		}
	}

	/** The names of items, with their counts. */
	private static Vector itemLabels(Vector items) {
		Vector labels = new Vector();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			labels.addElement(item instanceof Equipment ? itemLabel((Equipment) item)
					: item instanceof ArmyView ? ((ArmyView) item).getName() : String.valueOf(item));
		}
		return labels;
	}

	private static String itemLabel(Equipment item) {
		return item.count > 1 ? item.displayName(false) + GameStrings.getText(64) + item.count : item.displayName(false);
	}

	/**
	 * Shows a dialog's objects again, as its kind shows them: the bag, a mail list, a character, ...
	 * Kinds whose dialogs show fixed text have nothing to fill.
	 */
	static void fill(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		Dispatcher owner = dialog.getDispatcher();
		switch (dialog.kind()) {
		case 2:
			fillBag(dialog, owner == null ? null : owner.getActor());
			break;
		case 4:
			fillItemMenu(dialog);
			break;
		case 35:
			fillUseItem(dialog);
			break;
		case 43:
			fillCompose(dialog);
			break;
		case 42:
			fillMailBox(dialog);
			break;
		case 44:
			fillMailList(dialog);
			break;
		case 55:
			fillMail(dialog);
			break;
		case 60:
			fillContacts(dialog);
			break;
		case 82:
			fillSearch(dialog);
			break;
		case 61:
			fillAttributes(dialog);
			break;
		case 64:
			fillChat(dialog, -1);
			break;
		case 66:
			fillOptions(dialog);
			break;
		case 63:
			fillSettings(dialog);
			break;
		case 68:
			fillStall(dialog);
			break;
		case 201:
			fillTrade(dialog);
			break;
		case 72:
			fillSkills(dialog);
			break;
		case 37:
			fillQuests(dialog);
			break;
		case 73:
			fillTeam(dialog);
			break;
		case 81:
			fillList(dialog);
			break;
		case 83:
			fillComments(dialog);
			break;
		case 86:
			fillPhotos(dialog);
			break;
		case 95:
			fillStore(dialog);
			break;
		case 104:
			fillNotices(dialog);
			break;
		case 214:
			fillServers(dialog);
			break;
		case 216:
			fillRoles(dialog);
			break;
		case 18:
			fillRole(dialog);
			break;
		case 212:
			fillMenu(dialog);
			break;
		case 97:
			fillTask(dialog);
			break;
		case 98:
			fillUnits(dialog);
			break;
		case 143:
			fillFort(dialog);
			break;
		case 131:
			fillCorps(dialog);
			break;
		default:
			fillArmyScreen(dialog);
			break;
		}
		if (dialog.isShown()) {
			dialog.layout();
		}
	}

	// ================================================================ bag and items

	/** The tabs of the bag: equipment, warehouse, stall, decompose, market listings (texts 0, 116, 117, 159, 113). */
	private static final int[] BAG_TABS = { 0, 116, 117, 159, 113 };

	/** The bag of a character (kind 2), over parent. */
	public static Dialog showBag(Dialog parent, Comment player) {
		Dialog dialog = reuse(2, parent);
		dialog.getDispatcher().setTarget(player);
		dialog.getArgs().removeAllElements();
		dialog.getArgs().push(player);
		dialog.root.setValue(player);
		if (player != null) {
			player.view = dialog;
		}
		open(dialog);
		GameState.resumeGuide(2);
		return dialog;
	}

	/** Shows a character's bag again in its dialog (after an item changed). */
	public static void refresh(Dialog dialog, Comment player, boolean reset) {
		if (dialog == null) {
			return;
		}
		if (reset) {
			ChildLink tabs = dialog.findChild(240);
			if (tabs != null) {
				tabs.select(0);
			}
		}
		fillBag(dialog, player);
		dialog.layout();
	}

	/** The character's bag again: showActor(dialog, player, false) = refresh. */
	public static void showActor(Dialog dialog, Comment player, boolean reset) {
		if (dialog != null && dialog.kind() == 2) {
			refresh(dialog, player, reset);
		} else if (dialog != null) {
			fill(dialog);
		}
	}

	/** The character's bag again, with a text (a result) shown over it. */
	public static void showActorText(Dialog dialog, Comment player, String text, boolean reset) {
		showActor(dialog, player, reset);
		if (!Util.isEmpty(text)) {
			showMessage(text);
		}
	}

	/** Rows of the bag: worn items (30), bag items (34), listed or decomposed items (41). */
	private static void fillBag(Dialog dialog, Comment player) {
		if (player == null || player.skills == null) {
			return;
		}
		ChildLink tabs = dialog.findChild(240);
		if (tabs != null && tabs.childCount() == 0) {
			Vector names = new Vector();
			for (int i = 0; i < BAG_TABS.length; i++) {
				names.addElement(GameStrings.getText(BAG_TABS[i]));
			}
			View.setRows(dialog, tabs, names, null);
		}
		int tab = tabs == null || tabs.index < 0 ? 0 : tabs.index;
		SkillList skills = player.skills;
		Vector labels = new Vector();
		Vector values = new Vector();
		for (int slot = 0; slot <= SkillList.OFFHAND_SLOT; slot++) {
			Equipment item = skills.getItem(slot);
			labels.addElement(item == null ? "\u7a7a" : item.displayName(false));
			values.addElement(item);
		}
		rows(dialog, 30, labels, values);
		ChildLink worn = dialog.findChild(30);
		for (int slot = 0; worn != null && slot < worn.childCount(); slot++) {
			worn.getChild(slot).metrics[0] = slot;
		}
		Vector items = new Vector();
		int first = tab == 1 ? SkillList.STORE_START : SkillList.BAG_START;
		int last = tab == 1 ? SkillList.STORE_START + SkillList.STORE_SIZE - 1 : skills.lastIndex;
		for (int slot = first; slot <= last; slot++) {
			if (skills.getItem(slot) != null) {
				items.addElement(skills.getItem(slot));
			}
		}
		rows(dialog, 34, itemLabels(items), items);
		if (tab == 4) {
			// the player's market listings, listed (38) and cancelled (43) here
			GameState.stallItems = Goods.fetchListings();
		}
		Vector other = tab == 2 || tab == 4 ? GameState.stallItems : tab == 3 ? GameState.decomposeItems : null;
		if (other == null) {
			other = new Vector();
		}
		rows(dialog, 41, itemLabels(other), other);
		show(dialog, 30, tab == 0);
		show(dialog, 41, tab >= 2);
		text(dialog, 38, GameStrings.getText(tab == 2 ? (player.isStalling() ? 84 : 83) : tab == 3 ? 160 : tab == 4 ? 113 : 82));
		text(dialog, 43, GameStrings.getText(tab == 4 ? 118 : 98));
		show(dialog, 43, tab == 2 || tab == 4);
	}

	private static void show(Dialog dialog, int id, boolean visible) {
		Widget w = dialog.findWidget(id);
		if (w != null) {
			w.setVisible(visible);
		}
	}

	/** Starts the item menu (kind 4) for an item: list 4 holds it, the text describes it. */
	public static void handleItemAction(Dialog menu, Object player, Equipment item, boolean compare) {
		if (menu == null) {
			return;
		}
		Dispatcher owner = Dispatcher.attach(menu);
		owner.setEquipment(item);
		if (player instanceof Comment) {
			owner.setTarget((Comment) player);
		}
		showEquip(menu, player instanceof Comment ? (Comment) player : null, item, compare);
	}

	/** An item's description in its menu, compared with the one worn in its place when compare is set. */
	public static void showEquip(Dialog menu, Comment player, Equipment item, boolean compare) {
		if (menu == null || item == null) {
			return;
		}
		ChildLink list = menu.findChild(4);
		if (list != null) {
			list.setValue(item);
		}
		String text = item.displayName(true) + "\n" + item.getDescription(player, Game.screenWidth - 30, true);
		if (compare && player != null && player.skills != null) {
			Equipment worn = SkillList.findByBaseId(player.skills, item.baseId);
			if (worn != null && worn != item) {
				text = Equipment.compare(item, worn, (byte) 1);
			}
		}
		showText(menu, text);
	}

	private static void fillItemMenu(Dialog menu) {
		Dispatcher owner = menu.getDispatcher();
		if (owner != null) {
			showEquip(menu, owner.getActor(), owner.equipment(), false);
		}
	}

	/** An item's description with a line added (what using it did). */
	public static void showEquipText(Dialog dialog, Equipment item, String notice) {
		if (item == null) {
			return;
		}
		String text = item.displayName(true) + "\n" + item.getDescription(GameState.currentPlayer, Game.screenWidth - 30, true);
		showText(dialog, Util.isEmpty(notice) ? text : text + "\n" + notice);
	}

	/** An item of a player's list, described. */
	public static void showItemDetail(Dialog dialog, String player, Equipment item) {
		if (item != null) {
			show(player, item.displayName(true) + "\n" + item.getDescription(null, Game.screenWidth - 30, true), false);
		}
	}

	/**
	 * The items of player that can be used on something (kind 35): mode 1 uses the one chosen on
	 * target (an item such as a pet's), with extra (the pet) as its second argument.
	 */
	public static Dialog showItemMenu(Comment player, byte mode, Equipment target, Object extra, Dialog parent) {
		Dialog dialog = screen(35, parent);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(player);
		owner.setEquipment(target);
		owner.setExtra(extra);
		dialog.pushCode(mode);
		return open(dialog);
	}

	private static void fillUseItem(Dialog dialog) {
		Comment player = dialog.getDispatcher().getActor();
		if (player == null || player.skills == null) {
			return;
		}
		Vector items = new Vector();
		if (dialog.nextCode() == 0) {
			// the first row uses the bag's heal items one after another (level -10000: useHealItems)
			Equipment heal = new Equipment();
			heal.name = "\u4e00\u952e\u56de\u8840";
			heal.level = -10000;
			items.addElement(heal);
		}
		for (int slot = SkillList.BAG_START; slot <= player.skills.lastIndex; slot++) {
			Equipment item = player.skills.getItem(slot);
			if (item != null && item.slotType() == 4) {
				items.addElement(item);
			}
		}
		rows(dialog, 5, itemLabels(items), items);
		ChildLink list = dialog.findChild(5);
		if (list != null && list.widget != null) {
			showEquipText(dialog, (Equipment) list.widget.getValue(), null);
		}
	}

	/** The character's list again after an item was used (kind 35). */
	public static void refreshActor(Dialog dialog, Comment player) {
		if (dialog != null) {
			dialog.getDispatcher().setTarget(player);
			fill(dialog);
		}
	}

	/**
	 * A pet's or a hireling's page (kind 61): list 6101 holds it; the buttons act on it
	 * (ActionHandler2.handlePetAction). mode 1 is a pet shown from the bag.
	 */
	public static Dialog showPet(Pet pet, Dialog parent, byte mode) {
		return showAttributes(pet, mode, parent);
	}

	public static Dialog showPet(Pet pet, Dialog parent) {
		return showPet(pet, parent, (byte) 0);
	}

	/** The player's pets (kind 61, list 6101): the one out and those resting in the bag (Pet.collectPets). */
	public static Dialog openPets() {
		Vector pets = Pet.collectPets(GameState.currentPlayer);
		if (pets == null || pets.isEmpty()) {
			return showAttributes(null, (byte) 0, null);
		}
		Dialog dialog = reuse(61, current());
		dialog.setMode((byte) 0);
		dialog.getDispatcher().setItems(pets);
		dialog.getDispatcher().setTarget((ArmyView) pets.elementAt(0));
		setTitle(dialog, "\u5ba0\u7269");
		return open(dialog);
	}

	/** A hireling's page (kind 61); mode 3 offers to hire it. */
	public static Dialog showHirelingDialog(Hireling hireling, byte mode, Dialog parent) {
		return showAttributes(hireling, mode, parent);
	}

	private static Dialog showAttributes(ArmyView who, byte mode, Dialog parent) {
		if (who == null) {
			showMessage("\u6ca1\u6709\u5ba0\u7269\uff01");
			return null;
		}
		Dialog dialog = reuse(61, parent);
		dialog.setMode(mode);
		dialog.getDispatcher().setItems(null);
		dialog.getDispatcher().setTarget(who);
		setTitle(dialog, who.getName());
		return open(dialog);
	}

	/**
	 * Hirelings (kind 61, list 6101, the buttons acting on the one chosen): mode 0 the player's
	 * (Hireling.fetchUsers: join, rest, release), mode 3 the first page of the hire shop of
	 * GameState.pendingCommand (Hireling.fetchHirelings: hire).
	 */
	public static Dialog openHire(byte mode) {
		Vector list;
		if (mode == 0) {
			list = Hireling.fetchUsers(GameState.currentPlayer);
		} else {
			Object[] page = Hireling.fetchHirelings(0, 0);
			list = page == null ? null : (Vector) page[0];
		}
		if (list == null) {
			return null;
		}
		if (list.isEmpty()) {
			showMessage("\u6ca1\u6709\u4f63\u5175\uff01");
			return null;
		}
		Dialog dialog = reuse(61, current());
		dialog.setMode(mode);
		dialog.getDispatcher().setItems(list);
		dialog.getDispatcher().setTarget((ArmyView) list.elementAt(0));
		setTitle(dialog, "\u4f63\u5175");
		return open(dialog);
	}

	private static void fillAttributes(Dialog dialog) {
		ArmyView who = dialog.getDispatcher().getTarget();
		if (who == null) {
			return;
		}
		Vector values = dialog.getDispatcher().getItems();
		if (values == null) {
			values = new Vector();
			values.addElement(who);
		}
		Vector labels = new Vector();
		for (int i = 0; i < values.size(); i++) {
			labels.addElement(((ArmyView) values.elementAt(i)).getName());
		}
		rows(dialog, 6101, labels, values);
		ChildLink list = dialog.findChild(6101);
		if (list != null && list.selected != null) {
			who = (ArmyView) list.selected.getValue();
		}
		// a list shows the chosen one's name and level, its own page (详细) all it carries
		text(dialog, 1, attributesText(who, dialog.getMode(), values != dialog.getDispatcher().getItems()));
		boolean pet = who instanceof Pet;
		show(dialog, 11130, pet);
		show(dialog, 11135, pet);
		show(dialog, 11263, pet);
		show(dialog, 11136, !pet && dialog.getMode() == 3);
		// the hire shop (mode 3) offers hiring and details only: joining, resting and release are the hired's
		show(dialog, 11131, pet || dialog.getMode() != 3);
		show(dialog, 11132, pet || dialog.getMode() != 3);
		show(dialog, 11134, pet || dialog.getMode() != 3);
	}

	/**
	 * The text of a pet's or hireling's page: what its records carry (Pet.readFrom and getStat;
	 * Hireling.readDetail), the time left: a shop's (mode 3) entry as its list gave it (minutes),
	 * once read again or hired (flag 16, Hireling.refreshHireling and hire) its deadline, as the roster's.
	 */
	private static String attributesText(ArmyView who, byte mode, boolean all) {
		StringBuffer sb = new StringBuffer(who.getName());
		sb.append('(').append(who instanceof Hireling ? ((Hireling) who).grade : who.getLevel()).append("\u7ea7)");
		if (!all) {
			return sb.toString();
		}
		if (who instanceof Hireling) {
			Hireling h = (Hireling) who;
			if (!Util.isEmpty(h.desc)) {
				sb.append('\n').append(h.desc);
			}
			sb.append("\n\u54c1\u9636:").append(h.tier).append(" \u519b\u8854:").append(h.rank).append(" \u8d39\u7528:").append(h.cost);
			sb.append("\n\u751f\u547d:").append(h.maxHp).append(" \u6cd5\u529b:").append(h.maxMp);
			sb.append("\n\u6280\u80fd:").append(h.skill);
			sb.append("\n\u5269\u4f59:").append(h.getRemainingTimeText(mode == 3 && !h.hasFlag(16)));
			return sb.toString();
		}
		if (who instanceof Pet) {
			Pet p = (Pet) who;
			sb.append("\n\u751f\u547d:").append(p.hp).append('/').append(p.maxHp).append(" \u6cd5\u529b:").append(p.getStat(30));
			sb.append("\n\u529b\u91cf:").append(p.getStat(6)).append(" \u667a\u529b:").append(p.getStat(7)).append(" \u7cbe\u795e:")
					.append(p.getStat(8)).append(" \u4f53\u8d28:").append(p.getStat(9)).append(" \u8fd0\u6c14:").append(p.getStat(10));
			sb.append("\n\u7ecf\u9a8c:").append(p.getStat(43)).append('/').append(p.getStat(44)).append(" \u5fe0\u8bda:").append(p.loyalty);
			sb.append("\n\u6280\u80fd:").append(p.skillIds == null ? 0 : p.skillIds.length).append(" \u5269\u4f59:")
					.append(p.getDaysLeft()).append("\u5929");
		}
		return sb.toString();
	}

	// ---- the warehouse (kind 95) and the city store

	/** The warehouse (mode 0), the national treasury (1) or the exchange (2) of a character (kind 95). */
	public static Dialog showPanel(byte mode, Comment player) {
		Dialog dialog = reuse(95, null);
		dialog.setMode(mode);
		dialog.getDispatcher().setTarget(player);
		return open(dialog);
	}

	/** The warehouse again (code 50). */
	public static void setPanel(Dialog dialog, boolean reset) {
		if (dialog != null && reset) {
			dialog.init();
		}
		fill(dialog);
	}

	private static void fillStore(Dialog dialog) {
		Comment player = dialog.getDispatcher().getActor();
		if (player == null || player.skills == null) {
			return;
		}
		Vector bag = new Vector();
		Vector store = new Vector();
		for (int slot = SkillList.BAG_START; slot <= player.skills.lastIndex; slot++) {
			if (player.skills.getItem(slot) != null) {
				bag.addElement(player.skills.getItem(slot));
			}
		}
		for (int slot = SkillList.STORE_START; slot < SkillList.STORE_START + SkillList.STORE_SIZE; slot++) {
			if (player.skills.getItem(slot) != null) {
				store.addElement(player.skills.getItem(slot));
			}
		}
		rows(dialog, 34, itemLabels(bag), bag);
		rows(dialog, 9502, itemLabels(store), store);
	}

	/** Keeps the item menu opened from a warehouse row tied to that row: the row stays selected. */
	public static void bindSlot(Dialog dialog, Widget row) {
		if (dialog != null && row != null) {
			dialog.setFocus(row);
		}
	}

	/** The items of a city store in its dialog (the store tab of the city, kind 79). */
	public static void showBag(Dialog dialog, Bag bag, boolean reset) {
		if (dialog == null || bag == null) {
			return;
		}
		dialog.getDispatcher().setBag(bag);
		// the store's items, then the bag's: one chosen is taken out (11141) or put in (11140)
		Vector items = new Vector();
		Vector labels = itemLabels(bag.items);
		Comment player = GameState.currentPlayer;
		for (int i = 0; i < bag.items.size(); i++) {
			items.addElement(bag.items.elementAt(i));
		}
		for (int slot = SkillList.BAG_START; player != null && player.skills != null && slot <= player.skills.lastIndex; slot++) {
			if (player.skills.getItem(slot) != null) {
				items.addElement(player.skills.getItem(slot));
				labels.addElement("\u80cc\u5305 " + itemLabel(player.skills.getItem(slot)));
			}
		}
		rows(dialog, 34, labels, items);
		ChildLink list = dialog.findChild(34);
		if (reset && list != null) {
			list.select(0);
		}
		if (list != null && list.widget != null) {
			dialog.getDispatcher().setSelectedItem((Equipment) list.widget.getValue());
		}
		dialog.layout();
	}

	/** The open bag dialogs show their items again. */
	public static void refreshItems() {
		for (int i = 0; i < open.size(); i++) {
			Dialog d = (Dialog) open.elementAt(i);
			if (d.kind() == 2 || d.kind() == 95 || d.kind() == 35) {
				fill(d);
			}
		}
	}

	// ---- gems and the appraisal

	/**
	 * The gem list of an embedding (kind 15, code 1): its rows are named after the gems (with their
	 * levels when wrap is set), the text is text or, when null, the item the gems go into.
	 */
	public static void open(Dialog menu, Comment player, String text, boolean wrap) {
		if (menu == null) {
			return;
		}
		ChildLink list = menu.findChild(2);
		Vector gems = list == null ? null : (Vector) list.getValue();
		if (gems != null) {
			String[] labels = GameState.buildItemLabels(gems, wrap);
			Vector names = new Vector();
			for (int i = 0; i < labels.length; i++) {
				names.addElement(labels[i]);
			}
			View.setRows(menu, list, names, gems);
			list.setValue(gems);
		}
		Object item = menu.getOwner();
		if (text != null) {
			showText(menu, text);
		} else if (item instanceof Equipment) {
			showText(menu, ((Equipment) item).displayName(true) + "\n" + ((Equipment) item).gemText(true));
		}
		if (player != null) {
			menu.getArgs().push(player);
		}
		menu.layout();
	}

	/**
	 * The result of an appraisal or compose step (kind 15, code 17): text, and the choices to go on
	 * (152), take the new attributes (153) or stop (4). The menu before it (last) is closed.
	 */
	public static Dialog showCompose(Dialog parent, Equipment gem, Comment player, Dialog last, Equipment item,
			int mode, String text) {
		if (last != null) {
			last.consume();
		}
		String[] labels = { GameStrings.getText(152), GameStrings.getText(153), GameStrings.getText(4) };
		Dialog menu = create(text, labels, gem, ActionHandler2.getInstance(), (byte) 17, parent);
		Dispatcher owner = Dispatcher.attach(menu);
		owner.setEquipment(item);
		owner.setTarget(player);
		owner.value = mode;
		return menu;
	}

	// ================================================================ mail

	/** The mail box (kind 42) of the mail list read last: its categories with their unread mail, writing a mail. */
	public static Dialog openMailBox() {
		Dialog dialog = reuse(42, null);
		dialog.getDispatcher().setMailBox(MailMessage.mailBox);
		return open(dialog);
	}

	/** The rows of the mail box that list a counted category (the first five of MailMessage.CATEGORIES), and their names. */
	private static final int[] MAIL_BOXES = { 11273, 11274, 11275, 11276, 11278 };
	private static final String[] MAIL_BOX_NAMES = { "\u73a9\u5bb6\u90ae\u4ef6", "\u4efb\u52a1\u5956\u52b1", "\u5145\u503c\u90ae\u4ef6",
			"\u5ba2\u670d/\u7cfb\u7edf\u90ae\u4ef6", "\u9000\u56de/\u56de\u6267\u90ae\u4ef6" };

	private static void fillMailBox(Dialog dialog) {
		MailMessage box = dialog.getDispatcher().getMailBox();
		for (int i = 0; box != null && i < box.counters.length; i++) {
			text(dialog, MAIL_BOXES[i], MAIL_BOX_NAMES[i] + (box.counters[i] > 0 ? "(" + box.counters[i] + ")" : ""));
		}
	}

	/**
	 * The mails of a category (kind 44, list 2): filter is the category (32 players, 8 tasks, 4
	 * recharges, 18 service and system, 1 sent, 192 returned), title the list's name.
	 */
	public static Dialog openMailList(byte mode, int filter, String title, Dialog parent) {
		Dialog dialog = screen(44, parent);
		dialog.setMode(mode);
		Dispatcher owner = dialog.getDispatcher();
		owner.mailFilter = filter;
		owner.setMailBox(MailMessage.mailBox);
		owner.setItems(MailMessage.listFor(filter));
		setTitle(dialog, title);
		return open(dialog);
	}

	private static void fillMailList(Dialog dialog) {
		Vector mails = dialog.getDispatcher().getItems();
		if (mails == null) {
			mails = new Vector();
		}
		Vector labels = new Vector();
		for (int i = 0; i < mails.size(); i++) {
			MailMessage mail = (MailMessage) mails.elementAt(i);
			labels.addElement(mail.getStatusText() + " " + mail.getDisplayPlayer(true));
		}
		rows(dialog, 2, labels, mails);
		ChildLink list = dialog.findChild(2);
		if (list != null && list.selected == null) {
			// an empty list points at itself, as the contacts do: its handler reads the chosen row's value (no mail)
			list.setWidget(list);
		}
	}

	/**
	 * The mail list read again from the server (after a mail is sent or taken): the mail box and
	 * the open mail list show it.
	 */
	public static void reloadMail() {
		if (!Network.send(Network.buildMailRequest())) {
			return;
		}
		DataStream reply = Network.receive();
		if (reply == null) {
			return;
		}
		MailMessage.readMailList(reply);
		Dialog box = findDialog(42);
		if (box != null) {
			box.getDispatcher().setMailBox(MailMessage.mailBox);
			fill(box);
		}
		Dialog list = findDialog(44);
		if (list != null) {
			list.getDispatcher().setMailBox(MailMessage.mailBox);
			list.getDispatcher().resetMail();
		}
	}

	/** A mail read (kind 55): its text, its attachments (rows 5508) and what can be done with it (list 5511). */
	public static Dialog showMail(MailMessage mail) {
		Dialog dialog = screen(55, findDialog(44));
		dialog.getDispatcher().setMailBox(mail);
		return open(dialog);
	}

	/** Actions on a mail read: whisper to the sender, delete, return (MailMessage.handleAction codes). */
	private static final int[] MAIL_ACTIONS = { 11080, 11084, 11081 };
	private static final String[] MAIL_ACTION_NAMES = { "\u79c1\u804a", "\u5220\u9664\u90ae\u4ef6", "\u9000\u56de\u90ae\u4ef6" };

	private static void fillMail(Dialog dialog) {
		MailMessage mail = dialog.getDispatcher().getMailBox();
		if (mail == null) {
			return;
		}
		text(dialog, 1, mail.describe());
		// each attachment is a list of its own (a copy of list 5521) holding its row 5508: a press on the row takes the
		// attachment from its list's value (ActionHandler2 case 5508)
		ContainerView attached = (ContainerView) dialog.findWidget(5520);
		attached.removeAllChildren();
		// a mail taken, deleted or returned (state 1) offers its attachments no more
		for (int i = 0; !mail.hasState(1) && mail.attachments != null && i < mail.attachments.length; i++) {
			if (mail.attachments[i] != null) {
				ChildLink holder = (ChildLink) dialog.findWidget(5521).copy();
				Vector label = new Vector();
				label.addElement(itemLabel(mail.attachments[i]));
				View.setRows(dialog, holder, label, null);
				holder.setValue(mail.attachments[i]);
				attached.addChild(holder);
			}
		}
		Vector names = new Vector();
		Vector codes = new Vector();
		for (int i = 0; i < MAIL_ACTIONS.length; i++) {
			names.addElement(MAIL_ACTION_NAMES[i]);
			codes.addElement(new Integer(MAIL_ACTIONS[i]));
		}
		rows(dialog, 5511, names, codes);
		show(dialog, 5502, mail.hasAttachments() && !mail.hasState(1));
		// the focus leaves what no longer shows (提取附件 pressed) for the first action
		dialog.init();
	}

	/** The mail box after a list opened from it was closed (code 50): it shows its unread counts again. */
	public static void closeMailPanel(Dialog dialog) {
		fill(dialog);
	}

	/** Writing a mail (kind 43): to name, in mode (MailMessage.sendMode: 2 by name, 1 by id, 3 with a fee; -1 none yet). */
	public static Dialog openMailCompose(String name, byte mode) {
		Dialog dialog = screen(43, current());
		MailMessage mail = new MailMessage();
		if (name != null) {
			mail.setPlayerName(name);
		}
		if (mode >= 0) {
			mail.sendMode = mode;
		}
		dialog.getDispatcher().setMailBox(mail);
		return open(dialog);
	}

	/** A mail to a player (2) or about one (3): writing starts with the name filled in, sent by name. */
	public static Dialog openFor(String name, byte mode) {
		return openMailCompose(name, (byte) 2);
	}

	private static void fillCompose(Dialog dialog) {
		MailMessage mail = dialog.getDispatcher().getMailBox();
		if (mail == null) {
			return;
		}
		text(dialog, 5, "\u6536\u4ef6\u4eba\uff1a" + mail.getDisplayPlayer(true));
		text(dialog, 2, "\u90ae\u8d39\uff1a" + mail.goldFee + ArmyView.currencyLabel(11) + mail.copperFee + ArmyView.currencyLabel(13));
		text(dialog, 7, "\u91d1\u94b1\uff1a" + mail.goldAmount + ArmyView.currencyLabel(11) + mail.copperAmount + ArmyView.currencyLabel(13));
		text(dialog, 9, "\u5185\u5bb9\uff1a" + mail.getDisplayContent(true));
		Vector labels = new Vector();
		Vector items = new Vector();
		for (int i = 0; i < 3; i++) {
			Equipment item = mail.attachments == null ? null : mail.attachments[i];
			labels.addElement(item == null ? "\u9644\u4ef6" + (i + 1) + "\uff1a\u7a7a" : itemLabel(item));
			items.addElement(item);
		}
		rows(dialog, 1, labels, items);
		// the first empty slot is chosen: 4 puts the next item there
		ChildLink slots = dialog.findChild(1);
		if (slots != null) {
			slots.select(items.indexOf(null));
		}
	}

	/** The mail being written shows its fields again. */
	public static void refreshPanel(Dialog dialog) {
		fill(dialog);
	}

	/**
	 * The bag items that can go with a mail (kind 96 in state 0x60): 11150 splits off the part of
	 * the one chosen that goes to the mail being written (its parent, which gets code 117).
	 */
	public static Dialog openMailPicker(byte mode, Dialog parent) {
		Dialog dialog = screen(96, parent);
		dialog.setMode(mode);
		dialog.state = 0x60;
		text(dialog, 11150, "\u653e\u5165\u9644\u4ef6");
		Comment player = GameState.currentPlayer;
		Vector items = new Vector();
		for (int slot = SkillList.BAG_START; player != null && slot <= player.skills.lastIndex; slot++) {
			Equipment item = player.skills.getItem(slot);
			if (item != null && !item.isBound()) {
				items.addElement(item);
			}
		}
		rows(dialog, 34, itemLabels(items), items);
		dialog.show();
		return dialog;
	}

	/** The items attached to a mail (kind 16 list, code 0): choosing one shows it. */
	public static Dialog openEquipList(byte mode, Dialog parent, Equipment[] items) {
		Vector list = new Vector();
		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i] != null) {
				list.addElement(items[i]);
			}
		}
		if (list.isEmpty()) {
			return openMailPicker((byte) 1, parent);
		}
		String[] labels = new String[list.size()];
		itemLabels(list).copyInto(labels);
		return showList(labels, list, -1, ActionHandler2.getInstance(), mode, parent);
	}

	/** The item-operation dialog (kind 96) shows its list again. */
	public static void toggleWindow(Dialog dialog, boolean reset) {
		if (dialog != null && reset) {
			dialog.init();
		}
		fill(dialog);
	}

	// ================================================================ chat

	/** The chat (kind 64): channel n (-1 the one shown), its lines in list 5. */
	public static Dialog openChat(String name, byte mode) {
		Dialog dialog = reuse(64, null);
		Dispatcher owner = dialog.getDispatcher();
		if (name != null) {
			ChatInput input = owner.getInput();
			input.setTarget(name);
			input.mode = mode;
		}
		return open(dialog);
	}

	/** The lines of channel n (-1 the channel of list 5's value) in the chat dialog. */
	public static void refreshMessages(Dialog dialog, int channel) {
		fillChat(dialog, channel);
		if (dialog != null) {
			dialog.layout();
		}
	}

	private static void fillChat(Dialog dialog, int channel) {
		fillChat(dialog, channel, null);
	}

	/** arriving: a line ChatMessage.addMessage files into its channel's list after it posted it, shown on its tab already. */
	private static void fillChat(Dialog dialog, int channel, ChatMessage arriving) {
		ChildLink list = dialog.findChild(5);
		if (list == null) {
			return;
		}
		ChildLink tabs = dialog.findChild(240);
		Vector names = new Vector();
		Vector values = new Vector();
		ChatMessage.addChannelTabs(names, values);
		if (tabs != null && tabs.childCount() != names.size()) {
			int at = tabs.index;
			View.setRows(dialog, tabs, names, values);
			tabs.select(at < 0 ? 0 : at);
		}
		if (channel < 0 && tabs != null && tabs.selected != null) {
			channel = ((Integer) tabs.selected.getValue()).intValue();
		}
		if (channel < 0) {
			channel = list.getValue() instanceof Integer ? ((Integer) list.getValue()).intValue() : 0;
		}
		Vector lines = ChatMessage.listForChannel(channel);
		if (lines == null) {
			lines = new Vector();
		}
		if (arriving != null && arriving.channel == channel && lines.indexOf(arriving) < 0) {
			Vector shown = new Vector();
			shown.addElement(arriving);
			for (int i = 0; i < lines.size(); i++) {
				shown.addElement(lines.elementAt(i));
			}
			lines = shown;
		}
		Vector labels = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			ChatMessage line = (ChatMessage) lines.elementAt(i);
			labels.addElement(line.getDisplayText());
		}
		rows(dialog, 5, labels, lines);
		list.setValue(new Integer(channel));
		ChildLink rows = dialog.findChild(5);
		for (int i = 0; rows != null && i < rows.childCount(); i++) {
			rows.getChild(i).metrics[0] = 8;
			if (rows.getChild(i) instanceof TextLabel) {
				((TextLabel) rows.getChild(i)).setIconText((String) labels.elementAt(i));
			}
		}
		text(dialog, 6, dialog.getDispatcher().getInput().text);
	}

	/** A new chat line reaches the chat dialog: its list shows it when it is on the channel shown. */
	public static void postMessage(Dialog dialog, ChatMessage line, int channel) {
		if (dialog != null && line != null) {
			fillChat(dialog, channel, line);
			dialog.layout();
		}
	}

	/** The chat's input line shows what it holds (after a target was chosen). */
	public static void refreshInput(Dialog dialog) {
		if (dialog != null) {
			ChatInput input = dialog.getDispatcher().getInput();
			text(dialog, 6, (input.mode == 2 ? "@" + input.target + " " : "") + input.text);
			dialog.layout();
		}
	}

	/** Comments on a player's page: a text with the player's name and level. */
	public static Dialog showChat(String title, short level) {
		return show(title, "Lv." + level, false);
	}

	// ================================================================ players and lists

	/** A player's page (kind 84): list 8403 holds the player; page is the menu the page came from. */
	public static Dialog showPlayerInfo(PlayerInfo info, int page) {
		Dialog dialog = screen(84, current());
		dialog.setMode((byte) page);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(info);
		Vector labels = new Vector();
		Vector values = new Vector();
		labels.addElement(info.getDisplayName());
		values.addElement(info);
		rows(dialog, 8403, labels, values);
		text(dialog, 1, info.buildText(true));
		dialog.show();
		return dialog;
	}

	/** Opens a player's page: as showPlayerInfo. */
	public static Dialog openRole(PlayerInfo info, int page) {
		return showPlayerInfo(info, page);
	}

	/**
	 * The actions on a player (kind 93): list 9301 holds the player, the rows of list 9302 are the
	 * actions (codes).
	 */
	public static Dialog showMenu(String[] labels, Vector codes, Dialog parent, ArmyView player, String title) {
		Dialog dialog = screen(93, parent);
		Vector names = new Vector();
		Vector who = new Vector();
		names.addElement(title != null ? title : player.getName());
		who.addElement(player);
		rows(dialog, 9301, names, who);
		Vector actions = new Vector();
		for (int i = 0; i < labels.length; i++) {
			actions.addElement(labels[i]);
		}
		rows(dialog, 9302, actions, codes);
		ChildLink list = dialog.findChild(9302);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			Object code = list.getChild(i).getValue();
			list.getChild(i).setCommandCode(code instanceof Integer ? ((Integer) code).intValue() : -1);
		}
		dialog.getDispatcher().setTarget(player);
		if (parent != null && parent.getDispatcher() != null) {
			// the chat line the menu was opened on: its items, quests and country (11250, 11251, 11286)
			dialog.getDispatcher().setMessage(parent.getDispatcher().getChat());
		}
		dialog.show();
		return dialog;
	}

	/** The friends, blocked, temporary and master lists (kind 60), tab by tab. */
	public static Dialog openList() {
		Dialog dialog = reuse(60, null);
		return open(dialog);
	}

	/** The contacts show the list of the tab chosen. */
	public static void reloadList(Dialog dialog) {
		fill(dialog);
	}

	private static final int[] CONTACT_TABS = { 126, 131, 145, 150 };

	private static void fillContacts(Dialog dialog) {
		ChildLink tabs = dialog.findChild(240);
		if (tabs != null && tabs.childCount() == 0) {
			Vector names = new Vector();
			for (int i = 0; i < CONTACT_TABS.length; i++) {
				names.addElement(GameStrings.getText(CONTACT_TABS[i]));
			}
			View.setRows(dialog, tabs, names, null);
		}
		int tab = tabs == null || tabs.index < 0 ? 0 : tabs.index;
		Vector players;
		if (tab == 2) {
			players = ChatMessage.recentChats;
		} else {
			// the lists of fetchPlayerList: 1 friends, 2 blocked, 3 apprentices, 4 the master (with them)
			Object[] page = PlayerInfo.fetchPlayerList(tab == 3 ? 3 : tab + 1, 0, 20);
			players = page == null ? null : (Vector) page[0];
			Object[] master = tab == 3 && players != null ? PlayerInfo.fetchPlayerList(4, 0, 1) : null;
			for (int i = 0; master != null && i < ((Vector) master[0]).size(); i++) {
				players.addElement(((Vector) master[0]).elementAt(i));
			}
		}
		if (players == null) {
			players = new Vector();
		}
		rows(dialog, 6001, itemLabels(players), players);
		ChildLink list = dialog.findChild(6001);
		if (list != null && list.selected == null) {
			// an empty list points at itself: its handler reads the chosen row's value (no contact), then adds (6005)
			list.setWidget(list);
		}
	}

	/** A list of entries (kind 81): roster targets (mode 1) or server entries (mode 0), the labels given. */
	public static void setList(Dialog dialog, Vector labels) {
		if (dialog == null) {
			return;
		}
		listRows(dialog, labels, dialog.getDispatcher().data);
		dialog.layout();
	}

	/**
	 * The rows of list 8102: labels with the values of data, or a roster page (RosterEntry.fetchRoster:
	 * its entries, shown by name, stand for themselves; data is the page's header, the title).
	 */
	private static void listRows(Dialog dialog, Vector labels, Object data) {
		if (data instanceof Vector) {
			rows(dialog, 8102, labels, (Vector) data);
			return;
		}
		Vector names = new Vector();
		for (int i = 0; i < labels.size(); i++) {
			Object entry = labels.elementAt(i);
			names.addElement(entry instanceof RosterEntry ? ((RosterEntry) entry).name : String.valueOf(entry));
		}
		rows(dialog, 8102, names, labels);
		if (data instanceof String) {
			setTitle(dialog, (String) data);
		}
	}

	/** The chat channels a player hears (kind 66), from a chat line's menu (频道设置) or the chat. */
	public static Dialog openRecords() {
		return openSettings(current());
	}

	/** The activities and the help entries (kind 81, mode 1): the first page of the roster. */
	public static Dialog openActivities() {
		Dialog dialog = screen(81, null);
		dialog.setMode((byte) 1);
		Object[] roster = RosterEntry.fetchRoster(0);
		if (roster != null) {
			dialog.getDispatcher().state = ((Integer) roster[1]).intValue();
			dialog.getDispatcher().data = roster[2];
			dialog.getDispatcher().setItems((Vector) roster[0]);
		}
		return open(dialog);
	}

	private static void fillList(Dialog dialog) {
		Vector labels = dialog.getDispatcher().getItems();
		if (labels != null) {
			listRows(dialog, labels, dialog.getDispatcher().data);
		}
	}

	/** The list of players (kind 82) shows its page again. */
	public static void refreshInfo(Dialog dialog) {
		fill(dialog);
	}

	/** The rows of a page of the player search. */
	private static final int SEARCH_ROWS = 6;

	/**
	 * The player search (kind 82), from the contacts (6006): a page of players of search type 1 or
	 * 2 (the dispatcher's state; 8205 switches it) in list 8201, 907 and 908 turn the page, and text
	 * 8203 shows the details of the player chosen (8202 reads them again).
	 */
	public static Dialog openSearch(Dialog parent) {
		Dialog dialog = screen(82, parent);
		dialog.getDispatcher().state = 1;
		return open(dialog);
	}

	private static void fillSearch(Dialog dialog) {
		Dispatcher owner = dialog.getDispatcher();
		int page = owner.getX();
		Object[] found = PlayerInfo.fetchPlayerPage(owner, owner.state, page, SEARCH_ROWS);
		Vector players = found == null ? new Vector() : (Vector) found[0];
		// type 1 counts the players, type 2 the pages
		owner.setPosition(page, owner.state == 2 ? owner.listTotal : (owner.listTotal + SEARCH_ROWS - 1) / SEARCH_ROWS);
		Vector labels = new Vector();
		for (int i = 0; i < players.size(); i++) {
			PlayerInfo player = (PlayerInfo) players.elementAt(i);
			labels.addElement(player.name == null ? "-" : player.name + (Util.isEmpty(player.title) ? "" : " " + player.title));
		}
		rows(dialog, 8201, labels, players);
		ChildLink list = dialog.findChild(8201);
		if (list != null && list.selected == null) {
			// an empty list points at itself: 8205 and the pages still work
			list.setWidget(list);
		}
		setTitle(dialog, "\u641c\u7d22\u73a9\u5bb6" + owner.state + " (" + (page + 1) + "/" + Math.max(1, owner.getY()) + ")");
		PlayerInfo chosen = list == null || list.selected == null ? null : (PlayerInfo) list.selected.getValue();
		String details = "";
		if (chosen != null && PlayerInfo.loadPlayerExtra(chosen)) {
			details = chosen.header + "\n" + chosen.tag + "\n" + chosen.extraInfo;
		}
		text(dialog, 8203, details);
	}

	/** The team list (kind 73) shows its page again. */
	public static void refreshPage(Dialog dialog) {
		fill(dialog);
	}

	/**
	 * The team (kind 73): list 7302 the player and the other members; 7301 disbands the team (the
	 * leader, text 19) or leaves it (a member, text 17), and is hidden with no team.
	 */
	private static void fillTeam(Dialog dialog) {
		Comment player = GameState.currentPlayer;
		if (player == null) {
			return;
		}
		Vector members = new Vector();
		members.addElement(player);
		for (int i = 0; player.getTeam() != null && i < player.getTeam().size(); i++) {
			members.addElement(player.getTeam().elementAt(i));
		}
		Vector labels = new Vector();
		for (int i = 0; i < members.size(); i++) {
			ArmyView member = (ArmyView) members.elementAt(i);
			labels.addElement(member.getName() + (member.isLeader() ? "(\u961f\u957f)" : ""));
		}
		rows(dialog, 7302, labels, members);
		text(dialog, 7301, GameStrings.getText(player.isLeader() ? 19 : 17));
		show(dialog, 7301, player.hasTeam());
		show(dialog, 30008, player.isLeader());
	}

	// ================================================================ notices and news

	/** The news (kind 102): the titles of the items the server lists (NewsItem.fetchItems), 10202 acts on the one chosen. */
	public static Dialog openNews() {
		NewsItem news = NewsItem.fetchItems();
		if (news == null) {
			return null;
		}
		Dialog dialog = reuse(102, current());
		Vector items = news.getItems();
		Vector labels = new Vector();
		for (int i = 0; i < items.size(); i++) {
			NewsItem item = (NewsItem) items.elementAt(i);
			labels.addElement(item.getTitle());
		}
		rows(dialog, 10201, labels, items);
		dialog.show();
		return dialog;
	}

	/** A notice shown: its title and message, its buttons its accept and refuse texts. */
	public static Dialog show(Notice notice) {
		if (notice == null) {
			return null;
		}
		return newDialog(notice.title, notice.getMessage(), notice.x, notice.y, notice.kind, new Integer(notice.id));
	}

	/**
	 * A notice of an effect (kind 14): title, text, and yes (flag 1) and no (flag 2) applying effect
	 * id; x, y place the view in the map (unused by the text) and kind is the notice's kind.
	 */
	public static Dialog newDialog(String title, String text, int x, int y, byte kind, Integer id) {
		Dialog dialog = create(14);
		dialog.root.setValue(id);
		dialog.state = kind;
		setTitle(dialog, title);
		showText(dialog, text);
		setButtons(dialog, BUTTONS_YES_NO, null, null);
		dialog.getArgs().push(new int[] { x, y });
		dialog.show();
		return dialog;
	}

	/** The notices (kind 104, main menu 11233): list 10401 of GameState.notices, newest first. */
	public static Dialog showNotices() {
		return open(reuse(104, current()));
	}

	/** The notices again (after one was taken). */
	public static void reopen(Dialog dialog) {
		fill(dialog);
	}

	private static void fillNotices(Dialog dialog) {
		Vector notices = GameState.notices;
		Vector labels = new Vector();
		for (int i = 0; i < notices.size(); i++) {
			labels.addElement(((Notice) notices.elementAt(i)).title);
		}
		rows(dialog, 10401, labels, notices);
	}

	/** The tabs of a dialog by number: tab index set on the open dialog of that kind. */
	public static void setTab(int kind, int tab) {
		Dialog dialog = findDialog(kind);
		ChildLink tabs = dialog == null ? null : findTabs(dialog.root);
		if (tabs != null) {
			tabs.select(tab);
		}
	}

	/** A link: the announcement page's address, offered to open in the browser. */
	public static void showLink(String title, String url) {
		if (confirm(title, url, BUTTONS_OK_CANCEL) == YES && GameMIDlet.instance != null) {
			try {
				GameMIDlet.instance.platformRequest(url);
			} catch (Exception e) {
				showMessage(url);
			}
		}
	}

	// ================================================================ settings

	/**
	 * The display settings (kind 63): tabs 240 are the groups, list 6302 the choices of the group
	 * chosen, each choice's code (group * 16 + choice) turned into the setting by computeSetting.
	 */
	public static Dialog openSettings() {
		Dialog dialog = reuse(63, current());
		Dispatcher owner = dialog.getDispatcher();
		Comment player = GameState.currentPlayer;
		owner.setTarget(player);
		owner.setting = player != null ? player.getOptions() : SaveManager.getMask();
		return open(dialog);
	}

	/** The groups of the display settings and their choices; the last group is one bit (0x10000000). */
	private static final String[] SETTING_GROUPS = { "\u4eba\u540d\u663e\u793a", "\u5c0f\u5730\u56fe",
			"\u73a9\u5bb6\u663e\u793a", "\u5730\u56fe\u8d44\u6e90", "\u52a8\u753b\u8d44\u6e90", "\u89d2\u8272\u5f62\u8c61",
			"\u73a9\u5bb6\u6570\u91cf", "\u5ba0\u7269\u6218\u6597\u6307\u4ee4" };
	private static final String[][] SETTING_CHOICES = { { "\u7b80\u5355", "\u8be6\u7ec6", "\u5173" },
			{ "\u9ed8\u8ba4", "\u7b80\u5355", "\u5173" }, { "\u7b80\u5355", "\u8be6\u7ec6", "\u5173" },
			{ "\u9ed8\u8ba4", "\u7b80\u5355", "\u5173" }, { "\u9ed8\u8ba4", "\u7b80\u5355" },
			{ "\u9ed8\u8ba4", "\u7b80\u5355" }, { "\u5168\u90e8", "50\u4eba", "20\u4eba" },
			{ "\u5173\u95ed", "\u5f00\u542f" } };
	private static final int PET_GROUP = 7;
	private static final int PET_BIT = 0x10000000;

	/**
	 * The setting after a choice: code is group * 16 + choice; a group keeps its choice in two bits
	 * at bit 2 * group, the pet command group in bit 0x10000000.
	 */
	public static int computeSetting(int setting, int code) {
		int group = code / 16;
		int choice = code % 16;
		if (group == PET_GROUP) {
			return Util.setBit(choice == 1, PET_BIT, setting);
		}
		return setting & ~(3 << (2 * group)) | (choice & 3) << (2 * group);
	}

	private static int choiceOf(int setting, int group) {
		return group == PET_GROUP ? (Util.hasBit(PET_BIT, setting) ? 1 : 0) : setting >> (2 * group) & 3;
	}

	/** The settings show their choices again; tabChanged when another group was chosen. */
	public static void refreshMenu(Dialog dialog, boolean tabChanged) {
		fillSettings(dialog);
		if (dialog != null) {
			dialog.layout();
		}
	}

	private static void fillSettings(Dialog dialog) {
		ChildLink tabs = dialog.findChild(240);
		if (tabs != null && tabs.childCount() == 0) {
			Vector names = new Vector();
			for (int i = 0; i < SETTING_GROUPS.length; i++) {
				names.addElement(SETTING_GROUPS[i]);
			}
			View.setRows(dialog, tabs, names, null);
		}
		int group = tabs == null || tabs.index < 0 ? 0 : tabs.index;
		int setting = dialog.getDispatcher().setting;
		Vector labels = new Vector();
		for (int i = 0; i < SETTING_CHOICES[group].length; i++) {
			labels.addElement((choiceOf(setting, group) == i ? "\u221a " : "   ") + SETTING_CHOICES[group][i]);
		}
		rows(dialog, 6302, labels, null);
		ChildLink list = dialog.findChild(6302);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			list.getChild(i).setCommandCode(group * 16 + i);
		}
		ChildLink bar = dialog.findChild(240);
		for (int i = 0; bar != null && i < bar.childCount(); i++) {
			bar.getChild(i).setCommandCode(240);
		}
	}

	/** The chat channels a player hears (kind 66): list 1 of channels, 4 switches the one chosen. */
	public static Dialog openSettings(Dialog parent) {
		return open(reuse(66, parent));
	}

	/** The channel switches show the player's options again. */
	public static void refreshSettings(Dialog dialog, Comment player) {
		fillOptions(dialog);
		if (dialog != null) {
			dialog.layout();
		}
	}

	private static void fillOptions(Dialog dialog) {
		Comment player = GameState.currentPlayer;
		ChildLink list = dialog.findChild(1);
		if (player == null || list == null) {
			return;
		}
		Vector labels = new Vector();
		for (int i = 0; i < GameStrings.chatOptionNames.length; i++) {
			labels.addElement((player.hasOption(GameStrings.chatOptionFlags[i]) ? "\u221a " : "   ") + GameStrings.chatOptionNames[i]);
		}
		rows(dialog, 1, labels, null);
		Widget box = dialog.findWidget(4);
		if (box instanceof TextLabel && list.index >= 0) {
			((TextLabel) box).setChecked(player.hasOption(GameStrings.chatOptionFlags[list.index]));
		}
	}

	// ================================================================ the title, servers and roles

	/** Scenes of Game that are dialogs: 5 the title, 6 the roles, 8 the servers, 20 the world's menu bar. */
	public static Dialog showScene(int scene) {
		switch (scene) {
		case 5:
			closeAll();
			Dialog title = open(screen(Util.isEmpty(GameState.loginAccount) ? 215 : 217, null));
			// mode 31 shows the sound setting on its button
			title.sendAction(31);
			return title;
		case 6:
			closeAll();
			return open(screen(216, null));
		case 8:
			closeAll();
			return open(screen(214, null));
		case 20:
			closeAll();
			Dialog hud = screen(211, null);
			hud.show();
			// the world's bar is the screen the guide's hints point into (showOpenHint)
			Screen.activeDialog = hud;
			return hud;
		default:
			return null;
		}
	}

	/** The title screen again (after the sound was switched). */
	public static void redraw(Dialog dialog) {
		if (dialog != null) {
			text(dialog, 2, GameState.soundEnabled ? "\u58f0\u97f3\uff1a\u5f00" : "\u58f0\u97f3\uff1a\u5173");
			dialog.layout();
		}
	}

	/** The servers (kind 214): list 21402 of the servers of the list read last. */
	private static void fillServers(Dialog dialog) {
		Flags list = Flags.getList();
		Vector labels = new Vector();
		Vector entries = new Vector();
		for (int i = 0; i < list.servers.size(); i++) {
			Flags server = (Flags) list.servers.elementAt(i);
			labels.addElement(server.name + (server.state == 4 ? "(\u7ef4\u62a4)" : ""));
			entries.addElement(server);
		}
		rows(dialog, 21402, labels, entries);
		ChildLink rows = dialog.findChild(21402);
		for (int i = 0; rows != null && i < rows.childCount(); i++) {
			rows.getChild(i).setCommandCode(21403);
		}
		// the server entered last is chosen and marked: a quick login to one that asks a captcha lands here
		int last = list.servers.indexOf(Flags.lastServer());
		if (rows != null && rows.getValue() == null && last >= 0) {
			rows.select(last);
			rows.setValue(list.servers.elementAt(last));
			updateLayout(dialog, false);
		}
	}

	/** The server list after a choice: the chosen server is marked. */
	public static void updateLayout(Dialog dialog, boolean reset) {
		if (dialog == null) {
			return;
		}
		ChildLink list = dialog.findChild(21402);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			Widget row = list.getChild(i);
			Flags server = (Flags) row.getValue();
			View.setText(row, (server == list.getValue() ? "\u221a " : "") + server.name + (server.state == 4 ? "(\u7ef4\u62a4)" : ""));
		}
		dialog.layout();
	}

	/** Role slots an account has. */
	private static final int ROLE_SLOTS = 3;

	/** The role slots (kind 216): list 1 of the slots, Game.playerAt(i) in slot i. */
	private static void fillRoles(Dialog dialog) {
		Vector labels = new Vector();
		Vector roles = new Vector();
		for (int i = 0; i < ROLE_SLOTS; i++) {
			PlayerInfo role = Game.playerAt(i);
			labels.addElement(role == null ? "\u521b\u5efa\u89d2\u8272" : role.getDisplayName());
			roles.addElement(role);
		}
		rows(dialog, 1, labels, roles);
		ChildLink list = dialog.findChild(1);
		if (list != null && Game.slotIndex >= 0 && Game.slotIndex < list.getCount()) {
			list.select(Game.slotIndex);
		}
		showRoleSlot(dialog, list == null || list.widget == null ? null : (PlayerInfo) list.widget.getValue());
	}

	/** A role slot's role described in the role dialog. */
	public static void showRoleSlot(Dialog dialog, PlayerInfo role) {
		ChildLink list = dialog == null ? null : dialog.findChild(1);
		if (list != null) {
			Game.slotIndex = list.index;
		}
		text(dialog, 2, role == null ? "\u8be5\u4f4d\u7f6e\u6ca1\u6709\u89d2\u8272" : role.buildText(true));
		// a role marked for deletion (state 4, toggleRoleDeletion) shows when it goes; button 4 restores it
		boolean deleting = role != null && role.hasState(4);
		if (deleting) {
			text(dialog, 2, role.buildText(true) + "\n\u5c06\u4e8e" + Math.max(0, (role.expireTime - System.currentTimeMillis()) / 60000)
					+ "\u5206\u949f\u540e\u5220\u9664");
		}
		text(dialog, 4, deleting ? "\u6062\u590d\u89d2\u8272" : "\u5220\u9664\u89d2\u8272");
		if (dialog != null) {
			dialog.layout();
		}
	}

	/** The role being made (kind 18): its name, race, class, level and face. */
	public static void showPlayerInfo(Dialog dialog, PlayerInfo role) {
		if (dialog == null || role == null) {
			return;
		}
		dialog.root.setValue(role);
		fill(dialog);
	}

	/** The role being made shows its values again. */
	public static void updatePlayerInfo(Dialog dialog, PlayerInfo role) {
		showPlayerInfo(dialog, role);
	}

	/** Makes a role: a view that fits the screen before it is shown. */
	public static void pack(Dialog dialog) {
		if (dialog != null) {
			dialog.root.setMinWidth(0);
			dialog.layout();
		}
	}

	private static final String[] RACES = { "\u4eba\u65cf", "\u9b54\u65cf" };
	private static final String[] JOBS = { "\u6b66\u58eb", "\u6cd5\u5e08", "\u5c04\u624b" };
	private static final String[] FACES = { "\u5f62\u8c611", "\u5f62\u8c612", "\u5f62\u8c613" };

	private static void fillRole(Dialog dialog) {
		Object value = dialog.root.getValue();
		if (!(value instanceof PlayerInfo)) {
			return;
		}
		PlayerInfo role = (PlayerInfo) value;
		text(dialog, 6, "\u540d\u5b57\uff1a" + role.getName());
		choices(dialog, 2, RACES, role.race);
		choices(dialog, 3, JOBS, role.job);
		choices(dialog, 5, FACES, role.face);
	}

	/** A row of choices (a link whose kind is its code): the one chosen selected. */
	private static void choices(Dialog dialog, int id, String[] names, int chosen) {
		Vector labels = new Vector();
		for (int i = 0; i < names.length; i++) {
			labels.addElement(names[i]);
		}
		rows(dialog, id, labels, null);
		ChildLink list = dialog.findChild(id);
		if (list != null && chosen >= 0 && chosen < list.getCount()) {
			list.select(chosen);
		}
	}

	// ================================================================ the world's menus

	/** The main menu (kind 212): each row runs its code. */
	public static Dialog showMainMenu() {
		return open(reuse(212, current()));
	}

	/** The side menu (kind 212 in mode 1): the social and team commands. */
	public static Dialog openSideMenu() {
		Dialog dialog = screen(212, current());
		dialog.setMode((byte) 1);
		return open(dialog);
	}

	/** The tool menu (kind 212 in mode 2): settings, help, records. */
	public static Dialog openToolMenu() {
		Dialog dialog = screen(212, current());
		dialog.setMode((byte) 2);
		return open(dialog);
	}

	/** The command menu (kind 212 in mode 3): army and country commands. */
	public static Dialog openCommandMenu() {
		Dialog dialog = screen(212, current());
		dialog.setMode((byte) 3);
		return open(dialog);
	}

	/** Menus of the menu bar: the rows of list 21201 in a mode. */
	private static final int[][] MENU_CODES = { { 11208, 944, 946, 11267, 11268, 11207, 11221, 11232, 11243, 11233, 11216, 11229, 11269, 16005, 11218, 11201, 11287, 11231, 11202 },
			{ 11221, 11232, 16005 }, { 11218, 11244, 16005, 11259 }, { 11211, 11214, 11283 } };
	private static final String[][] MENU_NAMES = {
			{ "\u80cc\u5305", "\u5c5e\u6027", "\u5ba0\u7269", "\u4f63\u5175", "\u62db\u52df", "\u4efb\u52a1", "\u597d\u53cb", "\u90ae\u4ef6", "\u804a\u5929", "\u6d88\u606f", "\u961f\u4f0d", "\u76f8\u518c", "\u65b0\u95fb", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u7269\u54c1", "\u5e02\u573a", "\u6ce8\u9500", "\u5173\u95ed" },
			{ "\u597d\u53cb", "\u90ae\u4ef6", "\u6d3b\u52a8" },
			{ "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u6d3b\u52a8", "\u5ba2\u670d" },
			{ "\u519b\u961f", "\u79bb\u5f00\u519b\u961f", "\u56fd\u5bb6" } };

	/** A menu of the menu bar (kind 212): the menu of a mode, or the menu kind (12 tasks; 13 the team, kind 73). */
	public static Dialog openMenu(byte mode, int kind) {
		if (kind == 12) {
			Dialog quests = open(reuse(37, current()));
			GameState.resumeGuide(37);
			return quests;
		}
		if (kind == 13) {
			return open(reuse(73, current()));
		}
		Dialog dialog = screen(212, current());
		dialog.setMode((byte) (kind == 12 ? 0 : mode));
		return open(dialog);
	}

	/** A menu of the menu bar opened from a dialog (the chat's menu). */
	public static Dialog openMenu(byte mode, Dialog parent) {
		Dialog dialog = screen(212, parent);
		dialog.setMode(mode);
		return open(dialog);
	}

	private static void fillMenu(Dialog dialog) {
		int mode = Math.max(0, Math.min(MENU_CODES.length - 1, dialog.getMode()));
		Vector labels = new Vector();
		for (int i = 0; i < MENU_NAMES[mode].length; i++) {
			labels.addElement(MENU_NAMES[mode][i]);
		}
		rows(dialog, 21201, labels, null);
		ChildLink list = dialog.findChild(21201);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			list.getChild(i).setCommandCode(MENU_CODES[mode][i]);
		}
	}

	/** The bag of the player at a tab (11208: 0, the warehouse 11224: 1). */
	public static Dialog openBagTab(Comment player, int tab) {
		Dialog dialog = showBag(current(), player);
		ChildLink tabs = dialog.findChild(240);
		if (tabs != null && tabs.index != tab) {
			tabs.select(tab);
			fill(dialog);
		}
		return dialog;
	}

	/** The player's own page: the attributes (944: tab -1, kind 3), the titles (11237: 31). */
	public static Dialog openPlayerPage(Comment player, int tab) {
		if (player == null) {
			return null;
		}
		if (tab < 0) {
			return showPoints(player);
		}
		PlayerInfo info = new PlayerInfo();
		if (!PlayerInfo.loadPlayerDetail(player, info)) {
			return null;
		}
		return showPlayerInfo(info, tab < 0 ? 0 : tab);
	}

	/** The stats free points go into (Comment's stat ids): strength, intellect, spirit, vitality, luck. */
	private static final int[] POINT_STATS = { 6, 7, 8, 9, 10 };

	/**
	 * The attributes (kind 3): 1 the free points, list 4 a row of each stat with - (17) and + (18),
	 * 44 adds the points put in once a question (flag 256) is answered yes; then the page shows
	 * again. ActionHandler2 has no case for kind 3: the page answers its presses itself (POINTS).
	 * It opens with what the server answers for no points added.
	 */
	public static Dialog showPoints(Comment player) {
		int[] added = new int[POINT_STATS.length];
		if (!addPoints(player, added)) {
			return null;
		}
		Dialog dialog = screen(3, current());
		dialog.handler = POINTS;
		dialog.root.setValue(added);
		Vector labels = new Vector();
		Vector values = new Vector();
		for (int i = 0; i < added.length; i++) {
			labels.addElement("");
			values.addElement(new Integer(i));
		}
		rows(dialog, 4, labels, values);
		fillPoints(dialog, player);
		dialog.show();
		GameState.resumeGuide(3);
		return dialog;
	}

	/** The free points left and each stat (without what the worn items add) with the points put in. */
	private static void fillPoints(Dialog dialog, Comment player) {
		int[] added = (int[]) dialog.root.getValue();
		int left = player.statPoints;
		for (int i = 0; i < added.length; i++) {
			int id = POINT_STATS[i];
			left -= added[i];
			View.setText(dialog.findChild(4).getChild(i), Formatter.statName(id) + " " + (player.getStat(id) - player.getBonus(1, id) + added[i]));
		}
		text(dialog, 1, "\u53ef\u5206\u914d\u70b9\u6570: " + left);
	}

	/** Sends the points put into each stat and takes the answer: the free points left and the stats. */
	private static boolean addPoints(Comment player, int[] added) {
		if (!Network.send(Network.pointsRequest(POINT_STATS, added))) {
			return false;
		}
		ByteReader reply = Network.receive();
		player.statPoints = reply.readShort();
		player.applyStats(reply);
		return true;
	}

	/** The attributes' presses: - or + of a row (a row itself: +), 44 the question, whose yes adds the points. */
	private static final ActionHandler POINTS = new ActionHandler() {
		public void applyAction(Dialog ctx, int mode) {
			Widget pressed = mode == 0 ? ctx.getFocusedWidget() : null;
			int code = pressed == null ? -1 : pressed.getCode();
			int[] added = (int[]) ctx.root.getValue();
			Comment player = GameState.currentPlayer;
			if (ctx.kind() == 14 || mode == 1) {
				ctx.consume();
				if (code == 2 && addPoints(player, added)) {
					showPoints(player);
				}
				return;
			}
			int sum = 0;
			for (int i = 0; i < added.length; i++) {
				sum += added[i];
			}
			if (code == 44 && sum > 0) {
				ctx.consume();
				// the guide's step at 44 (22) ends once no dialog is open: it sees the page closed before the question opens
				GameState.checkGuideTarget();
				Dialog question = create(14);
				question.handler = this;
				question.root.setValue(added);
				question.setState(true, 256);
				showText(question, "\u786e\u8ba4\u52a0\u70b9?");
				setButtons(question, BUTTONS_YES_NO, null, null);
				question.show();
				GameState.resumeGuide(14);
			} else if (pressed != null && pressed.getParent() == ctx.findChild(4)) {
				Widget row = pressed.parent == pressed.getParent() ? pressed : pressed.parent;
				int i = ((Integer) row.getValue()).intValue();
				int step = code == 17 ? -1 : 1;
				if (added[i] + step >= 0 && sum + step <= player.statPoints) {
					added[i] += step;
					fillPoints(ctx, player);
					GameState.resumeGuide(3);
				}
			}
		}

		public void skipAction(Dialog ctx) {
			ctx.consume();
		}
	};

	/** The menu bar's mode: 1 shows it folded (only its toggle), 0 whole. */
	public static void setMode(int mode) {
		Dialog hud = findDialog(211);
		if (hud != null) {
			hud.setMode((byte) mode);
			for (int i = 0; i < hud.root.childCount(); i++) {
				Widget w = hud.root.getChild(i);
				w.setVisible(mode == 0 || w.getCode() == 938 || w.getCode() == 11210);
			}
			hud.layout();
		}
	}

	/** A page of help: its number's text (-1 the first page). */
	public static Dialog showPage(int page) {
		int i = page < 0 || page >= HELP.length ? 0 : page;
		return show(GameStrings.getText(15), HELP[i], false);
	}

	/** The help pages. */
	private static final String[] HELP = {
			"\u65b9\u5411\u952e\u79fb\u52a8\uff0c5\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002",
			"1\u952e\uff1a\u5c5e\u6027\n3\u952e\uff1a\u80cc\u5305\n7\u952e\uff1a\u4efb\u52a1",
			"\u4e0e\u5934\u4e0a\u6709\u6807\u8bb0\u7684NPC\u5bf9\u8bdd\u53ef\u4ee5\u9886\u53d6\u4efb\u52a1\u3002",
			"\u6253\u5f00\u80cc\u5305\u9009\u62e9\u7269\u54c1\u53ef\u4ee5\u88c5\u5907\u3001\u4f7f\u7528\u6216\u4e22\u5f03\u3002",
			"\u5728\u6446\u644a\u9875\u4e0a\u67b6\u7269\u54c1\u540e\u5f00\u59cb\u6446\u644a\uff0c\u5176\u4ed6\u73a9\u5bb6\u53ef\u4ee5\u8d2d\u4e70\u3002",
			"\u4f60\u5df2\u662f\u8001\u73a9\u5bb6\u4e86\uff0c\u66f4\u591a\u73a9\u6cd5\u8bf7\u67e5\u770b\u6d3b\u52a8\u5217\u8868\u3002" };

	/** The guide: the help pages one by one, each a question whether to go on. */
	public static void openGuide() {
		for (int i = 0; i < HELP.length; i++) {
			if (confirm(GameStrings.getText(15), HELP[i], "\u4e0b\u4e00\u9875", "\u5173\u95ed", BUTTONS_YES_NO) != YES) {
				return;
			}
		}
	}

	/** A hint by number: 1 the attributes, 2 the bag. */
	public static Dialog showHint(byte hint) {
		return showPage(hint);
	}

	/** A tip by number: 0 the keys. */
	public static Dialog showTip(byte tip) {
		return showPage(tip);
	}

	/** The status of the menu bar again (11282): its values read anew. */
	public static void refreshWindow(byte mode) {
		Dialog hud = findDialog(211);
		if (hud != null) {
			hud.setMode(mode);
			fill(hud);
		}
	}

	// ================================================================ photos

	/** A player's photos (kind 86): list 8602 of the photos, the buttons act on the one shown. */
	public static Dialog openPanel(ArmyView player) {
		Dispatcher info = Photo.fetchDetail(player);
		if (info == null) {
			return null;
		}
		Dialog dialog = screen(86, current());
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(player);
		owner.setPhoto(cover(info));
		owner.content = info.content;
		setTitle(dialog, player.getName());
		return open(dialog);
	}

	/** The actions on an album's photo as a list (kind 85, list 8502), over the album: its player and photo. */
	public static Dialog openPhotoActions(Dialog album) {
		Dialog dialog = screen(85, album);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(album.getDispatcher().getTarget());
		owner.setPhoto(album.getDispatcher().getPhoto());
		setTitle(dialog, album.getDispatcher().getTarget().getName());
		return open(dialog);
	}

	/** The album's counters (Photo.fetchDetail) stand for its first photo, which praise acts on. */
	private static Photo cover(Dispatcher info) {
		Photo photo = info.getPhoto();
		if (info.content instanceof Vector && !((Vector) info.content).isEmpty()) {
			photo.photoIndex = ((Photo) ((Vector) info.content).elementAt(0)).photoIndex;
		}
		return photo;
	}

	/** The photos again: reload (true) fetches them anew. */
	public static void refreshPhotos(Dialog dialog, boolean reload) {
		if (dialog == null) {
			return;
		}
		Dispatcher owner = dialog.getDispatcher();
		if (reload && owner.getTarget() != null) {
			Dispatcher info = Photo.fetchDetail(owner.getTarget());
			if (info != null) {
				owner.setPhoto(cover(info));
				owner.content = info.content;
			}
		}
		fill(dialog);
		// read again, the list brings only the first photo's picture: the one on show gets its own
		ChildLink list = dialog.findChild(8602);
		if (reload && list != null && list.selected != null && Photo.refresh((Photo) list.selected.getValue())) {
			fill(dialog);
		}
	}

	private static void fillPhotos(Dialog dialog) {
		Object content = dialog.getDispatcher().content;
		Vector photos = content instanceof Vector ? (Vector) content : new Vector();
		Vector labels = new Vector();
		for (int i = 0; i < photos.size(); i++) {
			labels.addElement("\u7167\u7247" + (i + 1));
		}
		rows(dialog, 8602, labels, photos);
		ChildLink list = dialog.findChild(8602);
		Photo shown = list != null && list.selected != null ? (Photo) list.selected.getValue() : null;
		Photo counts = dialog.getDispatcher().getPhoto();
		// the photo shown is drawn (once its picture is loaded) and described
		Widget picture = dialog.findWidget(8603);
		if (picture instanceof ContentPanel) {
			((ContentPanel) picture).setDecoration(shown == null || shown.isUnderReview() ? null : shown.image);
		}
		show(dialog, 11245, dialog.getDispatcher().getTarget() == GameState.currentPlayer);
		text(dialog, 1, (shown == null ? "" : (shown.getDataLength() > 0 ? shown.describe() : Photo.getCreator(shown)) + "\n") + (counts == null ? ""
				: "\u8d5e" + counts.getUpCount() + " \u8e29" + counts.getDownCount() + " \u8bc4\u8bba" + counts.getCommentCount()
						+ " \u7559\u8a00" + counts.getReplyCount()));
	}

	/** The comments on a player's photo (kind 83): list 8303 of those who commented. */
	public static Dialog openComments(ArmyView player, Photo photo, Dialog parent) {
		return comments(player, photo, parent, 0);
	}

	/** The replies to a player (kind 83 in mode 1). */
	public static Dialog openReplies(ArmyView player, Dialog parent) {
		return comments(player, null, parent, 1);
	}

	private static Dialog comments(ArmyView player, Photo photo, Dialog parent, int type) {
		Object[] page = Photo.fetchUsers(type, player.getName(), 0, 10);
		if (page == null) {
			return null;
		}
		Dialog dialog = screen(83, parent);
		dialog.setMode((byte) type);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(player);
		owner.setPhoto(photo);
		owner.content = page[0];
		// the page shown (start, count) that the list's page buttons move on from (Photo.dispatch), within its pages
		owner.setPosition(0, 10);
		owner.listTotal = ((Integer) page[1]).intValue();
		return open(dialog);
	}

	/** The friends of an album's player (kind 83 in mode 2): their names and what they wrote (Photo.fetchFriends). */
	public static Dialog openFriends(ArmyView player, Dialog parent) {
		Object[] page = Photo.fetchFriends(player, 0, 10);
		if (page == null) {
			return null;
		}
		Dialog dialog = screen(83, parent);
		dialog.setMode((byte) 2);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(player);
		owner.content = page[0];
		owner.setPosition(0, 10);
		owner.listTotal = ((Integer) page[1]).intValue();
		return open(dialog);
	}

	/** The people of a comment list (kind 83): its content, a page of players (with what they wrote, when known). */
	private static void fillComments(Dialog dialog) {
		Object content = dialog.getDispatcher().content;
		Vector users = content instanceof Vector ? (Vector) content : new Vector();
		Vector labels = new Vector();
		for (int i = 0; i < users.size(); i++) {
			ArmyView user = (ArmyView) users.elementAt(i);
			labels.addElement(Util.isEmpty(user.desc) ? user.getName() : user.getName() + "\uff1a" + user.desc);
		}
		rows(dialog, 8303, labels, users);
	}

	// ================================================================ shops, stalls and trade

	/**
	 * Goods to buy (kind 68): a shop's (mode 0) or a player's stall (mode 1, target its owner).
	 * List 4212 holds the goods; 6813 buys the one chosen, 4222 describes it.
	 */
	public static Dialog showItemList(Vector items, ArmyView target, int mode) {
		Dialog dialog = screen(68, current());
		dialog.setMode((byte) mode);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(target);
		owner.setItems(items);
		setTitle(dialog, target != null ? target.getName() + GameStrings.getText(100) : GameStrings.getText(62));
		Vector tab = new Vector();
		tab.addElement(target != null ? target.getName() : GameStrings.getText(62));
		if (mode == 0) {
			// an NPC shop also buys: its second tab lists the bag
			tab.addElement(GameStrings.getText(99));
		}
		rows(dialog, 240, tab, null);
		return open(dialog);
	}

	/**
	 * The market (kind 68 in mode 2): tab 购买 the listings found (bought with 6813), tab 收购 the
	 * buy orders (supplied with 6813); 6814 publishes a buy order for the goods chosen.
	 */
	public static Dialog openMarket() {
		Dialog dialog = showItemList(new Vector(), null, 2);
		Vector tabs = new Vector();
		tabs.addElement(GameStrings.getText(62));
		tabs.addElement(GameStrings.getText(115));
		rows(dialog, 240, tabs, null);
		return open(dialog);
	}

	/** The goods of the shop of GameState.pendingCommand (mode 0 buy). */
	public static Dialog showShopList(byte mode) {
		Goods.openShop(GameState.pendingCommand);
		Dialog dialog = findDialog(68);
		if (dialog != null) {
			dialog.setMode(mode);
		}
		return dialog;
	}

	/**
	 * The compose list (mode 0) or the point exchange (mode 1) of the NPC code GameState.pendingCommand
	 * (kind 201): its goods in list 20102, composed with 11183 or exchanged with 11187.
	 */
	public static Dialog showTradeList(byte mode) {
		Vector items = mode == 0 ? GameState.loadComposeList() : GameState.loadExchangeList();
		if (items == null) {
			return null;
		}
		Dialog dialog = screen(201, current());
		dialog.setMode(mode);
		dialog.getDispatcher().setItems(items);
		setTitle(dialog, mode == 0 ? "\u5408\u6210" : "\u79ef\u5206\u5151\u6362");
		return open(dialog);
	}

	private static void fillTrade(Dialog dialog) {
		Vector goods = dialog.getDispatcher().getItems();
		Vector labels = new Vector();
		for (int i = 0; goods != null && i < goods.size(); i++) {
			Goods item = (Goods) goods.elementAt(i);
			labels.addElement(dialog.getMode() == 0 ? goodsLabel(item) : itemLabel(item) + " " + item.pointCost + "\u79ef\u5206");
		}
		rows(dialog, 20102, labels, goods);
		show(dialog, 11183, dialog.getMode() == 0);
		show(dialog, 11187, dialog.getMode() == 1);
	}

	/** The player's own stall (kind 68 with its stall slot 44): tabs 113, 115, 114 and the stall's goods. */
	public static Dialog openStall(Dialog parent) {
		Dialog dialog = screen(68, parent);
		dialog.setMode((byte) 4);
		Dispatcher owner = dialog.getDispatcher();
		owner.setTarget(GameState.currentPlayer);
		Vector tabs = new Vector();
		tabs.addElement(GameStrings.getText(113));
		tabs.addElement(GameStrings.getText(115));
		tabs.addElement(GameStrings.getText(114));
		rows(dialog, 240, tabs, null);
		dialog.getArgs().push(GameState.currentPlayer);
		dialog.root.setValue(GameState.currentPlayer);
		return open(dialog);
	}

	private static void fillStall(Dialog dialog) {
		Dispatcher owner = dialog.getDispatcher();
		boolean stall = dialog.getMode() == 4;
		Vector goods = stall ? GameState.stallItems : owner.getItems();
		ChildLink tabs = dialog.findChild(240);
		boolean selling = dialog.getMode() == 0 && tabs != null && tabs.index == 1;
		if (selling) {
			// the shop's sell tab: what the bag holds, sold with 6813
			goods = new Vector();
			SkillList bag = GameState.currentPlayer.skills;
			for (int slot = SkillList.BAG_START; slot <= bag.lastIndex; slot++) {
				if (bag.getItem(slot) != null && !bag.getItem(slot).isOnStall()) {
					goods.addElement(bag.getItem(slot));
				}
			}
		}
		boolean market = dialog.getMode() == 2;
		if (market) {
			// the listings of the search 查找 saved (any name at first), or the buy orders
			Object[] found = tabs.index == 1 ? Goods.fetchRecords(1, null, 0, 20)
					: Goods.restoreState(owner.data instanceof Object[] ? (Object[]) owner.data : new Object[] { new Byte((byte) 0), new Byte((byte) 0), new Byte((byte) 0),
							new Byte((byte) 1), new Byte((byte) 1), "" }, GameState.pendingCommand, 0);
			goods = found == null ? null : (Vector) found[0];
		}
		show(dialog, 6814, market);
		if (market && dialog.findWidget(6802).getValue() == null) {
			// what 查找 (6803) searches with (Goods.saveState): any name, the first filter and sort
			dialog.findWidget(6802).setValue("");
			text(dialog, 6802, "\u7269\u54c1\u540d\u79f0");
			dialog.findWidget(6804).setValue(new Byte((byte) 0));
			dialog.findWidget(6806).setValue(new Byte((byte) 0));
		}
		text(dialog, 6813, GameStrings.getText(selling ? 63 : market && tabs.index == 1 ? 114 : 62));
		// the filter and sort of the listings 查找 finds (not of the buy orders)
		show(dialog, 6804, market && tabs.index == 0);
		show(dialog, 6806, market && tabs.index == 0);
		if (market) {
			text(dialog, 6804, "\u7b5b\u9009:" + Formatter.marketFilters[((Byte) dialog.findWidget(6804).getValue()).byteValue()]);
			text(dialog, 6806, "\u6392\u5e8f:" + Formatter.marketSorts[((Byte) dialog.findWidget(6806).getValue()).byteValue()]);
		}
		if (goods == null) {
			goods = new Vector();
		}
		Vector labels = new Vector();
		for (int i = 0; i < goods.size(); i++) {
			Object item = goods.elementAt(i);
			labels.addElement(item instanceof Goods ? goodsLabel((Goods) item)
					: item instanceof Equipment ? itemLabel((Equipment) item) : String.valueOf(item));
		}
		rows(dialog, stall ? 6825 : 4212, labels, goods);
		show(dialog, 4212, !stall);
		show(dialog, 6825, stall);
		show(dialog, 6826, stall);
		show(dialog, 6802, stall || market);
		show(dialog, 6805, stall);
		show(dialog, 6807, stall);
		show(dialog, 6813, !stall);
		// an NPC shop's goods are also bought 99 or 30 at a time (handleMenuOption, by the button's text)
		show(dialog, 4210, dialog.getMode() == 0 && !selling);
		show(dialog, 4211, dialog.getMode() == 0 && !selling);
		show(dialog, 4222, !stall);
		Widget slot = dialog.findWidget(stall ? 44 : 6827);
		Widget other = dialog.findWidget(stall ? 6827 : 44);
		if (slot != null && slot.parent == null) {
			dialog.root.addChild(slot);
		}
		if (other != null && other.parent != null) {
			other.parent.removeChild(other, false);
		}
		if (stall) {
			Vector actions = new Vector();
			actions.addElement(GameStrings.getText(123));
			actions.addElement(GameStrings.getText(124));
			rows(dialog, 6826, actions, null);
		}
	}

	private static String goodsLabel(Goods goods) {
		StringBuffer label = new StringBuffer(itemLabel(goods));
		if (goods.gold > 0) {
			label.append(' ').append(goods.gold).append(ArmyView.currencyLabel(11));
		}
		if (goods.goldLeaf > 0) {
			label.append(' ').append(goods.goldLeaf).append(ArmyView.currencyLabel(12));
		}
		if (goods.copper > 0) {
			label.append(' ').append(goods.copper).append(ArmyView.currencyLabel(13));
		}
		return label.toString();
	}

	/** The stall dialog shows its goods again. */
	public static void refreshStall(Dialog dialog) {
		fill(dialog);
	}

	/** The stall dialog shows its goods again (reset: from the first row). */
	public static void refreshStallView(Dialog dialog, boolean reset) {
		if (reset && dialog != null) {
			dialog.init();
		}
		fill(dialog);
	}

	/** The stall dialog shows its title again. */
	public static void refreshStallInfo(Dialog dialog) {
		fill(dialog);
	}

	/** The stall's goods again (after a goods tab was chosen). */
	public static void refreshGoods(Dialog dialog, boolean reset) {
		refreshStallView(dialog, reset);
	}

	/** The market's goods again, filtered by the filter chosen (13) or the sort (14). */
	public static void refreshGrid(Dialog dialog, boolean filter) {
		if (dialog == null) {
			return;
		}
		Dispatcher owner = dialog.getDispatcher();
		Widget field = dialog.findWidget(filter ? 6804 : 6806);
		if (field != null && field.getValue() instanceof Byte) {
			owner.state = ((Byte) field.getValue()).byteValue();
		}
		fill(dialog);
	}

	/** The goods list of a dialog again. */
	public static void refreshList(Dialog dialog) {
		fill(dialog);
	}

	/** The listings again; reload fetches them anew. */
	public static void refreshList(Dialog dialog, boolean reload) {
		if (dialog != null && reload) {
			Vector items = Goods.fetchListings();
			if (items != null) {
				dialog.getDispatcher().setItems(items);
			}
		}
		fill(dialog);
	}

	/** The buy orders again, fetched anew. */
	public static void refreshBuyOrders(Dialog dialog) {
		if (dialog != null) {
			Vector items = Goods.fetchBuyOrders();
			if (items != null) {
				dialog.getDispatcher().setItems(items);
			}
			fill(dialog);
		}
	}

	/** A market dialog after a sale: its goods again for player. */
	public static void showPanel(Dialog dialog, Comment player, boolean reset) {
		if (dialog != null) {
			if (reset) {
				dialog.init();
			}
			fill(dialog);
		}
	}

	/** An item-operation dialog after a sale: its items again. */
	public static void refreshPanel(Dialog dialog, Comment player) {
		showPanel(dialog, player, false);
	}

	/** The stall's goods after the bag changed (Goods.openShop's list): the top market dialog again. */
	public static void refreshWindow() {
		Dialog dialog = findDialog(68);
		if (dialog != null) {
			fill(dialog);
		}
	}

	/** The price dialog (kind 37) again, its list of targets and its panel. */
	public static void refreshItems(Dialog dialog) {
		fill(dialog);
	}

	/** The price dialog's mode: on shows the entries (the activity maps), off the targets. */
	public static void setMode(Dialog dialog, boolean on) {
		if (dialog != null) {
			dialog.setMode((byte) (on ? 1 : 0));
			setPanelVisible(dialog, on);
		}
	}

	/** Shows or hides the entries panel (list 8102) of the price dialog, filled from its pending list. */
	public static void setPanelVisible(Dialog dialog, boolean visible) {
		if (dialog == null) {
			return;
		}
		Vector entries = dialog.getDispatcher().pending;
		if (visible && entries != null) {
			Vector labels = new Vector();
			for (int i = 0; i < entries.size(); i++) {
				labels.addElement(((ServerEntry) entries.elementAt(i)).name);
			}
			rows(dialog, 8102, labels, entries);
		}
		show(dialog, 8102, visible);
		dialog.layout();
	}

	/**
	 * The quests taken (kind 37, 任务): list 1 of them, each row the quest; a row fires 9
	 * (查看详细), which shows the quest and hands it in when it is done. The row's text carries
	 * the 9 too, where the guide's step 4 points.
	 */
	private static void fillQuests(Dialog dialog) {
		Vector quests = new Vector();
		Vector labels = new Vector();
		for (int i = 0; i < Tasks.taken.size(); i++) {
			PriceInfo quest = (PriceInfo) Tasks.taken.elementAt(i);
			quests.addElement(quest);
			labels.addElement(quest.isReady() ? quest.label + " (" + "\u53ef\u5b8c\u6210" + ")" : quest.label);
		}
		rows(dialog, 1, labels, quests);
		ChildLink list = dialog.findChild(1);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			((ContainerView) list.getChild(i)).getChild(0).metrics[0] = 9;
		}
		text(dialog, 2, quests.isEmpty() ? "\u6ca1\u6709\u5df2\u63a5\u53d7\u7684\u4efb\u52a1" : null);
	}

	/**
	 * An NPC's talk menu (kind 46): its greeting in 1 and list 6 of its options, the row i standing
	 * for values i and telling by its code (codes i) how the handler reads it. The first quest
	 * offered is the dialog's, for the guide; a guide not yet finished goes on to its step 2.
	 */
	public static Dialog showTalk(Item item, Vector labels, Vector values, Vector codes) {
		Dialog dialog = screen(46, current());
		Dispatcher owner = dialog.getDispatcher();
		owner.setMapItem(item);
		for (int i = values.size() - 1; i >= 0; i--) {
			if (values.elementAt(i) instanceof PriceInfo) {
				owner.setPriceInfo((PriceInfo) values.elementAt(i));
			}
		}
		setTitle(dialog, item.getName());
		text(dialog, 1, item.greeting);
		rows(dialog, 6, labels, values);
		ChildLink list = dialog.findChild(6);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			list.getChild(i).setCommandCode(((Integer) codes.elementAt(i)).intValue());
		}
		dialog.show();
		GameState.resumeGuide(46);
		return dialog;
	}

	/** The skills of a skill shop (kind 72): list 7210 of the skills to learn and their levels. */
	public static Dialog showSkillShop(short shopId, Vector skills, Hashtable levels) {
		Dialog dialog = screen(72, current());
		dialog.setTarget(GameState.currentPlayer);
		skillRows(dialog, skills, levels);
		dialog.getArgs().push(new Integer(shopId));
		dialog.show();
		return dialog;
	}

	private static void skillRows(Dialog dialog, Vector skills, Hashtable levels) {
		Vector labels = new Vector();
		for (int i = 0; i < skills.size(); i++) {
			Affix skill = (Affix) skills.elementAt(i);
			Object level = levels.get(new Integer(skill.id));
			labels.addElement(skill.describe(false, Game.screenWidth - 30) + (level == null ? "" : " Lv." + level));
		}
		rows(dialog, 7210, labels, skills);
		// the rows draw their colours (the skill's name in yellow)
		ChildLink list = dialog.findChild(7210);
		for (int i = 0; list != null && i < list.childCount(); i++) {
			if (list.getChild(i) instanceof TextLabel) {
				((TextLabel) list.getChild(i)).setIconText((String) labels.elementAt(i));
			}
		}
	}

	/** The skill shop (kind 72) again. */
	public static void refreshSkills(Dialog dialog) {
		fill(dialog);
	}

	/** The shop's rows built again from the server's answer: the levels the player now has. */
	private static void fillSkills(Dialog dialog) {
		Args args = dialog.getArgs();
		Object[] data = args.isEmpty() ? null : GameState.requestSkillShop(((Integer) args.peek()).intValue());
		if (data != null) {
			skillRows(dialog, (Vector) data[0], (Hashtable) data[1]);
		}
	}

	// ================================================================ country, army, war

	/**
	 * An army dialog of a kind (74 the country, 79 the city, 141 the army's commands, 136 its
	 * troops, 98 its members, 97 its tasks, 103 its state, 76 its notices) for army, over parent.
	 */
	private static Dialog armyScreen(int kind, Dialog parent, Army army, int mode) {
		if (army != null && army.id < 0) {
			// new Army(-1) (11283, 10003): the player's own country, loaded to be shown
			army.requestUpdate();
			if (army.id < 0) {
				// the server refused (no country): its message is shown, no empty page
				return null;
			}
		}
		Dialog dialog = reuse(kind, parent);
		dialog.getDispatcher().setArmy(army);
		dialog.setMode((byte) mode);
		return open(dialog);
	}

	/** What an army dialog lists: its troops, heroes or units (list KIND*100+2), and its text (1). */
	private static void fillArmyScreen(Dialog dialog) {
		Dispatcher owner = dialog.getDispatcher();
		if (owner == null) {
			return;
		}
		Army army = owner.getArmy();
		WarSession war = owner.getWar();
		if (army != null) {
			text(dialog, 1, armyText(army));
			Vector list = dialog.kind() == 98 ? unitsOf(army) : dialog.kind() == 136 ? army.heroes : army.troops;
			int id = dialog.kind() == 74 ? 7401 : dialog.kind() == 79 ? 7902 : dialog.kind() == 136 ? 13630
					: dialog.kind() == 141 ? 14202 : dialog.kind() * 100 + 2;
			Vector labels = new Vector();
			for (int i = 0; i < list.size(); i++) {
				Object entry = list.elementAt(i);
				labels.addElement(entry instanceof Army ? "\u519b\u961f" + ((Army) entry).id
						: entry instanceof ArmyView ? ((ArmyView) entry).getName() : String.valueOf(entry));
			}
			rows(dialog, id, labels, list);
			fillArmyParts(dialog, army);
		} else if (war != null) {
			text(dialog, 1, buildingName(war, 0));
		}
	}

	/**
	 * The lists of an army dialog its handler reads beside the main one: the country's tabs (74: heroes 7702,
	 * buildings 7504, their commands 7907, task targets 10504), the command dialog's other troop lists (141:
	 * 14205, 14206), the troop's units 13801 and technology 13901 (136).
	 */
	private static void fillArmyParts(Dialog dialog, Army army) {
		Vector names = new Vector();
		Vector values = new Vector();
		if (dialog.kind() == 74) {
			ChildLink tabs = dialog.findChild(7402);
			int tab = tabs == null || tabs.selected == null ? 7403 : tabs.selected.getId();
			showPart(dialog, 7401, tab == 7429);
			showPart(dialog, 7410, tab != 7429 && tab != 7405);
			showPart(dialog, 7411, tab == 7405);
			showPart(dialog, 1, tab != 7405);
			rows(dialog, 7702, itemLabels(army.heroes), army.heroes);
			ChildLink heroes = dialog.findChild(7702);
			for (int i = 0; heroes != null && i < heroes.childCount(); i++) {
				// the applications (mode 1): an applicant's row takes him in (30035) or refuses him (30036)
				Widget row = heroes.getChild(i);
				if (row instanceof ContainerView && ((ContainerView) row).childCount() > 1) {
					showPart(((ContainerView) row).getChild(1), dialog.getMode() == 1);
				}
			}
			Vector commands = new Vector();
			Vector targets = new Vector();
			for (int i = 0; i < army.buildings.length; i++) {
				names.addElement(army.buildingInfo(i, false));
				values.addElement(new Integer(i));
				byte state = army.getCommandState(i);
				commands.addElement(army.buildingInfo(i, false) + " " + (state == 1 ? "\u62db\u52df" : state == 2 ? "\u5347\u7ea7" : "\u6307\u4ee4"));
				targets.addElement(new int[] { i });
			}
			rows(dialog, 7504, names, values);
			Vector cooling = new Vector();
			for (int i = 0; i < commands.size(); i++) {
				cooling.addElement(Boolean.FALSE);
			}
			rows(dialog, 7907, commands, cooling);
			rows(dialog, 10504, names, targets);
		} else if (dialog.kind() == 79) {
			// the store tab (7449) once its store is loaded: the store and its commands in place of the city's
			ChildLink tabs = dialog.findChild(7442);
			Bag bag = dialog.getDispatcher().getBag();
			boolean store = bag != null && tabs != null && tabs.selected != null && tabs.selected.getId() == 7449;
			showPart(dialog, 1, !store);
			showPart(dialog, 7902, !store);
			showPart(dialog, 34, store);
			showPart(dialog, 11143, store);
			if (store) {
				showBag(dialog, bag, false);
			}
		} else if (dialog.kind() == 141) {
			Vector troops = new Vector();
			for (int i = 0; i < army.troops.size(); i++) {
				troops.addElement("\u519b\u961f" + ((Army) army.troops.elementAt(i)).id);
			}
			rows(dialog, 14205, troops, army.troops);
			rows(dialog, 14206, troops, army.troops);
		} else if (dialog.kind() == 136) {
			for (int i = 0; i < army.buildings.length; i++) {
				Technology tech = new Technology((byte) i, army.buildings[i], (short) 10);
				names.addElement(tech.getTitle() + " " + tech.level);
				values.addElement(tech);
			}
			rows(dialog, 13801, itemLabels(army.heroes), army.heroes);
			rows(dialog, 13901, names, values);
		}
	}

	/** Shows a part of a dialog (a tab's panel), or hides it so that it takes no room: hidden, it stops sizing itself. */
	private static void showPart(Dialog dialog, int id, boolean visible) {
		showPart(dialog.findWidget(id), visible);
	}

	private static void showPart(Widget w, boolean visible) {
		if (w != null) {
			w.setVisible(visible);
			w.metrics[16] = visible ? w.metrics[16] | Widget.AUTO_SIZE : w.metrics[16] & ~Widget.AUTO_SIZE;
		}
	}

	private static Vector unitsOf(Army army) {
		Vector units = new Vector();
		for (java.util.Enumeration e = army.units.elements(); e.hasMoreElements();) {
			units.addElement(e.nextElement());
		}
		return units;
	}

	/**
	 * The task the country's king publishes (kind 97, from the country page): list 9701 holds the
	 * king's notice (Notice.fromId), the task's record; the dialog's setting keeps the army's points
	 * as they were, its state the army's mode.
	 */
	public static Dialog showTask(Dialog parent, Army army) {
		if (army == null) {
			return null;
		}
		Dialog dialog = screen(97, parent);
		Dispatcher owner = dialog.getDispatcher();
		owner.setArmy(army);
		owner.setting = army.points;
		owner.state = army.mode;
		owner.data = Notice.fromId(army.commander);
		open(dialog);
		// the units already assigned are counted into the record as a refresh (50) does
		dialog.sendAction(50);
		return dialog;
	}

	private static void fillTask(Dialog dialog) {
		Army army = dialog.getDispatcher().getArmy();
		if (army == null) {
			return;
		}
		Notice task = (Notice) dialog.getDispatcher().data;
		if (task == null) {
			return;
		}
		Vector labels = new Vector();
		labels.addElement(task.title);
		Vector values = new Vector();
		values.addElement(task);
		rows(dialog, 9701, labels, values);
		text(dialog, 1, "\u6307\u4ee4\u70b9\uff1a" + army.points + "\n\u90e8\u961f\uff1a" + task.count
				+ (Util.isEmpty(task.text) ? "" : " " + task.text) + (task.hasFlag(0x01) ? "\n\u60ac\u8d4f " + task.amount : ""));
	}

	/**
	 * The units of a task (kind 98, over the task dialog): list 9805 of the country's members, those
	 * in the task marked; the dialog's setting is the points the army had when the task was opened.
	 */
	public static Dialog showUnits(Dialog parent, Army army) {
		if (army == null) {
			return null;
		}
		Dialog dialog = screen(98, parent);
		Dispatcher owner = dialog.getDispatcher();
		owner.setArmy(army);
		owner.setting = parent != null && parent.getDispatcher() != null ? parent.getDispatcher().setting : army.points;
		return open(dialog);
	}

	private static void fillUnits(Dialog dialog) {
		Army army = dialog.getDispatcher().getArmy();
		if (army == null) {
			return;
		}
		Vector labels = new Vector();
		for (int i = 0; i < army.heroes.size(); i++) {
			ArmyView hero = (ArmyView) army.heroes.elementAt(i);
			labels.addElement((army.contains(hero) ? "[\u2713] " : "[ ] ") + hero.getName());
		}
		rows(dialog, 9805, labels, army.heroes);
		text(dialog, 1, "\u6307\u4ee4\u70b9\uff1a" + army.points + " / " + dialog.getDispatcher().setting);
	}

	private static String armyText(Army army) {
		return "\u519b\u961f" + army.id + "\n\u57ce\u5e02\uff1a" + army.cityId + "\n\u519b\u4ee4\uff1a" + army.points
				+ "\n\u90e8\u961f\uff1a" + army.troops.size() + "\n\u5c06\u9886\uff1a" + army.heroes.size();
	}

	/** The country dialog (kind 74) of an army: mode 1 for the applications (its heroes the applicants), 2 for a new one. */
	public static Dialog showArmy(Army army, byte mode) {
		return armyScreen(74, current(), army, mode);
	}

	/** An army dialog shows its army again (full: from the first tab). */
	public static void showArmy(Dialog dialog, Army army, boolean full) {
		if (dialog == null) {
			return;
		}
		dialog.getDispatcher().setArmy(army);
		if (full) {
			dialog.init();
		}
		fill(dialog);
	}

	/** The country dialog's information page. */
	public static void showArmyInfo(Dialog dialog, Army army, boolean full) {
		showArmy(dialog, army, full);
	}

	/** An army's page (kind 74) over a dialog. */
	public static Dialog showArmyInfo(Army army, Dialog parent) {
		return army == null ? null : armyScreen(74, parent, army, 0);
	}

	/** The army's page opened from its notices. */
	public static Dialog openArmy(Dialog parent, Army army) {
		return army == null ? null : armyScreen(74, parent, army, 0);
	}

	/** An army's card: its page with nothing under it. */
	public static Dialog openArmyCard(Army army) {
		return army == null ? null : armyScreen(74, null, army, 0);
	}

	/** The army's command dialog (kind 141) in a mode (0 orders, 1 upgrades). */
	public static Dialog showArmyCommand(Dialog parent, Army army, byte mode) {
		return armyScreen(141, parent, army, mode);
	}

	public static Dialog showArmyCommand(Army army, byte mode) {
		return showArmyCommand(current(), army, mode);
	}

	/** The command dialog's panel again. */
	public static void showArmyPanel(Dialog dialog, Army army, boolean full) {
		showArmy(dialog, army, full);
	}

	/** The troops of an army again (events 131 to 133). */
	public static void showArmyDetail(Dialog dialog, Army army, boolean full) {
		showArmy(dialog, army, full);
	}

	public static void showArmyList(Dialog dialog, Army army) {
		showArmy(dialog, army, false);
	}

	public static void refreshArmy(Dialog dialog, Army army, boolean full) {
		showArmy(dialog, army, full);
	}

	/** The orders of a troop (kind 136 over the command dialog). */
	public static Dialog showArmyOrder(Army troop, Dialog parent) {
		return troop == null ? null : armyScreen(136, parent, troop, 0);
	}

	/** The target chosen for an army: its page. */
	public static Dialog showArmyTarget(Dialog parent, Army target) {
		return target == null ? null : armyScreen(74, parent, target, 1);
	}

	/** A troop's target: its page. */
	public static Dialog showTarget(Dialog parent, Army troop) {
		return showArmyTarget(parent, troop);
	}

	/** The targets an army can move to (kind 141 in mode 2). */
	public static Dialog showTargetMenu(Army army, Dialog parent, byte mode) {
		return armyScreen(141, parent, army, 2 + mode);
	}

	/** The city dialog (kind 79) of an army: its information and its store. */
	public static void showCityInfo(Dialog dialog, Army army, boolean full) {
		showArmy(dialog, army, full);
	}

	public static void showCityDetail(Dialog dialog, Army army, boolean full) {
		showArmy(dialog, army, full);
	}

	/** An army's action by number: its command dialog in that mode. */
	public static Dialog armyAction(Army army, byte mode) {
		return armyScreen(141, current(), army, mode);
	}

	/** An army's action on a target (index in its list, -1 none): its command dialog. */
	public static Dialog armyTargetAction(Army army, Dialog parent, byte mode, int target) {
		Dialog dialog = armyScreen(141, parent, army, mode);
		ChildLink list = dialog.findChild(14102);
		if (list != null && target >= 0) {
			list.select(target);
		}
		return dialog;
	}

	/** A task's effect on the army: item used for value points; the tasks dialog again. */
	public static void applyEffect(Army army, Dialog dialog, short item, int value) {
		army.points += value;
		showMessage("\u4efb\u52a1\u6548\u679c\uff1a" + item + " +" + value);
		showArmy(dialog, army, false);
	}

	/** The army's state dialog (kind 103) after a state was bought (free: no cost). */
	public static void applyStatus(Dialog dialog, boolean free) {
		if (dialog == null) {
			return;
		}
		Widget chosen = dialog.getFocusedWidget();
		Army army = dialog.getDispatcher().getArmy();
		if (army != null && chosen != null) {
			army.stance = chosen.getId() - 10300;
		}
		showMessage(free ? "\u72b6\u6001\u5df2\u66f4\u6539" : "\u72b6\u6001\u5df2\u8d2d\u4e70");
		fill(dialog);
	}

	/** A troop's technology described. */
	public static void showTechnology(Dialog dialog, Technology tech) {
		if (tech != null) {
			show(tech.name, tech.getDescription(true), false);
		}
	}

	/**
	 * Units listed (a corps' members, 详细 of the corps dialog): kind 133 of the war, list 13301 the
	 * units by their texts; its buttons act on the unit chosen, 30057 leaves the war.
	 */
	public static Dialog showUnitList(ArmyView[] units, byte mode) {
		Dialog dialog = screen(133, current());
		dialog.getDispatcher().register(Game.warSession);
		dialog.setMode(mode);
		Vector labels = new Vector();
		Vector values = new Vector();
		for (int i = 0; units != null && i < units.length; i++) {
			if (units[i] != null) {
				labels.addElement(units[i].getCachedText() != null ? units[i].getCachedText() : units[i].getName());
				values.addElement(units[i]);
			}
		}
		rows(dialog, 13301, labels, values);
		dialog.show();
		return dialog;
	}

	/**
	 * A building of the war screen (kind 130) while the war is prepared: its text, and a menu
	 * (code 32) to join its army, open the war's commands or the city, or leave the battlefield.
	 */
	public static void showBuildingPanel(Dialog dialog, WarSession war, int building) {
		Vector labels = new Vector();
		Vector codes = new Vector();
		Util.addOption(labels, war.getSideName(building) + WarSession.getBuildingName(building, false), codes, 30050);
		Util.addOption(labels, "\u519b\u6743", codes, 30055);
		Util.addOption(labels, "\u57ce\u5e02", codes, 30056);
		Util.addOption(labels, "\u79bb\u5f00\u6218\u573a", codes, 30057);
		create(buildingName(war, building), Util.toArray(labels), codes, ActionHandler2.getInstance(), (byte) 32, dialog);
	}

	private static String buildingName(WarSession war, int building) {
		Technology tech = war.buildings != null && building < war.buildings.length ? war.buildings[building] : null;
		return tech == null ? "" : tech.name + " " + tech.getDescription(false);
	}

	/** The war's state: its buildings' texts. */
	public static void showWarInfo(WarSession war) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 12; i++) {
			text.append(buildingName(war, i));
		}
		show(GameStrings.getText(15), text.toString(), false);
	}

	/** The war's command dialog (kind 141 for its session). */
	public static Dialog openWar(WarSession war) {
		Dialog dialog = reuse(141, current());
		dialog.getDispatcher().register(war);
		return open(dialog);
	}

	/** A target of the war (a building index): the war's commands on it. */
	public static Dialog openWarTarget(WarSession war, byte mode, int index, int target) {
		Dialog dialog = openWar(war);
		dialog.setMode(mode);
		dialog.getDispatcher().value = index;
		dialog.getDispatcher().selectedIndex = target;
		return dialog;
	}

	/**
	 * The farm of the city: the city dialog (kind 79), its tab 城市 (7443) selected unless one is; from the war's
	 * screen (30056 of a building), of the player's own country.
	 */
	public static Dialog openFarm(Dialog parent) {
		Dispatcher owner = parent == null ? null : parent.getDispatcher();
		Army army = owner == null ? null : owner.getArmy();
		Dialog dialog = armyScreen(79, parent, army != null ? army : new Army(-1), 1);
		ChildLink tabs = dialog == null ? null : dialog.findChild(7442);
		if (tabs != null && tabs.selected == null) {
			tabs.select(0);
		}
		return dialog;
	}

	/** Leaves the fort dialog and the war screens over it. */
	public static void closeWar(Dialog dialog) {
		closeWindow(dialog);
	}

	/** The corps dialog (kind 131) again: its members (reset) or its page. */
	public static void showCorpsView(Dialog dialog, boolean reset) {
		if (dialog != null && reset) {
			dialog.init();
		}
		fill(dialog);
	}

	/** A corps described. */
	public static void showCorpsDetail(Dialog dialog, PhotoPage corps) {
		if (corps != null) {
			show(corps.getFirstUserName(), "\u6210\u5458\uff1a" + corps.countItems(), false);
		}
	}

	/**
	 * 插入 of a corps (the corps dialog's members tab): kind 132 over the corps dialog, list 13201 the
	 * war's buildings (row i building i), the army the corps (the dispatcher's ally) is inserted into.
	 */
	public static void showCorpsMembers(WarSession war, PhotoPage corps, Dialog dialog) {
		if (war != null && corps != null) {
			Dialog pick = screen(132, dialog);
			pick.getDispatcher().register(war);
			pick.getDispatcher().setAlly(corps);
			Vector labels = new Vector();
			Vector values = new Vector();
			for (int i = 0; i < 12; i++) {
				labels.addElement(war.getSideName(i) + WarSession.getBuildingName(i, false));
				values.addElement(new Integer(i));
			}
			rows(pick, 13201, labels, values);
			pick.show();
		}
	}

	/** The compose rewards (kind 201) again: the view switched. */
	public static void toggleView(Dialog dialog, boolean reset) {
		showCorpsView(dialog, reset);
	}

	/** A pet's page back at its first tab. */
	public static void returnToMain(Dialog dialog) {
		if (dialog != null) {
			dialog.init();
			fill(dialog);
		}
	}

	/** The team dungeon's selection is dropped: the top dialog loses its focus. */
	public static void clearSelection() {
		Dialog top = current();
		if (top != null) {
			clearSelectionFor(top);
		}
	}

	/** A dialog's lists lose their selection. */
	public static void clearSelectionFor(Dialog dialog) {
		if (dialog != null) {
			dialog.setFocus(null);
			dialog.init();
		}
	}

	/** The guide points at a widget: it becomes the dialog's focus. */
	public static void select(Dialog dialog, Widget widget) {
		if (dialog != null) {
			dialog.setFocus(widget);
			focus(widget);
		}
	}

	/** The target dialog (kind 87) again: its panel switched off (119). */
	public static void setPanelState(Dialog dialog, boolean visible, boolean reset) {
		if (dialog != null) {
			dialog.root.setVisible(true);
			if (reset) {
				dialog.init();
			}
			dialog.layout();
		}
	}

	/** A script's dialog (kinds 91 and 92) again, its target and slots. */
	public static void updateScript(ScriptUtil script, Dialog dialog) {
		if (dialog != null) {
			dialog.getDispatcher().setScript(script);
			fill(dialog);
		}
	}


	/** A script's list (kind 92) again. */
	public static void showList(Dialog dialog, Vector entries, boolean reset) {
		if (dialog != null) {
			if (entries != null) {
				dialog.getDispatcher().setItems(entries);
			}
			if (reset) {
				dialog.init();
			}
			fill(dialog);
		}
	}

	/** The command panel of a battle: the choice of panel is sent to the dialog over the battle. */
	public static void show(int panel, byte choice, boolean locked) {
		Dialog top = locked ? Dialog.locked : current();
		if (top != null) {
			top.sendAction(panel * 10 + choice);
		}
	}

	/** The country tab of the menu bar: the country dialog of the player's army. */
	public static Dialog openTab(byte tab) {
		return openTab(new Army(GameState.currentPlayer == null ? -1 : GameState.currentPlayer.armyId), tab);
	}

	public static Dialog openTab(Army army, byte tab) {
		// the page in its normal mode (mode 1 would be the applications), on the tab chosen
		Dialog dialog = showArmy(army, (byte) 0);
		setTab(74, tab);
		return dialog;
	}

	/** The war's view: the fort dialog (kind 143) of its session. */
	public static void openSessionView(WarSession war) {
		if (war != null) {
			Dialog dialog = reuse(143, current());
			dialog.getDispatcher().register(war);
			open(dialog);
		}
	}

	/**
	 * The fort dialog (kind 143): text 1 the war's buildings, list 14304 the recruits (pages whose
	 * owner's battle 14315 watches) once 14307 has loaded them.
	 */
	private static void fillFort(Dialog dialog) {
		WarSession war = dialog.getDispatcher().getWar();
		if (war == null) {
			return;
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 12; i++) {
			text.append(buildingName(war, i));
		}
		text(dialog, 1, text.toString());
		Vector labels = new Vector();
		Vector pages = war.recruits == null ? new Vector() : war.recruits;
		for (int i = 0; i < pages.size(); i++) {
			PhotoPage page = (PhotoPage) pages.elementAt(i);
			labels.addElement((page.owner == null ? "" : page.owner.getName()) + " " + war.getSideName(page.pageNo)
					+ WarSession.getBuildingName(page.pageNo, false));
		}
		rows(dialog, 14304, labels, pages);
	}

	/** The war's commands (军权): a list (code 26) of its screens. */
	public static Dialog openWarMenu(Dialog parent) {
		Vector labels = new Vector();
		Vector codes = new Vector();
		Util.addOption(labels, "\u89c6\u5bdf\u6218\u51b5", codes, 30052);
		Util.addOption(labels, "\u5c06\u9886", codes, 30053);
		Util.addOption(labels, "\u519b\u56e2\u5c06\u9886", codes, 30060);
		Util.addOption(labels, "\u56fd\u5bb6\u6307\u4ee4", codes, 30054);
		Util.addOption(labels, "\u6211\u7684\u519b\u961f", codes, 30070);
		Util.addOption(labels, "\u65e5\u5fd7", codes, 30059);
		Util.addOption(labels, "\u6218\u62a5", codes, 30061);
		return showList(Util.toArray(labels), codes, -1, ActionHandler2.getInstance(), (byte) 26, parent);
	}

	/** The war's commanders, page page (-1 the first), of those matching filter (-1 all). */
	public static Dialog openSessionList(WarSession war, byte sort, int page, int filter) {
		if (war == null) {
			return null;
		}
		Object[] found = WarSession.requestCommanders(war, sort, filter, page < 0 ? 0 : page);
		Vector commanders = found == null ? war.commanders : (Vector) found[0];
		return openCorps(war, filter == 13112 ? 1 : 0, commanders);
	}

	/**
	 * The corps dialog (kind 131) of the war: its corps (list 13104, a page of commanders each), at tab 0
	 * (13111, the commanders) or 1 (13112, the members); the menu of the corps selected (13106, the texts
	 * PhotoPage.buildMenu gives, which the handler maps to their codes).
	 */
	private static Dialog openCorps(WarSession war, int tab, Vector commanders) {
		Dialog dialog = reuse(131, current());
		dialog.getDispatcher().register(war);
		war.commanders = commanders;
		ChildLink tabs = dialog.findChild(13100);
		if (tabs != null) {
			tabs.select(tab);
		}
		return open(dialog);
	}

	private static void fillCorps(Dialog dialog) {
		WarSession war = dialog.getDispatcher().getWar();
		Vector corps = war == null || war.commanders == null ? new Vector() : war.commanders;
		Vector names = new Vector();
		for (int i = 0; i < corps.size(); i++) {
			PhotoPage page = (PhotoPage) corps.elementAt(i);
			names.addElement(page.getFirstUserName() + " (" + page.countItems() + ")");
		}
		rows(dialog, 13104, names, corps);
		ChildLink list = dialog.findChild(13104);
		Vector captions = new Vector();
		Vector codes = new Vector();
		if (list != null && list.selected != null) {
			PhotoPage.buildMenu((PhotoPage) list.selected.getValue(), captions, codes, dialog.getTabIndex() == 1 ? 13112 : 13111, true);
		}
		rows(dialog, 13106, captions, codes);
	}

	/**
	 * The war's log, loaded as it opens: its lines are the rows of a list (kind 16), which scrolls to each; a row chosen
	 * closes it.
	 */
	public static Dialog openSessionLog(WarSession war) {
		WarSession.loadLog(war);
		return war == null ? null : showList(null, war.logEntries, -1, ActionHandler2.getInstance(), (byte) 0, current());
	}

	/** The war's reports, loaded as the fort's 战报 loads them. */
	public static Dialog openSessionOptions(WarSession war) {
		WarSession.loadReports(war);
		return war == null ? null : show(GameStrings.getText(15), names(war.reports), false);
	}

	/** Entries one a line: characters by name, pages (a commander's) by their first member's, others as they print. */
	private static String names(Vector entries) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; entries != null && i < entries.size(); i++) {
			Object entry = entries.elementAt(i);
			text.append(entry instanceof ArmyView ? ((ArmyView) entry).getName()
					: entry instanceof PhotoPage ? ((PhotoPage) entry).getFirstUserName() : String.valueOf(entry)).append('\n');
		}
		return text.toString();
	}

	/** The affixes of a character (kind 36, list 3601) again. */
	public static void refreshEffects(Dialog dialog, boolean reset) {
		if (dialog == null) {
			return;
		}
		Comment actor = dialog.getDispatcher().getActor();
		Vector effects = actor == null || actor.effects == null ? new Vector() : actor.effects;
		Vector labels = new Vector();
		for (int i = 0; i < effects.size(); i++) {
			Object effect = effects.elementAt(i);
			labels.addElement(effect instanceof Affix ? ((Affix) effect).describe(false, Game.screenWidth - 30) : String.valueOf(effect));
		}
		rows(dialog, 3601, labels, effects);
		if (reset) {
			dialog.init();
		}
		dialog.layout();
	}

	/** A dialog after a choice of its child list (kind 16, code 15): its objects again. */
	public static void refreshView(Dialog dialog) {
		fill(dialog);
	}

	/** A stack of arguments whose slots are read by index as well. */
	public static final class Args extends Stack {
		public Object get(int index) {
			return index >= 0 && index < size() ? elementAt(index) : null;
		}
	}
}
