package unnamed;
import java.util.Vector;

/**
 * Handles commands from the item, stall, team, store, trade, news, message and slot dialogs. Each
 * handler receives the dialog and a command number; in several handlers 0 means "act on the
 * focused widget" and 1 means "close".
 */
public final class ActionHandler2 implements ActionHandler {

    /**
     * Lists the current player's bag items that are appraised and not locked, and opens a picker
     * for them. A missing player or bag is treated like an empty result and shows the message
     * instead.
     */
    private void showAppraisableItems(Comment comment, Dialog dialog) {
        Comment player;
        Vector vector;
        if ((player = GameState.currentPlayer) == null) {
            vector = null;
        } else {
            SkillList bag;
            if ((bag = player.bag) == null) {
                vector = null;
            } else {
                Vector found = new Vector<>();
                // bag slots start at index 30
                for (int i = 30; i <= bag.lastIndex; i++) {
                    Equipment equipment;
                    // Only non-null items that are appraised and not locked are offered; empty
                    // slots are skipped.
                    if ((equipment = bag.getItem(i)) != null && equipment.isAppraised() && !equipment.isLocked()) {
                        found.addElement(equipment);
                    }
                }
                vector = found;
            }
        }
        if (vector != null && vector.size() > 0) {
            // Index 0 is prepended as a null entry, so the item list and the labels built from it
            // both start with that entry. This is only done when at least one real item was found,
            // so the picker never opens with the null entry alone.
            vector.insertElementAt(null, 0);
            String[] items = GameState.buildItemLabels(vector, true);
            // The picker is opened with type 4 and width -1, and the original comment is set as
            // its target.
            Dispatcher.attach(Dialog.open(items, vector, -1, this, (byte) 4, dialog)).setTarget(comment);
            return;
        }
        Dialog.showMessage("\u80cc\u5305\u4e2d\u6ca1\u6709\u53ef\u4ee5\u88ab\u9274\u5b9a\u7684\u7269\u54c1!");
    }

    /**
     * Routes a command for the item dialog. The top of the dialog's argument stack must be the
     * Comment being acted on; without it nothing happens.
     */
    private void handleItemCommand(Dialog dialog, int n) {
        Comment comment;
        if ((comment = (Comment) dialog.getArgs().peek()) == null) {
            return;
        }
        // Commands 1 and 14 close the dialog. Panels 0 and 3 are reset and decomposeItems is
        // always cleared. stallItems is kept while the comment is busy.
        if (n == 1 || n == 14) {
            SkillList.resetPanel(comment, 0);
            SkillList.resetPanel(comment, 3);
            if (!comment.isBusy()) {
                GameState.stallItems = null;
            }
            GameState.decomposeItems = null;
            dialog.close();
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
        // Command 17 reads three ints from reader 18: two values passed to the sell pack, then a
        // count. It is dropped when the first two are both zero or the count is not positive.
        if (n == 17) {
            ByteReader byteReader;
            if ((byteReader = Camera.openReader(18)) == null) {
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
            Equipment selectedItem = ((Dispatcher) dialog.getOwner()).getSelectedItem();
            byte count = (byte) k;
            boolean listed;
            if (comment == null) {
                listed = false;
            } else {
                SkillList bag;
                if ((bag = comment.bag) == null) {
                    listed = false;
                } else if (selectedItem == null) {
                    listed = false;
                } else if (!Network.send(Network.buildSellPack(selectedItem, count, i, j))) {
                    listed = false;
                } else {
                    bag.setEntry(selectedItem.kind, (int) count);
                    Dialog.showMessage("\u6302\u552e\u6210\u529f\uff01");
                    listed = true;
                }
            }
            // Listings are fetched again only after a successful send. A type 41 dialog hands them
            // to its owner and moves to page 108. Any other type stores them in
            // GameState.stallItems and refreshes.
            if (listed) {
                Vector vector = Goods.fetchListings();
                switch (dialog.getType()) {
                    case 41:
                        ((Dispatcher) dialog.getOwner()).setListings(vector);
                        dialog.gotoPage(108);
                        return;
                    default:
                        GameState.stallItems = vector;
                        Dialog.refresh(dialog, comment, false);
                        break;
                }
            }
            return;
        }
        if (n == 0) {
            Widget widget;
            if ((widget = dialog.getCurrentWidget()) == null) {
                return;
            }
            Equipment equipment;
            equipment = (Equipment) widget.getValue();
            // Widgets 38 and 43 are text buttons dispatched by their label. They are checked
            // before the lookup of child 240, so they still work when that child is absent.
            if (widget.getId() == 38 || widget.getId() == 43) {
                handleMenuCommand(dialog, ((TextLabel) widget).getText());
                return;
            }
            ChildLink link;
            if ((link = dialog.findChild(240)) == null) {
                return;
            }
            // The text of child 240 selects which option set buildItemMenu offers.
            String text;
            if ((text = ((TextLabel) link.widget).getText()) == null) {
                return;
            }
            ChildLink linked;
            if ((linked = widget.getLinkedChild()) == null) {
                return;
            }
            // The linked child decides the action. In a type 68 dialog, 32 clears the info panel.
            // An empty 30 opens the shop type picker. In a type 68 dialog, 41 and 34 describe the
            // item. Otherwise a non-null item opens its option menu.
            switch (linked.getId()) {
                default:
                    return;
                case 32: {
                    if (dialog.getType() == 68) {
                        updateItemPanel(dialog, null, null, true);
                        return;
                    }
                    return;
                }
                case 30: {
                    if (equipment == null) {
                        final byte mode;
                        final Vector shopItemTypes;
                        if ((shopItemTypes = GameState.getShopItemTypes(mode = (byte) widget.getId())) == null) {
                            return;
                        }
                        if (shopItemTypes.size() == 0) {
                            return;
                        }
                        // The same null entry at index 0 as in the appraisal picker.
                        shopItemTypes.insertElementAt(null, 0);
                        final String[] buildItemLabels;
                        int measure;
                        // The picker width is the measured label width, but never less than
                        // Game.minWidth.
                        if ((measure = Fonts.measure(buildItemLabels = GameState.buildItemLabels(shopItemTypes, true))) < Game.minWidth) {
                            measure = Game.minWidth;
                        }
                        Dispatcher.attach(Dialog.open(buildItemLabels, shopItemTypes, measure, this, (byte) 3, dialog)).mode = mode;
                        return;
                    }
                    break;
                }
                case 41:
                case 34:
                    if (dialog.getType() == 68) {
                        updateItemPanel(dialog, linked, equipment, false);
                        return;
                    }
                    if (equipment == null) {
                        return;
                    }
                    break;
            }
            buildItemMenu(dialog, equipment, linked.getId(), text);
        }
    }

    public static void closeMenu(Dialog dialog) {
        updateItemPanel(dialog, null, null, true);
    }

    /**
     * Updates or clears the TextMenu held at argument index 0. Nothing happens if that slot holds
     * anything else. When reset is true, the link and equipment are ignored.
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
        // The flag is true for every link except 34.
        final boolean notBagPanel = link.getId() != 34;
        // A null item gives a null description, which is passed on to setItem and format as is.
        String describe = equipment == null ? null : equipment.describe(GameState.currentPlayer, textMenu.getSlot(8), true);
        textMenu.setItem(describe, widget, notBagPanel, 2);
        textMenu.setLabel(TextMenu.format(describe));
    }

    /**
     * Dispatches a menu button by comparing its label with the GameStrings texts, first match
     * wins. An empty label does nothing.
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
            handleCodeWithTarget(null, 11236, null);
        } else if (s.equals(GameStrings.getText(83))) {
            handleCodeWithTarget(dialog, 11234, null);
        } else if (s.equals(GameStrings.getText(84))) {
            handleCodeWithTarget(dialog, 11235, null);
        } else if (s.equals(GameStrings.getText(113))) {
            // Selling, unlisting and supplying need a selected item in child 34 or 41. If it is
            // missing, a message is shown and the method returns before the panel reset at the
            // end.
            final ChildLink child;
            if ((child = dialog.findChild(34)) == null || child.widget.getValue() == null) {
                Dialog.showMessage("\u6ca1\u6709\u9009\u4e2d\u6302\u552e\u7269\u54c1\uff01");
                return;
            }
            final Equipment equipment;
            Camera.forType((equipment = (Equipment) child.widget.getValue()).typeId).attach(dialog).handleItem(equipment);
        } else if (s.equals(GameStrings.getText(118))) {
            final ChildLink child2;
            if ((child2 = dialog.findChild(41)) == null || child2.widget.getValue() == null) {
                Dialog.showMessage("\u6ca1\u6709\u9009\u4e2d\u53d6\u6d88\u6302\u552e\u7269\u54c1\uff01");
                return;
            }
            final Goods goods;
            if (Goods.unlistItem(goods = (Goods) child2.widget.getValue())) {
                Dialog.refresh(dialog, comment, false);
            }
        } else if (s.equals(GameStrings.getText(114))) {
            final ChildLink child3;
            if ((child3 = dialog.findChild(34)) == null || child3.widget.getValue() == null) {
                Dialog.showMessage("\u6ca1\u6709\u9009\u4e2d\u4f9b\u5e94\u7269\u54c1\uff01");
                return;
            }
            Goods.autoSupply(dialog, (Equipment) child3.widget.getValue());
        }
        // Reached after every matched or unmatched label except the three "nothing selected"
        // returns.
        updateItemPanel(dialog, null, null, true);
    }

    /**
     * Builds and shows the option menu for one item. The code n is the id of the panel the item
     * came from, and s is the tab label text. Both the item and the Comment at the top of the
     * argument stack are required.
     */
    public static void buildItemMenu(final Dialog dialog, final Equipment equipment, final int n, final String s) {
        final Object peek = dialog.getArgs().peek();
        if (equipment == null || peek == null) {
            return;
        }
        // Pet items of kind 1 open the pet view instead of a menu. The view is attached even when
        // the player has no pet, in which case pet is null.
        if (equipment.isPetItem() && equipment.kind == 1) {
            Pet pet;
            if ((pet = (Pet) GameState.currentPlayer.getPet()) != null) {
                pet.dataRecord = equipment;
            }
            Dialog.attachPet(pet, dialog);
            return;
        }
        Dialog dialog2;
        (dialog2 = Dialog.create(4)).setParent(dialog);
        if (dialog2 != null && peek != null) {
            final Comment comment = (Comment) peek;
            // option codes and their labels, kept in parallel
            final Vector codes = new Vector<>();
            final Vector labels = new Vector<>();
            final byte slotType = equipment.slotType();
            final boolean equipped = equipment.isEquipped();
            // Locked items on this tab get no options, and a label matching none of the branches
            // leaves both lists empty. All rows are then hidden below.
            if (s.equals(GameStrings.getText(0)) && !equipment.isLocked()) {
                switch (slotType) {
                    case 1:
                    case 2: {
                        int n3;
                        if (equipped) {
                            n3 = 11103;
                        } else {
                            n3 = 11096;
                        }
                        // Each addOption call pairs one label with one code. Options that do not
                        // apply are passed a null label and code -1, and a null label keeps that
                        // row hidden in the loop below.
                        Util.addOption(labels, equipped ? "\u89e3\u9664\u88c5\u5907" : "\u88c5\u5907", codes, n3);
                        final boolean hasSocket;
                        if (hasSocket = equipment.hasSocket()) {
                            n3 = 11100;
                        } else {
                            n3 = -1;
                        }
                        Util.addOption(labels, hasSocket ? "\u5b9d\u77f3\u9576\u5d4c" : null, codes, n3);
                        final boolean b = !equipment.isBound();
                        if (b) {
                            n3 = 11097;
                        } else {
                            n3 = -1;
                        }
                        Util.addOption(labels, b ? "\u88c5\u5907\u7ed1\u5b9a" : null, codes, n3);
                        Equipment byBaseId;
                        boolean b2;
                        // Compare is offered only when the bag holds an item with the same baseId
                        // and this one is not equipped.
                        if ((byBaseId = SkillList.findByBaseId(comment.bag, equipment.baseId)) != null && !equipped) {
                            b2 = true;
                        } else {
                            b2 = false;
                        }
                        if (b2) {
                            n3 = 11098;
                        } else {
                            n3 = -1;
                        }
                        Util.addOption(labels, b2 ? "\u88c5\u5907\u6bd4\u8f83" : null, codes, n3);
                        final boolean b3;
                        if (b3 = equipment.isAppraised()) {
                            n3 = 11099;
                        } else {
                            n3 = -1;
                        }
                        Util.addOption(labels, b3 ? "\u88c5\u5907\u9274\u5b9a" : null, codes, n3);
                        final boolean b4;
                        if (b4 = !equipped) {
                            n3 = 11102;
                        } else {
                            n3 = -1;
                        }
                        Util.addOption(labels, b4 ? "\u4e22\u5f03" : null, codes, n3);
                        break;
                    }
                    case 3: {
                        int n4;
                        if (equipped) {
                            n4 = 11103;
                        } else {
                            n4 = 11096;
                        }
                        Util.addOption(labels, equipped ? "\u4f11\u606f" : "\u51fa\u6218", codes, n4);
                        Util.addOption(labels, "\u8be6\u7ec6", codes, 11105);
                        Util.addOption(labels, "\u9053\u5177", codes, 11106);
                        int n5;
                        if (!equipped) {
                            n5 = 11102;
                        } else {
                            n5 = -1;
                        }
                        Util.addOption(labels, !equipped ? "\u653e\u751f" : null, codes, n5);
                        break;
                    }
                    case 4: {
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
                switch (n) {
                    case 0: {
                        if (comment.bag.contains((int) equipment.kind)) {
                            Util.addOption(labels, "\u53d6\u51fa", codes, 11112);
                        } else if (comment.bag.isStored(equipment.kind)) {
                            Util.addOption(labels, "\u653e\u5165\u4ed3\u5e93", codes, 11111);
                        }
                        Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                        break;
                    }
                    case 1: {
                        if (comment.bag.isStored(equipment.kind)) {
                            Util.addOption(labels, "\u653e\u5165\u56fd\u5e93", codes, 11113);
                            Util.addOption(labels, "\u4e22\u5f03", codes, 11102);
                            break;
                        }
                        Util.addOption(labels, "\u5151\u6362", codes, 11114);
                        Util.addOption(labels, "\u5220\u9664", codes, 11115);
                        break;
                    }
                    case 2: {
                        if (comment.bag.isStored(equipment.kind)) {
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
                // Stall options need a comment that is not busy. 41 is the listed panel and 34 is
                // the bag panel. Only unlocked, unstored items can be put up.
                if (n == 41) {
                    Util.addOption(labels, "\u4e0b\u67b6", codes, 11108);
                    Util.addOption(labels, "\u8c03\u6574\u5355\u4ef7", codes, 11109);
                } else if (n == 34 && !equipment.isLocked() && !equipment.isStored()) {
                    Util.addOption(labels, "\u4e0a\u67b6", codes, 11107);
                }
            } else if (s.equals(GameStrings.getText(159))) {
                if (n == 41) {
                    Util.addOption(labels, "\u53d6\u4e0b\u5206\u89e3", codes, 11180);
                } else if (n == 34 && !equipment.isLocked() && !equipment.isStored() && (slotType == 1 || slotType == 2) && !comment.isBusy() && !equipment.isNotTradable()) {
                    Util.addOption(labels, "\u653e\u5165\u5206\u89e3", codes, 11181);
                }
            }
            ChildLink child;
            // A row container without a widget gets a child count of 0, so the loop below touches
            // no rows.
            if ((child = (ChildLink) dialog2.getChild(4)).widget == null) {
                child.setChildCount(0);
            }
            // Row i shows label i. Rows with no label, or beyond the end of the list, are hidden.
            for (int i = 0; i < child.getChildCount(); ++i) {
                final TextLabel textLabel = (TextLabel) child.getChild(i);
                String s2 = null;
                if (!Util.isEmptyAt(i, labels)) {
                    s2 = (String) labels.elementAt(i);
                }
                if (s2 == null) {
                    textLabel.setVisible(false);
                } else {
                    textLabel.setText(s2);
                    // The row's tag carries the command code for its label, so codes must hold an
                    // Integer wherever labels holds a non-null text.
                    textLabel.setTag(((Integer) codes.elementAt(i)).intValue());
                }
            }
        }
        dialog2.show();
        Dialog.layout(dialog2);
        Dialog.handleItemAction(dialog2, peek, equipment, false);
        // The flag is cleared before guide 9 starts, so the guide runs only once.
        if (GameState.hasFlag(8192)) {
            GameState.setFlags(false, 8192);
            GameState.startGuide(9);
        }
    }

    /**
     * Command 1 sends the parent to page 118 and closes. With command 0, ids 10301 to 10305 apply
     * a status directly. Id 10306 reads an int[] cost from child 10307: mode 0 only checks that
     * the army can pay, and mode 1 pays. The status is applied only when that check or payment
     * succeeds.
     */
    private static void handleTeamCommand2(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        if (n == 1) {
            Dialog parent;
            if ((parent = dialog.getParent()) != null) {
                parent.gotoPage(118);
            }
            dialog.close();
            return;
        }
        if (n == 0) {
            Widget widget;
            if ((widget = dialog.getCurrentWidget()) == null) {
                return;
            }
            int id = widget.getId();
            if (dialog != null) {
                final byte mode = dialog.getMode();
                Dispatcher dispatcher;
                if ((dispatcher = dialog.getPlayer()) != null) {
                    Army army = dispatcher.getArmy();
                    switch (id) {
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
     * n2 stays -1 unless the command is 0, so only selecting widget 10705 logs in with the stored
     * player info.
     */
    private static void handleStoreCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        ChildLink child;
        if ((child = dialog.findChild(10701)) != null && child.widget != null) {
            final PlayerInfo playerInfo;
            if ((playerInfo = (PlayerInfo) child.widget.getValue()) == null) {
                return;
            }
            int n2 = -1;
            if (n == 0) {
                final Widget currentWidget;
                if ((currentWidget = dialog.getCurrentWidget()) == null) {
                    return;
                }
                n2 = currentWidget.getId();
            }
            switch (n2) {
                case 10705: {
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
     * Command 1 clears the selection and closes, and command 50 reopens. For widget 10402, notice
     * states 100 and 102 send a code, remove the notice and reopen. State 101 runs the guest check
     * and keeps the notice. Any other state opens a detail dialog in mode 2 under this one.
     */
    private static void handleTradeCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        if (n == 1) {
            Dialog.clearSelection();
            dialog.close();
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
            int n2 = -1;
            if (n == 0) {
                final Widget currentWidget;
                if ((currentWidget = dialog.getCurrentWidget()) == null) {
                    return;
                }
                n2 = currentWidget.getId();
            }
            switch (n2) {
                case 10402: {
                    if (notice.state == 100) {
                        handleCodeWithTarget(null, 11204, null);
                        GameState.removeNotice(notice.id);
                        Dialog.reopen(dialog);
                        return;
                    }
                    if (notice.state == 101) {
                        GameState.checkGuestAccount(true, true);
                        return;
                    }
                    if (notice.state == 102) {
                        handleCodeWithTarget(null, 11216, null);
                        GameState.removeNotice(notice.id);
                        Dialog.reopen(dialog);
                        return;
                    }
                    // Tabs 21 and 14 are both set to 2 before the detail dialog is created.
                    Dialog.setTab(21, 2);
                    Dialog.setTab(14, 2);
                    Dialog dialog2;
                    (dialog2 = Dialog.newDialog(notice.title, notice.message, notice.x, notice.y, notice.kind, new Integer(notice.id))).setMode((byte) 2);
                    dialog2.setParent(dialog);
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Runs the news item's action only when widget 10202 is focused and child 10201 holds a
     * non-null item.
     */
    private static void handleConfirmCommand(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        ChildLink child;
        if ((child = dialog.findChild(10201)) != null && child.widget != null) {
            final NewsItem newsItem = (NewsItem) child.widget.getValue();
            final Widget currentWidget;
            if ((currentWidget = dialog.getCurrentWidget()) == null) {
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

    private static void handleMessageCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher;
        if ((dispatcher = dialog.getPlayer()) == null) {
            return;
        }
        Army army = dispatcher.getArmy();
        // Command 110 opens the army view before child 7602 is looked up, so it works without that
        // child.
        if (n == 110) {
            Dialog.openArmy(dialog, dialog.getPlayer().getArmy());
            return;
        }
        ChildLink child;
        if ((child = dialog.findChild(7602)) == null) {
            return;
        }
        if (n == 0) {
            final Widget currentWidget;
            if ((currentWidget = dialog.getCurrentWidget()) == null) {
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
                    // Modes 0 and 1 always show the message. Mode 2 opens the squad only when the
                    // army allows it and otherwise shows the message. Other modes do nothing.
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

    private static void handleSlotCommand(Dialog dialog, int n) {
        if (dialog == null) {
            return;
        }
        Dispatcher dispatcher;
        if ((dispatcher = dialog.getPlayer()) == null) {
            return;
        }
        Army army;
        if ((army = dispatcher.getArmy()) == null) {
            return;
        }
        // Command 1 sends the parent to page 50, disbands the army and closes, then falls through
        // to the checks below.
        if (n == 1) {
            Dialog parent;
            if ((parent = dialog.getParent()) != null) {
                parent.gotoPage(50);
            }
            army.disband();
            dialog.close();
        }
        ChildLink child;
        if ((child = dialog.findChild(9805)) == null) {
            return;
        }
        if (n == 0) {
            final Widget currentWidget;
            if ((currentWidget = dialog.getCurrentWidget()) == null) {
                return;
            }
            final int id = currentWidget.getId();
            // Ids the dispatcher accepts are not passed to handleMenuAction.
            if (dispatcher.canAccept(id)) {
                return;
            }
            handleMenuAction(id, dialog);
        }
    }

}
