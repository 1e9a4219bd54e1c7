package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Routes dialog events to per-screen handlers. Code 0 means a click on the dialog's focused
 * widget, which is read through getFocusedWidget; other codes trigger screen-specific refreshes.
 */
public final class ActionHandler2 implements ActionHandler {

    private static void routeSlotCommand(Dialog dialog, int code) {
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
        // Codes 115 and 50 refresh before the selection is read, so they work even when no photo
        // slot is selected.
        if (code == 115) {
            Dialog.refreshPhotos(dialog, false);
            return;
        }
        if (code == 50) {
            Dialog.refreshPhotos(dialog, true);
            return;
        }
        ChildLink root = dialog.findContainer(8602);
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
            // Clicking the selected slot again refreshes its photo, and the list is redrawn only
            // when refresh returns true.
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
                // Selecting must follow the index update so that root.selected points at the new
                // entry before it is read below. With 3 entries the index goes 0 to 1, 1 to 2, and
                // 2 back to 0.
                root.select(root.selectedIndex);
                Photo p = (Photo) root.selected.getValue();
                if (Photo.refresh(p)) {
                    Dialog.refreshPhotos(dialog, false);
                }
                return;
            }
            // Any other button acts on the dispatcher's photo rather than the one in the selected
            // slot.
            Photo.dispatchAction(dialog, action, dispatcher.getPhoto(), armyView);
        }
    }

    private static void routeItemCommand(Dialog dialog, int code) {
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        Photo photo = dispatcher.getPhoto();
        ArmyView target = dispatcher.getTarget();
        ChildLink itemRoot = dialog.findContainer(8502);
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
                // The dialog closes before forwarding. The target was read at 73, before closing,
                // so the handler still gets it.
                case 11222:
                    dialog.close();
                    handleCodeWithTarget(dialog, action, target);
                    return;
                default:
                    // The dialog closes only when dispatchAction reports the action as handled.
                    if (Photo.dispatchAction(dialog, action, photo, target)) {
                        dialog.close();
                    }
                    break;
            }
        }
    }

    private static void routeToggleCommand(Dialog dialog, int code) {
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        ChildLink root = dialog.findContainer(8201);
        if (root == null || root.selected == null) {
            return;
        }
        PlayerInfo info = (PlayerInfo) root.selected.getValue();
        // When the code is not 0, the action stays -1, the switch falls to default, and nothing
        // happens.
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
                // State flips between 1 and 2; any other value, such as 0, becomes 1.
                dispatcher.state = dispatcher.state == 1 ? 2 : 1;
                dispatcher.refresh();
                return;
            default:
                break;
        }
    }

    /**
     * This is an instance method because the option menu receives this handler as its callback.
     */
    private void routeListCommand(Dialog dialog, int code) {
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        // The dialog mode picks the list kind: 0 holds server entries and 1 holds roster targets.
        byte targetType = dialog.getMode();
        ChildLink root = dialog.findContainer(8102);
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
                // Option 146 is added only when the entry is available, so menu positions shift:
                // available gives [146, 4], otherwise just [4], and the handler for menu 7 must
                // read the choice by label or by this layout.
                if (entry.isAvailable()) {
                    options.addElement(GameStrings.getText(146));
                }
                options.addElement(GameStrings.getText(4));
                Dialog.showOptionMenu(entry.title, Util.toLabels(options), target, this, (byte) 7, dialog);
                return;
            }
            if (targetType == 1) {
                Object[] rosterData = null;
                // An Integer target is used directly as the roster index, while a RosterEntry is
                // fetched by its id.
                if (target instanceof Integer) {
                    int index = ((Integer) target).intValue();
                    if (index == -1) {
                        dialog.close();
                    }
                    rosterData = RosterEntry.fetchRoster(index);
                } else if (target instanceof RosterEntry) {
                    RosterEntry entry2 = (RosterEntry) target;
                    // An entry with status 1 shows its title as a message instead of being
                    // fetched.
                    if (entry2.status == 1) {
                        Dialog.showMessage(entry2.title);
                        rosterData = null;
                    } else {
                        rosterData = RosterEntry.fetchRoster(entry2.id);
                    }
                    if (rosterData == null) {
                        return;
                    }
                }
                // The roster result is a three-slot array: [0] is the label Vector, [1] an Integer
                // stored as state, [2] the payload kept in dispatcher.data.
                Vector labels = (Vector) rosterData[0];
                dispatcher.state = (Integer) rosterData[1];
                dispatcher.data = rosterData[2];
                Dialog.setList(dialog, labels);
            }
        }
    }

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
        ChildLink root = dialog.findContainer(3601);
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
        Actor owner = dispatcher.getActor();
        if (owner == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            // There is no return after removing the affix, so execution goes on to reset the tip
            // panel height below.
            if (action == 3610) {
                ItemActions.removeAffix(dialog, owner, affix, true);
            }
            TipPanel panel = (TipPanel) dialog.getPanel().getChild(0);
            if (panel == null) {
                return;
            }
            // The height is reset to 0 first, so the tip stays hidden unless action 3605 or 3615
            // shows it again.
            panel.setHeight(0);
            if (action == 3605 || action == 3615) {
                // items in the upper half get their tip shown below them
                boolean inRange = selector.getY() < Game.centerY;
                String description = affix.describe(true, panel.getWidth());
                // The tip x is always Game.leftX + 30. The y is the item's bottom edge in the
                // upper half and its top edge otherwise. For example, y 40, height 20 and centerY
                // 160 give a tip at y 60.
                panel.show(description, Game.leftX + 30, selector.getY() + (inRange ? selector.getHeight() : 0), inRange, 2);
                // The height is taken from the measured description after show, so the panel fits
                // the text just displayed.
                panel.setHeight(TipPanel.measureHeight(description));
            }
        }
    }

    private static void routeContactCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        byte mode = dialog.getMode();
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        // Code 141 clears the dispatcher before any widget lookup, so it works even without tabs
        // or a list.
        if (code == 141) {
            dispatcher.clear();
            return;
        }
        ChildLink tabs = dialog.findContainer(240);
        if (tabs == null) {
            return;
        }
        // The active tab is identified by its label text, which is compared with string 145 below.
        String tabName = ((TextLabel) tabs.selected).getText();
        if (tabName == null) {
            return;
        }
        ChildLink list = dialog.findContainer(6001);
        if (list == null) {
            return;
        }
        ArmyView contact = (ArmyView) list.selected.getValue();
        boolean isSpecialTab = tabName.equals(GameStrings.getText(145));
        // Code 120 sets flag 64 on the selected contact, except on the special tab, and then
        // refreshes the view.
        if (code == 120) {
            if (contact != null && !isSpecialTab) {
                contact.setFlag(true, 64);
                dispatcher.refreshView();
            }
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            int action = clicked.getId();
            // parentId stays 0 when the clicked widget has no parent, so it matches neither 240
            // nor 6001.
            int parentId = 0;
            if (clicked.getParent() != null) {
                parentId = clicked.getParent().getId();
            }
            // Common ids are consumed first; a true result means the click was handled.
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
            // A click on a tab itself, whose parent is the tab bar 240, reloads the list for that
            // tab.
            if (parentId == 240) {
                Dialog.reloadList(dialog);
                return;
            }
            // 6005 needs no selected contact, unlike the actions after the null check below.
            if (action == 6005) {
                GameState.openContacts(dialog);
                return;
            }
            if (contact == null) {
                return;
            }
            if (action == 6003) {
                // Viewing requires flag 1 on the contact, except on the special tab, where the
                // check is skipped.
                if (!contact.hasFlag(1) && !isSpecialTab) {
                    Dialog.showMessage("请等玩家上线之后才能查看！");
                    return;
                }
                PlayerInfo info = new PlayerInfo();
                if (PlayerInfo.load(contact, info)) {
                    Dialog.showPlayerInfo(info, PlayerInfo.pageOf(dialog));
                }
                return;
            }
            if (action == 6004) {
                // The contact action is forwarded as code 11000 with the contact as target.
                handleCodeWithTarget(dialog, 11000, contact);
                return;
            }
            // A click on a list row: mode 0 opens the contact's info, and mode 1 hands the
            // contact's name to the parent dialog's chat input.
            if (parentId == 6001) {
                if (mode == 0) {
                    PlayerInfo.show(dialog, contact, PlayerInfo.pageOf(dialog));
                    return;
                }
                if (mode == 1) {
                    // pick the contact as the target of the parent dialog's input
                    dialog.close();
                    Dialog parent = dialog.getParentDialog();
                    if (parent == null || parent.getData() == null) {
                        return;
                    }
                    ChatInput input = parent.getDispatcher().getInput();
                    input.setTarget(contact.getName());
                    // Input mode is set to 2 after the target name is set, and then the parent's
                    // input is redrawn.
                    input.mode = 2;
                    Dialog.refreshInput(parent);
                }
                return;
            }
        }
    }

    private static void routeSkillCommand(Dialog dialog, int code) {
        ChildLink root = dialog.findContainer(30);
        if (root == null || root.selected == null) {
            return;
        }
        Equipment skillSelector = (Equipment) root.selected.getValue();
        Actor player = (Actor) dialog.getData();
        if (player == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            // Ids 0 to 29 are skill slots. The selected skill is upgraded only when it exists and
            // is upgradable; otherwise the list is refreshed.
            if (clicked.getId() >= 0 && clicked.getId() < 30) {
                if (skillSelector != null && skillSelector.isUpgradable()) {
                    PlayerInfo.upgrade(player, skillSelector, dialog);
                    return;
                }
                Dialog.refreshSkills(dialog);
                return;
            }
            // root now refers to the clicked widget's parent. Under 7210 the selected row's
            // Integer value is forwarded as the action code, with the dialog data as target.
            root = clicked.getParent();
            if (root == null) {
                return;
            }
            if (root.getId() == 7210) {
                handleCodeWithTarget(dialog, ((Integer) root.selected.getValue()).intValue(), (Actor) dialog.getData());
            }
        }
    }

    private void routeShopCommand(Dialog dialog, int code) {
        // Code 116 refreshes the page before any other check.
        if (code == 116) {
            Dialog.refreshPage(dialog);
            return;
        }
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        ChildLink listRoot = dialog.findContainer(7302);
        if (listRoot == null) {
            return;
        }
        Widget indicator = listRoot.getItem(listRoot.selectedIndex);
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
            // For button 7301 the label decides the action: text 19 sends 11012, text 17 sends
            // 11013, both with the current player. Any other text opens the weekday filter.
            if (action == 7301) {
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
                // With n day names, the filters are 0 to n-1 and label i pairs with filter i.
                // Label 0 is the catch-all entry rather than a day name.
                for (int i = 0; i < Formatter.dayNames.length; ++i) {
                    filters.addElement(new Integer(i));
                    if (i == 0) {
                        weekdays.addElement("所有");
                    } else {
                        weekdays.addElement(Formatter.dayName(i));
                    }
                }
                // Byte 15 tells the callback which choice list answered.
                Dialog.showChoiceList(Util.toLabels(weekdays), filters, -1, this, (byte) 15, dialog);
                return;
            }
            ChildLink secondary = clicked.getParent();
            if (secondary == null) {
                return;
            }
            int code2 = secondary.getId();
            if (code2 == 240) {
                Dialog.refreshPage(dialog);
                return;
            }
            if (code2 == 7302) {
                // In the list, 7304 loads full player info; any other row click shows the player
                // directly.
                if (action == 7304) {
                    PlayerInfo info = new PlayerInfo();
                    if (PlayerInfo.load(selected, info)) {
                        Dialog.showPlayerInfo(info, 0);
                    }
                    return;
                }
                PlayerInfo.show(dialog, selected, 0);
                return;
            }
            // Buttons under 30008 forward their own id as the code, with the selected player as
            // target.
            if (code2 == 30008) {
                handleCodeWithTarget(dialog, action, selected);
            }
        }
    }

    private void routeInventoryCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        if (code == 113) {
            dispatcher.refreshView();
            return;
        }
        ChildLink selector = dialog.findContainer(240);
        if (selector == null) {
            return;
        }
        Widget labelWidget = selector.selected;
        if (labelWidget == null) {
            return;
        }
        // The selected tab's text is used as the mode string for loadGoodsList.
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
                    ItemActions.editTitle(dialog);
                    return;
                case 6803:
                    loadGoodsList(dialog, action);
                    return;
                case 6805:
                    ItemActions.openStall(dialog);
                    return;
                case 6807:
                    ItemActions.closeStall(dialog);
                    return;
                default:
                    ChildLink secondary = clicked.getParent();
                    if (secondary != null) {
                        int code2 = secondary.getId();
                        if (code2 == 240) {
                            Vector items = new Vector<>();
                            // items starts as an empty Vector and is replaced only for tab 113 or
                            // 115. A null result from either lookup leaves stallItems untouched.
                            if (((TextLabel) secondary.selected).getText().equals(GameStrings.getText(113))) {
                                items = Goods.listOwned();
                            }
                            if (((TextLabel) secondary.selected).getText().equals(GameStrings.getText(115))) {
                                items = Goods.listOnSale();
                            }
                            if (items == null) {
                                return;
                            }
                            GameState.stallItems = items;
                            Dialog.refreshStall(dialog);
                            return;
                        }
                        if (code2 == 6801) {
                            loadGoodsList(dialog, action);
                            return;
                        }
                        if (code2 == 6818) {
                            dispatcher.setEquipment((Equipment) null);
                            loadGoodsList(dialog, action);
                            return;
                        }
                        if (code2 == 6825) {
                            Dialog.refreshGoods(dialog, false);
                            return;
                        }
                        if (code2 == 6826) {
                            ChildLink actionLink;
                            TextLabel actionLabel;
                            String actionCode;
                            ChildLink goodsLink;
                            // Each lookup in this chain must succeed, or the step ends silently
                            // through the return below.
                            if ((actionLink = dialog.findContainer(6826)) != null
                                    && (actionLabel = (TextLabel) actionLink.selected) != null
                                    && (actionCode = actionLabel.getText()) != null
                                    && (goodsLink = dialog.findContainer(6825)) != null) {
                                Goods item = (Goods) goodsLink.selected.getValue();
                                if (item == null) {
                                    Dialog.showMessage("没有选中物品");
                                    return;
                                }
                                // Text 123 removes the item and text 124 adds it. The stall is
                                // redrawn only when the change succeeds.
                                if (actionCode.equals(GameStrings.getText(123))) {
                                    if (Goods.removeFromStall(item)) {
                                        Dialog.refreshStall(dialog);
                                        return;
                                    }
                                } else if (actionCode.equals(GameStrings.getText(124)) && Goods.addToStall(item)) {
                                    Dialog.refreshStall(dialog);
                                }
                            }
                            return;
                        }
                    }
                    // Clicks on no known control go to the handler whose slot is currently in the
                    // panel: the equipment or goods slot first, then the stall slot.
                    SelectableItem equipSlot = (SelectableItem) dialog.findWidget(6812);
                    SelectableItem goodsSlot = (SelectableItem) dialog.findWidget(6827);
                    if (dialog.getPanel().children.contains(equipSlot) || dialog.getPanel().children.contains(goodsSlot)) {
                        handleInteraction(dialog, code);
                        return;
                    }
                    SelectableItem stallSlot = (SelectableItem) dialog.findWidget(44);
                    if (dialog.getPanel().children.contains(stallSlot)) {
                        routeStallCommand(dialog, code);
                    }
                    return;
            }
        }
        // Only non-zero codes get here, because every code 0 path above returns; codes 19, 17 and
        // 16 still need the tab bar lookup at 468 to succeed first.
        if (code == 19) {
            handleInteraction(dialog, code);
            return;
        }
        if (code == 17) {
            routeStallCommand(dialog, code);
            return;
        }
        if (code == 16) {
            updateTitle(dialog);
        }
    }

    public static void updateTitle(Dialog dialog) {
        // A null reader means nothing is pending for 17. Otherwise one string is read and shown on
        // widget 6802.
        ByteReader reader = Camera.poll(17);
        if (reader == null) {
            return;
        }
        String info = reader.readString();
        Widget status = dialog.findWidget(6802);
        if (status != null) {
            status.setText(info);
        }
        // Only dialog types 68 and 150 are redrawn; other types get only the new text.
        if (dialog.getType() == 68) {
            Dialog.refreshStallView(dialog, false);
        } else if (dialog.getType() == 150) {
            Dialog.refreshStallInfo(dialog);
        }
    }

    /**
     * The mode is a tab label. Label 115 uses template 71 and gets title 120; every other label
     * uses template 69 and gets title 119.
     */
    private static void loadGoodsList(Dialog dialog, String mode) {
        if (dialog == null) {
            return;
        }
        if (mode == null) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher) dialog.getData();
        if (dispatcher == null) {
            return;
        }
        Dialog source;
        if (mode.equals(GameStrings.getText(115))) {
            source = Dialog.getTemplate(71);
        } else {
            source = Dialog.getTemplate(69);
        }
        // copy every widget of the template except the tab bar
        Enumeration ids = source.getWidgets().keys();
        while (ids.hasMoreElements()) {
            Integer key = (Integer) ids.nextElement();
            // The template's tab bar 240 is skipped so the dialog keeps its own.
            if (key.intValue() == 240) {
                continue;
            }
            dialog.addWidget((Widget) source.getWidgets().get(key));
        }
        ContainerView itemScroller = dialog.findContainer(4212);
        if (itemScroller == null) {
            return;
        }
        dispatcher.setCount(itemScroller.getCount());
        // Only labels 62, 114 and 115 change the dispatcher's content. Flag 2 is set only for 115
        // and flag 4 is cleared in all three. Any other label still refreshes and gets title 119.
        if (mode.equals(GameStrings.getText(62))) {
            dispatcher.data = Goods.collect(dialog);
            dispatcher.kind = 62;
            dispatcher.setFlag(false, 2);
            dispatcher.setFlag(false, 4);
        } else if (mode.equals(GameStrings.getText(114))) {
            ChildLink targetLink = dialog.findContainer(6818);
            if (targetLink == null) {
                return;
            }
            // The selected value under 6818 must be a Byte for this cast.
            dispatcher.state = ((Byte) targetLink.selected.getValue()).byteValue();
            dispatcher.kind = 114;
            dispatcher.setFlag(false, 2);
            dispatcher.setFlag(false, 4);
        } else if (mode.equals(GameStrings.getText(115))) {
            ChildLink targetLink = dialog.findContainer(6818);
            if (targetLink == null) {
                return;
            }
            byte recipientId = ((Byte) targetLink.selected.getValue()).byteValue();
            Object[] data = Goods.loadPage(recipientId);
            dispatcher.setItems((Vector) data[0]);
            dispatcher.setFlag(true, 2);
            dispatcher.setFlag(false, 4);
        }
        dispatcher.refresh();
        if (mode.equals(GameStrings.getText(115))) {
            Dialog.setTitle(dialog, GameStrings.getText(120));
        } else {
            Dialog.setTitle(dialog, GameStrings.getText(119));
        }
    }

    private static void toggleOption(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Actor player = GameState.currentPlayer;
        if (player == null) {
            return;
        }
        if (code == 0) {
            Widget clicked = dialog.getFocusedWidget();
            if (clicked == null) {
                return;
            }
            // Only widget 4, the checkbox, reacts to a click.
            if (clicked.getId() != 4) {
                return;
            }
            ChildLink toggleLink = dialog.findContainer(1);
            if (toggleLink == null) {
                return;
            }
            TextLabel header = (TextLabel) clicked;
            header.setChecked(!header.isChecked());
            int settingIndex = toggleLink.selectedIndex;
            // The selected row indexes GameStrings.sizes to find the option flag, so selectedIndex
            // must lie within that array.
            int flagIndex = GameStrings.sizes[settingIndex];
            if (player.hasOption(flagIndex)) {
                player.clearOption(flagIndex);
            } else {
                player.setOption(flagIndex);
            }
            Dialog.refreshSettings(dialog, player);
        } else if (code == 1) {
            ByteReader info = EffectOps.encodeOptions(player.getOptions());
            EffectOps.send(info);
            dialog.close();
        }
    }

    private static void routeMenuCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        ChildLink menuRoot = dialog.findContainer(5);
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
                    // Codes 11219 and 11242 are forwarded without a dialog; 11241 gets this
                    // dialog.
                    handleCodeWithTarget(null, 11219, null);
                    return;
                case 3:
                    handleCodeWithTarget(null, 11242, null);
                    return;
                case 4:
                    handleCodeWithTarget(dialog, 11241, null);
                    return;
                case 8:
                    // Case 8 is the only path here that copes with a missing dispatcher; the
                    // message is shown either way.
                    ChatMessage message = (ChatMessage) clicked.getValue();
                    if (message == null) {
                        return;
                    }
                    if (dispatcher != null) {
                        dispatcher.setMessage(message);
                    }
                    // The sender is wrapped in a new ArmyView from its id and name and opened on
                    // page 1 with the message text.
                    PlayerInfo.showWithText(dialog, new ArmyView(message.getSenderId(), message.getSender()), 1, message.getText());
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

    private static void routeAttributeCommand(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher = dialog.getDispatcher();
        if (dispatcher == null) {
            return;
        }
        ChildLink link = dialog.findContainer(6101);
        if (link == null || link.selected == null) {
            return;
        }
        Object param = link.selected.getValue();
        // Codes 112 and 107 come after the selection check, so they need a selected row.
        if (code == 112) {
            dispatcher.select(param);
            return;
        }
        if (code == 107) {
            dispatcher.refreshView();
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
            // A click on the tab bar returns to the main view.
            if (parent != null && parent.getId() == 240) {
                Dialog.returnToMain(dialog);
                return;
            }
            // Only clicks on text labels apply an attribute; other widgets are ignored.
            if (!(clicked instanceof TextLabel)) {
                return;
            }
            applyAttribute(param, dialog, action);
        }
    }

}
