package unnamed;

/**
 * A widget that paints itself into Game.graphics at its absolute position. ContainerView.repaintTree
 * calls draw() on itself and on each visible child, the scroll bar last.
 */
public interface Drawable {

	void draw();
}
