/*
 * Runs the team monster-dungeon screen. start parses the legion list through loadGroups, opens the
 * screen once with openBattle, stores it in Game.monsterBattle, and then calls layout, which
 * places the labels and the legion rows. applyUpdate either refreshes time, score, selection and
 * counts from server pushes or ends the dungeon through reset. Each frame, update handles the
 * one-time intro, the step triggered by flags 2 and 4, target taps and the 5-second poll, while
 * paint draws the canvas, the marker under the selection and the three labels. selectedGroup holds
 * a legion's slot, not its id, which ties the selection to a groupBounds row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MonsterGroupBattle
{
    /**
     * Earliest clock time at which update may send the next poll request.
     */
    private long endTime;
    /**
     * Bit flags: 1 records that the intro dialog was shown, 2 is set when selectGroupTarget
     * succeeds, and update acts only when 2 and 4 are both set.
     */
    private int stateFlags;
    /**
     * Absolute end time in clock milliseconds: the offset read from the wire plus the current
     * time, so paint can compare it with the clock directly.
     */
    private long battleEndTime;
    private int teamScore;
    /**
     * Slot of the selected legion, or -1 for none; used as an index into groupBounds.
     */
    private byte selectedGroup;
    /**
     * One legion per slot, in wire order.
     */
    private MonsterLegion[] groups;
    public Dialog canvas;
    public AnimationFrame panel;
    private AnimationFrame font;
    private ArmyView infoPanel;
    /**
     * Rows of {x, y, width, height}, one per slot, filled in by layout.
     */
    public int[][] groupBounds;
    /**
     * Three {x, y} points for the time, remaining-count and score labels.
     */
    public int[][] labelPositions;
    
    private boolean hasState(final int n) {
        return Util.hasBit(n, this.stateFlags);
    }
    
    public final void setState(final boolean b, final int n) {
        this.stateFlags = Util.setBit(b, n, this.stateFlags);
    }
    
    /**
     * Looks up by array index, which is the slot; findGroup looks up by wire id instead.
     */
    public final MonsterLegion getGroup(final int n) {
        if (this.groups == null) {
            return null;
        }
        if (n >= 0 && n < this.groups.length) {
            return this.groups[n];
        }
        return null;
    }
    
    /**
     * Linear search by wire id; returns null when the id is absent or no groups are loaded.
     */
    private MonsterLegion findGroup(final int n) {
        if (this.groups == null) {
            return null;
        }
        for (int i = 0; i < this.groups.length; ++i) {
            final MonsterLegion monsterLegion;
            if ((monsterLegion = this.groups[i]) != null && monsterLegion.id == n) {
                return monsterLegion;
            }
        }
        return null;
    }
    
    /**
     * Sum of every legion's count, skipping null slots; 0 when no groups are loaded.
     */
    private int countRemaining() {
        int n = 0;
        if (this.groups != null) {
            for (int i = 0; i < this.groups.length; ++i) {
                final MonsterLegion monsterLegion;
                if ((monsterLegion = this.groups[i]) != null) {
                    n += monsterLegion.count;
                }
            }
        }
        return n;
    }
    
    /**
     * Failures in either block are swallowed. If the first block fails part-way, later fields such
     * as canvas or font can stay null, and the second block still runs.
     */
    public final void openBattle() {
        Session.setMode((byte)Util.random(1, 5));
        try {
            this.canvas = Dialog.create(200);
            Dispatcher.attach(this.canvas).register(this);
            this.canvas.init();
            this.canvas.layout();
            this.panel = AnimationFrame.fromResource("/common/", (short)15);
            this.font = Painter.loadFrame(2001);
            // Other dialogs are closed before the battle canvas is shown over them and locked.
            Dialog.closeAll();
            MessageBox.showOver(this.canvas, false);
            Dialog.setLocked(this.canvas, true);
        }
        catch (Exception ex) {}
        try {
            final ArmyView currentPlayer;
            if ((currentPlayer = GameState.currentPlayer) == null) {
                return;
            }
            final ArmyView npc;
            Cell cell;
            // The marker cell is the owner NPC's cell when that NPC is found, otherwise the
            // player's own. It goes through Cell.copy into a hidden ArmyView of type 3, which
            // paint draws under the selected legion.
            if ((npc = GameState.getNpcById(currentPlayer.getOwnerId())) != null) {
                cell = npc.getCell();
            }
            else {
                cell = null;
            }
            Cell shownCell = cell;
            if (cell == null) {
                shownCell = currentPlayer.getCell();
            }
            (this.infoPanel = new ArmyView((byte)3)).setType((byte)1);
            this.infoPanel.setCell(Cell.copy(shownCell, true));
            this.infoPanel.setVisible(false);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Wire format: int time offset, int team score, one byte read and ignored, byte legion count,
     * then for each legion a byte id, a byte level and a short count. Any exception, including a
     * negative count, returns false. selectedGroup is reset to -1 before the list is read.
     */
    public final boolean loadGroups(final ByteReader byteReader) {
        boolean loaded;
        try {
            this.battleEndTime = byteReader.readInt() + System.currentTimeMillis();
            this.teamScore = byteReader.readInt();
            this.selectedGroup = -1;
            byteReader.readByte();
            final byte total = byteReader.readByte();
            this.groups = new MonsterLegion[total];
            for (int i = 0; i < total; ++i) {
                final MonsterLegion[] groups = this.groups;
                final MonsterLegion legion;
                (legion = new MonsterLegion()).id = byteReader.readByte();
                legion.level = byteReader.readByte();
                legion.count = byteReader.readShort();
                // The slot is the legion's place on the screen (its groupBounds row).
                legion.slot = (byte)i;
                groups[i] = legion;
            }
            loaded = true;
        }
        catch (Exception ex) {
            loaded = false;
        }
        return loaded;
    }
    
    /**
     * n is passed on to the canvas tick.
     */
    public final void update(final int n) {
        if (this.infoPanel != null) {
            this.infoPanel.clear();
        }
        // The intro dialog shows once per battle object, guarded by flag 1.
        if (!this.hasState(1)) {
            Dialog.show("\u8fdb\u5165\u526f\u672c", "\u8bf7\u9009\u62e9\u8fdb\u653b\u602a\u7269\u519b\u56e2\uff01\n\u51fb\u8d25\u526f\u672c\u5185\u7684\u602a\u7269\u53ef\u83b7\u5f97\u8363\u8a89\u79ef\u5206\uff0c\u8363\u8a89\u79ef\u5206\u53ef\u5151\u6362\u5404\u79cd\u9053\u5177\u88c5\u5907\u3002\n\u5728\u526f\u672c\u65f6\u95f4\u7ed3\u675f\u4e4b\u524d\u6740\u6b7b\u6240\u6709\u602a\u7269\uff0c\u5373\u53ef\u83b7\u5f972\u500d\u8363\u8a89\u79ef\u5206\uff01");
            this.setState(true, 1);
        }
        // Flags 2 and 4 together trigger one step: the selected legion loses one group and is laid
        // out again, then either a message or a two-option dialog with codes 30202 and 30203
        // follows. Both flags are cleared afterwards, even when no legion matched.
        if (this.hasState(2) && this.hasState(4)) {
            final byte selectedGroup = this.selectedGroup;
            MonsterLegion monsterLegion = null;
            if (this.groups != null) {
                for (int groupIndex = 0; groupIndex < this.groups.length; ++groupIndex) {
                    final MonsterLegion candidate;
                    // Matched on slot, because selectedGroup stores slots.
                    if ((candidate = this.groups[groupIndex]) != null && candidate.slot == selectedGroup) {
                        monsterLegion = candidate;
                        break;
                    }
                }
            }
            if (monsterLegion != null) {
                // The count never drops below 0 here, and layout refreshes the row labels with the
                // new value.
                if (monsterLegion.count > 0) {
                    --monsterLegion.count;
                    this.layout();
                }
                if (monsterLegion.isDefeated()) {
                    Dialog.showMessage("\u8be5\u602a\u7269\u519b\u961f\u5df2\u7ecf\u5168\u90e8\u6d88\u706d\uff0c\u8bf7\u9009\u62e9\u653b\u6253\u5176\u5b83\u602a\u7269\u519b\u56e2\uff01");
                }
                else {
                    final String message = new StringBuffer("\u4f60\u4e0e\u602a\u7269\u519b\u56e2\u6218\u6597\u83b7\u5f97\u4e86\u80dc\u5229\uff01\u6218\u6597\u80dc\u5229\u83b7\u5f97\u7684\u79ef\u5206\u5c06\u5728\u56e2\u961f\u526f\u672c\u7ed3\u675f\u540e\u8fdb\u884c\u7ed3\u7b97\uff01\n\u6b64\u5904\u7684\u602a\u7269\u7b49\u7ea7\u4e3a").append(monsterLegion.level).append("\u7ea7").append("\n").append("\u8fd8\u5269\u4e0b").append(monsterLegion.count).append("\u7ec4\u602a\u7269").toString();
                    final Vector<String> optionLabels = new Vector<String>();
                    final Vector<Integer> optionCodes = new Vector<Integer>();
                    Util.addOption(optionLabels, "\u7ee7\u7eed\u6218\u6597", optionCodes, 30202);
                    Util.addOption(optionLabels, "\u79bb\u5f00", optionCodes, 30203);
                    final Dialog dialog;
                    // Opened over the battle canvas; if the dialog is created, its flag 16 is
                    // cleared.
                    if ((dialog = Dialog.create(message, Util.toArray(optionLabels), optionCodes, ActionHandler2.getInstance(), (byte)31, this.canvas)) != null) {
                        dialog.setState(false, 16);
                    }
                }
            }
            this.setState(false, 2);
            this.setState(false, 4);
        }
        if (this.canvas != null) {
            // When Game.targetPoint yields both coordinates (-1 means none), the tile is
            // highlighted, and the focusable widget there is focused and sent action 0.
            final int tileX = Game.getTargetX(Game.targetPoint);
            final int tileY = Game.getTargetY(Game.targetPoint);
            if (tileX != -1 && tileY != -1) {
                Painter.highlight(tileX, tileY, 1);
                final ContainerView container;
                if ((container = this.canvas.getContainer()) != null) {
                    final Widget focusable;
                    if ((focusable = container.findFocusable(tileX, tileY)) != null) {
                        this.canvas.setFocus(focusable);
                        Dialog.focus(focusable);
                        this.canvas.sendAction(0);
                    }
                }
            }
        }
        // The canvas ticks every frame, before the poll checks below can return early.
        if (this.canvas != null) {
            this.canvas.tick(n);
        }
        // Polls at most once per 5 s. It waits while replies to earlier requests are still due.
        if (Network.pending != null && !Network.pending.isEmpty()) {
            return;
        }
        if (System.currentTimeMillis() < this.endTime) {
            return;
        }
        Network.send(Network.groupPollRequest());
        this.endTime = System.currentTimeMillis() + 5000L;
    }
    
    public final void paint(final Graphics graphics) {
        if (this.canvas != null) {
            this.canvas.paint(graphics);
        }
        int groupX = 0;
        int groupY = 0;
        if (this.infoPanel != null) {
            // The marker is drawn only when there is a cell, a selected slot and bounds for that
            // slot. It sits at the middle of the slot's bottom edge: bounds {4, 100, 72, 56} give
            // the point (40, 156).
            if (this.infoPanel.getCell() != null) {
                if (this.selectedGroup >= 0) {
                    if (this.groupBounds != null) {
                        if (this.selectedGroup < this.groupBounds.length) {
                            groupX = this.groupBounds[this.selectedGroup][0];
                            groupY = this.groupBounds[this.selectedGroup][1];
                            this.infoPanel.getCell().draw(graphics, groupX + this.groupBounds[this.selectedGroup][2] / 2, groupY + this.groupBounds[this.selectedGroup][3]);
                        }
                    }
                }
            }
        }
        // Before layout runs, all three label points are 0.
        final int timeX = this.labelPositions[0][0];
        final int timeY = this.labelPositions[0][1];
        // Once the end time has passed, a fixed label replaces the countdown.
        if (System.currentTimeMillis() > this.battleEndTime) {
            Painter.drawText(graphics, 0, 16777215, "\u7ed3\u675f", timeX, timeY, 20);
        }
        else {
            Fonts.drawTime(graphics, this.battleEndTime, timeX, timeY, 20, true);
        }
        final int countX = this.labelPositions[1][0];
        final int countY = this.labelPositions[1][1];
        // The numbers are drawn with the frame font loaded in openBattle.
        Painter.drawNumber(graphics, this.font, 0, new StringBuffer().append(this.countRemaining()).append("").toString(), countX, countY, 0, 20);
        final int scoreX = this.labelPositions[2][0];
        final int scoreY = this.labelPositions[2][1];
        Painter.drawNumber(graphics, this.font, 0, new StringBuffer().append(this.teamScore).append("").toString(), scoreX, scoreY, 0, 20);
        // With nothing selected, a prompt is drawn at Game.textX, Game.textY.
        if (this.selectedGroup < 0) {
            Painter.drawText(graphics, 0, 16776960, "\u8bf7\u9009\u62e9\u653b\u6253\u602a\u7269\u519b\u56e2", Game.textX, Game.textY, 17);
        }
    }
    
    /**
     * The personal total is stat 68 plus teamScore, so 120 and 30 give 150; without a current
     * player the stat counts as 0.
     */
    public final String buildSummary() {
        final Comment currentPlayer;
        int value = 0;
        if ((currentPlayer = GameState.currentPlayer) != null) {
            value = currentPlayer.getStat(68);
        }
        return new StringBuffer("\u672c\u573a\u56e2\u961f\u526f\u672c\u8363\u8a89\u79ef\u5206\uff1a/c00FF00").append(this.teamScore).append("/p").toString() + "\n" + "\u602a\u7269\u519b\u56e2\u5269\u4f59\u603b\u6570\uff1a" + "/c00FF00" + this.countRemaining() + "/p" + "\n" + "\u4e2a\u4eba\u603b\u8363\u8a89\u79ef\u5206\uff1a" + "/c00FF00" + (value + this.teamScore) + "/p" + "\n" + "\u8363\u8a89\u79ef\u5206\u5c06\u5728\u526f\u672c\u7ed3\u675f\u540e\u7ed3\u7b97\u3002" + "\n" + "\u526f\u672c\u65f6\u95f4\u7ed3\u675f\u524d\u6740\u6b7b\u6240\u6709\u602a\u7269\u53ef\u83b7\u5f972\u500d\u79ef\u5206\uff01";
    }
    
    /**
     * Sends the legion id and waits for a reply, which is only closed. On success, the legion's
     * slot becomes the selection and flag 2 is set. A failed send or a missing reply leaves the
     * selection unchanged.
     */
    public static void selectGroupTarget(final MonsterGroupBattle monsterGroupBattle, final MonsterLegion monsterLegion) {
        if (monsterGroupBattle == null || monsterLegion == null) {
            return;
        }
        final ByteReader request;
        if (!Network.send(request = Network.buildGroupRequest(monsterLegion.id))) {
            return;
        }
        final ByteReader reader;
        if ((reader = Network.receive()) == null) {
            return;
        }
        Network.closeReader(reader);
        monsterGroupBattle.selectedGroup = monsterLegion.slot;
        monsterGroupBattle.setState(true, 2);
    }
    
    /**
     * Status 1 or 2 ends the dungeon through reset, status 0 refreshes the battle, and any other
     * status is ignored. With no open battle, the rest of a status 0 message is not read.
     */
    public static void applyUpdate(final ByteReader byteReader) {
        if (byteReader == null) {
            return;
        }
        final byte status;
        if ((status = byteReader.readByte()) == 1) {
            reset(false);
            return;
        }
        if (status == 2) {
            reset(false);
            return;
        }
        if (status == 0) {
            final MonsterGroupBattle monsterBattle;
            if ((monsterBattle = Game.monsterBattle) == null) {
                return;
            }
            // Status 0 payload: int time offset, int score, byte selected legion id, byte entry
            // count, then for each entry a byte id and a short remaining count.
            monsterBattle.battleEndTime = byteReader.readInt() + System.currentTimeMillis();
            monsterBattle.teamScore = byteReader.readInt();
            final MonsterLegion group;
            // The id is mapped to a slot; an unknown id sets the selection to -1.
            monsterBattle.selectedGroup = ((group = monsterBattle.findGroup(byteReader.readByte())) != null) ? group.slot : -1;
            final byte total = byteReader.readByte();
            for (int i = 0; i < total; ++i) {
                final byte groupId = byteReader.readByte();
                final short remaining = byteReader.readShort();
                final MonsterLegion reportedLegion;
                // Entries with unknown ids are still read, which keeps the reader aligned, but
                // they change nothing.
                if ((reportedLegion = monsterBattle.findGroup(groupId)) != null) {
                    reportedLegion.count = remaining;
                }
            }
            // The legions show their new counts; the canvas that openBattle locked keeps the input
            // until the dungeon ends (reset).
            monsterBattle.layout();
        }
    }
    
    /**
     * Unlocks the canvas and drops Game.monsterBattle, so the next start builds a fresh screen; it
     * then resets Painter and adds timed effect 13.
     */
    public static void reset(final boolean b) {
        if (Game.monsterBattle != null) {
            Dialog.setLocked(Game.monsterBattle.canvas, false);
        }
        Game.monsterBattle = null;
        Painter.reset();
        GameState.addTimedEffect(13);
    }
    
    /**
     * The dungeon's legions, sent when the team enters the dungeon: the first time the dungeon
     * screen opens and becomes Game.monsterBattle; later sends refresh the legions.
     */
    public static void start(final ByteReader byteReader) {
        MonsterGroupBattle battle = Game.monsterBattle;
        final boolean opening = battle == null;
        if (opening) {
            battle = new MonsterGroupBattle();
        }
        // If the load fails for a new battle, nothing is opened and Game.monsterBattle stays null.
        if (!battle.loadGroups(byteReader)) {
            return;
        }
        if (opening) {
            battle.openBattle();
            Game.monsterBattle = battle;
        }
        // Layout runs on every send, so new counts appear in the row labels.
        battle.layout();
    }
    
    /**
     * Where the screen shows things: the time, the groups left and the score in the top left,
     * then the legions three to a row, the rows of the screen's list over them, and its summary
     * and leave buttons at the bottom.
     */
    private void layout() {
        // The labels sit on two lines below the header: time at (4, top), remaining at (4, top +
        // line), and score at (Game.centerX, top + line).
        final int top = DrawUtil.headerHeight + 2;
        final int line = Fonts.lineHeight + 2;
        this.labelPositions[0][0] = 4;
        this.labelPositions[0][1] = top;
        this.labelPositions[1][0] = 4;
        this.labelPositions[1][1] = top + line;
        this.labelPositions[2][0] = Game.centerX;
        this.labelPositions[2][1] = top + line;
        final int n = this.groups.length;
        this.groupBounds = new int[n][4];
        // Legions sit three to a row in columns a third of the screen wide, each inset 4 on the
        // left and 8 narrower than its column, in rows 56 high with 8 between. The rows start
        // three lines below top. With screenWidth 240, slot 4 is column 1, row 1: x 84, width 72,
        // y = top + 3 * line + 64.
        final int width = Game.screenWidth / 3;
        final int height = 56;
        for (int i = 0; i < n; ++i) {
            this.groupBounds[i][0] = (i % 3) * width + 4;
            this.groupBounds[i][1] = top + line * 3 + (i / 3) * (height + 8);
            this.groupBounds[i][2] = width - 8;
            this.groupBounds[i][3] = height;
        }
        // The bounds are computed even without a canvas, so paint can still use them.
        if (this.canvas == null) {
            return;
        }
        // the legions are the rows of the screen's list, each over its place, with its level and
        // the groups left; a tap on one picks it (code 20007)
        final Vector labels = new Vector();
        final Vector values = new Vector();
        for (int i = 0; i < n; ++i) {
            // Each row label is built from the legion's level and count, and the legion itself is
            // the row's value.
            labels.addElement(this.groups[i].level + "\u7ea7\u00d7" + this.groups[i].count);
            values.addElement(this.groups[i]);
        }
        Dialog.rows(this.canvas, 20001, labels, values);
        final ChildLink list = this.canvas.findChild(20001);
        for (int i = 0; list != null && i < list.childCount(); ++i) {
            final Widget row = list.getChild(i);
            row.setCommandCode(20007);
            // Row i sits over slot i with its bottom aligned to the bottom of the slot: y = slot y
            // + 56 - (lineHeight + 4), height lineHeight + 4.
            row.setBounds(this.groupBounds[i][0], this.groupBounds[i][1] + height - Fonts.lineHeight - 4, this.groupBounds[i][2], Fonts.lineHeight + 4);
        }
        // the summary and the way out, at the bottom
        final int bottom = Game.screenHeight - DrawUtil.footerHeight - Fonts.lineHeight - 8;
        final Widget summary = this.canvas.findWidget(20002);
        final Widget leave = this.canvas.findWidget(20003);
        // The summary and leave buttons share the bottom line, split at Game.centerX, each 8
        // narrower than half the screen.
        if (summary != null && leave != null) {
            summary.setBounds(4, bottom, Game.centerX - 8, Fonts.lineHeight + 4);
            leave.setBounds(Game.centerX + 4, bottom, Game.centerX - 8, Fonts.lineHeight + 4);
        }
    }
    
    /**
     * Starts with nothing loaded; labelPositions is allocated here because layout and paint index
     * into it directly.
     */
    public MonsterGroupBattle() {
        this.groups = null;
        this.canvas = null;
        this.panel = null;
        this.font = null;
        this.infoPanel = null;
        this.groupBounds = null;
        this.labelPositions = new int[3][2];
    }
}
