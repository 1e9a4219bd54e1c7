package unnamed;

import java.util.Vector;

/**
 * The storehouse of the player's city: items kept apart from the bag, up to its capacity.
 * Commands: 11140 puts the item chosen in the dialog in, 11141 takes it out, 11142 sorts.
 */
public final class Bag {

    public static final int STORE = 11140;
    public static final int TAKE = 11141;
    public static final int SORT = 11142;

    public Vector items = new Vector();
    public int capacity = 40;

    public static boolean handle(int command, Bag bag, Dialog dialog) {
        if (bag == null || dialog == null) {
            return false;
        }
        Comment player = GameState.currentPlayer;
        if (player == null || player.skills == null) {
            return false;
        }
        Dispatcher owner = dialog.getDispatcher();
        ChildLink list = dialog.findChild(34);
        // the row chosen in the store's list (its items, then the bag's)
        Equipment item = list != null && list.widget != null ? (Equipment) list.widget.getValue()
                : owner != null ? owner.getSelectedItem() : null;
        switch (command) {
            case STORE:
                if (item == null || bag.items.contains(item) || !player.skills.isBagSlot(item.id)) {
                    return false;
                }
                if (bag.items.size() >= bag.capacity) {
                    Dialog.showMessage("\u4ed3\u5e93\u5df2\u6ee1\uff01");
                    return false;
                }
                if (!Network.send(Network.cityBagRequest((byte) 0, item.id))) {
                    return false;
                }
                player.skills.remove(item.id);
                bag.items.addElement(item);
                break;
            case TAKE:
                if (item == null || !bag.items.contains(item)) {
                    return false;
                }
                if (!Network.send(Network.cityBagRequest((byte) 1, item.id))) {
                    return false;
                }
                if (player.skills.add(item) < 0) {
                    Dialog.showMessage("\u80cc\u5305\u5df2\u6ee1\uff01");
                    return false;
                }
                bag.items.removeElement(item);
                break;
            case SORT:
                sort(bag.items);
                break;
            default:
                return false;
        }
        Dialog.showBag(dialog, bag, false);
        return true;
    }

    /** The city's store as the server holds it (action 2: Z the player has a city, B n items); null without a city. */
    public static Bag load() {
        if (!Network.send(Network.cityBagRequest((byte) 2, (short) 0))) {
            return null;
        }
        ByteReader reply = Network.receive();
        if (reply == null || !reply.readBoolean()) {
            return null;
        }
        Bag bag = new Bag();
        for (int n = reply.readByte(); n > 0; n--) {
            bag.items.addElement(Equipment.read(reply));
        }
        return bag;
    }

    /** Items by kind, then by item id. */
    private static void sort(Vector items) {
        for (int i = 1; i < items.size(); i++) {
            Equipment item = (Equipment) items.elementAt(i);
            int j = i;
            while (j > 0) {
                Equipment prev = (Equipment) items.elementAt(j - 1);
                if (prev.kind < item.kind || prev.kind == item.kind && prev.itemId <= item.itemId) {
                    break;
                }
                j--;
            }
            items.removeElementAt(i);
            items.insertElementAt(item, j);
        }
    }
}
