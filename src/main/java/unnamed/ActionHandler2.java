package unnamed;

/**
 * Routes numeric command codes from dialogs and menus to game actions. All work is done in static
 * methods, so the instance holds no state.
 */
public final class ActionHandler2 implements ActionHandler {

	private ActionHandler2() {
	}

	private static ActionHandler2 instance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards. The null
	 * check is not synchronized.
	 */
	public static ActionHandler2 getInstance() {
		if (instance == null)
			instance = new ActionHandler2();
		return instance;
	}

	// Modes 8/18 swap the child link out for the component, 9/19 the reverse.
	private static void applyItemPair(Dialog dialog, int fromCode, int toCode,
			int mode) {

		// Each lookup returns early on null, so a missing link, component or container leaves the
		// layout as it was and skips the relayout.
		ChildLink view = dialog.getChildLink(fromCode);
		if (view == null) {
			return;
		}

		// The event registered under toCode must be a TextLabel, or this cast throws
		// ClassCastException.
		TextLabel comp = (TextLabel) dialog.getEvent(toCode);
		if (comp == null) {
			return;
		}
		ContainerView container = dialog.getContainer();
		if (container == null) {
			return;
		}

		// Any other mode moves nothing, but the container is still relaid out below.
		switch (mode) {
		case 8:
		case 18:
			container.removeChild(view, false);
			container.addChild(comp);
			break;
		case 9:
		case 19:
			container.removeChild(comp, false);
			container.addChild(view);
			break;
		}
		container.updateAndLayout();
	}

	/**
	 * A null speaker is ignored. Codes other than 11117 to 11119 do nothing.
	 */
	public static void handleCommand(Dialog focus, int number,
			Equipment speaker) {
		if (speaker == null) {
			return;
		}
		switch (number) {
		case 11117:
			GameState.buyStallItem(speaker, focus);
			break;
		case 11118:
			GameState.buyWithScore(speaker, focus);
			break;
		case 11119:
			GameState.buyWithItemPoints(speaker, focus);
			break;
		}
	}

	public static final void handleCode(int number) {
		handleCodeWithTarget(null, number, null);
	}

	public static final void handleCodeFor(Dialog dialog, int number) {
		handleCodeWithTarget(dialog, number, null);
	}

	/**
	 * Both dialog and target may be null. Cases that need them check first and leave. Nothing
	 * follows the switch, so return and break end the call alike, and unlisted codes do nothing.
	 */
	public static final void handleCodeWithTarget(Dialog dialog, int number,
			ArmyView target) {
		ChatMessage info = null;
		Player owner = null;
		// owner is set only when the dialog belongs to a Player, and info only when there is an
		// owner.
		if (dialog != null && (dialog.getOwner() instanceof Player)) {
			owner = (Player) dialog.getOwner();
		}
		if (owner != null) {
			info = owner.getChat();
		}

		switch (number) {
		case 11000: {
			Camera.open(target, false);
			break;
		}
		case 938:
			Dialog.setMode(1);
			break;
		case 941:
		case 11249:
			Dialog.refresh();
			break;
		case 947:
			GameState.useHealItems(GameState.getPlayerData());
			break;
		case 945:
			GameState.useHealItems(GameState.currentPlayer);
			break;
		case 944:
		case 935:
		case 11209:
			Dialog.setOption(GameState.currentPlayer, -1);
			break;
		case 946:
			Dialog.open(GameState.getPlayerData(), null);
			break;
		case 11220:
			Dialog.reset();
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
			Dialog.setTargetValue(GameState.currentPlayer, 1);
			break;
		case 11208:
			Dialog.setTargetValue(GameState.currentPlayer, 0);
			break;
		case 30104:
			handleTroopCommand(dialog, number);
			break;
		case 936:
		case 11204:
			Dialog.showTip((byte) 0);
			break;
		case 937: {
			StringBuffer sb = new StringBuffer();
			sb.append("请尽快到附近的装备店修理装备!\n");
			sb.append("以下装备损坏");
			GameState.currentPlayer.log.appendText(false, sb);
			Dialog.showMessage(sb.toString());
			break;
		}
		case 11261:
			Dialog.showMessage("客服联系方式：可通过游戏内－系统－联系客服。与客服进行邮件沟通。客服会在每日工作时间段内，通过客服邮件回答你的问题。\n邮箱:service@support.example\n客服电话：000-00000000");
			break;

		case 11211: {
			Army.loadSlot(GameState.currentPlayer.getSlot());
			break;
		}
		case 11214:
			Army.leaveArmy(GameState.currentPlayer.getSlot());
			break;
		case 11286: {
			// This case needs chat info, which exists only for a dialog owned by a Player.
			if (info == null) {
				return;
			}
			Army.leaveArmy(info.id);
		}
			break;
		case 11018:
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
			Dialog.openMenu((byte) 0, 12);
			return;
		}
		case 11216: {
			Dialog.openMenu((byte) 0, 13);
			return;
		}
		case 11219:
			Dialog.openMenu((byte) 0, dialog);
			break;
		case 11242:
			Dialog.openRecords();
			break;
		case 11228: {
			GameState.handleMenuOpen((byte) 1, true);
		}
			break;
		case 11231: {
			GameState.handleMenuOpen((byte) 3, true);
		}
			break;

		case 903:
		case 902: {
			if (owner == null) {
				return;
			}
			// The shortcut receives the command code itself (902 or 903).
			owner.runShortcut(number);
			break;
		}
		case 11232: {
			// Dialogs are cleared before the request is sent, so they stay closed even if the
			// request fails.
			Dialog.clearDialogs();
			DataStream data = EffectOps.buildMailRequest();
			if (!EffectOps.isOk(data)) {
				return;
			}
			break;
		}
		case 11236:
			GameState.showSoldRecords();
			break;
		case 11235:
			GameState.openStallSettings(dialog);
			break;
		case 11234:
			GameState.startStall(dialog);
			break;
		case 11254:
			GameState.changeRoleInfo();
			break;
		case 11255:
			GameState.changeAccount();
			break;
		case 11279:
			break;
		case 11262:
			GameState.connectAndLogin();
			break;
		case 11264:
			GameState.requestPhoneChange();
			break;
		case 11265:
			GameState.requestUnbind();
			break;
		case 11266:
			GameState.requestRecovery();
			break;
		case 11258:
			GameState.bindPhone();
			break;
		case 11182:
			GameState.confirmDecompose(dialog);
			break;
		case 11270:
			GameState.changePassword();
			break;
		case 11252: {
			if (target == null) {
				break;
			}
			DataStream stream = EffectOps.buildApprenticeRequest(target
					.getId());
			if (EffectOps.isOk(stream)) {
				Dialog.showMessage("成功向对方发送拜师请求,请耐心等候!");
			}
		}
			break;
		case 11248:
			GameState.teleportToPartner(target);
			break;
		case 11251: {
			if (info == null) {
				break;
			}
			info.showTeamInfo(target);
		}
			break;
		case 11250: {
			if (info == null) {
				break;
			}
			info.showDetails(target);
		}
			break;
		case 11284:
			GameState.showBuffInfo();
			break;
		case 11283:
			Dialog.openTab(new Army(-1), (byte) 1);
			break;
		case 11281:
			Screens.reset();
			break;
		case 11280:
			if (target == null) {
				break;
			}
			GameState.showMonsterInfo(target.getId());
			break;
		case 11229:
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
			Dialog.openPanel(GameState.currentPlayer, (byte) 0, null, null, null);
			break;
		case 11038:
			Dialog.openPanel(target);
			break;
		case 11230:
			GameState.resetMapPos();
			return;
		case 11245:
			Photo.checkCameraAvailable();
			break;
		case 11241: {
			if (dialog == null) {
				return;
			}
			// Child link 5 must carry an Integer value, or the cast below throws.
			Widget widget = dialog.getChildLink(5);
			if (widget == null || widget.getValue() == null) {
				return;
			}
			int idx = ((Integer) widget.getValue()).intValue();
			Camera.open(idx, false);
			break;
		}
		case 11217:
			Dialog.openTab((byte) 1);
			break;
		case 11223:
		case 11036: {
			Dialog
					.showMessage("你发现这里了？这是个很有趣的名片系统，但很可惜，功能还未开放呢。请期待稍后的更新。");
		}
			break;
		case 11012: {
			ArmyView self;
			// Team actions follow the same order: local checks, then the server request, and only
			// after it succeeds, local updates, a message and the dialog timer.
			if ((self = GameState.currentPlayer) == null) {
				return;
			}
			if (!self.isTeamLeader()) {
				Dialog.showMessage("你不是队长不能解散队伍!");
				return;
			}
			if (!EffectOps.isOk(EffectOps.buildTeamRequest(
					(byte) 3, 0))) {
				return;
			}
			GameState.updateNpcState(self.getTeamId());
			Dialog.showMessage("成功解散队伍!");
			if (dialog != null) {
				dialog.setTimer(116);
			}
			break;
		}
		case 11014: {
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (!self.isLeader()) {
				Dialog.showMessage("你不是队长不能踢人!");
				return;
			}
			if (!EffectOps.isOk(EffectOps.buildTeamRequest(
					(byte) 4, target.getId()))) {
				return;
			}
			self.removeMember(target.getId());
			Dialog.showMessage("成功踢除队员");
			if (dialog != null) {
				dialog.setTimer(116);
			}
			break;
		}
		case 11011: {
			if (target == null) {
				return;
			}

			Dialog targetDialog = Dialog.findDialog(60);
			// A choice of 2 maps to 0 (delete friend) and 3 maps to 1 (unblock). Any other value
			// keeps 0, so it is sent as a delete.
			int choice = 0;
			switch (PlayerInfo.getChoice(targetDialog)) {
			case 2:
				choice = 0;
				break;
			case 3:
				choice = 1;
				break;
			}

			int playerId = target.getId();
			DataStream result = EffectOps.buildDeleteFriend(
					(byte) choice, playerId);
			boolean status = (EffectOps.isOk(result));
			if (status) {
				if (choice == 0) {
					Dialog.showMessage("删除好友成功！");
				} else if (choice == 1) {
					Dialog.showMessage("取消屏蔽成功！");
				}
			}
			// The timer on dialog 60 is set only when the request succeeded and that dialog
			// exists.
			if (!status || targetDialog == null) {
				return;
			}
			targetDialog.setTimer(120);
			break;
		}
		case 11009: {
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (self.hasTeam()) {
				Dialog.showMessage("你已经在队伍中!");
				return;
			}
			EffectOps.send(EffectOps.buildTeamInvite((byte) 2,
					target.getId()));
			Toast.show("你已经向" + target.getName() + "发出申请入队");
			break;
		}
		case 11008: {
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
			EffectOps.send(EffectOps.buildTeamInvite((byte) 1,
					target.getId()));
			Toast.show("你已经向" + target.getName() + "发出组队邀请");
			break;
		}
		case 11013: {
			ArmyView self;
			if ((self = GameState.currentPlayer) == null) {
				return;
			}
			if (!self.hasTeam()) {
				Dialog.showMessage("你不在队伍中无需离开!");
				return;
			}
			if (!EffectOps.isOk(EffectOps.buildLeaveTeam())) {
				return;
			}
			ArmyView playerDataPtr;
			// If no team object is found for the team id, local membership is left unchanged, but
			// success is still reported.
			if ((playerDataPtr = GameState.getNpcById(self.getTeamId())) != null) {
				playerDataPtr.removeMember(self.getId());
			}
			Dialog.showMessage("成功离开队伍!");
			if (dialog != null) {
				dialog.setTimer(116);
			}
			break;
		}

		case 11015: {
			ArmyView self;
			if ((self = GameState.currentPlayer) == null
					|| target == null) {
				return;
			}
			if (!self.isLeader()) {
				Dialog.showMessage("你不是队长不能提升别人做队长!");
				return;
			}
			if (!EffectOps.isOk(EffectOps.buildTeamRequest((byte) 2,
					target.getId()))) {
				return;
			}
			if (dialog != null) {
				dialog.setTimer(116);
			}
			break;
		}
		case 11010: {
			// Type 3 opens the role view. Type 5 opens hiring only for a Hireling that passes
			// canHire. Anything else does nothing.
			if (target != null && target.getType() == 3) {
				PlayerInfo playerDataPtr = new PlayerInfo();
				if (PlayerInfo.fillFrom(target, playerDataPtr)) {
					Dialog.openRole(playerDataPtr, PlayerInfo
							.getChoice(dialog));
				}
				break;
			} else if (target == null || target.getType() != 5
					|| !(target instanceof Hireling)
					|| !(Hireling.canHire((Hireling) target,
							target.getId(), false))) {
				break;
			}
			Dialog.openHire((Hireling) target, (byte) 3, null);
			break;
		}
		case 11202:
			Dialog.closeAll();
			break;
		case 11227:
			Dialog.showLink("游戏公告", Config.homeUrl);
			break;

		case 11005: {
			Notice ann = Notice.fromId(target.getId());
			Dialog.show(ann);
		}
			break;

		case 11006:
			if (target == null) {
				break;
			}
			Dialog.openFor(target.getName(), (byte) 2);
			break;

		case 11007:
			Goods.collectStall(target);
			break;
		case 11225:
		case 11210:
			GameState.currentPlayer.hasTeam();
			Dialog.setMode(0);
			break;
		case 11212: {
			Notice ann = Notice.fromId(GameState.currentPlayer
					.getId());
			Dialog.show(ann);
		}
			break;
		case 11003:
			if (target != null) {
				EffectOps.send(EffectOps.buildFightRequest(target
						.getId()));
				Dialog.showMessage("已经向对方发出决斗申请，请耐心等候！");
			}
			break;

		case 11002:
			if (target == null) {
				return;
			}
			// The dialog parameter is overwritten with dialog 60. Because of short-circuiting,
			// that lookup happens only when checkState returns true.
			if (PlayerInfo.checkState((byte) 1, (byte) 1, new Integer(
					target.getId()))
					&& (dialog = Dialog.findDialog(60)) != null) {
				dialog.setTimer(120);
			}
			break;
		case 11001:
			if (target == null) {
				return;
			}
			if (PlayerInfo.checkState((byte) 0, (byte) 1, new Integer(
					target.getId()))
					&& (dialog = Dialog.findDialog(60)) != null) {
				dialog.setTimer(120);
			}
			break;
		case 11237:
			Dialog.setOption(GameState.currentPlayer, 31);
			break;
		case 11247:
			GameState.exitGame();
			break;
		case 11218:
			Dialog.openSettings();
			break;
		case 11246:
			if (target == null) {
				return;
			}
			Dialog.openFor(target.toText(false), (byte) 3);
			break;
		case 11221:
			Dialog.openList();
			break;
		case 11253: {
			if (target == null) {
				return;
			}

			// The target must be a PlayerInfo, or the nickname cast throws. A confirm result of 20
			// ends the call before any request is sent.
			byte choice = Dialog.confirm("解除师徒", "您确定和"
					+ ColorText.colorize(
							((PlayerInfo) target).getNickname(), 65280)
					+ "解除师徒关系吗？", 3);
			if (choice == 20) {
				return;
			}

			DataStream result;
			if (!EffectOps.isOk(result = EffectOps
					.buildDismissApprentice(target.getId()))) {
				return;
			}
			byte code = result.getCode();
			// A negative code shows the server message and stores nothing. Otherwise the code is
			// saved on the player under key 65.
			if (code < 0) {
				Dialog.show(result.getMessage());
				return;
			}
			LocalPlayer self;
			if ((self = GameState.currentPlayer) != null) {
				self.setCode(65, code);
			}
			Dialog.showMessage("解除师徒成功");
			Dialog targetDialog = Dialog.findDialog(60);
			if (targetDialog != null) {
				targetDialog.setTimer(120);
			}
			break;
		}
		case 942:
			Dialog.showPage(5);
			break;
		case 11004:
			if (target != null) {
				EffectOps.send(EffectOps.buildPlayerRequest(target
						.getId()));
			}
			break;
		case 11200:
			Dialog.showMainMenu();
			break;
		case 11205: {
			int page = -1;
			// Flag 32768 selects page 5. Without it the page is -1.
			if (GameState.currentPlayer.hasFlag(32768)) {
				page = 5;
			}
			Dialog.showPage(page);
			break;
		}
		case 11206:
			Camera.open(-1, true);
			break;
		case 11226:
			return;
		case 11244:
			Dialog.openGuide();
			break;
		case 11259:
			GameState.openServiceCenter();
			break;
		case 11285:
			return;
		}
	}

	/**
	 * Checks run in a fixed order: a null server, state 4, then a fallback that needs
	 * verification. Any of them returns false before a connection is opened. The method returns
	 * true only after the connection opens and the version check passes.
	 */
	public static final boolean connectToServer(Dialog dialog, Flags flags,
			boolean firstConnect) {
		Flags deputy;
		if (flags == null) {
			Dialog.showMessage("服务器为空！");
			return false;
		}
		if (flags.state == 4) {
			Dialog.showMessage("服务器维护中！");
			return false;
		}
		if ((deputy = flags.getFallback()) != null
				&& deputy.verify) {
			Camera panel;
			// For verification, a panel is shown only when a dialog is given, but false is
			// returned in every case.
			if (dialog != null && (panel = Camera.create("验证码")) != null) {
				panel.show(dialog);
				panel.bindFlags(deputy);
			}
			return false;
		}
		if (!EffectOps.openConnection(flags.host,
				flags.port)) {
			Dialog.showMessage("连接失败，请稍候重试！");
			return false;
		}
		EffectOps.statusMessage = "版本校验...";
		DataStream data = EffectOps.buildVersionCheck();
		if (!EffectOps.isOk(data)) {
			return false;
		}
		// A failed character load does not change the result, so true is still returned. Flags are
		// applied only on success, after the character load.
		if (firstConnect) {
			loadCharacter();
		}
		Flags.apply(flags);
		return true;
	}

	public static final void loadCharacter() {
		EffectOps.statusMessage = "加载角色...";
		DataStream data = EffectOps.buildLoadRole();
		if (!EffectOps.isOk(data)) {
			return;
		}
		// The timed effect is added only when the role load succeeds.
		GameState.addTimedEffect(6);
	}

}
