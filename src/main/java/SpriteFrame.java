/**
 * Holds a frame's size, offset and origin. The empty constructor leaves every field at zero.
 */
public final class SpriteFrame {
	public  int width;
	public  int height;
	public int offsetX;
	public int offsetY;
	public int originX;
	public int originY;

	public SpriteFrame() {
	}

	public SpriteFrame(int originX, int originY, int width, int height, int originY2, int offsetX, int offsetY) {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
