/*
 * Tracks a unit's tile cell, pixel offset and animation state, steps the animation once per
 * nextFrame call and draws the current frame's parts from the AnimationData sheet. startMove picks
 * an animation whose index mod 4 is the facing and restarts it; delay sets how many passes run
 * before it falls back to the baseIndex group or stops. When moving is set and the animation's
 * group start is in CHECK_SLOTS, the move also shifts col and row as frames pass. Skills are int
 * arrays whose first entry is a type code indexing the UnitStats tables.
 */
import com.a.a.e.o;

import java.util.Vector;

/**
 * A unit on the tile map. Animation and movement come from the AnimationData, and combat numbers
 * from the UnitStats given to init. Every stats-based method needs init first.
 */
public final class Walker {
	public boolean moving;
	public int pixelX,pixelY;
	public int moveDir;
	/**
	 * Pixel position saved by startMove; with looping on, each wrap to frame 0 under delay 0 snaps
	 * back here.
	 */
	public int savedY,savedX;
	private  AnimationData map;
	private UnitStats stats;
	/**
	 * facing is the animation index mod 4; startTileX and startTileY stay -1 except during a tile
	 * step.
	 */
	public int facing,startTileX,startTileY;
	/**
	 * Set by startMove for a tile step and cleared when the final pass ends.
	 */
	public boolean pushing;
	public int col,row;
	public int animIndex;
	/**
	 * phase counts passes from 1 up to delay; delay 0 cycles the frames endlessly and -1 leaves
	 * the frame still.
	 */
	private int stepIndex,phase,delay;
	/**
	 * When the final pass ends, autoRestart switches to the baseIndex group at the current facing
	 * with delay 0; otherwise delay becomes -1.
	 */
	public boolean looping,autoRestart;
	public int id;
	public int side;
	public int health,stamina;
	/**
	 * Grows by gaugeStep on each tickGauge; spendGauge takes from tens alone.
	 */
	public  TwoDigitNumber gauge;
	public  TwoDigitNumber gaugeStep;
	public boolean[] flags;

	/**
	 * First index of a four-facing animation group, set by setState; -1 until then.
	 */
	private int baseIndex;
	/**
	 * Group starts (animIndex minus facing) that count as tile steps.
	 */
	public static final int [] CHECK_SLOTS ={4,20,24};
	/**
	 * Maps a frame part's transform code to the value passed when drawing a sub-region; code 0
	 * takes the whole-sheet path instead.
	 */
	public static final int [] FLIP_INDEX={0, 5, 3, 6, 2, 7, 1, 4};

	public Walker(AnimationData map) {
		this.moving =false;
		this.looping =false;
		this.autoRestart =true;
		pixelY=pixelX=0;
		savedX=savedY=0;
		facing=-1;
		startTileX=startTileY=-1;
		col=row=0;
		pushing=false;
		animIndex=stepIndex=-1;
		phase=delay=-1;
		moveDir=-1;
		baseIndex=-1;
		health=stamina=-1;
		gauge=new TwoDigitNumber(0,0);
		gaugeStep=null;
		this.map=map;
		this.flags= new boolean[4];
		drawEnabled=true;
	}
	public boolean drawEnabled=true;


	public final void setFacing(int facing) {
		// Uses delay 0, so the chosen animation cycles until the next startMove.
		startMoveFacing(baseIndex,facing, 0);
	}

	/**
	 * Health stays within 0 to stats.maxHp.
	 */
	public final void addHp(int delta) {
		this.health += delta;
		if (this.health < 0) {
			this.health = 0;
		}
		if (health> stats.maxHp) {
			health= stats.maxHp;
		}
	}

	public final void addMp(int delta) {
		stamina += delta;
		if (stamina < 0) {
			stamina = 0;
		}
		if (stamina > this.stats.maxMp) {
			stamina = this.stats.maxMp;
		}
	}

	public final boolean addExp(int delta) {
		// Below level 9, reaching 100 costs 100 and gives one level per call, so 90 plus 25 leaves
		// 15 and returns true; at level 9 exp caps at 99.
		stats.exp += delta;
		if (stats.level !=9) {
			if (stats.exp >= 100) {
				this.stats.exp -= 100;
				levelUp();
				return true;
			}
		}else{
			if (stats.exp >= 99) {
				stats.exp = 99;
			}
		}
		return false;
	}

	// 1 when the other walker faces this one, -1 when it faces away, 0 otherwise
	private int computeFacing(Walker other) {
		// With the other unit facing 0, the result is 1 when dy exceeds |dx|: rows 5 and 2 with
		// columns one apart give dy 3 and 1. Exact diagonals give 0. Facings 1, 2 and 3 run the
		// same test mirrored or on the column axis.
		int face=1;
		int dx = col - other.col;
		int dy= this.row - other.row;
		System.out.println("xtile = "+ col);
		System.out.println("ytile = "+ row);
		System.out.println("targetSp.xtile = "+ other.col);
		System.out.println("targetSp.ytile = "+ other.row);
		switch (other.facing) {
			case 0:
				if (dy > 0 && Math.abs(dx) < dy) {
					face=1;
				}
				else if (dy < 0 && Math.abs(dx) < -dy) {
					face=-1;
				}
				else {
					face=0;
				}
				break;
			case 1:
				if (dy > 0 && Math.abs(dx) < dy) {
					face=-1;
				}
				else if (dy < 0 && Math.abs(dx) < -dy) {
					face=1;
				}
				else {
					face=0;
				}
				break;
			case 2:
				if (dx > 0 && Math.abs(dy) < dx) {
					face=1;
				}
				else if (dx < 0 && Math.abs(dy) < -dx) {
					face=-1;
				}
				else {
					face=0;
				}
				break;
			case 3:
				if (dx > 0 && Math.abs(dy) < dx) {
					face=-1;
				}
				else if (dx < 0 && Math.abs(dy) < -dx) {
					face=1;
				}
				else {
					face=0;
				}
				break;
			default:
				face = 0;
				break;

		}
		return face;
	}

	/**
	 * Skills are cleared before load so the new level's list replaces the old one. Health and
	 * stamina rise by the gain in their maximum, so 30/50 becomes 40/60.
	 */
	private void levelUp() {
		stats.level++;
		int previousMaxHp = stats.maxHp;
		int previousMaxMp=stats.maxMp;
		this.stats.skills.removeAllElements();
		stats.load(getTypeId(),stats.level);
		this.health += this.stats.maxHp - previousMaxHp;
		this.stamina += this.stats.maxMp -previousMaxMp;
	}
	/**
	 * Type codes below 2 use attack minus the target's defense. Codes 2 to 14 add the skill's power
	 * to magic attack minus magic defense. Code 15 and up heals, capped at the target's missing
	 * health. Facing 1 gives times 1.5 (10 becomes 15) and facing -1 halves it (10 becomes 5). Damage
	 * never exceeds the target's remaining health.
	 */
	public final int calcEffect(int index,Walker target) {
		 // Only entry 0, the type code, is read from the skill array.
		 int [] std=(int[])stats.skills.elementAt(index);
		int damage;
		if (std[0] < 2) {
			int face= computeFacing(target);
			damage = getAttack() - target.getDefense();
			System.out.println("face = "+ face);
			switch (face){
			case -1:
				damage /=2;
				break;
			case 1:
				// Integer arithmetic, so 7 becomes 10, and 7 halved becomes 3.
				damage = damage *3 / 2;
				break;
			}
			if  (target.health < damage ){
				damage = target.health;
			}

		}
		else if (std[0] < 15) {
			int face= computeFacing(target);
			System.out.println("face = "+ face);
			damage= UnitStats.skillPowers[std[0]] + getMagicAttack() - target.getMagicDefense();
			switch (face){
			case -1:
				damage /=2;
				break;
			case 1:
				damage = damage *3 / 2;
				break;
			}

			if  (target.health < damage ){
				damage = target.health;
			}

		}else{
			// Healing ignores facing and the target's defenses.
			damage = UnitStats.skillPowers[std[0]]  + getMagicAttack();
			if (target.getMaxHealth()- target.health < damage){
				damage =  target.getMaxHealth()- target.health;
			}
		}
		return damage;
	}


	/**
	 * Needs setGaugeStep first, since gaugeStep starts null. A zero step gets tens 4 after being
	 * added.
	 */
	public final void tickGauge() {
		gauge.add(gaugeStep);
		if (gaugeStep.tens == 0 && gaugeStep.units == 0) {
			gaugeStep.tens = 4;
		}
	}

	public final void spendGauge(int delta) {
		// Subtracts from tens only, with no lower bound.
		gauge.tens -= delta;
	}

	public final void setGaugeStep(TwoDigitNumber base, int offset) {
		// The step is base times (speed plus offset) through TwoDigitNumber.multiply, so init must
		// have set stats.
		gaugeStep = TwoDigitNumber.multiply(base, getSpeed() + offset);
	}

	/**
	 * Each call advances one frame. Under delay 0 the index wraps by modulo. Under a positive
	 * delay, the last frame of a non-final pass returns to frame 0 and counts the pass, and the
	 * last frame of the final pass ends the animation. While moving, each new frame adds its
	 * entries 4 and 5 to pixelX and pixelY.
	 */
	public final void nextFrame() {
		if (delay == 0) {
			stepIndex++;
			stepIndex %= map.frameData[animIndex].length;
			if (moving) {
				pixelX +=map.frameData[animIndex][stepIndex][4];
				pixelY +=map.frameData[animIndex][stepIndex][5];
				if ((stepIndex == 0) && looping) {
					pixelX = savedX;
					pixelY = savedY;
				}
			}
		}
		if (delay >0) {
			if (phase == delay ) {
				if (getLastFrame()) {
					if (autoRestart) {
						stepIndex = 0;
						animIndex = baseIndex + facing;
						// baseIndex -1 with facing 0 would give -1, so it is raised to 0.
						if (animIndex < 0) {
							animIndex=0;
						}
						delay = 0;
						phase = -1;
					}else{
						delay = -1;
					}
					if (pushing) {	
						pushing=false;
						startTileX = startTileY = -1;
					}
					return;
				}
				stepIndex ++;
				// Up and left steps (moveDir 1 and 3) move the cell when any pass reaches its last
				// frame.
				if (getLastFrame() && pushing) {
						switch (moveDir) {
						case 1:
							startTileY--;
							row--;
							break;
						case 3:
							startTileX--;
							col--;
							break;
						}
					}
			}
			else if (getLastFrame()) {
				stepIndex = 0;
				phase++;
			}
			else {
				// Down and right steps (moveDir 2 and 4) move the cell at frame 0 of a pass
				// handled here: never the first, which starts at -1, nor the final one.
				if (stepIndex == 0 && pushing) {
					switch (moveDir) {
						case 2:
							startTileY++;
							row++;
							break;
						case 4:
							++startTileX;
							col++;
							break;
					}

				}
				stepIndex++;
				if (getLastFrame() && pushing) {
					switch (moveDir) {
						case 1:
							startTileY--;
							row--;
							break;
						case 3:
							startTileX--;
							col--;
							break;
					}

				}
			}
			if (moving  ) {
				pixelX+=map.frameData[animIndex][stepIndex][4];
				pixelY +=map.frameData[animIndex][stepIndex][5];
			}
		}
	}

	public final void paint(o graphics, int x, int y) {
		drawSprite(graphics, pixelX + x, pixelY + y);
	}

	/**
	 * Each part holds an entry id, x and y offsets and a transform code; the entry gives source x,
	 * y, width and height.
	 */
	private void drawSprite(o graphics, int x, int y) {
		if (drawEnabled) {
		for (int i = 0; i < map.frameParts[animIndex][stepIndex].length; i++) {

		int id = map.frameParts[animIndex][stepIndex][i][0];

		byte xx = map.frameParts[animIndex][stepIndex][i][1];
		byte yy = map.frameParts[animIndex][stepIndex][i][2];
		byte trans = map.frameParts[animIndex][stepIndex][i][3];
		int srcX = map.entries[id][0];
		// Source corners are stored as signed bytes, so adding 256 restores 0 to 255: -56 becomes
		// 200.
		if (srcX < 0) {
			srcX += 256;
		}
		int srcY = map.entries[id][1];
		if (srcY < 0) {
			srcY += 256;
		}
		byte w = map.entries[id][2];
		byte h = map.entries[id][3];

		GameScreen.drawCount++;
		graphics.f(x + xx, y + yy, w, h);
		// Code 0 passes the whole sheet shifted by the source corner; other codes pass the source
		// rectangle with its FLIP_INDEX transform.
		if (trans == 0) {
			graphics.a(this.map.sheet, x + xx - srcX, y + yy - srcY, 0);
		}
		else {
			graphics.a(map.sheet, srcX, srcY, w, h, FLIP_INDEX[trans], xx + x, yy + y, 0);
		}
	}
		}
	}
	
	private int getAttackReachAt(int index){
		int result;
		// Index -1, meaning no usable skill, gives -1.
		if (index==-1) {
			result=-1;
		}else{
			int std[]=(int[])stats.skills.elementAt(index);
			result=UnitStats.skillRanges[std[0]];
		}
		return result;
	}
 	
	private int getSupportReachAt(int index){
		int result;
		if (index==-1) {
			result=-1;
		}else{
			int std[]=(int[])stats.skills.elementAt(index);
			result=UnitStats.skillRanges[std[0]];
		}
		return result;
	}
				

	private byte getWidth() {
		return this.map.frameData[this.animIndex][this.stepIndex][2];
	}

	private byte getOriginX() {
		return this.map.frameData[this.animIndex][this.stepIndex][0];
	}

	private byte getOriginY() {
		return this.map.frameData[this.animIndex][this.stepIndex][1];
	}

	public final int getSortShift() {
		// -1 for facings 0 and 2, 1 for facings 1 and 3.
		return facing == 0 || facing == 2 ? -1 : 1;
	}
	private boolean getLastFrame() {
		return stepIndex == map.frameData[animIndex].length - 1;
	}

	private boolean hasTrigger() {
		// True when the current group start is in CHECK_SLOTS.
		boolean result=false;
		for(int i=0;i< CHECK_SLOTS.length;i++) {
			if (matchesSlot(CHECK_SLOTS[i])) {
				result=true;
				break;
			}
		}
		return result;
	}
	/**
	 * facing is the index mod 4, so animations come in rows of four. stepIndex -1 makes the
	 * closing nextFrame() land on frame 0. Facings 1 and 3 claim the next tile at once, while 0 and
	 * 2 record the tile behind as the start.
	 */
	public final void startMove(int animIndex, int delay) {
		// An out-of-range index changes nothing here, so the closing nextFrame just advances the
		// current animation.
		if (animIndex >= 0 && animIndex < map.frameData.length) {
			this.facing = animIndex % 4;
			this.animIndex=animIndex;
			this.delay=delay;
			stepIndex=-1;
			phase=1;
			savedX=pixelX;
			savedY=pixelY;
			// Only a moving unit in a CHECK_SLOTS group gets a tile step; facings 1 and 3 pair
			// with moveDir 2 and 4, and facings 0 and 2 with moveDir 1 and 3.
			if (moving  && hasTrigger()) {
				switch (animIndex %4) {
				case 1:
					startTileX=col;
					startTileY=row;
					row++;
					pushing=true;
					moveDir=2;
					break;
				case 0:
					startTileX=col;
					startTileY=row-1;
					pushing=true;
					moveDir=1;
					break;	
				case 3:
					startTileX=col;
					startTileY=row;
					col++;
					pushing=true;
					moveDir=4;
					break;
				case 2:
					startTileX=col-1;
					startTileY=row;
					pushing=true;
					moveDir=3;
					break;
				}

			}
			}
			nextFrame();
		}

	public final void startMoveFacing(int baseIndex, int facing,  int delay) {
		// facing is set first, so it stands even when startMove rejects the index.
		this.facing = facing;
		startMove(baseIndex+ facing,delay);
	}

	public final void restore(Walker other) {
		// Takes position, pixel offset, facing and flags; animation and stats stay as they were.
		col =other.col;
		row =other.row;
		pixelX =other.pixelX;
		pixelY =other.pixelY;
		facing=other.facing;
		System.arraycopy(other.flags,0,flags,0,flags.length);
	}

	public final int getSkillCost(int index) {
		int ret;
				
		// An index at or past the end of the skill list costs 0.
		if (index >= stats.skills.size()) {
			ret=0;
		}else{
			int std[]=(int[])stats.skills.elementAt(index);
			ret=UnitStats.castCosts[std[0]];
		}
		return ret;
	}
			
	public final int getSkillRange(int index) {
		int ret;
		// An empty skill list gives 0 here, as in getSkillArea and getSkillType; otherwise the
		// index must exist in the list.
		if (stats.skills.size() == 0) {
			ret=0;	
		}else{
			int std[]=(int[])stats.skills.elementAt(index);
			ret=UnitStats.skillRanges[std[0]];
		}
		return ret;
	}
	
	public final boolean isOffensiveSkill(int index) {
		// Throws for an index at or past the list size.
		if(stats.skills.size() > index){
			int std[]=(int[])stats.skills.elementAt(index);
			return UnitStats.isOffensive[std[0]];
		}else{
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public final int getSkillArea(int index) {
		int result;
		if(stats.skills.size() == 0) {
			result=0;
		}else{
			int std [] =(int[])stats.skills.elementAt(index);
			result=UnitStats.skillAreas[std[0]];
		}
		return result;
	}

	public final int getSkillType(int index) {
		int result;
		if(stats.skills.size() == 0){
			result=0;	
		}
		else{
			int std [] =(int[])stats.skills.elementAt(index);
			result=std[0];
		}
		return result;
	}

	public final String getName() {
		return  stats.name;
	}
	/**
	 * Reads effectIds at index - 2, not the effect entry. An empty list or an index below 2 gives
	 * -1.
	 */
	public final int getSkillEffect(int index) {
		return stats.skills.size() == 0 || index-2 < 0 ? -1 : UnitStats.effectIds[index-2];
	}

	private boolean matchesSlot(int slot) {
		// animIndex minus facing is the group start, so 22 minus 2 gives 20.
		return animIndex -facing == slot;
	}

	public final void init(UnitStats stats,int value,int mode) {
		// Mode 1 gives side 1 and all flags true; any other mode gives side 0 and all flags false.
		// Health and stamina start full.
		this.id=value;
		this.side=mode;
		if (mode ==1) {
			side=1;
			for(int i=0;i<flags.length;i++) {
				flags[i]=true;
			}
		}else{
			side=0;
			for(int i=0;i<flags.length;i++) {
				flags[i] =false;
			}

		}
		this.stats = stats;
		health= this.stats.maxHp;
		stamina= this.stats.maxMp;
	}

	public final void setState(int base) {
		// Out-of-range bases are ignored.
		if (base >= 0 && base < map.frameData.length) {
			baseIndex = base;
		}
	}
	public final boolean hasMoved() {
		// For a tile-step group, true on frame 1 when facing 1 or 3, and on the last frame when
		// facing 0 or 2.
		return hasTrigger() && ((facing==3 || facing == 1) && stepIndex==1 || (facing==2 || facing==0) && getLastFrame());
	}

	public final boolean isHpBelow(int percent) {
		// Integer percent: 29 of 100 is 29, below 30.
		return health * 100 / stats.maxHp < percent;
	}

	public final int getMagicAttack() {
		return stats.magicAttack;
	}
	public final int getMagicDefense() {
		return stats.magicDefense;
	}
	public final int getMaxHealth() {
		return stats.maxHp;
	}
	public final int getMaxMp() {
		return stats.maxMp;
	}

	public final int getAttack() {
		return this.stats.attack;
	}

	public final int getLevel() {
		return this.stats.level;
	}

	public final int getDefense() {
		return this.stats.defense;
	}

	public final boolean checkPromotion() {
		// True only at levels 4 and 7.
		return this.stats.level ==4|| this.stats.level==7;
	}

	public final int getTypeId() {
		return this.stats.type;
	}

	public final int getExp() {
		return this.stats.exp;
	}
	public final int getAttackSkill() {
		// Scans down from attackSkillIndex for the first skill whose cost fits stamina: costs 0, 5
		// and 12 with stamina 8 return 1. Gives -1 when none fits.
		if (stats.attackSkillIndex !=-1) {
			for(int i=stats.attackSkillIndex;i >= 0;i--) {
				int std=((int[])stats.skills.elementAt(i))[0];
				int cost=UnitStats.castCosts[std];
				if (cost <= stamina) {
					return i;
				}
			}
			return -1;
		}
		else {
			return -1;
		}
	}
	/**
	 * Same scan, but only type codes 15 and up, the healing branch of calcEffect.
	 */
	public final int getSupportSkill() {
		if  (stats.supportSkillIndex!=-1) {
			for(int i=stats.supportSkillIndex;i >= 0;i--) {
				int std=((int[])stats.skills.elementAt(i))[0];
				if (std >= 15) {
					int cost=UnitStats.castCosts[std];
					if(cost <= stamina) {
						return i;
					}
				}
			}
			return -1;
		}
		else {
			return -1;
		}
	}

	public final int getAttackReach() {
		return  getAttackReachAt(getAttackSkill());
	}

	public final int getSupportReach() {
		return getSupportReachAt(getSupportSkill());
	}

	public final int getActionLength() {
		// Frames per pass times the pass count, so 4 frames and delay 3 give 12.
		return map.frameData[animIndex].length * delay;
	}

	public final int [] getSkillCosts() {
		// Costs follow the skill list order, as do the names from getSkillNames.
		int [] costs = new int[stats.skills.size() ];
		for(int i=0;i< stats.skills.size();i++) {
			int std[]=(int[])stats.skills.elementAt(i);	
			costs[i]=UnitStats.castCosts[std[0]];
		}
		return costs;
	}

	public final Vector getSkillNames() {
		Vector labels= new Vector();
		for(int i=0;i< stats.skills.size();i++) {
			int std[]=(int[])stats.skills.elementAt(i);
			labels.addElement(UnitStats.skillNameList[std[0]]);
		}
		return labels;
	}
	public final int[] getBounds() {
		// Left, top, width and lift, with the frame's origin subtracted from the pixel position.
		return new int[]{pixelX - this.getOriginX(), pixelY - getOriginY(), this.getWidth(), getLift()};
	}

	public final byte getLift() {
		// Entry 3 of the current frame, used as the height in getBounds.
		return this.map.frameData[animIndex][stepIndex][3];
	}

	/**
	 * Copies position, flags and facing only. The copy has no stats until init is called.
	 */
	public final Walker copy() {
		Walker copied= new Walker(this.map);
		copied.col =col;
		copied.row =row;
		copied.pixelX =pixelX;
		copied.pixelY =pixelY;
		System.arraycopy(flags,0,copied.flags,0,flags.length);
		copied.facing=facing;
		return copied;
	}
	public final int getMoveRange() {
		return stats.moveRange;
	}

	public final int getSpeed() {
		return stats.speed;
	}

}
