package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 命令分发处理类（负责将窗口/菜单的事件码映射到具体的游戏操作）
 */
public final class ActionHandler2 implements ActionHandler {

	public static final void handleMenuAction(int code, Dialog reason) {
		if (reason == null) return;
		Dispatcher actor = reason.getPlayer();
		if (actor == null) return;
		Army points = actor.getArmy();
		if (points == null) return;
		switch (code) {
			case 9802:
				Army.applySetting ( actor.setting, points );
				break;
			case 9803:
				Dialog.showMessage("功能尚在开发中！");
				break;
			case 9804:
				Dialog.showMessage("功能尚在开发中！");
				break;

			case 9807: // 添加移除
				ChildLink id;
				if ( ( id = reason.findParam(9805) ) == null )
					break;
				ArmyView unit;
				if ( ( unit = (PlayerInfo) id.value.getValue() ) == null )
					break;
				// Membership toggle keyed by the unit's id: a unit already in the army is removed,
				// any other unit is added.
				if ( points.contains(unit) )
					points.units.remove(new Integer(unit.getId()));
				else
					points.units.put(new Integer(unit.getId()),unit);
				actor.refreshView();
				break;

		}
	}

	private static void handleTaskPublish(Dialog dialog, int action) {
		if (dialog == null) return;
		Army army = dialog.getPlayer().getArmy();
		if (army == null) return;
		ChildLink rawData = dialog.findParam(9701);
		if (rawData == null) return;
		ArmyView info = null;
		Notice note;
		if (action == 1 /* 关闭窗口 */) {
			// The publish step (9709) runs before closing only when the army is not locked and the
			// prompt returns 10.
			if (!army.isLocked() && Dialog.ask("发布任务", "您选择的任务与操作前的有所不同，是否发布任务？", 3) == 10)
				handleItemUse(9709, dialog);
			// With flag 0x800 set, the flag is cleared, synced and code 118 is sent to the window.
			// Without it, the army's points are reset to the player's setting.
			if (army.hasFlag(0x800)) {
				army.setFlags(false, 0x800);
				Army.sync(army);
				if (dialog.getWindow() != null) dialog.getWindow().sendCode(118);
			} else
				army.points = dialog.getPlayer().setting;
			dialog.consume();
			return;
		} else if (action == 50) {
			if ((note = (Notice) rawData.value.getValue()) != null) {
				Hashtable<?, ?> funds = army.units;
				// The count is the table size. The text lists each name followed by ';', so units
				// A and B give "A;B;" and an empty table gives count 0 and "". Name order follows
				// the Hashtable's key order, not insertion order.
				note.count = funds.size();
				String text = "";
				for (Enumeration<?> list = funds.keys(); list.hasMoreElements();) {
					Integer key = (Integer) list.nextElement();
					if ((info = (ArmyView) funds.get(key)) != null)
						text += (info.getName() + ";");
				}
				note.text = text;
			}
			Dialog.refreshPanel(dialog);
			return;
		} else if (action == 0 /* 菜单命令 */) {
			Widget widget;
			if ((widget = dialog.getEvent()) == null) return;
			// Only menu commands reach handleItemUse, under the widget's code. Actions other than
			// 1, 50 and 0 return above.
			action = widget.getCode();
		} else return;
		handleItemUse(action, dialog);
	}
	
	public static final void handleItemUse(int code, Dialog reason) {
		if (reason == null) return;
		Dispatcher actor = reason.getPlayer();
		if (actor == null) return;
		Army points = actor.getArmy();
		if (points == null) return;
		ChildLink actorDefs = reason.findParam(9701);
		if (actorDefs == null) return;
		Notice note = null;
		switch (code) {
			case 9709:
				Army.applyMode ( actor.state, points );
				break;
			case 9714: 
				if ( ( note = (Notice) actorDefs.value.getValue() ) == null )
					break;
				Dialog.showMessage(note.getMessage());
				break;
			case 9715: {
				if ( ( note = (Notice) actorDefs.value.getValue() ) == null )
					break;
				// Each press flips bit 0x01 and moves the note's amount in or out of points. With
				// points 10 and amount 3, the first press gives 13 and sets the bit; the second
				// gives 10 and clears it.
				boolean armed = note.hasFlag(0x01);
				byte factor = note.amount;
				if (armed)
					points.points -= factor;
				else
					points.points += factor;
				note.setFlag(!armed, 0x01);
				Dialog.refreshPanel(reason);
				break;
			}
			case 9716:
				if ((note = (Notice) actorDefs.value.getValue()) == null) return;
				Dialog.applyEffect(points, reason, note.getItem().getItemId(), note.value);
				break;
		}
	}

	public static void handleItemOperation(Dialog reason, int code, Camera pass) {
		if (reason == null) return;
		byte field = reason.getMode();
		// 关闭窗口
		if (code == 1) {
			reason.consume();
			if (pass != null) pass.close();
			return;
		} else if (code == 50) {
			Dialog.toggleWindow(reason, true);
			return;
		}
		ChildLink drop;
		if ((drop = (ChildLink) reason.findSlot(34)) == null) return;
		if (code != 0/* 菜单命令 */)
			return;
		Widget evt;
		if ((evt = reason.getEvent()) == null) return;
		Equipment base = (Equipment) drop.value.getValue();
		switch (code = evt.getCode()) {
			case 11150:
			case 11151:
				// In mode 2 the selection goes to pass before the null check on base, so base may
				// be null here. Without a pass nothing happens.
				if (field == 2) {
					if (pass != null) {
						reason.consume();
						pass.select(base);
					}
					break;
				}
				if (base == null) {
					Dialog.showMessage("您还没有选择物品操作!");
					break;
				}
				// Only state 0x60 splits or auto-supplies; other states do nothing once an item is
				// chosen.
				if (reason.getState() == 0x60)
					switch (code) {
						case 11150:
							int size = base.count;
							// Counts above 1 take their size from the loaded data. If loading
							// fails, the break leaves the inner switch and no split is made.
							if (size > 1) {
								Camera tag = Camera.findById ( size );
								ByteReader steps = Camera.load(tag);
								if ( steps == null )
									break;
								size = steps.getCount ();
							}
							Equipment trim = base.split();
							base.removeItem(trim);
							// The cast to short keeps only the low 16 bits of size.
							trim.count = (short) size;
							reason.getWindow().getBag().add(trim);
							reason.getWindow().sendCode(117);
							reason.consume();
							break;
						case 11151:
							Goods.autoSupply(reason, base);
							break;
					}
				break;
		}
	}

	private static void handleDialogAction(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = reason.getPlayer();
		if (actor == null) return;
		Comment unit = actor.getActor();
		if (unit == null) return;
		Widget evt;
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
		if ((evt = reason.getEvent()) == null) return;
		Equipment base = (Equipment) evt.getData();
		ChildLink sub;
		switch (code = evt.getCode()) {
			case 38:
				handleMenuCommand(reason, GameStrings.getText(82));
				break;
			default:
				if ((sub = evt.getChild()) == null) return;
				if (base == null) return;
				switch (code = sub.getCode()) {
					case 34:
					case 9502:
						buildItemMenu(reason, base, reason.getMode(),  GameStrings.getText(116));
						Dialog.bindSlot(reason, sub.value);
						break;
				}
				break;
		}
	}

	private static void handleOptionToggle(Dialog reason, int code) {
		if (reason == null) return;
		if (code == 1) {
			GameState.addTimedEffect(5);
			return;
		}
		ChildLink col;
		// Code 35 is handled the same as a menu command.
		if (code == 35) code = 0;
		if (((col = reason.findParam(21402)) == null)
			|| (col.value == null)) return;
		Flags label;
		if ((label = (Flags) col.value.getValue()) == null) return;
		if (code == 0/* 菜单命令 */) {
			Widget evt;
			if ((evt = reason.getEvent()) == null)
				return;
			code = evt.getCode();
		} else
			code = 0;
		switch (code) {
			case 21403:
				// When the label is empty, the first of its items is used, and the dialog is
				// consumed only if connectToServer returns true.
				if (label.isEmpty()) {
					if (ActionHandler2.connectToServer(reason, (Flags) label
							.getItems().elementAt(0), true))
						reason.consume();
					return;
				}
				// Selecting the same value twice clears the column's selection.
				if (!label.contains(col.getValue()))
					col.setValue(label);
				else
					col.setValue(null);
				Dialog.updateLayout(reason, false);
				return;
			case 21407:
				if (ActionHandler2.connectToServer(reason, label, true))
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

	private static void handleSkillSlot(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ScriptUtil points = actor.getScript();
		if (points == null) return;
		ChildLink groupkey = reason.findParam(9201);
		if (groupkey == null) return;
		ScriptUtil camp = (ScriptUtil) groupkey.value.getValue();
		Widget evt;
		// 关闭窗口
		if (code == 1) {
			if (actor.state == 1) {
				ScriptUtil.activate(points);
				Dialog.closeWindow(reason.getWindow());
			}
			reason.consume();
			return;
		} else if (code != 0/* 菜单命令 */)
			return;
		if ((evt = reason.getEvent()) == null) return;
		// Blocked codes are dropped before any dispatch.
		if (actor.isBlocked(code = evt.getCode())) return;
		switch (code) {
			case 9207:
			case 9208:
			case 9209:
				Dialog.showList(reason, (Vector) null, true);
				break;
			default:
				ScriptUtil.dispatch(code, camp, reason);
				break;
		}
	}

	private static void handleSkillTarget(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ScriptUtil points = actor.getScript();
		if (points == null) return;
		ChildLink groupkey = reason.findParam(9103);
		if (groupkey == null) return;
		Widget evt;
		if (code == 114) {
			points.setTarget(GameState.currentPlayer.getOptions());
			Dialog.closeWindow(reason);
			return;
		} else if (code != 0/* 菜单命令 */)
			code = -1;
		else {
			if ((evt = reason.getEvent()) == null) return;
			code = evt.getCode();
		}
		switch (code) {
			case 9101:
			case 9102:
				points.handle(reason);
				break;
			case 9107:
				points.setSelected((Integer) groupkey.value.getValue());
				Dialog.updateScript(points, reason);
				break;
		}
	}

	private static void handleMailAction2(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ChildLink col;
		if (((col = reason.findParam(8901)) == null) || (col.value == null)) return;
		StoneSlots label = (StoneSlots) col.value.getValue();
		Widget evt;
		if (code == 0/* 菜单命令 */) {
			if ((evt = reason.getEvent()) == null) return;
			int option = evt.getCode();
			if (actor.isBlocked(option)) return;
			StoneSlots.apply(option, label);
		}
	}

	private static void handleOwnerAction(Dialog reason, int code) {
		if (reason == null) return;
		ChildLink col;
		if (((col = reason.findParam(9301)) == null) || (col.value == null)) return;
		ArmyView entity = (ArmyView) col.value.getValue();
		if (entity == null) return;
		Widget evt;
		if (code == 0/* 菜单命令 */) {
			if ((evt = reason.getEvent()) == null) return;
			int issuer = evt.getCode();
			ActionHandler2.handleCodeWithTarget(reason, issuer, entity);
		}
	}

	private static void handleSettingsCommand(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		int state = actor.setting, flags;
		ArmyView  players;
		ByteReader ctx;
		boolean reason1, reason2;
		if (code == 1) {
			// players is always assigned by this first condition, even when a later one fails, so
			// the null test below sees the actor's value.
			if (((players = actor.getActor()) != null)
				&& (players.getOwnerId() != state)
				&& (Dialog.ask("游戏设定", "您确定要这样设置吗?\n", 6) == 10)
				&& EffectOps.isValid(ctx = EffectOps.lookup(state))) {
				// Both bits are read before setOwner. The view refreshes only when bit 0x10000000
				// differs between the new state and the old flags.
				reason1 = Util.hasBit(0x10000000, state);
				reason2 = players.hasFlag(0x10000000);
				players.setOwner(state);
				SaveManager.syncMask();
				if (reason1 != reason2) {
					players.refresh();
				}
			}
			// Without an actor, the mask is saved only when it differs from state.
			if ((players == null) && (SaveManager.getMask() != state)) {
				SaveManager.setMask(state);
				SaveManager.save();
			}
			// Code 1 is consumed whatever the prompt returned, then falls through to checks that
			// do not match it.
			reason.consume();
		}
		if (code == 0x77) {
			Dialog.refreshMenu(reason, false);
		} else if (code == 0x0/* 菜单命令 */) {
			Widget evt;
			if ((evt = reason.getEvent()) == null) return;
			// Codes 952 (0x3b8) and 953 only show help text and leave the setting unchanged.
			if ((flags = evt.getCode()) == 0x3b8) {
				Dialog.showDialog(
					GameStrings.getText(15),
					"/cffff00宠物战斗指令/p\n开启: 手动下达宠物指令\n关闭: 宠物自动攻击",
					20, true);
			} else if (flags == 953) {
				Dialog.showDialog(GameStrings.getText(15),
					"/cffff00人名显示/p\n简单: 玩家名字默认显示\n详细: 玩家名字高亮显示/cff0000(影响流畅)/p\n关: 不显示玩家名字/c00ff00(流畅)/p"
							+ "\n/cffff00小地图/p\n简单: 不显示怪物\n关: 不显示小地图/c00ff00(流畅)/p"
							+ "\n/cffff00玩家显示/p\n简单: 只显示自己周围的玩家\n详细: 显示全部玩家/cff0000(影响流畅)/p"
							+ "\n 关: 不显示其它玩家/c00ff00(流畅)/p\n/cffff00地图资源/p\n默认: 豪华的地图表现"
							+ "\n简单: 简单的地图元素/c00ff00(省流量,流畅)/p\n 关: 不显示地图元素/c00ff00(省流量,流畅)/p"
							+ "\n/cffff00动画资源/p\n默认: 丰富的NPC,怪物动画\n简单: 节省版的动画/c00ff00(省流量,流畅)/p"
							+ "\n/cffff0角色形象/p\n默认: 丰富换装的形象\n简单: 小比例,简单动作的形象/c00ff00(省内存,流畅)/p"
							+ "\n/cffff00玩家数量/p\n全部: 地图玩家全加载\n50或20人: 加载地图不超过50或20个玩家(/c00ff00省流量/p,/cff0000但影响交互/p)"
							+ "\n人多并需要交互时,可以设置<全部>,其它时候推荐设置<50/20>人",
						20, true);
			} else if (evt.getChild().getCode() == 240)
				Dialog.refreshMenu (reason,true);
			else {
				// The new setting is derived from the value captured on entry and the chosen
				// item's code.
				actor.setting = Dialog.computeSetting(state, flags);
				Dialog.refreshMenu(reason, false);
			}
		}
	}

	private void handleTargetCommand(Dialog reason, int code) {
		if (code == 119)
			Dialog.setPanelState(reason, false, false);
		else if (code == 0/* 菜单命令 */) {
			Widget evt;
			if ((evt = reason.getEvent()) == null) return;
			int option = evt.getCode();
			ChildLink slots;
			int[] drop;
			if ( option == 8703 ) {
				// The result is set before the slot lookup, so it stays 1 even when the lookup
				// returns early.
				reason.setResult ( 1 );
				if (((slots = reason.findParam(8702)) == null)
					|| (slots.value == null))
					return;
				if ((drop = (int[]) slots.getValue()) == null) return;
				// The slot's index selects which array entry is dispatched.
				handleCodeWithTarget ( reason, drop[slots.index], null);
				reason.consume();
				return;
			}
			handleCodeWithTarget(reason, option, null);
		}
	}

	private static void handleRelationAction(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = (Dispatcher) reason.getOwner();
		if (actor == null) return;
		ChildLink col;
		if (((col = reason.findParam(8403)) == null) || (col.value == null)) return;
		ArmyView entity = (ArmyView) col.value.getValue();
		Widget evt;
		if (code == 0/* 菜单命令 */) {
			if ((evt = reason.getEvent()) == null) return;
			int option = evt.getCode();
			if (actor.isBlocked(option)) return;
			ActionHandler2.dispatchPlayerAction(reason, option, entity);
		}
	}

	public static void dispatchPlayerAction(Dialog reason, int code,
			ArmyView entity) {
		if (reason == null) return;
		switch (code) {
			case 8402:
				PlayerInfo.apply(reason, entity, 13);
				break;
			case 8405:
				handleCodeWithTarget(reason, 11038, entity);
				break;
			case 8406:
				Photo.fillDetail(reason.getPlayer());
				break;
		}
	}

	private static void handleCommentAction(Dialog reason, int code) {
		if (reason == null) return;
		Dispatcher actor = reason.getPlayer();
		if (actor == null) return;
		if (code == 115) {
			actor.refreshView();
			// Code 115 is passed on to the window after the refresh.
			if (reason.getWindow() != null) reason.getWindow().sendCode(code);
			return;
		}
		ChildLink col;
		if (((col = reason.findParam(8303)) == null)
			|| (col.value == null))
			return;
		ArmyView entity = (ArmyView) col.value.getValue();
		Widget evt;
		if (code == 0/* 菜单命令 */) {
			if ((evt = reason.getEvent()) == null) return;
			int option = evt.getCode();
			if (actor.isBlocked(option)) return;
			// The empty else belongs to the inner if, so 8302 without an entity does nothing and
			// never reaches Photo.dispatch.
			if (option == 8302)
				if (entity != null)
					Dialog.showChat(entity.getName() + "的评论", entity
							.getLevel());
				else;
			else
				Photo.dispatch(reason, option, actor.getX(), actor.getY());
		}
	}

}
