package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.hz.GameMIDlet;

/**
 * An input form: a few labelled fields the user fills in, shown as a dialog (kind 5) whose handler
 * is the form itself. Fire on a text field edits it in the device's text box, fire on a choice
 * moves to its next option; the left soft key submits, back cancels. dispatch shows a form and
 * waits on the calling thread for the answer: the fields' values in order (a String for text, an
 * int for numbers and choices, a byte for byte choices), or null when it was cancelled. The answer
 * of a numbered form is kept as that number's record. Some forms then do their job themselves (log
 * in, buy, post a chat line, ...).
 */
public class Camera implements ActionHandler, CommandListener {

	/** Field types. */
	static final int TEXT = 0;
	static final int NUMBER = 1;
	static final int PASSWORD = 2;
	static final int PHONE = 3;
	static final int CHOICE = 4;
	static final int BYTE_CHOICE = 5;

	/** The dialog kind of a form; its soft key codes are SUBMIT and 1. */
	static final int KIND = 5;
	static final int SUBMIT = 30;

	/** What a form does with its answer. */
	private static final int JOB_NONE = 0;
	private static final int JOB_LOGIN = 1;
	private static final int JOB_REGISTER = 2;
	private static final int JOB_ROLE = 3;
	private static final int JOB_CAPTCHA = 4;
	private static final int JOB_PURCHASE = 5;
	private static final int JOB_SELL = 6;
	private static final int JOB_ORDER = 7;
	private static final int JOB_RECORDS = 8;
	private static final int JOB_CHAT = 9;

	/** The last answers of the numbered forms, by number. */
	private static final Hashtable records = new Hashtable();

	private final int id;
	private final String title;
	private final Vector labels = new Vector();
	private final Vector types = new Vector();
	private final Vector values = new Vector();
	private final Vector sizes = new Vector();
	private final Vector names = new Vector();
	private final Vector codes = new Vector();

	private int job;
	private int number;
	private Object subject;
	private Dialog context;
	private Flags flags;
	private ChatInput chat;

	private Dialog dialog;
	private DataStream answer;
	private int editing = -1;
	private TextBox box;

	Camera(int id, String title) {
		this.id = id;
		this.title = title;
	}

	/** Adds a field: its label, type, first value and longest length. */
	final Camera add(String label, int type, String value, int size) {
		labels.addElement(label);
		types.addElement(new Integer(type));
		values.addElement(value == null ? "" : value);
		sizes.addElement(new Integer(size));
		names.addElement(null);
		codes.addElement(null);
		return this;
	}

	/** Adds a choice: the names shown and the value each writes; the first is chosen. */
	final Camera addChoice(String label, int type, String[] choices, int[] choiceCodes) {
		add(label, type, "0", 0);
		names.setElementAt(choices, names.size() - 1);
		codes.setElementAt(choiceCodes, codes.size() - 1);
		return this;
	}

	/** Chooses the option of a choice field whose value is code. */
	final void choose(int field, int code) {
		int[] c = (int[]) codes.elementAt(field);
		for (int i = 0; c != null && i < c.length; i++) {
			if (c[i] == code) {
				values.setElementAt(String.valueOf(i), field);
			}
		}
	}

	/** Puts a value into a field (what typing it does). */
	final void setValue(int field, String value) {
		values.setElementAt(value == null ? "" : value, field);
		if (dialog != null) {
			showFields();
		}
	}

	// ---------------------------------------------------------------- the forms

	/** A form by its number: 3 role, 17 stall title, 18 sell, 19 supply count, 20 buy order, 26 use count. */
	private static Camera forId(int id) {
		Camera form;
		switch (id) {
		case 3:
			form = new Camera(3, "\u521b\u5efa\u89d2\u8272");
			form.addChoice("\u804c\u4e1a", BYTE_CHOICE, new String[] { "\u6b66\u58eb", "\u6cd5\u5e08", "\u5c04\u624b" },
					new int[] { 0, 1, 2 });
			form.add("\u89d2\u8272\u540d", TEXT, "", 8);
			return form;
		case 17:
			return new Camera(17, "\u644a\u4f4d\u6807\u9898").add("\u6807\u9898", TEXT, "", 12);
		case 18:
			form = new Camera(18, "\u6302\u552e");
			// a listing's and an order's prices are gold and copper (Goods.readDetailedEntry, publishOrder)
			form.add(ArmyView.currencyLabel(11), NUMBER, "0", 9);
			form.add(ArmyView.currencyLabel(13), NUMBER, "0", 9);
			return form.add("\u6570\u91cf", NUMBER, "1", 4);
		case 20:
			form = new Camera(20, "\u53d1\u5e03\u8ba2\u5355");
			form.add(ArmyView.currencyLabel(11), NUMBER, "0", 9);
			form.add(ArmyView.currencyLabel(13), NUMBER, "0", 9);
			return form.add("\u6570\u91cf", NUMBER, "1", 4);
		default:
			return new Camera(id, "\u6570\u91cf").add("\u6570\u91cf", NUMBER, "1", 4);
		}
	}

	/** Opens form id and waits for its answer. */
	public static DataStream request(int id) {
		return dispatch(forId(id));
	}

	/** The last answer of form id, read from its start; null before the form was answered. */
	public static DataStream recordAt(int id) {
		byte[] kept = (byte[]) records.get(new Integer(id));
		return kept == null ? null : new DataStream(kept);
	}

	/** A one-number form: value first shown, id the form's number, digits its longest length. */
	public static Camera buildRequest(int value, int id, int digits) {
		Camera form = new Camera(id, id == 19 ? "\u4f9b\u5e94\u6570\u91cf" : "\u4f7f\u7528\u6570\u91cf");
		return form.add("\u6570\u91cf", NUMBER, String.valueOf(value > 0 ? value : 1), digits);
	}

	/** How many of a stack of count to split off. */
	public static Camera splitForm(int count) {
		return new Camera(0, "\u62c6\u5206").add("\u6570\u91cf(1-" + count + ")", NUMBER, "1", 4);
	}

	/** A new name for a pet. */
	public static Camera renameForm(String name) {
		return new Camera(0, "\u5ba0\u7269\u6539\u540d").add("\u540d\u5b57", TEXT, name, 8);
	}

	/** What a news item asks: its summary's answer and a friend's id. */
	public static Camera newsForm(String title, String summary) {
		Camera form = new Camera(0, title);
		form.add(summary, TEXT, "", 20);
		return form.add("\u597d\u53cbID", TEXT, "", 12);
	}

	/** A photo's details: its number and its description. */
	public static Camera create() {
		Camera form = new Camera(0, "\u7167\u7247\u8d44\u6599");
		form.add("\u7f16\u53f7", NUMBER, "0", 9);
		return form.add("\u63cf\u8ff0", TEXT, "", 50);
	}

	/** A captcha to type before connecting (bindFlags). */
	public static Camera create(String title) {
		Camera form = new Camera(0, title);
		form.job = JOB_CAPTCHA;
		return form.add(title, TEXT, "", 8);
	}

	/** One text with a first value (a country's name, ...). */
	public static Camera create(String title, String value) {
		return new Camera(0, title).add(title, TEXT, value, 12);
	}

	/** One number with a first value (a country's name id, ...). */
	public static Camera create(String title, int value) {
		return new Camera(0, title).add(title, NUMBER, String.valueOf(value), 9);
	}

	/** One field: number id, title, label, first value, longest length, type (0 text, 1 number, 2 password). */
	public static Camera createInput(int id, String title, String label, String value, int size, int type) {
		return new Camera(id, title).add(label, type, value, size);
	}

	/** A mail's postage: gold and copper. */
	public static Camera postageForm(int gold, int copper) {
		Camera form = new Camera(0, "\u90ae\u8d39");
		form.add(ArmyView.currencyLabel(11), NUMBER, String.valueOf(gold), 9);
		return form.add(ArmyView.currencyLabel(13), NUMBER, String.valueOf(copper), 9);
	}

	/** A mail's recipient and how it is sent (an int, MailMessage.sendMode: 2 by name, 1 by id, 3 with a fee). */
	public static Camera recipientForm(String name, byte mode) {
		Camera form = new Camera(0, "\u6536\u4ef6\u4eba");
		form.add("\u6536\u4ef6\u4eba", TEXT, name, 12);
		form.addChoice("\u65b9\u5f0f", CHOICE, new String[] { "\u666e\u901a", "\u7f16\u53f7", "\u4ed8\u8d39" }, new int[] { 2, 1, 3 });
		form.choose(1, mode);
		return form;
	}

	/** The money a mail carries: gold and copper. */
	public static Camera moneyForm(int gold, int copper) {
		Camera form = new Camera(0, "\u91d1\u94b1");
		form.add(ArmyView.currencyLabel(11), NUMBER, String.valueOf(gold), 9);
		return form.add(ArmyView.currencyLabel(13), NUMBER, String.valueOf(copper), 9);
	}

	/** A mail's text. */
	public static Camera mailTextForm(String content) {
		return new Camera(0, "\u90ae\u4ef6\u5185\u5bb9").add("\u5185\u5bb9", TEXT, content, 100);
	}

	/** A mail to customer service: the service's number and the text. */
	public static Camera serviceMailForm() {
		Camera form = new Camera(0, "\u8054\u7cfb\u5ba2\u670d");
		form.add("\u5ba2\u670d\u7f16\u53f7", NUMBER, "1", 4);
		return form.add("\u5185\u5bb9", TEXT, "", 100);
	}

	/** Logging in: account and password; submitting connects with them. */
	public static Camera loginPanel(String account, String password) {
		Camera form = new Camera(0, "\u767b\u5f55");
		form.job = JOB_LOGIN;
		form.add("\u8d26\u53f7", TEXT, account, 16);
		return form.add("\u5bc6\u7801", PASSWORD, password, 16);
	}

	/** Registering a new account: account and password; submitting registers and connects. */
	public static Camera registerForm() {
		Camera form = new Camera(0, "\u6ce8\u518c");
		form.job = JOB_REGISTER;
		form.add("\u8d26\u53f7", TEXT, "", 16);
		return form.add("\u5bc6\u7801", PASSWORD, "", 16);
	}

	/** A new role's class and name (form 3), the class of role first chosen. */
	public static Camera panelFor(int role) {
		Camera form = forId(3);
		form.job = JOB_ROLE;
		form.choose(0, role);
		return form;
	}

	/** Buying up to count of a listing (apply(goods)). */
	public static Camera buyForm(short count) {
		Camera form = new Camera(0, "\u8d2d\u4e70").add("\u6570\u91cf(1-" + count + ")", NUMBER, "1", 4);
		form.job = JOB_PURCHASE;
		return form;
	}

	/** Putting an item of a listing type up for sale (apply(item)): the type chosen for the sale. */
	public static Camera forType(byte type) {
		Camera form = forId(18);
		form.job = JOB_SELL;
		form.number = type;
		return form;
	}

	/** Publishing a buy order for the goods chosen in a dialog (show(dialog)). */
	public static Camera orderForm() {
		Camera form = forId(20);
		form.job = JOB_ORDER;
		return form;
	}

	/** The trade records of the listing chosen in a dialog (open(dialog)). */
	public static Camera recordsForm() {
		Camera form = new Camera(0, "\u6210\u4ea4\u8bb0\u5f55");
		form.job = JOB_RECORDS;
		return form;
	}

	/** A chat line to a player; true quotes the line the player is answered from. */
	public static void open(ArmyView target, boolean quote) {
		if (target == null) {
			return;
		}
		ChatInput input = new ChatInput();
		input.setTarget(target.getName());
		input.partner = target;
		input.mode = 2;
		chat(input, "\u5bf9" + target.getName() + "\u8bf4", quote ? "@" + target.getName() + " " : "");
	}

	/** A chat line on a channel (-1 the last one); true asks for a player to whisper to as well. */
	public static void open(int channel, boolean whisper) {
		ChatInput input = new ChatInput();
		if (channel >= 0) {
			input.channel = (byte) channel;
		}
		Camera form = new Camera(0, "\u804a\u5929");
		form.job = JOB_CHAT;
		form.chat = input;
		if (whisper) {
			form.add("\u5bf9\u8c61", TEXT, "", 12);
		}
		form.add("\u5185\u5bb9", TEXT, "", 60);
		dispatch(form);
	}

	private static void chat(ChatInput input, String title, String text) {
		Camera form = new Camera(0, title);
		form.job = JOB_CHAT;
		form.chat = input;
		form.add("\u5185\u5bb9", TEXT, text, 60);
		dispatch(form);
	}

	// ---------------------------------------------------------------- showing a form

	/** Shows a form and waits: its answer, or null when it was cancelled. */
	public static DataStream dispatch(Camera form) {
		return form == null ? null : form.open(null);
	}

	/** The dialog a form is opened from; it returns itself. */
	public final Camera setContext(Dialog context) {
		this.context = context;
		return this;
	}

	/** Shows the form over context and waits; then does its job. The answer, or null on cancel. */
	public final DataStream open(Dialog context) {
		if (context != null) {
			this.context = context;
		}
		if (job == JOB_ORDER) {
			Goods.publishOrder(selectedValue(this.context), this.context);
			return null;
		}
		if (job == JOB_RECORDS) {
			showRecords();
			return null;
		}
		answer = null;
		dialog = Dialog.create(KIND);
		dialog.handler = this;
		dialog.setParent(this.context);
		Dialog.setTitle(dialog, title);
		showFields();
		dialog.show();
		Dialog.waitFor(dialog);
		dialog = null;
		if (answer != null) {
			if (id != 0) {
				records.put(new Integer(id), copy(answer));
			}
			doJob();
			answer.position = 0;
		}
		return answer;
	}

	/** Shows the form over a dialog and waits for it. */
	public final void show(Dialog context) {
		open(context);
	}

	/** Runs the form for an object: a listing to buy, an item to sell, a target to pay for. */
	public final void apply(Object subject) {
		this.subject = subject;
		if (job == JOB_SELL) {
			Dispatcher owner = Dispatcher.attach(context);
			if (owner != null && subject instanceof Equipment) {
				owner.setSelectedItem((Equipment) subject);
				owner.kind = number;
				context.sendAction(17);
			}
			return;
		}
		open(null);
	}

	/** The server settings a captcha is for: once it is answered they connect without one. */
	public final void bindFlags(Flags flags) {
		this.flags = flags;
		if (answer != null && flags != null) {
			flags.verify = false;
		}
	}

	/** Takes an item chosen in a picker opened for the form: the form is answered with it. */
	public final void select(Equipment item) {
		subject = item;
		if (dialog != null) {
			answer = collect();
			dialog.consume();
		}
	}

	/** Gives up the form: it closes with no answer. */
	public final void close() {
		if (dialog != null) {
			dialog.consume();
		}
	}

	/** Forgets the object the form was opened for. */
	public final void reset() {
		subject = null;
	}

	// ---------------------------------------------------------------- the dialog

	/** The handler of the form's dialog: fire edits, the left soft key submits, back cancels. */
	public void applyAction(Dialog ctx, int mode) {
		if (mode == 1) {
			ctx.consume();
		} else if (mode == SUBMIT) {
			answer = collect();
			ctx.consume();
		} else if (mode == 0) {
			Widget w = ctx.getFocusedWidget();
			if (w != null && w.getValue() instanceof Integer) {
				edit(((Integer) w.getValue()).intValue());
			}
		}
	}

	public void skipAction(Dialog ctx) {
		ctx.consume();
	}

	/** The rows of the fields: label and value, a password as stars. */
	private void showFields() {
		Vector rows = new Vector();
		Vector fields = new Vector();
		for (int i = 0; i < labels.size(); i++) {
			rows.addElement(labels.elementAt(i) + "\uff1a" + shown(i));
			fields.addElement(new Integer(i));
		}
		ChildLink list = dialog.findChild(1);
		int at = list.index;
		View.setRows(dialog, list, rows, fields);
		list.select(at < 0 ? 0 : at);
		dialog.layout();
	}

	private String shown(int field) {
		String value = (String) values.elementAt(field);
		switch (type(field)) {
		case PASSWORD:
			StringBuffer stars = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				stars.append('*');
			}
			return stars.toString();
		case CHOICE:
		case BYTE_CHOICE:
			return ((String[]) names.elementAt(field))[Util.parseId(value, 0)];
		default:
			return value;
		}
	}

	private int type(int field) {
		return ((Integer) types.elementAt(field)).intValue();
	}

	/** Edits a field: a choice moves on, a text opens the device's text box. */
	private void edit(int field) {
		int type = type(field);
		if (type == CHOICE || type == BYTE_CHOICE) {
			int count = ((String[]) names.elementAt(field)).length;
			setValue(field, String.valueOf((Util.parseId((String) values.elementAt(field), 0) + 1) % count));
			return;
		}
		if (GameMIDlet.display == null) {
			return;
		}
		int constraints = type == NUMBER ? TextField.NUMERIC : type == PASSWORD ? TextField.PASSWORD
				: type == PHONE ? TextField.PHONENUMBER : TextField.ANY;
		int size = ((Integer) sizes.elementAt(field)).intValue();
		String value = (String) values.elementAt(field);
		if (value.length() > size) {
			value = value.substring(0, size);
		}
		editing = field;
		box = new TextBox((String) labels.elementAt(field), value, Math.max(size, 1), constraints);
		box.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
		box.addCommand(new Command("\u53d6\u6d88", Command.CANCEL, 1));
		box.setCommandListener(this);
		GameMIDlet.display.setCurrent(box);
	}

	/** The text box's OK keeps what was typed; either command goes back to the game. */
	public void commandAction(Command command, Displayable source) {
		if (command.getCommandType() == Command.OK && editing >= 0) {
			setValue(editing, box.getString());
		}
		editing = -1;
		box = null;
		GameMIDlet.display.setCurrent(Game.instance);
	}

	/** The answer: every field's value, in order. */
	private DataStream collect() {
		DataStream out = new DataStream(new byte[0]);
		for (int i = 0; i < labels.size(); i++) {
			String value = (String) values.elementAt(i);
			switch (type(i)) {
			case NUMBER:
				out.writeInt(Util.parseId(value, 0));
				break;
			case CHOICE:
				out.writeInt(((int[]) codes.elementAt(i))[Util.parseId(value, 0)]);
				break;
			case BYTE_CHOICE:
				out.writeByte(((int[]) codes.elementAt(i))[Util.parseId(value, 0)]);
				break;
			default:
				out.writeString(value);
				break;
			}
		}
		return out;
	}

	private static byte[] copy(DataStream stream) {
		byte[] bytes = new byte[stream.length];
		System.arraycopy(stream.data, 0, bytes, 0, bytes.length);
		return bytes;
	}

	// ---------------------------------------------------------------- jobs

	/** What an answered form does itself. */
	private void doJob() {
		switch (job) {
		case JOB_LOGIN:
		case JOB_REGISTER:
			GameState.loginAccount = answer.readString();
			GameState.loginPassword = answer.readString();
			// a login checks the account (signInAccount, connectServer(0)); a registration first sends the
			// new account with the phone (registerAccount, connectServer(1)), as the login panel's modes 31/32
			GameState.connectServer((byte) (job == JOB_LOGIN ? 0 : 1));
			break;
		case JOB_ROLE:
			Object info = context == null ? null : context.widget().getValue();
			if (info instanceof PlayerInfo) {
				((PlayerInfo) info).setClass(answer.readByte());
				((PlayerInfo) info).setName(answer.readString());
				Dialog.showPlayerInfo(context, (PlayerInfo) info);
			}
			break;
		case JOB_CAPTCHA:
			bindFlags(flags);
			break;
		case JOB_PURCHASE:
			if (subject instanceof Goods) {
				Goods.purchaseItem(GameState.currentPlayer, (Goods) subject, answer.readInt(), context);
			}
			break;
		case JOB_CHAT:
			if (labels.size() > 1) {
				chat.setTarget(answer.readString());
				chat.mode = 2;
			}
			String line = answer.readString();
			if (!Util.isEmpty(line)) {
				chat.send(line);
			}
			break;
		default:
			break;
		}
	}

	/** The value of the row chosen in a dialog's list of goods (4212), or of its item panel (34). */
	private static Object selectedValue(Dialog dialog) {
		if (dialog == null) {
			return null;
		}
		ChildLink list = dialog.findChild(4212);
		if (list == null) {
			list = dialog.findChild(34);
		}
		return list == null || list.widget == null ? null : list.widget.getValue();
	}

	/** Lists the trade records of the chosen listing. */
	private void showRecords() {
		Object chosen = selectedValue(context);
		Object[] page = Goods.fetchRecords(0, chosen instanceof Equipment ? (Equipment) chosen : null, 1, 10);
		if (page == null) {
			return;
		}
		Vector items = (Vector) page[0];
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			Goods goods = (Goods) items.elementAt(i);
			text.append(goods.name).append(GameStrings.getText(64)).append(goods.count).append('\n');
		}
		Dialog.show(title, text.length() == 0 ? "\u6682\u65e0\u8bb0\u5f55" : text.toString(), false);
	}
}
