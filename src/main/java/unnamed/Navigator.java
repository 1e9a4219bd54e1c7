/*
 * Moves a selection cursor over the two sides of battle slots and records which slots an action
 * from there would reach. handleKey turns keypad presses into moveCursor or selectIndex calls, and
 * both end in tryMoveTo. tryMoveTo asks the BattleState for targets, counts those the panel's mode
 * allows, and writes the slot, the ready flag and moves back. The panel passed in must be
 * non-null, since every method reads its slot or acting unit.
 */
package unnamed;

public final class Navigator {
	BattleBoard battleBoard;
	private CommandPanel board;
	private BattleState grid;

	private byte keyCode;

	private byte[] moves;
	/**
	 * Set by selectIndex when the chosen slot is picked again while the panel is ready; within
	 * this class it is cleared only through setPending.
	 */
	private boolean pending;
	public final byte[] getMoves() {
		return moves;
	}

	public final boolean isPending() {
		return pending;
	}

	public final void setPending(boolean pending) {
		this.pending = pending;
	}

	Equipment rules;
	Affix filter;

	public Navigator(CommandPanel board, byte keyCode) {
		this.board = board;
		if (this.board != null) {
			battleBoard = this.board.battleBoard;

			grid = this.board.world;
		}
		this.keyCode = keyCode;
	}

	public final void navigateToSelection() {
		int from = 0;
		// The current slot is kept if it has at least one valid target; with required true, a slot
		// without one leaves all state untouched and gives -1.
		if (tryMoveTo(this.board.slot, keyCode, true) == 1) {
			return;
		}
		Comment c = board.getComment();
		if (board != null && c != null && grid != null) {
			from = grid.findIndex(c, keyCode);
		}
		// Otherwise the cursor falls back to the acting unit's own slot, or slot 0 when there is
		// no unit or grid, and moves there even without a valid target.
		tryMoveTo(from, keyCode, false);
	}

	private final void moveCursor(int direction) {
		int base = 0;
		int count;
		byte slot = board.slot;
		int side = BattleState.sideOf(slot);
		if (side == 1) {
			count = grid.sideOneCount;
		} else {
			count = grid.sideTwoCount;
			// 第二方的格子编号从 20 开始
			base = 20;
		}
		// Slots run two per row from the side's base: slot 25 on the side starting at 20 is row 2,
		// column 1.
		int row = (slot - base) / 2;
		int col = (slot - base) % 2;

		// Directions 0 and 1 move a row and wrap within the side's count; 2 and 3 move a column
		// and, past the edge, cross to the other side, clamping the row to that side's last row.
		switch (direction) {
		case 0:
			row--;
			if (row < 0) {
				row = count - 1;
			}

			break;

		case 1:
			row++;
			if (row >= count) {
				row = 0;
			}

			break;

		case 2: // 向左移动
			col--;
			if (col < 0) {
				if (side == 1) {
					base = 20;
					if (row >= grid.sideTwoCount) {
						row = grid.sideTwoCount - 1;
					}
				} else {
					base = 0;
					if (row >= grid.sideOneCount) {
						row = grid.sideOneCount - 1;
					}
				}
				col = 1;
			}

			break;

		case 3: // 向右移动
			col++;
			if (col >= 2) {
				if (side == 1) {
					base = 20;
					if (row >= grid.sideTwoCount) {
						row = grid.sideTwoCount - 1;
					}
				} else {
					base = 0;
					if (row >= grid.sideOneCount) {
						row = grid.sideOneCount - 1;
					}
				}
				col = 0;
			}

			break;
		}

		// If slot 3 is on side 1 and moves right, it is row 1 at column 2, which crosses to base
		// 20 at column 0, giving 22 when side two has at least two rows.
		int index = ((row << 1) + col) + base;
		selectIndex(index);
	}

	public final void handleKey(int key) {
		// 50, 52, 54 and 56 are the keypad digits 2, 4, 6 and 8 (up, left, right, down), 53 is 5
		// and 35 is #.
		switch (key) {
		case -7:
			if (battleBoard != null && battleBoard.hasFlag(2048)) {
				board.back();
			} else {
				board.cancel();
			}
			break;

		case 50:
			moveCursor(0);
			break;

		case 52:
			moveCursor(2);
			break;

		case 53:
			selectIndex(board.slot);
			break;

		case 54:
			moveCursor(3);
			break;

		case 56:
			moveCursor(1);
			break;

		case 35:
			board.clear();
			break;
		}
	}

	/**
	 * Picking the current slot again acts as a confirm and sets pending only when the panel is
	 * ready.
	 */
	public final void selectIndex(int index) {
		if (board.slot == index) {
			if (this.board.ready) {
				this.pending = true;
			}
		} else {
			tryMoveTo(index, this.keyCode, false);
		}
	}

	private int tryMoveTo(int from, byte keyCode, boolean required) {
		boolean valid = false;
		Comment src = board.getComment();
		if (src == null) {
			return -1;
		}
		byte[] targets = null;
		if (grid != null) {
			// With key 35 the only target is the acting unit's own slot; a negative slot gives no
			// targets.
			if (keyCode == 35) {
				int index = BattleState.slotOf(src);
				if (index >= 0) {
					targets = new byte[] { (byte) index };
				}
			} else {
				targets = grid.findTargets(src.id, from, keyCode);
			}
		}
		if (targets == null) {
			valid = false;
		} else {
			int count = 0;
			byte mode = board.getMode();
			for (int i = 0; i < targets.length; i++) {
				byte idx = targets[i];
				Comment target = grid.unitAt(idx);
				if (target != null) {
					// In mode 3 without rules, or mode 2 without filter, a target falls through to
					// the last branch and counts unless the mode is 5.
					if (rules != null && mode == 3) {
						if ((!target.isLocked()) || rules.matches()) {
							count++;
						}
					} else if (filter != null && mode == 2) {
						if (Affix.matches(
								board.getComment(),
								filter, null)) {
							if (!target.hasFlag(1)
									&& ((!target.isLocked())
											|| filter.allowsMulti())) {
								count++;
							}
						}
					} else if (mode == 1) { 
						if (BattleState.isUsable(target)) {
							Comment actingUnit = board.getComment();
							// In mode 1 the acting unit never counts as its own target.
							if (actingUnit == null || target.id != actingUnit.id) {
								count++;
							}
						}
					} else if (mode != 5 || BattleState.isUsable(target)) {
						count++;
					}
				}
			}

			if (count > 0) {
				valid = true;
			}
		}

		// When not required the move always happens, storing the targets even if null with ready
		// false.
		if (!required || valid) {
			board.setReady(valid);
			board.slot = ((byte) from);
			moves = targets;
			return 1;
		}

		return -1;
	}
}
