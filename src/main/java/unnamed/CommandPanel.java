package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's commands in a battle. Each turn the player, and beside the player a pet that
 * fights with it (activeUnit, BattleBoard flag 16), gets a command: attack (a target chosen with
 * the Navigator), item (the strongest healing item on a unit of the party) or defend. The
 * commands are kept in pending as byte[] {slot, command, target, arg high, arg low}: in a local
 * battle all of the battle's commands, which the result packet carries (those not carried out
 * with command 0, BattleState.resolveTurn); in a server battle the turn's, which the board
 * posts. When the turn's outcome is in, its steps go to the board in batches (takeQueue).
 */
public final class CommandPanel {
    private static final byte ATTACK = 1;
    private static final byte ITEM = 3;
    private static final byte DEFEND = ActionRecord.DEFEND;

    private static final String[] LABELS = { "\u653b\u51fb", "\u7269\u54c1", "\u9632\u5fa1" };
    private static final byte[] COMMANDS = { ATTACK, ITEM, DEFEND };
    private static final int ROW_HEIGHT = 22;
    private static final int WIDTH = 60;

    public BattleBoard battleBoard;
    public BattleState world;
    // the slot the target cursor is on
    public byte slot;
    // the cursor is on a slot the command may aim at
    public boolean ready;
    // the pet that gets its own command after the player's
    public Comment activeUnit;
    public Vector pending = new Vector();
    public Navigator selection;
    // drawn over the slots the command reaches
    public Cell marker;
    // the dialog kind the board passes to the dialog layer with its notices
    public int panelId = 0;

    private boolean open;
    private boolean visible;
    // the turn's commands are all given
    private boolean complete;
    // pending entries before this turn's
    private int turnStart;
    // 0 the player, 1 the pet
    private int commander;
    private MenuButton[] buttons;
    private MenuItem[] rows;
    private int focus;
    // the command whose target is being chosen, 0 while the menu is up
    private byte command;
    private short commandArg;

    public CommandPanel(BattleBoard board) {
        this.battleBoard = board;
        this.world = board.getBattleState();
    }

    /**
     * Starts taking the turn's commands, from the player's.
     */
    public final void open() {
        if (marker == null && battleBoard.infoSprite != null) {
            marker = Cell.copy(battleBoard.infoSprite, false);
        }
        open = true;
        complete = false;
        turnStart = pending.size();
        commander = 0;
        command = 0;
        selection = null;
        focus = 0;
        if (getComment() == null) {
            nextCommander();
            return;
        }
        buildMenu();
    }

    /**
     * True while the turn's commands are given and not yet handed over.
     */
    public final boolean isOpen() {
        return complete && pending.size() > turnStart;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The unit whose command is being given: the player, then the pet; null when that one
     * can't act.
     */
    public final Comment getComment() {
        Comment unit = commander == 0 ? GameState.currentPlayer : activeUnit;
        if (commander > 1 || !BattleState.isUsable(unit) || world.getUnit(unit.index) != unit) {
            return null;
        }
        return unit;
    }

    /**
     * Which targets count for the command (Navigator): 1 an enemy or anyone but oneself, 5 a
     * usable unit (items).
     */
    public final byte getMode() {
        if (command == ATTACK) {
            return 1;
        }
        if (command == ITEM) {
            return 5;
        }
        return 0;
    }

    /**
     * The i-th command of the turn packed: command << 24 | target << 16 | arg; -1 when there is
     * none.
     */
    public final int getArg(int i) {
        int index = turnStart + i;
        if (index < 0 || index >= pending.size()) {
            return -1;
        }
        byte[] c = (byte[]) pending.elementAt(index);
        return (c[1] & 0xFF) << 24 | (c[2] & 0xFF) << 16 | (c[3] & 0xFF) << 8 | (c[4] & 0xFF);
    }

    private void buildMenu() {
        Comment unit = getComment();
        buttons = new MenuButton[LABELS.length];
        rows = new MenuItem[LABELS.length];
        int top = Game.screenHeight - DrawUtil.footerHeight - LABELS.length * ROW_HEIGHT - 4;
        for (int i = 0; i < LABELS.length; i++) {
            buttons[i] = new MenuButton(unit, -1, COMMANDS[i], LABELS[i], i, LABELS.length);
            rows[i] = new MenuItem(battleBoard, unit, top + i * ROW_HEIGHT, ROW_HEIGHT, WIDTH, i, i == focus);
        }
    }

    private static int normalize(int key) {
        switch (key) {
            case -1:
                return 50;
            case -2:
                return 56;
            case -3:
                return 52;
            case -4:
                return 54;
            case -5:
            case -6:
                return 53;
            default:
                return key;
        }
    }

    /**
     * A frame while the turn's commands are given: key moves in the menu or the target cursor,
     * 5 chooses, -7 goes back; a tap chooses a menu entry or a unit.
     */
    public final void updateState(int key) {
        if (!open) {
            open();
        }
        tickAnimations(key);
        if (complete || !visibleMenu()) {
            return;
        }
        key = normalize(key);
        int tapSlot = -1;
        int tapRow = -1;
        if (Game.targetPoint != -1) {
            int tx = Game.getTargetX(Game.targetPoint);
            int ty = Game.getTargetY(Game.targetPoint);
            Game.clearPointer();
            tapRow = rowAt(tx, ty);
            tapSlot = slotAt(tx, ty);
        }
        if (command == 0) {
            if (tapRow >= 0) {
                focus = tapRow;
                key = 53;
            }
            if (key == 50 || key == 56) {
                focus = (focus + (key == 50 ? LABELS.length - 1 : 1)) % LABELS.length;
                for (int i = 0; i < rows.length; i++) {
                    rows[i].focused = i == focus;
                }
            } else if (key == 53) {
                choose(COMMANDS[focus]);
            } else if (key == -7) {
                cancel();
            }
            return;
        }
        if (tapSlot >= 0) {
            selection.selectIndex(tapSlot);
        } else if (key != 0) {
            selection.handleKey(key);
        }
        if (selection != null && selection.isPending()) {
            selection.setPending(false);
            if (ready) {
                give(command, slot, commandArg);
            }
        }
    }

    private boolean visibleMenu() {
        return buttons != null;
    }

    private void choose(byte chosen) {
        Comment unit = getComment();
        if (unit == null) {
            nextCommander();
            return;
        }
        if (chosen == DEFEND) {
            give(DEFEND, unit.index, (short) 0);
            return;
        }
        if (chosen == ITEM) {
            Equipment item = bestHealItem();
            if (item == null) {
                MessageBox.show("\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1");
                return;
            }
            commandArg = item.itemId;
        } else {
            commandArg = 0;
        }
        command = chosen;
        selection = new Navigator(this, chosen);
        selection.navigateToSelection();
    }

    // the bag's healing item (effect 50) usable in battle that heals most
    private static Equipment bestHealItem() {
        Comment player = GameState.currentPlayer;
        if (player == null || player.skills == null) {
            return null;
        }
        SkillList bag = player.skills;
        Equipment best = null;
        for (int i = SkillList.BAG_START; i <= bag.lastIndex; i++) {
            Equipment item = bag.getItem(i);
            if (item != null && item.count > 0 && item.getEffect(50) > 0 && item.canUseIn(1)
                    && (best == null || item.getEffect(50) > best.getEffect(50))) {
                best = item;
            }
        }
        return best;
    }

    private void give(byte chosen, int target, short arg) {
        Comment unit = getComment();
        if (unit == null) {
            return;
        }
        pending.addElement(new byte[] { unit.index, chosen, (byte) target, (byte) (arg >> 8), (byte) arg });
        world.flagMask |= 1L << unit.index;
        command = 0;
        selection = null;
        nextCommander();
    }

    // the pet's turn to be commanded, or the turn is complete
    private void nextCommander() {
        commander++;
        focus = 0;
        if (commander == 1 && getComment() != null && battleBoard.hasFlag(16)) {
            buildMenu();
            return;
        }
        buttons = null;
        rows = null;
        complete = true;
        open = false;
        if (world.getMode() == 0) {
            byte[][] commands = new byte[pending.size() - turnStart][];
            for (int i = 0; i < commands.length; i++) {
                commands[i] = (byte[]) pending.elementAt(turnStart + i);
            }
            world.resolveTurn(commands);
        } else {
            // lets the board post the commands at once
            battleBoard.setFlag(64, false);
            world.submit();
        }
    }

    /**
     * A frame while the outcome of the turn is awaited: once it is in, the board takes it and the
     * next turn begins.
     */
    public final void updateFrame(int key) {
        tickAnimations(key);
        if (world.isTurnReady()) {
            battleBoard.prepareTurn();
            world.endTurn();
            complete = false;
            battleBoard.setFlag(64, false);
        }
    }

    /**
     * A frame of a spectator: -7 leaves; each turn the server sends is shown, and the board may
     * ask for the next one.
     */
    public final void updateTick(int key) {
        tickAnimations(key);
        if (key == -7) {
            back();
            return;
        }
        if (world.isTurnReady()) {
            battleBoard.prepareTurn();
            world.endTurn();
            battleBoard.setFlag(64, false);
        }
    }

    public final void tickAnimations(int key) {
        if (marker != null) {
            marker.update();
        }
        if (battleBoard.timerSprite != null) {
            battleBoard.timerSprite.update();
        }
    }

    /**
     * The turn's outcome for the board: its steps (world.events) in batches of up to three steps
     * of different units of one side, which play together. The figures the steps reach are held
     * until their hit shows.
     */
    public final Vector takeQueue() {
        Vector queue = new Vector();
        Vector batch = null;
        int batchSide = 0;
        for (int i = 0; i < world.events.size(); i++) {
            ActionRecord step = (ActionRecord) world.events.elementAt(i);
            int side = BattleState.sideOf(step.unitIndex);
            if (batch == null || batch.size() >= 3 || side != batchSide || hasActor(batch, step.unitIndex)) {
                batch = new Vector();
                batchSide = side;
                queue.addElement(batch);
            }
            batch.addElement(step);
            for (int t = 0; step.targets != null && t < step.targets.length; t++) {
                Comment target = world.getUnit(step.targets[t]);
                if (target != null && target.sprite != null) {
                    target.sprite.setLocked(true);
                }
            }
        }
        return queue;
    }

    private static boolean hasActor(Vector batch, byte unit) {
        for (int i = 0; i < batch.size(); i++) {
            ActionRecord step = (ActionRecord) batch.elementAt(i);
            if (step.unitIndex == unit) {
                return true;
            }
            for (int t = 0; step.targets != null && t < step.targets.length; t++) {
                if (step.targets[t] == unit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A spectator leaves the battle.
     */
    public final void back() {
        battleBoard.onRequestTurn();
    }

    /**
     * Back one step: from the target to the menu, from the pet's menu to the player's.
     */
    public final void cancel() {
        if (command != 0) {
            command = 0;
            selection = null;
            return;
        }
        if (commander > 0 && pending.size() > turnStart) {
            byte[] last = (byte[]) pending.elementAt(pending.size() - 1);
            pending.removeElementAt(pending.size() - 1);
            world.flagMask &= ~(1L << last[0]);
            commander--;
            buildMenu();
        }
    }

    /**
     * Takes back the turn's commands and starts over with the player's.
     */
    public final void clear() {
        while (pending.size() > turnStart) {
            pending.removeElementAt(pending.size() - 1);
        }
        world.flagMask = 0;
        open();
    }

    private int rowAt(int x, int y) {
        if (rows == null) {
            return -1;
        }
        for (int i = 0; i < rows.length; i++) {
            if (Util.contains(rows[i].left, rows[i].top, rows[i].width, rows[i].height, x, y)) {
                return i;
            }
        }
        return -1;
    }

    private int slotAt(int x, int y) {
        for (int s = 0; s < BattleState.SLOTS; s++) {
            if (world.getUnit(s) != null && Math.abs(battleBoard.getCoord(s, 0) - x) <= 16
                    && y <= battleBoard.getCoord(s, 1) && y >= battleBoard.getCoord(s, 1) - 48) {
                return s;
            }
        }
        return -1;
    }

    /**
     * The menu of the unit being commanded, or the cursor on the chosen target; the turn timer
     * beside it.
     */
    public final void render(Graphics g) {
        if (!visible && !open) {
            return;
        }
        if (buttons == null || world.isMyTurn()) {
            return;
        }
        if (battleBoard.timerSprite != null) {
            battleBoard.timerSprite.draw(g, WIDTH + 14, rows[0].top);
        }
        if (command != 0) {
            if (battleBoard.cursor != null) {
                battleBoard.cursor.draw(g, battleBoard.getCoord(slot, 0), battleBoard.getCoord(slot, 1) - 60, 0);
            }
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            MenuItem row = rows[i];
            g.setColor(row.focused ? 0x806020 : 0x302010);
            g.fillRect(row.left, row.top, row.width, row.height - 2);
            g.setColor(0xC0A060);
            g.drawRect(row.left, row.top, row.width - 1, row.height - 3);
            Painter.drawText(g, 0, row.focused ? 0xFFFF00 : 0xFFFFFF, buttons[i].label, row.left + row.width / 2,
                    row.top + (row.height - 2) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
