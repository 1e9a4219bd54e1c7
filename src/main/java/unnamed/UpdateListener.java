package unnamed;

/** Told after a container and its children are drawn (ContainerView.addListener). */
public interface UpdateListener {

	void update();
}
