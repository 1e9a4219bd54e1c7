package unnamed;

/**
 * Size of a map object's figure, used for its tap box (GameState.findObjectAtPoint).
 */
public final class Bounds {
    private int width;
    private int height;

    public Bounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
