/*
 * Turns dialog events into game actions: applyAction, the instance entry point, switches on the
 * dialog's kind and hands the event code to a handler for that screen. Most handlers read the
 * dialog's focused widget when the code is 0 and treat other codes as close, refresh or reply
 * signals. handleCodeWithTarget is the shared switch of global command codes, and screen handlers
 * fall back to it for codes they do not list, passing the selected player, unit or hero as target.
 * Handlers talk to each other by posting action codes to a parent dialog with sendAction, and they
 * share state through the dialog's Dispatcher owner and GameState fields such as currentPlayer and
 * stallItems. Pickers opened with this instance as their callback come back into applyAction,
 * carrying a one-byte code that is read through nextCode.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes numeric command codes from dialogs and menus to game actions. The instance holds no state.
 *
 * Handles commands from the item, stall, team, store, trade, news, message and slot dialogs. Each
 * handler receives the dialog and a command number; in several handlers 0 means "act on the
 * focused widget" and 1 means "close".
 *
 * 命令分发处理类（负责将窗口/菜单的事件码映射到具体的游戏操作）
 *
 * Routes dialog events to per-screen handlers. Code 0 means a click on the dialog's focused
 * widget, which is read through getFocusedWidget; other codes trigger screen-specific refreshes.
 *
 * Static handlers that turn dialog actions and focused widget ids into role, city, army and event
 * commands.
 *
 * Static routers that turn dialog events and command codes into game actions for the army, troop,
 * fort, tactic, supply, city, corps, building, team and reward dialogs. Handlers return silently
 * when the dialog, its player or the state they need is null. Codes they do not list are either
 * ignored or passed to handleCodeWithTarget.
 *
 * routes input on a dialog to the action for its kind. Kinds with their own handler method
 * delegate to it, and kinds not listed are ignored.
 */
public final class ActionHandler2 implements ActionHandler {
	/**
	 * Only getInstance creates the object. The class has no instance fields, so this one object
	 * serves as the callback that list and picker dialogs report back to.
	 */
	private ActionHandler2() {
	}

	/**
	 * Created on the first getInstance call and kept afterwards. Static handlers pass it to
	 * Dialog.showList and Dialog.create so that a choice made in those pickers returns through
	 * applyAction.
	 */
	private static ActionHandler2 instance;

	/**
	 * Creates the shared object on first use, and every later call returns that same object.
	 */
	public static ActionHandler2 getInstance() {
		if (instance == null)
			instance = new ActionHandler2();
		return instance;
	}

	// Modes 8/18 swap the child link out for the component, 9/19 the reverse.
	private static void applyItemPair(Dialog dialog, int fromCode, int toCode,
			int mode) {

		// The pair is a child link found by fromCode and a text label found by toCode. If either
		// is missing, or the dialog has no container, the method returns before changing anything.
		// Kind 211 calls it with 3 and 9 for codes 8 and 9, and with 10 and 19 for codes 18 and
		// 19. So pressing 8 takes link 3 out of the container and adds label 9.
		ChildLink view = dialog.findChild(fromCode);
		if (view == null) {
			return;
		}

		TextLabel swapLabel = (TextLabel) dialog.findWidget(toCode);
		if (swapLabel == null) {
			return;
		}
		ContainerView container = dialog.getContainer();
		if (container == null) {
			return;
		}

		// Modes other than 8, 9, 18 and 19 swap nothing and only relayout. Callers in this class
		// pass only those four.
		switch (mode) {
		case 8:
		case 18:
			// Removing before adding keeps only one member of the pair in the container at a time.
			container.removeChild(view, false);
			container.addChild(swapLabel);
			break;
		case 9:
		case 19:
			container.removeChild(swapLabel, false);
			container.addChild(view);
			break;
		}
		// The relayout runs after either swap so that the widget just added is positioned.
		container.updateAndLayout();
	}

	/**
	 * A null item is ignored. Codes other than 11117 to 11119 do nothing.
	 */
	public static void handleGoodsCode(Dialog dialog, int number,
			Equipment item) {
		if (item == null) {
			return;
		}
		// handleMenuOption is the caller. It passes 11117 for a stall purchase in dialog kind 0x44
		// mode 1. For option text 0x4f it passes 11118 in kind 0x2a with the goods as the item,
		// and 11119 in kind 0x44 with the equipment as the item.
		switch (number) {
		case 11117:
			GameState.buyStallItem(item, dialog);
			break;
		case 11118:
			GameState.buyWithScore(item, dialog);
			break;
		case 11119:
			GameState.buyWithItemPoints(item, dialog);
			break;
		}
	}

	/**
	 * Runs a global command with no dialog and no target. Cases that need the Dispatcher's chat
	 * line or a target therefore return or do nothing, for example 11286, 11251 and 11252. Kind 16
	 * pickers with code 25 and the close event of kinds 215 and 217 use this entry.
	 */
	public static final void handleCode(int number) {
		handleCodeWithTarget(null, number, null);
	}

	/**
	 * Runs a global command with the dialog but no target. The dialog supplies the chat line
	 * through its Dispatcher owner, and it is the dialog the team cases notify with action 116.
	 */
	public static final void handleCodeFor(Dialog dialog, int number) {
		handleCodeWithTarget(dialog, number, null);
	}

	/**
	 * One switch over every global command code. A code that is not listed does nothing, and
	 * because nothing follows the switch, return and break end the call the same way. Screen
	 * handlers fall back here for codes they do not handle and pass the selected unit, contact or
	 * hero as target.
	 */
	public static final void handleCodeWithTarget(Dialog dialog, int number,
			ArmyView target) {
		// The chat line is read only when the dialog's owner is a Dispatcher. With no dialog, or a
		// different owner, info stays null, and the chat-based cases 11286, 11251, 11250 and the
		// chat branch of 11241 are skipped.
		ChatMessage info = null;
		Dispatcher owner = null;
		if (dialog != null && (dialog.getOwner() instanceof Dispatcher)) {
			owner = (Dispatcher) dialog.getOwner();
		}
		if (owner != null) {
			info = owner.getChat();
		}

		switch (number) {
		case 11000: {
			// 11000 opens the camera on the target. The contact list sends it with the selected
			// contact for its action 6004.
			Camera.open(target, false);
			break;
		}
		case 938:
			// 938 sets the global dialog mode to 1, and 11210 and 11225 set it back to 0.
			Dialog.setMode(1);
			break;
		case 941:
		case 11249:
			Dialog.refreshStatus();
			break;
		case 947:
			// 947 uses healing items on the player's pet, and 945 uses them on the player.
			GameState.useHealItems(GameState.getPlayerPet());
			break;
		case 945:
			GameState.useHealItems(GameState.currentPlayer);
			break;
		case 944:
		case 935:
		case 11209:
			// These three codes share the page argument -1. 11237 opens the same player page with
			// 31 instead.
			Dialog.openPlayerPage(GameState.currentPlayer, -1);
			break;
		case 946:
			Dialog.openPets();
			break;
		case 11220:
			Dialog.closeAll();
			break;
		case 11282:
			Dialog.refreshWindow((byte) 0);
			break;
		case 11203:
			Dialog.showHint((byte) 2);
			break;
		case 11213:
			Dialog.showHint((byte) 1);
			break;
		case 11224:
			// 11224 and 11208 open bag tabs 1 and 0 of the current player.
			Dialog.openBagTab(GameState.currentPlayer, 1);
			break;
		case 11208:
			Dialog.openBagTab(GameState.currentPlayer, 0);
			break;
		case 30104:
			// Forwarded to the troop handler, which acts only when the dialog is kind 136. From
			// any other dialog, or with no dialog, the code does nothing.
			handleTroopCommand(dialog, number);
			break;
		case 936:
		case 11204:
			Dialog.showTip((byte) 0);
			break;
		case 937: {
			// The two fixed lines go in first, and appendText then adds entries from the current
			// player's skill list after them, so the message is built in that order before it is
			// shown.
			StringBuffer sb = new StringBuffer();
			sb.append("请尽快到附近的装备店修理装备!\n");
			sb.append("以下装备损坏");
			GameState.currentPlayer.skills.appendText(false, sb);
			Dialog.showMessage(sb.toString());
			break;
		}
		case 11261:
			// Shows a fixed contact text. Nothing is sent.
			Dialog.showMessage("客服联系方式：可通过游戏内－系统－联系客服。与客服进行邮件沟通。客服会在每日工作时间段内，通过客服邮件回答你的问题。\n邮箱:service@support.example\n客服电话：000-00000000");
			break;

		case 11211: {
			// 11211 and 11214 both act on the current player's slot: 11211 loads it and 11214
			// leaves the army held there.
			Army.loadSlot(GameState.currentPlayer.getSlot());
			break;
		}
		case 11214:
			Army.leaveArmy(GameState.currentPlayer.getSlot());
			break;
		case 11286: {
			// Needs the chat line read from the dialog's owner. handleCode, which passes no
			// dialog, ends here without effect.
			if (info == null) {
				return;
			}
			// 查看国家 (PlayerInfo): the country the chat line names
			Army.openArmy(info.countryId);
		}
			break;
		case 11018:
			// 11018 here goes to Army.handleArmy with the dialog and target. dispatchCityCommand
			// handles its own 11018 with Army.reset and never passes it on to this switch.
			Army.handleArmy(dialog, target);
			break;

		case 11161:
			Army.dismissArmy(dialog, target);
			break;

		case 11162: {
			Army.transferArmy(dialog, target);
		}
			break;
		case 11207: {
			// 11207 and 11216 open pages 12 and 13 of menu kind 0. The notice handler runs 11216
			// for a notice of type 102.
			Dialog.openMenu((byte) 0, 12);
			return;
		}
		case 11216: {
			Dialog.openMenu((byte) 0, 13);
			return;
		}
		case 11219:
			// Unlike 11207 and 11216, this passes the dialog itself. The chat screen's button 2
			// sends it with a null dialog.
			Dialog.openMenu((byte) 0, dialog);
			break;
		case 11242:
			// 11242 opens the records. The chat screen's button 3 sends it.
			Dialog.openRecords();
			break;
		case 16005:
			// the menus' 帮助 and 活动: the roster of activities and help entries (RosterEntry.fetchRoster)
			Dialog.openActivities();
			break;
		case 11228: {
			// 11228 and 11231 open menu kinds 1 and 3 through GameState, with the flag set to
			// true.
			GameState.handleMenuOpen((byte) 1, true);
		}
			break;
		case 11231: {
			GameState.handleMenuOpen((byte) 3, true);
		}
			break;

		case 903:
		case 902: {
			// 902 and 903 run as a shortcut of the owner Dispatcher, and nothing happens when
			// there is no such owner. The event, army, reward and compose handlers forward these
			// two codes here.
			if (owner == null) {
				return;
			}
			owner.runShortcut(number);
			break;
		}
		case 11232: {
			// Every dialog is closed before the request is sent. A failed send therefore leaves
			// the screen with no dialog open and no mailbox. On success the reply is read as the
			// mail list, and only then does the mailbox open.
			Dialog.closeAll();
			DataStream data = Network.buildMailRequest();
			if (!Network.send(data)) {
				return;
			}
			MailMessage.readMailList(Network.receive());
			Dialog.openMailBox();
			break;
		}
		case 11243:
			// the chat (main menu): the lines of the channels, speaking, whispering
			Dialog.openChat(null, (byte) 1);
			break;
		case 11267:
			// the player's hirelings (main menu)
			Dialog.openHire((byte) 0);
			break;
		case 11268:
			// hirelings to hire (main menu)
			Dialog.openHire((byte) 3);
			break;
		case 11269:
			// the news (main menu)
			Dialog.openNews();
			break;
		case 11233:
			// the notices (main menu): accepting one opens its question (handleNoticeCommand)
			Dialog.showNotices();
			break;
		case 11236:
			// The stall menu's text 98 reaches this case with a null dialog.
			GameState.showSoldRecords();
			break;
		case 11235:
			// 11235 closes the stall and 11234 starts it, both on the given dialog. The stall menu
			// texts 84 and 83 route here. The market screen calls the same two methods directly
			// for 6807 and 6805.
			ItemActions.closeStall(dialog);
			break;
		case 11234:
			GameState.startStall(dialog);
			break;
		case 11254:
			// The account actions that follow are each a single GameState call and read neither
			// the dialog nor the target.
			GameState.renameGuestRole();
			break;
		case 11255:
			GameState.changeGuestAccount();
			break;
		case 11279:
			break;
		case 11262:
			GameState.connectAndLogin();
			break;
		case 11239:
			// the title's 注册: the login panel (kind 213), whose 11239 opens the registration form
			Dialog.create(213).show();
			break;
		case 11264:
			GameState.requestPasswordReset();
			break;
		case 11265:
			GameState.requestAccountRecovery();
			break;
		case 11266:
			GameState.requestUnbind();
			break;
		case 11258:
			GameState.bindPhone();
			break;
		case 11182:
			// 11182 confirms decomposition on the given dialog.
			GameState.confirmDecompose(dialog);
			break;
		case 11270:
			GameState.changePassword();
			break;
		case 11252: {
			// Without a target no request is built. The confirmation text shows only when the send
			// succeeds, and no reply is read.
			if (target == null) {
				break;
			}
			DataStream stream = Network.buildApprenticeRequest(target
					.getId());
			if (Network.send(stream)) {
				Dialog.showMessage("成功向对方发送拜师请求,请耐心等候!");
			}
		}
			break;
		case 11248:
			GameState.teleportTo(target);
			break;
		case 11251: {
			// 11251 and 11250 show the target's quests or items through the chat line. Without a
			// chat line they break without effect.
			if (info == null) {
				break;
			}
			info.showQuests(target);
		}
			break;
		case 11250: {
			if (info == null) {
				break;
			}
			info.showItems(target);
		}
			break;
		case 11284:
			GameState.showBuffInfo();
			break;
		case 11283:
			// 11283 opens tab 1 for a fresh Army built with -1, not for an existing army.
			Dialog.openTab(new Army(-1), (byte) 1);
			break;
		case 11281:
			Screens.reset();
			break;
		case 11280:
			// Monster info is looked up by the target's id, so a target is required.
			if (target == null) {
				break;
			}
			GameState.showMonsterInfo(target.getId());
			break;
		case 11229:
			// 11229, 11260 and 11256 call the overload chosen for currentPlayer's declared type.
			// 11222 casts to ArmyView and so calls the same overload that 11038 uses for a target.
			Dialog.openPanel(GameState.currentPlayer);
			break;
		case 11222:
			Dialog.openPanel((ArmyView) GameState.currentPlayer);
			break;
		case 11260:
			Dialog.openPanel(GameState.currentPlayer);
			break;
		case 11256:
			Dialog.openPanel(GameState.currentPlayer);
			break;
		case 11201:
			// 11201 opens the item menu in mode 0 with no item, no pet and no parent dialog.
			Dialog.showItemMenu(GameState.currentPlayer, (byte) 0, null, null, null);
			break;
		case 11287:
			// the market (main menu): listings to buy, buy orders to supply or publish
			Dialog.openMarket();
			break;
		case 11038:
			// 11038 opens the target's panel. The relation screen's 8405 sends it with the
			// selected entity.
			Dialog.openPanel(target);
			break;
		case 11230:
			GameState.resetMapPos();
			return;
		case 11245:
			// The photo is taken only when the camera is available; otherwise the code does
			// nothing. The album screen sends 11245 with its owner as target.
			if (Photo.checkCameraAvailable()) {
				Photo.takePhoto(dialog);
			}
			break;
		case 11241: {
			// The chat screen sends 11241 for its button 4 and passes itself as the dialog, whose
			// child 5 may hold a channel index.
			if (dialog == null) {
				return;
			}
			Widget widget = dialog.findChild(5);
			if ((widget == null || widget.getValue() == null) && info != null) {
				// from a chat line's menu: a line on the channel of that chat line (a whisper asks whom to)
				Camera.open(info.channel, info.channel == 5);
				break;
			}
			// With no value in child 5 and no chat line, there is no channel to use.
			if (widget == null || widget.getValue() == null) {
				return;
			}
			// Child 5's value must be an Integer channel index. For example, a value of 3 opens
			// the camera on channel 3 with the second flag false.
			int idx = ((Integer) widget.getValue()).intValue();
			Camera.open(idx, false);
			break;
		}
		case 11217:
			// 11217 opens tab 1 through the one-argument overload.
			Dialog.openTab((byte) 1);
			break;
		case 11223:
		case 11036: {
			// 11223 and 11036 both show the same fixed message.
			Dialog
					.showMessage("你发现这里了？这是个很有趣的名片系统，但很可惜，功能还未开放呢。请期待稍后的更新。");
		}
			break;
		case 11012: {
			// Disbanding needs a current player who leads the team. After the type 3 request is
			// sent, the NPC state for the team id is updated, and the dialog gets 116, which makes
			// the team screen refresh its page.
			ArmyView self;
			if ((self = GameState.currentPlayer) == null) {
				return;
			}
			if (!self.isLeader()) {
				Dialog.showMessage("你不是队长不能解散队伍!");
				return;
			}
			if (!Network.send(Network.buildTeamRequest(
					(byte) 3, 0))) {
				return;
			}
			GameState.updateNpcState(self.getTeamId());
			Dialog.showMessage("成功解散队伍!");
			if (dialog != null) {
				dialog.sendAction(116);
			}
			break;
		}
		case 11014: {
			// Kicking needs both the current player and a target, and only a leader may do it. The
			// member is removed from the local team only after the type 4 request with the
			// target's id has been sent.
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (!self.isLeader()) {
				Dialog.showMessage("你不是队长不能踢人!");
				return;
			}
			if (!Network.send(Network.buildTeamRequest(
					(byte) 4, target.getId()))) {
				return;
			}
			self.removeMember(target.getId());
			Dialog.showMessage("成功踢除队员");
			if (dialog != null) {
				dialog.sendAction(116);
			}
			break;
		}
		case 11011: {
			if (target == null) {
				return;
			}

			// The menu kind of the contacts dialog (kind 60) decides the request. Kind 2 gives
			// choice 0, which deletes a friend, and kind 3 gives choice 1, which unblocks; any
			// other menu kind keeps 0. For example, from a menu of kind 3 the request is built
			// with 1 and the unblock message shows.
			Dialog targetDialog = Dialog.findDialog(60);
			int choice = 0;
			switch (PlayerInfo.getMenuKind(targetDialog)) {
			case 2:
				choice = 0;
				break;
			case 3:
				choice = 1;
				break;
			}

			int playerId = target.getId();
			DataStream result = Network.buildDeleteFriend(
					(byte) choice, playerId);
			boolean status = (Network.send(result));
			if (status) {
				if (choice == 0) {
					Dialog.showMessage("删除好友成功！");
				} else if (choice == 1) {
					Dialog.showMessage("取消屏蔽成功！");
				}
			}
			// When the request was not sent or the contacts dialog is not open, nothing more
			// happens. Otherwise action 120 marks the selected contact and refreshes that list.
			if (!status || targetDialog == null) {
				return;
			}
			targetDialog.sendAction(120);
			break;
		}
		case 11009: {
			// Asking to join needs a target and a current player who is not already in a team. The
			// type 2 request is sent, and the notice shows whatever the send returns.
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (self.hasTeam()) {
				Dialog.showMessage("你已经在队伍中!");
				return;
			}
			Network.send(Network.buildTeamInvite((byte) 2,
					target.getId()));
			MessageBox.show("你已经向" + target.getName() + "发出申请入队");
			break;
		}
		case 11008: {
			// Inviting requires a target with no team and a current player who is not a follower,
			// so a player with no team may invite. The type 1 invite is sent, and the notice shows
			// without checking the send.
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (target.hasTeam()) {
				Dialog.showMessage("对方已经有队伍了!");
				return;
			}
			if (self.isFollower()) {
				Dialog.showMessage("你不是队长不能邀请别人入队!");
				return;
			}
			Network.send(Network.buildTeamInvite((byte) 1,
					target.getId()));
			MessageBox.show("你已经向" + target.getName() + "发出组队邀请");
			break;
		}
		case 11013: {
			// Leaving needs a team. After the request goes out, the team's leader is looked up
			// among NPCs by team id, and the player is removed from that leader's member list when
			// the leader is found.
			ArmyView self;
			if ((self = GameState.currentPlayer) == null) {
				return;
			}
			if (!self.hasTeam()) {
				Dialog.showMessage("你不在队伍中无需离开!");
				return;
			}
			if (!Network.send(Network.buildLeaveTeam())) {
				return;
			}
			ArmyView leaderView;
			if ((leaderView = GameState.getNpcById(self.getTeamId())) != null) {
				leaderView.removeMember(self.getId());
			}
			Dialog.showMessage("成功离开队伍!");
			if (dialog != null) {
				dialog.sendAction(116);
			}
			break;
		}

		case 11015: {
			// Promoting needs a target and a current player who leads. The type 2 request carries
			// the target's id; once it is sent, only the refresh action 116 follows, with no local
			// change.
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (!self.isLeader()) {
				Dialog.showMessage("你不是队长不能提升别人做队长!");
				return;
			}
			if (!Network.send(Network.buildTeamRequest((byte) 2,
					target.getId()))) {
				return;
			}
			if (dialog != null) {
				dialog.sendAction(116);
			}
			break;
		}
		case 11010: {
			// A target of type 3 gets its player detail loaded and opened with the dialog's menu
			// kind. A type 5 target that is a Hireling and refreshes successfully opens the
			// hireling dialog in mode 3. Every other case ends with nothing shown.
			if (target != null && target.getType() == 3) {
				PlayerInfo roleDetail = new PlayerInfo();
				if (PlayerInfo.loadPlayerDetail(target, roleDetail)) {
					Dialog.openRole(roleDetail, PlayerInfo
							.getMenuKind(dialog));
				}
				break;
			} else if (target == null || target.getType() != 5
					|| !(target instanceof Hireling)
					|| !(Hireling.refreshHireling((Hireling) target,
							target.getId(), false))) {
				break;
			}
			Dialog.showHirelingDialog((Hireling) target, (byte) 3, null);
			break;
		}
		case 11202:
			Dialog.closeAll();
			break;
		case 11227:
			// Opens the configured home URL under a fixed title.
			Dialog.showLink("游戏公告", Config.homeUrl);
			break;

		case 11005: {
			// 11005 shows the notice built from the target's id. 11212 does the same with the
			// current player's id.
			if (target == null) {
				break;
			}
			Notice ann = Notice.fromId(target.getId());
			Dialog.show(ann);
		}
			break;

		case 11006:
			// 11006 and 11246 both open a dialog for the target: 11006 with its name and kind 2,
			// 11246 with its built text and kind 3.
			if (target == null) {
				break;
			}
			Dialog.openFor(target.getName(), (byte) 2);
			break;

		case 11007:
			// Collects the target's stall. The target is passed on as given.
			Goods.collectStall(target);
			break;
		case 11225:
		case 11210:
			GameState.currentPlayer.hasTeam();
			// Sets the global dialog mode back to 0, the counterpart of 938.
			Dialog.setMode(0);
			break;
		case 11212: {
			Notice ann = Notice.fromId(GameState.currentPlayer
					.getId());
			Dialog.show(ann);
		}
			break;
		case 11003:
			// The duel request goes out with the target's id, and the waiting message follows
			// without checking the send result.
			if (target != null) {
				Network.send(Network.buildFightRequest(target
						.getId()));
				Dialog.showMessage("已经向对方发出决斗申请，请耐心等候！");
			}
			break;

		case 11002:
			// 11002 and 11001 differ only in the first argument to handleMenuResult, 1 or 0. When
			// that call returns true and the contacts dialog (kind 60) is open, the local dialog
			// variable is reused for that dialog, which gets action 120 to refresh its list.
			if (target == null) {
				return;
			}
			if (PlayerInfo.handleMenuResult((byte) 1, (byte) 1, new Integer(
					target.getId()))
					&& (dialog = Dialog.findDialog(60)) != null) {
				dialog.sendAction(120);
			}
			break;
		case 11001:
			if (target == null) {
				return;
			}
			if (PlayerInfo.handleMenuResult((byte) 0, (byte) 1, new Integer(
					target.getId()))
					&& (dialog = Dialog.findDialog(60)) != null) {
				dialog.sendAction(120);
			}
			break;
		case 11237:
			Dialog.openPlayerPage(GameState.currentPlayer, 31);
			break;
		case 11247:
			// Asks to confirm exit. Kinds 215 and 217 send this for their close event.
			GameState.confirmExit();
			break;
		case 11218:
			Dialog.openSettings();
			break;
		case 11246:
			if (target == null) {
				return;
			}
			Dialog.openFor(target.buildText(false), (byte) 3);
			break;
		case 11221:
			Dialog.openList();
			break;
		case 11253: {
			// Ending an apprenticeship casts the target to PlayerInfo for its name, asks for
			// confirmation, and stops on NO. A negative code read back from the sent stream shows
			// its message. Any other code is stored on the current player under key 65, and the
			// contacts dialog refreshes with 120.
			if (target == null) {
				return;
			}

			byte choice = Dialog.confirm("解除师徒", "您确定和"
					+ ColorText.colorize(
							((PlayerInfo) target).getName(), 65280)
					+ "解除师徒关系吗？", 3);
			if (choice == Dialog.NO) {
				return;
			}

			DataStream result;
			if (!Network.send(result = Network
					.buildDismissApprentice(target.getId()))) {
				return;
			}
			byte code = result.getCode();
			if (code < 0) {
				Dialog.showMessage(result.getMessage());
				return;
			}
			Comment self;
			if ((self = GameState.currentPlayer) != null) {
				self.setCode(65, code);
			}
			Dialog.showMessage("解除师徒成功");
			Dialog targetDialog = Dialog.findDialog(60);
			if (targetDialog != null) {
				targetDialog.sendAction(120);
			}
			break;
		}
		case 942:
			// 942 always shows page 5. 11205 shows page 5 only when the current player has flag
			// 32768, and page -1 otherwise.
			Dialog.showPage(5);
			break;
		case 11004:
			if (target != null) {
				Network.send(Network.buildPlayerRequest(target
						.getId()));
			}
			break;
		case 11200:
			Dialog.showMainMenu();
			break;
		case 11205: {
			int page = -1;
			if (GameState.currentPlayer.hasFlag(32768)) {
				page = 5;
			}
			Dialog.showPage(page);
			break;
		}
		case 11206:
			// 11206 opens the camera with index -1 and the flag true.
			Camera.open(-1, true);
			break;
		case 11226:
			// 11226 and 11285 are listed only to end the call with no effect.
			return;
		case 11244:
			Dialog.openGuide();
			break;
		case 11259:
			GameState.showAccountMenu();
			break;
		case 11285:
			return;
		}
	}

	/**
	 * Connects to the server described by flags and returns true only when the connection opened
	 * and the version check was sent. A null server, or one in state 4, shows a message and fails.
	 * When the server has a fallback marked for verification, a verification panel bound to that
	 * fallback is shown and the call returns false without connecting. The server list consumes
	 * itself only on true.
	 */
	public static final boolean connectToServer(Dialog dialog, Flags flags,
			boolean firstConnect) {
		Flags fallbackServer;
		if (flags == null) {
			Dialog.showMessage("服务器为空！");
			return false;
		}
		if (flags.state == 4) {
			Dialog.showMessage("服务器维护中！");
			return false;
		}
		if ((fallbackServer = flags.getFallback()) != null
				&& fallbackServer.verify) {
			Camera panel;
			// The panel appears only when there is a dialog to show it over; without one the call
			// still returns false.
			if (dialog != null && (panel = Camera.create("验证码")) != null) {
				panel.show(dialog);
				panel.bindFlags(fallbackServer);
			}
			return false;
		}
		if (!Network.openConnection(flags.host,
				flags.port)) {
			Dialog.showMessage("连接失败，请稍候重试！");
			return false;
		}
		// The status text is set before the version check is sent, so it is shown while the check
		// goes out.
		Network.statusText = "版本校验...";
		DataStream data = Network.buildVersionCheck();
		if (!Network.send(data)) {
			return false;
		}
		if (firstConnect) {
			// loadCharacter runs before Flags.apply, so the role request goes out before the
			// server's flags are applied.
			loadCharacter();
		}
		Flags.apply(flags);
		return true;
	}

	/**
	 * Sends the load-role request under its status text. Timed effect 6 starts only when the send
	 * succeeds, so a failed send leaves no effect queued.
	 */
	public static final void loadCharacter() {
		Network.statusText = "加载角色...";
		DataStream data = Network.buildLoadRole();
		if (!Network.send(data)) {
			return;
		}
		GameState.addTimedEffect(6);
	}

    /**
     * Lists the current player's bag items whose isAppraised is true and isLocked false, scanning
     * from SkillList.BAG_START to lastIndex inclusive. With no player, no bag or no match, a
     * message is shown instead. The list returns to this instance with code 4, with comment
     * attached as its target. Kind 4's 11104 and kind 35's use of a restricted item both call it.
     */
    private void showAppraisableItems(Comment comment, Dialog dialog) {
        Comment player;
        Vector vector;
        if ((player = GameState.currentPlayer) == null) {
            vector = null;
        } else {
            SkillList bag;
            if ((bag = player.skills) == null) {
                vector = null;
            } else {
                Vector found = new Vector<>();
                // bag slots start at index 30
                for (int i = SkillList.BAG_START; i <= bag.lastIndex; i++) {
                    Equipment equipment;
                    if ((equipment = bag.getItem(i)) != null && equipment.isAppraised() && !equipment.isLocked()) {
                        found.addElement(equipment);
                    }
                }
                vector = found;
            }
        }
        if (vector != null && vector.size() > 0) {
            // The null at index 0 becomes the list's first row, ahead of the items. The shop type
            // list below does the same.
            vector.insertElementAt(null, 0);
            String[] items = GameState.buildItemLabels(vector, true);
            Dispatcher.attach(Dialog.showList(items, vector, -1, this, (byte) 4, dialog)).setTarget(comment);
            return;
        }
        Dialog.showMessage("\u80cc\u5305\u4e2d\u6ca1\u6709\u53ef\u4ee5\u88ab\u9274\u5b9a\u7684\u7269\u54c1!");
    }

    /**
     * Handles the bag and stall item screen. The Comment at the top of the dialog's argument stack
     * is the player, and nothing happens without it. Codes 1 and 14 close the screen, 150, 50 and
     * 107 refresh it, 17 reads the sell form, and 0 handles a click according to the tab and the
     * list that holds the clicked widget.
     */
    private void handleItemCommand(Dialog dialog, int n) {
        Comment comment;
        if ((comment = (Comment) dialog.getArgs().peek()) == null) {
            return;
        }
        // Closing resets panels 0 and 3 and drops the shared stall list unless the player is busy.
        // It always drops the decompose list before the dialog is consumed.
        if (n == 1 || n == 14) {
            SkillList.resetPanel(comment, 0);
            SkillList.resetPanel(comment, 3);
            if (!comment.isBusy()) {
                GameState.stallItems = null;
            }
            GameState.decomposeItems = null;
            dialog.consume();
            return;
        }
        if (n == 150) {
            Dialog.refresh(dialog, comment, false);
            return;
        }
        if (n == 50 || n == 107) {
            Dialog.refresh(dialog, comment, false);
            return;
        }
        if (n == 17) {
            // Code 17 reads three ints from the reply to request 18: two values that go into the
            // sell request, then a count. If both of the first two are zero, or the count is 0 or
            // less, nothing is sold.
            ByteReader byteReader;
            if ((byteReader = Camera.request(18)) == null) {
                return;
            }
            int i = byteReader.readInt();
            int j = byteReader.readInt();
            int k = byteReader.readInt();
            if (i == 0 && j == 0) {
                return;
            }
            if (k <= 0) {
                return;
            }
            // The item chosen earlier on the owner Dispatcher is the one that gets listed.
            Equipment selectedItem = ((Dispatcher) dialog.getOwner()).getSelectedItem();
            byte count = (byte) k;
            boolean listed;
            if (comment == null) {
                listed = false;
            } else {
                SkillList bag;
                if ((bag = comment.skills) == null) {
                    listed = false;
                } else if (selectedItem == null) {
                    listed = false;
                } else if (!Network.send(Network.buildSellPack(selectedItem, count, i, j))) {
                    listed = false;
                } else {
                    bag.setEntry(selectedItem.id, count);
                    Dialog.showMessage("\u6302\u552e\u6210\u529f\uff01");
                    listed = true;
                }
            }
            // After a listing, the shared listings are fetched again. A kind 41 dialog hands them
            // to its owner and posts 108. Any other kind stores them in GameState.stallItems and
            // refreshes.
            if (listed) {
                Vector vector = Goods.fetchListings();
                switch (dialog.kind()) {
                    case 41:
                        ((Dispatcher) dialog.getOwner()).setListings(vector);
                        dialog.sendAction(108);
                        return;
                    default:
                        GameState.stallItems = vector;
                        Dialog.refresh(dialog, comment, false);
                        break;
                }
            }
            return;
        }
        // For a click, the clicked widget's value is its item, if it has one. Widgets 38 and 43
        // are command buttons whose label text names the command.
        if (n == 0) {
            Widget widget;
            if ((widget = dialog.getFocusedWidget()) == null) {
                return;
            }
            Equipment equipment;
            equipment = (Equipment) widget.getValue();
            if (widget.getId() == 38 || widget.getId() == 43) {
                handleMenuCommand(dialog, ((TextLabel) widget).getText());
                return;
            }
            ChildLink link;
            // Child 240 is the tab bar, and the text of its selected label picks the menu built
            // below. Nothing happens without it.
            if ((link = dialog.findChild(240)) == null) {
                return;
            }
            String text;
            if ((text = ((TextLabel) link.widget).getText()) == null) {
                return;
            }
            ChildLink linked;
            if ((linked = widget.getParent()) == null) {
                return;
            }
            // The list holding the clicked widget decides what happens. In kind 68, list 32 closes
            // the item panel. List 30 with an empty slot opens a shop type list. Lists 41 and 34
            // update the panel in kind 68 and need an item elsewhere. Any other list ignores the
            // click.
            switch (linked.getId()) {
                default:
                    return;
                case 32: {
                    if (dialog.kind() == 68) {
                        updateItemPanel(dialog, null, null, true);
                        return;
                    }
                    return;
                }
                case 30: {
                    if (equipment == null) {
                        final byte mode;
                        final Vector shopItemTypes;
                        // The empty slot's widget id is the shop mode, and with no types, or an
                        // empty list, nothing opens. For example, a click on empty slot 5 asks for
                        // the types of mode 5.
                        if ((shopItemTypes = GameState.getShopItemTypes(mode = (byte) widget.getId())) == null) {
                            return;
                        }
                        if (shopItemTypes.size() == 0) {
                            return;
                        }
                        shopItemTypes.insertElementAt(null, 0);
                        final String[] buildItemLabels;
                        int measure;
                        // The list is at least Game.minWidth wide even when the labels measure
                        // narrower. The chosen mode rides on the Dispatcher attached to the list,
                        // which returns with code 3.
                        if ((measure = Fonts.measure(buildItemLabels = GameState.buildItemLabels(shopItemTypes, true))) < Game.minWidth) {
                            measure = Game.minWidth;
                        }
                        Dispatcher.attach(Dialog.showList(buildItemLabels, shopItemTypes, measure, this, (byte) 3, dialog)).mode = mode;
                        return;
                    }
                    break;
                }
                case 41:
                case 34:
                    if (dialog.kind() == 68) {
                        updateItemPanel(dialog, linked, equipment, false);
                        return;
                    }
                    if (equipment == null) {
                        return;
                    }
                    break;
            }
            // Reached for slot list 30 with an item, and for lists 41 and 34 outside kind 68 with
            // an item.
            buildItemMenu(dialog, equipment, linked.getId(), text);
        }
    }

    /**
     * Resets the item panel's text menu. It is a public wrapper over updateItemPanel with reset
     * set.
     */
    public static void closeMenu(Dialog dialog) {
        updateItemPanel(dialog, null, null, true);
    }

    /**
     * Shows an item's description in the TextMenu kept at index 0 of the dialog's arguments, and
     * does nothing when that argument is missing or is not a TextMenu. With reset set, the menu is
     * reset and the remaining arguments are ignored.
     */
    private static final void updateItemPanel(Dialog dialog, ChildLink link, Equipment equipment, boolean reset) {
        if (dialog == null) {
            return;
        }
        Object value;
        if ((value = dialog.getArgs().get(0)) == null || !(value instanceof TextMenu)) {
            return;
        }
        TextMenu textMenu = (TextMenu) value;
        if (reset) {
            textMenu.reset();
            return;
        }
        if (link == null) {
            return;
        }
        Widget widget;
        if ((widget = link.widget) == null) {
            return;
        }
        if (equipment instanceof Goods) {
            equipment = (Goods) equipment;
        }
        // Any list other than the bag list 34 counts as not the bag panel. The description is
        // sized to the menu's text width for 8. A null item passes a null description.
        final boolean notBagPanel = link.getId() != 34;
        String describe = equipment == null ? null : equipment.getDescription(GameState.currentPlayer, textMenu.getTextWidth(8), true);
        textMenu.setItem(describe, widget, notBagPanel, 2);
        textMenu.setLabel(TextMenu.titleOf(describe));
    }

    /**
     * Runs a bag command named by its label text, comparing it in turn with GameStrings entries
     * 82, 160, 98, 83, 84, 113, 118 and 114. It needs the player on the argument stack and a
     * non-empty label. Paths that do not return early end by resetting the item panel; the early
     * returns for a missing selection show a message and leave the panel as it was.
     */
    private static final void handleMenuCommand(Dialog dialog, final String s) {
        final Comment comment;
        if ((comment = (Comment) dialog.getArgs().peek()) == null) {
            return;
        }
        if (Util.isEmpty(s)) {
            return;
        }
        if (s.equals(GameStrings.getText(82))) {
            GameState.organizeBag(dialog);
        } else if (s.equals(GameStrings.getText(160))) {
            GameState.startDecompose(dialog);
        } else if (s.equals(GameStrings.getText(98))) {
            // Text 98 runs 11236 with no dialog, while texts 83 and 84 pass the dialog on to 11234
            // and 11235.
            handleCodeWithTarget(null, 11236, null);
        } else if (s.equals(GameStrings.getText(83))) {
            handleCodeWithTarget(dialog, 11234, null);
        } else if (s.equals(GameStrings.getText(84))) {
            handleCodeWithTarget(dialog, 11235, null);
        } else if (s.equals(GameStrings.getText(113))) {
            final ChildLink child;
            // Text 113 needs an item selected in bag list 34. The item is applied through the
            // camera for its type, with the dialog as context.
            if ((child = dialog.findChild(34)) == null || child.widget.getValue() == null) {
                Dialog.showMessage("\u6ca1\u6709\u9009\u4e2d\u6302\u552e\u7269\u54c1\uff01");
                return;
            }
            final Equipment equipment;
            Camera.forType((equipment = (Equipment) child.widget.getValue()).typeId).setContext(dialog).apply(equipment);
        } else if (s.equals(GameStrings.getText(118))) {
            final ChildLink listedLink;
            // Text 118 needs a selection in listed goods 41, and the dialog refreshes only when
            // unlisting succeeds.
            if ((listedLink = dialog.findChild(41)) == null || listedLink.widget.getValue() == null) {
                Dialog.showMessage("\u6ca1\u6709\u9009\u4e2d\u53d6\u6d88\u6302\u552e\u7269\u54c1\uff01");
                return;
            }
            final Goods goods;
            if (Goods.unlistItem(goods = (Goods) listedLink.widget.getValue())) {
                Dialog.refresh(dialog, comment, false);
            }
        } else if (s.equals(GameStrings.getText(114))) {
            final ChildLink supplyLink;
            // Text 114 hands the bag list's selection to Goods.autoSupply.
            if ((supplyLink = dialog.findChild(34)) == null || supplyLink.widget.getValue() == null) {
                Dialog.showMessage("\u6ca1\u6709\u9009\u4e2d\u4f9b\u5e94\u7269\u54c1\uff01");
                return;
            }
            Goods.autoSupply(dialog, (Equipment) supplyLink.widget.getValue());
        }
        updateItemPanel(dialog, null, null, true);
    }

    /**
     * Builds and shows the option menu (dialog kind 4) for one item. n is the id of the list the
     * item came from, or the warehouse mode, and s is the tab label, which picks the group of
     * options. A pet item of kind 1 shows the pet instead. Each option's command code is handled
     * later in applyAction's kind 4 branch.
     */
    public static void buildItemMenu(final Dialog dialog, final Equipment equipment, final int n, final String s) {
        final Object peek = dialog.getArgs().peek();
        if (equipment == null || peek == null) {
            return;
        }
        if (equipment.isPetItem() && equipment.kind == 1) {
            Pet pet;
            if ((pet = (Pet) GameState.currentPlayer.getPet()) != null) {
                // The pet's dataRecord is set to the item before the pet dialog opens. The pet
                // actions later equip, unequip or discard that record.
                pet.dataRecord = equipment;
            }
            Dialog.showPet(pet, dialog);
            return;
        }
        Dialog itemMenu;
        (itemMenu = Dialog.create(4)).setParent(dialog);
        if (itemMenu != null && peek != null) {
            // Each Util.addOption call pairs a label with a code. A null label goes with code -1
            // for an option that does not apply.
            final Comment comment = (Comment) peek;
            // option codes and their labels, kept in parallel
            final Vector codes = new Vector<>();
            final Vector labels = new Vector<>();
            final byte slotType = equipment.slotType();
            final boolean equipped = equipment.isEquipped();
            // Tab 0 (GameStrings 0) offers nothing for a locked item, and the slot type picks the
            // options.
            if (s.equals(GameStrings.getText(0)) && !equipment.isLocked()) {
                switch (slotType) {
                    case 1:
                    case 2: {
                        int optionCode;
                        // Slot types 1 and 2 get 11103 when equipped and 11096 when not. Then come
                        // 11100 when the item has a socket, 11097 when it is unbound, and 11098
                        // when the bag holds an item of the same base id and this one is not
                        // equipped. Last are 11099 when isAppraised is true and 11102 when not
                        // equipped.
                        if (equipped) {
                            optionCode = 11103;
                        } else {
                            optionCode = 11096;
                        }
                        Util.addOption(labels, equipped ? "\u89e3\u9664\u88c5\u5907" : "\u88c5\u5907", codes, optionCode);
                        final boolean hasSocket;
                        if (hasSocket = equipment.hasSocket()) {
                            optionCode = 11100;
                        } else {
                            optionCode = -1;
                        }
                        Util.addOption(labels, hasSocket ? "\u5b9d\u77f3\u9576\u5d4c" : null, codes, optionCode);
                        final boolean canBind = !equipment.isBound();
                        if (canBind) {
                            optionCode = 11097;
                        } else {
                            optionCode = -1;
                        }
                        Util.addOption(labels, canBind ? "\u88c5\u5907\u7ed1\u5b9a" : null, codes, optionCode);
                        Equipment byBaseId;
                        boolean canCompare;
                        if ((byBaseId = SkillList.findByBaseId(comment.skills, equipment.baseId)) != null && !equipped) {
                            canCompare = true;
                        } else {
                            canCompare = false;
                        }
                        if (canCompare) {
                            optionCode = 11098;
                        } else {
                            optionCode = -1;
                        }
                        Util.addOption(labels, canCompare ? "\u88c5\u5907\u6bd4\u8f83" : null, codes, optionCode);
                        final boolean canAppraise;
                        if (canAppraise = equipment.isAppraised()) {
                            optionCode = 11099;
                        } else {
                            optionCode = -1;
                        }
                        Util.addOption(labels, canAppraise ? "\u88c5\u5907\u9274\u5b9a" : null, codes, optionCode);
                        final boolean canDiscard;
                        if (canDiscard = !equipped) {
                            optionCode = 11102;
                        } else {
                            optionCode = -1;
                        }
                        Util.addOption(labels, canDiscard ? "\u4e22\u5f03" : null, codes, optionCode);
                        break;
                    }
                    // Slot type 3 gets 11103 or 11096 according to the equipped state, 11105 and
                    // 11106 always, and 11102 only when not equipped.
                    case 3: {
                        int optionCode;
                        if (equipped) {
                            optionCode = 11103;
                        } else {
                            optionCode = 11096;
                        }
                        Util.addOption(labels, equipped ? "\u4f11\u606f" : "\u51fa\u6218", codes, optionCode);
                        Util.addOption(labels, "\u8be6\u7ec6", codes, 11105);
                        Util.addOption(labels, "\u9053\u5177", codes, 11106);
                        int releaseCode;
                        if (!equipped) {
                            releaseCode = 11102;
                        } else {
                            releaseCode = -1;
                        }
                        Util.addOption(labels, !equipped ? "\u653e\u751f" : null, codes, releaseCode);
                        break;
                    }
                    case 4: {
                        // Slot type 4 offers 11104 only when canUse(1) is true and isUsable is
                        // false, and 11102 always follows. Any other slot type gets only 11102.
                        if (equipment.canUse(1) && !equipment.isUsable()) {
                            Util.addOption(labels, "\u4f7f\u7528", codes, 11104);
                        }
                        Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                        break;
                    }
                    default: {
                        Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                        break;
                    }
                }
            } else if (s.equals(GameStrings.getText(116))) {
                // Tab 116 is the warehouse, and n is its mode. In mode 0, an item for which
                // contains is true gets 11112, and otherwise an item for which isStored is true
                // gets 11111; 11102 always follows. Mode 1 gives a stored item 11113 and 11102,
                // and any other item 11114 and 11115. Mode 2 gives a stored item 11102 and any
                // other item 11114.
                switch (n) {
                    case 0: {
                        if (comment.skills.contains(equipment.id)) {
                            Util.addOption(labels, "\u53d6\u51fa", codes, 11112);
                        } else if (comment.skills.isStored(equipment.id)) {
                            Util.addOption(labels, "\u653e\u5165\u4ed3\u5e93", codes, 11111);
                        }
                        Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                        break;
                    }
                    case 1: {
                        if (comment.skills.isStored(equipment.id)) {
                            Util.addOption(labels, "\u653e\u5165\u56fd\u5e93", codes, 11113);
                            Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                            break;
                        }
                        Util.addOption(labels, "\u5151\u6362", codes, 11114);
                        Util.addOption(labels, "\u5220\u9664", codes, 11115);
                        break;
                    }
                    case 2: {
                        if (comment.skills.isStored(equipment.id)) {
                            Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                            break;
                        }
                        Util.addOption(labels, "\u5151\u6362", codes, 11114);
                        break;
                    }
                    default:
                        break;
                }
            } else if (s.equals(GameStrings.getText(117)) && !comment.isBusy()) {
                // Tab 117 is the stall and offers options only while the player is not busy. Rows
                // of listed list 41 get 11108 and 11109. Bag rows (34) get 11107 unless the item
                // is locked or stored.
                if (n == 41) {
                    Util.addOption(labels, "\u4e0b\u67b6", codes, 11108);
                    Util.addOption(labels, "\u8c03\u6574\u5355\u4ef7", codes, 11109);
                } else if (n == 34 && !equipment.isLocked() && !equipment.isStored()) {
                    Util.addOption(labels, "\u4e0a\u67b6", codes, 11107);
                }
            } else if (s.equals(GameStrings.getText(159))) {
                // Tab 159 is decomposition. Rows of list 41 get 11180. Bag rows get 11181 only for
                // an unlocked, unstored, tradable item of slot type 1 or 2, and only while the
                // player is not busy.
                if (n == 41) {
                    Util.addOption(labels, "\u53d6\u4e0b\u5206\u89e3", codes, 11180);
                } else if (n == 34 && !equipment.isLocked() && !equipment.isStored() && (slotType == 1 || slotType == 2) && !comment.isBusy() && !equipment.isNotTradable()) {
                    Util.addOption(labels, "\u653e\u5165\u5206\u89e3", codes, 11181);
                }
            }
            ChildLink child;
            // Child 4 holds the menu's rows. With no widget, its child count is set to 0 before
            // the loop reads getCount.
            if ((child = itemMenu.findChild(4)).widget == null) {
                child.setChildCount(0);
            }
            for (int i = 0; i < child.getCount(); ++i) {
                final TextLabel textLabel = (TextLabel) child.getChild(i);
                String rowText = null;
                // Row i takes label i and code i, so the two vectors must stay aligned. A row with
                // no label is hidden.
                if (!Util.isEmptyAt(i, labels)) {
                    rowText = (String) labels.elementAt(i);
                }
                if (rowText == null) {
                    textLabel.setVisible(false);
                } else {
                    textLabel.setText(rowText);
                    textLabel.setCommandCode(((Integer) codes.elementAt(i)).intValue());
                }
            }
        }
        // The menu is shown before it is laid out, and handleItemAction runs last with the player
        // and the item.
        itemMenu.show();
        itemMenu.layout();
        Dialog.handleItemAction(itemMenu, peek, equipment, false);
        // Flag 8192 is cleared before guide 9 starts, so the guide runs from the first menu only.
        if (GameState.hasFlag(8192)) {
            GameState.setFlags(false, 8192);
            GameState.startGuide(9);
        }
    }

    /**
     * Handles the army state dialog (kind 103) and the replies of pickers returning code 19. Code
     * 1 posts 118 to the parent, which the army and city menus handle as a redraw, and then
     * consumes. Code 0 acts on the clicked widget, and every other code does nothing.
     */
    private static void handleArmyStateCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        if (n == 1) {
            Dialog parent;
            if ((parent = dialog.getParent()) != null) {
                parent.sendAction(118);
            }
            dialog.consume();
            return;
        }
        if (n == 0) {
            Widget widget;
            if ((widget = dialog.getFocusedWidget()) == null) {
                return;
            }
            int id = widget.getId();
            if (dialog != null) {
                final byte mode = dialog.getMode();
                Dispatcher dispatcher;
                if ((dispatcher = dialog.getDispatcher()) != null) {
                    Army army = dispatcher.getArmy();
                    switch (id) {
                        // 10301 to 10305 apply the status with true. 10306 pays a cost held as an
                        // int[] on child 10307.
                        case 10301:
                        case 10302:
                        case 10303:
                        case 10304:
                        case 10305:
                            Dialog.applyStatus(dialog, true);
                            return;
                        case 10306: {
                            ChildLink child;
                            if ((child = dialog.findChild(10307)) != null && child.widget != null) {
                                final Object value;
                                if ((value = child.widget.getValue()) != null && value instanceof int[]) {
                                    // Mode 0 only checks that the army can pay before applying,
                                    // and mode 1 pays. In either mode, a failed check or payment
                                    // applies nothing.
                                    if (mode == 0) {
                                        if (Army.canPay(army, (int[]) value)) {
                                            Dialog.applyStatus(dialog, false);
                                            return;
                                        }
                                        break;
                                    }
                                    if (mode == 1 && Army.pay(army, (int[]) value)) {
                                        Dialog.applyStatus(dialog, false);
                                    }
                                    break;
                                }
                                return;
                            }
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * widgetId stays -1 unless the command is 0, so only selecting widget 10705 logs in with the stored
     * player info.
     */
    private static void handleStoreCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        ChildLink child;
        // Child 10701 holds the stored player info, and nothing happens without it or its value.
        if ((child = dialog.findChild(10701)) != null && child.widget != null) {
            final PlayerInfo playerInfo;
            if ((playerInfo = (PlayerInfo) child.widget.getValue()) == null) {
                return;
            }
            int widgetId = -1;
            if (n == 0) {
                final Widget currentWidget;
                if ((currentWidget = dialog.getFocusedWidget()) == null) {
                    return;
                }
                widgetId = currentWidget.getId();
            }
            switch (widgetId) {
                case 10705: {
                    // Logs in with the stored player's server id and account index.
                    GameState.loginToServer(playerInfo.getServerId(), playerInfo.accountIndex);
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Handles the notices dialog (kind 104). Code 1 clears the selection and closes, code 50
     * reopens the list, and code 0 on widget 10402 accepts the notice held in child 10401.
     */
    private static void handleNoticeCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        if (n == 1) {
            Dialog.clearSelection();
            dialog.consume();
            return;
        }
        if (n == 50) {
            Dialog.reopen(dialog);
            return;
        }
        ChildLink child;
        if ((child = dialog.findChild(10401)) != null && child.widget != null) {
            final Notice notice;
            if ((notice = (Notice) child.widget.getValue()) == null) {
                return;
            }
            int widgetId = -1;
            if (n == 0) {
                final Widget currentWidget;
                if ((currentWidget = dialog.getFocusedWidget()) == null) {
                    return;
                }
                widgetId = currentWidget.getId();
            }
            switch (widgetId) {
                case 10402: {
                    // Types 100 and 102 run a global code (11204 and 11216 respectively), drop the
                    // notice and reopen the list. Type 101 checks the guest account and keeps the
                    // notice.
                    if (notice.type == 100) {
                        handleCodeWithTarget(null, 11204, null);
                        GameState.removeNotice(notice.id);
                        Dialog.reopen(dialog);
                        return;
                    }
                    if (notice.type == 101) {
                        GameState.checkGuestAccount(true, true);
                        return;
                    }
                    if (notice.type == 102) {
                        handleCodeWithTarget(null, 11216, null);
                        GameState.removeNotice(notice.id);
                        Dialog.reopen(dialog);
                        return;
                    }
                    // Any other type opens a question dialog built from the notice's title,
                    // message, position and kind, tagged with its id, in mode 2 and parented to
                    // this list. Tabs 21 and 14 are set to 2 first.
                    Dialog.setTab(21, 2);
                    Dialog.setTab(14, 2);
                    Dialog noticeDialog;
                    (noticeDialog = Dialog.newDialog(notice.title, notice.message, notice.x, notice.y, notice.kind, new Integer(notice.id))).setMode((byte) 2);
                    noticeDialog.setParent(dialog);
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Handles the news dialog (kind 102). The event code is not passed, so every event checks the
     * focused widget, and only widget 10202 runs the action of the news item in child 10201.
     */
    private static void handleNewsCommand(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        ChildLink child;
        if ((child = dialog.findChild(10201)) != null && child.widget != null) {
            final NewsItem newsItem = (NewsItem) child.widget.getValue();
            final Widget currentWidget;
            if ((currentWidget = dialog.getFocusedWidget()) == null) {
                return;
            }
            if (currentWidget.getId() != 10202) {
                return;
            }
            if (newsItem == null) {
                return;
            }
            newsItem.performAction();
            return;
        }
    }

    /**
     * Handles the message dialog (kind 76). Code 110 opens the army, and a click on 7608 acts on
     * the Notice in child 7602. Modes 0 and 1 show its text. Mode 2 opens the notice's squad when
     * the army allows it, and shows the text otherwise.
     */
    private static void handleMessageCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher;
        if ((dispatcher = dialog.getDispatcher()) == null) {
            return;
        }
        Army army = dispatcher.getArmy();
        if (n == 110) {
            Dialog.openArmy(dialog, dialog.getDispatcher().getArmy());
            return;
        }
        ChildLink child;
        if ((child = dialog.findChild(7602)) == null) {
            return;
        }
        if (n == 0) {
            final Widget currentWidget;
            if ((currentWidget = dialog.getFocusedWidget()) == null) {
                return;
            }
            if (currentWidget.getId() != 7608) {
                return;
            }
            final Object value = child.widget.getValue();
            if (dialog != null) {
                final byte mode = dialog.getMode();
                if (value instanceof Notice) {
                    Notice notice;
                    String message = (notice = (Notice) value).getMessage();
                    if (mode == 0 || mode == 1) {
                        Dialog.showMessage(message);
                        return;
                    }
                    if (mode == 2) {
                        if (army.canOpenSquad) {
                            Army.openSquad(notice.getSquadId(), dialog);
                            return;
                        }
                        Dialog.showMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the task units dialog (kind 98). Code 1 asks the parent to recount with 50, calls
     * army.disband and consumes, then still reaches the lookup below, which does nothing more for
     * code 1. A click goes to the Dispatcher's common handling first and then to handleMenuAction.
     */
    private static void handleTaskUnitsCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher;
        if ((dispatcher = dialog.getDispatcher()) == null) {
            return;
        }
        Army army;
        if ((army = dispatcher.getArmy()) == null) {
            return;
        }
        if (n == 1) {
            Dialog parent;
            if ((parent = dialog.getParent()) != null) {
                parent.sendAction(50);
            }
            army.disband();
            dialog.consume();
        }
        ChildLink child;
        if ((child = dialog.findChild(9805)) == null) {
            return;
        }
        if (n == 0) {
            final Widget currentWidget;
            if ((currentWidget = dialog.getFocusedWidget()) == null) {
                return;
            }
            final int id = currentWidget.getId();
            if (id == Dispatcher.CLOSE && dialog.getParent() != null) {
                // back (909): the task under the units counts them again, as closing (1) has it do
                dialog.getParent().sendAction(50);
            }
            if (dispatcher.handleCommon(id)) {
                return;
            }
            handleMenuAction(id, dialog);
        }
    }

	/**
	 * Runs a task unit command coming from the units dialog or from a kind 15 picker with code 21.
	 * 9802 applies the Dispatcher's setting to the army, 9803 and 9804 only show a message, and
	 * 9807 toggles the unit selected in child 9805.
	 */
	public static final void handleMenuAction(int code, Dialog reason) {
		if (reason == null) return;
		Dispatcher actor = reason.getDispatcher();
		if (actor == null) return;
		Army army = actor.getArmy();
		if (army == null) return;
		switch (code) {
			case 9802:
				Army.applySetting ( actor.setting, army );
				break;
			case 9803:
				Dialog.showMessage("功能尚在开发中！");
				break;
			case 9804:
				Dialog.showMessage("功能尚在开发中！");
				break;

			case 9807: // 添加移除
				ChildLink unitList;
				if ( ( unitList = reason.findChild(9805) ) == null )
					break;
				ArmyView unit;
				// Units are keyed by an Integer of their id. A unit already in the army is
				// removed, and any other unit is added. For example, a unit with id 42 that is
				// present is removed, and pressing again puts it back; the Dispatcher refreshes
				// either way.
				if ( ( unit = (PlayerInfo) unitList.value.getValue() ) == null )
					break;
				if ( army.contains(unit) )
					army.units.remove(new Integer(unit.getId()));
				else
					army.units.put(new Integer(unit.getId()),unit);
				actor.refresh();
				break;

		}
	}

	/**
	 * Handles the task publish dialog (kind 97). Code 1 closes, code 50 recounts the task's units
	 * into its note, and code 0 runs the clicked widget's code through handleTaskCommand. Any
	 * other code returns.
	 */
	private static void handleTaskPublish(Dialog dialog, int action) {
		if (dialog == null) return;
		Army army = dialog.getDispatcher().getArmy();
		if (army == null) return;
		ChildLink noteLink = dialog.findChild(9701);
		if (noteLink == null) return;
		ArmyView info = null;
		Notice note;
		if (action == 1 /* 关闭窗口 */) {
			// On close, an unlocked army asks whether to publish, and YES runs 9709 before the
			// close finishes.
			if (!army.isLocked() && Dialog.confirm("发布任务", "您选择的任务与操作前的有所不同，是否发布任务？", 3) == Dialog.YES)
				handleTaskCommand(9709, dialog);
			// With flag 0x800 set, the flag is cleared, the army is synced and the parent is told
			// with 118. Otherwise army.points is set from the Dispatcher's setting.
			if (army.hasFlag(0x800)) {
				army.setFlags(false, 0x800);
				Army.sync(army);
				if (dialog.getParent() != null) dialog.getParent().sendAction(118);
			} else
				army.points = dialog.getDispatcher().setting;
			dialog.consume();
			return;
		} else if (action == 50) {
			if ((note = (Notice) noteLink.value.getValue()) != null) {
				Hashtable<?, ?> taskUnits = army.units;
				// The note's count becomes the number of units, and its text becomes each unit's
				// name followed by ';'. Two units A and B give count 2 and text 'A;B;' or 'B;A;',
				// because Hashtable keys come in no fixed order.
				note.count = taskUnits.size();
				String text = "";
				for (Enumeration<?> list = taskUnits.keys(); list.hasMoreElements();) {
					Integer key = (Integer) list.nextElement();
					if ((info = (ArmyView) taskUnits.get(key)) != null)
						text += (info.getName() + ";");
				}
				note.text = text;
			}
			Dialog.refreshPanel(dialog);
			return;
		} else if (action == 0 /* 菜单命令 */) {
			Widget widget;
			if ((widget = dialog.getFocusedWidget()) == null) return;
			// Only menu commands reach handleTaskCommand, under the widget's code. Actions other than
			// 1, 50 and 0 return above.
			action = widget.getCode();
		} else return;
		handleTaskCommand(action, dialog);
	}
	
	/**
	 * Runs a task command on the Dispatcher's army, using the note in child 9701. Nothing runs
	 * without the dialog, the Dispatcher, the army or that child.
	 */
	public static final void handleTaskCommand(int code, Dialog reason) {
		if (reason == null) return;
		Dispatcher actor = reason.getDispatcher();
		if (actor == null) return;
		Army army = actor.getArmy();
		if (army == null) return;
		ChildLink noteLink = reason.findChild(9701);
		if (noteLink == null) return;
		Notice note = null;
		switch (code) {
			case 9709:
				Army.applyMode ( actor.state, army );
				break;
			case 9705:
				Dialog.showUnits(reason, army);
				break;
			case 9714: 
				if ( ( note = (Notice) noteLink.value.getValue() ) == null )
					break;
				Dialog.showMessage(note.getMessage());
				break;
			case 9715: {
				if ( ( note = (Notice) noteLink.value.getValue() ) == null )
					break;
				// 9715 toggles the note's 0x01 flag and moves the army's points by the note's
				// amount. With points 10 and amount 3 and the flag clear, points become 13 and the
				// flag is set; a second press brings them back to 10.
				boolean armed = note.hasFlag(0x01);
				byte factor = note.amount;
				if (armed)
					army.points -= factor;
				else
					army.points += factor;
				note.setFlag(!armed, 0x01);
				Dialog.refreshPanel(reason);
				break;
			}
			case 9716:
				if ((note = (Notice) noteLink.value.getValue()) == null) return;
				// 9716 applies the note's item id and value to the army.
				Dialog.applyEffect(army, reason, note.getItem().itemId, note.value);
				break;
		}
	}

	/**
	 * Handles the item picker (kind 96). Code 1 closes the picker and the camera, 50 toggles the
	 * window, and 0 acts on the clicked widget's code with the item selected in list 34. Any other
	 * code returns after the list check.
	 */
	public static void handleItemOperation(Dialog reason, int code, Camera camera) {
		if (reason == null) return;
		byte mode = reason.getMode();
		// 关闭窗口
		if (code == 1) {
			reason.consume();
			if (camera != null) camera.close();
			return;
		} else if (code == 50) {
			Dialog.toggleWindow(reason, true);
			return;
		}
		ChildLink itemList;
		if ((itemList = reason.findChild(34)) == null) return;
		if (code != 0/* 菜单命令 */)
			return;
		Widget focusedWidget;
		if ((focusedWidget = reason.getFocusedWidget()) == null) return;
		Equipment base = (Equipment) itemList.value.getValue();
		switch (code = focusedWidget.getCode()) {
			case 11150:
			case 11151:
				// In mode 2 the selection goes to camera before the null check on base, so base may
				// be null here. Without a camera nothing happens.
				if (mode == 2) {
					if (camera != null) {
						reason.consume();
						camera.select(base);
					}
					break;
				}
				if (base == null) {
					Dialog.showMessage("您还没有选择物品操作!");
					break;
				}
				// Splitting and supplying happen only in dialog state 0x60; in any other state
				// these two codes do nothing.
				if (reason.state == 0x60)
					switch (code) {
						case 11150:
							// 11150 splits a stack. A count above 1 asks the split form how many,
							// and a closed form aborts; for a stack of 5 with 2 entered, the part
							// gets count 2. The part is made the parent's pending item before 117
							// is posted, because the mail writer's 117 reads and clears that
							// pending item.
							int size = base.count;
							if (size > 1) {
								Camera form = Camera.splitForm ( size );
								ByteReader input = Camera.dispatch(form);
								if ( input == null )
									break;
								size = input.getCount ();
							}
							Equipment part = base.split();
							base.removeItem(part);
							part.count = (short) size;
							reason.getParent().getDispatcher().setPendingItem(part);
							reason.getParent().sendAction(117);
							reason.consume();
							break;
						case 11151:
							// 11151 hands the item to Goods.autoSupply.
							Goods.autoSupply(reason, base);
							break;
					}
				break;
		}
	}

	/**
	 * Handles the warehouse (kind 95). Code 1 closes and refreshes the actor's view, 50 resets the
	 * panel, and 0 acts on the clicked widget. Any other code returns.
	 */
	private static void handleWarehouseCommand(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = reason.getDispatcher();
		if (actor == null) return;
		Comment unit = actor.getActor();
		if (unit == null) return;
		Widget focusedWidget;
		// 关闭窗口
		if (code == 1) {
			reason.consume();
			unit.view.refresh();
			return;
		} else if (code == 50) {
			Dialog.setPanel(reason, false);
			return;
		} else if (code != 0/* 菜单命令 */)
			return;
		if ((focusedWidget = reason.getFocusedWidget()) == null) return;
		Equipment base = (Equipment) focusedWidget.getValue();
		ChildLink parentLink;
		switch (code = focusedWidget.getCode()) {
			case 38:
				// Widget code 38 runs the bag command whose label is text 82.
				handleMenuCommand(reason, GameStrings.getText(82));
				break;
			default:
				if ((parentLink = focusedWidget.getParent()) == null) return;
				if (base == null) return;
				// A row of list 34 or 9502 that holds an item opens the warehouse options of
				// buildItemMenu. The dialog's mode is passed as n, which picks warehouse mode 0, 1
				// or 2, and the slot is then bound to the row's list.
				switch (code = parentLink.getCode()) {
					case 34:
					case 9502:
						buildItemMenu(reason, base, reason.getMode(),  GameStrings.getText(116));
						Dialog.bindSlot(reason, parentLink.value);
						break;
				}
				break;
		}
	}

	/**
	 * Handles the server list (kind 214). Code 1 starts timed effect 5, and code 35 counts as a
	 * click. The server in child 21402 is required. A click takes the widget's code, and any other
	 * event becomes 0, which no case handles.
	 */
	private static void handleServerListCommand(Dialog reason, int code) {
		if (reason == null) return;
		if (code == 1) {
			GameState.addTimedEffect(5);
			return;
		}
		ChildLink col;
		if (code == 35) code = 0;
		if (((col = reason.findChild(21402)) == null)
			|| (col.value == null)) return;
		Flags server;
		if ((server = (Flags) col.value.getValue()) == null) return;
		if (code == 0/* 菜单命令 */) {
			Widget focusedWidget;
			if ((focusedWidget = reason.getFocusedWidget()) == null)
				return;
			code = focusedWidget.getCode();
		} else
			code = 0;
		switch (code) {
			case 21403:
				// When the server has items, the first of them is used, and the dialog is
				// consumed only if connectToServer returns true.
				if (!server.isEmpty()) {
					if (ActionHandler2.connectToServer(reason, (Flags) server
							.getItems().elementAt(0), true))
						reason.consume();
					return;
				}
				// A server with no items toggles the column's value: when that value is not among
				// the server's items it becomes the server, and otherwise it is cleared. The
				// layout then updates.
				if (!server.contains(col.getValue()))
					col.setValue(server);
				else
					col.setValue(null);
				Dialog.updateLayout(reason, false);
				return;
			case 21407:
				// 21407 connects to the listed server and 21410 to the default server. Either way
				// the list closes only on a successful connect.
				if (ActionHandler2.connectToServer(reason, server, true))
					reason.consume();
				break;
			case 21410:
				if (ActionHandler2.connectToServer(reason, Flags.getDefault(), true)) {
					reason.consume();
					return;
				}
				break;
		}
	}

	/**
	 * Handles the script slot dialog (kind 92). It needs an owner Dispatcher with a script and the
	 * slot list 9201. Code 1 activates the script and closes the parent when the Dispatcher's
	 * state is 1, then consumes. Code 0 runs the clicked code unless the Dispatcher blocks it, and
	 * any other code returns.
	 */
	private static void handleScriptSlotCommand(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ScriptUtil script = actor.getScript();
		if (script == null) return;
		ChildLink scriptLink = reason.findChild(9201);
		if (scriptLink == null) return;
		ScriptUtil chosenScript = (ScriptUtil) scriptLink.value.getValue();
		Widget focusedWidget;
		// 关闭窗口
		if (code == 1) {
			if (actor.state == 1) {
				ScriptUtil.activate(script);
				Dialog.closeWindow(reason.getParent());
			}
			reason.consume();
			return;
		} else if (code != 0/* 菜单命令 */)
			return;
		if ((focusedWidget = reason.getFocusedWidget()) == null) return;
		if (actor.isBlocked(code = focusedWidget.getCode())) return;
		switch (code) {
			case 9207:
			case 9208:
			case 9209:
				// 9207 to 9209 open a list with no entries. Every other code goes to
				// ScriptUtil.dispatch with the chosen script.
				Dialog.showList(reason, (Vector) null, true);
				break;
			default:
				ScriptUtil.dispatch(code, chosenScript, reason);
				break;
		}
	}

	/**
	 * Handles the script dialog (kind 91). Code 114 sets the script's target to the player's
	 * options and closes. Code 0 takes the clicked widget's code, and any other code becomes -1,
	 * which matches no case.
	 */
	private static void handleScriptCommand(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ScriptUtil script = actor.getScript();
		if (script == null) return;
		ChildLink scriptLink = reason.findChild(9103);
		if (scriptLink == null) return;
		Widget focusedWidget;
		if (code == 114) {
			script.setTarget(GameState.currentPlayer.getOptions());
			Dialog.closeWindow(reason);
			return;
		} else if (code != 0/* 菜单命令 */)
			code = -1;
		else {
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			code = focusedWidget.getCode();
		}
		switch (code) {
			case ScriptUtil.CLEAR_SLOT:
			case ScriptUtil.FILL_ALL:
				script.handle(reason);
				break;
			case 9107:
				// 9107 selects the Integer held by child 9103 and refreshes the script view.
				script.setSelected((Integer) scriptLink.value.getValue());
				Dialog.updateScript(script, reason);
				break;
		}
	}

	/**
	 * Handles stone slots (kind 89). A click applies its widget code to the stones in child 8901
	 * unless the Dispatcher blocks that code. Other events do nothing.
	 */
	private static void handleStoneSlotCommand(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ChildLink col;
		if (((col = reason.findChild(8901)) == null) || (col.value == null)) return;
		StoneSlots stones = (StoneSlots) col.value.getValue();
		Widget focusedWidget;
		if (code == 0/* 菜单命令 */) {
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			int option = focusedWidget.getCode();
			if (actor.isBlocked(option)) return;
			StoneSlots.apply(option, stones);
		}
	}

	/**
	 * Handles the owner dialog (kind 93). A click runs its widget code as a global command,
	 * targeting the entity in child 9301.
	 */
	private static void handleOwnerAction(Dialog reason, int code) {
		if (reason == null) return;
		ChildLink col;
		if (((col = reason.findChild(9301)) == null) || (col.value == null)) return;
		ArmyView entity = (ArmyView) col.value.getValue();
		if (entity == null) return;
		Widget focusedWidget;
		if (code == 0/* 菜单命令 */) {
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			int pressedCode = focusedWidget.getCode();
			ActionHandler2.handleCodeWithTarget(reason, pressedCode, entity);
		}
	}

	/**
	 * Handles game settings (kind 63) on a working copy, the Dispatcher's setting. Code 1 saves
	 * and closes, 0x77 (119) redraws the menu, and 0 either shows a help text or changes the
	 * working copy.
	 */
	private static void handleSettingsCommand(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		int state = actor.setting, option;
		ArmyView  player;
		ByteReader request;
		boolean newFlag, oldFlag;
		if (code == 1) {
			// player is always assigned by this first condition, even when a later one fails, so
			// the null test below sees the actor's value.
			if (((player = actor.getActor()) != null)
				&& (player.getOptions() != state)
				&& (Dialog.confirm("游戏设定", "您确定要这样设置吗?\n", 6) == Dialog.YES)
				&& Network.send(request = Network.settingRequest(state))) {
				// Bit 0x10000000 is compared before and after the options change, and the player
				// is refreshed only when that bit flips.
				newFlag = Util.hasBit(0x10000000, state);
				oldFlag = player.hasFlag(0x10000000);
				player.setOptions(state);
				SaveManager.syncMask();
				if (newFlag != oldFlag) {
					player.refresh();
				}
			}
			// Without a player, the settings go only to the local save, and only when they differ
			// from what is already saved.
			if ((player == null) && (SaveManager.getMask() != state)) {
				SaveManager.setMask(state);
				SaveManager.save();
			}
			// Code 1 does not return after consuming, but none of the checks below match it.
			reason.consume();
		}
		if (code == 0x77) {
			Dialog.refreshMenu(reason, false);
		} else if (code == 0x0/* 菜单命令 */) {
			Widget focusedWidget;
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			// 0x3b8 (952) shows the pet command help and 953 shows the display help. A tab (parent
			// code 240) redraws the menu. Any other option computes a new working setting from the
			// old one.
			if ((option = focusedWidget.getCode()) == 0x3b8) {
				Dialog.show(
					GameStrings.getText(15),
					"/cffff00宠物战斗指令/p\n开启: 手动下达宠物指令\n关闭: 宠物自动攻击",
					20, true);
			} else if (option == 953) {
				Dialog.show(GameStrings.getText(15),
					"/cffff00人名显示/p\n简单: 玩家名字默认显示\n详细: 玩家名字高亮显示/cff0000(影响流畅)/p\n关: 不显示玩家名字/c00ff00(流畅)/p"
							+ "\n/cffff00小地图/p\n简单: 不显示怪物\n关: 不显示小地图/c00ff00(流畅)/p"
							+ "\n/cffff00玩家显示/p\n简单: 只显示自己周围的玩家\n详细: 显示全部玩家/cff0000(影响流畅)/p"
							+ "\n 关: 不显示其它玩家/c00ff00(流畅)/p\n/cffff00地图资源/p\n默认: 豪华的地图表现"
							+ "\n简单: 简单的地图元素/c00ff00(省流量,流畅)/p\n 关: 不显示地图元素/c00ff00(省流量,流畅)/p"
							+ "\n/cffff00动画资源/p\n默认: 丰富的NPC,怪物动画\n简单: 节省版的动画/c00ff00(省流量,流畅)/p"
							+ "\n/cffff00角色形象/p\n默认: 丰富换装的形象\n简单: 小比例,简单动作的形象/c00ff00(省内存,流畅)/p"
							+ "\n/cffff00玩家数量/p\n全部: 地图玩家全加载\n50或20人: 加载地图不超过50或20个玩家(/c00ff00省流量/p,/cff0000但影响交互/p)"
							+ "\n人多并需要交互时,可以设置<全部>,其它时候推荐设置<50/20>人",
						20, true);
			} else if (focusedWidget.getParent().getCode() == 240)
				Dialog.refreshMenu (reason,true);
			else {
				actor.setting = Dialog.computeSetting(state, option);
				Dialog.refreshMenu(reason, false);
			}
		}
	}

	/**
	 * Handles the target dialog (kind 87). 119 resets the panel, and a click runs its code as a
	 * global command. Option 8703 pushes 1, then runs the code stored in child 8702's int[] at the
	 * child's index and closes. For codes {11003, 11008} and index 1, that is the team invite.
	 */
	private void handleTargetCommand(Dialog reason, int code) {
		if (code == 119)
			Dialog.setPanelState(reason, false, false);
		else if (code == 0/* 菜单命令 */) {
			Widget focusedWidget;
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			int option = focusedWidget.getCode();
			ChildLink slots;
			int[] codes;
			if ( option == 8703 ) {
				reason.pushCode ( (byte) 1 );
				if (((slots = reason.findChild(8702)) == null)
					|| (slots.value == null))
					return;
				if ((codes = (int[]) slots.getValue()) == null) return;
				handleCodeWithTarget ( reason, codes[slots.index], null);
				reason.consume();
				return;
			}
			handleCodeWithTarget(reason, option, null);
		}
	}

	/**
	 * Handles relations (kind 84). A click that the Dispatcher does not block becomes a player
	 * action on the entity in child 8403.
	 */
	private static void handleRelationAction(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ChildLink col;
		if (((col = reason.findChild(8403)) == null) || (col.value == null)) return;
		ArmyView entity = (ArmyView) col.value.getValue();
		Widget focusedWidget;
		if (code == 0/* 菜单命令 */) {
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			int option = focusedWidget.getCode();
			if (actor.isBlocked(option)) return;
			ActionHandler2.dispatchPlayerAction(reason, option, entity);
		}
	}

	/**
	 * 8402 opens the player menu of kind 13, 8405 opens the entity's panel through 11038, and 8406
	 * fills the Dispatcher's photo detail. Other codes do nothing.
	 */
	public static void dispatchPlayerAction(Dialog reason, int code,
			ArmyView entity) {
		if (reason == null) return;
		switch (code) {
			case 8402:
				PlayerInfo.showMenu(reason, entity, 13);
				break;
			case 8405:
				handleCodeWithTarget(reason, 11038, entity);
				break;
			case 8406:
				Photo.fillDetail(reason.getDispatcher());
				break;
		}
	}

	/**
	 * Handles comments (kind 83). Code 115 refreshes and passes 115 up to the parent. A click on
	 * 8302 shows the selected entity's comments under its name and level, and does nothing without
	 * a selection. Other clicks that are not blocked go to Photo.dispatch with the Dispatcher's
	 * position.
	 */
	private static void handleCommentAction(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = reason.getDispatcher();
		if (actor == null) return;
		if (code == 115) {
			actor.refresh();
			if (reason.getParent() != null) reason.getParent().sendAction(code);
			return;
		}
		ChildLink col;
		// an empty page (no row chosen) still pages
		if ((col = reason.findChild(8303)) == null)
			return;
		ArmyView entity = col.value == null ? null : (ArmyView) col.value.getValue();
		Widget focusedWidget;
		if (code == 0/* 菜单命令 */) {
			if ((focusedWidget = reason.getFocusedWidget()) == null) return;
			int option = focusedWidget.getCode();
			if (actor.isBlocked(option)) return;
			if (option == 8302)
				if (entity != null)
					Dialog.showChat(entity.getName() + "的评论", entity
							.getLevel());
				else;
			else
				Photo.dispatch(reason, option, actor.getX(), actor.getY());
		}
	}

    /**
     * Handles the album (kind 86) for the Dispatcher's target player. 115 and 50 refresh the
     * photos, 50 with true. Buttons 11245 and 8501 work even with no photo, but other clicks need
     * the photo selected in child 8602.
     */
    private static void routeAlbumCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        ArmyView armyView = dispatcher.getTarget();
        if (armyView == null) {
            return;
        }
        if (code == 115) {
            Dialog.refreshPhotos(dialog, false);
            return;
        }
        if (code == 50) {
            Dialog.refreshPhotos(dialog, true);
            return;
        }
        // one's own album takes a photo (11245) also while it holds none
        if (code == 0 && dialog.getFocusedWidget() != null && dialog.getFocusedWidget().getId() == 11245) {
            handleCodeWithTarget(dialog, 11245, armyView);
            return;
        }
        // the album's actions as a list (kind 85), on the same player and photo
        if (code == 0 && dialog.getFocusedWidget() != null && dialog.getFocusedWidget().getId() == 8501) {
            Dialog.openPhotoActions(dialog);
            return;
        }
        ChildLink root = dialog.findChild(8602);
        if (root == null) {
            return;
        }
        Widget photoSlot = root.selected;
        if (photoSlot == null) {
            return;
        }
        Photo photo = (Photo) photoSlot.getValue();
        if (photo == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            // A click on the selected photo reloads it, and the view refreshes only when
            // Photo.refresh returns true.
            if (clicked == photoSlot) {
                if (Photo.refresh(photo)) {
                    Dialog.refreshPhotos(dialog, false);
                }
                return;
            }
            int action = clicked.getId();
            if (action == 8608) {
                // step to the next entry, wrapping around at the end
                root.selectedIndex = root.selectedIndex < root.getCount() - 1 ? root.selectedIndex + 1 : 0;
                // For example, with 4 photos and index 3 the next index is 0, and that photo is
                // reloaded.
                root.select(root.selectedIndex);
                Photo p = (Photo) root.selected.getValue();
                if (Photo.refresh(p)) {
                    Dialog.refreshPhotos(dialog, false);
                }
                return;
            }
            // Other actions go to Photo.dispatchAction with the Dispatcher's photo and the target.
            Photo.dispatchAction(dialog, action, dispatcher.getPhoto(), armyView);
        }
    }

    /**
     * Handles the album's action list (kind 85). 11222 closes the list and opens the panel through
     * the global code. 8503 opens friends. Other actions close the list only when
     * Photo.dispatchAction returns true.
     */
    private static void routePhotoActionCommand(Dialog dialog, int code) {
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        Photo photo = dispatcher.getPhoto();
        ArmyView target = dispatcher.getTarget();
        ChildLink itemRoot = dialog.findChild(8502);
        if (itemRoot == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            switch (action) {
                case 11222:
                    dialog.consume();
                    handleCodeWithTarget(dialog, action, target);
                    return;
                case 8503:
                    // the album's player's friends (Photo.fetchFriends), over the album
                    dialog.consume();
                    Dialog.openFriends(target, dialog.getParent());
                    return;
                default:
                    if (Photo.dispatchAction(dialog, action, photo, target)) {
                        dialog.consume();
                    }
                    break;
            }
        }
    }

    /**
     * Handles the player search (kind 82), and nothing happens without a selected row in 8201.
     * Only clicks set an action, and common codes are handled by the Dispatcher first.
     */
    private static void routePlayerSearchCommand(Dialog dialog, int code) {
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        ChildLink root = dialog.findChild(8201);
        if (root == null || root.selected == null) {
            return;
        }
        PlayerInfo info = (PlayerInfo) root.selected.getValue();
        int action = -1;
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            action = clicked.getId();
            if (dispatcher.handleCommon(action)) {
                return;
            }
        }
        switch (action) {
            case 8202:
                PlayerInfo.close(info);
                Dialog.refreshInfo(dialog);
                break;
            case 8205:
                // 8205 toggles the Dispatcher's state between 1 and 2, and a state other than 1
                // becomes 1.
                dispatcher.state = dispatcher.state == 1 ? 2 : 1;
                dispatcher.refresh();
                return;
            default:
                break;
        }
    }

    /**
     * Handles list dialogs (kind 81) according to the mode. In mode 0 the rows are ServerEntry
     * objects, and a click opens a choice with text 146 when the entry has entries, plus text 4;
     * the choice returns to this instance with code 7. In mode 1 the rows are roster rows, and the
     * chosen one's roster is loaded into the same list.
     */
    private void routeListCommand(Dialog dialog, int code) {
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        byte targetType = dialog.getMode();
        ChildLink root = dialog.findChild(8102);
        if (root == null) {
            return;
        }
        Widget widget = root.selected;
        if (widget == null) {
            return;
        }
        Object target = widget.getValue();
        if (target == null) {
            return;
        }
        if (code == 0) {
            if (targetType == 0) {
                ServerEntry entry = (ServerEntry) target;
                Vector options = new Vector<>();
                if (entry.hasEntries()) {
                    options.addElement(GameStrings.getText(146));
                }
                options.addElement(GameStrings.getText(4));
                Dialog.create(entry.name, Util.toArray(options), target, this, (byte) 7, dialog);
                return;
            }
            if (targetType == 1) {
                Object[] rosterData = null;
                // An Integer row is an index, and -1 closes the list. A RosterEntry with status 1
                // only shows its title; any other entry loads by its id.
                if (target instanceof Integer) {
                    int index = ((Integer) target).intValue();
                    if (index == -1) {
                        dialog.consume();
                        return;
                    }
                    rosterData = RosterEntry.fetchRoster(index);
                } else if (target instanceof RosterEntry) {
                    RosterEntry entry2 = (RosterEntry) target;
                    if (entry2.status == 1) {
                        Dialog.showMessage(entry2.title);
                        rosterData = null;
                    } else {
                        rosterData = RosterEntry.fetchRoster(entry2.id);
                    }
                }
                if (rosterData == null) {
                    return;
                }
                // A roster result has three parts: the label Vector, the new Dispatcher state and
                // the data.
                Vector labels = (Vector) rosterData[0];
                dispatcher.state = (Integer) rosterData[1];
                dispatcher.data = rosterData[2];
                Dialog.setList(dialog, labels);
            }
        }
    }

    /**
     * Handles the effect list (kind 36), where 109 refreshes. A click needs the Affix selected in
     * 3601 and the Dispatcher's actor. 3610 removes the affix; after that the tip panel, the
     * container's first child, is hidden, and it is shown again for 3605 and 3615.
     */
    private static void routeEffectCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        if (code == 109) {
            Dialog.refreshEffects(dialog, false);
            return;
        }
        ChildLink root = dialog.findChild(3601);
        if (root == null) {
            return;
        }
        SelectableItem selector = (SelectableItem) root.selected;
        if (selector == null) {
            return;
        }
        Affix affix = (Affix) selector.getValue();
        if (affix == null) {
            return;
        }
        Comment owner = dispatcher.getActor();
        if (owner == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            if (action == 3610) {
                ItemActions.removeAffix(dialog, owner, affix, true);
            }
            TipPanel panel = (TipPanel) dialog.getContainer().getChild(0);
            if (panel == null) {
                return;
            }
            panel.setHeight(0);
            if (action == 3605 || action == 3615) {
                // items in the upper half get their tip shown below them
                boolean inRange = selector.getY() < Game.centerY;
                // With centerY 160, an item at y 50 with height 20 gets its tip at y 70, below it.
                // An item at y 200 gets its tip at y 200 with the flag false.
                String description = affix.describe(true, panel.getWidth());
                panel.show(description, Game.leftX + 30, selector.getY() + (inRange ? selector.getHeight() : 0), inRange, 2);
                panel.setHeight(TipPanel.measureHeight(description));
            }
        }
    }

    /**
     * Handles the contacts (kind 60). 141 clears, and 120 marks the selected contact with flag 64
     * except on the tab named by text 145. Clicks on tabs, scroll buttons, add-friend and search
     * work before the code needs a contact selected in 6001.
     */
    private static void routeContactCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        byte mode = dialog.getMode();
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        if (code == 141) {
            dispatcher.clear();
            return;
        }
        ChildLink tabs = dialog.findChild(240);
        if (tabs == null) {
            return;
        }
        String tabName = ((TextLabel) tabs.selected).getText();
        if (tabName == null) {
            return;
        }
        ChildLink list = dialog.findChild(6001);
        if (list == null) {
            return;
        }
        ArmyView contact = (ArmyView) list.selected.getValue();
        boolean isSpecialTab = tabName.equals(GameStrings.getText(145));
        if (code == 120) {
            if (contact != null && !isSpecialTab) {
                contact.setFlag(true, 64);
                dispatcher.refresh();
            }
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            int parentId = 0;
            if (clicked.getParent() != null) {
                parentId = clicked.getParent().getId();
            }
            if (dispatcher.handleCommon(action)) {
                return;
            }
            if (action == 905) {
                tabs.scrollUp(true);
                Dialog.reloadList(dialog);
                return;
            }
            if (action == 906) {
                tabs.scrollDown(true);
                Dialog.reloadList(dialog);
                return;
            }
            if (parentId == 240) {
                Dialog.reloadList(dialog);
                return;
            }
            if (action == 6005) {
                GameState.addFriend(dialog);
                return;
            }
            // 6006, beside adding a friend: the player search (kind 82)
            if (action == 6006) {
                Dialog.openSearch(dialog);
                return;
            }
            if (contact == null) {
                return;
            }
            if (action == 6003) {
                // Details need the contact to be online (flag 1), except on the tab named by text
                // 145.
                if (!contact.hasFlag(1) && !isSpecialTab) {
                    Dialog.showMessage("请等玩家上线之后才能查看！");
                    return;
                }
                PlayerInfo info = new PlayerInfo();
                if (PlayerInfo.loadPlayerDetail(contact, info)) {
                    Dialog.showPlayerInfo(info, PlayerInfo.getMenuKind(dialog));
                }
                return;
            }
            if (action == 6004) {
                handleCodeWithTarget(dialog, 11000, contact);
                return;
            }
            // A click on a contact row opens the player menu in mode 0. In mode 1 the contact
            // becomes the whisper target of the parent dialog's input, with input mode 2.
            if (parentId == 6001) {
                if (mode == 0) {
                    PlayerInfo.showMenu(dialog, contact, PlayerInfo.getMenuKind(dialog));
                    return;
                }
                if (mode == 1) {
                    // pick the contact as the target of the parent dialog's input
                    dialog.consume();
                    Dialog parent = dialog.getParent();
                    if (parent == null || parent.getOwner() == null) {
                        return;
                    }
                    ChatInput input = parent.getDispatcher().getInput();
                    input.setTarget(contact.getName());
                    input.mode = 2;
                    Dialog.refreshInput(parent);
                }
                return;
            }
        }
    }

    private static void routeSkillCommand(Dialog dialog, int code) {
        // A row of a skill shop (Dialog.showSkillShop: its Affix) does what a slot's row does: the
        // skill of it the player owns is upgraded. There is no request to learn a new one.
        Widget chosen = code == 0 ? dialog.getFocusedWidget() : null;
        if (chosen != null && chosen.getValue() instanceof Affix && dialog.getOwner() instanceof Comment) {
            Comment owner = (Comment) dialog.getOwner();
            for (int slot = 0; owner.skills != null && slot <= owner.skills.lastIndex; slot++) {
                Equipment owned = owner.skills.getItem(slot);
                if (owned != null && owned.itemId == ((Affix) chosen.getValue()).id && owned.isUpgradable()) {
                    PlayerInfo.upgrade(owner, owned, dialog);
                    return;
                }
            }
            return;
        }
        // Otherwise child 30 lists the skill slots, and ids 0 to 29 are slot rows. A row click
        // upgrades the selected skill when it can be upgraded, and refreshes otherwise.
        ChildLink root = dialog.findChild(30);
        if (root == null || root.selected == null) {
            return;
        }
        Equipment selectedSkill = (Equipment) root.selected.getValue();
        Comment player = (Comment) dialog.getOwner();
        if (player == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            if (clicked.getId() >= 0 && clicked.getId() < 30) {
                if (selectedSkill != null && selectedSkill.isUpgradable()) {
                    PlayerInfo.upgrade(player, selectedSkill, dialog);
                    return;
                }
                Dialog.refreshSkills(dialog);
                return;
            }
            root = clicked.getParent();
            if (root == null) {
                return;
            }
            // A row of list 7210 holds an Integer command, which runs as a global code with the
            // owner as target.
            if (root.getId() == 7210) {
                handleCodeWithTarget(dialog, ((Integer) root.selected.getValue()).intValue(), (Comment) dialog.getOwner());
            }
        }
    }

    /**
     * Handles the team screen (kind 73). 116, which is posted after team changes, refreshes the
     * page. A click goes first to common handling, then to button 7301, the tab bar 240, the
     * member list 7302 or the command list 30008.
     */
    private void routeTeamCommand(Dialog dialog, int code) {
        if (code == 116) {
            Dialog.refreshPage(dialog);
            return;
        }
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        ChildLink listRoot = dialog.findChild(7302);
        if (listRoot == null) {
            return;
        }
        Widget indicator = listRoot.getChild(listRoot.selectedIndex);
        ArmyView selected = (ArmyView) indicator.getValue();
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            if (dispatcher.handleCommon(action)) {
                return;
            }
            if (action == 7301) {
                // Button 7301's label decides the action: text 19 disbands (11012), text 17 leaves
                // (11013), and any other text opens a weekday filter that returns with code 15.
                // The filter's first row reads 'all' and the others show day names, each keyed by
                // its index.
                String label = ((TextLabel) clicked).getText();
                if (label.equals(GameStrings.getText(19))) {
                    handleCodeWithTarget(dialog, 11012, GameState.currentPlayer);
                    return;
                }
                if (label.equals(GameStrings.getText(17))) {
                    handleCodeWithTarget(dialog, 11013, GameState.currentPlayer);
                    return;
                }
                Vector filters = new Vector<>();
                Vector weekdays = new Vector<>();
                for (int i = 0; i < Formatter.dayNames.length; ++i) {
                    filters.addElement(new Integer(i));
                    if (i == 0) {
                        weekdays.addElement("所有");
                    } else {
                        weekdays.addElement(Formatter.dayName(i));
                    }
                }
                Dialog.showList(Util.toArray(weekdays), filters, -1, this, (byte) 15, dialog);
                return;
            }
            ChildLink secondary = clicked.getParent();
            if (secondary == null) {
                return;
            }
            int parentListId = secondary.getId();
            if (parentListId == 240) {
                Dialog.refreshPage(dialog);
                return;
            }
            if (parentListId == 7302) {
                // In the member list, 7304 shows the member's details, and any other widget opens
                // the player menu of kind 0.
                if (action == 7304) {
                    PlayerInfo info = new PlayerInfo();
                    if (PlayerInfo.loadPlayerDetail(selected, info)) {
                        Dialog.showPlayerInfo(info, 0);
                    }
                    return;
                }
                PlayerInfo.showMenu(dialog, selected, 0);
                return;
            }
            if (parentListId == 30008) {
                handleCodeWithTarget(dialog, action, selected);
            }
        }
    }

    /**
     * Handles the market (kind 68), where 113 refreshes. Every later path needs the selected label
     * of tab bar 240, whose text is passed on as the tab name. A click is handled by widget id;
     * the other codes 19, 108, 17 and 16 are handled after the switch.
     */
    private void routeMarketCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        if (code == 113) {
            dispatcher.refresh();
            return;
        }
        ChildLink selector = dialog.findChild(240);
        if (selector == null) {
            return;
        }
        Widget labelWidget = selector.selected;
        if (labelWidget == null) {
            return;
        }
        String action = ((TextLabel) labelWidget).getText();
        if (action == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int type = clicked.getId();
            switch (type) {
                case 6802:
                    // In mode 2, 6802 asks for an item name to search for. An empty entry keeps
                    // the placeholder label and leaves an empty value. In other modes, 6802 edits
                    // the title.
                    if (dialog.getMode() == 2) {
                        // the market: the name 查找 searches for is typed in
                        ByteReader input = Camera.dispatch(Camera.create("\u7269\u54c1\u540d\u79f0", (String) clicked.getValue()));
                        if (input != null) {
                            String name = input.readString().trim();
                            clicked.setValue(name);
                            ((TextLabel) clicked).setText(name.length() > 0 ? name : "\u7269\u54c1\u540d\u79f0");
                        }
                        return;
                    }
                    ItemActions.editTitle(dialog);
                    return;
                case 6803:
                    loadGoodsList(dialog, action);
                    return;
                case 6804:
                case 6806:
                    if (dialog.getMode() == 2) {
                        // the market's filter or sort: the choice (kind 13 or 14) is kept in the widget for 查找
                        String[] names = type == 6804 ? Formatter.marketFilters : Formatter.marketSorts;
                        Vector values = new Vector();
                        // Each row's value is its index, as a Byte.
                        for (int i = 0; i < names.length; i++) {
                            values.addElement(new Byte((byte) i));
                        }
                        Dialog.showList(names, values, -1, this, (byte) (type == 6804 ? 13 : 14), dialog);
                    }
                    return;
                case 6805:
                    GameState.startStall(dialog);
                    return;
                case 6807:
                    ItemActions.closeStall(dialog);
                    return;
                default:
                    ChildLink secondary = clicked.getParent();
                    if (secondary != null) {
                        int parentListId = secondary.getId();
                        if (parentListId == 240) {
                            // A tab click loads the stall list: text 113 fetches listings, text
                            // 115 fetches buy orders, and any other tab stores an empty Vector.
                            Vector items = new Vector<>();
                            if (((TextLabel) secondary.selected).getText().equals(GameStrings.getText(113))) {
                                items = Goods.fetchListings();
                            }
                            if (((TextLabel) secondary.selected).getText().equals(GameStrings.getText(115))) {
                                items = Goods.fetchBuyOrders();
                            }
                            if (items == null) {
                                return;
                            }
                            GameState.stallItems = items;
                            Dialog.refreshStall(dialog);
                            return;
                        }
                        if (parentListId == 6801) {
                            loadGoodsList(dialog, action);
                            return;
                        }
                        if (parentListId == 6818) {
                            dispatcher.setEquipment(null);
                            loadGoodsList(dialog, action);
                            return;
                        }
                        if (parentListId == 6825) {
                            Dialog.refreshGoods(dialog, false);
                            return;
                        }
                        if (parentListId == 6826) {
                            ChildLink actionLink;
                            TextLabel actionLabel;
                            String actionText;
                            ChildLink goodsLink;
                            // Row actions on 6826 need a goods row selected in 6825. Text 123
                            // lowers the stock and text 124 withdraws the listing, and the stall
                            // refreshes only on success.
                            if ((actionLink = dialog.findChild(6826)) != null
                                    && (actionLabel = (TextLabel) actionLink.selected) != null
                                    && (actionText = actionLabel.getText()) != null
                                    && (goodsLink = dialog.findChild(6825)) != null) {
                                Goods item = (Goods) goodsLink.selected.getValue();
                                if (item == null) {
                                    Dialog.showMessage("没有选中物品");
                                    return;
                                }
                                if (actionText.equals(GameStrings.getText(123))) {
                                    if (Goods.reduceStock(item)) {
                                        Dialog.refreshStall(dialog);
                                        return;
                                    }
                                } else if (actionText.equals(GameStrings.getText(124)) && Goods.withdrawListing(item)) {
                                    Dialog.refreshStall(dialog);
                                }
                            }
                            return;
                        }
                    }
                    // Other clicks are routed by the slots the container holds. A trade slot (6812
                    // or 6827) goes to handleInteraction; otherwise the stall slot 44 goes to
                    // handleItemCommand.
                    SelectableItem equipSlot = (SelectableItem) dialog.findWidget(6812);
                    SelectableItem goodsSlot = (SelectableItem) dialog.findWidget(6827);
                    if (dialog.getContainer().children.contains(equipSlot) || dialog.getContainer().children.contains(goodsSlot)) {
                        handleInteraction(dialog, code);
                        return;
                    }
                    SelectableItem stallSlot = (SelectableItem) dialog.findWidget(44);
                    if (dialog.getContainer().children.contains(stallSlot)) {
                        handleItemCommand(dialog, code);
                    }
                    return;
            }
        }
        // Only non-zero codes get here, because every code 0 path above returns; codes 19, 108, 17
        // and 16 still need the tab bar lookup at 468 to succeed first. 108 follows a buy or a sale.
        if (code == 19 || code == 108) {
            handleInteraction(dialog, code);
            return;
        }
        if (code == 17) {
            handleItemCommand(dialog, code);
            return;
        }
        if (code == 16) {
            updateTitle(dialog);
        }
    }

    /**
     * Reads a title string from the reply to request 17 and puts it on widget 6802. It then
     * refreshes the stall view for kind 68 or the stall info for kind 150. A null reply changes
     * nothing.
     */
    public static void updateTitle(Dialog dialog) {
        ByteReader reader = Camera.request(17);
        if (reader == null) {
            return;
        }
        String info = reader.readString();
        Widget status = dialog.findWidget(6802);
        if (status != null) {
            ((TextLabel) status).setText(info);
        }
        if (dialog.kind() == 68) {
            Dialog.refreshStallView(dialog, false);
        } else if (dialog.kind() == 150) {
            Dialog.refreshStallInfo(dialog);
        }
    }

    /**
     * Rebuilds the market's goods list for a tab name. The tab named by text 115 copies widgets
     * from a kind 71 template and other tabs from kind 69, skipping tab bar 240 so the dialog
     * keeps its own. Scroller 4212 then sets the row count, and the tab text sets the Dispatcher's
     * kind, state and flags 2 and 4.
     */
    private static void loadGoodsList(Dialog dialog, String mode) {
        if (dialog == null) {
            return;
        }
        if (mode == null) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) {
            return;
        }
        Dialog source;
        if (mode.equals(GameStrings.getText(115))) {
            source = Dialog.create(71);
        } else {
            source = Dialog.create(69);
        }
        // copy every widget of the template except the tab bar
        Enumeration ids = source.getWidgets().keys();
        while (ids.hasMoreElements()) {
            Integer key = (Integer) ids.nextElement();
            if (key.intValue() == 240) {
                continue;
            }
            dialog.addWidget((Widget) source.getWidgets().get(key));
        }
        ChildLink itemScroller = dialog.findChild(4212);
        if (itemScroller == null) {
            return;
        }
        dispatcher.setCount(itemScroller.getCount());
        // Tab 62 saves the dialog's state as data. Tab 114 takes its target from the Byte selected
        // in 6818. Tab 115 fetches the stall items for that target and sets flag 2.
        if (mode.equals(GameStrings.getText(62))) {
            dispatcher.data = Goods.saveState(dialog);
            dispatcher.kind = 62;
            dispatcher.setFlag(false, 2);
            dispatcher.setFlag(false, 4);
        } else if (mode.equals(GameStrings.getText(114))) {
            ChildLink targetLink = dialog.findChild(6818);
            if (targetLink == null) {
                return;
            }
            dispatcher.state = ((Byte) targetLink.selected.getValue()).byteValue();
            dispatcher.kind = 114;
            dispatcher.setFlag(false, 2);
            dispatcher.setFlag(false, 4);
        } else if (mode.equals(GameStrings.getText(115))) {
            ChildLink targetLink = dialog.findChild(6818);
            if (targetLink == null) {
                return;
            }
            byte recipientId = ((Byte) targetLink.selected.getValue()).byteValue();
            Object[] data = Goods.fetchStallItems(recipientId);
            dispatcher.setItems((Vector) data[0]);
            dispatcher.setFlag(true, 2);
            dispatcher.setFlag(false, 4);
        }
        dispatcher.refresh();
        // The title is text 120 for tab 115 and text 119 for every other tab.
        if (mode.equals(GameStrings.getText(115))) {
            Dialog.setTitle(dialog, GameStrings.getText(120));
        } else {
            Dialog.setTitle(dialog, GameStrings.getText(119));
        }
    }

    /**
     * Handles chat options (kind 66). A click on header 4 flips its check and the option flag of
     * the row selected in child 1. Code 1 sends the options, saves them and closes.
     */
    private static void toggleOption(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Comment player = GameState.currentPlayer;
        if (player == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            if (clicked.getId() != 4) {
                return;
            }
            ChildLink toggleLink = dialog.findChild(1);
            if (toggleLink == null) {
                return;
            }
            TextLabel header = (TextLabel) clicked;
            header.setChecked(!header.isChecked());
            int settingIndex = toggleLink.selectedIndex;
            // The selected row indexes GameStrings.chatOptionFlags to find the option flag, so selectedIndex
            // must lie within that array.
            int flagIndex = GameStrings.chatOptionFlags[settingIndex];
            // For example, with row 2 selected the flag is GameStrings.chatOptionFlags[2], which
            // is set when clear and cleared when set.
            if (player.hasOption(flagIndex)) {
                player.clearOption(flagIndex);
            } else {
                player.setOption(flagIndex);
            }
            Dialog.refreshSettings(dialog, player);
        } else if (code == 1) {
            ByteReader info = Network.encodeOptions(player.getOptions());
            Network.send(info);
            // saved, as the game settings' 确定 saves them: a new login's role plays with them (GameState.createPlayer)
            SaveManager.syncMask();
            dialog.consume();
        }
    }

    /**
     * Handles the chat screen (kind 64), which needs its line list, child 5. Buttons 2, 3 and 4
     * run 11219, 11242 and 11241. Buttons 9, 905 and 906 refresh or scroll the lines.
     */
    private static void routeChatCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        ChildLink menuRoot = dialog.findChild(5);
        if (menuRoot == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            switch (action) {
                case 2:
                    handleCodeWithTarget(null, 11219, null);
                    return;
                case 3:
                    handleCodeWithTarget(null, 11242, null);
                    return;
                case 4:
                    handleCodeWithTarget(dialog, 11241, null);
                    return;
                case 8:
                    // A line (widget 8) is remembered on the Dispatcher. It opens a player menu of
                    // kind 1 for its sender, built from the sender's id and name, with the line's
                    // text.
                    ChatMessage message = (ChatMessage) clicked.getValue();
                    if (message == null) {
                        return;
                    }
                    if (dispatcher != null) {
                        dispatcher.setMessage(message);
                    }
                    PlayerInfo.showMenu(dialog, new ArmyView(message.getSenderId(), message.getSender()), 1, message.getText());
                    break;
                case 9:
                    Dialog.refreshMessages(dialog, -1);
                    return;
                case 905:
                    menuRoot.scrollUp(true);
                    Dialog.refreshMessages(dialog, -1);
                    return;
                case 906:
                    menuRoot.scrollDown(true);
                    Dialog.refreshMessages(dialog, -1);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the pet page (kind 61) for the Hireling or Pet selected in 6101. 112 selects it on
     * the Dispatcher and 107 refreshes, and handlePetAction posts both. A click on a text label
     * that is neither a tab nor a row runs the pet action for its id.
     */
    private static void routePetPageCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        ChildLink link = dialog.findChild(6101);
        if (link == null || link.selected == null) {
            return;
        }
        Object param = link.selected.getValue();
        if (code == 112) {
            dispatcher.select(param);
            return;
        }
        if (code == 107) {
            dispatcher.refresh();
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            if (dispatcher.handleCommon(action)) {
                return;
            }
            Widget parent = clicked.getParent();
            if (parent != null && parent.getId() == 240) {
                Dialog.returnToMain(dialog);
                return;
            }
            // a row chosen: the page's text follows it
            if (parent == link) {
                dispatcher.refresh();
                return;
            }
            if (!(clicked instanceof TextLabel)) {
                return;
            }
            handlePetAction(param, dialog, action);
        }
    }

    // ------------------------------------------------------------------
    // Pet actions
    // ------------------------------------------------------------------

    public static boolean handlePetAction(Object target, Dialog dialog,
            int code) {
        // Runs a pet or hireling action and returns true when it succeeded, and also after 11133
        // opens a detail dialog. 998 closes the dialog through action 1. After a hire or release
        // succeeds, the target gets flag 0x40, and 112 is posted before 107, so the page reselects
        // and then refreshes.
        if (target == null) {
            return false;
        }
        Hireling mount = null;
        Pet pet = null;
        if (target instanceof Hireling) {
            mount = (Hireling) target;
        }
        else if (target instanceof Pet) {
            pet = (Pet) target;
        }
        boolean actionSucceeded = false;
        boolean updateState = false;

        if (code == 998) {
            if (dialog != null) {
                dialog.sendAction(1);
            }
        }
        else if (code == 11131) {
            // 11131 and 11132 put the target to work or to rest: a hireling through changeHireling
            // with 2 or 1, and a pet by equipping or unequipping its dataRecord.
            if (mount != null) {
                actionSucceeded = Hireling.changeHireling(mount, (byte) 2);
            }
            else if (pet != null) {
                actionSucceeded = GameState.equipItemInto(
                        GameState.currentPlayer, pet.dataRecord, 1, pet);
            }
        }
        else if (code == 11132) {
            if (mount != null) {
                actionSucceeded = Hireling.changeHireling(mount, (byte) 1);
            }
            else if (pet != null) {
                actionSucceeded = GameState.unequipItemTo(
                        GameState.currentPlayer, pet.dataRecord, pet);
            }
        }
        else if (code == 11133) {
            if (mount != null) {
                // 11133 refreshes the hireling with the player's id, passing true only in dialog
                // mode 0, and shows it in that same mode. A pet is loaded and then shown. A failed
                // load falls through to the end and returns false.
                if (Hireling.refreshHireling(mount, GameState.getPlayerId(),
                        dialog.getMode() == 0)) {
                    Dialog.showHirelingDialog(mount, dialog.getMode(), dialog);
                    return true;
                }
            }
            else if (pet != null) {
                if (Pet.tryLoad(pet)) {
                    Dialog.showPet(pet, dialog);
                    return true;
                }
            }
        }
        else if (code == 11136) {
            if (mount != null) {
                actionSucceeded = Hireling.hire(mount, dialog);
                updateState = actionSucceeded;
            }
        }
        else if (code == 11134) {
            if (mount != null) {
                // Releasing a hireling sends the request by type id. Once the request is sent, the
                // matching entry is removed from the current player's list. Releasing a pet
                // discards its dataRecord.
                if (!Network.send(Network.buildReleaseRequest(mount.typeId))) {
                    actionSucceeded = false;
                }
                else {
                    ArmyView army = GameState.currentPlayer;
                    if (army == null) {
                        actionSucceeded = false;
                    }
                    else {
                        // Drop the released entry from the player's list
                        ArmyView entry = army.find(mount.typeId);
                        if (entry != null) {
                            army.remove(entry);
                        }
                        actionSucceeded = true;
                    }
                }
            }
            else if (pet != null) {
                actionSucceeded = GameState.discardItem(
                        GameState.currentPlayer, pet.dataRecord);
            }
            updateState = actionSucceeded;
        }
        else if (code == 11135) {
            if (pet != null) {
                Dialog.showItemMenu(GameState.currentPlayer,
                        (byte) 1, pet.dataRecord, pet, dialog);
            }
        }
        else if (code == 11130) {
            if (pet != null) {
                actionSucceeded = Pet.tryRename(pet);
            }
        }
        else if (code == 11263) {
            // Show pet info
            if (pet != null) {
                // The info text quotes the pet's growth and happiness values.
                Dialog.show("宠物说明",
                        "宠物当前成长经验为 " + pet.growth + " 点。" + "\n"
                        + "宠物当前成长等级为 " + pet.happiness + " 级。" + "\n"
                        + "成长等级提升会自动增强宠物属性。" + "\n"
                        + "成长影响宠物的成长经验值，每次升级可随机获得1~3点经验值；"
                        + "领悟影响宠物领悟天赋技能的几率，天赋技能无法通过技能所获得。"
                );
            }
        }

        if (updateState) {
            ((ArmyView) target).setFlag(true, 0x40);
            if (dialog != null) {
                dialog.sendAction(112);
            }
        }
        if (actionSucceeded && dialog != null) {
            dialog.sendAction(107);
        }
        return actionSucceeded;
    }

    /**
     * Handles reading a mail (kind 55). A click on 5508 acts on the attachment of its row with
     * code 0x38e (910), and 5502 runs 11083. After that switch, any widget whose parent is list
     * 5511 runs the Integer held by that list's target label.
     */
    private static void handleMailRead(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }
        MailMessage mail = player.getMailBox();
        if (mail == null) {
            return;
        }

        if (code == 0) {
            Widget panel = dialog.getFocusedWidget();
            if (panel == null) {
                return;
            }
            switch (panel.getId()) {
            case 5508: {
                SelectableItem indicator
                        = (SelectableItem) panel.getParent();
                if (indicator == null || indicator.getValue() == null) {
                    return;
                }
                Equipment attachedItem
                        = (Equipment) indicator.getValue();
                MailMessage.handleAction(dialog, mail, attachedItem, 0x38e);
                break;
            }
            case 5502: {
                MailMessage.handleAction(dialog, mail, null, 11083);
                break;
            }
            }

            Widget child = panel.getParent();
            if (child != null && (child instanceof ChildLink)) {
                if (child.getId() == 5511) {
                    ChildLink owner = (ChildLink) child;
                    TextLabel rowLabel = (TextLabel) owner.target;
                    if (rowLabel == null)
                        return;
                    int rowCode = ((Integer) rowLabel.getValue()).intValue();
                    MailMessage.handleAction(dialog, mail, null, rowCode);
                }
            }
        }
    }

    /**
     * Handles writing a mail (kind 43). Codes 1 and 14 reset the session and close. Code 117
     * attaches the item left pending by the item picker. Code 0 edits the field of the clicked
     * widget.
     */
    private static void handleMailWrite(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }
        MailMessage mail = player.getMailBox();
        if (mail == null) {
            return;
        }

        if (code == 1 || code == 14) {
            SessionState.reset(GameState.currentPlayer, 1);
            dialog.consume();
            return;
        }

        if (code == 117) {
            Equipment itemId = player.getPendingItem();
            if (itemId == null) {
                return;
            }
            // The pending item is cleared before it is attached, so each posted 117 attaches it
            // only once. An item that is already attached is put back in its slot.
            player.setPendingItem(null);

            int existing;
            if ((existing = mail.indexOfAttachment(itemId)) >= 0) {
                mail.attachAt(itemId, existing);
                Dialog.refreshPanel(dialog);
                return;
            }

            boolean ok;
            int panelCode = dialog.getFocusedWidget().getId();
            // From the attach button (15), the first free slot of the three is used, and the array
            // is created on first use. With [A, null, null] the item goes to slot 1; with all
            // three full nothing is attached.
            if (panelCode == 15) {
                // Put the item into the first free attachment slot
                ok = false;
                if (mail.attachments == null) {
                    mail.attachments = new Equipment[3];
                }
                for (int slot = 0; slot < mail.attachments.length; slot++) {
                    if (mail.attachments[slot] == null) {
                        mail.attachments[slot] = itemId;
                        ok = true;
                        break;
                    }
                }
            }
            else {
                ChildLink link = dialog.findChild(1);
                // The slot index is the row chosen in child 1, and attachAt decides whether it
                // accepts it.
                ok = mail.attachAt(itemId, link.index);
            }

            if (ok) {
                Dialog.refreshPanel(dialog);
            }
        }

        else if (code == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) {
                return;
            }
            int id = widget.getId();

            switch (id) {
            case 2:
            case 3: {
                // Each form edits two values at once: 2 and 3 edit the postage, and 7 and 8 the
                // money sent. A closed form leaves them unchanged.
                DataStream formInput
                        = Camera.dispatch(Camera.postageForm(mail.goldFee, mail.copperFee));
                if (formInput != null) {
                    mail.goldFee = formInput.readInt();
                    mail.copperFee = formInput.readInt();
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 4:
                Dialog.openMailPicker((byte) 1, dialog);
                break;
            case 5: {
                // 5 edits the recipient's name and the send mode, and 6 clears the name.
                DataStream formInput = Camera.dispatch(Camera.recipientForm(
                        mail.getPlayerName(),
                        mail.sendMode));
                if (formInput != null) {
                    mail.setPlayerName(formInput.readString());
                    mail.sendMode = (byte) formInput.readInt();
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 7:
            case 8: {
                DataStream formInput
                        = Camera.dispatch(Camera.moneyForm(mail.goldAmount, mail.copperAmount));
                if (formInput != null) {
                    mail.goldAmount = formInput.readInt();
                    mail.copperAmount = formInput.readInt();
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 6:
                mail.setPlayerName("");
                Dialog.refreshPanel(dialog);
                break;
            case 9: {
                DataStream formInput = Camera.dispatch(
                        Camera.mailTextForm(mail.getContent()));
                if (formInput != null) {
                    mail.setContent(formInput.readString());
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 11:
            case 15:
                Dialog.openEquipList((byte) 0, dialog, mail.attachments);
                break;
            case 14: {
                // 14 detaches the item of the row selected in child 1 when that item is attached.
                ChildLink attachmentList = dialog.findChild(1);
                Equipment curItem
                        = (Equipment) attachmentList.target.getValue();
                int existing = mail.indexOfAttachment(curItem);
                if (existing >= 0) {
                    mail.attachAt(null, existing);
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 10: {
                MailMessage.handleAction(dialog, mail, null, 11085);
                break;
            }
            }
        }
    }

    // ------------------------------------------------------------------
    // Mail menu actions
    // ------------------------------------------------------------------

    private static void handleMailAction(Dialog dialog, int code) {
        // Handles the mail list (kind 44). 111 resets the mail state, and 1 tells the parent with
        // 50 and closes. A click acts on the mail shown in child 2 unless the Dispatcher blocks
        // the id: 15 loads a page for the current filter, and 10 opens the mail.
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }
        MailMessage mailBox = player.getMailBox();

        if (code == 111) {
            player.resetMail();
        }
        else if (code == 1) {
            Dialog parent = dialog.getParent();
            if (parent != null) {
                parent.sendAction(50);
            }
            dialog.consume();
        }
        else {
            ChildLink displayLink = dialog.findChild(2);
            if (displayLink == null) {
                return;
            }
            Object displayInfo = displayLink.target.getValue();

            if (code == 0) {
                Widget widget = dialog.getFocusedWidget();
                if (widget == null) {
                    return;
                }
                int id = widget.getId();

                if (player.isBlocked(id)) {
                    return;
                }

                boolean actionSuccess = false;
                switch (id) {
                case 15:
                    MailMessage.extractPage(player.getItems(),
                            player.mailFilter);
                    break;
                case 10: {
                    boolean requiresEvent = false;
                    MailMessage msgItem = (MailMessage) displayInfo;
                    // only a mail still unread leaves its category's counter
                    boolean unread = msgItem != null && msgItem.isUnread();
                    if (msgItem == null) {
                        actionSuccess = false;
                    }
                    else if (msgItem.hasState(1)) {
                        Dialog.showMessage("邮件不存在！");
                        actionSuccess = false;
                    }
                    else {
                        // The detail is requested and read back. A mail flagged 0x08 is claimed
                        // and any other mail is shown, and every kind 44 dialog is then told 111.
                        DataStream detailRequest = Network.fetchMailDetail(msgItem.mailId);
                        if (!Network.send(detailRequest)) {
                            actionSuccess = false;
                        }
                        else {
                            DataStream detailReply = Network.receive();
                            if (detailReply == null) {
                                actionSuccess = false;
                            }
                            else {
                                requiresEvent = msgItem.hasFlag(0x08);
                                MailMessage.readDetail(detailReply, msgItem);
                                msgItem.markAsRead();
                                if (requiresEvent) {
                                    Item.claimMail(msgItem);
                                }
                                else {
                                    Dialog.showMail(msgItem);
                                }
                                Dialog.notifyRefresh(44, 111);
                                actionSuccess = true;
                            }
                        }
                    }

                    // Decrease the counter of the current mail category
                    if (actionSuccess && unread && mailBox != null) {
                        // These filter values are the ones handleMailBoxCommand passes to
                        // Dialog.openMailList: 32, 8, 4, 0x12 (18) and 0xc0 (192). The sent list
                        // (0x01) has no counter, so opening mail there changes nothing.
                        int curList = player.mailFilter;
                        // For example, reading an unread mail in the task reward list (filter 8)
                        // lowers counters[1] by one.
                        switch (curList) {
                        case 32:
                            mailBox.counters[0]--;
                            break;
                        case 8:
                            mailBox.counters[1]--;
                            break;
                        case 4:
                            mailBox.counters[2]--;
                            break;
                        case 18:
                            mailBox.counters[3]--;
                            break;
                        case 192:
                            mailBox.counters[4]--;
                            break;
                        }
                    }
                    break;
                }
                }
            }
        }
    }

    /**
     * Handles the mailbox menu (kind 42). 50 closes the panel. A click on 11271 to 11278 composes
     * a mail, sends a service mail, or opens a list with its filter and title.
     */
    private static void handleMailBoxCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }
        MailMessage mailBox = player.getMailBox();
        if (mailBox == null) {
            return;
        }

        if (code == 50) {
            Dialog.closeMailPanel(dialog);
            return;
        }
        if (code != 0) {
            return;
        }

        Widget widget = dialog.getFocusedWidget();
        if (widget == null) {
            return;
        }

        switch (widget.getId()) {
        case 11271:
            Dialog.openMailCompose(null, (byte) -1);
            break;

        case 11272: {
            String content;
            // The service form returns a recipient id and then the content. The success message
            // shows once the request is sent.
            DataStream rsp = Camera.dispatch(Camera.serviceMailForm());
            if (rsp == null) {
                break;
            }
            int recipientId = rsp.readInt();
            content = rsp.readString();
            if (Network.send(Network.buildSendRequest(recipientId, content))) {
                Dialog.showMessage("客服邮件发送成功!");
            }
            break;
        }

        case 11273:
            Dialog.openMailList((byte) 0, 32, "玩家邮件", dialog);
            break;

        case 11274:
            Dialog.openMailList((byte) 0, 8, "任务奖励", dialog);
            break;

        case 11275:
            Dialog.openMailList((byte) 0, 4, "充值邮件", dialog);
            break;

        case 11276:
            Dialog.openMailList((byte) 0, 0x12, "客服/系统邮件", dialog);
            break;

        case 11277:
            Dialog.openMailList((byte) 0, 0x01, "已发邮件", dialog);
            break;

        case 11278:
            Dialog.openMailList((byte) 0, 0xc0, "退回/回执邮件", dialog);
            break;
        }
    }

    // ------------------------------------------------------------------
    // Menu and dialog commands
    // ------------------------------------------------------------------

    public static void handleCommand(Dialog dialog, int code, Camera camera) {
        // Handles the selection dialog (kind 37). 1 closes and resets the camera, 110 opens the
        // settings, and a click runs handleSelectionCommand with the widget's id.
        if (dialog == null) {
            return;
        }

        if (code == 1) {
            dialog.consume();
            if (camera != null) {
                camera.reset();
            }
        }
        else if (code == 110) {
            Dialog.openSettings(dialog);
        }
        else if (code == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) {
                return;
            }
            handleSelectionCommand(dialog, widget.getId(), camera);
        }
    }

    /**
     * Acts only on kind 37 with a Dispatcher. 1 sets the dialog's mode flag false. 6 in mode 1,
     * with a camera, closes and applies the selected price; in other modes it sets the flag true.
     * 8103 opens a choice for the server entry in 8102, 9 runs the selected entry and refreshes,
     * and 12 and 13 show the panel.
     */
    public static void handleSelectionCommand(Dialog dialog, int code, Camera camera) {
        if (dialog == null) {
            return;
        }

        if (dialog.kind() != 37)
            return;

        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }

        byte dialogMode = dialog.getMode();

        switch (code)
        {
            case 1:
                Dialog.setMode(dialog, false);
                break;

            case 6:
                if (dialogMode == 1)
                {
                    if (camera != null)
                    {
                        dialog.consume();
                        camera.apply(getSelectedTarget(dialog));
                    }
                }
                else
                {
                    Dialog.setMode(dialog, true);
                }
                break;

            case 8103:
            {
                ChildLink entryHolder = dialog.findChild(8102);
                ServerEntry target = entryHolder != null && entryHolder.target != null
                        ? (ServerEntry) entryHolder.target.getValue() : null;

                if (target != null)
                {
                    Vector buttons = new Vector();
                    if (target.hasEntries())
                    {
                        buttons.addElement(GameStrings.getText(146));
                    }
                    buttons.addElement(GameStrings.getText(4));

                    Dialog.create(target.url, Util.toArray(buttons),
                            target, getInstance(), (byte) 7, dialog);
                }
                break;
            }

            case 9:
                Item.runEntry(GameState.currentPlayer, getSelectedTarget(dialog), null, (byte) 9);
                Dialog.setMode(dialog, false);
                // a quest handed in leaves the list
                Dialog.refreshPage(dialog);
                break;

            case 12:
            case 13:
                // 13 loads the activity map list once per Dispatcher. Option 1 is set after the
                // attempt whatever its outcome, and the entries (a count byte, then each entry)
                // are kept in pending. 12 then sets the mode flag true and 13 sets it false.
                if (code == 13 && !player.hasOption(1)) {
                    Vector serverEntries = null;
                    DataStream listRequest = new DataStream(Network.OP_ACTIVITY_MAPS);

                    if (Network.send(listRequest))
                    {
                        DataStream serverReply;
                        if ((serverReply = Network.receive()) != null)
                        {
                            int serverCount = serverReply.readByte();
                            serverEntries = new Vector();
                            for (int idx = 0; idx < serverCount; ++idx)
                            {
                                serverEntries.addElement(ServerEntry.parse(serverReply));
                            }
                        }
                    }
                    player.pending = serverEntries;
                    player.setOption(true, 1);
                }

                Dialog.setPanelVisible(dialog, true);
                Dialog.setMode(dialog, code == 12);
                break;
        }
    }

    //Returns currently selected target information
    private static PriceInfo getSelectedTarget(Dialog dialog) {
        // Reads the value of child 1's target as a PriceInfo. Returns null when the child or its
        // target is missing.
        ChildLink itemHolder = dialog.findChild(1);

        if (itemHolder != null && itemHolder.target != null)
        {
            return (PriceInfo) itemHolder.target.getValue();
        }
        return null;
    }

    //Handles player interaction
    private void handleInteraction(Dialog dialog, int code) {
        // 108 refreshes the items. Any other code needs a focused widget, the label text of tab
        // bar 240 and the value selected in goods scroller 4212. A click on a menu button runs
        // handleMenuOption with the button's label, and 0x13 (19) publishes an order for the
        // selected value.
        if (dialog == null) {
            return;
        }

        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }

        if (code == 108) {
            Dialog.refreshItems(dialog);
            return;
        }

        Widget panel = dialog.getFocusedWidget();
        if (panel == null) {
            return;
        }

        int panelCode = panel.getId();

        ChildLink targetHolder = dialog.findChild(240);
        if (targetHolder == null) return;
        String playerName = ((TextLabel) targetHolder.target).getText();

        targetHolder = dialog.findChild(4212);
        if (targetHolder == null) return;
        Object target = targetHolder.target.getValue();

        switch (code) {
            case 0:
                switch (panelCode) {
                    case 6813:
                    case 6814:
                    case 4210:
                    case 4211:
                    case 4208:
                    case 6828:
                    case 6816:
                        TextLabel optionMenu = (TextLabel) panel;
                        handleMenuOption(dialog, target, optionMenu.getText());
                        break;
                    case 6815:
                        Dialog.refreshStall(dialog);
                        break;
                    case 902:
                    case 903:
                        player.isBlocked(panelCode);
                        break;
                    case 4220:
                    case 4221:
                        Dialog.refreshItems(dialog);
                        break;
                    case 4222:
                        Dialog.showItemDetail(dialog, playerName, (Equipment) target);
                        break;
                }
                break;
            case 0x13:
                Goods.publishOrder(target, dialog);
                break;
        }
    }

    /**
     * Runs a trade option, named by its label, on the selected target, which is Goods for buying
     * and Equipment for selling. Text 122 reloads buy orders without a target. Every other option
     * needs a current player and a target, and shows a message when there is no target. Successful
     * purchases and sales post 0x6c (108), which refreshes the item list.
     */
    private static void handleMenuOption(Dialog dialog, Object target, String optionLabel)
    {
        if (dialog == null || optionLabel == null) return;

        Dispatcher player = dialog.getDispatcher();
        if (player == null) {
            return;
        }

        int dialogKind = dialog.kind();
        byte mode = dialog.getMode();

        if (optionLabel.equals(GameStrings.getText(122)))
        {
            GameState.stallItems = Goods.fetchBuyOrders();
            if (GameState.stallItems != null)
            {
                Dialog.refreshStall(dialog);
            }
            return;
        }

        Comment trader = GameState.currentPlayer;
        if (trader == null) return;

        if (target == null)
        {
            Dialog.showMessage("没有选中物品");
            return;
        }

        // goodsToBuy or itemToSell stays null when the target is not of that type, and each branch uses only one
        // of them.
        Goods goodsToBuy = null;
        if (target instanceof Goods) goodsToBuy = (Goods) target;

        Equipment itemToSell = null;
        if (target instanceof Equipment)
        {
            itemToSell = (Equipment) target;
        }

        if (optionLabel.equals(GameStrings.getText(0x3b)))
        {
            // Text 0x3b (59) buys with 0x63 (99) as the third argument, and text 0x3c (60) with
            // 0x1e (30).
            if (Goods.purchaseItem(trader, goodsToBuy, 0x63, dialog))
            {
                dialog.sendAction(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(0x3c)))
        {
            if (Goods.purchaseItem(trader, goodsToBuy, 0x1e, dialog))
            {
                dialog.sendAction(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(0x3d))
                || optionLabel.equals(GameStrings.getText(0x3e)))
        {
            // Menus 0x2a and 0x29 (and the NPC shop, 0x44 in mode 0) buy directly in mode 0 and
            // open the goods menu in mode 1. Menu 0x44 buys from a stall in mode 1, else a listed
            // item, then sets flag 0x200 and sends 0x71.
            if (dialogKind == 0x2a || dialogKind == 0x29 || dialogKind == 0x44 && mode == 0)
            {
                if (mode == 0)
                {
                    if (Goods.purchaseItem(trader, goodsToBuy, 1, dialog))
                    {
                        dialog.sendAction(0x6c);
                    }
                }
                else if (mode == 1)
                {
                    GameState.openGoodsMenu(goodsToBuy, dialog);
                }
            }
            else if (dialogKind == 0x44 && mode == 1)
            {
                handleGoodsCode(dialog, 11117, goodsToBuy);
            }
            else if (dialogKind == 0x44 && Goods.buyListed(goodsToBuy))
            {
                goodsToBuy.setFlag(true, 0x200);
                dialog.sendAction(0x71);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(38)))
        {
            // Text 38 sells the whole stack, and texts 36 and 63 sell one item.
            if (Goods.sellItem(trader, itemToSell, itemToSell.count))
            {
                dialog.sendAction(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(36))
                || optionLabel.equals(GameStrings.getText(63)))
        {
            if (Goods.sellItem(trader, itemToSell, 1))
            {
                dialog.sendAction(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(114)))
        {
            Goods.useItem(dialog, goodsToBuy, 0);
        }
        else if (optionLabel.equals(GameStrings.getText(121)))
        {
            Camera.orderForm().show(dialog);
        }
        else if (optionLabel.equals(GameStrings.getText(0x4f)))
        {
            // Text 0x4f (79) pays with item points in kind 0x44, passing the equipment, and with
            // score in kind 0x2a, passing the goods.
            if (dialog.kind() == 0x44)
            {
                handleGoodsCode(dialog, 11119, itemToSell);
            }
            else if (dialog.kind() == 0x2a)
            {
                handleGoodsCode(dialog, 11118, goodsToBuy);
            }
        }
    }

    /**
     * Logs in as a role. A missing role, or one in state 4, shows a message. A role with flag 512
     * and minutes left until expireTime asks first, and NO stops. Otherwise the player is created,
     * its rank is copied from the role list, and timed effect 11 starts.
     */
    public static final void enterRole(PlayerInfo player) {
        if (player == null) {
            Dialog.show(
                    GameStrings.getText(14), "该位置没有角色可以登入!", true);
            return;
        }

        if (player.hasState(4)) {
            Dialog.show(GameStrings.getText(
                    14), "该角色处于临时删除状态，需要先恢复删除!", true);
            return;
        }

        if (player.hasFlag(512)) {
            if (Fonts.minutesUntil(player.expireTime) > 0) {
                byte r = Dialog.confirm("离线任务执行中", "离线任务还在继续，继续登录将会取消离线任务，是否继续？", 6);
                if (r == Dialog.NO) return;
            }
        }

        GameState.createPlayer(player.getId());
        // the role's rank in its country, as the role list reads it (the war's officers' commands need it)
        GameState.currentPlayer.setRank(player.rank);

        GameState.addTimedEffect(11);
    }

    /**
     * Toggles a role's deletion. A role in state 4 is restored once the request is sent. Otherwise
     * the deletion request is sent, a reply is read, state 4 is set, and expireTime becomes now
     * plus the reply's duration in minutes, so 30 minutes adds 1,800,000 ms. A missing reply
     * leaves the role as it was.
     */
    public static final void toggleRoleDeletion(Dialog dialog, PlayerInfo player) {
        if (player == null) {
            Dialog.show(
                    GameStrings.getText(14), "该位置没有角色可以操作!", true);
            return;
        }

        // 状态 4 表示角色处于临时删除状态
        if (player.hasState(4)) {
            DataStream data = Network.findRecord(player.getId());
            if (Network.send(data)) {
                player.clearState(4);
                Dialog.updatePlayerInfo(dialog, player);
            }
        } else {
            DataStream data = Network.lookupRecord(player.getId());
            if (Network.send(data)) {
                data = Network.receive();
                if (data == null) return;

                player.setState(4);

                long duration = data.getDuration() * 60000;

                player.expireTime = System.currentTimeMillis() + duration;

                Dialog.updatePlayerInfo(dialog, player);
            }
        }
    }

    /**
     * Opens the role creation dialog (kind 18) for a slot, unless a connection is in progress. The
     * slot index is kept in Game.slotIndex, which the creation dialog reads when it logs in with
     * the new role. The draft role gets a random gender, race and job at level 0.
     */
    public static final void createRole(int index) {
        if (GameState.isConnecting()) return;

        Game.slotIndex = index;

        Dialog dialog = Dialog.create(18);
        dialog.show();
        dialog.layout();
        Dialog.pack(dialog);

        PlayerInfo player = new PlayerInfo();
        player.setGender((byte) Util.random(0, 1));
        player.setRace((byte) Util.random(0, 1));
        player.setLevel(0);
        player.job = (byte) Util.random(3);

        Dialog.showPlayerInfo(dialog, player);
    }

    /**
     * Handles the city store part of the city menu. Close (1) is refused with a message while the
     * Dispatcher has flag 16, and consumes otherwise. Other codes need the Dispatcher's bag: 50
     * shows it, and 0 hands the widget id to Bag.handle.
     */
    private static void handleCityAction(Dialog dialog, int action) {
        if (dialog == null) return;

        if (action == 1) {
            Dispatcher dispatcher = dialog.getDispatcher();
            if (dispatcher != null &&
                    dispatcher.hasFlag(16)) {
                Dialog.showMessage("请先进入城市!");
                return;
            }

            dialog.consume();
        } else {
            Bag bag = dialog.getDispatcher().getBag();
            if (bag == null) {
                return;
            }

            if (action == 50) {
                Dialog.showBag(dialog, bag, false);
            } else if (action == 0) {
                Widget widget = dialog.getFocusedWidget();
                if (widget == null) return;
                Bag.handle(widget.getId(), bag, dialog);
            }
        }
    }

    /**
     * Handles the city menu (kind 79), where the tab selected in 7442 matters. On store tab 7449,
     * close and clicks on anything but that tab go to handleCityAction. 50 and 118 redraw the army
     * view. Other clicks that are not blocked go to dispatchCityCommand: a tab click with the
     * selected tab, troop rows with the chosen troop, and the rest with no unit.
     */
    private void handleCityMenu(Dialog dialog, int action) {
        if (dialog == null) {
            return;
        }

        ChildLink link = dialog.findChild(7442);
        if (link == null) {
            return;
        }
        int currentCommand = link.selected.getId();

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();
        if (army == null) return;

        if (action == 50) {
            Dialog.showArmy(dialog, army, false);
        } else if (action == 118) {
            Dialog.showArmy(dialog, army, false);
        } else if (action == 1) {
            if (currentCommand == 7449) {
                handleCityAction(dialog, action);
                return;
            } else {
                dialog.consume();
            }
        }

        if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            int actionId = widget.getId();

            if (currentCommand == 7449 &&
                    actionId != 7449) {
                handleCityAction(dialog, action);
                return;
            }

            if (dispatcher.isBlocked(actionId)) return;

            ChildLink parentList = widget.getParent();
            int parentId = -1;
            if (parentList != null) parentId = parentList.getId();

            if (parentId == 7442) {
                // With the store loaded and flag 16 set, the tab selection is put back on 7449 and
                // a message is shown instead.
                if (dispatcher.getBag() != null &&
                        dispatcher.hasFlag(16)) {
                    Widget child = dialog.findWidget(7449);
                    if (child != null) parentList.setWidget(child);

                    Dialog.showMessage("请先进入城市!");
                    return;
                }

                dispatchCityCommand(currentCommand, dialog, null);

                return;
            }
            switch (actionId) {
                case 8006:
                case 8007:
                case 8010:
                    // 8006, 8007 and 8010 need a troop at the list's selected index.
                    if (Util.isOutOfRange(parentList.selectedIndex, army.troops)) return;
                    Army selectedArmy = (Army) army.troops.elementAt(parentList.selectedIndex);
                    dispatchCityCommand(actionId, dialog, selectedArmy);
                    break;

                default:
                    dispatchCityCommand(actionId, dialog, null);
            }
        }
    }

    /**
     * Runs a city command on the Dispatcher's army. unit is the chosen troop for 8006 to 8010,
     * 30111 and 30112. Codes not listed go to handleCodeWithTarget with no target.
     */
    public static void dispatchCityCommand(int commandId, Dialog dialog, Army unit) {
        if (dialog == null) return;

        // The mode is read only by 7444, which proceeds only when it is 0.
        byte mode = dialog.getMode();

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;
        Army army = dispatcher.getArmy();
        if (army == null) return;

        switch (commandId) {
            case 7429:
                if (army.activate()) {
                    Dialog.showArmy(dialog, army, false);
                    return;
                }
                break;

            case 7432: {
                Army.moveToCity(army.cityId, army);
                Dialog.showArmy(dialog, army, false);
                break;
            }

            case 7441: {
                // 7441 looks up a city by the army's name and, when it is found, stores the index
                // and saves the army. 7446 first reads a new value for name from its form and then
                // runs 7441.
                int index = Army.findCity(army.name);
                if (index >= 0) {
                    army.cityId = index;
                    Army.saveArmy(army);
                    Dialog.showArmy(dialog, army, false);
                }
                break;
            }

            case 7443:
                Dialog.showArmy(dialog, army, true);
                break;

            case 7444:
                if (mode != 0) return;
                Dialog.showArmy(dialog, army, true);
                dispatcher.refresh();
                break;

            // 建立国家
            case 7446: {
                Camera camera = Camera.create("创建国家", army.name);
                DataStream data = Camera.dispatch(camera);
                if (data == null) return;

                army.name = data.readInt();
                dispatchCityCommand(7441, dialog,
                        null);
                break;
            }

            case 7449:
                // The city store is loaded on first use and kept on the Dispatcher. A null load
                // means the player has no city.
                if (dispatcher.getBag() == null) {
                    // the city's store, loaded when it is first opened
                    dispatcher.setBag(Bag.load());
                }
                if (dispatcher.getBag() == null) {
                    Dialog.showMessage("你还未拥有自已的城市!");
                    return;
                }
                Dialog.showArmy(dialog, army, true);
                break;

            case 8002: {
                Vector labels = new Vector();
                Vector data = new Vector();

                // 8002 lists the terrain names by index, then a last row with text 4 and null
                // data, and returns with code 18. applyAction reads code 18 only in its kind 16
                // branch, where it becomes the parent army's attackMode.
                for (int i = 0; i < Formatter.terrainNames.length; ++i) {
                    labels.addElement(Formatter.terrainNames[i]);
                    data.addElement(new Integer(i));
                }

                labels.addElement(GameStrings.getText(4));
                data.addElement(null);

                Dialog.showList(Util.toArray(labels), data, -1,
                        ActionHandler2.getInstance(),
                        (byte) 18, dialog);

                break;
            }

            case 8006:
                if (unit == null) return;
                Army.select(unit.cityId);
                break;

            case 8007:
                Army.open(unit, dialog);
                break;

            case 8010:
                Dialog.showTarget(dialog, unit);
                break;

            case 11016:
                Army.open(army, dialog);
                break;

            case 11018:
                Army.reset(army);
                break;

            case 11140:
            case 11141:
            case 11142:
                Bag.handle(commandId, dispatcher.getBag(), dialog);
                break;

            case 11214:
                Dialog.showTargetMenu(army, dialog, (byte) 0);
                break;

            case 11215:
                Dialog.closeAll();
                break;

            case 30111:
                Army.toggleOpen(unit, false);
                break;

            case 30112:
                Army.toggleOpen(unit, true);
                break;

            default:
                handleCodeWithTarget(dialog, commandId, null);
        }
    }

    /**
     * Handles the army menu (kind 74). 1 tells the parent with 50 and closes, 50 refreshes, and
     * 118 reruns the tab selected in 7402. A click that is not blocked goes to dispatchGameCommand
     * according to its list: tabs, heroes (7702), command books (7907), buildings (7504), and then
     * the ids in the final switch.
     */
    private static void handleArmyMenu(Dialog dialog, int action) {
        if (dialog == null) return;

        Dispatcher dispatcher = (Dispatcher) dialog.getOwner();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();
        if (army == null) return;

        if (action == 1) {
            Dialog parent = dialog.getParent();
            if (parent != null) parent.sendAction(50);
            dialog.consume();
        } else if (action == 50) {
            dispatcher.refresh();
        } else if (action == 118) {
            ChildLink link = dialog.findChild(7402);
            int code = link.selected.getId();
            dispatchGameCommand(code, dialog, null);
        } else if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            int actionId = widget.getId();
            if (dispatcher.isBlocked(actionId)) return;

            ChildLink parentList = widget.getParent();
            int parentId = -1;
            if (parentList != null) parentId = parentList.getId();

            if (parentId == 7402) {
                // Clicking the tab list's default widget does nothing.
                if (widget == dialog.getDefaultWidget()) return;
                dispatchGameCommand(actionId, dialog, null);
                return;
            }

            if (parentId == 7702) {
                // Hero commands need a hero at the list's selected index.
                if (Util.isOutOfRange(parentList.selectedIndex, army.heroes)) return;
                PlayerInfo hero = (PlayerInfo) army.heroes.elementAt(parentList.selectedIndex);
                switch (actionId) {
                    case 7703:
                    case 7704:
                    case 30035:
                    case 30036:
                        dispatchGameCommand(actionId, dialog, hero);
                        break;
                }
            }

            if (parentId == 7907 && actionId == 7910) {
                dispatchGameCommand(actionId, dialog, null);
                return;
            }

            if (parentId == 7504) {
                switch (actionId) {
                    case 7507:
                    case 7508:
                    case 7509: {
                        dispatchGameCommand(actionId, dialog, null);
                        break;
                    }
                }
            }

            switch (actionId) {
                case 7429:
                case 7430:
                case 7431:
                case 7447:
                case 9700:
                    dispatchGameCommand(actionId, dialog, null);
                    return;

                case 7714:
                case 7715:
                case 7718:
                case 7719:
                case 7720:
                case 7721:
                case 7722:
                case 7723:
                    dispatchGameCommand(actionId, dialog, null);
                    break;

                case 7903:
                case 7904:
                case 7905:
                case 7906:
                    dispatchGameCommand(actionId, dialog, null);
                    return;

                case 10501:
                case 10502:
                case 10503:
                case 10508:
                    dispatchGameCommand(actionId, dialog, null);
                    return;
                default:
            }
        }
    }

    /**
     * Runs an army command on the Dispatcher's army. unit is the hero for 7703, 7704, 30035 and
     * 30036. Codes not listed run as global codes, but only when unit is a PlayerInfo.
     */
    public static final void dispatchGameCommand(int command, Dialog dialog, Object unit) {
        if (dialog == null) return;

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;
        Army army = dispatcher.getArmy();
        if (army == null) return;

        ChildLink buildingLink = dialog.findChild(
                7504);
        ChildLink itemLink = dialog.findChild(
                10504);

        switch (command) {
            case 7403:
                Dialog.showArmyInfo(dialog, army, true);
                break;

            case 7404:
                Army.unlock(army);
                Dialog.showArmyInfo(dialog, army, true);
                break;

            case 7405:
                Dialog.showArmyInfo(dialog, army, true);
                dispatcher.refresh();
                break;

            case 7406:
                Army.lock(army);
                Dialog.showArmyInfo(dialog, army, true);
                break;

            case 7407:
                Army.unlock(army);
                Army.setMode(army, (byte) 0x02);
                Dialog.showArmyInfo(dialog, army, true);
                break;

            case 7429:
                if (army.activate()) {
                    Dialog.showArmyInfo(dialog, army, false);
                }
                break;

            case 7430:
                Army.open(army, dialog);
                break;

            case 7431:
                army.requestUpdate();
                break;

            case 7447:
                Dialog.showArmyCommand(dialog, army, (byte) 0);
                break;

            case 9700:
                Dialog.showTask(dialog, army);
                break;

            case 7507: {
                ChildLink link = buildingLink;
                if (!army.hasSlot(link.selectedIndex)) break;
                Dialog.showArmyInfo(dialog, army, false);
                break;
            }

            case 7508: {
                ChildLink link = buildingLink;
                if (!army.isLocked(link.selectedIndex)) break;
                Dialog.showArmyInfo(dialog, army, false);
                break;
            }

            case 7509: {
                Dialog.show(
                        "建筑信息", army.buildingInfo(buildingLink.selectedIndex, false),
                        6, (byte) -1, true);
                break;
            }

            // 7703 skips the player's own entry. The menu kind is 5 when the player's city is the
            // army's city, and 8 otherwise.
            case 7703:
                if (unit == null ||
                        ((PlayerInfo) unit).getId() ==
                                GameState.getPlayerId()) {
                    break;
                }

                int reason;
                if (GameState.currentPlayer.getCityId() ==
                        army.cityId) {
                    reason = 5;
                } else {
                    reason = 8;
                }
                PlayerInfo.showMenu(dialog, (PlayerInfo) unit, reason);

                break;

            case 7704:
                PlayerInfo.showMenu(dialog, (PlayerInfo) unit,
                        6);
                break;

            case 7714: {
                Vector labels = new Vector();
                Vector data = new Vector();
                // 7714 lists the stances by index, leaving out index 3 unless the player is a
                // member, plus a last row with text 4 and null data, and returns with code 19.
                // 7715 lists the levels the same way and returns with code 20.
                for (int i = 0; i < Formatter.stanceNames.length; ++i) {
                    if (i == 3 && !army.isMember(GameState.currentPlayer)) {
                        continue;
                    }
                    labels.addElement(Formatter.stanceNames[i]);
                    data.addElement(new Integer(i));
                }

                labels.addElement(GameStrings.getText(4));
                data.addElement(null);

                Dialog.showList(Util.toArray(labels), data, -1,
                        ActionHandler2.getInstance(),
                        (byte) 19, dialog);

                break;
            }

            case 7715: {
                Vector labels = new Vector();
                Vector data = new Vector();
                for (int i = 0; i < Formatter.levelNames.length; ++i) {
                    labels.addElement(Formatter.levelNames[i]);
                    data.addElement(new Integer(i));
                }

                labels.addElement(GameStrings.getText(4));
                data.addElement(null);

                Dialog.showList(Util.toArray(labels), data, -1,
                        ActionHandler2.getInstance(),
                        (byte) 20, dialog);

                break;
            }

            // 7718 to 7721 set stance 0 to 3 directly and refresh.
            case 7718:
                army.stance = 0;
                dispatcher.refresh();
                break;

            case 7719:
                army.stance = 1;
                dispatcher.refresh();
                break;

            case 7720:
                army.stance = 2;
                dispatcher.refresh();
                break;

            case 7721:
                army.stance = 3;
                dispatcher.refresh();
                break;

            case 7722:
                Army.show(dialog, army, true);
                break;

            case 7723:
                Army.show(dialog, army, false);
                break;

            case 7903:
                if (!army.setLocked(!army.locked)) return;
                Dialog.showArmyInfo(dialog, army, false);
                break;

            case 7904: {
                if (!army.isOwner(GameState.currentPlayer)) {
                    Dialog.showMessage("您不是国王没有权利操作!");
                    return;
                }

                ChildLink link = dialog.findChild(7402);
                if (link != null) {
                    link.setWidget(dialog.findWidget(7405));
                    Dialog.showArmyInfo(dialog, army, true);
                    dispatcher.refresh();
                }

                break;
            }

            case 7905:
                if (army.tryConfirm()) {
                    Dialog.showArmyInfo(dialog, army, false);
                }

                break;

            case 7906:
                if (army.tryCancel()) {
                    Dialog.showArmyInfo(dialog, army, false);
                }

                break;

            case 7910: {
                // 7910 reads the selected book row, where a true value means the book is cooling
                // down. Otherwise command state 1 recruits, state 3 opens the command dialog in
                // mode 1, and any other state tries an upgrade. The info redraws on success.
                ChildLink link = dialog.findChild(7907);

                boolean cooling = (Boolean) link.getChild(link.selectedIndex).getValue();
                if (cooling) {
                    Dialog.showMessage("指令书冷却中,请耐心等待!");
                    return;
                }

                byte mode = army.getCommandState(link.selectedIndex);

                if (mode == 1) {
                    if (army.canRecruit(mode, link.selectedIndex)) {
                        Dialog.showArmyInfo(dialog, army, true);
                    }
                } else if (mode == 3) {
                    Dialog.showArmyCommand(dialog, army, (byte) 1);
                } else if (army.canUpgrade(mode, link.selectedIndex)) {
                    Dialog.showArmyInfo(dialog, army, true);
                }

                break;
            }

            case 10501:
                Dialog.armyAction(army, (byte) 0);
                break;

            case 10502:
                Dialog.armyAction(army, (byte) 1);
                break;

            case 10503:
                Dialog.armyTargetAction(army, dialog,
                        (byte) 1, -1);
                break;

            case 10508:
                // 10508 needs a selected item row, and the first int of that row's int[] is the
                // target.
                if (itemLink == null || itemLink.selected == null) break;
                Dialog.armyTargetAction(army, dialog,
                        (byte) 0,
                        ((int[]) itemLink.selected.getValue())[0]);
                break;

            case 30035:
                Army.linkMember(
                        dialog, army, (PlayerInfo) unit, true);
                break;

            case 30036:
                Army.linkMember(
                        dialog, army, (PlayerInfo) unit, false);
                break;

            default:
                if (unit instanceof PlayerInfo) {
                    handleCodeWithTarget(
                            dialog, command, (Comment) unit);
                }
        }
    }

    private static void handleEventMenu(Dialog dialog, int action) {
        if (dialog == null) return;

        if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            dispatchEventCommand(dialog, widget.getId());
        }
    }

    /**
     * Runs an event command (kind 140) on the Dispatcher's army. 902 and 903 go to the global
     * switch, and 14002 to 14004 show the city detail and open that page. 14008 acts on the entry
     * in 14007 according to the tab selected in 14001, and 14090 selects the chosen army's city.
     */
    public static void dispatchEventCommand(Dialog dialog, int commandId) {
        if (dialog == null) return;

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();
        if (army == null) return;

        switch (commandId) {
            case 902:
            case 903:
                handleCodeWithTarget(dialog, commandId, null);
                break;
            case 14002:
            case 14003:
            case 14004:
                Dialog.showCityDetail(dialog, army, true);
                dispatcher.openPage(commandId, false);
                break;
            case 14008:
                ChildLink label = dialog.findChild(14001);
                if (label == null || label.selected == null) return;
                int tag = label.selected.getId();
                if (tag == 14002 || tag == 14003) {
                    PlayerInfo.showMenu(
                            dialog, (PlayerInfo) getTargetData(dialog), 12);
                } else if (tag == 14004) {
                    Dialog.showArmyTarget(dialog, (Army) getTargetData(dialog));
                }
                break;
            case 14090: {
                Army targetArmy = (Army) getTargetData(dialog);
                if (targetArmy != null) {
                    Army.select(targetArmy.cityId);
                }
                break;
            }
        }
    }

    /**
     * Returns the value of the row selected in 14007, or null when there is none.
     */
    private static Object getTargetData(Dialog dialog) {
        ChildLink link = dialog.findChild(14007);
        if (link == null || link.selected == null) {
            return null;
        }
        return link.selected.getValue();
    }

    /**
     * Handles kind 141. 134 shows the city info, 1 closes, and a click runs handleArmyCommand with
     * the widget's id.
     */
    private static void handleArmyMenuEvent(Dialog dialog, int action) {
        if (dialog == null) return;

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();

        if (action == 134) {
            Dialog.showCityInfo(dialog, army, false);
        } else if (action == 1) {
            dialog.consume();
        } else if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            handleArmyCommand(dialog, widget.getId());
        }

    }

    /**
     * Runs an army group command on the Dispatcher's army, mostly on the army selected in 14202 or
     * the target in 14206. 14103 to 14105 also block their own code on the Dispatcher.
     */
    public static void handleArmyCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        Army army = dispatcher.getArmy();
        if (army == null) {
            return;
        }
        switch (command) {
            case 902:
            case 903:
                handleCodeWithTarget(dialog, command, null);
                break;
            case 14102:
                Army.clearArmyFlags(army);
                Dialog.showArmyPanel(dialog, army, true);
                return;
            case 14103:
            case 14104:
            case 14105:
                Dialog.showArmyPanel(dialog, army, true);
                dispatcher.setBlocked(command, true);
                return;
            case 14204:
                Army.openTransfer(army, dialog);
                return;
            case 14209:
                Army.openMerge(army, dialog);
                return;
            case 14210: {
                ChildLink link = dialog.findChild(14205);
                Dialog.showArmyInfo(link != null && link.value != null ? (Army) link.value.getValue() : null, dialog);
                return;
            }
            case 14215:
                Dialog.showArmyOrder(findSelectedArmy(dialog), dialog);
                return;
            case 14218:
                Army.setArmyState(army, findSelectedArmy(dialog), true, dialog);
                return;
            case 14219:
                Army.setArmyState(army, findSelectedArmy(dialog), false, dialog);
                return;
            case 14220:
                Army commandedArmy = findSelectedArmy(dialog);
                if (commandedArmy != null) Army.cancelArmy(commandedArmy.commander);
                return;
            case 14223:
                Dialog.openArmyCard(findTargetArmy(dialog));
                return;
            case 14224:
                Army targetArmy = findTargetArmy(dialog);
                if (targetArmy != null) Army.linkArmy(targetArmy, army);
                return;
            case 14290:
                Army parentArmy = findSelectedArmy(dialog);
                if (parentArmy != null) Army.cancelArmy(parentArmy.subArmy);
                return;
            case 30107:
                Army.moveArmy(army, findSelectedArmy(dialog), dialog);
                return;
            case 30108:
                Army.mergeArmy(army, findSelectedArmy(dialog), dialog);
                return;
            case 30110:
                Army.recallArmy(findSelectedArmy(dialog));
                return;
            default:
                return;
        }
    }

    private static Army findSelectedArmy(Dialog dialog) {
        ChildLink link = dialog.findChild(14202);
        if (link != null && link.value != null) {
            return (Army) link.value.getValue();
        }
        return null;
    }

    private static Army findTargetArmy(Dialog dialog) {
        ChildLink link = dialog.findChild(14206);
        if (link != null && link.value != null) {
            return (Army) link.value.getValue();
        }
        return null;
    }

    /**
     * Handles the troop menu (kind 136). 131 and 132 redraw the detail or the list, and 133, which
     * a formation choice also posts, resets the view. A click runs handleTroopCommand with the
     * widget's code.
     */
    private static void handleTroopMenu(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        Army army = dispatcher.getArmy();
        if (army == null) {
            return;
        }
        if (event == 131) {
            Dialog.showArmyDetail(dialog, army, false);
        } else if (event == 132) {
            Dialog.showArmyList(dialog, army);
        } else if (event == 133) {
            dispatcher.resetView();
        } else if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            handleTroopCommand(dialog, w.getCode());
        }
    }

    /**
     * Runs a troop command, only in kind 136 and only with an army. Unit commands use the unit
     * selected in 13801, and record commands use the Technology in 13901. Codes not listed run as
     * global codes targeting the selected unit.
     */
    public static void handleTroopCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.kind() != 136) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        Army army = dispatcher.getArmy();
        if (army == null) {
            return;
        }
        switch (command) {
            case 13623:
                Dialog.refreshArmy(dialog, army, true);
                return;
            case 13624:
                Dialog.refreshArmy(dialog, army, true);
                dispatcher.refresh();
                return;
            case 13625:
                Army.lock(army);
                Dialog.refreshArmy(dialog, army, true);
                return;
            case 13626:
                // The global selection is cleared first, and then the 13630 link is reset with its
                // own resetIndex.
                Dialog.clearSelection();
                ChildLink link = dialog.findChild(13630);
                if (link != null) {
                    link.reset(link.resetIndex);
                }
                return;
            case 13628:
                Army.resetAllArmies();
                return;
            case 13629:
                Dialog.showArmyCommand(army, (byte) 1);
                return;
            case 13803:
                Dialog.clearSelectionFor(dialog);
                return;
            case 13805:
                Army.setArmyMode(army, true, dialog);
                return;
            case 13806:
                Army.setArmyMode(army, false, dialog);
                return;
            case 13807:
                PlayerInfo.showMenu(dialog, findSelectedUnit(dialog), 10);
                return;
            case 13808:
                PlayerInfo.showMenu(dialog, findSelectedUnit(dialog), 11);
                return;
            case 13810:
                // 13810 to 13812 set army mode 1 to 3 and refresh.
                army.mode = 1;
                dispatcher.refresh();
                return;
            case 13811:
                army.mode = 2;
                dispatcher.refresh();
                return;
            case 13812:
                army.mode = 3;
                dispatcher.refresh();
                return;
            case 13904:
                Technology troopRecord = findTroopRecord(dialog);
                if (troopRecord != null) {
                    Dialog.show(GameStrings.getText(15), troopRecord.getDescription(false), 6, true);
                }
                return;
            case 13905:
                Dialog.showTechnology(dialog, findTroopRecord(dialog));
                return;
            case 30035:
                Army.setUnitState(army, findSelectedUnit(dialog), true, dialog);
                return;
            case 30036:
                Army.setUnitState(army, findSelectedUnit(dialog), false, dialog);
                return;
            case 30103:
                Army.applyTechnology(army, findTroopRecord(dialog), dialog);
                return;
            case 30104:
                Army.showUnitDetail(findSelectedUnit(dialog), dialog);
                return;
            default:
                handleCodeWithTarget(dialog, command, findSelectedUnit(dialog));
                return;
        }
    }

    private static Technology findTroopRecord(Dialog dialog) {
        ChildLink link = dialog.findChild(13901);
        if (link != null && link.value != null) {
            return (Technology) link.value.getValue();
        }
        return null;
    }

    private static ArmyView findSelectedUnit(Dialog dialog) {
        ChildLink link = dialog.findChild(13801);
        if (link != null && link.value != null) {
            return (ArmyView) link.value.getValue();
        }
        return null;
    }

    /**
     * Handles the fort dialog (kind 143). A click acts on the Dispatcher's war session. 14306,
     * 14307 and 14316 close the war view, the last two after loading recruits or reports.
     */
    private static void handleFortCommand(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            int command = w.getCode();
            Dispatcher dispatcher;
            WarSession war;
            if ((dispatcher = dialog.getDispatcher()) == null) {
                return;
            }
            if ((war = dispatcher.getWar()) == null) {
                return;
            }
            switch (command) {
                case 14306:
                    Dialog.closeWar(dialog);
                    return;
                case 14307:
                    WarSession.loadRecruits(war);
                    Dialog.closeWar(dialog);
                    return;
                case 14315:
                    ChildLink cp = dialog.findChild(14304);
                    PhotoPage corpsPage = (cp != null && cp.value != null) ? (PhotoPage) cp.value.getValue() : null;
                    if (corpsPage != null) {
                        // 14315 shows monster info for the owner of the corps page in 14304, or
                        // for -1 when the page has no owner.
                        GameState.showMonsterInfo(corpsPage.owner == null ? -1 : corpsPage.owner.getId());
                    }
                    return;
                case 14316:
                    WarSession.loadReports(war);
                    Dialog.closeWar(dialog);
                    return;
                default:
                    return;
            }
        }
    }

    private static void handleStrategyEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            handleTacticCommand(dialog, w.getCode());
        }
    }

    /**
     * Runs a strategy command, only in kind 135, with the Strategy in 13501. 30067 shows its
     * description.
     */
    public static void handleTacticCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.kind() != 135) {
            return;
        }
        Strategy strategy = null;
        ChildLink link = dialog.findChild(13501);
        if (link != null && link.value != null) {
            strategy = (Strategy) link.value.getValue();
        }
        switch (command) {
            case 30066:
                // The outcome is read from Network.receive, so it is only meaningful
                // right after the lookup call. A negative result code shows the response's own
                // message. Any other code shows a success message naming the strategy.
                if (strategy != null && Network.send(Network.lookupStrategy(strategy.key))) {
                    DataStream it = Network.receive();
                    if (it != null) {
                        byte code = it.getCode();
                        if (code < 0) {
                            Dialog.showMessage(it.getMessage());
                        } else {
                            Dialog.showMessage(("使用计谋" + strategy.getName()) + "成功");
                        }
                    }
                }
                return;
            case 30067:
                if (strategy == null) {
                    return;
                }
                String info = strategy.getDescription();
                Dialog.show(GameStrings.getText(15), info, 20, true);
                return;
            default:
                return;
        }
    }

    /**
     * Handles the supply dialog (kind 132). A click must have a focused widget. Then, for any
     * event, a value in child 13201 inserts the Dispatcher's ally into the parent's army at that
     * child's index, and the dialog closes.
     */
    private static void handleSupplyCommand(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        Dialog parent = dialog.getParent();
        if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
        }
        ChildLink cp = dialog.findChild(13201);
        if (cp != null && cp.value != null) {
            WarSession.insertIntoArmy(parent, cp.index, dispatcher.getAlly());
            dialog.consume();
        }
    }

    /**
     * Handles corps members (kind 133). 30057 leaves the war, and other clicks run as global codes
     * on the member in 13301.
     */
    private static void handleCorpsMembersEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            int command = w.getCode();
            Dispatcher dispatcher = dialog.getDispatcher();
            if (dispatcher == null) {
                return;
            }
            switch (command) {
                case 30057:
                    WarSession.leaveWar(dispatcher.getWar());
                    return;
                default:
                    ChildLink bh = dialog.findChild(13301);
                    if (bh != null && bh.value != null) {
                        handleCodeWithTarget(dialog, command, (ArmyView) bh.value.getValue());
                    }
                    return;
            }
        }
    }

    /**
     * Handles the corps screen (kind 131). 121, which a kind 16 picker posts after setting the
     * parent's value, resets the view. 122, which 30062 and 30064 post after a removal, redraws
     * the corps. Clicks go through common handling first.
     */
    private static void handleCorpsEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        if (event == 121) {
            dispatcher.resetView();
        } else if (event == 122) {
            Dialog.showCorpsView(dialog, false);
        } else if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            int command = w.getCode();
            if (dispatcher.handleCommon(command)) {
                return;
            }
            // Labelled menu entries are mapped to their commands by text
            if (w instanceof TextLabel) {
                String label = ((TextLabel) w).getText();
                if (label.equals(GameStrings.getText(79))) {
                    command = 30051;
                } else if (label.equals(GameStrings.getText(155))) {
                    command = 30063;
                } else if (label.equals(GameStrings.getText(156))) {
                    command = 30064;
                } else if (label.equals(GameStrings.getText(154))) {
                    command = 30062;
                }
            }
            if (command == 13105) {
                command = 30068;
            }
            handleCorpsCommand(dialog, command);
        }
    }

    /**
     * Runs a corps command, only in kind 131, on the corps page in 13104. Codes not listed run as
     * global codes without a target.
     */
    public static void handleCorpsCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.kind() != 131) {
            return;
        }
        byte tab = dialog.getTabIndex();
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        WarSession war = dispatcher.getWar();
        PhotoPage corps = null;
        ChildLink link = dialog.findChild(13104);
        if (link != null && link.value != null) {
            corps = (PhotoPage) link.value.getValue();
        }
        switch (command) {
            case 13111:
            case 13112:
                Dialog.showCorpsView(dialog, true);
                return;
            case 30050:
                WarSession.joinArmy(dialog, war, dispatcher.selectedIndex);
                return;
            case 30051:
                if (corps != null) {
                    // 30051 fills in each unit's cached text where it is missing, and then lists
                    // all units.
                    if (corps.photos != null && !corps.photos.isEmpty()) {
                        for (int i = 0; i < corps.photos.size(); i++) {
                            ArmyView unit = (ArmyView) corps.photos.elementAt(i);
                            if (unit != null && unit.getCachedText() == null) {
                                unit.setCachedText(unit.buildText(false));
                            }
                        }
                    }
                    if (corps.photos == null) {
                        return;
                    }
                    ArmyView[] units = new ArmyView[corps.photos.size()];
                    for (int i = 0; i < corps.photos.size(); i++) {
                        units[i] = (ArmyView) corps.photos.elementAt(i);
                    }
                    Dialog.showUnitList(units, (byte) 1);
                    return;
                }
                return;
            case 30058:
                Dialog.openStall(dialog);
                return;
            case 30062:
                if (corps != null) {
                    // Removing or kicking needs an officer and a confirmation other than NO.
                    // Request -1 removes the corps' first user and -3 kicks them.
                    if (!WarSession.isOfficer(GameState.currentPlayer)) {
                        Dialog.showMessage("\u53ea\u6709\u5c06\u519b\u6216\u5c06\u519b\u4ee5\u4e0a\u9636\u5c42\u624d\u80fd\u64cd\u4f5c\u519b\u961f");
                        return;
                    }
                    byte ok = Dialog.confirm("\u79fb\u51fa\u519b\u961f",
                            "\u60a8\u786e\u5b9a\u8981\u79fb\u51fa\u519b\u961f\u3010" + ColorText.colorize(corps.getFirstUserName(), 65280) + "\u3011\u5417\uff1f", 3);
                    if (ok != Dialog.NO && Network.send(Network.buildCorpsRequest(-1, corps.getFirstUserId()))) {
                        corps.setFlags(1, true);
                        corps.position = -1;
                        if (dialog != null) {
                            dialog.sendAction(122);
                        }
                        Dialog.showMessage("\u6210\u529f\u79fb\u51fa\u519b\u961f");
                    }
                }
                return;
            case 30063:
                // 30063 inserts the corps at the Dispatcher's army index in tab 0, and shows its
                // members in tab 1.
                if (tab == 0) {
                    WarSession.insertIntoArmy(dialog, dispatcher.armyIndex, corps);
                    return;
                }
                if (tab == 1) {
                    Dialog.showCorpsMembers(war, corps, dialog);
                    return;
                }
                return;
            case 30064:
                if (corps != null) {
                    if (!WarSession.isOfficer(GameState.currentPlayer)) {
                        Dialog.showMessage("\u53ea\u6709\u5c06\u519b\u6216\u5c06\u519b\u4ee5\u4e0a\u9636\u5c42\u624d\u80fd\u64cd\u4f5c\u519b\u961f");
                        return;
                    }
                    byte ok = Dialog.confirm("\u8e22\u51fa\u519b\u961f",
                            "\u60a8\u786e\u5b9a\u8981\u8e22\u51fa\u519b\u961f\u3010" + ColorText.colorize(corps.getFirstUserName(), 65280) + "\u3011\u5417\uff1f", 3);
                    if (ok != Dialog.NO && Network.send(Network.buildCorpsRequest(-3, corps.getFirstUserId()))) {
                        corps.setFlags(1, true);
                        if (dialog != null) {
                            dialog.sendAction(122);
                        }
                        Dialog.showMessage("\u6210\u529f\u8e22\u51fa\u519b\u961f");
                    }
                }
                return;
            case 30068:
                Dialog.showCorpsDetail(dialog, corps);
                return;
            default:
                handleCodeWithTarget(dialog, command, null);
                return;
        }
    }

    private static void handleMapEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            handleBuildingCommand(dialog, w.getCode());
        }
    }

    /**
     * Runs a war map command for the building selected in 13001. The index is that value's code
     * minus 1, so code 3 gives building 2, and it is -1 when nothing is selected.
     */
    public static void handleBuildingCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        WarSession war = dispatcher.getWar();
        if (war == null) {
            return;
        }
        ChildLink link = dialog.findChild(13001);
        int index = link != null && link.value != null ? link.value.getCode() - 1 : -1;
        switch (command) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13009:
            case 13010:
                if (war != null) {
                    // For building codes 1 to 12, 13009 and 13010, a side that cannot build gets a
                    // message naming the side and the building. Otherwise an open war shows the
                    // building panel and a closed one shows the war info.
                    if (!war.canBuild(index)) {
                        Dialog.showMessage("\u76ee\u524d\u60a8\u8fd8\u6ca1\u529e\u6cd5" + war.getSideName(index)
                                + WarSession.getBuildingName(index, false));
                        return;
                    }
                    if (war.isOpen()) {
                        Dialog.showBuildingPanel(dialog, war, index);
                        return;
                    }
                    Dialog.showWarInfo(war);
                }
                return;
            case 30050:
                WarSession.joinArmy(dialog, war, index);
                return;
            case 30055:
                Dialog.openWarMenu(dialog);
                return;
            case 30056:
                Dialog.openFarm(dialog);
                return;
            case 30057:
                WarSession.leaveWar(war);
                return;
            case 30069:
                Dialog.openWarTarget(war, (byte) 0, index, -1);
                // falls through to the generic handler
            default:
                handleCodeWithTarget(dialog, command, null);
                return;
        }
    }

    /**
     * Runs a group battle command on the Dispatcher's monster group battle. Codes not listed run
     * as global codes.
     */
    public static void handleTeamCommand(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        MonsterGroupBattle battle = dispatcher.getMonsterGroup();
        if (battle == null) {
            return;
        }
        switch (event) {
            case 20002:
                Dialog.showMessage(battle.buildSummary());
                return;
            case 20003:
                byte ok = Dialog.confirm("\u79BB\u5F00\u526F\u672C", "\u4f60\u786e\u5b9a\u8981\u79bb\u5f00\u56e2\u961f\u526f\u672c\u5417\uff1f", 3);
                if (ok != Dialog.NO) {
                    DataStream disbandRequest = Network.buildDisbandRequest();
                    if (Network.send(disbandRequest)) {
                        MonsterGroupBattle.reset(false);
                    }
                }
                return;
            case 20007:
                // 20007 describes the legion selected in 20001, with its level and remaining
                // groups, and offers two options that return with code 30. 30201 enters the fight,
                // and -1 leaves, which the global switch ignores.
                MonsterLegion group = findMonsterGroup(dialog);
                if (group != null) {
                    if (group.isDefeated()) {
                        Dialog.showMessage("\u8BE5\u602A\u7269\u519B\u961F\u5DF2\u7ECF\u5168\u90E8\u6D88\u706D\uff0C\u8BF7\u9009\u62E9\u653B\u6253\u5176\u5B83\u602A\u7269\u519B\u56E2\uff01");
                        return;
                    }
                    StringBuffer buf = new StringBuffer();
                    buf.append("\u6B64\u5904\u7684\u602A\u7269\u7B49\u7EA7\u4E3A").append(group.level).append("\u7EA7").append("\n").append("\u8FD8\u5269\u4E0B").append(group.count).append("\u7EC4\u602A\u7269");
                    Vector names = new Vector();
                    Vector codes = new Vector();
                    Util.addOption(names, "\u8FDB\u5165\u6218\u6597", codes, 30201);
                    Util.addOption(names, "\u79BB\u5F00", codes, -1);
                    byte code = 30;
                    Dialog.create(buf.toString(), Util.toArray(names), codes, getInstance(), code, dialog);
                }
                return;
            case 30201:
                MonsterGroupBattle.selectGroupTarget(battle, findMonsterGroup(dialog));
                return;
            case 30202:
                MonsterGroupBattle.selectGroupTarget(battle, findMonsterGroup(dialog));
                return;
            case 30203:
                Network.send(Network.buildRetireRequest());
                return;
            default:
                handleCodeWithTarget(dialog, event, null);
                return;
        }
    }

    private static MonsterLegion findMonsterGroup(Dialog dialog) {
        ChildLink link = dialog.findChild(20001);
        if (link != null && link.value != null) {
            return (MonsterLegion) link.value.getValue();
        }
        return null;
    }

    private static void handleGroupEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            handleTeamCommand(dialog, w.getCode());
        }
    }

    /**
     * Handles compose (kind 201). 151 toggles the view, and a click runs handleRewardCommand with
     * the widget's code.
     */
    private static void handleComposeEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 151) {
            Dialog.toggleView(dialog, false);
        } else if (event == 0) {
            Widget w = dialog.getFocusedWidget();
            if (w == null) {
                return;
            }
            handleRewardCommand(dialog, w.getCode());
        }
    }

    /**
     * Runs a reward command, only in kind 201. Compose and exchange act on the Goods in 20102.
     */
    private static void handleRewardCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.kind() != 201) {
            return;
        }
        switch (command) {
            case 902:
            case 903:
                handleCodeWithTarget(dialog, command, null);
                return;
            case 11183:
                GameState.startCompose(dialog, findRewardRecord(dialog));
                return;
            case 11184:
                GameState.chooseComposeMaterial(dialog, findRewardRecord(dialog));
                return;
            case 11187:
                GameState.exchangeWithPoints(dialog, findRewardRecord(dialog));
                return;
            case 20108:
                Dialog.toggleView(dialog, false);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the value of 20102 when it is Goods, and null for any other value or when there is
     * none.
     */
    private static Goods findRewardRecord(Dialog dialog) {
        ChildLink link = dialog.findChild(20102);
        if (link != null && link.value != null) {
            Object tag = link.value.getValue();
            if (tag instanceof Goods) {
                return (Goods) tag;
            }
            return null;
        }
        return null;
    }

    /**
     * The entry point for every dialog event. The dialog kind picks the handler, and mode is the
     * event code, 0 being a click on the focused widget. Short kinds, the pickers among them, are
     * handled inline, and kinds not listed are ignored.
     */
    public final void applyAction(Dialog ctx, int mode) {
        switch (ctx.kind()) {
            case 2:
                handleItemCommand(ctx, mode);
                return;
            case 4: {
                Dialog parent;
                if ((parent = ctx.getParent()) != null) {
                    Dispatcher dispatcher = parent.getDispatcher();
                    Comment player;
                    ChildLink slot;
                    Equipment equip;
                    TextLabel label;
                    // Kind 4 is the item option menu. The player is the parent's widget value, the
                    // item is child 4's value, and the pressed row's label carries the command
                    // code. Only clicks (mode 0) act.
                    if ((player = (Comment) parent.widget().getValue()) != null && (slot = (ChildLink) ctx.findWidget(4)) != null
                            && (equip = (Equipment) slot.getValue()) != null && mode == 0 && (label = (TextLabel) slot.target) != null) {
                        int action;
                        switch (action = label.getCode()) {
                            case 11096:
                                if (GameState.equipItem(player, equip)) {
                                    Dialog.showActor(parent, player, false);
                                    ctx.consume();
                                }
                                break;
                            case 11097:
                                if (GameState.bindItem(player, equip)) {
                                    ctx.consume();
                                }
                                break;
                            // 11098 and 11110 flip the same row. Comparing relabels the row with
                            // text 9 and code 11110, and the next press shows the item alone and
                            // restores text 3 and code 11098.
                            case 11098:
                                Dialog.showEquip(ctx, player, equip, true);
                                label.setText(GameStrings.getText(9));
                                label.setCommandCode(11110);
                                break;
                            case 11099:
                                if (GameState.identifyItem(parent, player, equip, null)) {
                                    ctx.consume();
                                }
                                break;
                            case 11100:
                                GameState.embedGem(player, equip, ctx);
                                break;
                            case 11102:
                                if (GameState.discardItem(player, equip)) {
                                    parent.sendAction(50);
                                    ctx.consume();
                                }
                                break;
                            case 11103:
                                if (GameState.unequipItem(player, equip)) {
                                    ctx.consume();
                                    Dialog.showActor(parent, player, false);
                                }
                                break;
                            case 11104:
                                // A restricted item closes the menu and lists the bag's
                                // appraisable items instead. Any other item is used, and the actor
                                // view redraws.
                                if (equip.isRestricted()) {
                                    ctx.consume();
                                    showAppraisableItems(player, parent);
                                    break;
                                }
                                if (GameState.useItem(player, equip, true)) {
                                    Dialog.showActor(parent, player, false);
                                    ctx.consume();
                                }
                                break;
                            case 11105:
                                Dialog.showMessage("功能尚在开发中！");
                                break;
                            case 11106:
                                Dialog.showItemMenu(GameState.currentPlayer, (byte) 1, equip, null, parent);
                                ctx.consume();
                                break;
                            case 11107:
                                if (GameState.putOnShelf(equip)) {
                                    parent.sendAction(50);
                                    ctx.consume();
                                }
                                break;
                            case 11108:
                                if (GameState.takeOffShelf(equip)) {
                                    parent.sendAction(50);
                                    ctx.consume();
                                }
                                break;
                            case 11109:
                                if (GameState.updateShelfItem(equip)) {
                                    ctx.consume();
                                }
                                break;
                            case 11110:
                                Dialog.showEquip(ctx, player, equip, false);
                                label.setText(GameStrings.getText(3));
                                label.setCommandCode(11098);
                                break;
                            case 11111:
                                // 11111 and 11112 close the menu whether or not the state change
                                // succeeds, and the parent redraws only on success.
                                if (GameState.changeBagItemState(player, equip, 1)) {
                                    parent.sendAction(50);
                                }
                                ctx.consume();
                                break;
                            case 11112:
                                if (GameState.changeBagItemState(player, equip, 0)) {
                                    parent.sendAction(50);
                                }
                                ctx.consume();
                                break;
                            case 11113:
                                // 11113 to 11115 need the parent's Dispatcher and act on its army.
                                if (dispatcher != null) {
                                    if (Army.transferItem(dispatcher.getArmy(), player, equip)) {
                                        parent.sendAction(50);
                                    }
                                    ctx.consume();
                                }
                                break;
                            case 11114:
                                if (dispatcher != null) {
                                    if (Army.depositItem(dispatcher.getArmy(), equip)) {
                                        parent.sendAction(50);
                                    }
                                    ctx.consume();
                                }
                                break;
                            case 11115:
                                if (dispatcher != null) {
                                    if (Army.depositAll(dispatcher.getArmy(), equip)) {
                                        parent.sendAction(50);
                                    }
                                    ctx.consume();
                                }
                                break;
                            case 11116:
                                if (GameState.organizeBag(parent)) {
                                    ctx.consume();
                                }
                                break;
                            case 11180:
                            case 11181:
                                // 11181 adds the item to decomposition and 11180 removes it; the
                                // flag tells them apart.
                                GameState.addToDecompose(parent, equip, action == 11181);
                                ctx.consume();
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            case 7: {
                // Kind 7 is a choice box, and only its close event acts. With a parent, the parent
                // gets 51. Without one, the next pushed code decides: 0 does nothing, 101 and 102
                // are guest actions, and any other non-negative code starts the timed effect of
                // that number.
                if (mode == 1) {
                    ctx.consume();
                    Dialog parent;
                    if ((parent = ctx.getParent()) != null) {
                        parent.sendAction(51);
                        return;
                    }
                    byte action;
                    if ((action = ctx.nextCode()) >= 0) {
                        switch (action) {
                            case 0:
                                return;
                            case 101:
                                GameState.renameGuestRole();
                                return;
                            case 102:
                                GameState.changeGuestAccount();
                                return;
                            default:
                                GameState.addTimedEffect(action);
                                break;
                        }
                    }
                }
                return;
            }
            case 13: {
                ChildLink link;
                // Kind 13 lists commands in child 2. A null row closes the list. A click runs an
                // Integer row as a global code on the parent, targeting the owner's army view.
                if ((link = ctx.findChild(2)) != null) {
                    Vector camps = (Vector) link.getValue();
                    if (camps == null || camps.size() == 0) return;
                    if (!Util.isOutOfRange(link.index, camps)) {
                        Dispatcher owner = ctx.getDispatcher();
                        ArmyView view = null;
                        if (owner != null) {
                            view = owner.armyView();
                        }
                        Object target;
                        if ((target = camps.elementAt(link.index)) == null) {
                            ctx.consume();
                            return;
                        }
                        if (mode == 0) {
                            ctx.consume();
                            if (target instanceof Integer) {
                                handleCodeWithTarget(ctx.getParent(), ((Integer) target).intValue(), view);
                            }
                        }
                    }
                }
                return;
            }
            case 14: {
                // Kind 14 in state 1 only pushes a code: 10 for button 2, and 20 for button 3 or
                // for close. Otherwise the widget value is an effect id, which button 2 sends with
                // 1 and button 3 with 2. A sent effect resets the cooldown, drops the notice and
                // refreshes the parent.
                if (ctx.state == 1) {
                    if (mode == 0) {
                        Widget w = ctx.getFocusedWidget();
                        if (w != null) {
                            ctx.consume();
                            int kind = w.getCode();
                            if (kind == 2) {
                                ctx.pushCode((byte) 10);
                                return;
                            }
                            if (kind == 3) {
                                ctx.pushCode((byte) 20);
                            }
                        }
                        return;
                    }
                    if (mode == 1) {
                        ctx.consume();
                        ctx.pushCode((byte) 20);
                        return;
                    }
                }
                Widget w = ctx.widget();
                if (w != null && w.getValue() != null) {
                    int effectId = ((Integer) w.getValue()).intValue();
                    ByteReader effect = null;
                    if (mode == 1) {
                        ctx.consume();
                        return;
                    }
                    if (mode == 0) {
                        w = ctx.getFocusedWidget();
                        if (w == null) return;
                        int kind = w.getCode();
                        ctx.consume();
                        if (kind == 2)
                            effect = Network.createEffect(effectId, (byte) 1);
                        else if (kind == 3)
                            effect = Network.createEffect(effectId, (byte) 2);
                    }
                    if (effect != null) {
                        Network.send(effect);
                        Network.cooldownEnd = 0L;
                        GameState.removeNotice(effectId);
                        Dialog parent = ctx.getParent();
                        if (parent != null)
                            parent.sendAction(50);
                    }
                }
                return;
            }
            case 15: {
                // Kind 15 is a picker. Child 2 holds the rows, the pressed label's text is read,
                // and the next pushed code tells what the rows mean. A null list closes the
                // picker.
                if (ctx == null) return;
                Dispatcher owner = ctx.getDispatcher();
                Dialog parent = ctx.getParent();
                ChildLink slot;
                if ((slot = (ChildLink) ctx.findWidget(2)) == null)
                    return;
                Object value;
                if ((value = slot.getValue()) == null) {
                    ctx.consume();
                    return;
                }
                Object target = null;
                if (value instanceof Vector) {
                    Vector targets = (Vector) value;
                    if (!Util.isOutOfRange(slot.index, targets))
                        target = targets.elementAt(slot.index);
                }
                TextLabel label;
                String text;
                if ((label = ((TextLabel) slot.target)) == null) {
                    return;
                }
                if ((text = label.getText()) == null) return;

                byte kind = ctx.nextCode();
                Equipment shown;
                // modes 4 and 5 only preview the entry
                if (mode != 4 && mode != 5) {
                    if (mode != 0) return;
                    // 21 runs handleMenuAction, 22 resets the orders for 30105 and 30106, and 20
                    // sets the army state or stage. 19 feeds handleArmyStateCommand, and 15 and 16
                    // run global codes on the parent.
                    if (kind == 21) {
                        ctx.consume();
                        if (target instanceof Integer)
                            handleMenuAction(((Integer) target).intValue(), parent);
                        return;
                    }
                    if (kind == 22) {
                        ctx.consume();
                        if ((target instanceof Integer) && (owner != null)) {
                            Army army;
                            if ((army = owner.getArmy()) == null) {
                                return;
                            }
                            switch (((Integer) target).intValue()) {
                                case 30105:
                                case 30106:
                                    Army.resetOrders(army);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    if (kind == 20) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            switch (((Integer) target).intValue()) {
                                case 30100:
                                    Army.setArmyState(owner.value);
                                    return;
                                case 30101:
                                    Army.setArmyStage(1);
                                    return;
                                case 30102:
                                    Army.setArmyStage(2);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    if (kind == 19) {
                        if (target instanceof Integer) {
                            handleArmyStateCommand(parent, (Integer) target);
                        }
                        ctx.consume();
                        return;
                    }
                    if (kind == 15) {
                        if (target instanceof Integer) {
                            handleCodeFor(parent, ((Integer) target).intValue());
                        }
                        ctx.consume();
                        return;
                    }
                    if (kind == 16) {
                        if (target instanceof Integer) {
                            handleCodeFor(parent, ((Integer) target).intValue());
                        }
                        ctx.consume();
                        return;
                    }
                    if (kind == 13) {
                        Equipment equip;
                        if ((equip = (Equipment) target) == null) {
                            ctx.consume();
                            return;
                        }
                        // 13 shows an item's name and description, with a hint line when it has
                        // extra detail. When the index equals the count, it also shows the owner's
                        // prompt.
                        String detailText = equip.displayName(true) + "\n" + equip.getDescription(null, -1, false);
                        if (equip.hasExtra()) {
                            detailText = detailText + "\n" + ColorText.colorize("（点击选项可查看详细）", 0xffff00);
                        }
                        Dialog.showText(ctx, detailText);
                        if (slot.count == slot.index) {
                            ChatMessage.showPrompt(equip, owner.value);
                        }
                        return;
                    }
                    if (kind == 14) {
                        PriceInfo info;
                        if ((info = (PriceInfo) target) == null) {
                            ctx.consume();
                            return;
                        }
                        Dialog.showText(ctx, info.describe(false));
                        return;
                    }
                    if (kind == 3) {
                        if (value instanceof Object[]) {
                            ctx.consume();
                            if (text.equals(GameStrings.getText(79))) {
                                PlayerInfo.useOnPlayer((Comment) ((Object[]) value)[0], (Equipment) ((Object[]) value)[1], ctx);
                            }
                        }
                        return;
                    }
                    if (kind == 10) {
                        if (target instanceof Integer) {
                            // 10 asks the server for the effect. A positive short in the reply
                            // starts that battle, and otherwise the stones reset. The picker
                            // closes only when a reply came.
                            int effectId = ((Integer) target).intValue();
                            StoneSlots stones = Game.getStoneSlots();
                            boolean sentResponse;
                            if (!Network.send(Network.findEffect(effectId))) {
                                sentResponse = false;
                            } else {
                                ByteReader payload;
                                if ((payload = Network.receive()) == null) {
                                    sentResponse = false;
                                } else {
                                    short dialogId;
                                    if ((dialogId = payload.readShort()) > 0) {
                                        GameState.startBattle(dialogId);
                                        sentResponse = true;
                                    } else {
                                        StoneSlots.reset(stones);
                                        sentResponse = true;
                                    }
                                }
                            }
                            if (sentResponse) {
                                ctx.consume();
                            }
                        }
                        return;
                    }
                    if (kind == 7) {
                        if (value instanceof ServerEntry) {
                            // 7 is the server entry choice. Text 146 needs the player's level to
                            // reach requiredLevel, so a level 25 player with a map of 30 gets the
                            // message. At a high enough level the parent list closes as well.
                            ServerEntry map = (ServerEntry) value;
                            ctx.consume();
                            if (text.equals(GameStrings.getText(146))) {
                                if (GameState.currentPlayer.getLevel() < map.requiredLevel) {
                                    Dialog.showMessage("进入活动地图至少需要" + map.requiredLevel + "级！");
                                    return;
                                }
                                parent.consume();
                            }
                        }
                        return;
                    }
                    // 4 passes the value to handleMenuOption on the parent, as its target.
                    if (kind == 4) {
                        if (!(value instanceof Equipment) && !(value instanceof Goods)) {
                            return;
                        }
                        ctx.consume();
                        handleMenuOption(ctx.getParent(), value, text);
                        return;
                    }
                    if (kind == 17) {
                        Equipment gem = (Equipment) value;
                        if (owner != null && gem != null) {
                            Equipment equip = owner.equipment();
                            Comment player = owner.getActor();
                            byte strategy = (byte) owner.value;
                            if (text.equals(GameStrings.getText(4))) {
                                ctx.consume();
                                return;
                            }
                            if (text.equals(GameStrings.getText(152))) {
                                GameState.identifyItem(parent, player, gem, ctx);
                                return;
                            }
                            if (text.equals(GameStrings.getText(153))) {
                                if (!Network.send(Network.roll(strategy,
                                        gem.kindCode, gem.level, true))) {
                                    return;
                                }
                                String msg = ColorText.colorize("鉴定结果", 65280) + "\n" + Equipment.composeText(equip, gem, (byte) 1);
                                // strategy comes from owner.value narrowed to a byte. Only 1 (a
                                // whole new record) puts it in the item's slot and refreshes the
                                // parent. Every other value merges it into the equipment.
                                if (strategy == 1) {
                                    player.skills.put(equip, gem.id);
                                    if (parent != null) parent.sendAction(50);
                                } else {
                                    equip.merge(gem);
                                }
                                Dialog.showCompose(parent, gem, player, ctx, equip, 2, msg);
                            }
                            return;
                        }
                        ctx.consume();
                        return;
                    }
                    if (kind == 1) {
                        Equipment gem;
                        if ((gem = (Equipment) target) == null) {
                            ctx.consume();
                            return;
                        }
                        Equipment equip;
                        // 1 sets a gem into the owner's equipment. After a failed last embed a
                        // confirmation shows, and NO stops. The picker then lists the gems still
                        // held, and the actor and equipment views redraw.
                        if ((equip = (Equipment) ctx.getOwner()).lastEmbedFailed() && Dialog.confirm(GameStrings.getText(1),
                                "您确定要进行镶嵌吗？\n当前宝石属性:\n"
                                + ColorText.colorize(equip.gemText(true), 65280) + "\n"
                                + ColorText.colorize("该装备上次镶嵌失败，如果继续镶嵌，原镶嵌属性将清空，重新计算！",
                                16711680), 6) == Dialog.NO) {
                            return;
                        }
                        StringBuffer buffer = new StringBuffer();
                        GameState.embedGemInto(GameState.currentPlayer, equip, gem, buffer);
                        // the picker offers the gems still held (the one set in may be used up)
                        ChildLink gemList = ctx.findChild(2);
                        if (gemList != null) {
                            gemList.setValue(GameState.currentPlayer.skills.getGemsFor(equip));
                            Dialog.open(ctx, null, null, true);
                        }
                        Dialog.showActorText(ctx, GameState.currentPlayer, buffer.toString(), false);
                        Dialog.showEquip(Dialog.findDialog(4), GameState.currentPlayer, equip, false);
                        Dialog.showActor(Dialog.findDialog(2), GameState.currentPlayer, false);
                        return;
                    }
                    if (kind == 0) {
                        // 0 carries [item, prices]. Text 125 makes the item the parent's selected
                        // item and runs supply text 114. Text 23 shows the supply price with
                        // prices[2].
                        if (value instanceof Object[]) {
                            Object[] args = (Object[]) value;
                            ctx.consume();
                            if (text.equals(GameStrings.getText(125))) {
                                if (parent != null) {
                                    Dispatcher holder;
                                    if ((holder = (Dispatcher) parent.getOwner()) != null) {
                                        holder.setSelectedItem((Equipment) args[0]);
                                        handleMenuCommand(parent, GameStrings.getText(114));
                                    }
                                }
                                return;
                            }
                            if (text.equals(GameStrings.getText(23))) {
                                Equipment equip = (Equipment) args[0];
                                int[] prices = (int[]) args[1];
                                Goods.showSupplyPrice(ctx.getParent(), equip, prices[2], prices);
                            }
                        }
                        return;
                    }
                    if (kind == 23) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            handleArmyCommand(parent, ((Integer) target).intValue());
                        }
                        return;
                    }
                    if (kind == 24) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            int id = ((Integer) target).intValue();
                            // 24 maps -10 to recall (30110), and -11 and -12 to 902 and 903. Any
                            // other id sets the army state.
                            switch (id) {
                                case -10:
                                    handleArmyCommand(parent, 30110);
                                    break;
                                case -11:
                                    handleArmyCommand(parent, 902);
                                    break;
                                case -12:
                                    handleArmyCommand(parent, 903);
                                    break;
                                default:
                                    Army.setArmyState(id);
                                    break;
                            }
                        }
                        return;
                    }
                    if (kind == 25) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            handleCodeFor(parent, ((Integer) target).intValue());
                        }
                        return;
                    }
                    if (kind == 26) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            handleRewardCommand(parent, (Integer) target);
                        }
                        return;
                    }
                    if (kind == 28) {
                        if (!(target instanceof Integer)) {
                            ctx.consume();
                            return;
                        }
                        // 28 confirms compose for 11185, and continues it with 0, 1 or 2 for
                        // 11186, 11188 and 11189. The picker stays open.
                        switch (((Integer) target).intValue()) {
                            case 11185:
                                GameState.confirmCompose(parent, ctx);
                                break;
                            case 11186:
                                GameState.continueCompose(parent, ctx, (byte) 0);
                                break;
                            case 11188:
                                GameState.continueCompose(parent, ctx, (byte) 1);
                                break;
                            case 11189:
                                GameState.continueCompose(parent, ctx, (byte) 2);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (kind == 29) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            // 29 requests marriage only for 1.
                            if (((Integer) target).intValue() == 1) {
                                GameState.requestMarriage();
                            }
                        }
                        return;
                    }
                    if ((kind == 30) || (kind == 31)) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            handleTeamCommand(parent, (Integer) target);
                        }
                        return;
                    }
                    // the building panel of the war screen (Dialog.showBuildingPanel)
                    if (kind == 32) {
                        ctx.consume();
                        if (target instanceof Integer) {
                            handleBuildingCommand(parent, ((Integer) target).intValue());
                        }
                        return;
                    }
                    // kind 27 is the last kind handled here. When the row was chosen before (its
                    // hint is on show: 再次点击确认选择), the target becomes the material of the
                    // owner's goods. Otherwise control falls out of the if to the compose hint below.
                    if (kind != 27) {
                        return;
                    }
                    if (!(target instanceof Equipment) || parent == null || owner == null) {
                        ctx.consume();
                        return;
                    }
                    shown = (Equipment) target;
                    if (owner.getMaterial() == shown) {
                        GameState.setComposeMaterial(parent, owner.getGoods(), shown);
                        ctx.consume();
                        return;
                    }
                } else {
                    if (kind == 13) {
                        Equipment equip = (Equipment) target;
                        if (equip != null) {
                            String detailText = equip.displayName(true) + "\n" + equip.getDescription(null, -1, false);
                            if (equip.hasExtra()) {
                                detailText = detailText + "\n" + ColorText.colorize("（点击选项可查看详细）", 0xffff00);
                            }
                            Dialog.showText(ctx, detailText);
                        }
                        return;
                    }
                    if (kind == 14) {
                        PriceInfo info = (PriceInfo) target;
                        if (info != null) Dialog.showText(ctx, info.describe(false));
                        return;
                    }
                    if (kind != 27) {
                        return;
                    }
                    if (!(target instanceof Equipment) || parent == null || owner == null) {
                        return;
                    }
                    shown = (Equipment) target;
                }
                // reached only for kind 27, from either the preview branch or mode 0 when the
                // row was not chosen before: the picker keeps the one whose hint is on show.
                owner.setMaterial(shown);
                Dialog.showText(ctx, GameState.composeHint(shown));
                return;
            }
            case 16: {
                ChildLink link;
                if ((link = ctx.findChild(2)) != null) {
                    // Kind 16 is the other picker. Child 2 holds the rows, and only clicks act.
                    // The next pushed code says what the chosen row sets, mostly on the parent's
                    // Dispatcher. The picker closes after any branch that does not return first.
                    Vector entries = (Vector) link.getValue();
                    if (entries == null || entries.size() == 0) return;
                    if (!Util.isOutOfRange(link.index, entries)) {
                        Object entry;
                        if ((entry = entries.elementAt(link.index)) != null) {
                            Dispatcher owner = (Dispatcher) ctx.getOwner();
                            Dialog parent = ctx.getParent();
                            Dispatcher parentOwner = null;
                            int parentKind = -1;
                            if (parent != null) {
                                parentKind = parent.kind();
                                if (parent.getOwner() != null && parent.getOwner() instanceof Dispatcher) {
                                    parentOwner = (Dispatcher) parent.getOwner();
                                }
                            }
                            if (mode != 0) {
                                return;
                            }
                            byte kind;
                            if ((kind = ctx.nextCode()) == 33) {
                                ctx.consume();
                                if (!(entry instanceof Integer) || owner == null || owner.getArmy() == null) {
                                    return;
                                }
                                dispatchCityCommand(((Integer) entry).intValue(), parent, owner.getArmy());
                            } else if (kind == 31) {
                                ctx.consume();
                                if (!(entry instanceof Integer)) {
                                    return;
                                }
                                Army.setArmyState(((Integer) entry).intValue());
                            } else if (kind == 29) {
                                if (!(entry instanceof Integer)) {
                                    return;
                                }
                                if (parent != null) {
                                    if (parentOwner != null && parentOwner.getArmy() != null) {
                                        // 29 sets the parent army's formation from the row and
                                        // posts 133. 28 sets the parent Dispatcher's value and
                                        // posts 121.
                                        parentOwner.getArmy().formation = ((Integer) entry).byteValue();
                                    }
                                    parent.sendAction(133);
                                }
                            } else if (kind == 28) {
                                if (!(entry instanceof Integer)) {
                                    return;
                                }
                                if (parent != null) {
                                    if (parentOwner != null) {
                                        parentOwner.value = (Integer) entry;
                                    }
                                    parent.sendAction(121);
                                }
                            } else if (kind == 27) {
                                if (!(entry instanceof Integer)) {
                                    return;
                                }
                                handleListCommand(parent, (Integer) entry);
                            } else if (kind == 26) {
                                if (!(entry instanceof Integer)) {
                                    return;
                                }
                                switch (((Integer) entry).intValue()) {
                                    case 30052:
                                        Dialog.openSessionView(Game.warSession);
                                        break;
                                    case 30053:
                                        Dialog.openSessionList(Game.warSession, (byte) 1, -1, -1);
                                        break;
                                    case 30054:
                                        Dialog.openTab((byte) 1);
                                        break;
                                    case 30059:
                                        Dialog.openSessionLog(Game.warSession);
                                        break;
                                    case 30060:
                                        Dialog.openSessionList(Game.warSession, (byte) 1, -1, 13112);
                                        break;
                                    case 30061:
                                        Dialog.openSessionOptions(Game.warSession);
                                        break;
                                    case 30070:
                                        if (GameState.currentPlayer != null) {
                                            Army.openArmy(GameState.currentPlayer.armyId());
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 25) {
                                if (!(entry instanceof Integer)) {
                                    return;
                                }
                                handleCode(((Integer) entry).intValue());
                            } else if (kind == 21) {
                                if (!(entry instanceof Object[]) || parent == null) {
                                    return;
                                }
                                Object[] args = (Object[]) entry;
                                // 21 sets the parent record's id and label, with an empty label
                                // for id -1, and posts 50. When there is no record, it adds one to
                                // the book and posts 114 on success.
                                int recordId = (Integer) args[0];
                                RecordEntry record = null;
                                if (parentOwner != null) {
                                    record = parentOwner.record();
                                }
                                if (record != null) {
                                    record.id = (short) recordId;
                                    if (record.id == -1) {
                                        record.label = "";
                                    } else if (link.target != null && link.target instanceof TextLabel) {
                                        record.label = ((TextLabel) link.target).getText();
                                    }
                                    parent.sendAction(50);
                                } else if (RecordBook.add(args)) {
                                    parent.sendAction(114);
                                }
                            } else if (kind == 22) {
                                // 22 and 24 set the first and second choice of the parent's
                                // record.
                                parentOwner.record().firstChoice = ((Integer) entry).byteValue();
                                parent.sendAction(50);
                            } else if (kind == 24) {
                                parentOwner.record().secondChoice = ((Integer) entry).byteValue();
                                parent.sendAction(50);
                            } else if (kind == 23) {
                                if (!(entry instanceof Integer) || owner == null) {
                                    return;
                                }
                                int choice = (Integer) entry;
                                Army.applyToView(parent, owner.armyView(), choice);
                            } else if (kind != 18 && kind != 19 && kind != 20) {
                                if (kind == 3) {
                                    if (!(entry instanceof Equipment) || owner == null) {
                                        return;
                                    }
                                    // 3 equips the item into the slot given by the owner's value.
                                    // 4 identifies the item and refreshes the parent on success.
                                    Equipment equip = (Equipment) entry;
                                    byte strategy = (byte) owner.value;
                                    GameState.equipItemSlot(GameState.currentPlayer, equip, strategy);
                                    Dialog.showActor(ctx.getParent(), GameState.currentPlayer, false);
                                } else if (kind == 4) {
                                    if (!(entry instanceof Equipment) || owner == null) {
                                        return;
                                    }
                                    Equipment equip = (Equipment) entry;
                                    if (GameState.identifyItem(parent, owner.getActor(), equip, null) && parent != null) {
                                        parent.sendAction(50);
                                    }
                                } else if (kind == 13) {
                                    // 13 and 14 store the chosen Byte in the market's filter
                                    // widget (6804) or sort widget (6806). They then redraw the
                                    // list for kind 150 or the grid for kind 68.
                                    if (!(entry instanceof Byte) || parent == null) {
                                        return;
                                    }
                                    Widget field;
                                    if ((field = parent.findWidget(6804)) != null) {
                                        field.setValue(entry);
                                    }
                                    if (parentKind == 150) {
                                        Dialog.refreshList(parent);
                                    } else if (parentKind == 68) {
                                        Dialog.refreshGrid(parent, true);
                                    }
                                } else if (kind == 14) {
                                    if (!(entry instanceof Byte) || parent == null) {
                                        return;
                                    }
                                    Widget field;
                                    if ((field = parent.findWidget(6806)) != null) {
                                        field.setValue(entry);
                                    }
                                    if (parentKind == 150) {
                                        Dialog.refreshList(parent);
                                    } else if (parentKind == 68) {
                                        Dialog.refreshGrid(parent, false);
                                    }
                                } else if (kind == 15) {
                                    if (!(entry instanceof Integer) || parent == null) {
                                        return;
                                    }
                                    if (parent.getDispatcher() != null) {
                                        parent.getDispatcher().value = (Integer) entry;
                                    }
                                    Dialog.refreshView(parent);
                                } else if (kind == 34) {
                                    if (!(entry instanceof Integer) || parent == null) {
                                        return;
                                    }
                                    applyListChoice(parent, ((Integer) entry).intValue());
                                }
                            } else {
                                // 18, 19 and 20 set the parent army's attack, defense or move
                                // mode.
                                if (!(entry instanceof Integer) || parentOwner == null || parentOwner.getArmy() == null) {
                                    return;
                                }
                                int choice = (Integer) entry;
                                switch (kind) {
                                    case 18:
                                        parentOwner.getArmy().attackMode = (byte) choice;
                                        break;
                                    case 19:
                                        parentOwner.getArmy().defenseMode = (byte) choice;
                                        break;
                                    case 20:
                                        parentOwner.getArmy().moveMode = (byte) choice;
                                        break;
                                    default:
                                        break;
                                }
                                parentOwner.refresh();
                            }
                        }
                        ctx.consume();
                    }
                }
                return;
            }
            case 18: {
                // Kind 18 is role creation. 1 closes all dialogs, and 51 or widget 6 opens the
                // role panel. 29 and 30 read the class from record 3, and 30 also sends the
                // creation and logs in with the role at Game.slotIndex.
                if (mode == 1) {
                    Dialog.closeAll();
                    return;
                }
                PlayerInfo info;
                if ((info = (PlayerInfo) ctx.widget().getValue()) == null) return;
                if (mode == 51) {
                    Camera.panelFor(info.roleId()).open(ctx);
                    return;
                }
                if ((mode != 30) && (mode != 29)) {
                    Widget focusedWidget;
                    if (mode == 0 && (focusedWidget = ctx.getFocusedWidget()) != null) {
                        if (focusedWidget.getCode() == 6) {
                            Camera.panelFor(info.roleId()).open(ctx);
                            return;
                        }
                        ChildLink link;
                        // A click in a choice list sets the draft role according to the list's
                        // code: 2 for race, 3 for class with the level reset to 0, 4 for level and
                        // 5 for face, each taken from the list's index. Choosing index 2 in list 3
                        // sets class 2 and level 0.
                        if ((link = focusedWidget.getParent()) != null && link.count != link.index) {
                            int kind = link.getCode();
                            int newValue = link.index;
                            switch (kind) {
                                case 2:
                                    info.setRace((byte) newValue);
                                    break;
                                case 3:
                                    info.setClass((byte) newValue);
                                    info.setLevel(0);
                                    break;
                                case 4:
                                    info.setLevel(newValue);
                                    break;
                                case 5:
                                    info.setFace((byte) newValue);
                                    break;
                                default:
                                    break;
                            }
                            Dialog.showPlayerInfo(ctx, info);
                        }
                    }
                } else {
                    ByteReader effect;
                    if ((effect = Camera.recordAt(3)) != null) {
                        info.setClass(effect.readByte());
                        if (mode != 30) {
                            return;
                        }
                        if (Network.send(Network.createRoleRequest(info))) {
                            enterRole(Game.playerAt(Game.slotIndex));
                        }
                    }
                }
                return;
            }
            case 21:
                return;
            case 35: {
                if (ctx == null) {
                    return;
                }
                // Kind 35 uses an item. In a click, the last row (index equals count) or button 3
                // uses it, and button 4 shows its text.
                byte act = ctx.nextCode();
                Dispatcher dispatcher;
                ChildLink slot;
                Widget selectedItem;
                Equipment equip;
                if ((dispatcher = ctx.getDispatcher()) == null) return;
                if ((slot = ctx.findChild(5)) == null) return;
                if ((selectedItem = (SelectableItem) slot.target) == null) return;
                if ((equip = (Equipment) selectedItem.getValue()) == null) return;
                int stateMode = -1;
                if (mode == 0) {
                    Widget focusedWidget;
                    if ((focusedWidget = ctx.getFocusedWidget()) == null) return;
                    if (slot.count != slot.index && focusedWidget.getCode() != 3) {
                        if (focusedWidget.getCode() == 4)
                            stateMode = 4;
                    } else {
                        stateMode = 3;
                    }
                }
                switch (stateMode) {
                    case 3: {
                        boolean isSingleUse;
                        // The whole stack is used when it is a single item or bound. Action 0 uses
                        // the item on the player: level -10000 uses the heal items, and a
                        // restricted item opens the appraisal list. Action 1 uses it on the
                        // Dispatcher's equipment and pet.
                        boolean useAll = isSingleUse = equip.count == 1;
                        if (equip.isBound()) {
                            useAll = true;
                        }
                        boolean success = false;
                        if (act == 0) {
                            if (equip.level == -10000) {
                                GameState.useHealItems(GameState.currentPlayer);
                                success = true;
                                isSingleUse = true;
                            } else {
                                if (equip.isRestricted()) {
                                    ctx.consume();
                                    showAppraisableItems(GameState.currentPlayer, null);
                                    return;
                                }
                                success = GameState.useItem(GameState.currentPlayer, equip, useAll);
                            }
                        } else if (act == 1) {
                            success = GameState.useItemOn(GameState.currentPlayer, equip, useAll,
                                    dispatcher.equipment(), (Pet) dispatcher.extra());
                        }
                        if (success) {
                            if (ctx.getParent() != null)
                                ctx.getParent().sendAction(50);
                            Dialog.refreshActor(ctx, GameState.currentPlayer);
                            // After a use from a stack, the remaining count is shown. A stack of 5
                            // used once shows the item with its new count.
                            if (!isSingleUse) {
                                String notice = ColorText.colorize("已使用(剩"
                                                + equip.count + ")",
                                        16711680);
                                Dialog.showEquipText(ctx, equip, notice);
                            }
                        }
                        break;
                    }
                    case 4:
                        Dialog.showEquipText(ctx, equip, null);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 36:
                routeEffectCommand(ctx, mode);
                return;
            case 37:
                handleCommand(ctx, mode, null);
                return;
            case 41:
                return;
            case 42:
                handleMailBoxCommand(ctx, mode);
                return;
            case 43:
                handleMailWrite(ctx, mode);
                return;
            case 44:
                handleMailAction(ctx, mode);
                return;
            case 46: {
                // Kind 46 is an NPC talk menu and reacts to modes 0 and 6. Button 9 selects its
                // item. Otherwise the row's code, when positive, is pushed and read back to choose
                // how the row's value is used.
                if (mode != 0 && mode != 6) {
                    return;
                }
                Dispatcher dispatcher = (Dispatcher) ctx.getOwner();
                Item item = null;
                MailMessage mail = null;
                if (dispatcher != null) {
                    item = dispatcher.item();
                    mail = dispatcher.getMailBox();
                }
                ChildLink slot;
                if ((slot = ctx.findChild(6)) == null)
                    return;
                Widget pressed;
                if ((pressed = ctx.getFocusedWidget()) != null && pressed.getCode() == 9 && dispatcher != null) {
                    Equipment picked = (Equipment) pressed.getValue();
                    dispatcher.setSelectedItem(picked);
                    picked.onSelected();
                    return;
                }
                Object value = slot.target.getValue();
                // a row of an NPC's talk menu tells how its value is read (Dialog.showTalk)
                if (slot.target.getCode() > 0) {
                    ctx.pushCode((byte) slot.target.getCode());
                }
                Equipment equip = null;
                if (dispatcher != null)
                    equip = dispatcher.equipment();
                switch (ctx.nextCode()) {
                    case 1:
                        ctx.consume();
                        if (value != null) {
                            Item.applyItemArgs(item, (Object[]) value);
                        }
                        return;
                    case 2: {
                        ctx.consume();
                        PriceInfo price = (PriceInfo) value;
                        Item.runEntry(GameState.currentPlayer, price, item, (byte) 3);
                        return;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13: {
                        // Codes 3 to 10, 12 and 13 carry a price index, which is checked with the
                        // item and the equipment. The menu closes when the check passes.
                        int index = ((Integer) value).intValue();
                        if (PriceInfo.checkPrice(ctx, item, equip, index))
                            ctx.consume();
                        return;
                    }
                    case 11: {
                        int index = ((Integer) value).intValue();
                        MailMessage.handleAction(ctx, mail, equip, index);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            case 54:
                return;
            case 55:
                handleMailRead(ctx, mode);
                return;
            case 60:
                routeContactCommand(ctx, mode);
                return;
            case 61:
                routePetPageCommand(ctx, mode);
                return;
            case 63:
                handleSettingsCommand(ctx, mode);
                return;
            case 64:
                routeChatCommand(ctx, mode);
                return;
            case 66:
                toggleOption(ctx, mode);
                return;
            case 68:
                routeMarketCommand(ctx, mode);
                return;
            case 72:
                routeSkillCommand(ctx, mode);
                return;
            case 73:
                routeTeamCommand(ctx, mode);
                return;
            case 74:
                handleArmyMenu(ctx, mode);
                return;
            case 76:
                handleMessageCommand(ctx, mode);
                return;
            case 79:
                handleCityMenu(ctx, mode);
                return;
            case 81:
                routeListCommand(ctx, mode);
                return;
            case 82:
                routePlayerSearchCommand(ctx, mode);
                return;
            case 83:
                handleCommentAction(ctx, mode);
                return;
            case 84:
                handleRelationAction(ctx, mode);
                return;
            case 85:
                routePhotoActionCommand(ctx, mode);
                return;
            case 86:
                routeAlbumCommand(ctx, mode);
                return;
            case 87:
                handleTargetCommand(ctx, mode);
                return;
            case 88:
                return;
            case 89:
                handleStoneSlotCommand(ctx, mode);
                return;
            case 90: {
                Dispatcher dispatcher;
                StoneSlots stones;
                ChildLink slot;
                if ((ctx != null)
                        && ((dispatcher = (Dispatcher) ctx.getOwner()) != null)
                        && ((stones = dispatcher.stoneSlots()) != null)
                        && ((slot = ctx.findChild(9001)) != null)) {
                    // Kind 90 selects a stone slot with the pressed code, at the index of child
                    // 9001.
                    int index = slot.index;
                    Widget pressed;
                    if (mode == 0 && (pressed = ctx.getFocusedWidget()) != null) {
                        StoneSlots.select(pressed.getCode(), stones, index);
                    }
                }
                return;
            }
            case 91:
                handleScriptCommand(ctx, mode);
                return;
            case 92:
                handleScriptSlotCommand(ctx, mode);
                return;
            case 93:
                handleOwnerAction(ctx, mode);
                return;
            case 95:
                handleWarehouseCommand(ctx, mode);
                return;
            case 96:
                handleItemOperation(ctx, mode, null);
                return;
            case 97:
                handleTaskPublish(ctx, mode);
                return;
            case 98:
                handleTaskUnitsCommand(ctx, mode);
                return;
            case 102:
                handleNewsCommand(ctx);
                return;
            case 103:
                handleArmyStateCommand(ctx, mode);
                return;
            case 104:
                handleNoticeCommand(ctx, mode);
                return;
            case 107:
                handleStoreCommand(ctx, mode);
                return;
            case 130:
                handleMapEvent(ctx, mode);
                return;
            case 131:
                handleCorpsEvent(ctx, mode);
                return;
            case 132:
                handleSupplyCommand(ctx, mode);
                return;
            case 133:
                handleCorpsMembersEvent(ctx, mode);
                return;
            case 135:
                handleStrategyEvent(ctx, mode);
                return;
            case 136:
                handleTroopMenu(ctx, mode);
                return;
            case 140:
                handleEventMenu(ctx, mode);
                return;
            case 141:
                handleArmyMenuEvent(ctx, mode);
                return;
            case 143:
                handleFortCommand(ctx, mode);
                return;
            case 200:
                handleGroupEvent(ctx, mode);
                return;
            case 201:
                handleComposeEvent(ctx, mode);
                return;
            case 211: {
                Widget pressed;
                if (ctx != null && mode == 0 && (pressed = ctx.getFocusedWidget()) != null) {
                    int code;
                    switch (code = pressed.getCode()) {
                        case 8:
                        case 9:
                            // Kind 211 swaps link 3 with label 9 for codes 8 and 9, and link 10
                            // with label 19 for codes 18 and 19. Any other code runs globally.
                            applyItemPair(ctx, 3, 9, code);
                            return;
                        case 18:
                        case 19:
                            applyItemPair(ctx, 10, 19, code);
                            return;
                        default:
                            handleCodeWithTarget(null, code, null);
                            break;
                    }
                }
                return;
            }
            case 212: {
                Widget pressed;
                if (mode == 0 && (pressed = ctx.getFocusedWidget()) != null) {
                    int code = pressed.getCode();
                    // Kind 212 closes before running the pressed code, so the code runs with the
                    // dialog already closed.
                    Dialog.close();
                    handleCodeWithTarget(ctx, code, null);
                }
                return;
            }
            case 213: {
                if (ctx == null) return;
                // Kind 213 is the login title. 31 and 32 connect with 0 and 1, and 51 counts as a
                // click.
                if (mode == 31) {
                    GameState.connectServer((byte) 0);
                    return;
                }
                if (mode == 32) {
                    GameState.connectServer((byte) 1);
                    return;
                }
                if (mode == 51) {
                    mode = 0;
                }
                Widget widget;
                if (mode == 0 && (widget = ctx.getFocusedWidget()) != null) {
                    switch (widget.getCode()) {
                        case 11238:
                            Camera.loginPanel(GameState.loginAccount, GameState.loginPassword).open(ctx);
                            return;
                        case 11239:
                            Camera.registerForm().open(ctx);
                            break;
                        case 11240:
                            Dialog.closeAll();
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            case 214:
                handleServerListCommand(ctx, mode);
                return;
            case 215:
            case 217: {
                // Kinds 215 and 217: 1 asks to exit and 31 redraws. Clicks open the login panel
                // (1, 3), toggle sound (2) or connect (5, 7); other codes run with the dialog.
                if (mode == 1) {
                    handleCode(11247);
                    return;
                }
                if (mode == 31) {
                    Dialog.redraw(ctx);
                    return;
                }
                Widget widget;
                if ((widget = ctx.getFocusedWidget()) != null && mode == 0) {
                    int code;
                    switch (code = widget.getCode()) {
                        case 1:
                        case 3:
                            Camera.loginPanel(GameState.loginAccount, GameState.loginPassword).open(ctx);
                            return;
                        case 2:
                            GameState.soundEnabled = (!GameState.soundEnabled);
                            Dialog.redraw(ctx);
                            return;
                        case 5:
                            GameState.connectServer((byte) 2);
                            return;
                        case 7:
                            GameState.connectServer((byte) 0);
                            return;
                        default:
                            handleCodeFor(ctx, code);
                            break;
                    }
                }
                return;
            }
            case 216: {
                ChildLink slot;
                if (ctx == null || (slot = ctx.findChild(1)) == null)
                    return;
                // Kind 216 is the role list. Child 1's index is the slot, and its role may be
                // null. Close starts timed effect 5 and still reaches the click check, which fails
                // for that mode.
                PlayerInfo player = Game.playerAt(slot.index);
                if (mode == 1) {
                    GameState.addTimedEffect(5);
                }
                Widget widget;
                if (mode == 0 && (widget = ctx.getFocusedWidget()) != null) {
                    int code;
                    if ((code = widget.getCode()) == 3) {
                        enterRole(player);
                        return;
                    }
                    if (code == 4) {
                        toggleRoleDeletion(ctx, player);
                        return;
                    }
                    ChildLink link;
                    if ((link = widget.getParent()) != null) {
                        switch (link.getCode()) {
                            case 1:
                                if (player != null) {
                                    Dialog.showRoleSlot(ctx, player);
                                    return;
                                }
                                createRole(slot.index);
                                return;
                            case 2:
                                // The arrows in list 2 wrap around: with 4 slots, left from 0 goes
                                // to 3, and right from 3 goes to 0.
                                if (link.index == 0) {
                                    if (slot.index > 0)
                                        slot.index--;
                                    else
                                        slot.index = (slot.getCount() - 1);
                                } else if (link.index == 1) {
                                    if (slot.index < (slot.getCount() - 1))
                                        slot.index++;
                                    else
                                        slot.index = 0;
                                }
                                Dialog.showRoleSlot(ctx, Game.playerAt(slot.index));
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /** A command code chosen from a list runs as the code of the dialog the list was opened from. */
    private static void handleListCommand(Dialog dialog, Integer code) {
        handleCodeWithTarget(dialog, code.intValue(), null);
    }

    /** A value chosen from a list is posted to the dialog the list was opened from. */
    private static void applyListChoice(Dialog dialog, int choice) {
        dialog.sendAction(choice);
    }

    /**
     * Closes the given dialog without acting on it.
     */
    public final void skipAction(Dialog parent) {
        parent.consume();
    }
}
