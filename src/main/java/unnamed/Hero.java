/*
 * Parses a monster group record from a ByteReader and lays out a battle's combatants in a 34-slot
 * array. read fills the group id, a flag byte, up to 20 unit ids and, optionally, four extra ids.
 * arrange turns those ids into initialised copies of GameState unit records and places them around
 * the actor, its pet, its hirelings and their pets. Hirelings and extras skip any slot that
 * BattleState reports as locked.
 */
package unnamed;

public final class Hero {

	public int monsterGroupId;

	/**
	 * Sized for the largest count read can fill; arrange uses each array index as the slot number.
	 */
	private short unitIds[] = new short[20];

	/**
	 * Filled only when flag bit 2 is set; otherwise all four stay zero and arrange places no
	 * extras.
	 */
	private short[] extraIds = new short[4];

	/**
	 * Tests a bit of the flag byte; bit 1 selects 20 unit ids and bit 2 enables the extra ids.
	 */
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
			// Masked so ids above 32767 stay positive instead of being sign-extended.
			hero.monsterGroupId = reader.readShort() & 0xFFFF;

			// These three bytes are read only to advance to the flag byte.
			reader.readByte();
			reader.readShort();

			hero.flags = reader.readByte();

			int count = 10;

			// Flag bit 1 means 20 unit ids follow instead of 10, and the rest of unitIds stays
			// zero.
			if (hero.hasFlag((byte) 1))
				count = 20;

			for (int i = 0; i < count; i++) {
				hero.unitIds[i] = reader.readShort();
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
	 * Returns 34 slots, or null if either argument is null. Unit ids take slots 0 to 19 by their
	 * index, the actor takes 25 and its pet 24.
	 */
	public static Comment[] arrange(Comment actor,
			Hero monsterGroup) {

		if (actor == null)
			return null;

		if (monsterGroup == null)
			return null;

		Comment[] childs = new Comment[34];

		Comment[] _childs = childs;

		if (monsterGroup.unitIds != null) {
			for (int i = 0; i < monsterGroup.unitIds.length; i++) {

				// Only positive ids are looked up; zero or negative values, or an id with no unit
				// record, leave the slot empty.
				if (monsterGroup.unitIds[i] > 0) {
					if (i < _childs.length) {

						Item2 unitRecord = GameState.getUnitRecord(monsterGroup.unitIds[i]);
						if (unitRecord != null) {
							Comment fighter = unitRecord.copy();

							fighter.init();

							_childs[i] = fighter;
							_childs[i].slot = (byte) i;
						}
					}
				}
			}
		}

		actor.slot = 25;
		childs[actor.slot] = actor;

		Pet pet = (Pet) actor.getPet();
		// The pet takes slot 24 only while hasTimeLeft reports true.
		if (pet != null && pet.hasTimeLeft()) {
			pet.slot = 24;
			childs[pet.slot] = pet;
		}

		// hirelings alternate between descending slots from 23 and ascending slots from 27
		int nextLowSlot = 23;
		int nextHighSlot = 27;
		int hirelingsPlaced = 0;

		ArmyView[] hirelings = actor.getHirelings();

		if (hirelings != null) {
			for (int i = 0; i < hirelings.length; i++) {
				if (hirelings[i] == null)
					continue;

				Hireling hireling = (Hireling) hirelings[i];

				int slot;

				// Each pick moves its cursor by two, leaving the slot below for the hireling's
				// pet: the first hireling goes to 23 (pet 22), the second to 27 (pet 26), the
				// third to 21 (pet 20).
				if ((hirelingsPlaced & 1) == 0) {
					slot = nextLowSlot--;
					nextLowSlot--;
				} else {
					slot = nextHighSlot++;
					nextHighSlot++;
				}

				// Counted before the range and lock checks, so a skipped hireling still uses up
				// its slot and the alternation continues.
				hirelingsPlaced++;

				if (slot >= 0 && slot < 34) {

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

		Comment[] extras = null;

		if (monsterGroup.extraIds != null) {
			_childs = new Comment[monsterGroup.extraIds.length];
			for (int i = 0; i < monsterGroup.extraIds.length; i++) {

				if (monsterGroup.extraIds[i] > 0) {

					Item2 unitRecord = GameState.getUnitRecord(monsterGroup.extraIds[i]);
					if (unitRecord != null) {
						Item2 fighter = unitRecord.copy();

						fighter.init();

						_childs[i] = fighter;
					}
				}
			}

			extras = _childs;

		}

		if (extras != null) {
			for (int i = 0; i < extras.length; i++) {
				if (extras[i] == null)
					continue;

				Item2 ex = (Item2) extras[i];
				// Extras start where the hireling cursors stopped: indices 0 and 1 take
				// nextLowSlot and the slot below it, and indices 2 and 3 take nextHighSlot and the
				// slot below it. With no hirelings, that gives 23, 22, 27 and 26.
				int actualSlot = nextLowSlot;
				if (i >= 2) {
					actualSlot = nextHighSlot;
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
