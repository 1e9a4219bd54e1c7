/*
 * Runs one battle screen. The constructor lays out 34 slot positions on two sides, files each unit
 * of the BattleState into one of four row arrays and gives it a sprite and a label cell. Each
 * frame, updateFrame advances sprites, per-unit effects, board-wide effects and one queued batch
 * of steps. Only when nothing is animating does it hand input to the CommandPanel, run the closing
 * countdown, send the result or send the per-turn network request. prepareTurn feeds step batches
 * in, and render draws the board from the same shared flags, waitTicks and effect lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleBoard {

    /**
     * Bit set read through hasFlag. The bits used here are 1 (nothing animated this frame), 2 (no
     * unit effect ran), 4 (frame initialised), 8 and 64 (set after a menu request), 16 (hero has a
     * kind 4 neighbour) and 2048 (spectating).
     */
    private int flags;

    /**
     * Initialised lazily on the first render call, guarded by flag 4.
     */
    private GameFrame frame;
    private BattleState battleState;

    /**
     * Closing countdown. -1 means not started, so render shows no result. Once it is set to 23,
     * updateFrame counts it down to 1 and then leaves the board.
     */
    private int waitTicks;
    private CommandPanel commandPanel;

    // units of row 1 (even slots below 20)
    private Comment[] row1Units;
    // units of row 2 (odd slots below 20)
    private Comment[] row2Units;
    // units of row 3 (even slots from 20)
    private Comment[] row3Units;
    // units of row 4 (odd slots from 20)
    private Comment[] row4Units;

    private int phase;
    private int state;
    /**
     * Screen size captured at construction. The slot layout uses the width and the height.
     */
    int originX;
    int originY;

    private Image okImage;
    public Image boardImage;
    private Image winImage;
    private Image loseImage;
    public AnimationFrame cursor;
    /**
     * Each unit receives its own copy of this cell as its labelCell.
     */
    private Cell unitTemplate;
    public Cell timerSprite;
    public Cell infoSprite;

    // [0] x and [1] y of each of the 34 slots
    private short[][] cellCoords;
    // row step and depth of both sides
    private short[] sideSpacing;
    /**
     * Board-wide effects: all of them update every frame, and they are drawn after the units and
     * the command panel.
     */
    private Vector pendingEffects;
    /**
     * The current player's value and level at the start of the battle, sent ahead of the end
     * values by sendAction.
     */
    private int savedValue;
    private short savedLevel;
    /**
     * Earliest time the next menu request may go out when the mode is not 0. Each request pushes
     * it 5000 ms ahead.
     */
    private long nextActionTime;

    /**
     * Rebuilt each frame from units whose sprite reports isHidden(). render sorts them by y and
     * draws them after the rows, and renderUnits skips them.
     */
    private Vector visibleUnits;
    // queued batches of battle steps
    private Vector queuedSteps;

    /**
     * flag may carry several bits; all of them are set or cleared together.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
            return;
        }
        flags &= ~flag;
    }

    /**
     * For a mask of several bits this is true when any one of them is set.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    public final BattleState getBattleState() {
        return battleState;
    }

    /**
     * False both before the countdown starts (-1) and once it reaches 0.
     */
    public final boolean isCountingDown() {
        if (waitTicks > 0) {
            return true;
        }
        return false;
    }

    public final Comment getUnit(int index) {
        BattleState state = battleState;
        if (state == null) {
            return null;
        }
        return state.getUnit(index);
    }

    /**
     * Maps raw codes 1 to 24 onto 0 to 8. For example, 7 gives 4 and 21 gives 7. Any unlisted
     * value, including 0 and negatives, gives 0, the same as codes 11 to 13.
     */
    public static int mapUnitType(int raw) {
        switch (raw) {
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 3;
            case 4:
                return 1;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return 4;
            case 11:
            case 12:
            case 13:
                return 0;
            case 14:
                return 2;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
                return 8;
            case 21:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Create battle board, load board images and place the battle units.
     */
    public BattleBoard(BattleState state, GameFrame frame) {
        this.flags = 0;
        // Starting at -1 keeps isCountingDown false and hides the result overlay.
        this.waitTicks = -1;
        // Slots 0 to 19 split into two rows of 10; slots 20 to 33 split into two rows of 7.
        this.row1Units = new Comment[10];
        this.row2Units = new Comment[10];
        this.row3Units = new Comment[7];
        this.row4Units = new Comment[7];
        // Indexed [axis][slot], for 2 axes by 34 slots.
        this.cellCoords = new short[2][34];
        this.sideSpacing = new short[4];
        this.pendingEffects = new Vector();
        this.nextActionTime = 0L;
        this.visibleUnits = new Vector();
        this.frame = frame;
        this.battleState = state;
        this.commandPanel = new CommandPanel(this);
        this.boardImage = ImageLoader.load("/common/bo.png");
        this.winImage = ImageLoader.load("/common/bwin.png");
        this.loseImage = ImageLoader.load("/common/blost.png");
        this.okImage = ImageLoader.load("/common/ok.png");
        this.cursor = AnimationFrame.fromResource("/common/", (short) 10);
        this.unitTemplate = Cell.create(1207, true);
        this.timerSprite = Cell.create(1303, true);
        this.infoSprite = Cell.create(1225, true);
        this.phase = 0;
        this.state = 0;
        this.originX = Game.screenWidth;
        this.originY = Game.screenHeight;
        int sideOne = this.battleState.sideOneCount;
        int sideTwo = this.battleState.sideTwoCount;
        // The top margin is at least 40 and the bottom margin at least 30; each grows to the
        // header or footer height when that is taller. For example, a 320-high screen with a
        // header of 50 and a footer of 20 gives top 50 and a lane height of 240.
        int left = 40;
        int right = 30;
        if (DrawUtil.headerHeight > 40) {
            left = DrawUtil.headerHeight;
        }
        if (DrawUtil.footerHeight > 30) {
            right = DrawUtil.footerHeight;
        }
        int width = this.originX;
        int top = 0 + left;
        int height = this.originY - left - right;
        // Each side gets its own row offset from its own unit count, because the two sides may
        // hold different numbers of units.
        int offset = calcRowOffset(height, sideOne);
        layoutSlots(0, top, width, height, offset, sideOne, false);
        offset = calcRowOffset(height, sideTwo);
        layoutSlots(0, top, width, height, offset, sideTwo, true);
        // Walks every slot; empty slots are skipped.
        for (int slot = 0; slot < 34; slot++) {
            Comment unit = getUnit(slot);
            if (unit != null) {
                // Fresh lists per battle, so updateFrame and renderUnit can iterate them without
                // null checks.
                unit.effects = new Vector();
                unit.bubbles = new Vector();
                // The slot index is kept on the unit and later drives its coordinates, its side
                // and its ready bit in flagMask.
                unit.index = (byte) slot;
                int row = BattleState.rowOf(slot);
                Comment[] grid = null;
                int col = 0;
                // Following the row notes above, slot 7 lands in row2Units[3] and slot 24 lands
                // in row3Units[2].
                if (row == 1) {
                    grid = this.row1Units;
                    col = slot / 2;
                } else if (row == 2) {
                    grid = this.row2Units;
                    col = (slot - 1) / 2;
                } else if (row == 3) {
                    grid = this.row3Units;
                    col = (slot - 20) / 2;
                } else if (row == 4) {
                    grid = this.row4Units;
                    col = (slot - 20 - 1) / 2;
                }
                // A unit whose row is not 1 to 4, or whose column falls outside the array, stays
                // out of the row arrays and is never drawn by renderUnits.
                if (grid != null && col >= 0 && col < grid.length) {
                    grid[col] = unit;
                }
                if (unit != null) {
                    // Kind 2 units with a large id get a cell of that id only if its primary
                    // resource is cached; otherwise they get the 1232 placeholder, which
                    // reloadSprites swaps out later. Other kinds fall back to 1232 only when
                    // getCell returns null.
                    if (unit.getKind() == 2) {
                        int id = unit.getUnitId();
                        if (ResourceCache.isLarge(id)) {
                            ResourceCache pre = ResourceCache.getPrimary(id);
                            if (pre != null) {
                                unit.sprite = Cell.create(id, true);
                            } else {
                                unit.sprite = Cell.create(1232, true);
                            }
                        } else {
                            unit.sprite = unit.getCell(true);
                        }
                    } else {
                        unit.sprite = unit.getCell(true);
                        if (unit.sprite == null) {
                            unit.sprite = Cell.create(1232, true);
                        }
                    }
                }
                // Units of type Item2 skip initState.
                if (!(unit instanceof Item2)) {
                    unit.initState();
                }
                // The start values are captured only here, so sendAction can report them next to
                // the end values.
                if (unit == GameState.currentPlayer) {
                    this.savedValue = unit.value;
                    this.savedLevel = unit.level;
                }
                // Baseline for later comparison. resetTurn refreshes it every turn.
                unit.prevValue = unit.value;
                unit.prevLevel = unit.level;
                unit.labelCell = Cell.copy(this.unitTemplate, true);
                unit.labelCell.setAnchor(2, -1);
                // Side one units start with their sprite shown; units on the other side start with
                // their label shown instead.
                if (BattleState.isSideOne(slot)) {
                    if (unit.sprite != null) {
                        unit.sprite.setVisible(true);
                    }
                } else {
                    unit.labelCell.setVisible(true);
                }
                if (unit.sprite != null) {
                    unit.sprite.setPosition(getCoord(slot, 0), getCoord(slot, 1));
                }
                unit.labelCell.setPosition(getCoord(slot, 0), getCoord(slot, 1));
                // Units with status 1 or already dead start with an inactive sprite, and resetTurn
                // applies the same rule.
                if (unit.hasStatus(1) || unit.isDead()) {
                    if (unit.sprite != null) {
                        unit.sprite.setActive(false);
                    }
                }
            }
        }
        // This hides the command panel first, so it must run before the ally check below, which
        // may open it.
        checkSpectateEntry();
        // Flag 16 is cleared here and set again only when the hero's neighbouring slot holds a
        // unit of kind 4. sendAction then writes entries in pairs.
        setFlag(16, false);
        if (GameState.currentPlayer != null) {
            byte index = GameState.currentPlayer.index;
            Comment hero = getUnit(index);
            if (hero != null && hero.getTeam() == GameState.currentPlayer.getTeam()) {
                int allySlot;
                // The neighbour is the next slot on side one and the previous slot otherwise. For
                // example, a side one hero at index 4 looks at slot 5.
                if (BattleState.isSideOne(index)) {
                    allySlot = index + 1;
                } else {
                    allySlot = index - 1;
                }
                Comment ally = getUnit(allySlot);
                if (ally != null && ally.getKind() == 4) {
                    setFlag(16, true);
                    if (this.commandPanel != null) {
                        // The active unit must be set before open() so the panel works on the
                        // ally.
                        this.commandPanel.activeUnit = ally;
                        this.commandPanel.open();
                    }
                }
            }
        }
    }

    // check if player has a unit on the board, switch to spectating without one
    private final void checkSpectateEntry() {
        // Mode 0, or no current player, returns with the panel left hidden. In other modes the
        // panel is shown again only when no kind 3 unit shares the player's team, which also turns
        // on spectating (flag 2048).
        if (this.commandPanel != null) {
            this.commandPanel.setVisible(false);
        }
        if (this.battleState.getMode() == 0) {
            return;
        }
        Comment me = GameState.currentPlayer;
        if (me == null) {
            return;
        }
        for (int slot = 0; slot < 34; slot++) {
            Comment unit = getUnit(slot);
            if (unit != null && unit.getKind() == 3) {
                if (unit.getTeam() == me.getTeam()) {
                    return;
                }
            }
        }
        setFlag(2048, true);
        MessageBox.show(ColorText.colorize("你进入了观看战斗", 65280));
        if (this.commandPanel != null) {
            this.commandPanel.setVisible(true);
        }
    }

    // row spacing offset within a lane height
    private static int calcRowOffset(int height, int count) {
        // A count of 0 or of 10 or more gives no offset, which also avoids dividing by zero below.
        if (count == 0 || count >= 10) {
            return 0;
        }
        // Each row needs 40 px. Spare height is split per row and capped at 12. For example,
        // height 240 with 4 rows gives (240-160)/4 = 20, capped to 12; height 180 gives 5.
        int base = count * 40;
        int offset = 0;
        if (height > base) {
            offset = (height - base) / count;
            if (offset < 0) {
                offset = 0;
            }
            if (offset >= 12) {
                offset = 12;
            }
        }
        return offset;
    }

    // axis 0 is x, axis 1 is y
    public final short getCoord(int slot, int value) {
        // An out-of-range slot reads as 0 rather than throwing. The axis must be 0 or 1.
        if (slot < 0 || slot >= 34) {
            return 0;
        }
        return cellCoords[value][slot];
    }

    // store one coordinate of a slot
    private void setCoord(int slot, int value, int coord) {
        // Out-of-range slots are ignored.
        if (slot < 0 || slot >= 34) {
            return;
        }
        cellCoords[value][slot] = (short) coord;
    }

    // row step or depth stored by layoutSlots
    public final int getSideSpacing(int column) {
        // Indices 0 and 2 hold the left side's row step and depth; 1 and 3 hold the right side's.
        if (column < 0 || column >= this.sideSpacing.length) {
            return 0;
        }
        return this.sideSpacing[column];
    }

    /**
     * Compute the slot coordinates of one side of the board.
     */
    private final void layoutSlots(int x, int y, int width, int height, int offset, int count, boolean right) {
        // Worked example for width 240: centre 120, room 60, back 6, gap 54, depth 16 (54*3/10
        // truncated).
        int center = width / 2;
        int span = height - offset;
        int step = span / count;
        int room = center - 60;
        int back = room / 10;
        // The edge inset never drops below 5 px, even on narrow screens.
        if (back < 5) {
            back = 5;
        }
        int gap = room - back;
        if (gap <= 0) {
            gap = 0;
        }
        // Depth is 30% of the space left between the inset and 60 px short of the centre.
        int depth = gap * 3 / 10;
        if (right) {
            this.sideSpacing[1] = (short) step;
            this.sideSpacing[3] = (short) depth;
        } else {
            this.sideSpacing[0] = (short) step;
            this.sideSpacing[2] = (short) depth;
        }
        int startX = x + back;
        int top = y;
        int first = 0;
        // The right side fills slots from 20 and measures inward from the right edge.
        if (right) {
            first = 20;
            startX = x + width - back;
        }
        // Two slots per column. For example, 4 units on the left fill slots 0 to 7.
        int limit = first + (count << 1);
        for (int slot = first; slot < limit; slot++) {
            int row = BattleState.rowOf(slot);
            // Columns are 1-based, so slots 0 and 1 sit one step below the top, and slots 2 and 3
            // sit two steps below.
            int col = (slot - first) / 2 + 1;
            int slotX = startX;
            int rowY = top + step * col;
            // Rows 2 and 3 drop by the row offset, which staggers the two rows of a side
            // vertically.
            if (row == 2 || row == 3) {
                rowY += offset;
            }
            // Both sides are inset 15 px. Row 3 (right) and row 2 (left) move a further depth+30
            // toward the centre. With depth 16 on the left, row 1 sits at x 21 and row 2 at x 67.
            if (right) {
                slotX -= 15;
                if (row == 3) {
                    slotX -= depth + 30;
                }
            } else {
                slotX += 15;
                if (row == 2) {
                    slotX += depth + 30;
                }
            }
            // stagger every second column when a side is full
            if (count >= 10 && (col & 1) == 0) {
                if (right) {
                    slotX -= (depth << 1) / 3;
                } else {
                    slotX += (depth << 1) / 3;
                }
            }
            setCoord(slot, 0, slotX);
            setCoord(slot, 1, rowY);
        }
    }

    // attach an effect to a unit for rendering
    private void addEffectToUnit(int slot, Effect effect) {
        // A unit's effects form a queue: updateFrame runs only the head each frame, so effects on
        // one unit play one after another.
        if (effect == null) {
            return;
        }
        Comment unit = getUnit(slot);
        if (unit == null) {
            return;
        }
        unit.effects.addElement(effect);
    }

    // queue a global effect
    public final void addEffect(Effect effect) {
        // Unlike per-unit effects, every queued global effect updates in the same frame.
        if (effect == null) {
            return;
        }
        this.pendingEffects.addElement(effect);
    }

    // send the battle result packet to the server
    private void sendAction() {
        // Only mode 0 sends a result. syncUnitStats runs first so linked hirelings carry their
        // final value and level.
        if (this.battleState.getMode() != 0) {
            return;
        }
        syncUnitStats();
        // Fields go out in a fixed order: saved value and level, current value and level, round,
        // the monster group's id (or -1 without slot data), the pair flag, then the actions.
        ByteReader r = new ByteReader(12502);
        r.writeInt(savedValue);
        r.writeShort(savedLevel);
        int xp = GameState.currentPlayer.value;
        r.writeInt(xp);
        r.writeShort(GameState.currentPlayer.level);
        r.writeShort(battleState.round);
        Hero slotData = battleState.getSlotData();
        int monsterGroupId = -1;
        if (slotData != null) {
            monsterGroupId = slotData.monsterGroupId;
        }
        r.writeShort((short) monsterGroupId);
        boolean spectateFlag = hasFlag(16);
        r.writeBoolean(spectateFlag);
        Vector actions = commandPanel.pending;
        int count = actions.size();
        // With flag 16 set, the pending list holds pairs and the count is halved. For example, 6
        // entries are announced as 3. An odd trailing entry is paired with null.
        if (spectateFlag) {
            count /= 2;
        }
        r.writeByte((byte) count);
        int i = 0;
        while (i < actions.size()) {
            r.writeBytes((byte[]) actions.elementAt(i++));
            if (spectateFlag) {
                byte[] payload = null;
                if (i < actions.size()) {
                    payload = (byte[]) actions.elementAt(i++);
                }
                r.writeBytes(payload);
            }
        }
        if (Network.send(r)) {
            // the battle wore what the player wears: the bag as the server now holds it, with the
            // hp and mp the battle left
            Comment player = GameState.currentPlayer;
            // hp and mp are captured before the bag reload and are written back only when the
            // reload reports success.
            int hp = player.hp, mp = player.mp;
            if (GameState.loadBagFromServer(player)) {
                player.hp = hp;
                player.mp = mp;
            }
        }
    }

    // leave the battle for the next game state
    private final void enterNextScreen() {
        // Checks run in a fixed order, and each one that matches returns: a pending dialog (effect
        // 51), then a pending photo (53), then a session-less non-zero mode (13). Only when none
        // applies is the next battle scheduled (20).
        if (Game.pendingDialog != null) {
            GameState.addTimedEffect(51);
            return;
        }
        if (Game.pendingPhoto != null) {
            Game.pendingPhoto.updateFlags(true, 4);
            GameState.addTimedEffect(53);
            return;
        }
        if (this.battleState.getMode() != 0 && Game.getSession() == null) {
            GameState.addTimedEffect(13);
            return;
        }
        long now = System.currentTimeMillis();
        // keep the next battle at least 1.2s away
        now = now + 1200L;
        // This only ever pushes nextBattleTime later. If now is 10000 and it holds 10500, it
        // becomes 11200; if it holds 12000, it stays.
        if (GameState.nextBattleTime < now) {
            GameState.nextBattleTime = now;
        }
        GameState.addTimedEffect(20);
    }

    // start the closing countdown unless the battle is already finished
    protected final void onRequestTurn() {
        // A finished battle only hides the panel. A failed send leaves the countdown untouched.
        if (battleState.isFinished()) {
            if (this.commandPanel != null) {
                this.commandPanel.setVisible(false);
            }
            return;
        }
        ByteReader probe = Network.battleTurnRequest();
        if (!Network.send(probe)) {
            return;
        }
        // The countdown starts and enterNextScreen also runs immediately, besides when updateFrame
        // reaches the end of the countdown.
        this.waitTicks = 23;
        enterNextScreen();
    }

    // copy hireling stats to the linked unit
    public final void syncUnitStats() {
        // Each Hireling with a nextHireling copies its value and level onto that unit.
        for (int slot = 0; slot < 34; slot++) {
            Comment unit = getUnit(slot);
            if (unit != null && unit instanceof Hireling) {
                Hireling summon = (Hireling) unit;
                if (summon.nextHireling != null) {
                    ((Comment) summon.nextHireling).value = summon.value;
                    summon.nextHireling.level = summon.level;
                }
            }
        }
    }

    // put units back to their slots and drop all running effects
    public final void resetTurn() {
        // Reads battleState.units directly, so the battle state must be present and its array must
        // hold 34 entries.
        this.visibleUnits.removeAllElements();
        Comment[] units = this.battleState.units;
        for (int slot = 0; slot < 34; slot++) {
            Comment unit = units[slot];
            if (unit != null) {
                unit.prevValue = unit.value;
                unit.prevLevel = unit.level;
                unit.bubbles.removeAllElements();
                unit.effects.removeAllElements();
                unit.statusBar = null;
                Cell sprite = unit.sprite;
                if (sprite != null) {
                    // Each sprite is unlocked, re-anchored, moved back to its slot and reactivated
                    // unless it has status 1 or is dead. Its label is made static at the sprite's
                    // position.
                    sprite.setLocked(false);
                    sprite.setAnchor(4, -1);
                    sprite.setPosition(getCoord(unit.index, 0), getCoord(unit.index, 1));
                    sprite.setActive(true);
                    if (unit.hasStatus(1) || unit.isDead()) {
                        sprite.setActive(false);
                    }
                    if (unit.labelCell != null) {
                        unit.labelCell.setStatic(true);
                        unit.labelCell.setPosition(sprite.x, sprite.y);
                    }
                }
            }
        }
        // Dropping global effects and queued batches means no step from the interrupted turn plays
        // later.
        this.pendingEffects.removeAllElements();
        if (this.queuedSteps != null) {
            this.queuedSteps.removeAllElements();
        }
        System.gc();
        // Marks the board idle so the next updateFrame goes straight to input and network
        // handling; then code 2 is passed to the dialog layer.
        setFlag(1, true);
        notifyServer((byte) 2);
    }

    // update every frame with the key pressed, animate effects and advance battle state
    public final void updateFrame(int inputKey) {
        // Flags 1 and 2 start set and are cleared by any animation found below. Flag 1 is cleared
        // by unit effects, bubbles, global effects and a new batch; flag 2 is cleared only by unit
        // effects.
        setFlag(1, true);
        setFlag(2, true);
        this.visibleUnits.removeAllElements();
        Comment[] units = this.battleState.units;
        for (int slot = 0; slot < 34; slot++) {
            Comment unit = units[slot];
            if (unit != null) {
                Cell sprite = unit.sprite;
                if (sprite != null) {
                    sprite.update();
                    if (unit.statusBar != null && unit.statusBar.isFinished()) {
                        unit.statusBar = null;
                    }
                    // Only the head effect runs. A null head is removed without marking the frame
                    // busy.
                    if (unit.effects.size() > 0) {
                        Effect effect = (Effect) unit.effects.elementAt(0);
                        if (effect == null) {
                            unit.effects.removeElement(effect);
                        } else {
                            setFlag(1, false);
                            setFlag(2, false);
                            effect.update();
                            if (effect.isDone()) {
                                unit.effects.removeElement(effect);
                            }
                        }
                    }
                    if (sprite.isHidden()) {
                        this.visibleUnits.addElement(unit);
                    }
                    // Iterates backwards so removing a finished bubble does not skip the next one.
                    for (int j = unit.bubbles.size() - 1; j >= 0; j--) {
                        Cell cell = (Cell) unit.bubbles.elementAt(j);
                        if (cell != null) {
                            setFlag(1, false);
                            cell.update();
                            if (!cell.isPlaying()) {
                                unit.bubbles.removeElement(cell);
                                // The label cell can be one of the bubbles; when it finishes, it
                                // is pinned back to the sprite as a static label.
                                if (cell == unit.labelCell) {
                                    cell.setStatic(true);
                                    cell.setPosition(sprite.x, sprite.y);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = this.pendingEffects.size() - 1; i >= 0; i--) {
            Effect effect = (Effect) this.pendingEffects.elementAt(i);
            if (effect != null) {
                setFlag(1, false);
                effect.update();
                if (effect.isDone()) {
                    this.pendingEffects.removeElement(effect);
                }
            }
        }
        // At most one batch starts per frame, taken from the front, and only when no unit effect
        // ran this frame.
        if (this.queuedSteps != null && this.queuedSteps.size() > 0 && hasFlag(2)) {
            Vector batch = (Vector) this.queuedSteps.elementAt(0);
            this.queuedSteps.removeElementAt(0);
            if (batch.size() > 0) {
                int offset = 0;
                // One 34-byte buffer is shared by every type 33 step of the batch.
                byte[] steps = new byte[34];
                for (int si = 0; si < batch.size(); si++) {
                    ActionRecord step = (ActionRecord) batch.elementAt(si);
                    if (step != null) {
                        byte slot = step.unitIndex;
                        switch (step.type) {
                            // Type 31 effects get staggered order values. Three such steps in one
                            // batch get 0, 8 and 16.
                            case 31: {
                                Effect e = Effect.create(this, step);
                                addEffectToUnit(slot, e);
                                e.order = offset;
                                offset += 8;
                                break;
                            }
                            case 32: {
                                Effect e = new Effect(this, (byte) 2);
                                e.record = step;
                                addEffectToUnit(slot, e);
                                break;
                            }
                            case 33: {
                                Vector results = new Vector();
                                Effect.createBatch(this, step, steps, results);
                                for (int resultIndex = 0; resultIndex < results.size(); resultIndex++) {
                                    addEffect((Effect) results.elementAt(resultIndex));
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // A non-empty batch keeps the frame busy, so idle handling waits at least one more
                // frame.
                setFlag(1, false);
            }
        }
        // While anything animates, only the panel's animations tick; turn input and network
        // requests wait.
        if (!hasFlag(1)) {
            this.commandPanel.tickAnimations(inputKey);
            return;
        }
        if (this.waitTicks > 0) {
            // At 1 the countdown stays put, and enterNextScreen is tried on each idle frame while
            // timed effect 81 is absent.
            if (this.waitTicks > 1) {
                this.waitTicks--;
                return;
            }
            if (GameState.hasTimedEffect(81)) {
                return;
            }
            enterNextScreen();
            return;
        }
        if (this.battleState.isMyTurn()) {
            if (hasFlag(2048)) {
                this.commandPanel.updateTick(inputKey);
            } else {
                this.commandPanel.updateFrame(inputKey);
            }
        } else if (this.battleState.isFinished()) {
            // In non-zero modes, a finished battle is held until flag 8 is set. Otherwise the
            // dialog closes, the countdown starts and the result is sent. Because waitTicks is
            // then positive, this branch runs only once.
            if (this.battleState.getMode() != 0 && !hasFlag(8)) {
                this.battleState.setFinished(true);
                return;
            }
            Dialog.close();
            this.waitTicks = 23;
            sendAction();
            return;
        } else if (hasFlag(2048)) {
            this.commandPanel.updateTick(inputKey);
        } else {
            this.commandPanel.updateState(inputKey);
        }
        // Mode 0 only polls the network. Other modes send one menu request per turn; while flag 64
        // is set or a request is busy, nothing goes out. Without an open option, a request is also
        // held until nextActionTime.
        switch (this.battleState.getMode()) {
            case 0:
                Network.update();
                return;
            default: {
                if (hasFlag(64)) {
                    return;
                }
                if (Network.pendingRequest != null && Network.pendingRequest.isBusy()) {
                    return;
                }
                boolean hasOption = this.commandPanel.isOpen();
                if (System.currentTimeMillis() < this.nextActionTime && !hasOption) {
                    return;
                }
                byte slot = this.battleState.turn;
                // When the panel has an option open, its two arguments are first sent as an action
                // and the pending entries are cleared.
                if (hasOption) {
                    ByteReader r = Network.buildAction(slot, this.commandPanel.getArg(0), this.commandPanel.getArg(1));
                    Network.release(r);
                    this.commandPanel.pending.removeAllElements();
                }
                ByteReader r = Network.buildMenu(slot);
                Network.send(r);
                setFlag(8, true);
                setFlag(64, true);
                this.nextActionTime = System.currentTimeMillis() + 5000L;
                return;
            }
        }
    }

    // take the queued battle steps from the command panel
    public final void prepareTurn() {
        // When spectating and something is still animating, the animations are dropped before the
        // new steps arrive.
        if (hasFlag(2048) && !hasFlag(1)) {
            resetTurn();
        }
        Vector queue = this.commandPanel.takeQueue();
        // An empty or null queue keeps the batches already waiting.
        if (queue != null && queue.size() > 0) {
            this.queuedSteps = queue;
        }
        this.battleState.events.removeAllElements();
    }

    // render the board, units, overlays, and UI
    public final void render(Graphics g) {
        DrawUtil.clear(g);
        if (this.frame != null) {
            // Flag 4 makes the frame setup run once, on the first render.
            if (!hasFlag(4)) {
                this.frame.init();
                this.frame.setState((byte) 2, true);
                setFlag(4, true);
            }
            if (this.frame.backgroundImage != null) {
                // Anchor 20 is TOP|LEFT. The background starts just under the header, and the
                // bottom bar is anchored by its bottom-left corner at the screen's foot.
                g.drawImage(this.frame.backgroundImage, 0, DrawUtil.headerHeight, 20);
            }
            ImageLoader.draw(g, DrawUtil.topBar, 0, 0, 0);
            ImageLoader.draw(g, DrawUtil.bottomBar, 0, Game.screenHeight, 36);
        }
        if (this.commandPanel != null) {
            CommandPanel panel = this.commandPanel;
            byte[] marked;
            // Each slot that the selection can target gets a marker drawn 3 px above its
            // coordinate.
            if (panel.selection != null && (marked = panel.selection.getMoves()) != null && panel.marker != null) {
                for (int i = 0; i < marked.length; i++) {
                    byte slot = marked[i];
                    short markerX = panel.battleBoard.getCoord(slot, 0);
                    short markerY = panel.battleBoard.getCoord(slot, 1);
                    panel.marker.draw(g, markerX, markerY - 3);
                }
            }
        }
        // raised units are drawn from top to bottom
        Vector sorted = new Vector(this.visibleUnits.size());
        // Insertion sort: each unit goes before the first one with a larger y, and equal y keeps
        // arrival order. Units with y 50, 30 and 40 end up as 30, 40, 50.
        for (int i = 0; i < this.visibleUnits.size(); i++) {
            Comment unit = (Comment) this.visibleUnits.elementAt(i);
            int pos;
            for (pos = 0; pos < sorted.size(); pos++) {
                Comment other = (Comment) sorted.elementAt(pos);
                if (unit.sprite.y < other.sprite.y) {
                    sorted.insertElementAt(unit, pos);
                    break;
                }
            }
            if (pos == sorted.size()) {
                sorted.addElement(unit);
            }
        }
        this.visibleUnits = sorted;
        // Rows draw in the order 1, 2, 4, 3, so each later row paints over the earlier ones where
        // they overlap.
        renderUnits(g, this.row1Units);
        renderUnits(g, this.row2Units);
        renderUnits(g, this.row4Units);
        renderUnits(g, this.row3Units);
        for (int i = 0; i < this.visibleUnits.size(); i++) {
            Comment unit = (Comment) this.visibleUnits.elementAt(i);
            renderUnit(g, unit);
        }
        if (this.commandPanel != null) {
            this.commandPanel.render(g);
        }
        for (int i = 0; i < this.pendingEffects.size(); i++) {
            Effect effect = (Effect) this.pendingEffects.elementAt(i);
            if (effect != null) {
                effect.render(g);
            }
        }
        // Shows a label, the current turn and a fixed "/30", right-aligned at the top right.
        String roundText = "\u56de\u5408" + this.battleState.turn + "/" + 30;
        g.setColor(16709814);
        g.drawString(roundText, Game.screenWidth - 1, 0, 24);
        // The state icon appears only on fully idle frames.
        if (hasFlag(2)) {
            if (hasFlag(1) && this.battleState != null) {
                ImageLoader.draw(g, this.battleState.icon, Game.centerX, 0, 17);
            }
        }
        // Spectators see their text until the battle finishes; otherwise a waiting text shows
        // during the player's turn.
        if (hasFlag(2048)) {
            if (!this.battleState.isFinished()) {
                Painter.drawText(g, 0, 16777215, "\u89c2\u6218\u4e2d...", Game.centerX, Game.centerY - 10, 17);
            }
        } else if (this.battleState.isMyTurn()) {
            Painter.drawText(g, 0, 16777215, "\u7b49\u5f85\u4e2d...", Game.centerX, Game.centerY - 10, 17);
        }
        // The result overlay appears from the moment the countdown starts. A player on side 1 wins
        // on result 1; on any other side the player wins on result 2. For example, side 2 with
        // result 1 shows loseImage.
        if (this.waitTicks >= 0) {
            byte winner = this.battleState.result;
            boolean myVictory = false;
            int side = BattleState.sideOf(GameState.currentPlayer.index);
            if (side == 1) {
                if (winner == 1) {
                    myVictory = true;
                }
            } else if (winner == 2) {
                myVictory = true;
            }
            Image img = this.loseImage;
            if (myVictory) {
                img = this.winImage;
            }
            // If the chosen image failed to load, no result text is drawn either.
            if (img != null) {
                int resultY = Game.centerY - 20;
                // Spectators get a text line instead of the image, but resultY still moves by half the
                // chosen image's height.
                if (hasFlag(2048)) {
                    String msg = null;
                    if (winner == 1) {
                        msg = "\u5de6\u65b9\u80dc\u5229";
                    } else if (winner == 2) {
                        msg = "\u53f3\u65b9\u80dc\u5229";
                    }
                    if (msg != null) {
                        Painter.drawText(g, 0, 16777215, msg, Game.centerX, resultY, 33);
                    }
                } else {
                    g.drawImage(img, Game.centerX, resultY, 3);
                }
                resultY += img.getHeight() / 2;
                // Results 3 and 8 add a second line below the result.
                if (winner == 3) {
                    Painter.drawText(g, 0, 16777215, "\u8d85\u8fc7\u6700\u5927\u56de\u5408\u6570", Game.centerX, resultY, 17);
                } else if (winner == 8) {
                    Painter.drawText(g, 0, 16777215, "\u56fd\u6218\u6218\u6597\u65f6\u95f4\u5230", Game.centerX, resultY, 17);
                }
            }
        }
    }

    // render the units of a row that are not raised
    private final void renderUnits(Graphics g, Comment[] units) {
        // Units collected in visibleUnits are skipped here and drawn afterwards in y order.
        for (int i = 0; i < units.length; i++) {
            Comment unit = units[i];
            if (unit != null) {
                Cell sprite = unit.sprite;
                if (sprite != null) {
                    if (!sprite.isHidden()) {
                        renderUnit(g, unit);
                    }
                }
            }
        }
    }

    // render one unit sprite, its label, bubbles, status and ready mark
    private final void renderUnit(Graphics g, Comment unit) {
        Cell sprite = unit.sprite;
        if (sprite == null) {
            return;
        }
        sprite.draw(g, 0, 0);
        // The label is drawn only for a dead unit whose sprite is not locked.
        if (!sprite.isLocked() && unit.isDead()) {
            unit.labelCell.draw(g, 0, 0);
        }
        for (int j = unit.bubbles.size() - 1; j >= 0; j--) {
            Cell cell = (Cell) unit.bubbles.elementAt(j);
            cell.draw(g, 0, 0);
        }
        // The status bar sits 60 px above the sprite. The last argument is 3 for side one units
        // and 1 for all others.
        if (unit.statusBar != null) {
            int dx = 0 + sprite.x;
            int dy = 0 + sprite.y - 60;
            unit.statusBar.drawBar(dx, dy, BattleState.isSideOne(unit.index) ? 3 : 1);
        }
        boolean ready = false;
        // flagMask is a long, so bit index covers slots 0 to 33. For example, slot 5 tests bit
        // value 32.
        if ((this.battleState.flagMask & (1L << unit.index)) != 0) {
            ready = true;
        }
        if (ready) {
            int okX = 0 + sprite.x;
            int okY = 0 + sprite.y - 10;
            ImageLoader.draw(g, this.okImage, okX, okY, 33);
        }
    }

    /**
     * Puts a battle on show: the board of state becomes Game.battleBoard, and the models of its
     * monsters that are not here yet are asked for.
     */
    public static BattleBoard open(BattleState state) {
        // The constructor finishes layout and unit setup before the board is published as
        // Game.battleBoard.
        BattleBoard board = new BattleBoard(state, new GameFrame());
        Game.battleBoard = board;
        ResourceCache.collectUnloadedUnits();
        return board;
    }

    // units still shown by the placeholder get their own figure once its model is in (event 8)
    public final void reloadSprites() {
        for (int slot = 0; slot < 34; slot++) {
            Comment unit = getUnit(slot);
            // Only kind 2 units still showing cell 1232 are retried. The old sprite is kept when
            // the new cell is null or is still the placeholder.
            if (unit != null && unit.sprite != null && unit.sprite.getTypeId() == 1232 && unit.getKind() == 2) {
                Cell cell = Cell.create(unit.getUnitId(), true);
                if (cell != null && cell.getTypeId() != 1232) {
                    cell.setPosition(unit.sprite.x, unit.sprite.y);
                    // The new cell stays active if the old one was locked, or if the unit is alive
                    // without status 1.
                    cell.setActive(unit.sprite.isLocked() || !(unit.hasStatus(1) || unit.isDead()));
                    unit.sprite = cell;
                }
            }
        }
    }

    // pass the panel id, the given code and flag 16 to the dialog layer
    protected final void notifyServer(byte choice) {
        // resetTurn passes code 2 here, and commandPanel must be present.
        Dialog.show(this.commandPanel.panelId, choice, hasFlag(16));
    }
}
