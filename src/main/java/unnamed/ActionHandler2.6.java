package unnamed;
import java.util.Vector;

/**
 * Static handlers that turn dialog actions and focused widget ids into role, city, army and event
 * commands.
 */
public final class ActionHandler2 implements ActionHandler {

    public static final void enterRole(PlayerInfo player) {
        if (player == null) {
            Dialog.showMessage(
                    GameStrings.getText(14), "该位置没有角色可以登入!", true);
            return;
        }

        // State 4 marks temporary deletion. Such a role must be restored before it can log in.
        if (player.hasState(4)) {
            Dialog.showMessage(GameStrings.getText(
                    14), "该角色处于临时删除状态，需要先恢复删除!", true);
            return;
        }

        // Logging in cancels running offline tasks, so the player is asked first. Choice 20
        // aborts, and any other answer continues.
        if (player.hasFlag(512)) {
            if (Fonts.getOfflineTaskCount(player.expireTime) > 0) {
                byte r = Dialog.showChoice("离线任务执行中", "离线任务还在继续，继续登录将会取消离线任务，是否继续？", 6);
                if (r == 20) return;
            }
        }

        // The player is created before the timed effect is queued.
        GameState.createPlayer(player.getId());

        GameState.addTimedEffect(11);
    }

    public static final void toggleRoleDeletion(Dialog dialog, PlayerInfo player) {
        if (player == null) {
            Dialog.showMessage(
                    GameStrings.getText(14), "该位置没有角色可以操作!", true);
            return;
        }

        // 状态 4 表示角色处于临时删除状态
        if (player.hasState(4)) {
            DataStream data = Network.findRecord(player.getId());
            if (Network.isValid(data)) {
                // State 4 is cleared only when the server record is valid. Otherwise the role
                // stays marked for deletion and the dialog is not redrawn.
                player.clearState(4);
                Dialog.updatePlayerInfo(dialog, player);
            }
        } else {
            DataStream data = Network.lookupRecord(player.getId());
            if (Network.isValid(data)) {
                // lookupRecord only confirms the request. The record with the duration is fetched
                // afterwards, and a null one leaves the player unchanged.
                data = Network.getCurrentRecord();
                if (data == null) return;

                player.setState(4);

                // The duration is multiplied by 60000 ms, so it is taken as minutes. For example,
                // 30 gives 1,800,000 ms, a deletion deadline half an hour from now.
                long duration = data.getDuration() * 60000;

                // expireTime is overwritten with an absolute wall-clock deadline. enterRole reads
                // the same field when counting offline tasks.
                player.expireTime = System.currentTimeMillis() + duration;

                Dialog.updatePlayerInfo(dialog, player);
            }
        }
    }

    public static final void createRole(int index) {
        // No role dialog opens while a connection is in progress.
        if (GameState.isConnecting()) return;

        Config.roleIndex = index;

        Dialog dialog = Dialog.createDialog(18);
        dialog.show();
        dialog.layout();
        Dialog.pack(dialog);

        PlayerInfo player = new PlayerInfo();
        // The new role starts at level 0 with random gender, race and job. The user edits them in
        // dialog 18.
        player.setGender((byte) Util.random(0, 1));
        player.setRace((byte) Util.random(0, 1));
        player.setLevel(0);
        player.job = (byte) Util.random(3);

        Dialog.showPlayerInfo(dialog, player);
    }

    private static void handleCityAction(Dialog dialog, int action) {
        if (dialog == null) return;

        // While flag 16 is set the dialog stays open and a hint asks the user to enter a city
        // first.
        if (action == 1) {
            Dispatcher dispatcher = dialog.getDispatcher();
            if (dispatcher != null &&
                    dispatcher.hasFlag(16)) {
                Dialog.showHint("请先进入城市!");
                return;
            }

            dialog.close();
        } else {
            Bag bag = dialog.getDispatcher().getBag();
            if (bag == null) {
                return;
            }

            // Action 50 redraws the bag, and action 0 passes the focused widget's id to
            // Bag.handle.
            if (action == 50) {
                Dialog.showBag(dialog, bag, false);
            } else if (action == 0) {
                Widget widget = dialog.getFocusedWidget();
                if (widget == null) return;
                Bag.handle(widget.getId(), bag, dialog);
            }
        }
    }

    private void handleCityMenu(Dialog dialog, int action) {
        if (dialog == null) {
            return;
        }

        ChildLink link = dialog.findLink(7442);
        if (link == null) {
            return;
        }
        int currentCommand = link.selected.getId();

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();
        if (army == null) return;

        // Both 50 and 118 only redraw. They do not match the action 0 block below.
        if (action == 50) {
            Dialog.showArmy(dialog, army, false);
        } else if (action == 118) {
            Dialog.showArmy(dialog, army, false);
        } else if (action == 1) {
            // On tab 7449, closing goes through handleCityAction, which refuses while flag 16 is
            // set.
            if (currentCommand == 7449) {
                handleCityAction(dialog, action);
                return;
            } else {
                dialog.close();
            }
        }

        if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            int actionId = widget.getId();

            // On tab 7449 the focused widget belongs to the bag view, unless it is the tab itself.
            // Such ids go to Bag.handle through handleCityAction rather than to the city commands.
            if (currentCommand == 7449 &&
                    actionId != 7449) {
                handleCityAction(dialog, action);
                return;
            }

            if (dispatcher.isBlocked(actionId)) return;

            ChildLink spellLink = widget.getParentLink();
            int icon = -1;
            if (spellLink != null) icon = spellLink.getId();

            // A widget under link 7442 is a tab. While flag 16 is set and a bag exists, switching
            // tabs is refused and the selection is put back on 7449.
            if (icon == 7442) {
                if (dispatcher.getBag() != null &&
                        dispatcher.hasFlag(16)) {
                    Widget child = dialog.findWidget(7449);
                    if (child != null) spellLink.setWidget(child);

                    Dialog.showHint("请先进入城市!");
                    return;
                }

                // A tab press runs the command that was selected before the press, not the pressed
                // widget's id.
                dispatchCityCommand(currentCommand, dialog, null);

                return;
            }
            switch (actionId) {
                case 8006:
                case 8007:
                case 8010:
                    // These commands act on one troop. An index outside army.troops ends the
                    // handling before elementAt can throw.
                    if (Util.isOutOfRange(spellLink.selectedIndex, army.troops)) return;
                    Army selectedArmy = (Army) army.troops.elementAt(spellLink.selectedIndex);
                    dispatchCityCommand(actionId, dialog, selectedArmy);
                    break;

                default:
                    dispatchCityCommand(actionId, dialog, null);
            }
        }
    }

    public static void dispatchCityCommand(int commandId, Dialog dialog, Army unit) {
        if (dialog == null) return;

        // The button is read only by 7444, which proceeds only when it is 0.
        byte action = dialog.getButton();

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;
        Army army = dispatcher.getArmy();
        if (army == null) return;

        switch (commandId) {
            case 7429:
                // A failed activation falls out of the switch without redrawing.
                if (army.activate()) {
                    Dialog.showArmy(dialog, army, false);
                    return;
                }
                break;

            case 7432: {
                Army.moveToSlot(army.cityId, army);
                Dialog.showArmy(dialog, army, false);
                break;
            }

            case 7441: {
                int index = Army.findSlot(army.name);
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
                if (action != 0) return;
                Dialog.showArmy(dialog, army, true);
                dispatcher.refresh();
                break;

            // 建立国家
            case 7446: {
                Camera camera = Camera.create("创建国家", army.name);
                DataStream data = Camera.query(camera);
                if (data == null) return;

                // The value read back replaces army.name. Re-dispatching 7441 then looks up a slot
                // for that name and saves the army.
                army.name = data.readInt();
                dispatchCityCommand(7441, dialog,
                        null);
                break;
            }

            case 7449:
                if (dispatcher.getBag() == null) {
                    Dialog.showHint("你还未拥有自已的城市!");
                    return;
                }
                Dialog.showArmy(dialog, army, true);
                break;

            case 8002: {
                Vector labels = new Vector();
                Vector data = new Vector();

                for (int i = 0; i < Formatter.terrainNames.length; ++i) {
                    labels.addElement(Formatter.terrainNames[i]);
                    data.addElement(new Integer(i));
                }

                // The last entry carries null data instead of a terrain index. List type 18
                // identifies this list to the handler.
                labels.addElement(GameStrings.getText(4));
                data.addElement(null);

                Dialog.showList(Util.formatList(labels), data, -1,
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

    private static void handleArmyMenu(Dialog dialog, int action) {
        if (dialog == null) return;

        Dispatcher dispatcher = (Dispatcher) dialog.getContext();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();
        if (army == null) return;

        if (action == 1) {
            // The parent dialog is told to refresh (action 50) before this dialog closes.
            Dialog map = dialog.getParentDialog();
            if (map != null) map.sendAction(50);
            dialog.close();
        } else if (action == 50) {
            dispatcher.refresh();
        } else if (action == 118) {
            // Action 118 re-runs the command of the tab currently selected in link 7402.
            ChildLink link = dialog.findLink(7402);
            int code = link.selected.getId();
            dispatchGameCommand(code, dialog, null);
        } else if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            int actionId = widget.getId();
            if (dispatcher.isBlocked(actionId)) return;

            ChildLink baseLink = widget.getParentLink();
            int icon = -1;
            if (baseLink != null) icon = baseLink.getId();

            if (icon == 7402) {
                // The default widget of the tab row is ignored here.
                if (widget == dialog.getDefaultWidget()) return;
                dispatchGameCommand(actionId, dialog, null);
                return;
            }

            // There is no return after this block. The hero ids do not appear in the switch below,
            // so nothing is dispatched twice.
            if (icon == 7702) {
                if (Util.isOutOfRange(baseLink.selectedIndex, army.heroes)) return;
                PlayerInfo hero = (PlayerInfo) army.heroes.elementAt(baseLink.selectedIndex);
                switch (actionId) {
                    case 7703:
                    case 7704:
                    case 30035:
                    case 30036:
                        dispatchGameCommand(actionId, dialog, hero);
                        break;
                }
            }

            if (icon == 7907 && actionId == 7910) {
                dispatchGameCommand(actionId, dialog, null);
                return;
            }

            // As with the hero list, 7507 to 7509 are absent from the final switch, so falling
            // through it does nothing more.
            if (icon == 7504) {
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

    public static final void dispatchGameCommand(int command, Dialog dialog, Object unit) {
        if (dialog == null) return;

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;
        Army army = dispatcher.getArmy();
        if (army == null) return;

        // Both links are looked up once for every command. Only 7507 to 7509 and 10508 use them.
        ChildLink buildingLink = dialog.findLink(
                7504);
        ChildLink itemLink = dialog.findLink(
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
                Dialog.showBuildingInfo(
                        "建筑信息", army.buildingInfo(buildingLink.selectedIndex, false),
                        6, (byte) -1, true);
                break;
            }

            case 7703:
                if (unit == null ||
                        ((PlayerInfo) unit).getId() ==
                                GameState.getPlayerId()) {
                    break;
                }

                // Reason 5 is used when the viewer's city is this army's city, and 8 otherwise.
                // Viewing yourself shows nothing.
                int reason;
                if (GameState.currentPlayer.getCityId() ==
                        army.cityId) {
                    reason = 5;
                } else {
                    reason = 8;
                }
                PlayerInfo.showDetail(dialog, (PlayerInfo) unit, reason);

                break;

            case 7704:
                PlayerInfo.showDetail(dialog, (PlayerInfo) unit,
                        6);
                break;

            case 7714: {
                Vector labels = new Vector();
                Vector data = new Vector();
                for (int i = 0; i < Formatter.stanceNames.length; ++i) {
                    // Index 3 is offered only to members. Each entry keeps its own array index as
                    // data, so a non-member's entries after 2 do not shift down into 3.
                    if (i == 3 && !army.isMember(GameState.currentPlayer)) {
                        continue;
                    }
                    labels.addElement(Formatter.stanceNames[i]);
                    data.addElement(new Integer(i));
                }

                // The trailing entry's data is null, which separates it from every stance index.
                // List type 19 tells the handler which list answered.
                labels.addElement(GameStrings.getText(4));
                data.addElement(null);

                Dialog.showList(Util.formatList(labels), data, -1,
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

                Dialog.showList(Util.formatList(labels), data, -1,
                        ActionHandler2.getInstance(),
                        (byte) 20, dialog);

                break;
            }

            // Cases 7718 to 7721 set stances 0 to 3 directly, bypassing the 7714 list.
            case 7718:
                army.stance = 0;
                dispatcher.refreshView();
                break;

            case 7719:
                army.stance = 1;
                dispatcher.refreshView();
                break;

            case 7720:
                army.stance = 2;
                dispatcher.refreshView();
                break;

            case 7721:
                army.stance = 3;
                dispatcher.refreshView();
                break;

            case 7722:
                Army.show(dialog, army, true);
                break;

            case 7723:
                Army.show(dialog, army, false);
                break;

            case 7903:
                // The lock flag is flipped. If setLocked refuses, the view is left as it was.
                if (!army.setLocked(!army.locked)) return;
                Dialog.showArmyInfo(dialog, army, false);
                break;

            case 7904: {
                // Only the owner may switch the view. It then moves the 7402 selection to widget
                // 7405 and redraws.
                if (!army.isOwner(GameState.currentPlayer)) {
                    Dialog.showHint("您不是国王没有权利操作!");
                    return;
                }

                ChildLink link = dialog.findLink(7402);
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
                ChildLink link = dialog.findLink(7907);

                // The selected entry's data is a Boolean cooldown flag. While it is true no
                // command is issued.
                boolean cooling = (Boolean) link.getWidgetAt(link.selectedIndex).getData();
                if (cooling) {
                    Dialog.showHint("指令书冷却中,请耐心等待!");
                    return;
                }

                byte mode = army.getCommandState(link.selectedIndex);

                // Mode 1 recruits and mode 3 opens the command dialog. Every other mode attempts
                // an upgrade.
                if (mode == 1) {
                    if (army.canRecruit(mode)) {
                        Dialog.showArmyInfo(dialog, army, true);
                    }
                } else if (mode == 3) {
                    Dialog.showArmyCommand(dialog, army, (byte) 1);
                } else if (army.canUpgrade(mode)) {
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
                // The item's data is an int array whose first element is the target passed on.
                // Nothing happens without a selection.
                if (itemLink == null || itemLink.selected == null) break;
                Dialog.armyTargetAction(army, dialog,
                        (byte) 0,
                        ((int[]) itemLink.selected.getData())[0]);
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
                // Only PlayerInfo units are forwarded. Any other unknown command with another or
                // no unit is ignored.
                if (unit instanceof PlayerInfo) {
                    handleCodeWithTarget(
                            dialog, command, (Component) unit);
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
                // The command id doubles as the page id to open.
                dispatcher.openPage(commandId, false);
                break;
            case 14008:
                ChildLink label = dialog.findLink(14001);
                if (label == null || label.selected == null) return;
                int tag = label.selected.getId();
                // The selected tag fixes what getTargetData holds: a PlayerInfo for 14002 and
                // 14003, an Army for 14004.
                if (tag == 14002 || tag == 14003) {
                    PlayerInfo.showDetail(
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
     * Returns null when link 14007 or its selection is missing.
     */
    private static Object getTargetData(Dialog dialog) {
        ChildLink link = dialog.findLink(14007);
        if (link == null || link.selected == null) {
            return null;
        }
        return link.selected.getData();
    }

    private static void handleArmyMenuEvent(Dialog dialog, int action) {
        if (dialog == null) return;

        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) return;

        Army army = dispatcher.getArmy();

        if (action == 134) {
            Dialog.showCityInfo(dialog, army, false);
        } else if (action == 0) {
            Widget widget = dialog.getFocusedWidget();
            if (widget == null) return;
            handleArmyCommand(dialog, widget.getId());
        }

    }
}
