package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for elements that load their data from a stream and paint themselves. parent is the owning
 * MapData.
 */
public abstract class ViewElement {
    public MapData parent = null;

    public abstract void readData(DataInputStream input) throws IOException;

    public abstract void paint(Graphics arg0, int arg1, int arg2, int arg3, int arg4, boolean arg5);

    public ViewElement(int arg0, MapData arg1) {
        this.parent = arg1;
    }
}
