package unnamed;

import java.util.Vector;

/**
 * A character's items by place: slots 0 to 29 are worn (0 weapon, 1 pet, 2 to 14 armour by
 * kind, 15 pet bag, 16 off-hand), the bag runs from slot 30 to {@code lastIndex}, and the
 * warehouse from slot 100. An item's {@code id} is its slot.
 */
public final class SkillList {

    public static final int BAG_START = 30;
    public static final int BAG_SIZE = 40;
    public static final int STORE_START = 100;
    public static final int STORE_SIZE = 40;
    public static final int WEAPON_SLOT = 0;
    public static final int PET_SLOT = 1;
    public static final int BODY_SLOT = 3;
    public static final int PET_BAG_SLOT = 15;
    public static final int OFFHAND_SLOT = 16;

    /** Copper per missing point of durability when repairing. */
    public static final int REPAIR_PRICE = 2;

    public final Comment owner;
    public Equipment[] items = new Equipment[STORE_START + STORE_SIZE];
    /** The last bag slot. */
    public int lastIndex = BAG_START + BAG_SIZE - 1;

    public SkillList(Comment owner) {
        this.owner = owner;
    }

    public final Equipment getItem(int slot) {
        if (slot < 0 || slot >= items.length) {
            return null;
        }
        return items[slot];
    }

    /** The item in a slot, by its id. */
    public final Equipment getById(short id) {
        Equipment item = getItem(id);
        return item != null && item.id == id ? item : null;
    }

    public final Equipment findByInstance(short instanceId) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].instanceId == instanceId) {
                return items[i];
            }
        }
        return null;
    }

    /** The first slot holding an item of this kind, -1 for none. */
    public final int indexOf(byte kind) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].kind == kind) {
                return i;
            }
        }
        return -1;
    }

    /** How many of an item the bag holds. */
    public final int countOf(short itemId) {
        int total = 0;
        for (int i = BAG_START; i <= lastIndex; i++) {
            if (items[i] != null && items[i].itemId == itemId) {
                total += items[i].count;
            }
        }
        return total;
    }

    public final boolean isBagSlot(int slot) {
        return slot >= BAG_START && slot <= lastIndex;
    }

    /** A warehouse slot that holds an item. */
    public final boolean contains(int slot) {
        return slot >= STORE_START && slot < items.length && items[slot] != null;
    }

    /** A bag item that may go to the warehouse. */
    public final boolean isStored(int slot) {
        return isBagSlot(slot) && items[slot] != null && !items[slot].isBound();
    }

    /** The gems in the bag that can be set into the item. */
    public final Vector getGemsFor(Equipment item) {
        Vector gems = new Vector();
        if (item == null || !item.canEmbed()) {
            return gems;
        }
        for (int i = BAG_START; i <= lastIndex; i++) {
            if (items[i] != null && items[i].kind == Equipment.KIND_GEM && !items[i].isOnStall()) {
                gems.addElement(items[i]);
            }
        }
        return gems;
    }

    private int freeBagSlot() {
        for (int i = BAG_START; i <= lastIndex; i++) {
            if (items[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private void place(Equipment item, int slot) {
        item.id = (short) slot;
        items[slot] = item;
    }

    /**
     * Puts an item in: at its own slot when that is free (the worn items of another player
     * come so), else onto a stack of the same item, else into the first free bag slot; an item
     * taken from the warehouse leaves it. Returns the slot, -1 when the bag is full.
     */
    public final int add(Equipment item) {
        if (item == null) {
            return -1;
        }
        if (item.id >= STORE_START && item.id < items.length && items[item.id] == item) {
            // back from the warehouse
            items[item.id] = null;
            item.setFlag(false, 16);
            item.id = -1;
        }
        if (item.id >= 0 && item.id < items.length && items[item.id] == null && (item.id < BAG_START || isBagSlot(item.id) || item.id >= STORE_START)) {
            items[item.id] = item;
            return item.id;
        }
        for (int i = BAG_START; i <= lastIndex; i++) {
            Equipment held = items[i];
            if (held != null && held.itemId == item.itemId && held.instanceId == item.instanceId && item.isStackable()) {
                held.count = (short) (held.count + item.count);
                return i;
            }
        }
        int slot = freeBagSlot();
        if (slot >= 0) {
            place(item, slot);
        }
        return slot;
    }

    /**
     * Changes how many of an item the bag holds: a positive amount goes onto its first stack,
     * a negative one is taken from its stacks, and an emptied stack leaves the bag.
     */
    public final void add(short itemId, int amount) {
        for (int i = BAG_START; i <= lastIndex && amount != 0; i++) {
            Equipment held = items[i];
            if (held == null || held.itemId != itemId) {
                continue;
            }
            if (amount > 0) {
                held.count = (short) (held.count + amount);
                return;
            }
            int taken = Math.min(held.count, -amount);
            held.count = (short) (held.count - taken);
            amount += taken;
            if (held.count <= 0) {
                items[i] = null;
            }
        }
    }

    public final void addAll(Vector list) {
        for (int i = 0; list != null && i < list.size(); i++) {
            add((Equipment) list.elementAt(i));
        }
    }

    /** A newly made item, into a free bag slot. */
    public final int addNew(Equipment item) {
        if (item == null) {
            return -1;
        }
        int slot = item.id >= BAG_START && isBagSlot(item.id) && items[item.id] == null ? item.id : freeBagSlot();
        if (slot >= 0) {
            place(item, slot);
        }
        return slot;
    }

    /** A bought item, count units of it. */
    public final int addEquipment(Equipment item, short count) {
        if (item == null) {
            return -1;
        }
        item.count = count;
        item.id = -1;
        return add(item);
    }

    /** An item into the slot the server gave it. */
    public final void put(Equipment item, short slot) {
        if (item != null && slot >= 0 && slot < items.length) {
            place(item, slot);
        }
    }

    /** An item into the first free warehouse slot; returns the slot or -1. */
    public final int store(Equipment item) {
        if (item == null) {
            return -1;
        }
        for (int i = STORE_START; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                item.id = (short) i;
                item.setFlag(true, 16);
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a slot took the item: the warehouse slot store gave, and the item now there has
     * that slot as its id; the bag slot it came from is then free for the caller to clear.
     */
    public final boolean freeSlot(short slot) {
        if (slot < STORE_START || slot >= items.length || items[slot] == null) {
            return false;
        }
        items[slot].id = slot;
        return true;
    }

    public final Equipment remove(short id) {
        Equipment item = getItem(id);
        if (item != null) {
            items[id] = null;
        }
        return item;
    }

    /** Uses count units of the item in a slot; returns how many were taken. */
    public final int consume(short id, int count) {
        Equipment item = getItem(id);
        if (item == null || count <= 0) {
            return 0;
        }
        int taken = Math.min(item.count, count);
        item.count = (short) (item.count - taken);
        if (item.count <= 0) {
            items[id] = null;
        }
        return taken;
    }

    /** Takes qty units from the stack with that instance id. */
    public final int removeStack(short instanceId, int qty) {
        Equipment item = findByInstance(instanceId);
        return item == null ? 0 : consume(item.id, qty);
    }

    /** A bag item was listed for sale: the units listed leave its stack. */
    public final void setEntry(int slot, int listed) {
        consume((short) slot, listed);
    }

    public final void clear() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    /** The worn slot an item of this kind goes to, -1 for things that are not worn. */
    public static int slotFor(Equipment item) {
        if (item.kind == Equipment.KIND_PET) {
            return PET_SLOT;
        }
        if (item.kind == Equipment.KIND_PET_BAG) {
            return PET_BAG_SLOT;
        }
        if (item.kind == Equipment.KIND_OFFHAND) {
            return OFFHAND_SLOT;
        }
        if (item.kind >= 13 && item.kind < Equipment.KIND_OFFHAND) {
            return WEAPON_SLOT;
        }
        if (item.kind >= 0 && item.kind <= 12) {
            return 2 + item.kind;
        }
        return -1;
    }

    /** Wears the bag item in slot id; what was worn there goes to the bag. Returns the slot, -1 when it can't. */
    public final int equip(short id) {
        Equipment item = getItem(id);
        if (item == null) {
            return -1;
        }
        return equipTo(id, new byte[] { (byte) slotFor(item) });
    }

    /** Wears the item in slot id in the first of the given slots that suits it. */
    public final int equipTo(short id, byte[] slots) {
        Equipment item = getItem(id);
        if (item == null || slots == null) {
            return -1;
        }
        int wanted = slotFor(item);
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            if (slot < 0 || slot >= BAG_START || slot != wanted) {
                continue;
            }
            // an off-hand needs a one-hand weapon first
            if (slot == OFFHAND_SLOT && items[WEAPON_SLOT] == null) {
                return -1;
            }
            Equipment worn = items[slot];
            items[id] = null;
            place(item, slot);
            if (worn != null) {
                place(worn, id);
            }
            return slot;
        }
        return -1;
    }

    /** Takes a worn item off into a free bag slot; returns that slot, -1 when the bag is full. */
    public final int unequip(Equipment item) {
        if (item == null || item.id < 0 || item.id >= BAG_START || items[item.id] != item) {
            return -1;
        }
        int slot = freeBagSlot();
        if (slot < 0) {
            return -1;
        }
        items[item.id] = null;
        place(item, slot);
        return slot;
    }

    /**
     * Packs the bag: items by kind (order 1 rising, any other falling) then by item id, without
     * gaps. A kind of 0 or more sorts only that kind to the front.
     */
    public final void sort(int kind, byte order) {
        Vector sorted = new Vector();
        for (int i = BAG_START; i <= lastIndex; i++) {
            Equipment item = items[i];
            if (item == null) {
                continue;
            }
            items[i] = null;
            int pos = 0;
            while (pos < sorted.size() && before((Equipment) sorted.elementAt(pos), item, kind, order)) {
                pos++;
            }
            sorted.insertElementAt(item, pos);
        }
        for (int i = 0; i < sorted.size(); i++) {
            place((Equipment) sorted.elementAt(i), BAG_START + i);
        }
    }

    private static boolean before(Equipment a, Equipment b, int kind, byte order) {
        if (kind >= 0 && (a.kind == kind) != (b.kind == kind)) {
            return a.kind == kind;
        }
        int ka = order == 1 ? a.kind : -a.kind;
        int kb = order == 1 ? b.kind : -b.kind;
        if (ka != kb) {
            return ka < kb;
        }
        return a.itemId <= b.itemId;
    }

    /** Adds the names of the worn items that are worn out, one a line (all worn items with all). */
    public final void appendText(boolean all, StringBuffer text) {
        for (int i = 0; i < BAG_START; i++) {
            Equipment item = items[i];
            if (item != null && (all || item.isBroken())) {
                text.append('\n').append(item.displayName(true));
            }
        }
    }

    // --- statics

    /** Shop categories whose goods need the matching skill learned (the skill-book shops 8 and 10). */
    public static boolean isSkillable(short category) {
        return category == 8 || category == 10;
    }

    /** A worn slot (the pet's among them): such items are not thrown away. */
    public static boolean isPetItem(short id) {
        return id >= 0 && id < BAG_START;
    }

    /**
     * The copper a repair costs: all worn items (slot -1) or one. With estimate only the price
     * is worked out; otherwise the items are repaired, and the price is still returned.
     */
    public static int calcRepair(Comment player, short slot, boolean estimate) {
        if (player == null || player.skills == null) {
            return 0;
        }
        int cost = 0;
        for (int i = 0; i < BAG_START; i++) {
            if (slot >= 0 && i != slot) {
                continue;
            }
            Equipment item = player.skills.items[i];
            if (item == null || item.maxDurability <= 0) {
                continue;
            }
            cost += (item.maxDurability - item.durability) * REPAIR_PRICE;
            if (!estimate) {
                item.durability = item.maxDurability;
            }
        }
        return cost;
    }

    /** After items left by mail (mode 1) the bag is read from the server again; then it is shown anew. */
    public static void refreshSkills(Comment player, int mode) {
        if (mode == 1) {
            GameState.loadBagFromServer(player);
        }
        Dialog.refreshItems();
    }

    /**
     * Closing the item panel: panel 0 takes the stall marks off the bag (kept while the
     * character sells at a stall), panel 3 the decompose marks.
     */
    public static void resetPanel(Comment player, int panel) {
        if (player == null || player.skills == null) {
            return;
        }
        if (panel == 0 && player.isBusy()) {
            return;
        }
        int flag = panel == 0 ? 4 : panel == 3 ? 256 : 0;
        Equipment[] items = player.skills.items;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].setFlag(false, flag);
            }
        }
    }

    /** A worn item with the same base, to compare a bag item against. */
    public static Equipment findByBaseId(SkillList list, int baseId) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < BAG_START; i++) {
            Equipment item = list.items[i];
            if (item != null && item.baseId == baseId) {
                return item;
            }
        }
        return null;
    }
}
