public final class SizedSprite extends UnitStats {

	/**
	 * Stores sy in exp; the two-argument form stores sx there.
	 */
	public SizedSprite(final int index, final int sx, final int sy){
		super(index, sx);
		this.exp = sy;
	}
	
	public SizedSprite(final int index, final int sx){
		super(index);
		this.exp = sx;
	}
}
