package unnamed;

/**
 * One picture of a Cell model: the parts it is put together from, each with its part frame, flip
 * (an MIDP Sprite transform) and offset from the figure's position.
 */
public final class CompositeFrame {
    public byte[] partIndexes;
    public byte[] partFrames;
    public byte[] flipModes;
    public short[] offsetX;
    public short[] offsetY;
}
