/*
 * Fetches one page of user entries from the server and stores each as a RosterEntry with an id,
 * status, name and optional title.
 */
package unnamed;

import java.util.Vector;

/**
 * 列表项
 * 从服务器请求数据后存储
 */
public final class RosterEntry {

    /** 状态标记 */
    public byte status;

    /** 用户ID */
    public int id;

    /** 用户名 */
    public String name = "";

    /** 称号(状态为1时才有) */
    public String title = "";

    /**
     * 请求列表
     * @param page 页码
     * @return {列表向量, 总页数, 文本} 或null
     */
    public static Object[] fetchRoster(int page) {
        // The request carries only the page number as an int.
        ByteReader request = new ByteReader(Network.OP_HELP_PAGE);
        request.writeInt(page);
        if (!Network.send(request)) {
            return null;
        }
        ByteReader response = Network.receive();
        if (response == null) {
            return null;
        }
        // Reply order is page total, header text, entry count, then the entries, and must be read
        // in that order.
        int totalPages = response.readInt();
        String headerText = response.readString();
        byte entryCount = response.readByte();
        Vector results = new Vector();
        for (int i = 0; i < entryCount; i++) {
            RosterEntry entry = new RosterEntry();
            entry.id = response.readInt();
            entry.status = response.readByte();
            entry.name = response.readString();
            // Only status 1 entries carry a title; others keep the empty default.
            if (entry.status == 1) {
                entry.title = response.readString();
            }
            results.addElement(entry);
        }
        // Callers get the entries, the page total as an Integer, and the header text.
        return new Object[]{results, new Integer(totalPages), headerText};
    }
}
