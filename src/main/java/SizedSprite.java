public final class SizedSprite extends Skill {

	/**
	 * Stores sy in extraValue; the two-argument form stores sx there.
	 */
	public SizedSprite(final int index, final int sx, final int sy){
		super(index, sx);
		this.extraValue = sy;
	}
	
	public SizedSprite(final int index, final int sx){
		super(index);
		this.extraValue = sx;
	}
}
