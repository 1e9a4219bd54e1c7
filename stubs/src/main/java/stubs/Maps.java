package stubs;

import java.io.*;
import java.util.*;

/** The stand-in's maps, as the map block MapData.read reads (layout in MapData's class comment). */
final class Maps {

    /**
     * One map object as Item.read reads it: kind 0 an NPC (its service code opens a shop, a repair, ...),
     * 1 a monster spawn (its groups), 8 an area (a way to another map, a quest of its own).
     */
    // an area's model is the map it leads to: the client jumps there, and lands beside the way back (arrival)
    static final class Spot {
        final int id, kind, x, y, model, code; final String name, greeting; int[] groups = {}; int width = 1, height = 1; int quest;
        Spot(int id, String name, int kind, int x, int y, int model, int code, String greeting) {
            this.id = id; this.name = name; this.kind = kind; this.x = x; this.y = y; this.model = model; this.code = code; this.greeting = greeting;
        }
        Spot groups(int... g) { groups = g; return this; }
        Spot area(int w, int h, int quest) { width = w; height = h; this.quest = quest; return this; }
        Spot quest(int q) { quest = q; return this; }
    }

    static final class Map {
        final int id; final String name; final int columns, rows, startX, startY;
        final byte[][] tiles, blocked;
        final List<Spot> spots = new ArrayList<Spot>();
        byte[] block;

        Map(int id, String name, int columns, int rows, int startX, int startY) {
            this.id = id; this.name = name; this.columns = columns; this.rows = rows; this.startX = startX; this.startY = startY;
            tiles = new byte[rows][columns];
            blocked = new byte[rows][columns];
        }

        boolean walkable(int x, int y) {
            return x >= 0 && y >= 0 && x < columns && y < rows && blocked[y][x] == 0;
        }
    }

    /** Tile indexes into the tile set: grass, road, water, tree (image 1, 48x48, four 24x24 tiles). */
    static final int GRASS = 0, ROAD = 1, WATER = 2, TREE = 3;

    private static final Map[] MAPS = { build(1, "新手村", 20, 16, 2), build(2, "城外荒野", 24, 18, 5) };

    static Map get(int id) {
        for (Map m : MAPS) if (m.id == id) return m;
        return null;
    }

    private static Map build(int id, String name, int columns, int rows, int trees) {
        Map m = new Map(id, name, columns, rows, columns / 2, rows / 2);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < columns; x++) {
                int t = GRASS;
                if (x == 0 || y == 0 || x == columns - 1 || y == rows - 1) t = WATER;
                else if (x == columns / 2 || y == rows / 2) t = ROAD;
                else if ((x * 7 + y * 3) % (11 + trees) == 0) t = TREE;
                m.tiles[y][x] = (byte) t;
                m.blocked[y][x] = (byte) (t == WATER || t == TREE ? 1 : 0);
            }
        if (id == 1) {
            m.spots.add(new Spot(1, "村长", 0, 4, 4, 101, 10007, "欢迎来到新手村！").quest(1));
            m.spots.add(new Spot(2, "杂货商", 0, 14, 4, 102, 1, "要买点什么？"));
            m.spots.add(new Spot(3, "铁匠", 0, 4, 11, 103, 10001, "修理装备找我。"));
            m.spots.add(new Spot(4, "工匠", 0, 14, 11, 104, 1001, "合成装备。"));
            m.spots.add(new Spot(5, "荣誉官", 0, 7, 3, 105, 2001, "用荣誉积分兑换。"));
            m.spots.add(new Spot(7, "武师", 0, 9, 11, 106, 3001, "来学几招吧。"));                                           // a skill shop
            m.spots.add(new Spot(20, "国战使者", 0, 12, 6, 107, 10011, "国战正在进行！"));                                       // the nation war
            m.spots.add(new Spot(9, "月老", 0, 2, 6, 108, 10017, "有情人终成眷属。"));                                       // marriage
            m.spots.add(new Spot(16, "判官", 0, 17, 2, 111, 10018, "缘尽于此？"));                                           // divorce
            m.spots.add(new Spot(30, "红娘", 0, 9, 13, 108, 10019, "想知道伴侣的消息吗？"));                                   // partner info
            m.spots.add(new Spot(10, "国务官", 0, 17, 13, 109, 10005, "国家大事找我。"));                                     // army and country commands
            m.spots.add(new Spot(15, "建国使", 0, 6, 13, 110, 10002, "要建立自己的国家吗？"));                                 // create a country
            m.spots.add(new Spot(35, "宠物商", 0, 15, 13, 102, 2, "宠物口粮，应有尽有。"));                                 // shop 2: pet food
            m.spots.add(new Spot(40, "外交官", 0, 15, 7, 112, 10012, "天下列国，尽在此处。"));                                 // the country list
            m.spots.add(new Spot(41, "礼部官", 0, 18, 4, 113, 10016, "看看谁想加入本国。"));                                 // the applications to the player's country
            m.spots.add(new Spot(42, "兵部官", 0, 12, 10, 114, 10003, "本国的兵马。"));                                       // the player's country, its troops
            m.spots.add(new Spot(8, "猎户", 0, 9, 4, 112, 0, "城外的狼越来越多了。").quest(4));                                 // a quest taken here, handed in from the quest list; 8: the guide ends here
            m.spots.add(new Spot(22, "野狼", 1, 2, 2, 4001, 0, "").groups(1).quest(4));                                     // the hunter's wolves: its quest makes it the guide's first battle (16384)
            m.spots.add(new Spot(21, "驿卒", 0, 12, 4, 113, 11230, "走不动了？我送你回原位。"));                                // 11230: the map reloaded at the player's place
            m.spots.add(new Spot(6, "城外", 8, columns - 2, rows / 2, 2, 0, "").area(1, 1, 2));                                   // 城外: the way to map 2 (an area's model: the map it leads to)
        } else {
            m.spots.add(new Spot(11, "野狼群", 1, 6, 5, 4001, 0, "").groups(1));
            m.spots.add(new Spot(12, "山贼", 1, 16, 12, 4002, 0, "").groups(2));
            m.spots.add(new Spot(13, "副本入口", 1, 20, 4, 4003, 0, "").groups(99));                                // 副本入口: the team dungeon
            m.spots.add(new Spot(14, "新手村", 8, 1, rows / 2, 1, 0, "").area(1, 1, 3));                                    // back to map 1
        }
        m.block = encode(m);
        return m;
    }

    /** Where a jump from map from lands on m: beside m's area that leads back, or m's start. */
    static int[] arrival(Map m, int from) {
        for (Spot o : m.spots)
            if (o.kind == 8 && o.model == from)
                for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } })
                    if (m.walkable(o.x + d[0], o.y + d[1])) return new int[] { o.x + d[0], o.y + d[1] };
        return new int[] { m.startX, m.startY };
    }

    private static byte[] encode(Map m) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(buf);
            d.writeInt(m.id);
            d.writeUTF(m.name);
            d.writeByte(m.columns);
            d.writeByte(m.rows);
            d.writeByte(1);                      // one tile image
            d.writeShort(1); d.writeShort(48); d.writeShort(48);
            d.writeByte(4);                      // four tiles
            for (int t = 0; t < 4; t++) {
                d.writeByte(0); d.writeShort(t % 2 * 24); d.writeShort(t / 2 * 24); d.writeByte(0);
            }
            d.writeByte(1);                      // one tile layer
            d.writeByte(2);
            for (byte[] row : m.tiles) d.write(row);
            for (byte[] row : m.blocked) d.write(row);
            d.writeByte(0);                      // no figure chunks
            d.writeByte(0);
            return buf.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Maps() { }
}
