/*
 * Checks Walker.calcEffect for kind 0 attack, kind 1 spell and kind 2 heal. The walkers are built
 * without a scene, take their stats from UnitStats, and have position and facing set by hand.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Walker.calcEffect: Neya (level 1) at (3,4) against a level 1 warrior at (4,4). */
class WalkerRulesTest {
    private static Walker unit(int type, int level, int side, int col, int row, int facing) {
        Walker unit = new Walker(null);
        unit.init(new UnitStats(type, level), type, side);
        unit.col = col;
        unit.row = row;
        unit.facing = facing;
        return unit;
    }

    private final Walker neya = unit(1, 1, 1, 3, 4, 3);

    @Test
    void physicalHitIsHalvedFromTheFrontAndRaisedByHalfFromBehind() {
        // physical attack 14 - physical defence 5
        assertEquals(9, neya.calcEffect(0, unit(12, 1, 0, 4, 4, 0)));
        // Facing 2 halves 9 to 4 by integer division; facing 3, the same as Neya's, gives 9 * 3 /
        // 2 = 13.
        assertEquals(4, neya.calcEffect(0, unit(12, 1, 0, 4, 4, 2)));
        assertEquals(13, neya.calcEffect(0, unit(12, 1, 0, 4, 4, 3)));
    }

    @Test
    void spellAddsItsPowerAndNeverTakesMoreThanTheHpLeft() {
        Walker warrior = unit(12, 1, 0, 4, 4, 3);
        // (18 + magic attack 13 - magic defence 1) * 3 / 2
        assertEquals(45, neya.calcEffect(1, warrior));
        warrior.health = 20;
        assertEquals(20, neya.calcEffect(1, warrior));
    }

    @Test
    void healAddsPowerToMagicAttackUpToTheMissingHp() {
        Walker sunny = unit(2, 1, 1, 3, 2, 3);
        sunny.health = 1;
        // 23 is magic attack 13 plus the heal's power of 10, which is below the missing HP; with
        // only 5 missing, the heal stops at 5.
        assertEquals(23, neya.calcEffect(2, sunny));
        sunny.health = sunny.getMaxHealth() - 5;
        assertEquals(5, neya.calcEffect(2, sunny));
    }
}
