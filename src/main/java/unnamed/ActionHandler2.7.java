package unnamed;
import java.util.Vector;

/**
 * Static routers that turn dialog events and command codes into game actions for the army, troop,
 * fort, tactic, supply, city, corps, building, team and reward dialogs. Handlers return silently
 * when the dialog, its player or the state they need is null. Codes they do not list are either
 * ignored or passed to handleCodeWithTarget.
 */
public final class ActionHandler2 implements ActionHandler {

    /**
     * Nothing happens unless the dialog, its player and the player's army all exist. Unlisted
     * codes are ignored.
     */
    public static void handleArmyCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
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
                // 902 and 903 go to the generic handler with no target. The break then leaves the
                // switch.
                handleCodeWithTarget(dialog, command, (ArmyView) null);
                break;
            // Flags are cleared before the panel is shown, so the panel is drawn from the cleared
            // state.
            case 14102:
                Army.clearArmyFlags(army);
                Dialog.showArmyPanel(dialog, army, true);
                return;
            case 14103:
            case 14104:
            case 14105:
                // The panel is shown first, and then the command code itself is used as the flag
                // key.
                Dialog.showArmyPanel(dialog, army, true);
                dispatcher.setFlag(command, true);
                return;
            case 14204:
                Army.openTransfer(army, dialog);
                return;
            case 14209:
                Army.openMerge(army, dialog);
                return;
            case 14210: {
                // This reads param 14205, not the 14202 selection that findSelectedArmy uses.
                ChildLink link = dialog.getParam(14205);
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
                // 14220 cancels the selected army's commander and 14290 cancels its subArmy. Both
                // do nothing when no army is selected.
                Army tr = findSelectedArmy(dialog);
                if (tr != null) Army.cancelArmy(tr.commander);
                return;
            case 14223:
                Dialog.openArmyCard(findTargetArmy(dialog));
                return;
            case 14224:
                Army targetArmy = findTargetArmy(dialog);
                if (targetArmy != null) Army.linkArmy(targetArmy, army);
                return;
            case 14290:
                Army sr = findSelectedArmy(dialog);
                if (sr != null) Army.cancelArmy(sr.subArmy);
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

    /**
     * The selection is kept under param 14202. Returns null when the link or its value is absent,
     * and callers pass that null on unchanged.
     */
    private static Army findSelectedArmy(Dialog dialog) {
        ChildLink link = dialog.getParam(14202);
        if (link != null && link.value != null) {
            return (Army) link.value.getValue();
        }
        return null;
    }

    /**
     * Same lookup as findSelectedArmy, but under param 14206.
     */
    private static Army findTargetArmy(Dialog dialog) {
        ChildLink link = dialog.getParam(14206);
        if (link != null && link.value != null) {
            return (Army) link.value.getValue();
        }
        return null;
    }

    /**
     * Events 131 to 133 are menu-level actions. Event 0 routes the fired widget's code to
     * handleTroopCommand, which only acts while the menu id is 136.
     */
    private static void handleArmyMenu(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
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
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            handleTroopCommand(dialog, w.getCode());
        }
    }

    /**
     * Acts only when the menu id is 136. Unlisted codes go to handleCodeWithTarget with the
     * selected unit, which may be null.
     */
    public static void handleTroopCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.getMenuId() != 136) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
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
                dispatcher.refreshAll();
                return;
            case 13625:
                Army.lockArmy(army);
                Dialog.refreshArmy(dialog, army, true);
                return;
            case 13626:
                // The global selection is cleared first, and then the 13630 link is reset with its
                // own arg.
                Dialog.clearSelection();
                ChildLink link = dialog.getParam(13630);
                if (link != null) {
                    link.reset(link.arg);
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
                PlayerInfo.setUnitState(dialog, findSelectedUnit(dialog), 10);
                return;
            case 13808:
                PlayerInfo.setUnitState(dialog, findSelectedUnit(dialog), 11);
                return;
            case 13810:
                // 13810 to 13812 write modes 1 to 3 directly with no further check, then refresh
                // the view.
                army.mode = 1;
                dispatcher.refreshView();
                return;
            case 13811:
                army.mode = 2;
                dispatcher.refreshView();
                return;
            case 13812:
                army.mode = 3;
                dispatcher.refreshView();
                return;
            case 13904:
                Technology tr = findTroopRecord(dialog);
                if (tr != null) {
                    Dialog.showInfoDialog(GameStrings.getText(15), tr.getDescription(false), 6, true);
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

    /**
     * Reads the technology record under param 13901. Returns null when it is absent.
     */
    private static Technology findTroopRecord(Dialog dialog) {
        ChildLink link = dialog.getParam(13901);
        if (link != null && link.value != null) {
            return (Technology) link.value.getValue();
        }
        return null;
    }

    /**
     * Reads the selected unit under param 13801. Returns null when it is absent.
     */
    private static ArmyView findSelectedUnit(Dialog dialog) {
        ChildLink link = dialog.getParam(13801);
        if (link != null && link.value != null) {
            return (ArmyView) link.value.getValue();
        }
        return null;
    }

    /**
     * Only event 0 does anything, and it needs both a player and a war session. 14307 and 14316
     * load their data before the war dialog is closed.
     */
    private static void handleFortCommand(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            int command = w.getCode();
            Dispatcher dispatcher;
            WarSession war;
            if ((dispatcher = dialog.getPlayer()) == null) {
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
                    ChildLink cp = dialog.getParam(14304);
                    PhotoPage pc = (cp != null && cp.value != null) ? (PhotoPage) cp.value.getValue() : null;
                    if (pc != null) {
                        // A page without an owner is passed as id -1.
                        GameState.showMonsterInfo(pc.owner == null ? -1 : pc.owner.getId());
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
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            handleTacticCommand(dialog, w.getCode());
        }
    }

    /**
     * Acts only when the menu id is 135. The strategy under param 13501 may be null.
     */
    public static void handleTacticCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.getMenuId() != 135) {
            return;
        }
        Strategy strategy = null;
        ChildLink link = dialog.getParam(13501);
        if (link != null && link.value != null) {
            strategy = (Strategy) link.value.getValue();
        }
        switch (command) {
            case 30066:
                // The outcome is read from EffectOps.getLastResponse, so it is only meaningful
                // right after the lookup call. A negative result code shows the response's own
                // message. Any other code shows a success message naming the strategy.
                if (strategy != null && EffectOps.isOk(EffectOps.lookupStrategy(strategy.key))) {
                    DataStream it = EffectOps.getLastResponse();
                    if (it != null) {
                        byte code = it.getResultCode();
                        if (code < 0) {
                            Dialog.showText(it.getMessage());
                        } else {
                            Dialog.showMessage(("使用计谋" + strategy.getName()) + "成功");
                        }
                    }
                }
                return;
            case 30067:
                String info = strategy.getDescription();
                Dialog.showInfoDialog(GameStrings.getText(15), info, 20, true);
                return;
            default:
                return;
        }
    }

    private static void handleSupplyCommand(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
        if (dispatcher == null) {
            return;
        }
        Dialog parent = dialog.getParent();
        if (event == 0) {
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
        }
        // Any event reaches this insert, not only 0. For event 0, a missing widget stops it first.
        // The parent is captured before dismiss, and dismiss only follows a non-null selection.
        ChildLink cp = dialog.getParam(13201);
        if (cp != null && cp.value != null) {
            WarSession.insertIntoArmy(parent, cp.index, dispatcher.getAlly());
            dialog.dismiss();
        }
    }

    /**
     * 30057 leaves the player's war. Any other code is handled against the unit linked under param
     * 13301.
     */
    private static void handleCityEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            int command = w.getCode();
            Dispatcher dispatcher = dialog.getPlayer();
            if (dispatcher == null) {
                return;
            }
            switch (command) {
                case 30057:
                    WarSession.leaveWar(dispatcher.getWar());
                    return;
                default:
                    ChildLink bh = dialog.getParam(13301);
                    if (bh != null) {
                        handleCodeWithTarget(dialog, command, (ArmyView) bh.value.getValue());
                    }
                    return;
            }
        }
    }

    /**
     * Event 121 resets the view, event 122 shows the corps view, and event 0 resolves a widget
     * into a corps command.
     */
    private static void handleCorpsEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
        if (dispatcher == null) {
            return;
        }
        if (event == 121) {
            dispatcher.resetView();
        } else if (event == 122) {
            Dialog.showCorpsView(dialog, false);
        } else if (event == 0) {
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            int command = w.getCode();
            // A command the dispatcher consumes is finished here and is never routed to
            // handleCorpsCommand.
            if (dispatcher.consumeCommand(command)) {
                return;
            }
            // Labelled menu entries are mapped to their commands by text
            if (w instanceof LabelWidget) {
                String label = ((LabelWidget) w).getLabel();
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
            // This runs after the label mapping, so a matching label takes precedence over a
            // widget code of 13105.
            if (command == 13105) {
                command = 30068;
            }
            handleCorpsCommand(dialog, command);
        }
    }

    /**
     * Acts only when the menu id is 131. The tab index is read up front because 30063 branches on
     * it.
     */
    public static void handleCorpsCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.getMenuId() != 131) {
            return;
        }
        byte tab = dialog.getTabIndex();
        Dispatcher dispatcher = dialog.getPlayer();
        if (dispatcher == null) {
            return;
        }
        WarSession war = dispatcher.getWar();
        PhotoPage corps = null;
        ChildLink link = dialog.getParam(13104);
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
                    // Members without cached text get it built before listing, so the unit list
                    // shows text for every member.
                    if (corps.members != null && !corps.members.isEmpty()) {
                        for (int i = 0; i < corps.members.size(); i++) {
                            ArmyView unit = (ArmyView) corps.members.elementAt(i);
                            if (unit != null && unit.getCachedText() == null) {
                                unit.setCachedText(unit.buildText(false));
                            }
                        }
                    }
                    // The members are copied into an array in order for showUnitList.
                    ArmyView[] units = new ArmyView[corps.members.size()];
                    for (int i = 0; i < corps.members.size(); i++) {
                        units[i] = (ArmyView) corps.members.elementAt(i);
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
                    // Rank is checked before the confirmation is shown, so a user without the rank
                    // is never asked.
                    if (!WarSession.isGeneralRank(GameState.rank)) {
                        Dialog.showMessage("\u53ea\u6709\u5c06\u519b\u6216\u5c06\u519b\u4ee5\u4e0a\u9636\u5c42\u624d\u80fd\u64cd\u4f5c\u519b\u961f");
                        return;
                    }
                    byte ok = Dialog.confirm("\u79fb\u51fa\u519b\u961f",
                            "\u60a8\u786e\u5b9a\u8981\u79fb\u51fa\u519b\u961f\u3010" + TextStyle.colorize(corps.getName(), 65280) + "\u3011\u5417\uff1f", 3);
                    // Local corps state changes only after the request reports success. Request
                    // type -1 is used here and -3 for 30064. Only this branch also sets position
                    // to -1.
                    if (ok != 20 && EffectOps.isOk(EffectOps.buildCorpsRequest(-1, corps.getId()))) {
                        corps.setStatus(1, true);
                        corps.position = -1;
                        if (dialog != null) {
                            dialog.fireEvent(122);
                        }
                        Dialog.showMessage("\u6210\u529f\u79fb\u51fa\u519b\u961f");
                    }
                }
                return;
            case 30063:
                // Tab 0 opens the corps and tab 1 shows its members. Any other tab does nothing.
                if (tab == 0) {
                    WarSession.openCorps(dialog, dispatcher.corpsInfo, corps);
                    return;
                }
                if (tab == 1) {
                    Dialog.showCorpsMembers(war, corps, dialog);
                    return;
                }
                return;
            case 30064:
                if (corps != null) {
                    if (!WarSession.isGeneralRank(GameState.rank)) {
                        Dialog.showMessage("\u53ea\u6709\u5c06\u519b\u6216\u5c06\u519b\u4ee5\u4e0a\u9636\u5c42\u624d\u80fd\u64cd\u4f5c\u519b\u961f");
                        return;
                    }
                    byte ok = Dialog.confirm("\u8e22\u51fa\u519b\u961f",
                            "\u60a8\u786e\u5b9a\u8981\u8e22\u51fa\u519b\u961f\u3010" + TextStyle.colorize(corps.getName(), 65280) + "\u3011\u5417\uff1f", 3);
                    if (ok != 20 && EffectOps.isOk(EffectOps.buildCorpsRequest(-3, corps.getId()))) {
                        corps.setStatus(1, true);
                        if (dialog != null) {
                            dialog.fireEvent(122);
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
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            handleBuildingCommand(dialog, w.getCode());
        }
    }

    /**
     * Needs a player with a war session. Unlisted codes go to handleCodeWithTarget with no target.
     */
    public static void handleBuildingCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
        if (dispatcher == null) {
            return;
        }
        WarSession war = dispatcher.getWar();
        if (war == null) {
            return;
        }
        ChildLink link = dialog.getParam(13001);
        // The link code is one-based, so a code of 1 gives index 0. With no link or no value,
        // index is -1.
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
            // These codes share one path. canOperate is tested first, then an open war shows the
            // building panel and a closed one shows war info.
            case 13009:
            case 13010:
                if (war != null) {
                    if (!war.canOperate(index)) {
                        Dialog.showMessage("\u76ee\u524d\u60a8\u8fd8\u6ca1\u529e\u6cd5" + war.getBuildingName(index)
                                + WarSession.getActionName(index, false));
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
                Dialog.openWar(war);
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
     * Needs a player with a monster group battle. Unlisted events go to handleCodeWithTarget with
     * no target.
     */
    public static void handleTeamCommand(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getPlayer();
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
                // A confirm result of 20 skips the request. Local state is reset only after the
                // disband request succeeds.
                if (ok != 20) {
                    DataStream is1 = EffectOps.buildDisbandRequest();
                    if (EffectOps.isOk(is1)) {
                        MonsterGroupBattle.reset(false);
                    }
                }
                return;
            case 20007:
                MonsterLegion group = findMonsterGroup(dialog);
                if (group != null) {
                    // An all-destroyed group stops here, before the menu is built.
                    if (group.isAllDestroyed()) {
                        Dialog.showMessage("\u8BE5\u602A\u7269\u519B\u961F\u5DF2\u7ECF\u5168\u90E8\u6D88\u706D\uff0C\u8BF7\u9009\u62E9\u653B\u6253\u5176\u5B83\u602A\u7269\u519B\u56E2\uff01");
                        return;
                    }
                    StringBuffer buf = new StringBuffer();
                    buf.append("\u6B64\u5904\u7684\u602A\u7269\u7B49\u7EA7\u4E3A").append(group.level).append("\u7EA7").append("\n").append("\u8FD8\u5269\u4E0B").append(group.groupsLeft).append("\u7EC4\u602A\u7269");
                    Vector names = new Vector();
                    Vector codes = new Vector();
                    // The menu pairs one entry with code 30201, which this switch handles, and one
                    // with -1.
                    Util.addMenuItem(names, "\u8FDB\u5165\u6218\u6597", codes, 30201);
                    Util.addMenuItem(names, "\u79BB\u5F00", codes, -1);
                    byte code = 30;
                    Dialog.showMenu(buf.toString(), Util.buildMenuText(names), codes, getInstance(), code, dialog);
                }
                return;
            case 30201:
                // 30201 and 30202 both select the same group target.
                MonsterGroupBattle.selectGroupTarget(battle, findMonsterGroup(dialog));
                return;
            case 30202:
                MonsterGroupBattle.selectGroupTarget(battle, findMonsterGroup(dialog));
                return;
            case 30203:
                // The result of the retire request is not used.
                EffectOps.isOk(EffectOps.buildRetireRequest());
                return;
            default:
                handleCodeWithTarget(dialog, event, null);
                return;
        }
    }

    /**
     * Reads the monster group under param 20001. Returns null when it is absent.
     */
    private static MonsterLegion findMonsterGroup(Dialog dialog) {
        ChildLink link = dialog.getParam(20001);
        if (link != null && link.value != null) {
            return (MonsterLegion) link.value.getValue();
        }
        return null;
    }

    /**
     * Only event 0 is routed, as the fired widget's code, to handleTeamCommand.
     */
    private static void handleGroupEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 0) {
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            handleTeamCommand(dialog, w.getCode());
        }
    }

    /**
     * Event 151 toggles the view. Event 0 routes the widget code to handleRewardCommand.
     */
    private static void handleReplyEvent(Dialog dialog, int event) {
        if (dialog == null) {
            return;
        }
        if (event == 151) {
            Dialog.toggleView(dialog, false);
        } else if (event == 0) {
            Widget w = dialog.getEvent();
            if (w == null) {
                return;
            }
            handleRewardCommand(dialog, w.getCode());
        }
    }

    /**
     * Acts only when the menu id is 201. 902 and 903 go to the generic handler with no target, and
     * unlisted codes are ignored.
     */
    private static void handleRewardCommand(Dialog dialog, int command) {
        if (dialog == null) {
            return;
        }
        if (dialog.getMenuId() != 201) {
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
     * Returns null when the linked value is missing or is not Goods, so callers always get either
     * a Goods or null.
     */
    private static Goods findRewardRecord(Dialog dialog) {
        ChildLink link = dialog.getParam(20102);
        if (link != null && link.value != null) {
            Object tag = link.value.getValue();
            if (tag instanceof Goods) {
                return (Goods) tag;
            }
            return null;
        }
        return null;
    }

}
