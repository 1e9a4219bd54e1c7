/*
 * A map layer that keeps one tile index byte per cell, read row by row from a stream, and draws
 * 24-pixel tiles from the parent map's images. paintTiles covers the parent's visible cell range
 * and paintTile a single cell. Both map an index through the parent's tileImageIndex, tileSrcX,
 * tileSrcY and tileTransform tables, and 255 marks an empty cell.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends ViewElement {
	private byte[][] tiles;

	public TileLayer(MapData tileMap) {
		super(2, tileMap);
	}

	public final void paintTiles(Graphics g, int mapLeft, int mapTop, int mapY) {
		if (tiles == null) return;
		SizedImage[] si = super.parent.images;
		if (si == null) return;

		int left = super.parent.visibleLeft;
		int top = super.parent.visibleTop;
		int right = super.parent.visibleRight;
		int bottom = super.parent.visibleBottom;

		// A negative offset is cut to its remainder within one tile: -50 becomes -2, so drawing
		// starts at most one tile left of the edge.
		if (mapLeft < 0) mapLeft %= 24;
		if (mapTop < 0) mapTop %= 24;

		int y = mapTop + mapY;

		for (int yPos = top; yPos <= bottom; yPos++) {
			int x = mapLeft;

			for (int xPos = left; xPos <= right; xPos++) {
				// Masking turns the signed byte into 0..255.
				int index = tiles[yPos][xPos] & 0xFF;

				if ((index >= 0) && (index != 255)) {
					int is = super.parent.tileImageIndex[index];
					Image image = si[is].getImage();

					if (image != null) 
					{
						Fonts.drawRegion(g, image, super.parent.tileSrcX[index], super.parent.tileSrcY[index], 24, 24, super.parent.tileTransform[index], x, y, Graphics.LEFT | Graphics.TOP);
					}
				}

				x += 24;
			}

			y += 24;
		}
	}

	public final boolean paintTile(Graphics g, int x, int y, int vx, int vy) {
		// Cells outside the map return false without drawing, as do empty cells and tiles whose
		// image is not loaded.
		if ((x < 0) || (x >= super.parent.columns)) return false;
		if ((y < 0) || (y >= super.parent.rows)) return false;

		int index = tiles[y][x] & 0xFF;

		if ((index < 0) || (index == 255)) return false;

		int is = super.parent.tileImageIndex[index];
		Image image = super.parent.images[is].getImage();

		if (image == null) {
			return false;
		}

		Fonts.drawRegion(g, image, super.parent.tileSrcX[index], super.parent.tileSrcY[index], 24, 24, super.parent.tileTransform[index], vx, vy, Graphics.LEFT | Graphics.TOP);
		return true;
	}

	public final void paint(Graphics g, int x, int y, int vx, int vy, boolean paintChildren) {
	}

	public final void readData(DataInputStream in) throws IOException
	{
		// The parent's rows and columns must be set first; the stream then supplies rows*columns
		// bytes, row by row.
		tiles = new byte[super.parent.rows][super.parent.columns];

		for (int yPos = 0; yPos < super.parent.rows; yPos++)
			for (int xPos = 0; xPos < super.parent.columns; xPos++)
				tiles[yPos][xPos] = in.readByte();
	}
}
