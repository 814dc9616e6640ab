/**
 * A tile part redrawn over the units in a cell behind it: its edge frame, tile id, screen position
 * and cell. The empty constructor leaves every field at zero.
 */
public final class TileOverlay {
	public  int x;
	public  int y;
	public int col;
	public int row;
	public int edgeMask;
	public int tileId;

	public TileOverlay() {
	}

	public TileOverlay(int edgeMask, int tileId, int x, int y, int layer, int col, int row) {
		this.edgeMask = edgeMask;
		this.tileId = tileId;
		this.x = x;
		this.y = y;
		this.col = col;
		this.row = row;
	}
}
