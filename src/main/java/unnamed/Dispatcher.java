package unnamed;

import java.util.Vector;

/**
 * The context of one dialog: the objects it shows and works on, its selection and flags, and the
 * way to show them again (refresh). A dialog gets its Dispatcher from attach; the screens of
 * Dialog fill it, the handlers read it. The static create*Input methods make the input forms (Camera)
 * of the account, shop and social jobs, and open shows one and waits for what the user typed.
 */
public class Dispatcher {

	/** The dialog this context belongs to, or null for one that stands alone. */
	private Dialog dialog;

	/** The object the dialog serves: a battle screen (WarSession, MonsterGroupBattle), a city, ... */
	private Object context;

	/** The character the dialog is about. */
	private ArmyView target;
	private Army army;
	private ArmyView armyView;
	private PhotoPage ally;
	private Equipment equipment;
	private Object extra;
	private Equipment selected;
	private Equipment pendingItem;
	private final Vector blocked = new Vector();
	private Item item;
	private MailMessage mail;
	private Photo photo;
	private ChatMessage message;
	private ChatInput input;
	private Goods goods;
	private Equipment material;
	private PriceInfo priceInfo;
	private ScriptUtil script;
	private StoneSlots stones;
	private RecordEntry record;
	private Bag bag;

	/** Free values of the dialog's job: a choice, a strategy, the shop kind, the sender, ... */
	public int value;
	public int state;
	public int setting;
	public int kind;
	public byte mode;
	public int ownerId;
	public int selectedIndex;
	public int mailFilter;
	public int resultId;
	public int armyIndex;
	public int listTotal;
	public int listPage;
	public Object data;
	public Object content;
	public Vector pending;
	public Vector shopItems;

	/** Navigation state that ViewState saves and restores; timer is a bit word. */
	public int timer;
	private int index;
	private int cursor;
	private int scroll;
	private int focus;
	private Vector list;
	private Vector order;

	private int flags;
	private int options;
	private int count;
	private int x;
	private int y;

	/** The Dispatcher of dialog (a Dialog), or one that stands alone (null). */
	public Dispatcher(Object dialog) {
		if (dialog instanceof Dialog) {
			this.dialog = (Dialog) dialog;
			this.dialog.setTarget(this);
		}
	}

	/** The Dispatcher of a dialog, made on the first call; null for no dialog. */
	public static Dispatcher attach(Dialog dialog) {
		if (dialog == null) {
			return null;
		}
		Dispatcher dispatcher = dialog.getDispatcher();
		return dispatcher != null ? dispatcher : new Dispatcher(dialog);
	}

	/** The object the dialog serves (a battle screen, ...). */
	public final void register(Object context) {
		this.context = context;
	}

	public final Dialog getDialog() {
		return dialog;
	}

	// ---------------------------------------------------------------- what the dialog works on

	public final WarSession getWar() {
		return context instanceof WarSession ? (WarSession) context : null;
	}

	public final MonsterGroupBattle getMonsterGroup() {
		return context instanceof MonsterGroupBattle ? (MonsterGroupBattle) context : null;
	}

	/** The character the dialog is about. */
	public final ArmyView getTarget() {
		return target;
	}

	public final void setTarget(ArmyView target) {
		this.target = target;
	}

	/** The character the dialog is about, as the character whose bag and skills it shows. */
	public final Comment getActor() {
		return target instanceof Comment ? (Comment) target : null;
	}

	public final Army getArmy() {
		return army;
	}

	public final void setArmy(Army army) {
		this.army = army;
	}

	public final ArmyView armyView() {
		return armyView;
	}

	public final void setArmyView(ArmyView view) {
		this.armyView = view;
	}

	/** The corps (PhotoPage) a unit joins. */
	public final PhotoPage getAlly() {
		return ally;
	}

	public final void setAlly(PhotoPage ally) {
		this.ally = ally;
	}

	/** The item an action works on (the equipment a gem goes into, ...), and its second argument. */
	public final Equipment equipment() {
		return equipment;
	}

	public final void setEquipment(Equipment equipment) {
		this.equipment = equipment;
	}

	public final Object extra() {
		return extra;
	}

	public final void setExtra(Object extra) {
		this.extra = extra;
	}

	/** The item chosen in the dialog. */
	public final Equipment getSelectedItem() {
		return selected;
	}

	public final void setSelectedItem(Equipment item) {
		this.selected = item;
	}

	/** An item handed to the dialog by a dialog over it (code 117). */
	public final Equipment getPendingItem() {
		return pendingItem;
	}

	public final void setPendingItem(Equipment item) {
		this.pendingItem = item;
	}

	/** The map object (NPC, shop) the dialog deals with. */
	public final Item item() {
		return item;
	}

	public final void setMapItem(Item item) {
		this.item = item;
	}

	public final MailMessage getMailBox() {
		return mail;
	}

	public final void setMailBox(MailMessage mail) {
		this.mail = mail;
	}

	/** Reads the mails of the dialog's category (mailFilter) again and shows them (code 111). */
	public final void resetMail() {
		list = MailMessage.listFor(mailFilter);
		refresh();
	}

	public final Photo getPhoto() {
		return photo;
	}

	public final void setPhoto(Photo photo) {
		this.photo = photo;
	}

	/** Takes a changed photo: the one shown is replaced when it is the same photo. */
	public final void updatePhoto(Photo photo) {
		if (this.photo == null || this.photo.photoIndex == photo.photoIndex) {
			this.photo = photo;
		}
	}

	/** The chat line chosen in the dialog. */
	public final ChatMessage getChat() {
		return message;
	}

	public final void setMessage(ChatMessage message) {
		this.message = message;
	}

	/** Runs a shortcut (902 or 903) on the chosen chat line: replies to or quotes its sender. */
	public final void runShortcut(int code) {
		if (message == null) {
			return;
		}
		Camera.open(new ArmyView(message.getSenderId(), message.getSender()), code == 903);
	}

	/** The input line of a chat dialog. */
	public final ChatInput getInput() {
		if (input == null) {
			input = new ChatInput();
		}
		return input;
	}

	public final Goods getGoods() {
		return goods;
	}

	public final void setGoods(Goods goods) {
		this.goods = goods;
	}

	/** The material of a compose in progress. */
	public final Equipment getMaterial() {
		return material;
	}

	public final void setMaterial(Equipment material) {
		this.material = material;
	}

	public final PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public final void setPriceInfo(PriceInfo info) {
		this.priceInfo = info;
	}

	public final ScriptUtil getScript() {
		return script;
	}

	public final void setScript(ScriptUtil script) {
		this.script = script;
	}

	public final StoneSlots stoneSlots() {
		return stones;
	}

	public final void setStoneSlots(StoneSlots stones) {
		this.stones = stones;
	}

	public final RecordEntry record() {
		return record;
	}

	public final void setRecord(RecordEntry record) {
		this.record = record;
	}

	/** The store of the city the dialog shows. */
	public final Bag getBag() {
		return bag;
	}

	public final void setBag(Bag bag) {
		this.bag = bag;
	}

	/** The listings (Goods) the dialog shows. */
	public final Vector getItems() {
		return list;
	}

	public final void setItems(Vector items) {
		this.list = items;
	}

	public final void setListings(Vector items) {
		setItems(items);
	}

	/** Takes a listing off the list shown. */
	public final void removeItem(Object item) {
		if (list != null) {
			list.removeElement(item);
		}
	}

	/** Makes an object the selected one: its row is selected and the dialog shown again. */
	public final void select(Object value) {
		data = value;
		refresh();
	}

	/** How many rows the list of the dialog holds. */
	public final void setCount(int count) {
		this.count = count;
	}

	public final int getCount() {
		return count;
	}

	/** Where the dialog's list stands: the first row shown and the number of rows (Photo.dispatch). */
	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	// ---------------------------------------------------------------- flags and options

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public final void setFlag(boolean on, int flag) {
		flags = Util.setBit(on, flag, flags);
	}

	public final boolean hasOption(int option) {
		return (options & option) != 0;
	}

	public final void setOption(boolean on, int option) {
		options = Util.setBit(on, option, options);
	}

	/** Blocks a command (on true) or lets it through again (on false). */
	public final void setBlocked(int code, boolean on) {
		Integer key = new Integer(code);
		blocked.removeElement(key);
		if (on) {
			blocked.addElement(key);
		}
	}

	/** True for a command the dialog takes no action on: one blocked with setBlocked(code, true). */
	public final boolean isBlocked(int code) {
		return blocked.contains(new Integer(code));
	}

	/**
	 * Handles the buttons every paged list has: 907 and 908 page back and on, 909 close; and
	 * swallows blocked commands. True when code was taken here.
	 */
	public final boolean handleCommon(int code) {
		switch (code) {
		case PAGE_BACK:
			openPage(x - 1, true);
			return true;
		case PAGE_ON:
			openPage(x + 1, true);
			return true;
		case CLOSE:
			if (dialog != null) {
				dialog.consume();
			}
			return true;
		default:
			return isBlocked(code);
		}
	}

	/** The common buttons: page back, page on, close. */
	static final int PAGE_BACK = 907;
	static final int PAGE_ON = 908;
	static final int CLOSE = 909;

	/** Shows page page of the dialog's list (the first when it goes past either end, when wrap is set). */
	public final void openPage(int page, boolean wrap) {
		if (page < 0) {
			page = wrap ? Math.max(0, y - 1) : 0;
		} else if (y > 0 && page >= y) {
			page = wrap ? 0 : y - 1;
		}
		x = page;
		refresh();
	}

	// ---------------------------------------------------------------- showing it again

	/** Shows the dialog's objects again. */
	public final void refresh() {
		if (dialog != null) {
			Dialog.fill(dialog);
		}
	}

	/** Shows the dialog again from its first page and row. */
	public final void resetView() {
		x = 0;
		index = cursor = scroll = 0;
		refresh();
	}

	/** Forgets the objects shown and shows the dialog again. */
	public final void clear() {
		data = null;
		list = null;
		selected = null;
		refresh();
	}

	// ---------------------------------------------------------------- ViewState

	public static int getIndex(Dispatcher d) {
		return d.index;
	}

	public static void setIndex(Dispatcher d, int index) {
		d.index = index;
	}

	public static Vector getOrder(Dispatcher d) {
		return d.order;
	}

	public static void setOrder(Dispatcher d, Vector order) {
		d.order = order;
	}

	public static int getCursor(Dispatcher d) {
		return d.cursor;
	}

	public static void setCursor(Dispatcher d, int cursor) {
		d.cursor = cursor;
	}

	public static Vector getList(Dispatcher d) {
		return d.list;
	}

	public static void setList(Dispatcher d, Vector list) {
		d.list = list;
	}

	public static int getScroll(Dispatcher d) {
		return d.scroll;
	}

	public static void setScroll(Dispatcher d, int scroll) {
		d.scroll = scroll;
	}

	public static int getFocus(Dispatcher d) {
		return d.focus;
	}

	public static void setFocus(Dispatcher d, int focus) {
		d.focus = focus;
	}

	// ---------------------------------------------------------------- input forms

	/** Shows a form and waits: what the user typed, or null when the form was cancelled. */
	public static ByteReader open(Camera form) {
		return Camera.dispatch(form);
	}

	/** A name (create a country, ...): one text. */
	public static Camera createInput(String title, String value) {
		Camera form = new Camera(0, title);
		form.add("\u540d\u79f0", Camera.TEXT, value, 12);
		return form;
	}

	/** A new role name: one text. */
	public static Camera createRoleInput(String name) {
		Camera form = new Camera(0, "\u4fee\u6539\u89d2\u8272\u540d");
		form.add("\u89d2\u8272\u540d", Camera.TEXT, name, 8);
		return form;
	}

	/** A new account and password: two texts. */
	public static Camera createAccountInput(String account, String password) {
		Camera form = new Camera(0, "\u4fee\u6539\u8d26\u53f7");
		form.add("\u65b0\u8d26\u53f7", Camera.TEXT, account, 16);
		form.add("\u65b0\u5bc6\u7801", Camera.PASSWORD, password, 16);
		return form;
	}

	/** A phone number to bind: one text. */
	public static Camera createPhoneInput(String phone) {
		Camera form = new Camera(0, "\u7ed1\u5b9a\u624b\u673a");
		form.add("\u624b\u673a\u53f7", Camera.PHONE, phone, 11);
		return form;
	}

	/** A password reset: account and phone. */
	public static Camera createResetInput() {
		Camera form = new Camera(0, "\u91cd\u7f6e\u5bc6\u7801");
		form.add("\u8d26\u53f7", Camera.TEXT, "", 16);
		form.add("\u624b\u673a\u53f7", Camera.PHONE, "", 11);
		return form;
	}

	/** An account recovery: the bound phone. */
	public static Camera createRecoverInput() {
		Camera form = new Camera(0, "\u5bfb\u56de\u8d26\u53f7");
		form.add("\u624b\u673a\u53f7", Camera.PHONE, "", 11);
		return form;
	}

	/** A password change: account, old and new password. */
	public static Camera createPasswordInput() {
		Camera form = new Camera(0, "\u4fee\u6539\u5bc6\u7801");
		form.add("\u8d26\u53f7", Camera.TEXT, "", 16);
		form.add("\u65e7\u5bc6\u7801", Camera.PASSWORD, "", 16);
		form.add("\u65b0\u5bc6\u7801", Camera.PASSWORD, "", 16);
		return form;
	}

	/** Unbinding the phone: account and password. */
	public static Camera createUnbindInput() {
		Camera form = new Camera(0, "\u89e3\u9664\u7ed1\u5b9a");
		form.add("\u8d26\u53f7", Camera.TEXT, "", 16);
		form.add("\u5bc6\u7801", Camera.PASSWORD, "", 16);
		return form;
	}

	/** A friend to add: how (a byte, 1 by id, 2 by name) and the id or name. */
	public static Camera createFriendInput() {
		Camera form = new Camera(0, "\u6dfb\u52a0\u597d\u53cb");
		form.addChoice("\u67e5\u627e\u65b9\u5f0f", Camera.BYTE_CHOICE,
				new String[] { "\u73a9\u5bb6ID", "\u73a9\u5bb6\u540d\u5b57" }, new int[] { 1, 2 });
		form.add("ID\u6216\u540d\u5b57", Camera.TEXT, "", 16);
		return form;
	}

	/** How many to buy: one number. */
	public static Camera createCountInput() {
		Camera form = new Camera(0, "\u8d2d\u4e70\u6570\u91cf");
		form.add("\u6570\u91cf", Camera.NUMBER, "1", 4);
		return form;
	}

	/** A stall price: the currency (11 gold, 12 leaf, 13 copper), the unit price and the count. */
	public static Camera createPriceInput(int price, short count) {
		Camera form = new Camera(0, "\u4e0a\u67b6\u5b9a\u4ef7");
		addCurrency(form, 11);
		form.add("\u5355\u4ef7", Camera.NUMBER, String.valueOf(price), 9);
		form.add("\u6570\u91cf", Camera.NUMBER, String.valueOf(count), 4);
		return form;
	}

	/** A new stall price: the currency and the unit price. */
	public static Camera createRepriceInput(int kind, int price) {
		Camera form = new Camera(0, "\u8c03\u6574\u5355\u4ef7");
		addCurrency(form, kind);
		form.add("\u5355\u4ef7", Camera.NUMBER, String.valueOf(price), 9);
		return form;
	}

	private static void addCurrency(Camera form, int kind) {
		form.addChoice("\u8d27\u5e01", Camera.CHOICE, new String[] { ArmyView.currencyLabel(11),
				ArmyView.currencyLabel(12), ArmyView.currencyLabel(13) }, new int[] { 11, 12, 13 });
		form.choose(0, kind);
	}

	/** The name of a stall: one text. */
	public static Camera createStallNameInput(String name) {
		Camera form = new Camera(0, "\u644a\u4f4d\u540d\u79f0");
		form.add("\u540d\u79f0", Camera.TEXT, name, 12);
		return form;
	}

	/** How many of an item (at most count): one number. */
	public static Camera createQuantityInput(String name, short count) {
		Camera form = new Camera(0, name);
		form.add("\u6570\u91cf(1-" + count + ")", Camera.NUMBER, "1", 4);
		return form;
	}

	/** Asks for a code (a gift code) and redeems it. */
	public static void showCodeInput(String title) {
		Camera form = new Camera(0, title);
		form.add(title, Camera.TEXT, "", 20);
		ByteReader input = open(form);
		if (input != null) {
			String code = input.readString();
			if (!Util.isEmpty(code)) {
				GameState.redeemGiftCode(code);
			}
		}
	}
}
