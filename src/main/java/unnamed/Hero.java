package unnamed;

public final class Hero {

	public int count;

	private short itemIds[] = new short[20];

	private short[] extraIds = new short[4];

	private boolean hasFlag(byte flag) {
		if ((flags & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private byte flags = 0;

	public static Hero read(ByteReader reader) {
		Hero hero = new Hero();
		try {
			// Read as unsigned, so values above 32767 stay positive.
			hero.count = reader.readShort() & 0xFFFF;

			// These fields are read only to keep the stream position and are then dropped.
			reader.readByte();
			reader.readShort();

			hero.flags = reader.readByte();

			int count = 10;

			// Flag bit 1 means 20 item ids follow instead of 10, and the rest of itemIds stays
			// zero.
			if (hero.hasFlag((byte) 1))
				count = 20;

			for (int i = 0; i < count; i++) {
				hero.itemIds[i] = reader.readShort();
			}

			if (hero.hasFlag((byte) 2)) {
				for (int i = 0; i < 4; i++) {
					hero.extraIds[i] = reader.readShort();
				}
			}
		} catch (Exception e) {
			// truncated data: keep whatever was read so far
		}

		return hero;
	}

	/**
	 * Returns 34 slots, or null if either argument is null. Item ids take slots 0 to 19 by their
	 * index, the actor takes 25 and its pet 24.
	 */
	public static Comment[] arrange(Comment actor,
			Hero item) {

		if (actor == null)
			return null;

		if (item == null)
			return null;

		Comment[] childs = new Comment[34];

		Hero _item = item;
		Comment[] _childs = childs;

		if (_item.itemIds != null) {
			for (int i = 0; i < _item.itemIds.length; i++) {

				if (_item.itemIds[i] > 0) {
					if (i < _childs.length) {

						Item2 dfItem = GameState.getUnitRecord(_item.itemIds[i]);
						if (dfItem != null) {
							Comment item2 = dfItem.copy();

							item2.init();

							_childs[i] = item2;
							_childs[i].slot = (byte) i;
						}
					}
				}
			}
		}

		actor.slot = 25;
		childs[actor.slot] = actor;

		Pet pet = (Pet) actor.getPet();
		if (pet != null && pet.hasTimeLeft()) {
			pet.slot = 24;
			childs[pet.slot] = pet;
		}

		// hirelings alternate between descending slots from 23 and ascending slots from 27
		int slotCounter = 23;
		int slotCounter2 = 27;
		int slotCounter3 = 0;

		ArmyView[] hirelings = actor.getHirelings();

		if (hirelings != null) {
			for (int i = 0; i < hirelings.length; i++) {
				if (hirelings[i] == null)
					continue;

				Hireling hireling = (Hireling) hirelings[i];

				int slot;

				// Each side moves by two so that slot - 1 stays free for the hireling's pet.
				// Hirelings get 23, 27, 21, 29 and their pets 22, 26, 20, 28.
				if ((slotCounter3 & 1) == 0) {
					slot = slotCounter--;
					slotCounter--;
				} else {
					slot = slotCounter2++;
					slotCounter2++;
				}

				slotCounter3++;

				if (slot >= 0 && slot < 34) {

					// A locked slot is still used up, because the counters have already moved.
					if (BattleState.isSlotLocked(slot))
						continue;

					Hireling h2 = (Hireling) hireling.copy();
					h2.nextHireling = hireling;
					h2.slot = (byte) (slot);
					childs[h2.slot] = h2;

					Hireling next = (Hireling) hireling.getPet();
					if (next != null) {
						h2 = (Hireling) next.copy();
						h2.nextHireling = next;
						h2.slot = (byte) (slot - 1);
						childs[h2.slot] = h2;
					}

				}
			}
		}

		Comment[] exF = null;

		if (item.extraIds != null) {
			_childs = new Comment[_item.extraIds.length];
			for (int i = 0; i < item.extraIds.length; i++) {

				if (_item.extraIds[i] > 0) {

					Item2 dfItem = GameState.getUnitRecord(_item.extraIds[i]);
					if (dfItem != null) {
						Item2 item2 = dfItem.copy();

						item2.init();

						_childs[i] = item2;
					}
				}
			}

			exF = _childs;

		}

		if (exF != null) {
			for (int i = 0; i < exF.length; i++) {
				if (exF[i] == null)
					continue;

				Item2 ex = (Item2) exF[i];
				// Extras take the next free slots. With no hirelings they go to 23, 22, 27 and 26.
				int actualSlot = slotCounter;
				if (i >= 2) {
					actualSlot = slotCounter2;
				}

				if ((i & 1) != 0) {
					actualSlot--;
				}

				if (actualSlot < 0 || actualSlot >= 34)
					continue;

				if (BattleState.isSlotLocked(actualSlot))
					continue;

				ex.slot = (byte) actualSlot;
				childs[ex.slot] = ex;
			}
		}

		return childs;

	}

}
