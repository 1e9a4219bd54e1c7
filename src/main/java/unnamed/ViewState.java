/*
 * Saves a Dispatcher's index, order, cursor, list, scroll, focus and timer with capture and writes
 * them back with restore, so a view can be returned to later.
 */
package unnamed;

import java.util.Vector;

final class ViewState {

    private int savedCursor;
    private Vector savedList;
    private int savedIndex;
    private Vector savedOrder;
    private int savedScroll;
    private int savedFocus;
    private int savedTimer;
    private final Dispatcher owner;

    public ViewState(Dispatcher owner, int focus, int timer, Vector order) {
        this.owner = owner;
        // The timer is stored after Util.setBit with true and 8; capture later overwrites it with
        // the owner's live timer.
        this.savedTimer = Util.setBit(true, 8, timer);
        this.savedFocus = focus;
        this.savedOrder = order;
    }

    public final void capture() {
        this.savedIndex = Dispatcher.getIndex(this.owner);
        this.savedOrder = Dispatcher.getOrder(this.owner);
        this.savedCursor = Dispatcher.getCursor(this.owner);
        this.savedList = Dispatcher.getList(this.owner);
        this.savedScroll = Dispatcher.getScroll(this.owner);
        this.savedFocus = Dispatcher.getFocus(this.owner);
        this.savedTimer = this.owner.timer;
    }

    public final void restore() {
        // Without an earlier capture, restore writes zero for the index, cursor and scroll and a
        // null list.
        Dispatcher.setIndex(this.owner, this.savedIndex);
        Dispatcher.setOrder(this.owner, this.savedOrder);
        Dispatcher.setCursor(this.owner, this.savedCursor);
        Dispatcher.setList(this.owner, this.savedList);
        Dispatcher.setScroll(this.owner, this.savedScroll);
        Dispatcher.setFocus(this.owner, this.savedFocus);
        this.owner.timer = this.savedTimer;
    }

    public final void toggleFlag() {
        // Changes only the saved copy; the owner sees it on the next restore, unless a capture
        // replaces it first.
        savedTimer = Util.setBit(false, 1, savedTimer);
    }
}
