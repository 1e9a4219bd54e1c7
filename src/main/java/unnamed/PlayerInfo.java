/*
 * Holds the client-side record of another player and turns server packets into such records, menus
 * and display text. The static readers (readPlayerInfo, readActor, fetchPlayerList,
 * fetchPlayerPage, loadPlayerDetail, loadPlayerExtra) each send a request through Network where
 * needed, then read the reply field by field in the exact wire order, so any change to one side
 * must match the other. Bit 0 of the flags marks online status for getDisplayName, and bit 128
 * marks extra details as loaded; close clears bit 128 so loadPlayerExtra fetches again.
 * buildMenuItems builds index-aligned label and action-code vectors per menu mode, and getMenuKind
 * picks that mode from the open dialog.
 */
package unnamed;

import java.util.Vector;

public final class PlayerInfo extends Comment {

    /**
     * Set from the reply in fetchPlayerList when its presence byte is true, and for each full
     * entry in fetchPlayerPage.
     */
    public String title;
    /**
     * An absolute time in milliseconds once readPlayerInfo converts it; zero or a past value makes
     * getRemainingText return an empty string.
     */
    public long expireTime;
    /**
     * updateModeBits reads values 0 to 2 from this, and getDisplayName reads 3 and 4;
     * fetchPlayerList fills it from the list header only for list types 3 and 4, and leaves it 0
     * otherwise.
     */
    public byte relation; // 与玩家的关系
    /**
     * Written only through setModes; updateModeBits derives its own values from relation and does
     * not read these fields.
     */
    private byte modeKind;
    private byte modeFlag;
    /**
     * Filled by loadPlayerExtra with a formatted date and cleared by close.
     */
    public Object extraInfo;

    public short cityId;

    public String note;
    public String remark;

    /** A stored login: the server and the account slot of the role. */
    public int serverId;
    public int accountIndex;

    public int getServerId() {
        return serverId;
    }

    /** The class of the role, whose creation panel shows it. */
    public int roleId() {
        return job;
    }

    /**
     * Closes a player's details: what was loaded for them is dropped, so the next view asks the
     * server again.
     */
    public static void close(PlayerInfo info) {
        if (info == null) {
            return;
        }
        // Clearing bit 128 is what makes loadPlayerExtra skip its early return and query the
        // server again.
        info.setFlag(false, 128);
        info.skills = null;
        info.header = null;
        info.extraInfo = null;
    }

    /** Raises a skill of the player one level, when the server agrees. */
    public static boolean upgrade(Comment player, Equipment skill, Dialog dialog) {
        if (player == null || skill == null || !skill.isUpgradable()) {
            return false;
        }
        // The level changes locally only after the request is sent; a failed send leaves the skill
        // and ratings untouched.
        if (!Network.send(Network.itemRequest((byte) 21, (byte) 8, skill, (short) -1))) {
            return false;
        }
        // The level is raised before recomputeRatings so the new ratings and the refreshed skill
        // list both reflect it.
        skill.level++;
        player.recomputeRatings();
        Dialog.refreshSkills(dialog);
        return true;
    }

    /** The details of an item another player holds, as that player would use it. */
    public static void useOnPlayer(Comment player, Equipment item, Dialog dialog) {
        if (item == null) {
            return;
        }
        // The dialog argument is not used; only the item's name and description are shown.
        Dialog.show(item.displayName(true), item.getDescription(player, -1, true));
    }

    public void setModes(int kind, int flag) {
        modeKind = (byte) kind;
        modeFlag = (byte) flag;
    }

    public byte getModeKind() {
        return modeKind;
    }

    public byte getModeFlag() {
        return modeFlag;
    }

    /**
     * Returns null for a null reader; otherwise every field is read unconditionally, so the reply
     * must carry each of them in this order.
     */
    public static PlayerInfo readPlayerInfo(ByteReader reader) {
        if (reader == null)
            return null;
        PlayerInfo info = new PlayerInfo();
        info.id = reader.readInt();
        info.name = reader.readString();
        info.level = reader.readByte();
        // These two setters both write the shared flags word as well as the superclass state, so
        // the packet's C bits land in bits 3 to 6 and its A bit in bit 0.
        info.setFlagBitsC(reader.readByte());
        info.setFlagBitA(reader.readByte());
        info.rank = reader.readByte();
        info.score = reader.readInt();
        info.cityId = reader.readShort();

        if (!reader.readBoolean())
            info.expireTime = reader.readInt();
        else
            info.setFlag(true, 1 << 0);
        // the expiry is the minutes left to a role marked for deletion (state 4), as toggleRoleDeletion keeps it
        if (info.expireTime > 0) {
            info.setState(4);
            // Minutes become an absolute deadline: 90 minutes left gives now plus 5,400,000 ms.
            // The product is computed as a long because expireTime is a long.
            info.expireTime = System.currentTimeMillis() + info.expireTime * 60000;
        }

        return info;
    }

    public static Comment readActor(ByteReader reader) {
        if (reader == null)
            return null;
        // The id is read before the kind byte is known, so for an unknown kind the reader is left
        // just after the kind byte.
        int id = reader.readInt();
        byte kind = reader.readByte();
        Comment n = null;
        switch (kind) {
        default:
            break;
        case 5:
            n = new Hireling();
            ((Hireling) n).code = reader.readShort();
            break;
        case 3:
            n = new Comment();
            break;
        }
        // another kind is no unit this reader knows: none is read (the caller places none)
        if (n == null)
            return null;
        n.id = id;
        n.flags = reader.readInt();
        n.kind = reader.readInt();
        n.subKind = reader.readInt();
        n.name = reader.readString();
        n.level = reader.readByte();
        n.stateCode = reader.readByte();
        // the state of a player in a battle that can be watched (51 or 52) is its type
        n.setType(n.stateCode);
        n.gold = reader.readInt();
        n.power = reader.readInt();
        // The cell is computed after the kind, flags and state are read, since getCell works from
        // the object's own fields.
        n.cell = n.getCell(false);
        return n;
    }

    /**
     * Rounds up, so any part of a minute counts as a full one: 61,000 ms left gives 1 minute plus
     * a 1,000 ms remainder, so 2 minutes.
     */
    public String getRemainingText() {
        long now = System.currentTimeMillis();
        long left = expireTime - now;

        if (left <= 0) {
            return "";
        }
        // round up to whole minutes
        int min = (int) (left / 60000);
        if (left % 60000 > 0)
            min += 1;
        return Fonts.formatDuration(min, true);
    }

    public void setRelation(byte value) {
        relation = value;
    }

    public void setFlagBitA(byte bit0) {
        super.setFlagBitA(bit0);
        // Keeps all bits but bit 0, then puts the low bit of the argument there; for example,
        // flags 6 with bit0 1 gives 7.
        flags = flags & 0xfffffffe | bit0 & 0x01;
    }

    public void setFlagBitsB(byte bits) {
        super.setFlagBitsB(bits);
        // The mask 0xfffffff9 clears bits 1 and 2, and the two low bits of the argument move into
        // them; bits 3 gives 6.
        flags = flags & 0xfffffff9 | (bits & 0x03) << 1;
    }

    public void setFlagBitsC(byte bits) {
        super.setFlagBitsC(bits);
        // The mask 0xffffff87 clears bits 3 to 6, and the low four bits move there; bits 5 gives 5
        // << 3 = 40.
        flags = flags & 0xffffff87 | (bits & 0x0f) << 3;
    }

    public void setLevelByExp(int exp) {
        // The level group and experience are turned into a value for the C bits through
        // LevelTable.
        setFlagBitsC(LevelTable.levelOf(levelGroup, exp));
    }

    /**
     * Rebuilds the whole flags word from the A, B and C parts, so every other bit is replaced by
     * what mergeFlags returns and the mode fields.
     */
    public void updateModeBits() {
        int mode = 0;

        mode |= getFlagA() & 0x01;
        mode |= (getFlagB() & 0x03) << 1;
        mode |= (getFlagC() & 0x0f) << 3;
        mode = ArmyView.mergeFlags(mode);

        // These locals shadow the fields of the same names, so setModes has no effect here and
        // only relation decides the values.
        byte modeKind = 1;
        byte modeFlag = 1;

        // Any relation other than 0, 1 or 2 keeps the defaults of 1 and 1.
        switch (relation) {
        case 0:
            modeKind = 1;
            modeFlag = 1;
            break;
        case 1:
            modeKind = 2;
            modeFlag = 1;
            break;
        case 2:
            modeKind = 3;
            modeFlag = 2;
            break;
        }

        // modeKind fills bits 7 to 10 and modeFlag bits 13 to 16. For relation 2 this adds 3 << 7
        // = 384 and 2 << 13 = 16384 to the merged bits.
        mode |= (modeKind & 0x0f) << 7;
        mode |= (modeFlag & 0x0f) << 13;

        flags = mode;
    }

    public static Vector buildMenu(ArmyView actor, int menuKind) {
        // With build set, no dialog is shown; only the action codes come back.
        return buildMenuItems(null, actor, menuKind, true, null);
    }

    public static void showMenu(Dialog dialog, ArmyView actor, int flags) {
        buildMenuItems(dialog, actor, flags, false, null);
    }

    public static void showMenu(Dialog dialog, ArmyView actor, int flags,
            String name) {
        // This overload always builds the mode 1 menu and passes the name on; its flags argument
        // is not read.
        buildMenuItems(dialog, actor, 1, false, name);
    }

    /**
     * keys holds labels and actionCodes their action codes at matching indexes, and the menu shows them in
     * the order added. The result is null for a missing actor, an actor with flag 64, or no
     * current player.
     */
    private static Vector buildMenuItems(Dialog dialog, ArmyView actor,
            int mode, boolean build, String name) {
        if (actor == null)
            return null;
        if (actor.hasFlag(64))
            return null;
        ArmyView owner = GameState.currentPlayer;
        if (owner == null)
            return null;

        // The dispatcher and its chat line exist only when a dialog is given; mode 1 reads
        // chatLine for its chat-related options.
        Dispatcher player = null;
        ChatMessage chatLine = null;
        if (dialog != null)
            player = dialog.getDispatcher();
        if (player != null)
            chatLine = player.getChat();
        boolean playerStall = actor.isStalling();
        boolean isNpcFighter = actor.type == 51 || actor.type == 52;

        Vector keys = new Vector();
        Vector actionCodes = new Vector();
        boolean isPlayer = false;
        // An actor counts as a player only when it is not the current player and its id is at
        // least 10; for example, id 7 gets neither private chat nor profile.
        if (actor.id != GameState.getPlayerId())
            isPlayer = (actor.id >= 10);
        if (isPlayer) {
            addOption(keys, "私聊", actionCodes, 11000);
            addOption(keys, "查看资料", actionCodes, 11010);
        }
        // Modes not listed here, such as 6 and 11, give only the two player options above, or
        // nothing at all.
        switch (mode) {
        case 0:
            if (isNpcFighter == true) {
                addOption(keys, "观战", actionCodes, 11280);
            }
            // A stalling actor gets the view-stall option in place of the team and duel options
            // below.
            if (playerStall) {
                addOption(keys, "查看摆摊", actionCodes, 11007);
            }
            if (playerStall == false) {
                if (owner.isBusy() == false && actor.hasTeam() == false
                        && owner.isTeamMember(actor.id) == false) {
                    addOption(keys, "邀请组队", actionCodes, 11008);
                }
                if (owner.hasTeam() == false) {
                    addOption(keys, "申请入队", actionCodes, 11009);
                }
                if (ArmyView.isHostile(owner, actor) == false
                        && actor.isBusy() == false) {
                    addOption(keys, "决斗", actionCodes, 11003);
                }
            }
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOptionGroup(keys, actionCodes, 4, actor);
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOptionGroup(keys, actionCodes, 3, actor);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOptionGroup(keys, actionCodes, 0, actor);
            break;
        case 1:
            if (chatLine != null) {
                if (chatLine.hasItems())
                    addOption(keys, "查看物品", actionCodes, 11250);
                if (chatLine.hasQuests())
                    addOption(keys, "查看任务", actionCodes, 11251);
                if (chatLine.hasCountry())
                    addOption(keys, "查看国家", actionCodes, 11286);
                // Bits 32 and 1 of the chat line's mask each unlock one option.
                if (Util.hasBit(32, chatLine.mask))
                    addOption(keys, "绑定手机", actionCodes, 11258);
                if (Util.hasBit(1, chatLine.mask))
                    addOption(keys, "查看照片", actionCodes, 11038);
            }
            if (isPlayer) {
                addOption(keys, "加为好友", actionCodes, 11001);
                addOption(keys, "屏蔽", actionCodes, 11002);
                addOption(keys, "发送邮件", actionCodes, 11246);
                if (chatLine != null) {
                    // The team invite and join options appear only for chat channels 2 and 5.
                    if (chatLine.channel == 2 || chatLine.channel == 5) {
                        addOption(keys, "邀请组队", actionCodes, 11008);
                        addOption(keys, "申请入队", actionCodes, 11009);
                    }
                }
                addOption(keys, "参观城市", actionCodes, 11005);
                addOptionGroup(keys, actionCodes, 1, actor);
            }
            if (chatLine != null) {
                // Channel 6 gets no same-channel chat option; every other channel does.
                if (chatLine.channel != 6)
                    addOption(keys, "同频道聊天", actionCodes, 11241);
            }
            addOption(keys, "频道设置", actionCodes, 11242);
            break;
        case 2:
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOption(keys, "删除好友", actionCodes, 11011);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOption(keys, "传送", actionCodes, 11248);
            addOptionGroup(keys, actionCodes, 4, actor);
            addOption(keys, "邀请组队", actionCodes, 11008);
            addOption(keys, "申请入队", actionCodes, 11009);
            addOptionGroup(keys, actionCodes, 3, actor);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 3:
            addOption(keys, "取消屏蔽", actionCodes, 11011);
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 4:
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOptionGroup(keys, actionCodes, 4, actor);
            addOptionGroup(keys, actionCodes, 3, actor);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 5:
            // country management needs a higher position than the target's
            if (owner.rank > 0 && owner.rank < actor.rank) {
                // The rank checks narrow as rank rises. For example, an owner of rank 2 over a
                // target of rank 5 gets kick and appoint; rank 4 gets kick only; only rank 1 also
                // gets transfer.
                if (owner.rank >= 1 && owner.rank <= 4) {
                    addOption(keys, "踢出国家", actionCodes, 11018);
                }
                if (owner.rank >= 1 && owner.rank < 4) {
                    addOption(keys, "任免职位", actionCodes, 11161);
                }
                if (owner.rank == 1) {
                    addOption(keys, "转让国王", actionCodes, 11162);
                }
            }
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 7:
            addOption(keys, "发送邮件", actionCodes, 11006);
            break;
        case 8:
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 9:
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOption(keys, "传送", actionCodes, 11248);
            addOption(keys, "解除师徒", actionCodes, 11253);
            addOptionGroup(keys, actionCodes, 3, actor);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 10:
            addOption(keys, "踢出军队", actionCodes, 30104);
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOption(keys, "参观城市", actionCodes, 11005);
            addOptionGroup(keys, actionCodes, 1, actor);
            addOption(keys, "查看照片", actionCodes, 11038);
            break;
        case 12:
            addOption(keys, "发送邮件", actionCodes, 11006);
            break;
        case 13:
            addOption(keys, "查看照片", actionCodes, 11038);
            addOption(keys, "加为好友", actionCodes, 11001);
            addOption(keys, "发送邮件", actionCodes, 11006);
            addOption(keys, "屏蔽", actionCodes, 11002);
            addOption(keys, "参观城市", actionCodes, 11005);
            break;
        default:
            break;
        }

        // Only the show path passes the labels on; both paths return the action codes, which line
        // up with the labels by index.
        if (build == false && dialog != null) {
            Dialog.showMenu(Util.toArray(keys), actionCodes, dialog, actor, name);
        }
        return actionCodes;
    }

    /**
     * Kinds 0 and 2 test flags on the given actor, while kinds 3 and 4 test the current player;
     * kind 1 adds nothing.
     */
    private static void addOptionGroup(Vector keys, Vector actionCodes, int kind,
            ArmyView owner) {
        if (owner == null)
            return;
        Comment main = GameState.currentPlayer;
        switch (kind) {
        case 0:
            if (owner.hasFlag(32768)) {
                addOption(keys, "查看照片", actionCodes, 11038);
                return;
            }
            break;
        case 1:
            return;
        case 2:
            if (owner.hasFlag(131072)) {
                addOption(keys, "参观城市", actionCodes, 11005);
                return;
            }
            break;
        case 3:
            if (main != null) {
                // The invite option needs at least one vassal and a rank from 1 to 4.
                if (main.vassalCount > 0 && main.rank >= 1 && main.rank <= 4) {
                    addOption(keys, "邀请入国", actionCodes, 11004);
                    return;
                }
            }
            break;
        case 4:
            if (main != null) {
                // The 拜师 option needs a hireStatus other than 1 and a level of 40 or less.
                if (main.hireStatus != 1 && main.level <= 40) {
                    addOption(keys, "拜师", actionCodes, 11252);
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Each call appends to both vectors, so a label and its code always share one index.
     */
    private static void addOption(Vector keys, String label, Vector actionCodes,
            int menuKey) {
        keys.addElement(label);
        actionCodes.addElement(new Integer(menuKey));
    }

    /**
     * Returns -1 for no dialog and 0 for any dialog kind not listed, which gives the mode 0 menu.
     */
    public static int getMenuKind(Dialog dialog) {
        if (dialog == null)
            return -1;
        int action = dialog.kind();
        int kind = 0;
        switch (action) {
        default:
            break;
        case 60:
            // For dialog kind 60, the text of child 240 is matched against four game strings to
            // pick modes 2, 3, 4 or 9; no match leaves mode 0.
            ChildLink param = dialog.findChild(240);
            if (param != null) {
                String hit = ((TextLabel) param.value).getText();
                if (hit.equals(GameStrings.getText(126)))
                    kind = 2;
                else if (hit.equals(GameStrings.getText(131)))
                    kind = 3;
                else if (hit.equals(GameStrings.getText(145)))
                    kind = 4;
                else if (hit.equals(GameStrings.getText(150)))
                    kind = 9;
            }
            break;
        case 64:
            kind = 1;
            break;
        case 73:
            kind = 0;
            break;
        case 93:
            kind = 7;
            break;
        }
        return kind;
    }

    /**
     * extraInfo must be an Integer, or the cast fails; the flag argument is not read.
     */
    public static boolean handleMenuResult(byte type, byte flag,
            Object extraInfo) {
        ByteReader pkt = Network.buildQuery(type, ((Integer) extraInfo)
                .intValue());
        // A failed send shows nothing and returns false; type 0 and type 1 get their own success
        // captions, and other types get a generic one.
        if (Network.send(pkt)) {
            String caption = "操作成功!";
            if (type == 0)
                caption = "成功加为好友";
            else if (type == 1)
                caption = "成功屏蔽玩家";
            Dialog.showMessage(caption);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the send fails or no reply arrives; otherwise it returns a two-element
     * array of the PlayerInfo vector and the entry total.
     */
    public static Object[] fetchPlayerList(int type, int page, int count) {
        ByteReader request = Network.buildPageRequest((byte) type,
                (byte) page, (short) count);
        if (Network.send(request) == false)
            return null;
        ByteReader pkt = Network.receive();
        if (pkt == null)
            return null;

        Vector list = new Vector();

        short entries = pkt.readShort();
        // A total of zero or less skips the rest of the reply and yields an empty list with that
        // total.
        if (entries > 0) {
            byte pageCount = pkt.readByte();
            byte userType = 0;
            // The relation byte is present only for list types 3 and 4, and it is stored into each
            // entry so getDisplayName can tag teacher or apprentice.
            if (type == 3 || type == 4)
                userType = pkt.readByte();
            // The loop runs over the count byte in the reply, not over the total short.
            for (int i = 0; i < pageCount; i++) {
                PlayerInfo pi = new PlayerInfo();

                pi.id = pkt.readInt();
                pi.name = pkt.readString();
                pi.level = pkt.readByte();

                boolean hasExtra = pkt.readBoolean();
                if (hasExtra) {
                    // Setting bit 1 here is what getDisplayName later shows as online.
                    pi.setFlag(true, 1);
                    pi.title = pkt.readString();
                } else {
                    pi.setFlag(false, 1);
                }
                pi.relation = userType;

                list.addElement(pi);
            }
        }
        return new Object[] { list, new Integer(entries) };
    }

    /**
     * pi must not be null. The method returns true only when the target is online and the full
     * record was read.
     */
    public static boolean loadPlayerDetail(ArmyView actor, PlayerInfo pi) {
        if (actor == null)
            return false;

        ByteReader pkt = Network.buildDetailRequest(actor.id);
        if (Network.send(pkt) == false)
            return false;
        pkt = Network.receive();
        if (pkt == null)
            return false;

        boolean online = pkt.readBoolean();
        if (online) {
            pi.setFlag(true, 1);
            pi.id = pkt.readInt();
            pi.name = pkt.readString();
            pi.level = pkt.readByte();
            pi.setFlagBitsC(pkt.readByte());
            pi.flags = pkt.readInt();
            pi.kind = pkt.readInt();
            pi.subKind = pkt.readInt();
            pi.desc = pkt.readString();
            pi.note = pkt.readString();
            pi.hp = pkt.readInt();
            pi.mp = pkt.readInt();
            pi.value = pkt.readInt();
            pi.intro = pkt.readString();

            // readExtra must run here, between the intro string and the skill count, to keep the
            // stream in step.
            pi.readExtra(pkt);

            pi.cell = pi.getCell(false);
            int count = pkt.readByte();
            if (count > 0) {
                // The skill list is created only when the count is positive, so a player with no
                // skills keeps skills as it was.
                pi.skills = new SkillList(pi);
            }

            for (int i = 0; i < count; i++) {
                Equipment e = Equipment.read(pkt);
                pi.skills.add(e);
            }
            // These four values are not in the reply and are copied from the actor that opened the
            // detail.
            pi.tag = actor.tag;
            pi.type = actor.type;
            pi.mode = actor.mode;
            pi.region = actor.region;

            GameState.cachePlayer(pi.getCacheKey());
            return true;
        } else { // offline
            // Offline clears the online bit and shows a message, so the caller gets false without
            // any fields changed.
            pi.setFlag(false, 1);
            Dialog.showMessage("对方不在线不能查看信息!");
        }

        return false;
    }

    public static Object[] fetchPlayerPage(Dispatcher dialog, int type, int p, int c) {
        ByteReader pkt = Network.buildSearchRequest(type, p, c);
        if (Network.send(pkt) == false)
            return null;
        pkt = Network.receive();
        if (pkt == null)
            return null;

        short totalCount = 0;
        short pageCount = 0;
        short pageIndex = 0;
        // The header layout depends on type. Type 1 sends the total (also the page count) and then
        // the page index; type 2 sends the page count and then the page index (also the total).
        // Any other type reads no header and leaves all three at zero.
        if (type == 1) {
            totalCount = pageCount = pkt.readShort();
            pageIndex = pkt.readShort();
        } else if (type == 2) {
            pageCount = pkt.readShort();
            totalCount = pageIndex = pkt.readShort();
        }
        short infoCount = pkt.readShort();

        // The dialog must not be null, since the paging state is written onto it before the
        // entries are read.
        dialog.listTotal = pageCount;
        dialog.listPage = pageIndex;

        Vector pageEntries = new Vector();
        for (int i = 0; i < infoCount; i++) {
            PlayerInfo pi = new PlayerInfo();
            boolean hasInfo = true;
            // Only type 1 entries carry a presence byte; for type 2 every entry is full.
            if (type == 1)
                hasInfo = pkt.readBoolean();
            if (hasInfo) {
                pi.partnerId = pkt.readShort();
                pi.id = pkt.readShort();
                pi.name = pkt.readString();
                pi.title = pkt.readString();
            } else {
                // An entry without info carries only the partner id, and its other fields keep
                // their defaults.
                pi.partnerId = pkt.readShort();
            }
            pageEntries.addElement(pi);
        }
        return new Object[] { pageEntries, new Integer(totalCount) };
    }

    public static boolean loadPlayerExtra(PlayerInfo pi) {
        if (pi == null)
            return false;
        // A record without a positive id is never queried.
        if (pi.hasPosition() == false)
            return false;
        if (pi.hasFlag(128))
            return true; // already loaded

        // The id is narrowed to a short for the request, so only ids in the short range go out
        // unchanged.
        ByteReader pkt = Network.buildExtraRequest((short) pi.id);
        if (Network.send(pkt) == false)
            return false;
        pkt = Network.receive();
        if (pkt == null)
            return false;

        pi.header = pkt.readString();
        pi.tag = pkt.readString();
        pi.extraInfo = Fonts.formatDate(pkt.readLong(),null);
        // Bit 128 is set last, after all three fields are read, so a missing reply leaves the
        // record marked as not loaded.
        pi.setFlag(true, 128);
        return true;
    }

    public boolean hasPosition() {
        if (id > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the name, the level in brackets and optional tags. For example, name A, level 30,
     * online and relation 3 gives A(30级 在线 师父).
     */
    public String getDisplayName() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        String level = "(" + this.level + "级";
        buffer.append(level);
        if (this.hasFlag(1 << 0)) {
            String line = " 在线";
            buffer.append(line);
        }
        if (GameState.currentPlayer != null
                && ((Comment) GameState.currentPlayer).partnerId == id) {
            String consort = " 伴侣";
            buffer.append(consort);
        }
        if (relation == 3) {
            String teacher = " 师父";
            buffer.append(teacher);
        } else if (relation == 4) {
            String apprentices = " 徒弟";
            buffer.append(apprentices);
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Reuses the host's pet when it has one, or creates a new one.
     */
    public static void bindPet(Comment hostActor, Equipment bindActor, Dialog d) {
        Pet pet = (Pet) hostActor.getPet();
        if (pet == null) {
            pet = new Pet(hostActor);
        }
        // The record is set before the load attempt so that tryLoadWith can see it.
        pet.dataRecord = bindActor;

        // A failed load returns early, so the pet is neither attached nor shown.
        if (Pet.tryLoadWith(pet, 4, new Object[] { new Integer(
                hostActor.id) }) == false)
            return;
        hostActor.attach(pet);
        Dialog.showPet(pet, d, (byte) 1);
    }

}
