package unnamed;

/**
 * A widget with work to do every frame: a marquee, an auto-scroll, a list that follows the keys.
 * ContainerView.validateTree calls handleKeys() once a frame on itself and its visible children.
 */
public interface KeyHandler {

	void handleKeys();
}
