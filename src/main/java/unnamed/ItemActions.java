package unnamed;

/**
 * Actions of the stall panel (its title, ending the stall) and of the skill list (forgetting a
 * skill).
 */
public final class ItemActions {

    private ItemActions() {
    }

    /** The stall's title is typed in (the player's name and "的摊位" by default). */
    public static boolean editTitle(Dialog dialog) {
        Comment player = GameState.currentPlayer;
        if (player == null) {
            return false;
        }
        String title = player.stallName != null ? player.stallName : player.getName() + "\u7684\u644a\u4f4d";
        ByteReader input = Dispatcher.open(Dispatcher.createStallNameInput(title));
        if (input == null) {
            return false;
        }
        String name = input.readString();
        if (Util.isEmpty(name)) {
            return false;
        }
        player.stallName = name;
        Dialog.refreshStall(dialog);
        return true;
    }

    /**
     * Ends the stall: the server is told, the goods go back to the bag (their stall marks are
     * taken off), the bag is read again (what sold at the stall has left it) and the player is
     * free again.
     */
    public static boolean closeStall(Dialog dialog) {
        Comment player = GameState.currentPlayer;
        if (player == null || !player.isStalling()) {
            Dialog.showMessage("\u4f60\u4e0d\u662f\u5904\u4e8e\u6446\u644a\u72b6\u6001");
            return false;
        }
        if (!GameState.openStallSettings(dialog)) {
            return false;
        }
        player.setBusy(false);
        GameState.loadBagFromServer(player);
        SkillList.resetPanel(player, 0);
        GameState.stallItems = null;
        Dialog.refreshStall(dialog);
        return true;
    }

    /** A skill is forgotten, after the player said yes when asked. */
    public static boolean removeAffix(Dialog dialog, Comment owner, Affix affix, boolean ask) {
        if (owner == null || affix == null) {
            return false;
        }
        if (ask && Dialog.confirm(GameStrings.getText(15), "\u786e\u5b9a\u8981\u9057\u5fd8\u6280\u80fd" + affix.name + "\u5417\uff1f", 3) == Dialog.NO) {
            return false;
        }
        if (!Network.send(Network.forgetSkill(affix.id))) {
            return false;
        }
        short[] ids = owner.skillIds;
        if (ids != null) {
            int kept = 0;
            short[] rest = new short[ids.length];
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != affix.id) {
                    rest[kept++] = ids[i];
                }
            }
            owner.skillIds = new short[kept];
            System.arraycopy(rest, 0, owner.skillIds, 0, kept);
        }
        Dialog.refreshEffects(dialog, false);
        return true;
    }
}
