public final class HeroStats extends UnitStats {

	/**
	 * Stores exp as well; the two-argument form starts at the type's lowest level.
	 */
	public HeroStats(final int type, final int level, final int exp){
		super(type, level);
		this.exp = exp;
	}
	
	public HeroStats(final int type, final int exp){
		super(type);
		this.exp = exp;
	}
}
