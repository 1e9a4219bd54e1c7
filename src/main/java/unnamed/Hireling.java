/*
 * Represents a hireable soldier unit and talks to the server to list, inspect, hire, add and
 * remove such units. Each network method sends one request with Network.send, reads one reply with
 * Network.receive and parses it in a fixed field order, so reads must stay in step with the server
 * layout. Flag 16 marks a unit whose details and attached companion have already been read;
 * refreshHireling sets it and hire, changeHireling and refreshHireling check it to skip or request
 * the detail block. expireTime holds either a raw duration or an absolute millisecond deadline,
 * depending on which parser filled it.
 */
package unnamed;

import java.util.Vector;

/**
 * 佣兵数据模型
 * 可雇佣的兵单位
 */
public final class Hireling extends Item2 {

    /** 兵种id */
    public short typeId;

    /** 等级 */
    public byte grade;

    /** 过期时间 */
    public long expireTime;

    public Hireling nextHireling;

    /**
     * Kind 5 tags every instance as a hireling for code in the base class that switches on kind.
     */
    public Hireling() {
        setKind((byte) 5);
    }

    /**
     * 从网络数据解析佣兵
     * @param reader 数据流
     * @param detailed 是否包含价格信息
     * @return 新建的佣兵对象
     */
    private static Hireling readHireling(ByteReader reader, boolean detailed) {
        // Two wire layouts share this parser: the shop list (detailed) carries three prices after
        // the type id and a short duration at the end, while the roster layout has no prices and
        // ends with an int of remaining milliseconds.
        Hireling hireling = new Hireling();
        hireling.typeId = reader.readShort();
        if (detailed) {
            hireling.goldCost = reader.readInt();
            hireling.silverCost = reader.readInt();
            hireling.copperCost = reader.readInt();
        }
        hireling.quality = reader.readByte();
        hireling.tier = reader.readByte();
        hireling.skill = reader.readInt();
        hireling.rank = reader.readInt();
        hireling.cost = reader.readInt();
        hireling.grade = reader.readByte();
        ((ArmyView) hireling).name = reader.readString();
        hireling.count = reader.readByte();
        if (detailed) {
            // In the detailed layout the stored value is a duration, not a deadline, which is why
            // getRemainingTimeText(true) formats it directly.
            hireling.expireTime = reader.readShort();
        } else {
            // 服务器给出剩余毫秒数
            int remaining = reader.readInt();
            // This turns the relative time into an absolute deadline; for example 120000 ms
            // remaining becomes now plus 120000, which later shows as 2 minutes.
            hireling.expireTime = System.currentTimeMillis() + (long) remaining;
        }
        ((ArmyView) hireling).cell = hireling.getCell(false);
        return hireling;
    }

    /**
     * 更新给定的佣兵数据
     * @param reader 数据流
     * @param target 要更新的目标佣兵
     * @return 更新后的佣兵(更新失败返回null)
     */
    public static Hireling readUpdate(ByteReader reader, Hireling target) {
        // A negative first int signals that no update is available, and then none of the remaining
        // fields are read from the stream.
        int levelOrFlag = reader.readInt();
        if (levelOrFlag < 0) {
            return null;
        }
        target.level = (short) levelOrFlag;
        target.skill = reader.readInt();
        target.rank = reader.readInt();
        target.cost = reader.readInt();
        return target;
    }

    /**
     * 从数据流读取佣兵详细信息
     * @param target 目标对象
     * @param reader 数据流
     * @return 更新后的佣兵(失败返回null)
     */
    public static Hireling readDetail(Hireling target, ByteReader reader) {
        // Base item fields are read first by Item2.readInto; a null there stops parsing so the
        // later reads do not start at the wrong offset.
        if (target == null) {
            return null;
        }
        if (Item2.readInto(target, reader) == null) {
            return null;
        }
        ((ArmyView) target).desc = reader.readString();
        target.tier = reader.readByte();
        target.grade = reader.readByte();
        target.dur = reader.readInt();
        target.id2 = reader.readShort();
        target.rank = reader.readInt();
        target.cost = reader.readInt();
        boolean hasBundle = reader.readBoolean();
        // The bundle block is optional: when present it is an affix count byte, that many affixes,
        // then the bundle itself, which receives the affix list.
        if (hasBundle) {
            byte affixCount = reader.readByte();
            Vector affixVec = new Vector();
            for (int i = 0; i < affixCount; i++) {
                Affix affix = Affix.read(reader);
                affixVec.addElement(affix);
            }
            ((Item2) target).bundle = Bundle.read(reader, affixVec);
        }
        return target;
    }

    /**
     * 获取佣兵剩余有效时间文本
     * @param forPurchase true=直接按存储的值格式化，false=按当前时间计算剩余分钟
     * @return 格式化的时间文本
     */
    public final String getRemainingTimeText(boolean forPurchase) {
        // A negative expiry is shown as zero minutes rather than a negative duration.
        if (expireTime < 0L) {
            return "0分钟";
        }
        if (forPurchase) {
            // 存储的值直接作为时长格式化
            return Fonts.formatDuration((int) expireTime, true);
        }
        // 按当前时间计算剩余分钟数
        int freshLeftTime = (int) ((expireTime - System.currentTimeMillis()) / 60000L);
        return Fonts.formatDuration(freshLeftTime, true);
    }

    /**
     * 从服务器请求佣兵列表
     * @param tabId 分页标签ID
     * @param pageIndex 页索引
     * @return {佣兵列表, 总页数} 或null
     */
    public static Object[] fetchHirelings(int tabId, int pageIndex) {
        ByteReader request = Network.hirelingsRequest(GameState.pendingCommand, (byte) tabId, (short) pageIndex);
        if (!Network.send(request)) {
            return null;
        }
        ByteReader response = Network.receive();
        if (response == null) {
            return null;
        }
        Vector hirelingPage = new Vector();
        // The count byte is sent only when there is at least one page, so with zero pages the
        // result is an empty list.
        short totalPages = response.readShort();
        if (totalPages > 0) {
            byte count = response.readByte();
            for (int i = 0; i < count; i++) {
                hirelingPage.addElement(readHireling(response, true));
            }
        }
        // The caller receives the list at index 0 and the page total as an Integer at index 1.
        return new Object[]{hirelingPage, new Integer(totalPages)};
    }

    /**
     * 刷新佣兵详细信息
     * @param hireling 目标佣兵
     * @param tabId 分页标签ID
     * @param needDetail true=按id查询, false=按标签查询并先检查本地是否已有
     * @return true=更新成功
     */
    public static boolean refreshHireling(Hireling hireling, int tabId, boolean needDetail) {
        if (hireling == null) {
            return false;
        }
        // 已经本地佣兵中存在, 不需要从服务器请求了
        if (!needDetail) {
            // For a tab query, a unit the current player already owns with the same type id counts
            // as refreshed without a request.
            ArmyView localOwner = GameState.currentPlayer;
            if (localOwner != null && localOwner.find(hireling.typeId) != null) {
                return true;
            }
        }
        // 拿过详情返回
        if (hireling.hasFlag(16)) {
            return true;
        }

        ByteReader request = null;
        if (needDetail) {
            request = Network.hirelingByIdRequest(hireling.typeId);
        } else {
            request = Network.hirelingRequest(tabId, hireling.typeId);
        }
        if (!Network.send(request)) {
            return false;
        }
        ByteReader response = Network.receive();
        if (response == null) {
            return false;
        }
        // 按id查询时响应中无此字段
        if (!needDetail) {
            // The tab reply starts with the type id and remaining milliseconds; the by-id reply
            // starts directly with the detail block.
            hireling.typeId = response.readShort();
            int lastTime = response.readInt();
            hireling.expireTime = System.currentTimeMillis() + (long) lastTime;
        }
        ArmyView target = readDetail(hireling, response);
        if (target == null) {
            return false;
        }
        ArmyView hero;
        // A second detail block for a companion unit follows the main one; if it parses, its cell
        // is filled in when missing.
        if ((hero = readDetail(new Hireling(), response)) != null) {
            if (hero.cell == null) {
                hero.cell = hero.getCell(false);
            }
        }
        // attach is called even when the companion failed to parse, in which case null is passed.
        target.attach(hero);
        // Flag 16 is set last, only after both blocks were read, so a failed read leaves the unit
        // eligible for another refresh.
        target.setFlag(true, 16);
        return true;
    }

    /**
     * 雇佣佣兵
     * @param hireling 目标佣兵
     * @param dialog 当前界面(价格变动时刷新)
     * @return true=成功
     */
    public static boolean hire(Hireling hireling, Dialog dialog) {
        if (hireling == null) {
            return false;
        }
        int gp = hireling.goldCost;
        int sp = hireling.silverCost;
        int cp = hireling.copperCost;
        // 有花费时显示确认窗
        if (gp > 0 || sp > 0 || cp > 0) {
            // Each currency line is included only when its cost is positive, so a unit costing
            // only copper shows just the copper line; a dialog result of 20 aborts the hire.
            byte result = Dialog.confirm("雇佣佣兵", "雇佣"
                    + ((ArmyView) hireling).name + "佣兵需要花费" + "\n"
                    + ColorText.colorize(gp > 0 ? "黄金" + gp + "\n" : "", 16776960)
                    + ColorText.colorize(sp > 0 ? "金叶" + sp + "\n" : "", 10144511)
                    + ColorText.colorize(cp > 0 ? "铜币" + cp + "\n" : "", 12867346)
                    + "是否确定？", 3);
            if (result == 20) {
                return false;
            }
        }
        // The local currency check happens before any request, so a hire the player cannot afford
        // sends nothing.
        if (!ArmyView.hasCurrency(gp, sp, cp, false)) {
            return false;
        }
        // 已取得详情时不再读取详情
        boolean tabFirst = hireling.hasFlag(16);
        // 请求服务器
        ByteReader request = Network.requestHire(GameState.pendingCommand, hireling, !tabFirst);
        if (!Network.send(request)) {
            return false;
        }
        // 接收响应
        ByteReader response = Network.receive();
        if (response == null) {
            return false;
        }
        // Status meanings: negative carries an error text, 1 means prices changed and the list is
        // refreshed through action 0x6B so the player can look again, 0 means success, and
        // anything else fails silently.
        byte status = response.readByte();
        if (status < 0) {
            String msg = response.readString();
            Dialog.showMessage(msg);
            return false;
        }
        if (status == 1) {
            if (dialog != null) {
                if (dialog.getScrollBar() != null) {
                    dialog.getScrollBar().updateLayout();
                }
                dialog.sendAction(0x6B);
            }
            Dialog.showMessage("该国家管理员已经调整了税率导致价钱波动,请您重新过目!");
            return false;
        }
        if (status != 0) {
            return false;
        }

        hireling.typeId = response.readShort();
        int time = response.readInt();
        hireling.expireTime = System.currentTimeMillis() + (long) time;
        byte usage = response.readByte();
        // Three ints follow for the currency update, read in gold, silver, copper order as
        // argument evaluation is left to right.
        ArmyView.appendCurrency(response.readInt(), response.readInt(), response.readInt(), null);
        ArmyView player = GameState.currentPlayer;
        if (player == null) {
            return false;
        }
        // Only usage 2 adds the unit to the player; the detail blocks are read from the reply only
        // when they were requested.
        if (usage == 2) {
            if (!tabFirst) {
                readDetail(hireling, response);
                hireling.attach((ArmyView) readDetail(new Hireling(), response));
                // read as refreshHireling reads it: the shop's 详细 shows its time as the deadline it now is
                hireling.setFlag(true, 16);
            }
            player.addHireling(hireling);
        }
        Dialog.showMessage("雇佣成功");
        return true;
    }

    /**
     * 请求佣兵列表, 并在前面加入给定对象已有的成员
     * @param comment 提供已有成员的对象
     * @return 列表向量(包含Hireling)
     */
    public static Vector fetchUsers(Comment comment) {
        if (comment == null) {
            return null;
        }
        ByteReader request = Network.fetchRoster();
        if (!Network.send(request)) {
            return null;
        }
        ByteReader response = Network.receive();
        if (response == null) {
            return null;
        }
        Vector result = new Vector();
        // Members already held by the given object come first, skipping null slots, followed by
        // the units parsed from the reply.
        ArmyView[] allies = comment.members;
        if (allies != null && allies.length > 0) {
            for (int i = 0; i < allies.length; i++) {
                if (allies[i] != null) {
                    result.addElement(allies[i]);
                }
            }
        }
        byte entryCount = response.readByte();
        for (int i = 0; i < entryCount; i++) {
            // Roster entries use the non-detailed layout, so their expiry becomes an absolute
            // deadline.
            Hireling hireling = readHireling(response, false);
            result.addElement(hireling);
        }
        return result;
    }

    /**
     * 加入或移除佣兵
     * @param hireling 目标对象
     * @param action 2=加入, 其他=移除
     * @return true=成功
     */
    public static boolean changeHireling(Hireling hireling, byte action) {
        if (hireling == null) {
            return false;
        }
        // 尚未取得详情
        boolean tabFirst = !hireling.hasFlag(16);
        ByteReader request = Network.requestChange(hireling.typeId, tabFirst, action);
        if (!Network.send(request)) {
            return false;
        }
        ByteReader response = Network.receive();
        if (response == null) {
            return false;
        }
        ArmyView player = GameState.currentPlayer;
        if (player == null) {
            return false;
        }

        // Action 2 adds the unit, first reading the detail and companion blocks the server sends
        // when they were missing; any other action removes it and reads nothing more.
        if (action == 2) {
            if (tabFirst) {
                readDetail(hireling, response);
                hireling.attach((ArmyView) readDetail(new Hireling(), response));
            }
            player.addHireling(hireling);
        } else {
            player.removeHireling(hireling);
        }
        return true;
    }

    /**
     * 复制佣兵
     * @return 副本
     */
    public final Item2 copy() {
        // Base fields are copied by copyFields, then the hireling fields; nextHireling stays null
        // in the copy.
        Hireling hireling = new Hireling();
        super.copyFields(hireling);

        hireling.typeId = typeId;
        hireling.grade = grade;
        hireling.dur = dur;
        hireling.id2 = id2;
        hireling.expireTime = expireTime;
        hireling.tier = tier;
        ((ArmyView) hireling).desc = ((ArmyView) this).desc;
        return hireling;
    }
}
