package unnamed;

/**
 * Texts and tests of game values: effect (stat) names and descriptions, quality colours, applying
 * an item's effect, the number ranges of shop codes, item kinds and server-run monster groups, and
 * the name tables of the army and market screens.
 * <p>
 * Effect types are stat ids (Comment.getStat): an item's effect of type t adds to stat t.
 */
public final class Formatter {

	/** Stat ids and their names; an id not listed shows as "属性" and its number. */
	private static final int[] STAT_IDS = { 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 20, 21, 22, 29, 30, 43, 83, 98, 106 };
	private static final String[] STAT_NAMES = { "\u751f\u547d", "\u6cd5\u529b", "\u529b\u91cf", "\u667a\u529b", "\u7cbe\u795e",
			"\u4f53\u8d28", "\u5e78\u8fd0", "\u9ec4\u91d1", "\u91d1\u53f6", "\u94dc\u5e01", "\u653b\u51fb", "\u9632\u5fa1", "\u901f\u5ea6",
			"\u751f\u547d\u4e0a\u9650", "\u6cd5\u529b\u4e0a\u9650", "\u7ecf\u9a8c", "\u5feb\u4e50\u5ea6", "\u751f\u547d\u6062\u590d",
			"\u7b49\u7ea7" };

	/** Colours of the quality levels: white, green, blue, orange, purple, red. */
	private static final int[] QUALITY_COLORS = { 0xFFFFFF, 0x00FF00, 0x00A0FF, 0xFF8000, 0xC040FF, 0xFF0000 };

	/** Codes of NPC services by range (GameState.openShop): shops, compose lists, point exchanges. */
	public static final int SHOP_CODES = 1, TRADE_CODES = 1000, EXCHANGE_CODES = 2000, SKILL_SHOPS = 3000, PET_SKILL_SHOPS = 3500,
			CODES_END = 4000;

	/** Item ids of bag and of storage extensions (bought items that change the bag or the storage). */
	public static final int BAG_ITEMS = 9000, STORAGE_ITEMS = 9100, EXTENSION_ITEMS_END = 9200;

	/** Monster groups from this id on are fought on the server only (team and dungeon groups). */
	public static final int SERVER_GROUPS = 9000;

	/** Day filters: 0 every day (shown as "所有"), 1 Monday .. 7 Sunday. */
	public static final String[] dayNames = { "\u6bcf\u5929", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c", "\u661f\u671f\u4e09",
			"\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d", "\u661f\u671f\u65e5" };

	/** Terrain of a city site (army command 8002). */
	public static final String[] terrainNames = { "\u5e73\u539f", "\u68ee\u6797", "\u5c71\u5730", "\u6c34\u57df" };

	/** Army stances 0..3 (Army.stance); 3 is for members of the army only. */
	public static final String[] stanceNames = { "\u9632\u5b88", "\u8fdb\u653b", "\u5de1\u903b", "\u652f\u63f4" };

	/** Levels a list can be filtered by (army command 7715). */
	public static final String[] levelNames = { "\u5168\u90e8", "\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7" };

	/** The market's filters (6804: all, equipment, pets, other items) and sorts (6806: as listed, price up, price down), by the byte its search sends. */
	public static final String[] marketFilters = { "\u5168\u90e8", "\u88c5\u5907", "\u5ba0\u7269", "\u9053\u5177" };
	public static final String[] marketSorts = { "\u9ed8\u8ba4", "\u4ef7\u683c\u4ece\u4f4e\u5230\u9ad8", "\u4ef7\u683c\u4ece\u9ad8\u5230\u4f4e" };

	private Formatter() {
	}

	/** The name of a stat (effect type). */
	public static String statName(int type) {
		for (int i = 0; i < STAT_IDS.length; i++) {
			if (STAT_IDS[i] == type) {
				return STAT_NAMES[i];
			}
		}
		return "\u5c5e\u6027" + type;
	}

	/** An effect as text, its value signed: "攻击+10", "速度-3"; "" for type 0 or value 0. */
	public static String formatEffect(int type, int value) {
		if (type == 0 || value == 0) {
			return "";
		}
		return statName(type) + (value > 0 ? "+" : "") + value;
	}

	/** A stat and its value as a line of a shop entry: "攻击:10". */
	public static String formatValue(int value, int type) {
		return statName(type) + ":" + value;
	}

	/** The colour of a quality level (0 common .. 5); white outside the table. */
	public static int levelColor(int quality) {
		return quality >= 0 && quality < QUALITY_COLORS.length ? QUALITY_COLORS[quality] : QUALITY_COLORS[0];
	}

	/**
	 * Applies an effect of a used item to a character: life and mana (2, 3; a heal, 50, is life)
	 * grow up to their maximum (29, 30); any other stat changes by the value (money not below 0).
	 */
	public static void applyEffect(Comment player, int type, int value) {
		if (player == null || type == 0 || value == 0) {
			return;
		}
		if (type == 2 || type == Equipment.HEAL) {
			applyRegen(player, 2, value, true, 29);
		} else if (type == 3) {
			applyRegen(player, 3, value, true, 30);
		} else {
			player.addCurrency(type, value);
		}
	}

	/**
	 * Adds amount to a stat; when capped, not past the value of the maximum stat, and never below
	 * 0.
	 */
	public static void applyRegen(Comment target, int stat, int amount, boolean capped, int maxStat) {
		if (target == null) {
			return;
		}
		int value = target.getStat(stat) + amount;
		if (capped && value > target.getStat(maxStat)) {
			value = target.getStat(maxStat);
		}
		target.setStat(stat, value < 0 ? 0 : value);
	}

	/** True for the monster groups that only the server runs. */
	public static boolean isBlockedGroup(int groupId) {
		return groupId >= SERVER_GROUPS;
	}

	/** True for codes that open an NPC shop (the code is the shop id). */
	public static boolean isShopCode(int code) {
		return code >= SHOP_CODES && code < TRADE_CODES;
	}

	/** True for codes that open a compose list. */
	public static boolean isTradeCode(int code) {
		return code >= TRADE_CODES && code < EXCHANGE_CODES;
	}

	/** True for codes that open a point exchange list. */
	public static boolean isExchangeCode(int code) {
		return code >= EXCHANGE_CODES && code < SKILL_SHOPS;
	}

	/** The kind of a skill shop: 1 pet skills (needs a pet), 0 the character's. */
	public static byte shopType(int shopId) {
		return (byte) (shopId >= PET_SKILL_SHOPS && shopId < CODES_END ? 1 : 0);
	}

	/** True for an item that extends the bag. */
	public static boolean isBagKind(int itemId) {
		return itemId >= BAG_ITEMS && itemId < STORAGE_ITEMS;
	}

	/** True for an item that extends the storage. */
	public static boolean isStorageKind(int itemId) {
		return itemId >= STORAGE_ITEMS && itemId < EXTENSION_ITEMS_END;
	}

	/** The name of a day filter; "" outside the table. */
	public static String dayName(int day) {
		return day >= 0 && day < dayNames.length ? dayNames[day] : "";
	}
}
