package unnamed;

import java.util.Enumeration;

/**
 * Tells the screens that resources from the server came in (ResourceCache posts it): 16 the
 * cached models and pictures changed, 4 what the map waited for is there, 8 the first load while
 * a battle is on.
 */
public final class Notifier {

    public static final int RESOURCES_READY = 4;
    public static final int BATTLE_LOADED = 8;
    public static final int CACHE_UPDATED = 16;

    private Notifier() {
    }

    public static void post(int event, Object data) {
        switch (event) {
            case CACHE_UPDATED:
                // figures and tiles are built anew from the new data
                Cell.clearCache();
                MapData.onCacheUpdated();
                break;
            case RESOURCES_READY: {
                // map objects and units still without a figure get theirs
                Item[] items = GameState.getMapObjects();
                for (int i = 0; items != null && i < items.length; i++) {
                    if (items[i] != null && items[i].getCell() == null) {
                        items[i].refresh();
                    }
                }
                Enumeration e = GameState.npcById.elements();
                while (e.hasMoreElements()) {
                    ArmyView view = (ArmyView) e.nextElement();
                    if (view != null && view.getCell() == null) {
                        view.refreshLook();
                    }
                }
                break;
            }
            case BATTLE_LOADED:
                if (Game.battleBoard != null) {
                    Game.battleBoard.reloadSprites();
                }
                break;
            default:
                break;
        }
    }
}
