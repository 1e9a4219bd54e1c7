/*
 * Holds a pet bound to an owner character. readFrom fills its fields from a server packet in a
 * fixed order, and getStat derives the shown stats by adding the pet's own bonuses and, when an
 * owner is set, the owner's percentage bonuses. The static helpers fetch, rename or list pets over
 * the network. tryLoad and tryLoadWith set flag 32 after a successful read, so later calls skip
 * the request. collectPets builds Pet objects from the owner's skills records whose kind is
 * KIND_PET, and reuses the owner's current pet for slot 1.
 */
package unnamed;

import java.util.Vector;

/**
 * Pet belonging to an owner character, filled from server packets.
 */
public final class Pet
    extends Comment {

    /**
     * Rename price pair. tryRename passes index 0 to ArmyView.currencyLabel for the label and
     * shows index 1 as the amount. When index 1 is zero or less, no price prompt or currency check
     * is made.
     */
    public static int[] renameCost = {12, 50};

    public byte grade;
    public byte growth;
    public byte condition;
    private byte state;
    public byte happiness;
    private short experience;
    private byte stage;
    public long expireTime;
    public Comment owner;
    public Equipment dataRecord;

    /**
     * The owner is kept for stat bonuses and for positioning after a packet is read.
     */
    public Pet(Comment owner) {
        setKind((byte)4);
        this.owner = owner;
    }

    /**
     * Maps the raw state byte from the packet to 1 when it is 0 or 2, and to 0 for any other
     * value.
     */
    public final byte getStateCode() {
        if (state == 0 || state == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads fields in the exact order they appear in the packet, so any change here must match
     * that layout. A negative first byte is returned unchanged before any field is touched;
     * otherwise the method returns 0. expireTime becomes absolute by adding the received remaining
     * milliseconds to the current clock. The pet is moved to its owner's position when it has one.
     */
    public static int readFrom(ByteReader reader, Pet pet) {
        Pet localPet = pet;
        if (localPet == null) {
            return -1;
        }
        byte id;
        if ((id = reader.readByte()) < 0) {
            return (int) id;
        }
        localPet.id = id;
        ((ArmyView) localPet).name = reader.readString();
        localPet.level = reader.readByte();
        localPet.maxHp = reader.readInt();
        localPet.hp = reader.readInt();
        localPet.attackBonus = reader.readShort();
        localPet.defenseBonus = reader.readInt();
        localPet.speedBonus = reader.readInt();
        localPet.agility = reader.readShort();
        localPet.strength = reader.readShort();
        localPet.intellect = reader.readShort();
        localPet.spirit = reader.readShort();
        localPet.vitality = reader.readShort();
        localPet.luck = reader.readShort();
        localPet.growth = reader.readByte();
        localPet.condition = reader.readByte();
        localPet.loyalty = (short) reader.readByte();
        localPet.happiness = reader.readByte();
        localPet.expireTime = System.currentTimeMillis() + reader.readLong();
        localPet.experience = reader.readShort();
        localPet.state = reader.readByte();
        localPet.potential = reader.readShort();
        localPet.ability = reader.readShort();
        localPet.stage = reader.readByte();
        localPet.rarity = reader.readByte();
        localPet.grade = reader.readByte();
        // The skill count is a signed byte, so the skill array holds at most 127 entries.
        byte count = reader.readByte();
        localPet.skillIds = new short[count];
        for (int i = 0; i < count; i++) {
            localPet.skillIds[i] = reader.readShort();
        }
        localPet.gear = Network.readGear(reader, false);
        if (localPet.owner != null) {
            localPet.setPosition(localPet.owner.posX, localPet.owner.posY);
        }
        return 0;
    }

    /**
     * Creates a pet for the owner and fills it from the packet; returns null if reading fails.
     */
    public static Pet fromStream(ByteReader reader, Comment owner) {
        Pet pet = new Pet(owner);
        if (Pet.readFrom(reader, pet) < 0) {
            return null;
        }
        return pet;
    }

    /**
     * Builds a light ArmyView of kind 4 from only id, name and max HP. It is placed at the
     * source's position divided by 24 on each axis, so a source at (240, 96) lands on (10, 4).
     * Returns null for a negative id.
     */
    public static ArmyView readBaseFrom(ByteReader reader, ArmyView source) {
        byte id;
        if ((id = reader.readByte()) < 0) {
            return null;
        }
        ArmyView base;
        (base = new ArmyView((byte) 4)).id = id;
        base.name = reader.readString();
        base.maxHp = reader.readInt();
        base.setTilePosition(source.posX / 24, source.posY / 24);
        return base;
    }

    /**
     * Stat 83 is kept locally: Util.clamp gets the current happiness, the new value and the bounds
     * 0 and 60. Every other id goes to the superclass.
     */
    public final void setStat(int id, int value) {
        switch (id) {
            case 83:
                happiness = (byte)Util.clamp(happiness, value, 0, 60);
                return;
            default:
                super.setStat(id, value);
        }
    }

    /**
     * Ids 75, 76, 78 and 81 always read as 0 for a pet, and any unlisted id falls through to
     * super.getStat.
     */
    public final int getStat(int id) {
        switch (id) {
            case 32:
                return state;
            case 35:
            case 77:
                // Ids 35 and 77 share one value: stage plus one is clamped with stageCap between 1
                // and 99, then bonus 130 is added.
                return Util.clamp(stage + 1, stageCap, 1, 99) + getBonus(1, 130);
            case 75:
                return 0;
            case 76:
                return 0;
            case 78:
                return 0;
            case 81:
                return 0;
            case 82:
                return grade;
            case 83:
                return happiness;
            case 6:
                // Stats 6 to 10 each take the base attribute, their own growth and bonus ids, and
                // the owner bonus under ids 92 to 96.
                return calcStat(strength, 1, 2, (byte) 1, 0, 32767, 92);
            case 7:
                return calcStat(intellect, 3, 4, (byte) 1, 0, 32767, 93);
            case 8:
                return calcStat(spirit, 5, 6, (byte) 1, 0, 32767, 94);
            case 9:
                return calcStat(vitality, 7, 8, (byte) 1, 0, 32767, 95);
            case 10:
                return calcStat(luck, 9, 10, (byte) 1, 0, 32767, 96);
            case 29:
                // HP is built from stats 7, 6 and 106. For example, 7=20, 6=10 and 106=3 give 130
                // + 30 + 100 + 40 = 300 before bonuses.
                return calcStatClamped(65 * getStat(7) / 10 + 3 * getStat(6) + 100 + 20 * (getStat(106) - 1), hpBase, 11, 12, (byte) 1, 1, 100000, 90);
            case 30:
                // MP is built from stats 9, 10 and 106. For example, 9=10, 10=5 and 106=1 give 50
                // + 10 + 40 + 0 = 100 before bonuses.
                return calcStatClamped(5 * getStat(9) + 2 * getStat(10) + 40 + 5 * (getStat(106) - 1), mpBase, 13, 14, (byte) 1, 1, 30000, 91);
            case 43:
                // A percentBonusId of 0 skips the owner lookup, so experience stats get only the
                // pet's own bonuses.
                return calcStatClamped(experience, expBase, 54, 24, (byte) 1, 0, 32767, 0);
            case 44:
                return calcStatClamped(experience, expStep, 56, 26, (byte) 1, 20, 32767, 0);
            case 73:
                // Potential and ability use bonus id 0 for their own bonuses and owner bonus 89,
                // then pass through a second clamp against 0 and 99999999.
                return Util.clamp(calcStatClamped(potential, 0, 0, 0, (byte) 1, 0, 1000000, 89), 0, 0, 99999999);
            case 74:
                return Util.clamp(calcStatClamped(ability, 0, 0, 0, (byte) 1, 0, 1000000, 89), 0, 0, 99999999);
        }
        return super.getStat(id);
    }

    /**
     * Adds the growth bonus to the base. It then sums the pet's own percentage with the owner's
     * stat bonus and bonus under the id passed as upperBound, and scales only when that total is
     * positive. Integer division truncates, so base 50 with a 15 percent total gives 50 + 7 = 57.
     */
    private int calcStat(int base, int growthId, int bonusId, byte state, int defaultBonus, int lowerBound, int upperBound) {
        int value = base;
        value += getBonus(1, growthId);
        int bonus = getBonus(1, bonusId);
        if (owner != null) {
            bonus += owner.getStatBonus(upperBound, false) + owner.getBonus(1, upperBound);
        }
        int scaled = value;
        if (bonus > 0) {
            scaled += value * bonus / 100;
        }
        return Util.clamp(scaled, 0, 0, 32767);
    }

    /**
     * Uses the same scaling as calcStat, but the owner is consulted only when percentBonusId is
     * positive. The final clamp uses the caller's baseBonus, lowerBound and upperBound. A negative
     * bonus total leaves the value unscaled.
     */
    private int calcStatClamped(int base, int baseBonus, int extra, int growthId, byte state, int lowerBound, int upperBound, int percentBonusId) {
        int value = base;
        value += getBonus(1, extra);
        int bonus = getBonus(1, growthId);
        if (owner != null && percentBonusId > 0) {
            bonus += owner.getStatBonus(percentBonusId, false) + owner.getBonus(1, percentBonusId);
        }
        int scaled = value;
        if (bonus > 0) {
            scaled += value * bonus / 100;
        }
        return Util.clamp(scaled, baseBonus, lowerBound, upperBound);
    }

    /**
     * Counts whole days left, truncated: 36 hours left gives 1, and an expired pet gives 0 rather
     * than a negative number.
     */
    public final int getDaysLeft() {
        int daysLeft;
        if ((daysLeft = (int)((expireTime - System.currentTimeMillis()) / 86400000L)) < 0) {
            daysLeft = 0;
        }
        return daysLeft;
    }

    public final boolean hasTimeLeft() {
        return expireTime > System.currentTimeMillis();
    }

    /**
     * The owner's current pet and any pet already flagged 32 count as loaded without a request.
     * Otherwise the method sends a request keyed by the data record id, reads the reply into the
     * same object, refreshes it and sets flag 32. A failure to send, receive or parse returns
     * false and leaves the flag clear.
     */
    public static boolean tryLoad(Pet pet) {
        Pet localPet = pet;
        if (localPet == null || localPet.dataRecord == null) {
            return false;
        }
        if (localPet == GameState.currentPlayer.getPet()) {
            return true;
        }
        if (localPet.hasFlag(32)) {
            return true;
        }
        ByteReader request;
        if (!Network.send(request = Network.petRequest(localPet.dataRecord.id))) {
            return false;
        }
        ByteReader response;
        if ((response = Network.receive()) == null) {
            return false;
        }
        if (Pet.readFrom(response, localPet) < 0) {
            return false;
        }
        if (localPet != null) {
            localPet.refresh();
        }
        localPet.setFlag(true, 32);
        return true;
    }

    /**
     * Works like tryLoad, but builds the request from a packet id and arguments, needs no data
     * record and has no current-pet shortcut. A null request returns false before anything is
     * sent.
     */
    public static boolean tryLoadWith(Pet pet, int packetId, Object[] args) {
        if (pet == null) {
            return false;
        }
        if (pet.hasFlag(32)) {
            return true;
        }
        ByteReader request;
        if ((request = Network.petQueryRequest(packetId, args)) == null) {
            return false;
        }
        ByteReader response;
        if (!Network.send(request)) {
            return false;
        }
        if ((response = Network.receive()) == null) {
            return false;
        }
        if (Pet.readFrom(response, pet) < 0) {
            return false;
        }
        if (pet != null) {
            pet.refresh();
        }
        pet.setFlag(true, 32);
        return true;
    }

    /**
     * Refuses pets on a stall, then shows the price and asks for confirmation when renameCost[1]
     * is positive, and checks currency. It gets a name from the rename form and sends it. Only
     * after a reply does it apply the returned currency and store the name on both the pet and its
     * data record.
     */
    public static boolean tryRename(Pet pet) {
        if (pet == null) {
            return false;
        }
        Pet localPet = pet;
        if (localPet == null || localPet.dataRecord == null) {
            return false;
        }
        if (localPet.dataRecord.isOnStall()) {
            Dialog.showMessage("上架的宠物不能改名！");
            return false;
        }
        String cost;
        if (!Util.isEmpty(cost = (Pet.renameCost[1] <= 0 ? "" : new StringBuffer().append("宠物改名需要花费").append(ColorText.colorize(new StringBuffer().append(ArmyView.currencyLabel(Pet.renameCost[0])).append(Pet.renameCost[1]).toString(), 16711680)).append("\n").toString()))) {
            byte choice;
            // A choice code of 20 ends the rename with nothing changed.
            if ((choice = Dialog.confirm("宠物改名", new StringBuffer().append(cost).append("是否继续？").toString(), 3)) == 20) {
                return false;
            }
            // GameState.toPrices expands the cost pair into the three amounts the currency check
            // takes.
            int[] costs = GameState.toPrices(Pet.renameCost);
            if (!ArmyView.hasCurrency(costs[0], costs[1], costs[2], false)) {
                return false;
            }
        }
        Camera renameForm;
        ByteReader request;
        if ((request = Camera.dispatch(renameForm = Camera.renameForm(((ArmyView) pet).name))) == null) {
            return false;
        }
        String newName;
        // An empty name from the form ends the rename before any request is sent.
        if (Util.isEmpty(newName = request.readString())) {
            return false;
        }
        ByteReader response;
        if (!Network.send(response = Network.buildRenameRequest(pet.dataRecord.id, newName))) {
            return false;
        }
        ByteReader result;
        if ((result = Network.receive()) == null) {
            return false;
        }
        // The reply carries three ints, which go to appendCurrency before the name is stored
        // locally.
        ArmyView.appendCurrency(result.readInt(), result.readInt(), result.readInt(), null);
        ((ArmyView) localPet).name = newName;
        pet.dataRecord.name = newName;
        return true;
    }

    /**
     * Walks slots 0 through lastIndex inclusive and keeps only KIND_PET records, in slot order.
     * Returns null when there is no owner or no skills, and an empty Vector when no pet records
     * exist.
     */
    public static Vector collectPets(Comment owner) {
        if (owner == null) {
            return null;
        }
        SkillList skillBook;
        if ((skillBook = owner.skills) == null) {
            return null;
        }
        Vector pets = new Vector();
        for (int slot = 0; slot <= skillBook.lastIndex; slot++) {
            Equipment record;
            if ((record = skillBook.getItem(slot)) != null && record.kind == Equipment.KIND_PET) {
                Pet pet;
                if (record == null) {
                    pet = null;
                } else {
                    Pet created;
                    if (slot == 1) {
                        // Slot 1 holds the owner's active pet.
                        created = (Pet) owner.getPet();
                    } else {
                        // Pets in other slots are filled only from the summary record, so their
                        // full stats need a later tryLoad.
                        created = new Pet(owner);
                        ((ArmyView) created).name = record.name;
                        created.level = record.level;
                        created.maxHp = record.maxHp;
                        created.grade = record.grade;
                        ((ArmyView) created).avatar = created.getCell(false);
                    }
                    // Every listed pet, including the owner's, is linked to its record so that
                    // tryLoad and tryRename can use its id.
                    created.dataRecord = record;
                    pet = created;
                }
                pets.addElement(pet);
            }
        }
        return pets;
    }
}
