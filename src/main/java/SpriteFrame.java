/**
 * Holds a frame's size, offset and origin. The empty constructor leaves every field at zero.
 */
public final class SpriteFrame {
	public  int x;
	public  int y;
	public int col;
	public int row;
	public int edgeMask;
	public int tileId;

	public SpriteFrame() {
	}

	public SpriteFrame(int originX, int originY, int width, int height, int originY2, int offsetX, int offsetY) {
		this.edgeMask = originX;
		this.tileId = originY;
		this.x = width;
		this.y = height;
		this.col = offsetX;
		this.row = offsetY;
	}
}
