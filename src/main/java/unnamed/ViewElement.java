/*
 * Base for map elements that read their data from a stream and paint at a position with view
 * offsets, keeping their owning MapData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class ViewElement {
    public MapData parent = null;

    public abstract void readData(DataInputStream input) throws IOException;

    public abstract void paint(Graphics g, int x, int y, int vx, int vy, boolean paintChildren);

    public ViewElement(int arg0, MapData parent) {
        this.parent = parent;
    }
}
