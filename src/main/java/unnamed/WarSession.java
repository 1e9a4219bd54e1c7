/*
 * Runs the client side of the nation-war screen. open sends a war-state request, readFromStream
 * parses buildings, turn state and building effects from the reply, prepareBattle builds the
 * dialog and the player's army figure, and layout places the info text and the twelve building
 * rectangles. The static packet handlers then feed server updates into the instance held in
 * Game.warSession. update runs each frame to show one-shot dialogs keyed by bits in flags, route
 * taps to the dialog and send a refresh every five seconds, and paint draws the turn, countdown,
 * troops and buildings from that same state. endWar unlocks the screen and clears Game.warSession.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WarSession {

    /**
     * Earliest wall-clock time, in milliseconds, for the next refresh request; update pushes it
     * 5000 ms ahead after each send.
     */
    private long nextRefreshTime;
    /**
     * Building index (0 to 11) whose army the player joined; any other value, including the
     * initial -1, means the player is a reserve.
     */
    private byte slot = -1;
    /**
     * Bit set read and written only through setFlag and hasFlag; each flag number used in this
     * class has its own meaning, described where it is set.
     */
    private int flags;
    private byte turn;
    private byte maxTurns;
    /**
     * Phase from the server: 1 is preparation, 2 is battle, any other value is shown as an unknown
     * state.
     */
    private byte state;
    /**
     * Absolute local time when the current phase's countdown ends, computed as the arrival time
     * plus the duration the server sent.
     */
    private long battleStartTime;

    private short attackerTroops;
    private short defenderTroops;

    /**
     * Lookups go by Technology.type through getBuilding, so array order does not matter.
     * getBuilding reads this array directly, so it must be filled (readFromStream does this)
     * before any lookup.
     */
    public Technology[] buildings;
    /**
     * False means watch mode: paint shows a watch-mode label and leaveWar asks a different
     * confirmation question.
     */
    private boolean realWar;
    public Dialog gameCanvas;
    private ArmyView armyView;
    public AnimationFrame spriteSheet;
    /**
     * Top-left anchors for three text blocks: the turn and state lines, the attacker troops and
     * the defender troops. layout fills them.
     */
    public int[][] infoPositions = new int[3][2];
    /**
     * One x, y, width, height rectangle per building index 0 to 11, filled by layout and used by
     * paint, paintBuildings and the list rows.
     */
    public int[][] buildingRects = new int[12][4];

    public Vector commanders;
    public Vector logEntries;
    public Vector selectedList;
    public Vector recruits;
    public Vector reports;
    public int reserveCount;
    /**
     * Counts consecutive cmd 1 packets in handleWarPacket; any other command resets it.
     */
    private int idleCounter = 0;

    /**
     * Indices 0 to 5 are the attacking side's buildings; 6 to 11, and any other value, count as
     * not attacking.
     */
    public static boolean isAttackSide(int i) {
        if (i >= 0 && i <= 5) {
            return true;
        }
        return false;
    }

    /**
     * Exclusive-or of flag 2 and the attack side of i. For example, with flag 2 set, i = 7 is not
     * on the attack side, so the result is true; with flag 2 clear, i = 3 also gives true.
     */
    public final boolean isOpposingSide(int i) {
        boolean defenderSide = hasFlag(2);
        boolean attackSide = isAttackSide(i);
        if ((defenderSide && !attackSide) || (!defenderSide && attackSide)) {
            return true;
        }
        return false;
    }

    /**
     * Indices i and i + 6 share a name, so both sides have the same six structures. Values outside
     * 0 to 11 keep the generic default name.
     */
    public static String getBuildingName(int i, boolean withSide) {
        String name = "\u5efa\u7b51";

        switch (i) {
            case 0:
            case 6:
                name = "\u7687\u5bab"; // 皇宫
                break;

            case 1:
            case 7:
                name = "\u4E0A\u57CE\u5899"; // 上城墙
                break;

            case 2:
            case 8:
                name = "\u4E0B\u57CE\u5899"; // 下城墙
                break;

            case 3:
            case 9:
                name = "\u4E0A\u7BAD\u5854"; // 上箭塔
                break;

            case 4:
            case 10:
                name = "\u4E2D\u7BAD\u5854"; // 中箭塔
                break;

            case 5:
            case 11:
                name = "\u4E0B\u7BAD\u5854"; // 下箭塔
                break;

            default:
                break;
        }

        // The appended marker comes from isAttackSide alone, not from the player's own side.
        if (withSide) {
            name = name + (isAttackSide(i) ? "(\u653b)" : "(\u5b88)");
        }

        return name;
    }

    private void setFlag(int i, boolean flag) {
        flags = Util.setBit(flag, i, flags);
    }

    public final boolean hasFlag(int i) {
        return Util.hasBit(i, flags);
    }

    /**
     * Flag 4 arms the one-time warning that update shows when fewer than ten seconds of
     * preparation remain. The dialog is created before the army figure, so armyView may stay null
     * if anything later fails.
     */
    public final void prepareBattle() {
        setFlag(4, true);
        initResources();

        try {
            ArmyView leader = GameState.currentPlayer;
            if (leader == null) {
                return;
            }

            Cell leaderCell = leader.getCell();
            // When the leader's owner id maps to an NPC that has a cell, that NPC's cell is used
            // as the model for the figure instead of the player's own.
            ArmyView leaderNpc = GameState.getNpcById(leader.getOwnerId());
            if (leaderNpc != null && leaderNpc.getCell() != null) {
                leaderCell = leaderNpc.getCell();
            }

            armyView = new ArmyView((byte) 3);
            armyView.addSection((byte) 0);

            // Section 1 is added only when flag 2 is clear. Flag 2 is read from the stream, so
            // readFromStream must run before this method.
            if (!hasFlag(2)) {
                armyView.addSection((byte) 1);
            }

            armyView.setCell(Cell.copy(leaderCell, true));
            armyView.setLocked(false);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Wire order: a skipped boolean, realWar, maxTurns, the flag-2 boolean, the building list, the
     * turn state, then the effect entries. On any exception the method returns false and flag 1
     * stays clear.
     */
    public final boolean readFromStream(ByteReader reader) {
        try {
            reader.readBoolean();
            realWar = reader.readBoolean();
            maxTurns = reader.readByte();
            setFlag(2, reader.readBoolean());

            byte count = reader.readByte();
            buildings = new Technology[count];
            for (byte idx = 0; idx < count; idx++) {
                // Each building record is four bytes: type, level, maxLevel and grade.
                byte type = reader.readByte();
                short level = (short) reader.readByte();
                short maxLevel = (short) reader.readByte();
                byte grade = reader.readByte();

                Technology tech = new Technology(type, level, maxLevel);
                tech.grade = grade;
                buildings[idx] = tech;
            }

            // The turn state comes after the building list because it writes pending counts into
            // buildings that must already exist.
            readTurnState(reader);
            byte n = reader.readByte();

            for (int i = 0; i < n; i++) {
                byte key = reader.readByte();
                short firstEffectValue = 0;
                short secondEffectValue = 0;

                // An effect id of zero or less carries no value short. For example, the bytes key
                // 4, id 0, id 3 followed by a short assign only the second effect's value.
                short firstEffectId = (short) reader.readByte();
                if (firstEffectId > 0) {
                    firstEffectValue = reader.readShort();
                }

                short secondEffectId = (short) reader.readByte();
                if (secondEffectId > 0) {
                    secondEffectValue = reader.readShort();
                }

                Technology tech;
                // Entries whose key matches no building type are read and dropped, so the stream
                // stays aligned.
                if ((tech = getBuilding(key)) != null) {
                    tech.ownEffect1Id = firstEffectId;
                    tech.ownEffect1Value = firstEffectValue;
                    tech.ownEffect2Id = secondEffectId;
                    tech.ownEffect2Value = secondEffectValue;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        setFlag(1, true);
        return true;
    }

    /**
     * Creates dialog 130, registers this session with its dispatcher, then closes other dialogs
     * and locks input to this one. The lock call's result becomes the return value; an exception
     * gives false.
     */
    private final boolean initResources() {
        try {
            gameCanvas = Dialog.create(130);
            Dispatcher.attach(gameCanvas).register(this);
            gameCanvas.init();
            gameCanvas.layout();

            spriteSheet = AnimationFrame.fromResource("/common/", (short) 12);

            Dialog.closeAll();
            MessageBox.showOver(gameCanvas, false);
            return Dialog.setLocked(gameCanvas, true);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Shared by readFromStream and handleWarPacket. Fields in order: turn, state, duration, both
     * troop counts, slot, then a list of per-building pending counts.
     */
    private void readTurnState(ByteReader reader) {
        turn = reader.readByte();
        state = reader.readByte();

        // Flag 32 marks that a preparation phase was seen, which leads to the reserve notice at
        // the next battle phase. Flag 16 marks a battle phase, which leads to the turn report at
        // the next preparation phase.
        if (state == 1) {
            setFlag(32, true);
        } else if (state == 2) {
            setFlag(16, true);
        }

        int duration = reader.readInt();
        // Example: a duration of 30000 received at local time T gives a deadline of T + 30000;
        // paint counts down to it.
        battleStartTime = System.currentTimeMillis() + (long) duration;

        attackerTroops = reader.readShort();
        defenderTroops = reader.readShort();
        slot = reader.readByte();

        // All pending counts are zeroed first, so buildings missing from the list that follows end
        // up with no pending attacks or defends.
        if (buildings != null) {
            for (int i = 0; i < buildings.length; i++) {
                Technology tech;
                if ((tech = buildings[i]) != null) {
                    tech.pendingAttacks = 0;
                    tech.pendingDefends = 0;
                }
            }
        }

        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            byte techId = reader.readByte();
            byte attacks = reader.readByte();
            byte defends = reader.readByte();

            Technology tech;
            if ((tech = getBuilding(techId)) != null) {
                tech.pendingAttacks = attacks;
                tech.pendingDefends = defends;
            }
        }

        // Re-arms the ten-second warning so it fires again in the next preparation phase.
        if (state == 2) {
            setFlag(4, true);
        }
    }

    public final void update(int ticks) {
        if (armyView != null) {
            armyView.update();
        }

        // Example: a deadline 9500 ms away is under 10000, so the warning shows once and flag 4 is
        // cleared until the next battle packet sets it again.
        boolean notEnough = state == 1 && ((battleStartTime - System.currentTimeMillis()) < 10000L);
        if (notEnough && hasFlag(4)) {
            MessageBox.warn(ColorText.colorize("\u8ddd\u79bb\u6218\u6597\u65f6\u95f4\u4e0d\u523010\u79d2\uff0c\u8bf7\u5404\u4f4d\u73a9\u5bb6\u505a\u597d\u51c6\u5907\uff01", 65280));
            setFlag(4, false);
        }

        // Flag 8 limits the rules dialog to the first update of the session. The third condition
        // line is added only when flag 2 is clear.
        if (!hasFlag(8)) {
            String title = GameStrings.getText(15);

            boolean defenderSide = hasFlag(2);
            String text = "\u80dc\u5229\u6761\u4ef6\uff08\u8fbe\u5230\u4ee5\u4e0b\u6761\u4ef6\u4e4b\u4e00\uff09\uff1a\n" +
                    "1. 10\u56de\u5408\u5185\u653b\u9677\u5bf9\u65b9\u7687\u5bab\n";
            text += "2. 10\u56de\u5408\u5185\u8ba9\u5bf9\u65b9\u5175\u529b\u503c\u51cf\u5c11\u4e3a0\n";

            if (!defenderSide) {
                text += "3. 10\u56de\u5408\u5185\u6211\u65b9\u7687\u5bab\u4e0d\u88ab\u653b\u9677\n\n";
            }

            text += "\u4f60\u73b0\u5728\u7684\u8eab\u4efd\u662f\u9884\u5907\u519b\uff0c\u8bf7\u5148\u9009\u62e9\u53ef\u8fdb\u5165\u7684\u636e\u70b9\u3002\u53ea\u6709\u6b63\u5f0f\u52a0\u5165\u519b\u961f\u540e\uff0c\u624d\u80fd\u53c2\u4e0e\u56fd\u6218\u3002\u5c06\u519b\u6216\u5c06\u519b\u4ee5\u4e0a\u5b98\u9636\uff0c\u53ef\u901a\u8fc7\u519b\u6743\u8c03\u5ea6\u519b\u961f\u3002";

            Dialog.show(title, text, 6, true);
            setFlag(8, true);
        }

        // This fires once, on the first update in state 2 after a state 1 packet set flag 32: a
        // reserve (slot outside 0 to 11) is told it sits the battle out, a player who joined a
        // building is not.
        if (state == 2 && hasFlag(32)) {
            if (!(slot >= 0 && slot < 12)) {
                Dialog.showMessage(
                        "\u8fdb\u5165\u6218\u6597\u9636\u6bb5\uff0c\u5f88\u9057\u61be\u4f60\u8fd8\u662f\u9884\u5907\u519b\u6ca1\u6709\u53c2\u4e0e\u8fd9\u8f6e\u6218\u6597\uff0c\u53ef\u4ee5\u6253\u5f00\u519b\u6743->\u89c6\u5bdf\u6218\u51b5->\u89c2\u6218\u5217\u8868\u53c2\u770b\u4ed6\u4eba\u7684\u6218\u6597\u60c5\u51b5\uff01");
            }
            setFlag(32, false);
        }

        // The report belongs to the turn just fought, so the title uses turn - 1; for example,
        // turn 3 gives the report for turn 2. Each row pairs a building with its mirror: i on the
        // attack side and i + 6 on the defence side.
        if (state == 1 && hasFlag(16)) {
            String title = "\u7b2c" + (turn - 1) + "\u56de\u5408\u6218\u62a5";

            StringBuffer buffer = new StringBuffer();
            buffer.append("\u653b\u65b9 / \u5b88\u65b9\n");
            buffer.append("\u5175\u529b\u503c \uff1a" + attackerTroops + " / " + defenderTroops + "\n");
            buffer.append("\u7687\u5bab \uff1a" + getBuildingText(0) + " / " + getBuildingText(6) + "\n");
            buffer.append("\u4e0a\u57ce\u5899 \uff1a" + getBuildingText(1) + " / " + getBuildingText(7) + "\n");
            buffer.append("\u4e0b\u57ce\u5899 \uff1a" + getBuildingText(2) + " / " + getBuildingText(8) + "\n");
            buffer.append("\u4e0a\u7bad\u5854 \uff1a" + getBuildingText(3) + " / " + getBuildingText(9) + "\n");
            buffer.append("\u4e2d\u7bad\u5854 \uff1a" + getBuildingText(4) + " / " + getBuildingText(10) + "\n");
            buffer.append("\u4e0b\u7bad\u5854 \uff1a" + getBuildingText(5) + " / " + getBuildingText(11) + "\n");

            Dialog.show(title, buffer.toString(), 6, true);
            setFlag(16, false);
        }

        // A pending tap point of -1, -1 means no tap. Otherwise the focusable widget at that point
        // is focused and sent action 0, which works like pressing it.
        if (gameCanvas != null) {
            int row = Game.getTargetX(Game.targetPoint);
            int col = Game.getTargetY(Game.targetPoint);

            if (row != -1 && col != -1) {
                Painter.highlight(row, col, 1);
                ContainerView container;
                if ((container = gameCanvas.getContainer()) != null) {
                    Widget widget;
                    if ((widget = container.findFocusable(row, col)) != null) {
                        gameCanvas.setFocus(widget);
                        Dialog.focus(widget);
                        gameCanvas.sendAction(0);
                    }
                }
            }
        }

        if (gameCanvas != null) {
            gameCanvas.tick(ticks);
        }

        // No refresh is sent while an earlier request is still busy; the 5000 ms timer restarts
        // only after a refresh is actually sent.
        if (Network.pendingRequest != null && Network.pendingRequest.isBusy()) {
            return;
        }

        if (System.currentTimeMillis() < nextRefreshTime) {
            return;
        }

        Network.send(Network.buildRefresh());
        nextRefreshTime = System.currentTimeMillis() + 5000L;
    }

    public final void paint(Graphics graphics) {
        if (gameCanvas != null) {
            gameCanvas.paint(graphics);
        }

        // The figure stands at the bottom centre of its building. For example, a rectangle 2, 40,
        // 36, 50 gives x = 2 + 18 = 20 and y = 90. Reserves are drawn at building 0 when flag 2 is
        // set, or at building 6 otherwise.
        if (armyView != null && armyView.getCell() != null) {
            byte iSlot;
            if (this.slot >= 0 && this.slot < 12) {
                iSlot = this.slot;
            } else {
                iSlot = hasFlag(2) ? (byte) 0 : (byte) 6;
            }

            int x = buildingRects[iSlot][0] + (buildingRects[iSlot][2] / 2);
            int y = buildingRects[iSlot][1] + buildingRects[iSlot][3];
            armyView.getCell().draw(graphics, x, y);
        }

        int iSlot = 0;
        int iDir = 0;
        int x = infoPositions[iSlot][0];
        int y = infoPositions[iSlot][1];

        Painter.drawText(graphics, 0, 16777215, "\u56de\u5408\u6570:" + turn + "/" + maxTurns, x, y, 20);
        y += Fonts.lineHeight + 1;

        String stateText = "\u672a\u77e5";
        if (state == 1) {
            stateText = "\u51c6\u5907";
        } else if (state == 2) {
            stateText = "\u6218\u6597";
        }

        String label = stateText + ":";
        Painter.drawText(graphics, 0, 16777215, label, x, y, 20);
        // The countdown starts five pixels after the measured width of the state label, so it
        // never overlaps labels of different lengths.
        int x2 = x + Fonts.defaultFont.stringWidth(label) + 5;

        // Once the deadline has passed, a fixed waiting text replaces the countdown until a new
        // turn state moves the deadline.
        if (System.currentTimeMillis() > battleStartTime) {
            Painter.drawText(graphics, 0, 16777215, "\u65f6\u95f4\u5230\u8bf7\u7b49\u5f85", x2, y, 20);
        } else {
            Fonts.drawTime(graphics, battleStartTime, x2, y, 20, true);
        }

        iSlot = 1;
        iDir = 0;
        x = infoPositions[iSlot][0];
        y = infoPositions[iSlot][1];

        Painter.drawText(graphics, 0, 0x00FFFFFF, new StringBuffer().append(attackerTroops).append("").toString(), x, y, 20);

        iSlot = 2;
        iDir = 0;
        x = infoPositions[iSlot][0];
        y = infoPositions[iSlot][1];

        Painter.drawText(graphics, 0, 0x00FFFFFF, new StringBuffer().append(defenderTroops).append("").toString(), x, y, 20);

        paintBuildings(graphics);

        if (!realWar) {
            Painter.drawText(graphics, 0, 0x00FFFF00, "\u89c2\u770b\u6a21\u5f0f\u4e2d", Game.textX, Game.textY, 17);
        }
    }

    /**
     * Draws two overlays per building from the sprite sheet: frame 6 icons for pending attacks and
     * a vertical level gauge made of frames 8 and 7. Buildings with a null entry or a type outside
     * 0 to 11 are skipped.
     */
    private void paintBuildings(Graphics graphics) {
        if (buildings == null || spriteSheet == null) {
            return;
        }

        for (int i = 0; i < buildings.length; i++) {
            Technology tech;
            byte type;
            if ((tech = buildings[i]) == null || (type = tech.type) < 0 || type >= buildingRects.length) {
                continue;
            }

            if (tech.pendingAttacks > 0) {
                int x = buildingRects[type][0] + 5;
                // The icons start two thirds of the way down the rectangle, less 10. Example:
                // height 60 gives (60 / 3) << 1 = 40, so they start 30 pixels below the top.
                int y = buildingRects[type][1] + ((buildingRects[type][3] / 3) << 1) - 10;
                int px = x;
                int py = y;
                int frameW = spriteSheet.getFrameWidth(6);
                int frameH = spriteSheet.getFrameHeight(6);

                // four icons per row, then wrap to the next row
                for (int k = 0; k < tech.pendingAttacks; k++) {
                    spriteSheet.drawAligned(graphics, 6, px, py, 0, 20);
                    px += frameW - 2;
                    // The row breaks only once, after the fourth icon; icons overlap by two pixels
                    // each way.
                    if (k == 3) {
                        py += frameH - 2;
                        px = x;
                    }
                }
            }

            // The gauge is drawn only when the level is above zero. Its white inner frame and
            // black outer frame are sized by maxLevel frames, not by the current level.
            if (tech.level > 0) {
                int x = buildingRects[type][0] + buildingRects[type][2] - 15;
                int y = buildingRects[type][1] + 5;
                int px = x;
                int py = y;
                int frameW = spriteSheet.getFrameWidth(7);
                int frameH = spriteSheet.getFrameHeight(7);

                graphics.setColor(0x00FFFFFF);
                graphics.drawRect(px - 1, py - 1, frameW + 1, frameH * tech.maxLevel + 1);
                graphics.setColor(0);
                graphics.drawRect(px - 2, py - 2, frameW + 3, frameH * tech.maxLevel + 3);

                // Empty cells (frame 8) are drawn first, so the filled cells (frame 7) sit at the
                // bottom. Example: maxLevel 5 and level 2 draw three empty cells above two filled
                // ones.
                for (int k = 0; k < tech.maxLevel - tech.level; k++) {
                    spriteSheet.drawAligned(graphics, 8, px, py, 0, 20);
                    py += frameH;
                }

                for (int k = 0; k < tech.level; k++) {
                    spriteSheet.drawAligned(graphics, 7, px, py, 0, 20);
                    py += frameH;
                }
            }
        }
    }

    /**
     * Only sends the request; the reply is not read here, unlike in open.
     */
    public static void requestWarState(boolean flag) {
        ByteReader reply;
        if (!Network.send(reply = Network.buildWarState(flag))) {
            return;
        }
    }

    /**
     * A negative command carries only an error message. Any other command needs an active session,
     * otherwise the packet is ignored.
     */
    public static void handleWarPacket(ByteReader reader) {
        if (reader == null) {
            return;
        }

        byte cmd;
        if ((cmd = reader.readByte()) < 0) {
            Dialog.showMessage(reader.readString());
            return;
        }

        WarSession war;
        if ((war = Game.warSession) == null) {
            return;
        }

        if (cmd == 1) {
            // Example: four cmd 1 packets in a row take the counter from 0 to 4; the fourth sends
            // the idle request and resets the counter.
            war.idleCounter++;
            if (war.idleCounter > 3) {
                war.idleCounter = 0;
                ByteReader reply;
                Network.send(reply = Network.buildIdle());
            }
            return;
        }

        war.idleCounter = 0;

        // Command 2 ends the war without the end message. Every other non-negative command carries
        // a full turn state.
        if (cmd == 2) {
            endWar(false);
            return;
        }

        war.readTurnState(reader);
    }

    /**
     * Commands 1 and 2 both end the war with the end message when Game.mode is 31. Command 0
     * carries building levels and player stats; other values are ignored.
     */
    public static void handleSideUpdate(ByteReader reader) {
        byte cmd = reader.readByte();

        if (cmd == 1) {
            endWar(true);
            return;
        }

        if (cmd == 2) {
            endWar(true);
            return;
        }

        if (cmd == 0) {
            WarSession war;
            if ((war = Game.warSession) == null) {
                return;
            }

            byte count = reader.readByte();
            for (int i = 0; i < count; i++) {
                byte key = reader.readByte();
                // Each level entry is a key byte and a value byte; keys that match no building are
                // read and skipped.
                byte value = (byte) (reader.readByte() & 0xFFFF);

                Technology tech;
                if ((tech = war.getBuilding(key)) != null) {
                    tech.level = value;
                }
            }

            int timeLeft = reader.readInt();
            // The points arrive as an int and are cut to a short when stored.
            short points = (short) reader.readInt();

            Comment player;
            if ((player = GameState.currentPlayer) != null) {
                player.value = timeLeft;
                player.statPoints = points;
            }

            int petExp;
            // A negative pet experience value means no pet fields follow, so the pet points int is
            // read only in the other branch.
            if ((petExp = reader.readInt()) >= 0) {
                int petPoints = reader.readInt();
                Comment pet;
                if (player != null && (pet = (Pet) player.getPet()) != null) {
                    pet.value = petExp;
                    pet.statPoints = (short) petPoints;
                }
            }

            // the phase's dialogs close, its reports and recruits are asked for again, and the war
            // screen is on show again, taking the input (a battle on show keeps it until its end,
            // Game.switchScene 20)
            war.clearLists();
            Dialog.closeAll();
            Dialog.setLocked(war.gameCanvas, Game.battleBoard == null);
        }
    }

    /**
     * Returns the page of commanders together with the server's overall total, or null if the send
     * or receive fails. war.commanders is replaced only once a reply has arrived.
     */
    public static Object[] requestCommanders(WarSession war, int sortType, int searchType, int page) {
        ByteReader request;
        if (!Network.send(request = Network.buildCommanders(sortType, searchType, page))) {
            return null;
        }

        ByteReader reply;
        if ((reply = Network.receive()) == null) {
            return null;
        }

        short total = reply.readShort();
        byte count = reply.readByte();
        war.commanders = new Vector();

        for (int i = 0; i < count; i++) {
            war.commanders.addElement(PhotoPage.parse(reply));
        }

        return new Object[] { war.commanders, new Integer(total) };
    }

    /**
     * index is the building (0 to 11) to join. The local slot changes only after the send
     * succeeds, and dialog action 121 is raised before the confirmation text.
     */
    public static void joinArmy(Dialog dialog, WarSession war, int index) {
        ByteReader request;
        if (!Network.send(request = Network.buildJoinArmy(index, GameState.getPlayerId()))) {
            return;
        }

        if (dialog != null) {
            dialog.sendAction(121);
        }

        if (war != null) {
            war.slot = (byte) index;
        }

        String sideName = "\u9a7b\u5b88";
        if (war != null) {
            // Without a session, the default side name is used in the message.
            sideName = war.getSideName(index);
        }

        Dialog.showMessage(
                "\u4f60\u5df2\u6210\u529f\u52a0\u5165" +
                        sideName +
                        getBuildingName(index, false) +
                        "\u7684\u519b\u961f\uff0c" +
                        "\u8bf7\u8010\u5fc3\u7b49\u5019\u6240\u6709\u519b\u961f\u51c6\u5907\u5b8c\u6210\uff0c\u56fd\u6218\u5373\u5c06\u5f00\u59cb\uff01"
        );
    }

    /**
     * Asks for confirmation first; a result of 20 from the confirm dialog cancels. Leaving is sent
     * as a join request with index -2, after which the session ends without the end message.
     */
    public static void leaveWar(WarSession war) {
        if (war == null) {
            return;
        }

        String text = war.realWar ? "\u60a8\u786e\u5b9a\u8981\u79bb\u5f00\u56fd\u6218\u6218\u573a\u5417\uff1f" : "\u60a8\u786e\u5b9a\u8981\u79bb\u5f00\u89c2\u770b\u6a21\u5f0f\u5417\uff1f";

        byte selectedType;
        if ((selectedType = Dialog.confirm("\u79bb\u5f00\u6218\u573a", text, 3)) == 20) {
            return;
        }

        ByteReader request;
        if (!Network.send(request = Network.buildJoinArmy(-2, GameState.getPlayerId()))) {
            return;
        }

        endWar(false);
    }

    /**
     * Only ranks 1 to 4 (see isOfficer) may place someone. The page is marked with flag 1 and its
     * pageNo is set to the building index only after the send succeeds.
     */
    public static void insertIntoArmy(Dialog dialog, int index, PhotoPage page) {
        if (page == null) {
            return;
        }

        if (!isOfficer(GameState.currentPlayer)) {
            Dialog.showMessage("\u53ea\u6709\u5c06\u519b\u6216\u5c06\u519b\u4ee5\u4e0a\u9636\u5c42\u624d\u80fd\u64cd\u4f5c\u519b\u961f");
            return;
        }

        ByteReader request;
        if (!Network.send(request = Network.buildJoinArmy(index, page.getFirstUserId()))) {
            return;
        }

        page.setFlags(1, true);
        page.pageNo = (byte) index;

        if (dialog != null) {
            dialog.sendAction(122);
        }

        Dialog.showMessage("\u6210\u529f\u63d2\u5165\u519b\u961f");
    }

    /**
     * Flag 2048 is set before the request, so the list counts as loaded even if the send or
     * receive fails; clearLists is the only place that clears it. In that case recruits stays an
     * empty vector.
     */
    public static void loadRecruits(WarSession war) {
        if (war == null) {
            return;
        }

        if (war.hasFlag(2048)) {
            return;
        }

        war.setFlag(2048, true);
        war.recruits = new Vector();

        ByteReader request;
        if (!Network.send(request = Network.buildRecruitList())) {
            return;
        }

        ByteReader reply;
        if ((reply = Network.receive()) == null) {
            return;
        }

        byte count = reply.readByte();
        for (int i = 0; i < count; i++) {
            byte kind;
            // Entries with a kind of zero or less are a single byte with no further fields, and
            // they are not added to the list.
            if ((kind = reply.readByte()) > 0) {
                byte pageNo = reply.readByte();
                int ownerId = reply.readInt();
                String ownerName = reply.readString();

                PhotoPage page = new PhotoPage();
                page.kind = kind;
                page.pageNo = pageNo;
                page.owner = new ArmyView(ownerId, ownerName);
                war.recruits.addElement(page);
            }
        }
    }

    /**
     * Guarded by flag 4096 in the same way as loadRecruits. reports is replaced only after a reply
     * arrives, so on failure it keeps its previous value.
     */
    public static void loadReports(WarSession war) {
        if (war == null) {
            return;
        }

        if (war.hasFlag(4096)) {
            return;
        }

        war.setFlag(4096, true);

        ByteReader request;
        if (!Network.send(request = Network.buildReportList(-1))) {
            return;
        }

        ByteReader reply;
        if ((reply = Network.receive()) == null) {
            return;
        }

        war.reports = new Vector();
        byte count = reply.readByte();

        // The list is flat: each turn adds a header line followed by its lineCount text lines. For
        // example, two turns with 2 and 1 lines give 5 entries.
        for (int i = 0; i < count; i++) {
            byte turnNo = reply.readByte();
            byte lineCount = reply.readByte();

            war.reports.addElement("\u7b2c" + turnNo + "\u56de\u5408\uff1a");

            for (int j = 0; j < lineCount; j++) {
                war.reports.addElement(reply.readString());
            }
        }
    }

    /**
     * The war's log (日志): what the war did, its joins, battles and building levels, asked for
     * each time the log is opened; logEntries keeps its old lines when the request fails.
     */
    public static void loadLog(WarSession war) {
        if (war == null) {
            return;
        }

        if (!Network.send(Network.buildWarLog())) {
            return;
        }

        ByteReader reply;
        if ((reply = Network.receive()) == null) {
            return;
        }

        war.logEntries = new Vector();
        byte count = reply.readByte();
        for (int i = 0; i < count; i++) {
            war.logEntries.addElement(reply.readString());
        }
    }

    public final boolean isPreparing() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    /** The war under way, in either of its phases: preparation (state 1) or battle (state 2). */
    public final boolean isOpen() {
        return state == 1 || state == 2;
    }

    /**
     * Drops the cached recruit and report lists and clears their guard flags, so the next
     * loadRecruits or loadReports call asks the server again.
     */
    public final void clearLists() {
        recruits = null;
        setFlag(2048, false);
        reports = null;
        setFlag(4096, false);
    }

    /**
     * Returns false when no building has type i. Palaces and walls additionally need one of the
     * listed buildings in front of them to report isDestroyed(). Example: canBuild(1) is true once
     * building 3 or 4 is destroyed. Other indices need only the building to exist.
     */
    public final boolean canBuild(int i) {
        Technology tech;
        if ((tech = getBuilding(i)) == null) {
            return false;
        }

        switch (i) {
            case 0:
                return anyBuildingPresent(new int[] { 1, 2 });

            case 1:
                return anyBuildingPresent(new int[] { 3, 4 });

            case 2:
                return anyBuildingPresent(new int[] { 5, 4 });

            case 6:
                return anyBuildingPresent(new int[] { 7, 8 });

            case 7:
                return anyBuildingPresent(new int[] { 9, 10 });

            case 8:
                return anyBuildingPresent(new int[] { 11, 10 });

            default:
                return true;
        }
    }

    /**
     * Returns true when at least one listed id has a building whose isDestroyed() is true; ids
     * with no building do not count.
     */
    private boolean anyBuildingPresent(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Technology tech;
            if ((tech = getBuilding(ids[i])) != null && tech.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search over buildings by type, returning the first match, or null when none matches.
     */
    public final Technology getBuilding(int i) {
        for (int buildingIndex = 0; buildingIndex < buildings.length; buildingIndex++) {
            Technology tech;
            if ((tech = buildings[buildingIndex]) != null && tech.type == i) {
                return tech;
            }
        }
        return null;
    }

    public final String getSideName(int i) {
        if (isOpposingSide(i)) {
            return "\u8fdb\u653b"; // 进攻
        }
        return "\u9a7b\u5b88"; // 驻守
    }

    /**
     * Gives "0" for a building type the session does not have.
     */
    private String getBuildingText(int i) {
        Technology tech;
        if ((tech = getBuilding(i)) != null) {
            return tech.getLevelLabel();
        }
        return "0";
    }

    /**
     * Clears Game.warSession and resets the painter. The timed effect 13 is skipped only when flag
     * is true and Game.mode is 31; in that case the end message shows instead.
     */
    private static void endWar(boolean flag) {
        if (Game.warSession != null) {
            // the war screen lets the input go
            Dialog.setLocked(Game.warSession.gameCanvas, false);
        }
        Game.warSession = null;
        Painter.reset();

        if (flag && Game.mode == 31) {
            MessageBox.showText("\u56fd\u6218\u5df2\u7ecf\u7ed3\u675f\uff01"); // 国战已经结束！
            return;
        }

        GameState.addTimedEffect(13);
    }

    /**
     * Enters the nation war (real) or watches it: the war's state comes back in the reply
     * (readFromStream), and the war screen becomes Game.warSession.
     */
    public static void open(boolean real) {
        // The order matters: prepareBattle needs flag 2 from readFromStream, and layout needs the
        // gameCanvas that prepareBattle creates. Game.warSession is set only after all three steps
        // have run.
        if (!Network.send(Network.buildWarState(real))) {
            return;
        }
        ByteReader reply = Network.receive();
        if (reply == null) {
            return;
        }
        WarSession war = new WarSession();
        if (!war.readFromStream(reply)) {
            return;
        }
        war.prepareBattle();
        war.layout();
        Game.warSession = war;
    }

    /**
     * Where the screen shows things: the turn and state lines in the top left, the troops of
     * both sides below them, and the buildings in six columns, the attackers' (0 to 5) on the
     * left and the defenders' (6 to 11) mirrored on the right: palace at the edge, walls above
     * and below it, towers in front.
     */
    private void layout() {
        // Example: a screen width of 240 gives columns 40 wide. Building 2 is in column 1, so x =
        // 42; its mirror, building 8, is in column 5 - 1 = 4, so x = 162. Both are in row 2.
        int top = DrawUtil.headerHeight + 2;
        int line = Fonts.lineHeight + 1;
        infoPositions[0][0] = 4;
        infoPositions[0][1] = top;
        infoPositions[1][0] = 4;
        infoPositions[1][1] = top + line * 2;
        infoPositions[2][0] = Game.centerX + 4;
        infoPositions[2][1] = top + line * 2;
        int areaTop = top + line * 3 + 4;
        int width = Game.screenWidth / 6;
        int height = (Game.screenHeight - DrawUtil.footerHeight - 4 - areaTop) / 3;
        // column and row of buildings 0 to 5
        int[] cols = { 0, 1, 1, 2, 2, 2 };
        int[] rows = { 1, 0, 2, 0, 1, 2 };
        for (int i = 0; i < 12; i++) {
            int col = i < 6 ? cols[i] : 5 - cols[i - 6];
            int row = rows[i % 6];
            buildingRects[i][0] = col * width + 2;
            buildingRects[i][1] = areaTop + row * height + 2;
            buildingRects[i][2] = width - 4;
            buildingRects[i][3] = height - 4;
        }
        // the rows of the screen's list lie over the buildings: a tap on building i picks row i,
        // whose code (i + 1) handleBuildingCommand takes
        ChildLink list = gameCanvas == null ? null : gameCanvas.findChild(13001);
        // Stops at twelve rows or at the list's own row count, whichever is smaller.
        for (int i = 0; list != null && i < 12 && i < list.childCount(); i++) {
            Widget row = list.getChild(i);
            row.setCommandCode(i + 1);
            row.setBounds(buildingRects[i][0], buildingRects[i][1], buildingRects[i][2], buildingRects[i][3]);
        }
    }

    /**
     * True only for a non-null player whose rank is 1 to 4 inclusive.
     */
    public static boolean isOfficer(Comment player) {
        int rank;
        if (player != null && (rank = player.getRank()) >= 1 && rank <= 4) {
            return true;
        }
        return false;
    }
}
