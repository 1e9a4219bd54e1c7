package unnamed;
import java.util.Vector;

/**
 * routes input on a dialog to the action for its kind. Kinds with their own handler method
 * delegate to it, and kinds not listed are ignored.
 */
public final class ActionHandler2 implements ActionHandler {

    /**
     * mode says which input reached the dialog, and most entries act only for mode 0. A path that
     * returns without ctx.consume() leaves the event unconsumed.
     */
    public final void applyAction(Dialog ctx, int mode) {
        switch (ctx.kind()) {
            case 2:
                handleItemCommand(ctx, mode);
                return;
            case 4: {
                Dialog parent;
                if ((parent = ctx.parent()) != null) {
                    Dispatcher dispatcher = parent.dispatcher();
                    Comment player;
                    ParamSlot slot;
                    Equipment equip;
                    TextLabel label;
                    // all of these must hold or the event is left unconsumed: a parent, a player
                    // in the parent's widget, slot 4 holding equipment, mode 0 and a TextLabel
                    // target. The label's kind then selects the action.
                    if ((player = (Comment) parent.widget().getValue()) != null && (slot = (ParamSlot) ctx.widgetById(4)) != null
                            && (equip = (Equipment) slot.getValue()) != null && mode == 0 && (label = (TextLabel) slot.target) != null) {
                        int action;
                        // 11098 and 11110 toggle each other. Each redraws the equipment with the
                        // opposite flag, swaps the label text between strings 9 and 3 and sets the
                        // label's next code to the other value.
                        switch (action = label.kind()) {
                            case 11096:
                                if (GameState.equipItem(player, equip)) {
                                    Dialog.showActor(parent, player, false);
                                    ctx.consume();
                                }
                                break;
                            case 11097:
                                if (GameState.moveItem(player, equip)) {
                                    ctx.consume();
                                }
                                break;
                            case 11098:
                                Dialog.showEquip(ctx, player, equip, true);
                                label.setText(GameStrings.getText(9));
                                label.setNext(11110);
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
                                    // the parent is sent 50 and the event consumed only when the
                                    // discard succeeds. A failed discard leaves both untouched.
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
                                // a restricted item is never used directly. The event is consumed
                                // and the identify menu opens for the same player and parent.
                                if (equip.isRestricted()) {
                                    ctx.consume();
                                    openIdentifyMenu(player, parent);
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
                                // this menu is opened for GameState.currentPlayer, not for the
                                // player taken from the parent's widget.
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
                                label.setNext(11098);
                                break;
                            // 11111 and 11112 consume the event even when the state change fails.
                            // The parent is refreshed with 50 only on success.
                            case 11111:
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
                            // 11113 to 11115 need a dispatcher. Without one the event is not
                            // consumed.
                            case 11113:
                                if (dispatcher != null) {
                                    if (Army.transferItem(dispatcher.army(), player, equip)) {
                                        parent.sendAction(50);
                                    }
                                    ctx.consume();
                                }
                                break;
                            case 11114:
                                if (dispatcher != null) {
                                    if (Army.depositItem(dispatcher.army(), equip)) {
                                        parent.sendAction(50);
                                    }
                                    ctx.consume();
                                }
                                break;
                            case 11115:
                                if (dispatcher != null) {
                                    if (Army.depositAll(dispatcher.army(), equip)) {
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
                            // both codes share one call. The flag passed is true only for 11181.
                            case 11180:
                            case 11181:
                                GameState.decomposeAdd(parent, equip, action == 11181);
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
                // only mode 1 acts, and it consumes first. With a parent, code 51 is forwarded to
                // the parent and nextCode is not read.
                if (mode == 1) {
                    ctx.consume();
                    Dialog parent;
                    if ((parent = ctx.parent()) != null) {
                        parent.sendAction(51);
                        return;
                    }
                    byte action;
                    // a negative code does nothing, and 0 only ends the handling. 101 and 102 have
                    // their own calls, and any other non-negative code is treated as a timed
                    // effect id.
                    if ((action = ctx.nextCode()) >= 0) {
                        switch (action) {
                            case 0:
                                return;
                            case 101:
                                GameState.changeRoleInfo();
                                return;
                            case 102:
                                GameState.changeAccount();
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
                ParamSlot link;
                if ((link = ctx.childLink(2)) != null) {
                    Vector camps = (Vector) link.getValue();
                    // a missing or empty list returns without consuming. An index outside the list
                    // does nothing.
                    if (camps == null || camps.size() == 0) return;
                    if (!Util.isOutOfRange(link.index, camps)) {
                        Dispatcher owner = ctx.dispatcher();
                        ArmyView view = null;
                        if (owner != null) {
                            view = owner.armyView();
                        }
                        Object target;
                        // a null entry is consumed at once in every mode. Other entries act only
                        // in mode 0, and only Integer entries reach handleCodeWithTarget.
                        if ((target = camps.elementAt(link.index)) == null) {
                            ctx.consume();
                            return;
                        }
                        if (mode == 0) {
                            ctx.consume();
                            if (target instanceof Integer) {
                                handleCodeWithTarget(ctx.parent(), ((Integer) target).intValue(), view);
                            }
                        }
                    }
                }
                return;
            }
            case 14: {
                // in state 1, mode 0 turns widget kind 2 into code 10 and kind 3 into code 20, and
                // mode 1 always pushes 20. Any other mode in state 1 falls through to the effect
                // path below.
                if (ctx.state == 1) {
                    if (mode == 0) {
                        Widget w = ctx.nextWidget();
                        if (w != null) {
                            ctx.consume();
                            int kind = w.kind();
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
                // the widget value must be an Integer effect id. Mode 1 only consumes. Mode 0
                // builds the effect with flag 1 for kind 2 and flag 2 for kind 3. Any other
                // pressed kind consumes the event but applies nothing.
                Widget w = ctx.widget();
                if (w != null && w.getValue() != null) {
                    int effectId = ((Integer) w.getValue()).intValue();
                    ByteReader effect = null;
                    if (mode == 1) {
                        ctx.consume();
                        return;
                    }
                    if (mode == 0) {
                        w = ctx.nextWidget();
                        if (w == null) return;
                        int kind = w.kind();
                        ctx.consume();
                        if (kind == 2)
                            effect = EffectOps.createEffect(effectId, (byte) 1);
                        else if (kind == 3)
                            effect = EffectOps.createEffect(effectId, (byte) 2);
                    }
                    // the effect is applied first, then cooldownEnd is cleared to 0 and the notice
                    // for this id is removed. The parent is refreshed with 50 last, so it sees the
                    // cleared state.
                    if (effect != null) {
                        EffectOps.applyEffect(effect);
                        EffectOps.cooldownEnd = 0L;
                        GameState.removeNotice(effectId);
                        Dialog parent = ctx.parent();
                        if (parent != null)
                            parent.sendAction(50);
                    }
                }
                return;
            }
            case 15: {
                // a missing slot 2 or a null label or label text returns without consuming. A null
                // slot value is consumed.
                if (ctx == null) return;
                Dispatcher owner = ctx.dispatcher();
                Dialog parent = ctx.parent();
                ParamSlot slot;
                if ((slot = (ParamSlot) ctx.widgetById(2)) == null)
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

                // kind picks the branch and also what is read. Kinds 3, 7, 4, 17 and 0 use the
                // slot value itself, while the rest use target, the vector element at slot.index,
                // which stays null when the value is not a Vector or the index is out of range.
                byte kind = ctx.nextCode();
                Equipment shown;
                // modes 4 and 5 only preview the entry
                if (mode != 4 && mode != 5) {
                    if (mode != 0) return;
                    if (kind == 21) {
                        ctx.consume();
                        if (target instanceof Integer)
                            handleMenuAction(parent, ((Integer) target).intValue());
                        return;
                    }
                    if (kind == 22) {
                        ctx.consume();
                        if ((target instanceof Integer) && (owner != null)) {
                            Army army;
                            if ((army = owner.army()) == null) {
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
                            handleTeamCommand2(parent, (Integer) target);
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
                        String text1 = equip.getName() + "\n" + equip.describe(null);
                        if (equip.hasExtra()) {
                            text1 = text1 + "\n" + ColorText.colorize("（点击选项可查看详细）", 0xffff00);
                        }
                        Dialog.showText(ctx, text1);
                        // the prompt follows only when the slot's index equals its count. owner is
                        // read there without a separate check.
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
                    // value must be an Object[] holding a Comment at 0 and an Equipment at 1. It
                    // is used only when the label reads string 79.
                    if (kind == 3) {
                        if (value instanceof Object[]) {
                            ctx.consume();
                            if (text.equals(GameStrings.getText(79))) {
                                PlayerInfo.useOnPlayer((Comment) ((Object[]) value)[0], (Equipment) ((Object[]) value)[1], ctx);
                            }
                        }
                        return;
                    }
                    // the event is consumed only when the effect found for this id is valid and a
                    // pending payload exists. Otherwise it is left unconsumed.
                    if (kind == 10) {
                        if (target instanceof Integer) {
                            int effectId = ((Integer) target).intValue();
                            StoneSlots stones = Game.getStoneSlots();
                            boolean sentResponse;
                            if (!EffectOps.isValid(EffectOps.find(effectId))) {
                                sentResponse = false;
                            } else {
                                ByteReader payload;
                                if ((payload = EffectOps.pending()) == null) {
                                    sentResponse = false;
                                } else {
                                    short dialogId;
                                    // a positive leading short is passed to startBattle as a
                                    // dialog id. Zero or a negative value resets the stone slots
                                    // instead, and both outcomes count as a response.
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
                        if (value instanceof ActivityMap) {
                            ActivityMap map = (ActivityMap) value;
                            ctx.consume();
                            if (text.equals(GameStrings.getText(146))) {
                                // the player must be at least the map's required level. With
                                // requiredLevel 30, a level 29 player gets the message and level
                                // 30 goes on to consume the parent.
                                if (GameState.currentPlayer.level() < map.requiredLevel) {
                                    Dialog.showMessage("进入活动地图至少需要" + map.requiredLevel + "级！");
                                    return;
                                }
                                parent.consume();
                            }
                        }
                        return;
                    }
                    if (kind == 4) {
                        // only Equipment or Goods values are handled. Anything else returns
                        // unconsumed.
                        if (!(value instanceof Equipment) && !(value instanceof Goods)) {
                            return;
                        }
                        ctx.consume();
                        handleMenuOption(ctx.parent(), value, text);
                        return;
                    }
                    if (kind == 17) {
                        Equipment gem = (Equipment) value;
                        if (owner != null && gem != null) {
                            Equipment equip = owner.equipment();
                            Comment player = owner.actor();
                            byte strategy = (byte) owner.value;
                            // string 4 only consumes. String 152 hands off to identifyItem with
                            // this dialog, and string 153 rolls with the strategy and the gem's
                            // kind code and level.
                            if (text.equals(GameStrings.getText(4))) {
                                ctx.consume();
                                return;
                            }
                            if (text.equals(GameStrings.getText(152))) {
                                GameState.identifyItem(parent, player, gem, ctx);
                                return;
                            }
                            if (text.equals(GameStrings.getText(153))) {
                                if (!EffectOps.isValid(EffectOps.roll(strategy,
                                        gem.kindCode, gem.level, true))) {
                                    return;
                                }
                                // msg is built before place or merge changes the equipment, so
                                // composeText works on the state before the change. 65280 is
                                // 0x00FF00, in the same form as 0xffff00 above.
                                String msg = ColorText.colorize("鉴定结果", 65280) + "\n" + Equipment.composeText(equip, gem, (byte) 1);
                                // strategy comes from owner.value narrowed to a byte. Only 1
                                // places the gem through the embedder and refreshes the parent.
                                // Every other value merges it into the equipment.
                                if (strategy == 1) {
                                    player.embedder.place(equip, gem.kindCode);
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
                        // the confirm dialog is shown only when the last embed failed, because of
                        // the short-circuit &&. A result of 20 cancels before any gem is applied.
                        if ((equip = (Equipment) ctx.owner()).lastEmbedFailed() && Dialog.confirm(GameStrings.getText(1),
                                "您确定要进行镶嵌吗？\n当前宝石属性:\n"
                                + ColorText.colorize(equip.gemText(true), 65280) + "\n"
                                + ColorText.colorize("该装备上次镶嵌失败，如果继续镶嵌，原镶嵌属性将清空，重新计算！",
                                16711680), 6) == 20) {
                            return;
                        }
                        // applyGem writes its result text into the buffer. The same equipment is
                        // then redrawn in this dialog, in the dialog found for 4 and in the actor
                        // view found for 2. This path never consumes the event.
                        StringBuffer buffer = new StringBuffer();
                        GameState.applyGem(GameState.currentPlayer, equip, gem, buffer);
                        Dialog.showActorText(ctx, GameState.currentPlayer, buffer.toString(), false);
                        Dialog.showEquip(Dialog.findDialog(4), GameState.currentPlayer, equip, false);
                        Dialog.showActor(Dialog.findDialog(2), GameState.currentPlayer, false);
                        return;
                    }
                    if (kind == 0) {
                        if (value instanceof Object[]) {
                            Object[] args = (Object[]) value;
                            ctx.consume();
                            // string 125 stores args[0] as the holder's item before running
                            // command 114 on the parent. String 23 needs args[1] to be an int[] of
                            // at least three entries, and entry 2 is passed separately.
                            if (text.equals(GameStrings.getText(125))) {
                                if (parent != null) {
                                    Dispatcher holder;
                                    if ((holder = (Dispatcher) parent.owner()) != null) {
                                        holder.setItem((Equipment) args[0]);
                                        handleCommand2(parent, GameStrings.getText(114));
                                    }
                                }
                                return;
                            }
                            if (text.equals(GameStrings.getText(23))) {
                                Equipment equip = (Equipment) args[0];
                                int[] prices = (int[]) args[1];
                                Goods.showSupplyPrice(ctx.parent(), equip, prices[2], prices);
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
                            switch (id) {
                                // -10, -11 and -12 map to fixed army commands. Every other id is
                                // passed straight to setArmyState.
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
                        // only a non-Integer target is consumed. Integer targets run the compose
                        // step without consuming, and unknown codes do nothing.
                        if (!(target instanceof Integer)) {
                            ctx.consume();
                            return;
                        }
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
                            // only the value 1 requests a marriage. Any other Integer is consumed
                            // with no action.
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
                    // kind 27 is the last kind handled here. When the slot's index equals its
                    // count, the owner's selected item is used on the target. Otherwise control
                    // falls out of the if to the compose hint below.
                    if (kind != 27) {
                        return;
                    }
                    if (!(target instanceof Equipment) || parent == null || owner == null) {
                        ctx.consume();
                        return;
                    }
                    shown = (Equipment) target;
                    if (slot.index == slot.count) {
                        Equipment material = owner.selectedItem();
                        GameState.useItemEx(parent, material, shown);
                        ctx.consume();
                        return;
                    }
                } else {
                    // the preview shows the same text as kind 13 in mode 0 but never shows the
                    // prompt or consumes the event.
                    if (kind == 13) {
                        Equipment equip = (Equipment) target;
                        if (equip != null) {
                            String text1 = equip.getName() + "\n" + equip.describe(null);
                            if (equip.hasExtra()) {
                                text1 = text1 + "\n" + ColorText.colorize("（点击选项可查看详细）", 0xffff00);
                            }
                            Dialog.showText(ctx, text1);
                        }
                        return;
                    }
                    if (kind == 14) {
                        PriceInfo info = (PriceInfo) target;
                        if (info != null) Dialog.showText(ctx, info.describe(false));
                        return;
                    }
                    // in preview modes, kind 27 needs the same target, parent and owner as mode 0
                    // but never uses the item. It only reaches the compose hint.
                    if (kind != 27) {
                        return;
                    }
                    if (!(target instanceof Equipment) || parent == null || owner == null) {
                        return;
                    }
                    shown = (Equipment) target;
                }
                // reached only for kind 27, from either the preview branch or mode 0 when the
                // index differs from the count.
                Dialog.showText(ctx, GameState.buildComposeHint(shown));
                return;
            }
            case 16: {
                ParamSlot link;
                if ((link = ctx.childLink(2)) != null) {
                    Vector entries = (Vector) link.getValue();
                    if (entries == null || entries.size() == 0) return;
                    if (!Util.isOutOfRange(link.index, entries)) {
                        Object entry;
                        if ((entry = entries.elementAt(link.index)) != null) {
                            Dispatcher owner = (Dispatcher) ctx.owner();
                            Dialog parent = ctx.parent();
                            Dispatcher parentOwner = null;
                            int parentKind = -1;
                            if (parent != null) {
                                parentKind = parent.kind();
                                if (parent.owner() != null && parent.owner() instanceof Dispatcher) {
                                    parentOwner = (Dispatcher) parent.owner();
                                }
                            }
                            // modes other than 0 return without consuming. In mode 0 every branch
                            // that does not return early reaches the consume at the end of the
                            // block.
                            if (mode != 0) {
                                return;
                            }
                            byte kind;
                            // kinds 33 and 31 consume before checking the entry type. The other
                            // kinds return unconsumed when the entry has the wrong type.
                            if ((kind = ctx.nextCode()) == 33) {
                                ctx.consume();
                                if (!(entry instanceof Integer) || owner == null || owner.army() == null) {
                                    return;
                                }
                                handleArmyAction(((Integer) entry).intValue(), parent, owner.army());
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
                                    if (parentOwner != null && parentOwner.army() != null) {
                                        // the entry is narrowed to a byte, so 300 would be stored
                                        // as 44. Parent action 133 is sent even when there is no
                                        // army to update.
                                        parentOwner.army().formation = ((Integer) entry).byteValue();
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
                                        Dialog.openSessionView(Game.session);
                                        break;
                                    case 30053:
                                        Dialog.openSessionList(Game.session, (byte) 1, -1, -1);
                                        break;
                                    case 30054:
                                        Dialog.openTab((byte) 1);
                                        break;
                                    case 30059:
                                        Dialog.openSessionLog(Game.session);
                                        break;
                                    case 30060:
                                        Dialog.openSessionList(Game.session, (byte) 1, -1, 13112);
                                        break;
                                    case 30061:
                                        Dialog.openSessionOptions(Game.session);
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
                                // args[0] must be an Integer. It is narrowed to a short, and an id
                                // of -1 clears the label; otherwise the label comes from the
                                // link's TextLabel when there is one.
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
                                    Equipment equip = (Equipment) entry;
                                    byte strategy = (byte) owner.value;
                                    GameState.applyItem(GameState.currentPlayer, equip, strategy);
                                    Dialog.showActor(ctx.parent(), GameState.currentPlayer, false);
                                } else if (kind == 4) {
                                    if (!(entry instanceof Equipment) || owner == null) {
                                        return;
                                    }
                                    Equipment equip = (Equipment) entry;
                                    if (GameState.identifyItem(parent, owner.actor(), equip, null) && parent != null) {
                                        parent.sendAction(50);
                                    }
                                } else if (kind == 13) {
                                    // kinds 13 and 14 store the entry in field 6804 or 6806. A
                                    // parent of kind 150 then refreshes its list, and kind 68 its
                                    // grid, with true for 13 and false for 14. Other parent kinds
                                    // only store it.
                                    if (!(entry instanceof Byte) || parent == null) {
                                        return;
                                    }
                                    Widget field;
                                    if ((field = parent.widgetById(6804)) != null) {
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
                                    if ((field = parent.widgetById(6806)) != null) {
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
                                    if (parent.dispatcher() != null) {
                                        parent.dispatcher().value = (Integer) entry;
                                    }
                                    Dialog.refreshView(parent);
                                } else if (kind == 34) {
                                    if (!(entry instanceof Integer) || parent == null) {
                                        return;
                                    }
                                    applyListChoice(parent, ((Integer) entry).intValue());
                                }
                            } else {
                                // the choice is narrowed to a byte before being stored.
                                // parentOwner is refreshed after any of the three writes.
                                if (!(entry instanceof Integer) || parentOwner == null || parentOwner.army() == null) {
                                    return;
                                }
                                int choice = (Integer) entry;
                                switch (kind) {
                                    case 18:
                                        parentOwner.army().attackMode = (byte) choice;
                                        break;
                                    case 19:
                                        parentOwner.army().defenseMode = (byte) choice;
                                        break;
                                    case 20:
                                        parentOwner.army().moveMode = (byte) choice;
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
                if (mode == 1) {
                    Dialog.closeDialogs();
                    return;
                }
                PlayerInfo info;
                if ((info = (PlayerInfo) ctx.widget().getValue()) == null) return;
                // mode 51 and a pressed widget of kind 6 both open the role panel. The rest of
                // mode 0 edits the player info through the pressed widget's link.
                if (mode == 51) {
                    Camera.panelFor(info.roleId()).open(ctx);
                    return;
                }
                if ((mode != 30) && (mode != 29)) {
                    Widget comp;
                    if (mode == 0 && (comp = ctx.nextWidget()) != null) {
                        if (comp.kind() == 6) {
                            Camera.panelFor(info.roleId()).open(ctx);
                            return;
                        }
                        ParamSlot link;
                        // a link whose index equals its count is ignored.
                        if ((link = comp.link()) != null && link.count != link.index) {
                            int kind = link.kind();
                            int newValue = link.index;
                            switch (kind) {
                                case 2:
                                    info.setRace((byte) newValue);
                                    break;
                                case 3:
                                    // changing the class resets the level to 0, so a level chosen
                                    // for the old class is not kept.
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
                    // modes 29 and 30 both take the class from record 3. Only mode 30 goes on to
                    // create the role and enter the one at Game.slotIndex.
                    ByteReader effect;
                    if ((effect = Camera.recordAt(3)) != null) {
                        info.setClass(effect.readByte());
                        if (mode != 30) {
                            return;
                        }
                        if (EffectOps.isValid(EffectOps.createFor(info))) {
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
                byte act = ctx.nextCode();
                Dispatcher dispatcher;
                ParamSlot slot;
                Widget selectedItem;
                Equipment equip;
                if ((dispatcher = ctx.dispatcher()) == null) return;
                if ((slot = ctx.childLink(5)) == null) return;
                if ((selectedItem = (SelectableItem) slot.target) == null) return;
                if ((equip = (Equipment) selectedItem.getValue()) == null) return;
                int stateMode = -1;
                if (mode == 0) {
                    Widget nextKey;
                    if ((nextKey = ctx.nextWidget()) == null) return;
                    // stateMode becomes 3 when the slot's index equals its count or the pressed
                    // widget has kind 3. It becomes 4 only for kind 4 away from that position. Any
                    // other mode leaves it at -1, so nothing happens.
                    if (slot.count != slot.index && nextKey.kind() != 3) {
                        if (nextKey.kind() == 4)
                            stateMode = 4;
                    } else {
                        stateMode = 3;
                    }
                }
                switch (stateMode) {
                    case 3: {
                        boolean isSingleUse;
                        // isSingleUse is true only when exactly one item is left before use. A
                        // bound item forces useAll but keeps isSingleUse as it was, so the
                        // remaining-count notice below still depends only on the original count.
                        boolean useAll = isSingleUse = equip.count == 1;
                        if (equip.isBound()) {
                            useAll = true;
                        }
                        boolean success = false;
                        if (act == 0) {
                            // a level of -10000 sends the use to useHealItems instead of useItem.
                            // It is marked single use so that no remaining-count notice follows.
                            if (equip.level == -10000) {
                                GameState.useHealItems(GameState.currentPlayer);
                                success = true;
                                isSingleUse = true;
                            } else {
                                if (equip.isRestricted()) {
                                    ctx.consume();
                                    openIdentifyMenu(GameState.currentPlayer, null);
                                    return;
                                }
                                success = GameState.useItem(GameState.currentPlayer, equip, useAll);
                            }
                        } else if (act == 1) {
                            success = GameState.useItemOn(GameState.currentPlayer, equip, useAll,
                                    dispatcher.equipment(), dispatcher.extra());
                        }
                        if (success) {
                            if (ctx.parent() != null)
                                ctx.parent().sendAction(50);
                            Dialog.refreshActor(ctx, GameState.currentPlayer);
                            // equip.count is read after the use call, so the notice shows what is
                            // left, not what was there before.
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
                handleKind36(ctx, mode);
                return;
            case 37:
                handleKind37(ctx, mode, (Camera) null);
                return;
            case 41:
                return;
            case 42:
                handleKind42(ctx, mode);
                return;
            case 43:
                handleKind43(ctx, mode);
                return;
            case 44:
                handleKind44(ctx, mode);
                return;
            case 46: {
                // only modes 0 and 6 are handled.
                if (mode != 0 && mode != 6) {
                    return;
                }
                Dispatcher dispatcher = (Dispatcher) ctx.owner();
                Item item = null;
                MailMessage mail = null;
                if (dispatcher != null) {
                    item = dispatcher.item();
                    mail = dispatcher.mail();
                }
                ParamSlot slot;
                if ((slot = ctx.childLink(6)) == null)
                    return;
                Widget pressed;
                // a pressed widget of kind 9 only selects its equipment on the dispatcher.
                // nextCode is then not read.
                if ((pressed = ctx.nextWidget()) != null && pressed.kind() == 9 && dispatcher != null) {
                    Equipment picked = (Equipment) pressed.getValue();
                    dispatcher.setItem(picked);
                    picked.onSelected();
                    return;
                }
                // how value is read depends on nextCode: an Object[] for 1, a PriceInfo for 2 and
                // an Integer index for 3 to 13.
                Object value = slot.target.getValue();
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
                        Item.payWithItem(GameState.currentPlayer, price, item, (byte) 3);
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
                        // these codes consume only when checkPrice succeeds. Code 11 leaves
                        // consuming to the mail handler.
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
                handleKind54(ctx, mode);
                return;
            case 55:
                handleKind55(ctx, mode);
                return;
            case 60:
                handleKind60(ctx, mode);
                return;
            case 61:
                handleKind61(ctx, mode);
                return;
            case 63:
                handleKind63(ctx, mode);
                return;
            case 64:
                handleKind64(ctx, mode);
                return;
            case 66:
                handleKind66(ctx, mode);
                return;
            case 68:
                handleKind68(ctx, mode);
                return;
            case 72:
                handleKind72(ctx, mode);
                return;
            case 73:
                handleKind73(ctx, mode);
                return;
            case 74:
                handleKind74(ctx, mode);
                return;
            case 76:
                handleKind76(ctx, mode);
                return;
            case 79:
                handleKind79(ctx, mode);
                return;
            case 81:
                handleKind81(ctx, mode);
                return;
            case 82:
                handleKind82(ctx, mode);
                return;
            case 83:
                handleKind83(ctx, mode);
                return;
            case 84:
                handleKind84(ctx, mode);
                return;
            case 85:
                handleKind85(ctx, mode);
                return;
            case 86:
                handleKind86(ctx, mode);
                return;
            case 87:
                handleKind87(ctx, mode);
                return;
            case 88:
                handleKind88(ctx, mode);
                return;
            case 89:
                handleKind89(ctx, mode);
                return;
            case 90: {
                Dispatcher dispatcher;
                StoneSlots stones;
                ParamSlot slot;
                // the owner, its stone slots and child link 9001 must all exist. Only mode 0 with
                // a pressed widget changes the selection.
                if ((ctx != null)
                        && ((dispatcher = (Dispatcher) ctx.owner()) != null)
                        && ((stones = dispatcher.stoneSlots()) != null)
                        && ((slot = ctx.childLink(9001)) != null)) {
                    int index = slot.index;
                    Widget pressed;
                    if (mode == 0 && (pressed = ctx.nextWidget()) != null) {
                        StoneSlots.select(pressed.kind(), stones, index);
                    }
                }
                return;
            }
            case 91:
                handleKind91(ctx, mode);
                return;
            case 92:
                handleKind92(ctx, mode);
                return;
            case 93:
                handleKind93(ctx, mode);
                return;
            case 95:
                handleKind95(ctx, mode);
                return;
            case 96:
                handleKind96(ctx, mode, (Camera) null);
                return;
            case 97:
                handleKind97(ctx, mode);
                return;
            case 98:
                handleKind98(ctx, mode);
                return;
            case 102:
                handleKind102(ctx);
                return;
            case 103:
                handleKind103(ctx, mode);
                return;
            case 104:
                handleKind104(ctx, mode);
                return;
            case 107:
                handleKind107(ctx, mode);
                return;
            case 130:
                handleKind130(ctx, mode);
                return;
            case 131:
                handleKind131(ctx, mode);
                return;
            case 132:
                handleKind132(ctx, mode);
                return;
            case 133:
                handleKind133(ctx, mode);
                return;
            case 135:
                handleKind135(ctx, mode);
                return;
            case 136:
                handleKind136(ctx, mode);
                return;
            case 140:
                handleKind140(ctx, mode);
                return;
            case 141:
                handleKind141(ctx, mode);
                return;
            case 143:
                handleKind143(ctx, mode);
                return;
            case 200:
                handleKind200(ctx, mode);
                return;
            case 201:
                handleKind201(ctx, mode);
                return;
            case 211: {
                Widget pressed;
                if (ctx != null && mode == 0 && (pressed = ctx.nextWidget()) != null) {
                    int code;
                    switch (code = pressed.kind()) {
                        // kinds 8 and 9 select within the range 3 to 9, and kinds 18 and 19 within
                        // 10 to 19. Any other kind is handled as a code with no dialog.
                        case 8:
                        case 9:
                            selectInRange(ctx, 3, 9, code);
                            return;
                        case 18:
                        case 19:
                            selectInRange(ctx, 10, 19, code);
                            return;
                        default:
                            handleCodeWithTarget((Dialog) null, code, (ArmyView) null);
                            break;
                    }
                }
                return;
            }
            case 212: {
                Widget pressed;
                if (mode == 0 && (pressed = ctx.nextWidget()) != null) {
                    int code = pressed.kind();
                    // the top dialog is closed before the code runs, but ctx is still passed to
                    // the handler.
                    Dialog.closeTopDialog();
                    handleCodeWithTarget(ctx, code, (ArmyView) null);
                }
                return;
            }
            case 213: {
                if (ctx == null) return;
                if (mode == 31) {
                    GameState.connectServer((byte) 0);
                    return;
                }
                if (mode == 32) {
                    GameState.connectServer((byte) 1);
                    return;
                }
                // mode 51 is handled the same as mode 0. Modes 31 and 32 connect with 0 and 1
                // before any widget is read.
                if (mode == 51) {
                    mode = 0;
                }
                Widget widget;
                if (mode == 0 && (widget = ctx.nextWidget()) != null) {
                    switch (widget.kind()) {
                        case 11238:
                            Camera.loginPanel(GameState.loginAccount, GameState.loginPassword).open(ctx);
                            return;
                        case 11239:
                            Camera.mainPanel().open(ctx);
                            break;
                        case 11240:
                            Dialog.hideAll();
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            case 214:
                handleKind214(ctx, mode);
                return;
            case 215:
            case 217: {
                // mode 1 runs code 11247 and mode 31 only redraws. Pressed widgets act only in
                // mode 0, and unknown kinds are passed to handleCodeFor with this dialog.
                if (mode == 1) {
                    handleCode(11247);
                    return;
                }
                if (mode == 31) {
                    Dialog.redraw(ctx);
                    return;
                }
                Widget widget;
                if ((widget = ctx.nextWidget()) != null && mode == 0) {
                    int code;
                    switch (code = widget.kind()) {
                        case 1:
                        case 3:
                            Camera.loginPanel(GameState.loginAccount, GameState.loginPassword).open(ctx);
                            return;
                        case 2:
                            // the sound setting is toggled and the dialog redrawn so the change
                            // shows at once.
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
                ParamSlot slot;
                if (ctx == null || (slot = ctx.childLink(1)) == null)
                    return;
                // player is null for an empty slot. Link kind 1 then creates a role at slot.index
                // instead of showing the slot.
                PlayerInfo player = Game.playerAt(slot.index);
                // mode 1 adds timed effect 5 and then ends, because the widget handling below
                // needs mode 0.
                if (mode == 1) {
                    GameState.addTimedEffect(5);
                }
                Widget widget;
                if (mode == 0 && (widget = ctx.nextWidget()) != null) {
                    int code;
                    if ((code = widget.kind()) == 3) {
                        enterRole(player);
                        return;
                    }
                    if (code == 4) {
                        toggleRoleDeletion(ctx, player);
                        return;
                    }
                    ParamSlot link;
                    if ((link = widget.link()) != null) {
                        switch (link.kind()) {
                            case 1:
                                if (player != null) {
                                    Dialog.showRoleSlot(ctx, player);
                                    return;
                                }
                                createRole(slot.index);
                                return;
                            case 2:
                                if (link.index == 0) {
                                    // link.index 0 steps back and 1 steps forward, wrapping at
                                    // both ends: with size() 3, index 0 stepping back becomes 2
                                    // and index 2 stepping forward becomes 0. Any other link.index
                                    // leaves slot.index alone but still redraws the slot.
                                    if (slot.index > 0)
                                        slot.index--;
                                    else
                                        slot.index = (slot.size() - 1);
                                } else if (link.index == 1) {
                                    if (slot.index < (slot.size() - 1))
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

    /**
     * consumes the given dialog and does nothing else.
     */
    public final void skipAction(Dialog parent) {
        parent.consume();
    }
}
