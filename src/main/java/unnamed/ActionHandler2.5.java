package unnamed;
import java.util.Vector;

public final class ActionHandler2 implements ActionHandler {

    // ------------------------------------------------------------------
    // Pet actions
    // ------------------------------------------------------------------

    public static boolean handlePetAction(Object target, Dialog dialog,
            int code) {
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

        // Code 998 never sets actionSucceeded, so the method returns false and code 107 is not
        // sent.
        if (code == 998) {
            if (dialog != null) {
                dialog.sendCode(1);
            }
        }
        else if (code == 11131) {
            if (mount != null) {
                actionSucceeded = Hireling.useWithCode(mount, (byte) 2);
            }
            else if (pet != null) {
                actionSucceeded = GameState.applyPetAction(
                        GameState.currentPlayer, pet.dataRecord, 1, pet);
            }
        }
        else if (code == 11132) {
            if (mount != null) {
                actionSucceeded = Hireling.useWithCode(mount, (byte) 1);
            }
            else if (pet != null) {
                actionSucceeded = GameState.petCommand(
                        GameState.currentPlayer, pet.dataRecord, pet);
            }
        }
        else if (code == 11133) {
            if (mount != null) {
                if (Hireling.canAssign(mount, GameState.getPlayerId(),
                        dialog.getMode() == 0)) {
                    Dialog.showHirelingDialog(mount, dialog.getMode(), dialog);
                    // Returns before the code 107 send at the end, because the dialog has been
                    // replaced.
                    return true;
                }
            }
            else if (pet != null) {
                if (Pet.tryLoad(pet)) {
                    Dialog.showPetMenu(pet, dialog);
                    return true;
                }
            }
        }
        else if (code == 11136) {
            if (mount != null) {
                actionSucceeded = Hireling.tryConfirm(mount, dialog);
                updateState = actionSucceeded;
            }
        }
        else if (code == 11134) {
            if (mount != null) {
                if (!EffectOps.isOk(EffectOps.buildReleaseRequest(mount.id))) {
                    actionSucceeded = false;
                }
                else {
                    ArmyView army = GameState.currentPlayer;
                    if (army == null) {
                        actionSucceeded = false;
                    }
                    else {
                        // Drop the released entry from the player's list
                        ArmyView entry = army.find(mount.id);
                        if (entry != null) {
                            army.remove(entry);
                        }
                        // Success does not depend on finding the entry in the player's list. A
                        // missing entry is skipped.
                        actionSucceeded = true;
                    }
                }
            }
            else if (pet != null) {
                actionSucceeded = GameState.checkPetState(
                        GameState.currentPlayer, pet.dataRecord);
            }
            // For a release, state is updated for a pet as well as a mount, whenever the action
            // succeeds.
            updateState = actionSucceeded;
        }
        else if (code == 11135) {
            if (pet != null) {
                Dialog.showPetOptions(GameState.currentPlayer,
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
                // actionSucceeded stays false here, so showing the info sends no code 107.
                Dialog.showInfo("宠物说明",
                        "宠物当前成长经验为 " + pet.growthExp + " 点。" + "\n"
                        + "宠物当前成长等级为 " + pet.happiness + " 级。" + "\n"
                        + "成长等级提升会自动增强宠物属性。" + "\n"
                        + "成长影响宠物的成长经验值，每次升级可随机获得1~3点经验值；"
                        + "领悟影响宠物领悟天赋技能的几率，天赋技能无法通过技能所获得。"
                );
            }
        }

        if (updateState) {
            ((ArmyView) target).setFlags(true, 0x40);
            if (dialog != null) {
                dialog.sendCode(112);
            }
        }
        if (actionSucceeded && dialog != null) {
            dialog.sendCode(107);
        }
        return actionSucceeded;
    }

    private static void handleBagAction(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getPlayer();
        if (player == null) {
            return;
        }
        MailMessage entityId = player.getMailBox();
        if (entityId == null) {
            return;
        }

        if (code == 0) {
            Widget panel = dialog.getWidget();
            if (panel == null) {
                return;
            }
            switch (panel.getId()) {
            case 5508: {
                SelectableItem indicator
                        = (SelectableItem) panel.getChild();
                if (indicator == null || indicator.getPayload() == null) {
                    return;
                }
                Equipment EquipTarget
                        = (Equipment) indicator.getPayload();
                MailMessage.handleAction(dialog, entityId, EquipTarget, 0x38e);
                break;
            }
            case 5502: {
                MailMessage.handleAction(dialog, entityId, null, 11083);
                break;
            }
            }

            // This check runs for every panel id, after the switch above. A 5508 or 5502 panel
            // whose child is a ChildLink with id 5511 therefore triggers a second handleAction.
            Widget child = panel.getChild();
            if (child != null && (child instanceof ChildLink)) {
                if (child.getId() == 5511) {
                    ChildLink owner = (ChildLink) child;
                    TextLabel lac = (TextLabel) owner.target;
                    if (lac == null)
                        return;
                    // The label's payload is taken as an Integer and passed on as the action code.
                    int priceId = ((Integer) lac.getPayload()).intValue();
                    MailMessage.handleAction(dialog, entityId, null, priceId);
                }
            }
        }
    }

    private static void handleItemUse(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getPlayer();
        if (player == null) {
            return;
        }
        MailMessage entityId = player.getMailBox();
        if (entityId == null) {
            return;
        }

        if (code == 1 || code == 14) {
            SessionState.reset(GameState.currentPlayer, 1);
            dialog.close();
            return;
        }

        if (code == 117) {
            Equipment itemId = player.getPendingItem();
            if (itemId == null) {
                return;
            }
            // The pending item is cleared before any slot is tried, so it is consumed even when no
            // slot takes it and ok stays false.
            player.setPendingItem(null);

            int existing;
            // An item that is already attached is written back into its own slot, and only the
            // panel refreshes.
            if ((existing = entityId.indexOfAttachment(itemId)) >= 0) {
                entityId.attachAt(itemId, existing);
                Dialog.refreshPanel(dialog);
                return;
            }

            boolean ok;
            int panelCode = dialog.getWidget().getId();
            if (panelCode == 15) {
                // Put the item into the first free attachment slot
                ok = false;
                // Slots are created lazily as three entries. When all three are full, ok stays
                // false and the panel is not refreshed.
                if (entityId.attachments == null) {
                    entityId.attachments = new Equipment[3];
                }
                for (int slot = 0; slot < entityId.attachments.length; slot++) {
                    if (entityId.attachments[slot] == null) {
                        entityId.attachments[slot] = itemId;
                        ok = true;
                        break;
                    }
                }
            }
            else {
                ChildLink link = dialog.findChild(1);
                // The slot index comes from the count of child 1, and attachAt decides whether it
                // accepts it.
                ok = entityId.attachAt(itemId, link.count);
            }

            if (ok) {
                Dialog.refreshPanel(dialog);
            }
        }

        else if (code == 0) {
            Widget widget = dialog.getWidget();
            if (widget == null) {
                return;
            }
            int id = widget.getId();

            switch (id) {
            case 2:
            case 3: {
                // Each edit case is a round trip. The current values go out and the reply's values
                // replace them. A null reply leaves the mail unchanged.
                DataStream gmStream
                        = Camera.dispatch(Camera.newRequestA(entityId.goldFee, entityId.copperFee));
                if (gmStream != null) {
                    entityId.goldFee = gmStream.readInt();
                    entityId.copperFee = gmStream.readInt();
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 4:
                Dialog.openMailPicker((byte) 1, dialog);
                break;
            case 5: {
                DataStream gmStream = Camera.dispatch(Camera.newRequestB(
                        entityId.getPlayerName(),
                        entityId.sendMode));
                if (gmStream != null) {
                    entityId.setPlayerName(gmStream.readString());
                    entityId.sendMode = (byte) gmStream.readInt();
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 7:
            case 8: {
                DataStream gmStream
                        = Camera.dispatch(Camera.newRequestC(entityId.goldAmount, entityId.copperAmount));
                if (gmStream != null) {
                    entityId.goldAmount = gmStream.readInt();
                    entityId.copperAmount = gmStream.readInt();
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 6:
                entityId.setPlayerName("");
                Dialog.refreshPanel(dialog);
                break;
            case 9: {
                DataStream gmStream = Camera.dispatch(
                        Camera.newRequestH(entityId.getContent()));
                if (gmStream != null) {
                    entityId.setContent(gmStream.readString());
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 11:
            case 15:
                // attachments may still be null here if no item was ever attached.
                Dialog.openEquipList((byte) 0, dialog, entityId.attachments);
                break;
            case 14: {
                // Removes the selected item from the attachments when it is present. Otherwise
                // this does nothing.
                ChildLink payloadHolder = dialog.findChild(1);
                Equipment curItem
                        = (Equipment) payloadHolder.target.getPayload();
                int existing = entityId.indexOfAttachment(curItem);
                if (existing >= 0) {
                    entityId.attachAt(null, existing);
                    Dialog.refreshPanel(dialog);
                }
                break;
            }
            case 10: {
                MailMessage.handleAction(dialog, entityId, null, 11085);
                break;
            }
            }
        }
    }

    // ------------------------------------------------------------------
    // Mail menu actions
    // ------------------------------------------------------------------

    private static void handleMailAction(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getPlayer();
        if (player == null) {
            return;
        }
        // Unlike the other handlers, this one carries on without a mail box. The counter update
        // checks it for null.
        MailMessage entityId = player.getMailBox();

        if (code == 111) {
            player.resetMail();
        }
        else if (code == 1) {
            Dialog parent = dialog.getParent();
            if (parent != null) {
                // The parent is told with code 50 before this dialog closes.
                parent.sendCode(50);
            }
            dialog.close();
        }
        else {
            ChildLink displayLink = dialog.findChild(2);
            if (displayLink == null) {
                return;
            }
            Object displayInfo = displayLink.target.getPayload();

            if (code == 0) {
                Widget widget = dialog.getWidget();
                if (widget == null) {
                    return;
                }
                int id = widget.getId();

                // A blocked widget id stops the action before any request is made.
                if (player.isBlocked(id)) {
                    return;
                }

                boolean actionSuccess = false;
                switch (id) {
                case 15:
                    MailMessage.extractPage(player.getBag(),
                            player.mailFilter);
                    break;
                case 10: {
                    boolean requiresEvent = false;
                    MailMessage msgItem = (MailMessage) displayInfo;
                    if (msgItem == null) {
                        actionSuccess = false;
                    }
                    else if (msgItem.hasState(1)) {
                        Dialog.showMessage("邮件不存在！");
                        actionSuccess = false;
                    }
                    else {
                        DataStream dsOut = EffectOps.buildMailRequest(msgItem.mailId);
                        if (!EffectOps.isOk(dsOut)) {
                            actionSuccess = false;
                        }
                        else {
                            DataStream gmStream = EffectOps.newStream();
                            if (gmStream == null) {
                                actionSuccess = false;
                            }
                            else {
                                requiresEvent = msgItem.hasFlag(0x08);
                                // The detail is read before the mail is marked read. Flag 0x08
                                // sends the mail to claiming instead of display.
                                MailMessage.readDetail(gmStream, msgItem);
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
                    if (actionSuccess && entityId != null) {
                        // These filter values are the ones handleMailSend passes to
                        // Dialog.openMailList: 32, 8, 4, 0x12 (18) and 0xc0 (192). The sent list
                        // (0x01) has no counter, so opening mail there changes nothing.
                        int curList = player.mailFilter;
                        switch (curList) {
                        case 32:
                            entityId.counters[0]--;
                            break;
                        case 8:
                            entityId.counters[1]--;
                            break;
                        case 4:
                            entityId.counters[2]--;
                            break;
                        case 18:
                            entityId.counters[3]--;
                            break;
                        case 192:
                            entityId.counters[4]--;
                            break;
                        }
                    }
                    break;
                }
                }
            }
        }
    }

    private static void handleMailSend(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }
        Dispatcher player = dialog.getPlayer();
        if (player == null) {
            return;
        }
        MailMessage entityId = player.getMailBox();
        if (entityId == null) {
            return;
        }

        if (code == 50) {
            Dialog.closeMailPanel(dialog);
            return;
        }
        // Apart from 50, only code 0 (a widget selection) is handled.
        if (code != 0) {
            return;
        }

        Widget widget = dialog.getWidget();
        if (widget == null) {
            return;
        }

        switch (widget.getId()) {
        case 11271:
            Dialog.openMailCompose(null, (byte) -1);
            break;

        case 11272: {
            String content;
            DataStream rsp = Camera.dispatch(Camera.newRequestL());
            if (rsp == null) {
                break;
            }
            // The reply holds the recipient id and then the content, and they must be read in that
            // order.
            int recipientId = rsp.readInt();
            content = rsp.readString();
            if (EffectOps.isOk(EffectOps.buildSendRequest(recipientId, content))) {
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
        if (dialog == null) {
            return;
        }

        if (code == 1) {
            // The dialog is closed before the camera is reset.
            dialog.close();
            if (camera != null) {
                camera.reset();
            }
        }
        else if (code == 110) {
            Dialog.openSettings(dialog);
        }
        else if (code == 0) {
            Widget widget = dialog.getWidget();
            if (widget == null) {
                return;
            }
            // For a selection, the widget id becomes the command code.
            handleSelectionCommand(dialog, widget.getId(), camera);
        }
    }

    public static void handleSelectionCommand(Dialog dialog, int code, Camera camera) {
        if (dialog == null) {
            return;
        }

        // Selection commands act only while menu 37 is current.
        if (dialog.getCurrentMenu() != 37)
            return;

        Dispatcher player = dialog.getPlayer();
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
                        // The dialog closes before the selection is applied. With no camera, the
                        // dialog stays open and nothing is applied.
                        dialog.close();
                        camera.apply(getSelectedTarget(dialog));
                    }
                }
                else
                {
                    // In any mode other than 1, the first press only switches mode. A press in
                    // mode 1 applies the selection.
                    Dialog.setMode(dialog, true);
                }
                break;

            case 8103:
            {
                ChildLink entryHolder = dialog.findChild(8102);
                ServerEntry target = entryHolder != null && entryHolder.target != null
                        ? (ServerEntry) entryHolder.target.getPayload() : null;

                if (target != null)
                {
                    Vector buttons = new Vector();
                    if (target.isSelectable())
                    {
                        // Text 146 is offered only for selectable entries. Text 4 is always
                        // offered.
                        buttons.addElement(GameStrings.getText(146));
                    }
                    buttons.addElement(GameStrings.getText(4));

                    Dialog.openItemDialog(target.url, Util.joinStrings(buttons),
                            target, getInstance(), (byte) 7, dialog);
                }
                break;
            }

            case 9:
                Item.settlePrice(GameState.currentPlayer, getSelectedTarget(dialog), null, (byte) 9, dialog);
                Dialog.setMode(dialog, false);
                break;

            case 12:
            case 13:
                if (code == 13 && !player.hasOption(1)) {
                    Vector dataVec = null;
                    DataStream opts = new DataStream(0x3E84);

                    if (EffectOps.isOk(opts))
                    {
                        DataStream actionCallback;
                        if ((actionCallback = EffectOps.newStream()) != null)
                        {
                            // The reply holds a count byte followed by that many ServerEntry
                            // records, read in order.
                            int temp = actionCallback.readByte();
                            dataVec = new Vector();
                            for (int idx = 0; idx < temp; ++idx)
                            {
                                dataVec.addElement(ServerEntry.parse(actionCallback));
                            }
                        }
                    }
                    // Option 1 is set even when the request or the stream fails, leaving pending
                    // null. The list is fetched at most once while option 1 stays set.
                    player.pending = dataVec;
                    player.setOption(true, 1);
                }

                Dialog.setPanelVisible(dialog, true);
                // Code 12 switches the mode on and code 13 switches it off. Both make the panel
                // visible.
                Dialog.setMode(dialog, code == 12);
                break;
        }
    }

    //Returns currently selected target information
    private static PriceInfo getSelectedTarget(Dialog dialog) {
        // Returns null when child 1 or its target is missing. Otherwise the payload is taken as a
        // PriceInfo.
        ChildLink itemHolder = dialog.findChild(1);

        if (itemHolder != null && itemHolder.target != null)
        {
            return (PriceInfo) itemHolder.target.getPayload();
        }
        return null;
    }

    //Handles player interaction
    private void handleInteraction(Dialog dialog, int code) {
        if (dialog == null) {
            return;
        }

        Dispatcher player = (Dispatcher) dialog.getContainer();
        if (player == null) {
            return;
        }

        // Code 108 is handled before the widget and child lookups, so a refresh works without
        // them.
        if (code == 108) {
            Dialog.refreshItems(dialog);
            return;
        }

        Widget panel = dialog.getWidget();
        if (panel == null) {
            return;
        }

        int panelCode = panel.getId();

        // Every other code needs both child 240 (the name text) and child 4212 (the payload). If
        // either is missing, the method returns.
        ChildLink targetHolder = dialog.findChild(240);
        if (targetHolder == null) return;
        String playerName = ((TextLabel) targetHolder.target).getText();

        targetHolder = dialog.findChild(4212);
        if (targetHolder == null) return;
        Object target = targetHolder.target.getPayload();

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
                        OptionWidget optionMenu = (OptionWidget) panel;
                        handleMenuOption(dialog, target, optionMenu.getLabel());
                        break;
                    case 6815:
                        Dialog.refreshStall(dialog);
                        break;
                    case 902:
                    case 903:
                        // The result is not used. Only the call itself matters here.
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

    private static void handleMenuOption(Dialog dialog, Object target, String optionLabel)
    {
        if (dialog == null || optionLabel == null) return;

        Dispatcher player = (Dispatcher) dialog.getContainer();
        if (player == null) {
            return;
        }

        int curId = dialog.getCurrentMenu();
        byte mode = dialog.getMode();

        // Labels are compared with the game's text entries, and the first match wins. Text 122 is
        // handled before the player and target checks, so it needs no selection.
        if (optionLabel.equals(GameStrings.getText(122)))
        {
            GameState.stallItems = Goods.fetchBuyOrders();
            if (GameState.stallItems != null)
            {
                Dialog.refreshStall(dialog);
            }
            return;
        }

        Comment ent = GameState.currentPlayer;
        if (ent == null) return;

        if (target == null)
        {
            Dialog.showError("没有选中物品");
            return;
        }

        // vi or cur stays null when the target is not of that type, and each branch uses only one
        // of them.
        Goods vi = null;
        if (target instanceof Goods) vi = (Goods) target;

        Equipment cur = null;
        if (target instanceof Equipment)
        {
            cur = (Equipment) target;
        }

        if (optionLabel.equals(GameStrings.getText(0x3b)))
        {
            // This branch and the next differ only in the value passed to purchaseItem (0x63 or
            // 0x1e).
            if (Goods.purchaseItem(ent, vi, 0x63, dialog))
            {
                // 0x6c is 108, the same code handleInteraction answers with Dialog.refreshItems.
                dialog.sendCode(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(0x3c)))
        {
            if (Goods.purchaseItem(ent, vi, 0x1e, dialog))
            {
                dialog.sendCode(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(0x3d))
                || optionLabel.equals(GameStrings.getText(0x3e)))
        {
            // Menus 0x2a and 0x29 buy directly in mode 0 and open the goods menu in mode 1. Menu
            // 0x44 buys a listed item, then sets flag 0x200 and sends 0x71.
            if (curId == 0x2a || curId == 0x29)
            {
                if (mode == 0)
                {
                    if (Goods.purchaseItem(ent, vi, 1, dialog))
                    {
                        dialog.sendCode(0x6c);
                    }
                }
                else if (mode == 1)
                {
                    GameState.openGoodsMenu(vi, dialog);
                }
            }
            else if (curId == 0x44 && Goods.buyListed(vi))
            {
                vi.setFlags(true, 0x200);
                dialog.sendCode(0x71);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(38)))
        {
            // Text 38 passes the item's uid, while texts 36 and 63 pass 1.
            if (Goods.sellItem(ent, cur, cur.uid))
            {
                dialog.sendCode(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(36))
                || optionLabel.equals(GameStrings.getText(63)))
        {
            if (Goods.sellItem(ent, cur, 1))
            {
                dialog.sendCode(0x6c);
            }
        }
        else if (optionLabel.equals(GameStrings.getText(114)))
        {
            Goods.useItem(dialog, vi, 0);
        }
        else if (optionLabel.equals(GameStrings.getText(121)))
        {
            Camera.getRequestSender().show(dialog);
        }
        else if (optionLabel.equals(GameStrings.getText(0x4f)))
        {
            // Text 0x4f acts only in menus 0x44 (with the equipment) and 0x2a (with the goods). In
            // any other menu it does nothing.
            if (dialog.getCurrentMenu() == 0x44)
            {
                handleItemCode(dialog, 11119, cur);
            }
            else if (dialog.getCurrentMenu() == 0x2a)
            {
                handleCodeWithTarget(dialog, 11118, vi);
            }
        }
    }
}
