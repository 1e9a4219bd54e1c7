package unnamed;

/** A bar showing how far something has got (ProgressBar); drawn like any other widget. */
public interface ProgressIndicator extends Drawable {
}
