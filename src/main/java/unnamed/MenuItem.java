/*
 * Plain data record for one menu entry: its owner, the target it stands for, its placement and
 * index, and its focus, visibility and selection flags.
 */
package unnamed;

public final class MenuItem
{
    BattleBoard owner;
    Comment target;
    int left;
    int top;
    int width;
    int height;
    int index;
    boolean focused;
    boolean visible;
    boolean selected;
    
    /**
     * The arguments come in the order top, height, width; left is not set and stays 0.
     */
    public MenuItem(final BattleBoard owner, final Comment target, final int top, final int height, final int width, final int index, final boolean focused) {
        this.focused = false;
        this.visible = true;
        this.selected = false;
        this.owner = owner;
        this.target = target;
        this.top = top;
        this.height = height;
        this.width = width;
        this.index = index;
        this.focused = focused;
    }
}
