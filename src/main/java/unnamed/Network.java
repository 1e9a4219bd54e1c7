package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import com.hz.GameMIDlet;

/**
 * The client side of the game server's wire: one TCP connection, request builders, the blocking
 * transaction and the reply every caller reads back.
 * <p>
 * Framing (big-endian, Strings as writeUTF, byte[] as [short length][bytes]):
 * request {@code [int length][short opcode][payload]}, length counting opcode and payload;
 * reply {@code [int length][short opcode][byte status][payload]}, length counting opcode, status
 * and payload, opcode being the request's. Status 0: the payload is the reply. Status != 0: the
 * payload is {@code [UTF message]}, plus {@code [short shopId]} when the status is -100. Packets
 * the server pushes use the reply frame with their own opcode and status 0.
 * <p>
 * In the opcode table "->" names what the caller reads from the reply; "-" means nothing.
 * T String, B byte, S short, I int, L long, Z boolean, Y [short length][bytes].
 * <p>
 * Photo's requests go over HTTP to {@code http://<host>:28080/photo?P=..&S=..&D=..}: D is the
 * request's opcode and payload ([short opcode][payload]) in URL-safe Base64 (alphabet A-Z a-z 0-9
 * - _, no padding); the HTTP reply's body is the payload alone.
 */
public final class Network {

	/** The MIDlet attribute or system property naming the login server's host. */
	public static final String HOST_SETTING = "server.host";
	/** The MIDlet attribute or system property naming the login server's port. */
	public static final String PORT_SETTING = "server.port";
	/** The login server's host when no setting names one: this machine. */
	public static final String DEFAULT_HOST = "127.0.0.1";
	/** The login server's port when no setting names one. */
	public static final int DEFAULT_PORT = 17010;

	// ---- connection and account ----
	/** connect(B mode: 0 login, 1 guest) -> - */
	public static final short OP_CONNECT = 1001;
	/** loginHandshake() -> T account, T password, L serverClock, I clientFlags, T session, server list (Flags.read: B n, n x (T name, T host, I port, B state, Z verify, T url)) */
	public static final short OP_LOGIN_HANDSHAKE = 1002;
	/** enterServer(I serverId, I channel) -> I playerId */
	public static final short OP_ENTER_SERVER = 1003;
	/** registerAccount(T account, T password, T phone): registers the account (connectServer(1), then signInAccount) -> - */
	public static final short OP_REGISTER = 1004;
	/** signInAccount(T account, T password) -> - */
	public static final short OP_SIGN_IN = 1005;
	/** serverList() -> server list, read by Network itself (Flags.read: B n, n x (T name, T host, I port, B state 4 = maintenance, Z verify, T url)) */
	public static final short OP_SERVER_LIST = 1006;
	/** renameRole(T name) -> B result (<0: T message; 1: item buffer, see applyItemBuffer) */
	public static final short OP_RENAME_ROLE = 1007;
	/** changeAccount(T account, T password, T newAccount, T newPassword) -> B result (<0: T message) */
	public static final short OP_CHANGE_ACCOUNT = 1008;
	/** bindPhone(T account, T password, T phone) -> - */
	public static final short OP_BIND_PHONE = 1009;
	/** resetPassword(T account, T phone) -> - */
	public static final short OP_RESET_PASSWORD = 1010;
	/** recoverAccount(T phone) -> - */
	public static final short OP_RECOVER_ACCOUNT = 1011;
	/** unbindPhone(T account, T password) -> - */
	public static final short OP_UNBIND_PHONE = 1012;
	/** giftCode(T code) -> Z rewarded */
	public static final short OP_GIFT_CODE = 1013;
	/** findRecord(I roleId): restore a role marked for deletion -> - */
	public static final short OP_FIND_RECORD = 1014;
	/** lookupRecord(I roleId): mark a role for deletion -> I minutes until it is deleted (getDuration) */
	public static final short OP_LOOKUP_RECORD = 1015;
	/** menuRequest(B kind) -> - */
	public static final short OP_MENU = 1016;
	/** buildVersionCheck(): T session -> - (first request on a game server's connection) */
	public static final short OP_VERSION_CHECK = 1017;
	/** buildLoadRole() -> B n, n x role (PlayerInfo.readPlayerInfo: I id, T name, B level, B, B, B rank, I score, S cityId, Z online, [I expire if not online]) */
	public static final short OP_LOAD_ROLE = 1018;
	/** createRoleRequest(PlayerInfo role): T name, B class -> - */
	public static final short OP_CREATE_ROLE = 1019;
	/** encodeOptions(I option mask) -> - */
	public static final short OP_OPTIONS = 1020;
	/** settingRequest(I owner setting) -> - */
	public static final short OP_SETTING = 1021;
	/** pointsRequest(B n, n x (B stat id, S points added)): the attributes page (Dialog kind 3) -> S free points left, B m, m x (B stat id, I value) (Comment.applyStats) */
	public static final short OP_POINTS = 1022;

	// ---- bag and items ----
	/** itemRequest(B kind, B action, Equipment: S id, S arg) -> first B echoes the kind, then what that kind's caller reads */
	public static final short OP_ITEM = 1101;
	/** bagRequest() -> B n, n x Equipment.read, the holder's level, money and stats (Comment.applyStats) */
	public static final short OP_BAG = 1102;
	/** bagState(I state 0|1, S itemId) -> - */
	public static final short OP_BAG_STATE = 1103;
	/** organize() -> - */
	public static final short OP_ORGANIZE = 1104;
	/** itemQuery(Y shapeIds) released -> answered by the push OP_PUSH_SHAPE */
	public static final short OP_ITEM_QUERY = 1105;
	/** skillShop(S shopId) -> S shopId, B n (<0: T), B mode, n x (Affix.read, B level) */
	public static final short OP_SKILL_SHOP = 1106;
	/** composeList(S cmd) -> B n, n x (Equipment.readInto, B priceKind, I price, B m, m x (T, B, I, I), I materialTemplate) */
	public static final short OP_COMPOSE_LIST = 1107;
	/** compose(S cmd, I templateId, S matId, I matTemplate) -> B currencyKind, I value, B n, n x (I, S, B), B resultKind, Eq, [kind 2: 5 x (B, S), T] */
	public static final short OP_COMPOSE = 1108;
	/** composeContinue(B kind) -> Equipment.read */
	public static final short OP_COMPOSE_CONTINUE = 1109;
	/** exchangeList(S cmd) -> B n, n x (Equipment.readInto, I pointCost, B flagPreset) */
	public static final short OP_EXCHANGE_LIST = 1110;
	/** exchangeRequest(S cmd, I templateId, I count) -> B kind (<0: T; 2: I honor; 0: I, S, B slot, I honor) */
	public static final short OP_EXCHANGE = 1111;
	/** createEffect(I effectId, B flag) -> - */
	public static final short OP_EFFECT = 1112;
	/** findEffect(I effectId) -> S dialogId (read through pending()) */
	public static final short OP_FIND_EFFECT = 1113;
	/** roll(Strategy: T key, B kindCode, B level, Z confirm) -> - */
	public static final short OP_ROLL = 1114;
	/** lookupStrategy(T key) -> B code (<0: T message) */
	public static final short OP_STRATEGY = 1115;
	/** cityBagRequest(B action: 0 store, 1 take, S itemId): the city warehouse -> - */
	public static final short OP_CITY_BAG = 1116;
	/** forgetSkill(I affixId) -> - */
	public static final short OP_FORGET_SKILL = 1117;
	/** new ByteReader(11502): B n, n x (I templateId, S id) decompose -> rewards (applyRewards), T text (readAll) */
	public static final short OP_DECOMPOSE = 11502;
	/** new ByteReader(12019): S -1 repair all -> I copper */
	public static final short OP_REPAIR_ALL = 12019;

	// ---- shops, market, stall ----
	/** shopRequest(S shopId) -> unsigned B n, n x (Goods.readExtra, I gold, I goldLeaf, I copper, B level) */
	public static final short OP_SHOP = 1201;
	/** buyRequest(S shopId, Goods: I templateId, S instanceId, I qty) -> B mode (<0: T; 1: -; 2: I, I, I; 0: I itemId, S instance, B qty, I, I, I) */
	public static final short OP_BUY = 1202;
	/** sellRequest(S shopId, I itemId, S instanceId, B qty) -> - */
	public static final short OP_SELL = 1203;
	/** startStallRequest(T title, B n, n x (Goods: I templateId, S id (bag slot), B count, I gold, I copper)) -> - */
	public static final short OP_START_STALL = 1204;
	/** stallRequest(I objectId) -> T stallName, B n, n x (readHeader, readExtra, B count, I gold, I copper) */
	public static final short OP_STALL = 1205;
	/** restoreRequest(B, B, B, B, B, T, S code, I page) -> I total, S n, n x listing */
	public static final short OP_MARKET_SEARCH = 1206;
	/** listingsRequest() -> B n, n x listing */
	public static final short OP_LISTINGS = 1207;
	/** unlistRequest(L listingId) -> - */
	public static final short OP_UNLIST = 1208;
	/** buyListingRequest(L listingId) -> - */
	public static final short OP_BUY_LISTING = 1209;
	/** useRequest(L listingId, I qty) -> - */
	public static final short OP_USE_LISTING = 1210;
	/** withdrawRequest(L listingId) -> - */
	public static final short OP_WITHDRAW = 1211;
	/** reduceRequest(L listingId) -> - */
	public static final short OP_REDUCE = 1212;
	/** recordsRequest(B type, I itemId, B, B, S page, I size) -> I total, S n, n x (readExtra, L, S count, I, I, S expire) */
	public static final short OP_RECORDS = 1213;
	/** supplyRequest(Equipment: I templateId, S id; I qty, B n, n x I price) -> B result, S count, I gold, I leaf */
	public static final short OP_SUPPLY = 1214;
	/** buyOrdersRequest() -> B n, n x (record, S) */
	public static final short OP_BUY_ORDERS = 1215;
	/** stallItemsRequest(I stallId) -> S n, n x readExtra */
	public static final short OP_STALL_ITEMS = 1216;
	/** publishRequest(I itemId, S units, I gold, I leaf) -> - */
	public static final short OP_PUBLISH = 1217;
	/** buildSellPack(Equipment: I templateId, S id; B count, I gold, I copper) -> - */
	public static final short OP_SELL_PACK = 1218;
	/** stallSettings() -> - */
	public static final short OP_STALL_SETTINGS = 1219;
	/** soldRecords() -> readSoldRecords: B n, n x (T name, B count, I gold, I copper) */
	public static final short OP_SOLD_RECORDS = 1220;
	/** buyRequest(I sellerId, Equipment: I templateId, S id (stall slot), B count) buy from a stall -> - */
	public static final short OP_BUY_STALL = 1221;

	// ---- pets, mounts, hirelings ----
	/** petRequest(I kind) -> Pet record (Pet.readFrom) */
	public static final short OP_PET = 1301;
	/** petQueryRequest(I type, Object[] args written as their types) -> Pet record */
	public static final short OP_PET_QUERY = 1302;
	/** buildRenameRequest(I kind, T name) -> I gold, I leaf, I copper */
	public static final short OP_PET_RENAME = 1303;
	/** buildReleaseRequest(I mountId) -> - */
	public static final short OP_RELEASE_MOUNT = 1304;
	/** hirelingsRequest(S shopCode, B tab, S page) -> S totalPages, [B n, n x detailed entry if pages > 0] */
	public static final short OP_HIRELINGS = 1401;
	/** hirelingByIdRequest(S typeId) -> 2 x Hireling detail */
	public static final short OP_HIRELING_BY_ID = 1402;
	/** hirelingRequest(I tab, S typeId) -> S typeId, I ms, 2 x Hireling detail */
	public static final short OP_HIRELING = 1403;
	/** requestHire(S shopCode, Hireling: S typeId, Z wantDetail) -> B status (<0: T; 1: -; 0: S, I, B usage, I, I, I, [2 x detail]) */
	public static final short OP_HIRE = 1404;
	/** fetchRoster() -> B n, n x short entry */
	public static final short OP_ROSTER = 1405;
	/** requestChange(S typeId, Z wantDetail, B action) -> [2 x detail if action 2 and wanted] */
	public static final short OP_HIRELING_CHANGE = 1406;
	/** new DataStream(16004) -> B n, n x ServerEntry.parse (B marker, T name, T label, T url, I count, B, B, B kind, B m, m x (B code, T name)) */
	public static final short OP_ACTIVITY_MAPS = 16004;
	/** new ByteReader(16005): I page -> I totalPages, T header, B n, n x (I id, B status, T name, [T title if status 1]) */
	public static final short OP_HELP_PAGE = 16005;

	// ---- mail ----
	/** sendMailById(Mail, I receiverId) -> - */
	public static final short OP_MAIL_TO_ID = 1501;
	/** sendMailByName(Mail, T receiver) -> - */
	public static final short OP_MAIL_TO_NAME = 1502;
	/** sendMailWithFee(Mail, T receiver) -> - */
	public static final short OP_MAIL_WITH_FEE = 1503;
	/** deleteMail(L mailId) -> - */
	public static final short OP_MAIL_DELETE = 1504;
	/** returnMail(L mailId) -> - */
	public static final short OP_MAIL_RETURN = 1505;
	/** fetchMailDetail(L mailId) = buildMailRequest(L) -> mail detail (MailMessage.readDetail) */
	public static final short OP_MAIL_DETAIL = 1506;
	/** takeAttachments(Mail: L mailId, I slot) -> T title, T text */
	public static final short OP_MAIL_TAKE = 1507;
	/** buildMailRequest() -> mail list */
	public static final short OP_MAIL_LIST = 1508;
	/** buildSendRequest(I receiverId, T content): mail to customer service -> - */
	public static final short OP_SERVICE_MAIL = 1509;

	// ---- chat ----
	/** chatItemsRequest(I senderId, S[] codes) -> B n, n x Equipment.read */
	public static final short OP_CHAT_ITEMS = 1601;
	/** chatQuestsRequest(I senderId, S[] ids) -> B n, n x Y (PriceInfo.fromBytes) */
	public static final short OP_CHAT_QUESTS = 1602;
	/** chatRequest(B channel, T target (channel 5: whisper), T text) -> - */
	public static final short OP_CHAT_SEND = 1603;

	// ---- friends, team, marriage, teleport, players ----
	/** friendById(B kind, I playerId) -> - */
	public static final short OP_FRIEND_BY_ID = 1701;
	/** friendByName(B kind, T name) -> - */
	public static final short OP_FRIEND_BY_NAME = 1702;
	/** divorce() -> - */
	public static final short OP_DIVORCE = 1703;
	/** partnerRequest() -> - */
	public static final short OP_PARTNER = 1704;
	/** marriageRequest() -> - */
	public static final short OP_MARRIAGE = 1705;
	/** teleportToPartner() -> applyTeleport: I mapId, B x, B y */
	public static final short OP_TELEPORT_PARTNER = 1706;
	/** teleportRequest(I playerId) -> S itemId (<0: T), B mode: 1 -> B x, B y; 2 -> applyTeleport */
	public static final short OP_TELEPORT = 1707;
	/** jumpRequest(I mapId, B x, B y, I flags), entering the world (Game's scene 11) then I role id -> - */
	public static final short OP_JUMP = 1708;
	/** deleteRole(I mapId) (NPC function 10004) -> - */
	public static final short OP_NPC_FUNCTION = 1709;
	/** buildDeleteFriend(B kind, I playerId) -> - */
	public static final short OP_DELETE_FRIEND = 1710;
	/** buildApprenticeRequest(I playerId) -> - */
	public static final short OP_APPRENTICE = 1711;
	/** buildDismissApprentice(I playerId) -> B code (<0: T message) */
	public static final short OP_DISMISS_APPRENTICE = 1712;
	/** buildTeamRequest(B action 2|3|4, I playerId) -> - */
	public static final short OP_TEAM = 1713;
	/** buildLeaveTeam() -> - */
	public static final short OP_LEAVE_TEAM = 1714;
	/** buildTeamInvite(B kind 1|2, I playerId) -> - */
	public static final short OP_TEAM_INVITE = 1715;
	/** buildFightRequest(I playerId) -> - */
	public static final short OP_FIGHT = 1716;
	/** buildPlayerRequest(I playerId) -> - */
	public static final short OP_PLAYER = 1717;
	/** buildCorpsRequest(I action -1|-3, I corpsId) -> - */
	public static final short OP_CORPS = 1718;
	/** buildDisbandRequest() -> - */
	public static final short OP_DISBAND = 1719;
	/** buildRetireRequest() -> - */
	public static final short OP_RETIRE = 1720;
	/** buildQuery(B type, I playerId) -> - */
	public static final short OP_PLAYER_QUERY = 1721;
	/** buildPageRequest(B type, B page, S count) -> S entries, [B n, (type 3|4: B userType), n x (I id, T name, B level, Z, [T title])] */
	public static final short OP_PLAYER_PAGE = 1722;
	/** buildDetailRequest(I playerId) -> Z online, [player detail, PlayerInfo:572-603] */
	public static final short OP_PLAYER_DETAIL = 1723;
	/** buildSearchRequest(I type, I page, I count) -> (type 1|2: S, S), S n, n x ([type 1: Z], S partnerId, [S id, T name, T title]) */
	public static final short OP_PLAYER_SEARCH = 1724;
	/** buildExtraRequest(S playerId) -> T header, T tag, L extra */
	public static final short OP_PLAYER_EXTRA = 1725;
	/** armyRequest(I action, I id, I value, T text): country and troops -> action 1 (load): Army.read; else - */
	public static final short OP_ARMY = 1726;
	/** questRequest(S questId, I map object id (0 none), B how) -> B state; done: I, I, I, rewards (applyRewards) */
	public static final short OP_QUEST = 1727;

	// ---- photos (HTTP unless marked TCP) ----
	/** createPhotoUpload(B type, I length) + body -> B status (<0: T) */
	public static final short OP_PHOTO_UPLOAD = 1801;
	/** createPraise(I photoIndex) TCP -> - */
	public static final short OP_PHOTO_PRAISE = 1802;
	/** createPhotoDetail(I playerId) TCP -> 4 x S */
	public static final short OP_PHOTO_DETAIL = 1803;
	/** createPhotoList(I playerId, Z withPhoto) -> B n, n x (I index, B status, T creator), [Z hasData, Y] if n > 0 */
	public static final short OP_PHOTO_LIST = 1804;
	/** createPhotoData(I photoIndex) -> B status (<0: T), Y */
	public static final short OP_PHOTO_DATA = 1805;
	/** createUserSearch(I type, T name, I start, I quantity) TCP -> B pages (<0: T), S n, n x (I, T) */
	public static final short OP_USER_SEARCH = 1806;
	/** createFriendList(I playerId, I start, I quantity) -> I pages (<0: T), S n, n x (T name, T signature) */
	public static final short OP_PHOTO_FRIENDS = 1807;
	/** createCrush(I playerId, Z yes) TCP -> - */
	public static final short OP_CRUSH = 1808;
	/** createComment(I playerId, T text) TCP -> - */
	public static final short OP_COMMENT = 1809;
	/** createVote(I playerId, B 1|2) TCP -> - */
	public static final short OP_VOTE = 1810;

	// ---- battles, monster groups, resources ----
	/** startMonster(I groupId) -> - (battle data is pushed) */
	public static final short OP_START_MONSTER = 1901;
	/** startBattle() released -> - */
	public static final short OP_START_BATTLE = 1902;
	/** monsterInfo(I id) (spectate) -> - */
	public static final short OP_MONSTER_INFO = 1903;
	/** buildAction(B turn, I arg0, I arg1) posted -> - */
	public static final short OP_BATTLE_ACTION = 1904;
	/** buildMenu(B turn) -> - */
	public static final short OP_BATTLE_MENU = 1905;
	/** battleTurnRequest(): ask for the next turn -> - */
	public static final short OP_BATTLE_TURN = 1906;
	/** buildGroupRequest(B groupId) -> - */
	public static final short OP_GROUP_SELECT = 1907;
	/** groupPollRequest(): monster-group poll -> - (state comes as OP_PUSH_GROUP_UPDATE) */
	public static final short OP_GROUP_POLL = 1908;
	/** resourcesRequest(S[] wanted, S[] known) -> - (answered by OP_PUSH_RESOURCES / OP_PUSH_RESOURCES_ZIP) */
	public static final short OP_RESOURCES = 1909;
	/** new ByteReader(12502): I, S, I, S level, S round, S monsterGroupId, Z pairs, B n, n x Y -> - */
	public static final short OP_BATTLE_RESULT = 12502;

	// ---- nation war ----
	/** buildWarState(Z flag) -> - (state is pushed as OP_PUSH_WAR) */
	public static final short OP_WAR_STATE = 2001;
	/** buildIdle() -> - */
	public static final short OP_WAR_IDLE = 2002;
	/** buildJoinArmy(I index, I playerId) (index -2 leaves) -> - */
	public static final short OP_JOIN_ARMY = 2003;
	/** buildCommanders(I sortType, I searchType, I page) -> S total, B n, n x PhotoPage.parse */
	public static final short OP_COMMANDERS = 2004;
	/** buildRecruitList() -> B n, n x (B kind, [kind > 0: B pageNo, I ownerId, T ownerName]) */
	public static final short OP_RECRUITS = 2005;
	/** buildReportList(I turn) -> B n, n x (B turnNo, B m, m x T) */
	public static final short OP_REPORTS = 2006;
	/** buildRefresh() -> - */
	public static final short OP_WAR_REFRESH = 2007;
	/** buildWarLog() -> B n, n x T (the war's log, WarSession.loadLog) */
	public static final short OP_WAR_LOG = 2008;

	// ---- news ----
	/** newsRequest() -> B n, n x (B type, I itemId, I, T title, T link, T summary, [type 2: T target]) */
	public static final short OP_NEWS = 2101;
	/** newsActionRequest(I itemId, T param, T friendId) -> T message */
	public static final short OP_NEWS_ACTION = 2102;
	/** newsItemRequest(I itemId) -> T message */
	public static final short OP_NEWS_ITEM = 2103;

	// ---- packets the server pushes (status 0, read by the reader registered for them) ----
	/** GameState.handleServerMessage: T text, [S shopId when the code is -100]; pushed with status = the code */
	public static final short OP_PUSH_MESSAGE = 3001;
	/** GameState.putShapeData: shape data for itemQuery */
	public static final short OP_PUSH_SHAPE = 3002;
	/** MonsterGroupBattle.applyUpdate: B status; 0 -> I ms, I score, B selectedId, B n, n x (B id, S count) */
	public static final short OP_PUSH_GROUP_UPDATE = 3003;
	/** MonsterGroupBattle.loadGroups: I ms, I score, B, B n, n x (B id, B level, S count) */
	public static final short OP_PUSH_GROUPS = 3004;
	/** WarSession.handleWarPacket: B cmd; <0 T; 1 idle; 2 end; else turn state */
	public static final short OP_PUSH_WAR = 3005;
	/** WarSession.handleSideUpdate: B cmd */
	public static final short OP_PUSH_WAR_SIDE = 3006;
	/** ResourceCache.loadPrimary: unsigned B n, n x (S id, readBlock) */
	public static final short OP_PUSH_RESOURCES = 3007;
	/** ResourceCache.loadCompressed: readBlock deflated */
	public static final short OP_PUSH_RESOURCES_ZIP = 3008;
	/** BattleState.read: a battle the server runs starts (B mode, B turn, B n x unit) */
	public static final short OP_PUSH_BATTLE = 3009;
	/** BattleState.readTurn: a turn of it (B turn, B result, B n x step, B m x (B slot, I hp)) */
	public static final short OP_PUSH_BATTLE_TURN = 3010;
	/** GameState.cacheMonsterGroup: a monster group of the map, fought on the client (Hero.read) */
	public static final short OP_PUSH_MONSTER_GROUP = 3011;
	/** ChatMessage.read: a chat line (B channel, I sender id, T sender, T body, S mask, B n x S, B m x S, I count) */
	public static final short OP_PUSH_CHAT = 3101;
	/** Item.readAll: the map objects of the map (B n x Item.read) */
	public static final short OP_PUSH_OBJECTS = 3102;
	/** GameState.addNotice: I id, I sender id, B type, L ms left, T title, T message, T accept, T refuse */
	public static final short OP_PUSH_NOTICE = 3103;
	/** GameState.cacheUnitRecord: a unit template (Item2.readInto) */
	public static final short OP_PUSH_UNIT = 3104;
	/** GameState.addNpc: a unit on the map (PlayerInfo.readActor), B x, B y (its tile) */
	public static final short OP_PUSH_ACTOR = 3105;
	/** GameState.removeNpc: I id of a unit that left the map */
	public static final short OP_PUSH_ACTOR_GONE = 3106;
	/** the account's roles after one was created, as buildLoadRole's reply: B n, n x role */
	public static final short OP_PUSH_ROLES = 3107;
	/** the player's own role on entering a map: I id, T name, I model, I variant, B n x (B stat id, I value) */
	public static final short OP_PUSH_PLAYER = 3108;
	/** the player's team after it changed: I leader id (0 none), B n, n x (I id, T name) of the other members */
	public static final short OP_PUSH_TEAM = 3109;
	/** the player's partner after a marriage or a divorce, and on entering a map: I partner id (-1 none), T name */
	public static final short OP_PUSH_PARTNER = 3110;

	/** Seconds a send waits for its reply, and seconds a reply still counts as due after that. */
	private static final int REPLY_SECONDS = 30;
	private static final int LATE_SECONDS = 60;

	/** Milliseconds a posted status text (a refusal, a lost connection) stays on show. */
	private static final long STATUS_SHOW_MS = 3000L;

	/** What the status line says while a call waits and nobody said more. */
	private static final String WAIT_TEXT = "\u8bf7\u7a0d\u5019...";

	/** Host of the server the connection goes (or went) to; Photo's server is on this host. */
	public static String host = setting(HOST_SETTING, DEFAULT_HOST);

	/** The session key the login handshake hands out. */
	public static String session = "";

	/**
	 * The status line: shown while a call waits (busy), and for a while after statusTime when a
	 * text is posted (a refusal's message, a lost connection); statusTime is 0 otherwise.
	 */
	public static String statusText = WAIT_TEXT;
	public static long statusTime;

	/** The status of the last reply (0 accepted, else the server's refusal code) and the one before. */
	public static int lastStatus;
	public static int prevStatus;

	/** True while a call (a send here, or Photo's HTTP request) waits; it started at requestStartTime. */
	public static boolean busy;
	public static long requestStartTime;

	/** The HTTP request being exchanged (ProxySwitch.apply), null when none. */
	public static HttpRequest activeRequest;

	/** The last request sent with send; isBusy() while it waits for its reply. */
	public static ByteReader pendingRequest;

	/** Requests sent without waiting (or given up on) whose replies are still due, oldest first. */
	public static Vector pending = new Vector();

	/** When each of pending stops being due (Long, ms). */
	private static Vector pendingUntil = new Vector();

	/** The map change built by jumpToMap, sent when the map scene starts. */
	public static ByteReader mapRequest;

	/** Set by the battle code (0 when a battle starts or shapes are asked for); nothing reads it yet. */
	public static long battleTime;

	/** Set by the effect code (0 when an effect is applied); nothing reads it yet. */
	public static long cooldownEnd;

	private static volatile NetworkHandler connection;

	/** Set when the connection was lost, until the game loop has shown it (Game.tick); a logout drops it. */
	public static volatile boolean lost;

	/** The last reply (or pushed packet being read), what receive returns. */
	private static DataStream lastReply;

	/** Runnable readers of pushed packets by opcode (Integer); each reads receive(). */
	private static final Hashtable readers = new Hashtable();

	private Network() {
	}

	/** A MIDlet attribute, else a system property, else fallback. */
	static String setting(String name, String fallback) {
		String value = null;
		if (GameMIDlet.instance != null) {
			value = GameMIDlet.instance.getAppProperty(name);
		}
		if (value == null || value.length() == 0) {
			value = System.getProperty(name);
		}
		return value == null || value.length() == 0 ? fallback : value.trim();
	}

	// ---- the connection ----

	public static boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	/**
	 * True when a connection is open; with none, one is opened to the login server (the
	 * server.host and server.port settings).
	 */
	public static boolean isOnline() {
		if (isConnected()) {
			return true;
		}
		int port;
		try {
			port = Integer.parseInt(setting(PORT_SETTING, String.valueOf(DEFAULT_PORT)));
		}
		catch (NumberFormatException e) {
			port = DEFAULT_PORT;
		}
		return openConnection(setting(HOST_SETTING, DEFAULT_HOST), port);
	}

	/** Closes any connection and opens one to host:port; false when it can't be opened. */
	public static boolean openConnection(String host, int port) {
		close();
		try {
			connection = NetworkHandler.connect(host, port);
		}
		catch (IOException e) {
			return false;
		}
		catch (RuntimeException e) {
			return false;
		}
		Network.host = host;
		return true;
	}

	private static void close() {
		NetworkHandler link = connection;
		connection = null;
		if (link != null) {
			link.close();
		}
		pending.removeAllElements();
		pendingUntil.removeAllElements();
	}

	/** Called by the connection that failed: the client is offline. */
	static void onLost(NetworkHandler link) {
		if (link != connection) {
			return;
		}
		connection = null;
		post(GameStrings.getText(24));
		lost = true;
	}

	/** Shows text on the status line for a while. */
	private static void post(String text) {
		statusText = text;
		statusTime = System.currentTimeMillis();
	}

	/** Logging out: the connection, the session and everything the last exchanges left. */
	public static void clearState() {
		close();
		lost = false;
		session = "";
		lastReply = null;
		mapRequest = null;
		pendingRequest = null;
		refusal = null;
		lastStatus = prevStatus = 0;
	}

	/** Back to the title: the game server's connection and the session end. */
	public static void resetSession() {
		close();
		session = "";
		lastReply = null;
	}

	/** Drops the last reply and what came in unread, so nothing left over is read with a new exchange. */
	public static void resetBuffer() {
		lastReply = null;
		if (connection != null) {
			connection.clear();
		}
	}

	/** A battle starts on the client: replies still due to earlier battle requests are forgotten. */
	public static void resetBattleState() {
		pending.removeAllElements();
		pendingUntil.removeAllElements();
	}

	/** Registers the reader of packets the server pushes with opcode; it reads them from receive(). */
	public static void setReader(int opcode, Runnable reader) {
		if (reader == null) {
			readers.remove(new Integer(opcode));
		}
		else {
			readers.put(new Integer(opcode), reader);
		}
	}

	// ---- exchanges ----

	/** Sends request and waits for its reply; true when the server accepted it. */
	public static boolean send(ByteReader request) {
		return send(request, REPLY_SECONDS, LATE_SECONDS);
	}

	/**
	 * Sends request and waits up to replySeconds for its reply; a reply coming later (up to
	 * lateSeconds after that) is still taken as this request's and not as another's. True when
	 * the server accepted: the reply is then readable through receive() and through request
	 * itself. False for null, with no connection, while another send waits, when no reply came in
	 * time, or when the server refused (its message is on the status line, and the refused reply
	 * stays readable from its message).
	 */
	public static boolean send(ByteReader request, int replySeconds, int lateSeconds) {
		if (request == null || request.opcode < 0 || !isConnected()
				|| (pendingRequest != null && pendingRequest.busy)) {
			return false;
		}
		NetworkHandler link = connection;
		lastReply = null;
		pendingRequest = request;
		request.busy = true;
		busy = true;
		requestStartTime = System.currentTimeMillis();
		long deadline = requestStartTime + replySeconds * 1000L;
		boolean answered = false;
		try {
			link.send(request.toPacket());
			while (!(answered = route(request)) && link == connection && link.isOpen()
					&& System.currentTimeMillis() < deadline) {
				refreshStatus();
				if (Game.instance != null) {
					Game.instance.repaintNow();
				}
				link.await(50L);
			}
		}
		finally {
			request.busy = false;
			busy = false;
			if (statusTime == 0) {
				statusText = WAIT_TEXT;
			}
		}
		if (!answered) {
			if (link == connection && link.isOpen()) {
				hold(request, lateSeconds);
				post("\u7f51\u7edc\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5!");
			}
			return false;
		}
		return lastStatus == 0;
	}

	/** Sends request without waiting; its reply, when it comes, goes to the reader of its opcode. */
	public static void release(ByteReader request) {
		if (request == null || request.opcode < 0 || !isConnected()) {
			return;
		}
		connection.send(request.toPacket());
		hold(request, LATE_SECONDS);
	}

	private static void hold(ByteReader request, int seconds) {
		pending.addElement(request);
		pendingUntil.addElement(new Long(System.currentTimeMillis() + seconds * 1000L));
	}

	/** The oldest request still due with opcode, taken out of pending; null when none. */
	private static ByteReader takeDue(int opcode) {
		for (int i = 0; i < pending.size(); i++) {
			ByteReader request = (ByteReader) pending.elementAt(i);
			if (request.opcode == opcode) {
				pending.removeElementAt(i);
				pendingUntil.removeElementAt(i);
				return request;
			}
		}
		return null;
	}

	/**
	 * Takes the packets that came in, in order: a reply still due goes to the reader of its
	 * opcode, the reply to waiting ends the walk (true), any other packet is a push for its
	 * reader. A packet with a non-zero status is a message from the server.
	 */
	private static boolean route(ByteReader waiting) {
		NetworkHandler link;
		byte[] body;
		while ((link = connection) != null && (body = link.next()) != null) {
			int opcode = (short) ((body[0] & 0xFF) << 8 | body[1] & 0xFF);
			int status = body[2];
			ByteReader due = takeDue(opcode);
			if (due == null && waiting != null && opcode == waiting.opcode) {
				waiting.load(body);
				prevStatus = lastStatus;
				lastStatus = status;
				DataStream reply = new DataStream(opcode);
				reply.load(body);
				lastReply = reply;
				if (status != 0) {
					refused(reply, status);
				}
				else if (opcode == OP_SERVER_LIST) {
					Flags.read(reply);
					reply.skipHeader();
				}
				return true;
			}
			DataStream packet = new DataStream(opcode);
			packet.load(body);
			if (due != null) {
				due.load(body);
				prevStatus = lastStatus;
				lastStatus = status;
			}
			if (status != 0) {
				refused(packet, status);
				continue;
			}
			Runnable reader = (Runnable) readers.get(new Integer(opcode));
			if (reader != null) {
				lastReply = packet;
				reader.run();
			}
		}
		return false;
	}

	/**
	 * A message from the server (a refused request, or a notice it sends): the text goes on the
	 * status line, and the packet is left readable from the text on; the next update() shows it
	 * through GameState.handleServerMessage.
	 */
	private static void refused(DataStream packet, int status) {
		try {
			post(packet.readString());
		}
		catch (RuntimeException e) {
			post(GameStrings.getText(14));
		}
		packet.skipHeader();
		refusal = new DataStream(packet.opcode);
		refusal.load(packet.data);
		refusalStatus = status;
	}

	/** The last refusal not yet shown, and its status: update() hands it to GameState.handleServerMessage. */
	private static DataStream refusal;
	private static int refusalStatus;

	/**
	 * The network pump, called from the game loop: takes in what the server sent (see route) and
	 * forgets replies due longer than they may take. Does nothing while a send waits, as that send
	 * takes the packets in itself.
	 */
	public static void update() {
		if (pendingRequest != null && pendingRequest.busy) {
			return;
		}
		route(null);
		if (refusal != null) {
			// shown from the game loop, once the refused send has returned to its caller
			DataStream shown = refusal;
			refusal = null;
			GameState.handleServerMessage(shown, refusalStatus);
		}
		long now = System.currentTimeMillis();
		for (int i = pendingUntil.size() - 1; i >= 0; i--) {
			if (((Long) pendingUntil.elementAt(i)).longValue() < now) {
				pending.removeElementAt(i);
				pendingUntil.removeElementAt(i);
			}
		}
	}

	/** A posted status text goes back to the waiting text once it has been on show long enough. */
	public static void refreshStatus() {
		if (statusTime != 0 && System.currentTimeMillis() - statusTime > STATUS_SHOW_MS) {
			statusText = WAIT_TEXT;
			statusTime = 0;
		}
	}

	/** The last reply (status 0), or the refused reply from its message on; null when none. */
	public static DataStream receive() {
		if (lastReply != null) {
			lastReply.skipHeader();
		}
		return lastReply;
	}

	/** The caller is done with reader: it is no longer the last reply. */
	public static void closeReader(ByteReader reader) {
		if (reader == lastReply) {
			lastReply = null;
		}
	}

	// ---- HTTP ----

	/** An HTTP request for url with params added to its query; ProxySwitch.apply exchanges it. */
	public static HttpRequest open(String url, String params) {
		if (params != null && params.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + params;
		}
		return new HttpRequest(url);
	}

	/** The query parameters every HTTP request of the client carries: the session key. */
	public static String defaultParams() {
		return "S=" + session;
	}

	private static final String URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/**
	 * request's opcode and payload in URL-safe Base64, '=' padded when padded is true; null for
	 * null.
	 */
	public static String encodeRequest(ByteReader request, boolean padded) {
		if (request == null || request.opcode < 0) {
			return null;
		}
		byte[] bytes = request.getBody();
		StringBuffer text = new StringBuffer((bytes.length + 2) / 3 * 4);
		for (int i = 0; i < bytes.length; i += 3) {
			int n = Math.min(3, bytes.length - i);
			int bits = (bytes[i] & 0xFF) << 16;
			if (n > 1) {
				bits |= (bytes[i + 1] & 0xFF) << 8;
			}
			if (n > 2) {
				bits |= bytes[i + 2] & 0xFF;
			}
			for (int j = 0; j < 4; j++) {
				if (j <= n) {
					text.append(URL_SAFE.charAt(bits >> 18 - 6 * j & 0x3F));
				}
				else if (padded) {
					text.append('=');
				}
			}
		}
		return text.toString();
	}

	// ---- builders ----

	private static DataStream request(int opcode) {
		return new DataStream(opcode);
	}

	private static DataStream request(int opcode, int value) {
		DataStream request = new DataStream(opcode);
		request.writeInt(value);
		return request;
	}

	private static DataStream request(int opcode, long value) {
		DataStream request = new DataStream(opcode);
		request.writeLong(value);
		return request;
	}

	private static void writeShorts(ByteReader request, short[] values) {
		int count = values == null ? 0 : values.length;
		request.writeShort(count);
		for (int i = 0; i < count; i++) {
			request.writeShort(values[i]);
		}
	}

	// connection and account

	public static DataStream connect(byte mode) {
		DataStream request = request(OP_CONNECT);
		request.writeByte(mode);
		return request;
	}

	public static DataStream loginHandshake() {
		return request(OP_LOGIN_HANDSHAKE);
	}

	public static DataStream enterServer(int serverId, int channel) {
		DataStream request = request(OP_ENTER_SERVER, serverId);
		request.writeInt(channel);
		return request;
	}

	public static DataStream registerAccount(String account, String password, String phone) {
		DataStream request = request(OP_REGISTER);
		request.writeString(account);
		request.writeString(password);
		request.writeString(phone);
		return request;
	}

	public static DataStream signInAccount(String account, String password) {
		DataStream request = request(OP_SIGN_IN);
		request.writeString(account);
		request.writeString(password);
		return request;
	}

	public static DataStream serverList() {
		return request(OP_SERVER_LIST);
	}

	public static DataStream renameRole(String name) {
		DataStream request = request(OP_RENAME_ROLE);
		request.writeString(name);
		return request;
	}

	public static DataStream changeAccount(String account, String password, String newAccount, String newPassword) {
		DataStream request = request(OP_CHANGE_ACCOUNT);
		request.writeString(account);
		request.writeString(password);
		request.writeString(newAccount);
		request.writeString(newPassword);
		return request;
	}

	public static DataStream bindPhone(String account, String password, String phone) {
		DataStream request = request(OP_BIND_PHONE);
		request.writeString(account);
		request.writeString(password);
		request.writeString(phone);
		return request;
	}

	public static DataStream resetPassword(String account, String phone) {
		DataStream request = request(OP_RESET_PASSWORD);
		request.writeString(account);
		request.writeString(phone);
		return request;
	}

	public static DataStream recoverAccount(String phone) {
		DataStream request = request(OP_RECOVER_ACCOUNT);
		request.writeString(phone);
		return request;
	}

	public static DataStream unbindPhone(String account, String password) {
		DataStream request = request(OP_UNBIND_PHONE);
		request.writeString(account);
		request.writeString(password);
		return request;
	}

	public static DataStream giftCode(String code) {
		DataStream request = request(OP_GIFT_CODE);
		request.writeString(code);
		return request;
	}

	public static DataStream findRecord(int roleId) {
		return request(OP_FIND_RECORD, roleId);
	}

	public static DataStream lookupRecord(int roleId) {
		return request(OP_LOOKUP_RECORD, roleId);
	}

	public static DataStream menuRequest(byte kind) {
		DataStream request = request(OP_MENU);
		request.writeByte(kind);
		return request;
	}

	/** The first request on a game server's connection: it carries the session key. */
	public static DataStream buildVersionCheck() {
		DataStream request = request(OP_VERSION_CHECK);
		request.writeString(session);
		return request;
	}

	public static DataStream buildLoadRole() {
		return request(OP_LOAD_ROLE);
	}

	public static DataStream encodeOptions(int options) {
		return request(OP_OPTIONS, options);
	}

	public static DataStream settingRequest(int setting) {
		return request(OP_SETTING, setting);
	}

	/** The free points put into stats (all 0: only asks for the free points and the stats). */
	public static DataStream pointsRequest(int[] stats, int[] added) {
		DataStream request = request(OP_POINTS);
		request.writeByte(stats.length);
		for (int i = 0; i < stats.length; i++) {
			request.writeByte(stats[i]);
			request.writeShort(added[i]);
		}
		return request;
	}

	/** Creates a role: its name and the class chosen for it. */
	public static DataStream createRoleRequest(PlayerInfo role) {
		DataStream request = request(OP_CREATE_ROLE);
		request.writeString(role.getName());
		request.writeByte(role.job);
		return request;
	}

	// bag and items

	public static DataStream bagRequest() {
		return request(OP_BAG);
	}

	public static DataStream bagState(int state, short itemId) {
		DataStream request = request(OP_BAG_STATE, state);
		request.writeShort(itemId);
		return request;
	}

	public static DataStream organize() {
		return request(OP_ORGANIZE);
	}

	public static DataStream itemQuery(byte[] shapeIds) {
		DataStream request = request(OP_ITEM_QUERY);
		request.writeBytes(shapeIds);
		return request;
	}

	public static DataStream skillShop(short shopId) {
		DataStream request = request(OP_SKILL_SHOP);
		request.writeShort(shopId);
		return request;
	}

	public static DataStream composeList(short command) {
		DataStream request = request(OP_COMPOSE_LIST);
		request.writeShort(command);
		return request;
	}

	public static DataStream compose(short command, int templateId, short materialId, int materialTemplate) {
		DataStream request = request(OP_COMPOSE);
		request.writeShort(command);
		request.writeInt(templateId);
		request.writeShort(materialId);
		request.writeInt(materialTemplate);
		return request;
	}

	public static DataStream composeContinue(byte kind) {
		DataStream request = request(OP_COMPOSE_CONTINUE);
		request.writeByte(kind);
		return request;
	}

	public static DataStream exchangeList(short command) {
		DataStream request = request(OP_EXCHANGE_LIST);
		request.writeShort(command);
		return request;
	}

	public static DataStream exchangeRequest(short command, int templateId, int count) {
		DataStream request = request(OP_EXCHANGE);
		request.writeShort(command);
		request.writeInt(templateId);
		request.writeInt(count);
		return request;
	}

	public static DataStream createEffect(int effectId, byte flag) {
		DataStream request = request(OP_EFFECT, effectId);
		request.writeByte(flag);
		return request;
	}

	public static DataStream findEffect(int effectId) {
		return request(OP_FIND_EFFECT, effectId);
	}

	public static DataStream roll(int strategy, int kindCode, int level, boolean confirm) {
		DataStream request = request(OP_ROLL);
		request.writeByte(strategy);
		request.writeByte(kindCode);
		request.writeByte(level);
		request.writeBoolean(confirm);
		return request;
	}

	public static DataStream lookupStrategy(String key) {
		DataStream request = request(OP_STRATEGY);
		request.writeString(key);
		return request;
	}

	public static DataStream cityBagRequest(byte action, short itemId) {
		DataStream request = request(OP_CITY_BAG);
		request.writeByte(action);
		request.writeShort(itemId);
		return request;
	}

	public static DataStream forgetSkill(int affixId) {
		return request(OP_FORGET_SKILL, affixId);
	}

	/**
	 * An action on item (1 equip, 2 unequip, 3 use, 4 discard, 5 identify, 6 embed, 7 bind, 8 a
	 * skill up a level); arg is the slot, the target or the gem, -1 for none. The reply's first
	 * byte echoes kind, which says what follows.
	 */
	public static DataStream itemRequest(byte kind, byte action, Equipment item, short arg) {
		DataStream request = request(OP_ITEM);
		request.writeByte(kind);
		request.writeByte(action);
		request.writeShort(item.id);
		request.writeShort(arg);
		return request;
	}

	/**
	 * Rewards: I gold, I leaf, I copper (the current player's balances with them), then the items
	 * as applyItemBuffer reads them, into the current player's bag.
	 */
	public static void applyRewards(ByteReader reply) {
		int gold = reply.readInt();
		int leaf = reply.readInt();
		int copper = reply.readInt();
		ArmyView.appendCurrency(gold, leaf, copper, null);
		applyItemBuffer(reply, GameState.currentPlayer, null);
	}

	/**
	 * What using an item gave (a pet egg, a chest): rewards as applyRewards reads them; then the
	 * bag is shown anew in mode, as SkillList.refreshSkills takes it (1 reads it from the server).
	 */
	public static void applyItemResult(ByteReader reply, int mode) {
		applyRewards(reply);
		SkillList.refreshSkills(GameState.currentPlayer, mode);
	}

	/**
	 * B n, n x Equipment.read: each item as it now is in the slot it names (its id), put there in
	 * player's items; text, when given, gets a line per item with how many of it came.
	 */
	public static void applyItemBuffer(ByteReader reply, Comment player, StringBuffer text) {
		int count = reply.readByte();
		for (int i = 0; i < count; i++) {
			Equipment item = Equipment.read(reply);
			SkillList items = player == null ? null : player.skills;
			Equipment held = items == null ? null : items.getItem(item.id);
			int gained = held != null && held.itemId == item.itemId ? item.count - held.count : item.count;
			if (items != null) {
				items.put(item, item.id);
			}
			if (text != null && gained > 0) {
				text.append(item.displayName(true)).append(GameStrings.getText(64)).append(gained).append('\n');
			}
		}
	}

	/** What a pet item did to pet: B level, I max hp; text, when given, gets the changes. */
	public static void applyItemPet(ByteReader reply, Pet pet, StringBuffer text) {
		byte level = reply.readByte();
		int maxHp = reply.readInt();
		if (pet == null) {
			return;
		}
		appendChange(text, "\u7b49\u7ea7", level - pet.level);
		appendChange(text, "\u751f\u547d\u4e0a\u9650", maxHp - pet.maxHp);
		pet.level = level;
		pet.maxHp = maxHp;
	}

	private static void appendChange(StringBuffer text, String label, int change) {
		if (text != null && change != 0) {
			text.append(label).append(change > 0 ? "+" : "").append(change).append('\n');
		}
	}

	/**
	 * B n, n x Equipment.read: the items a character or a pet wears. With own they are the
	 * current player's, and go into its slots (their ids) too.
	 */
	public static Equipment[] readGear(ByteReader reply, boolean own) {
		Equipment[] gear = new Equipment[reply.readByte() & 0xFF];
		Comment player = GameState.currentPlayer;
		for (int i = 0; i < gear.length; i++) {
			gear[i] = Equipment.read(reply);
			if (own && player != null && player.skills != null) {
				player.skills.put(gear[i], gear[i].id);
			}
		}
		return gear;
	}

	// shops, market, stall

	public static DataStream shopRequest(short shopId) {
		DataStream request = request(OP_SHOP);
		request.writeShort(shopId);
		return request;
	}

	public static DataStream sellRequest(short shopId, int itemId, short instanceId, byte quantity) {
		DataStream request = request(OP_SELL);
		request.writeShort(shopId);
		request.writeInt(itemId);
		request.writeShort(instanceId);
		request.writeByte(quantity);
		return request;
	}

	/** Buying quantity of a shop's goods. */
	public static DataStream buyRequest(short shopId, Goods item, int quantity) {
		DataStream request = request(OP_BUY);
		request.writeShort(shopId);
		request.writeInt(item.templateId);
		request.writeShort(item.instanceId);
		request.writeInt(quantity);
		return request;
	}

	/** Buying item.count of an item on another player's stall (item.id is its place there). */
	public static DataStream buyRequest(int sellerId, Equipment item) {
		DataStream request = request(OP_BUY_STALL, sellerId);
		request.writeInt(item.templateId);
		request.writeShort(item.id);
		request.writeByte(item.count);
		return request;
	}

	/** Opens a stall called title with the Goods in items, each count units at its gold or copper price. */
	public static DataStream startStallRequest(String title, Vector items) {
		DataStream request = request(OP_START_STALL);
		request.writeString(title);
		request.writeByte(items.size());
		for (int i = 0; i < items.size(); i++) {
			Goods goods = (Goods) items.elementAt(i);
			request.writeInt(goods.templateId);
			request.writeShort(goods.id);
			request.writeByte(goods.count);
			request.writeInt(goods.gold);
			request.writeInt(goods.copper);
		}
		return request;
	}

	/** Selling quantity of item to the market's buy orders at price: the last quote (gold, copper, count), 0s at first. */
	public static DataStream supplyRequest(Equipment item, int quantity, int[] price) {
		DataStream request = request(OP_SUPPLY, item.templateId);
		request.writeShort(item.id);
		request.writeInt(quantity);
		request.writeByte(price.length);
		for (int i = 0; i < price.length; i++) {
			request.writeInt(price[i]);
		}
		return request;
	}

	/** Puts count of item up for sale on the market at gold and copper apiece. */
	public static DataStream buildSellPack(Equipment item, byte count, int gold, int copper) {
		DataStream request = request(OP_SELL_PACK, item.templateId);
		request.writeShort(item.id);
		request.writeByte(count);
		request.writeInt(gold);
		request.writeInt(copper);
		return request;
	}

	public static DataStream stallRequest(int objectId) {
		return request(OP_STALL, objectId);
	}

	public static DataStream restoreRequest(byte a, byte b, byte c, byte d, byte e, String name, short code, int page) {
		DataStream request = request(OP_MARKET_SEARCH);
		request.writeByte(a);
		request.writeByte(b);
		request.writeByte(c);
		request.writeByte(d);
		request.writeByte(e);
		request.writeString(name);
		request.writeShort(code);
		request.writeInt(page);
		return request;
	}

	public static DataStream listingsRequest() {
		return request(OP_LISTINGS);
	}

	public static DataStream unlistRequest(long listingId) {
		return request(OP_UNLIST, listingId);
	}

	public static DataStream buyListingRequest(long listingId) {
		return request(OP_BUY_LISTING, listingId);
	}

	public static DataStream useRequest(long listingId, int quantity) {
		DataStream request = request(OP_USE_LISTING, listingId);
		request.writeInt(quantity);
		return request;
	}

	public static DataStream withdrawRequest(long listingId) {
		return request(OP_WITHDRAW, listingId);
	}

	public static DataStream reduceRequest(long listingId) {
		return request(OP_REDUCE, listingId);
	}

	public static DataStream recordsRequest(byte type, int itemId, byte a, byte b, short page, int size) {
		DataStream request = request(OP_RECORDS);
		request.writeByte(type);
		request.writeInt(itemId);
		request.writeByte(a);
		request.writeByte(b);
		request.writeShort(page);
		request.writeInt(size);
		return request;
	}

	public static DataStream buyOrdersRequest() {
		return request(OP_BUY_ORDERS);
	}

	public static DataStream stallItemsRequest(int stallId) {
		return request(OP_STALL_ITEMS, stallId);
	}

	public static DataStream publishRequest(int itemId, short units, int gold, int leaf) {
		DataStream request = request(OP_PUBLISH, itemId);
		request.writeShort(units);
		request.writeInt(gold);
		request.writeInt(leaf);
		return request;
	}

	public static DataStream stallSettings() {
		return request(OP_STALL_SETTINGS);
	}

	public static DataStream soldRecords() {
		return request(OP_SOLD_RECORDS);
	}

	/** The soldRecords reply as text, one sale a line: B n, n x (T name, B count, I gold, I copper). */
	public static String readSoldRecords(ByteReader reply) {
		StringBuffer text = new StringBuffer();
		byte count = reply.readByte();
		for (int i = 0; i < count; i++) {
			String name = reply.readString();
			byte sold = reply.readByte();
			int gold = reply.readInt();
			int copper = reply.readInt();
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(name).append(" x").append(sold);
			if (gold > 0) {
				text.append(" \u9ec4\u91d1").append(gold);
			}
			if (copper > 0) {
				text.append(" \u94dc\u5e01").append(copper);
			}
		}
		return text.toString();
	}

	// pets, mounts, hirelings

	public static DataStream petRequest(int kind) {
		return request(OP_PET, kind);
	}

	/**
	 * A pet query of the given type; each argument is written as its type (Integer int, Short
	 * short, Long long, Byte byte, String, Boolean). Null for an argument of another type.
	 */
	public static DataStream petQueryRequest(int type, Object[] args) {
		DataStream request = request(OP_PET_QUERY);
		request.writeByte(type);
		for (int i = 0; args != null && i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof Integer) {
				request.writeInt(((Integer) arg).intValue());
			}
			else if (arg instanceof Short) {
				request.writeShort(((Short) arg).shortValue());
			}
			else if (arg instanceof Long) {
				request.writeLong(((Long) arg).longValue());
			}
			else if (arg instanceof Byte) {
				request.writeByte(((Byte) arg).byteValue());
			}
			else if (arg instanceof String) {
				request.writeString((String) arg);
			}
			else if (arg instanceof Boolean) {
				request.writeBoolean(((Boolean) arg).booleanValue());
			}
			else {
				return null;
			}
		}
		return request;
	}

	public static DataStream buildRenameRequest(int kind, String name) {
		DataStream request = request(OP_PET_RENAME, kind);
		request.writeString(name);
		return request;
	}

	public static DataStream buildReleaseRequest(int mountId) {
		return request(OP_RELEASE_MOUNT, mountId);
	}

	public static DataStream hirelingsRequest(short shopCode, byte tab, short page) {
		DataStream request = request(OP_HIRELINGS);
		request.writeShort(shopCode);
		request.writeByte(tab);
		request.writeShort(page);
		return request;
	}

	public static DataStream hirelingByIdRequest(short typeId) {
		DataStream request = request(OP_HIRELING_BY_ID);
		request.writeShort(typeId);
		return request;
	}

	public static DataStream hirelingRequest(int tab, short typeId) {
		DataStream request = request(OP_HIRELING, tab);
		request.writeShort(typeId);
		return request;
	}

	/** Hiring hireling at the shop; wantDetail asks for its detail records with the reply. */
	public static DataStream requestHire(short shopCode, Hireling hireling, boolean wantDetail) {
		DataStream request = request(OP_HIRE);
		request.writeShort(shopCode);
		request.writeShort(hireling.typeId);
		request.writeBoolean(wantDetail);
		return request;
	}

	public static DataStream fetchRoster() {
		return request(OP_ROSTER);
	}

	public static DataStream requestChange(short typeId, boolean wantDetail, byte action) {
		DataStream request = request(OP_HIRELING_CHANGE);
		request.writeShort(typeId);
		request.writeBoolean(wantDetail);
		request.writeByte(action);
		return request;
	}

	// mail

	public static DataStream sendMailById(MailMessage mail, int receiverId) {
		DataStream request = request(OP_MAIL_TO_ID, receiverId);
		writeMail(request, mail);
		return request;
	}

	public static DataStream sendMailByName(MailMessage mail, String receiver) {
		DataStream request = request(OP_MAIL_TO_NAME);
		request.writeString(receiver);
		writeMail(request, mail);
		return request;
	}

	/** A trade mail: the receiver pays its fees to take what it carries. */
	public static DataStream sendMailWithFee(MailMessage mail, String receiver) {
		DataStream request = request(OP_MAIL_WITH_FEE);
		request.writeString(receiver);
		writeMail(request, mail);
		return request;
	}

	/** T content, I gold, I silver, I copper, I goldFee, I silverFee, I copperFee, B n, n x (S attachment id, S count). */
	private static void writeMail(ByteReader request, MailMessage mail) {
		request.writeString(mail.getContent());
		request.writeInt(mail.goldAmount);
		request.writeInt(mail.silverAmount);
		request.writeInt(mail.copperAmount);
		request.writeInt(mail.goldFee);
		request.writeInt(mail.silverFee);
		request.writeInt(mail.copperFee);
		Equipment[] items = mail.attachments == null ? new Equipment[0] : mail.attachments;
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				count++;
			}
		}
		request.writeByte(count);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				request.writeShort(items[i].id);
				request.writeShort(items[i].count);
			}
		}
	}

	/** Takes what the mail carries; slot names the attachment chosen. */
	public static DataStream takeAttachments(MailMessage mail, int slot) {
		DataStream request = request(OP_MAIL_TAKE, mail.mailId);
		request.writeInt(slot);
		return request;
	}

	public static DataStream deleteMail(long mailId) {
		return request(OP_MAIL_DELETE, mailId);
	}

	public static DataStream returnMail(long mailId) {
		return request(OP_MAIL_RETURN, mailId);
	}

	public static DataStream fetchMailDetail(long mailId) {
		return request(OP_MAIL_DETAIL, mailId);
	}

	public static DataStream buildMailRequest() {
		return request(OP_MAIL_LIST);
	}

	public static DataStream buildSendRequest(int receiverId, String content) {
		DataStream request = request(OP_SERVICE_MAIL, receiverId);
		request.writeString(content);
		return request;
	}

	// chat

	public static DataStream chatItemsRequest(int senderId, short[] codes) {
		DataStream request = request(OP_CHAT_ITEMS, senderId);
		writeShorts(request, codes);
		return request;
	}

	public static DataStream chatQuestsRequest(int senderId, short[] ids) {
		DataStream request = request(OP_CHAT_QUESTS, senderId);
		writeShorts(request, ids);
		return request;
	}

	public static DataStream chatRequest(byte channel, String target, String text) {
		DataStream request = request(OP_CHAT_SEND);
		request.writeByte(channel);
		request.writeString(target);
		request.writeString(text);
		return request;
	}

	// friends, team, marriage, teleport, players

	public static DataStream friendById(byte kind, int playerId) {
		DataStream request = request(OP_FRIEND_BY_ID);
		request.writeByte(kind);
		request.writeInt(playerId);
		return request;
	}

	public static DataStream friendByName(byte kind, String name) {
		DataStream request = request(OP_FRIEND_BY_NAME);
		request.writeByte(kind);
		request.writeString(name);
		return request;
	}

	public static DataStream divorce() {
		return request(OP_DIVORCE);
	}

	public static DataStream partnerRequest() {
		return request(OP_PARTNER);
	}

	public static DataStream marriageRequest() {
		return request(OP_MARRIAGE);
	}

	public static DataStream teleportToPartner() {
		return request(OP_TELEPORT_PARTNER);
	}

	public static DataStream teleportRequest(int playerId) {
		return request(OP_TELEPORT, playerId);
	}

	/** A teleport the server made: I mapId, B x, B y; the player goes there. */
	public static void applyTeleport(ByteReader reply) {
		int mapId = reply.readInt();
		byte x = reply.readByte();
		byte y = reply.readByte();
		GameState.jumpToMap(mapId, x, y);
	}

	public static DataStream jumpRequest(int mapId, byte x, byte y, int flags) {
		DataStream request = request(OP_JUMP, mapId);
		request.writeByte(x);
		request.writeByte(y);
		request.writeInt(flags);
		return request;
	}

	public static DataStream deleteRole(int mapId) {
		return request(OP_NPC_FUNCTION, mapId);
	}

	public static DataStream buildDeleteFriend(byte kind, int playerId) {
		DataStream request = request(OP_DELETE_FRIEND);
		request.writeByte(kind);
		request.writeInt(playerId);
		return request;
	}

	public static DataStream buildApprenticeRequest(int playerId) {
		return request(OP_APPRENTICE, playerId);
	}

	public static DataStream buildDismissApprentice(int playerId) {
		return request(OP_DISMISS_APPRENTICE, playerId);
	}

	public static DataStream buildTeamRequest(byte action, int playerId) {
		DataStream request = request(OP_TEAM);
		request.writeByte(action);
		request.writeInt(playerId);
		return request;
	}

	public static DataStream buildLeaveTeam() {
		return request(OP_LEAVE_TEAM);
	}

	public static DataStream buildTeamInvite(byte kind, int playerId) {
		DataStream request = request(OP_TEAM_INVITE);
		request.writeByte(kind);
		request.writeInt(playerId);
		return request;
	}

	public static DataStream buildFightRequest(int playerId) {
		return request(OP_FIGHT, playerId);
	}

	public static DataStream buildPlayerRequest(int playerId) {
		return request(OP_PLAYER, playerId);
	}

	public static DataStream buildCorpsRequest(int action, int corpsId) {
		DataStream request = request(OP_CORPS, action);
		request.writeInt(corpsId);
		return request;
	}

	public static DataStream buildDisbandRequest() {
		return request(OP_DISBAND);
	}

	public static DataStream buildRetireRequest() {
		return request(OP_RETIRE);
	}

	public static DataStream buildQuery(byte type, int playerId) {
		DataStream request = request(OP_PLAYER_QUERY);
		request.writeByte(type);
		request.writeInt(playerId);
		return request;
	}

	public static DataStream buildPageRequest(byte type, byte page, short count) {
		DataStream request = request(OP_PLAYER_PAGE);
		request.writeByte(type);
		request.writeByte(page);
		request.writeShort(count);
		return request;
	}

	public static DataStream buildDetailRequest(int playerId) {
		return request(OP_PLAYER_DETAIL, playerId);
	}

	public static DataStream buildSearchRequest(int type, int page, int count) {
		DataStream request = request(OP_PLAYER_SEARCH, type);
		request.writeInt(page);
		request.writeInt(count);
		return request;
	}

	public static DataStream buildExtraRequest(short playerId) {
		DataStream request = request(OP_PLAYER_EXTRA);
		request.writeShort(playerId);
		return request;
	}

	public static DataStream armyRequest(int action, int id, int value, String text) {
		DataStream request = request(OP_ARMY, action);
		request.writeInt(id);
		request.writeInt(value);
		request.writeString(text);
		return request;
	}

	public static DataStream questRequest(short questId, int objectId, byte how) {
		DataStream request = request(OP_QUEST);
		request.writeShort(questId);
		request.writeInt(objectId);
		request.writeByte(how);
		return request;
	}

	// photos

	public static DataStream createPhotoUpload(byte type, int length) {
		DataStream request = request(OP_PHOTO_UPLOAD);
		request.writeByte(type);
		request.writeInt(length);
		return request;
	}

	public static DataStream createPraise(int photoIndex) {
		return request(OP_PHOTO_PRAISE, photoIndex);
	}

	public static DataStream createPhotoDetail(int playerId) {
		return request(OP_PHOTO_DETAIL, playerId);
	}

	public static DataStream createPhotoList(int playerId, boolean withPhoto) {
		DataStream request = request(OP_PHOTO_LIST, playerId);
		request.writeBoolean(withPhoto);
		return request;
	}

	public static DataStream createPhotoData(int photoIndex) {
		return request(OP_PHOTO_DATA, photoIndex);
	}

	public static DataStream createUserSearch(int type, String name, int start, int quantity) {
		DataStream request = request(OP_USER_SEARCH, type);
		request.writeString(name);
		request.writeInt(start);
		request.writeInt(quantity);
		return request;
	}

	public static DataStream createFriendList(int playerId, int start, int quantity) {
		DataStream request = request(OP_PHOTO_FRIENDS, playerId);
		request.writeInt(start);
		request.writeInt(quantity);
		return request;
	}

	public static DataStream createCrush(int playerId, boolean yes) {
		DataStream request = request(OP_CRUSH, playerId);
		request.writeBoolean(yes);
		return request;
	}

	public static DataStream createComment(int playerId, String text) {
		DataStream request = request(OP_COMMENT, playerId);
		request.writeString(text);
		return request;
	}

	public static DataStream createVote(int playerId, byte vote) {
		DataStream request = request(OP_VOTE, playerId);
		request.writeByte(vote);
		return request;
	}

	// battles, monster groups, resources

	public static DataStream startMonster(int groupId) {
		return request(OP_START_MONSTER, groupId);
	}

	public static DataStream startBattle() {
		return request(OP_START_BATTLE);
	}

	public static DataStream monsterInfo(int id) {
		return request(OP_MONSTER_INFO, id);
	}

	public static DataStream buildAction(byte turn, int arg0, int arg1) {
		DataStream request = request(OP_BATTLE_ACTION);
		request.writeByte(turn);
		request.writeInt(arg0);
		request.writeInt(arg1);
		return request;
	}

	public static DataStream buildMenu(byte turn) {
		DataStream request = request(OP_BATTLE_MENU);
		request.writeByte(turn);
		return request;
	}

	public static DataStream battleTurnRequest() {
		return request(OP_BATTLE_TURN);
	}

	public static DataStream buildGroupRequest(int groupId) {
		DataStream request = request(OP_GROUP_SELECT);
		request.writeByte(groupId);
		return request;
	}

	public static DataStream groupPollRequest() {
		return request(OP_GROUP_POLL);
	}

	public static DataStream resourcesRequest(short[] wanted, short[] known) {
		DataStream request = request(OP_RESOURCES);
		writeShorts(request, wanted);
		writeShorts(request, known);
		return request;
	}

	// nation war

	public static DataStream buildWarState(boolean flag) {
		DataStream request = request(OP_WAR_STATE);
		request.writeBoolean(flag);
		return request;
	}

	public static DataStream buildIdle() {
		return request(OP_WAR_IDLE);
	}

	public static DataStream buildJoinArmy(int index, int playerId) {
		DataStream request = request(OP_JOIN_ARMY, index);
		request.writeInt(playerId);
		return request;
	}

	public static DataStream buildCommanders(int sortType, int searchType, int page) {
		DataStream request = request(OP_COMMANDERS, sortType);
		request.writeInt(searchType);
		request.writeInt(page);
		return request;
	}

	public static DataStream buildRecruitList() {
		return request(OP_RECRUITS);
	}

	public static DataStream buildReportList(int turn) {
		return request(OP_REPORTS, turn);
	}

	public static DataStream buildRefresh() {
		return request(OP_WAR_REFRESH);
	}

	public static DataStream buildWarLog() {
		return request(OP_WAR_LOG);
	}

	// news

	public static DataStream newsRequest() {
		return request(OP_NEWS);
	}

	public static DataStream newsActionRequest(int itemId, String param, String friendId) {
		DataStream request = request(OP_NEWS_ACTION, itemId);
		request.writeString(param);
		request.writeString(friendId);
		return request;
	}

	public static DataStream newsItemRequest(int itemId) {
		return request(OP_NEWS_ITEM, itemId);
	}
}
