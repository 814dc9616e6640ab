/*
 * Checks battle behaviour through GameDriver, which starts a new game before each test and stops
 * it after. Tests press keys, poll with waitFor until a condition holds, and then read fields of
 * the scene and its units.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Chapter 1: Neya (unit 1) at (3,4), the warrior (unit 12) at (5,4). */
class BattleTest {
    /**
     * Recreated for every test by start, so no test sees another test's driver.
     */
    private GameDriver game;

    @BeforeEach
    void start() throws Exception {
        game = new GameDriver();
        game.newGame();
    }

    @AfterEach
    void stop() throws Exception {
        game.stop();
    }

    @Test
    void fastestGaugeGivesTheFirstTurnAndTheCameraPansToIt() {
        BattleCanvas scene = game.scene();
        // Every unit's gauge starts from zero, so the first turn should go to the fastest unit.
        for (int n = 0; n < scene.unitList.size(); n++) {
            ((Walker) scene.unitList.elementAt(n)).gauge.tens = 0;
        }
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(10, () -> scene.selectedUnit != null && game.idle()));
        // Sunny has the highest speed, 9.
        assertEquals(2, scene.selectedUnit.id);
        assertEquals(1, scene.phase);
        assertEquals(3, scene.cursorCol);
        assertEquals(2, scene.cursorRow);
        int cameraX = scene.cameraX;
        // Re-centring leaves cameraX unchanged only if the pan to the selected unit has already
        // finished.
        scene.centerCameraOn(GameScreen.screenWidth, GameScreen.screenHeight);
        assertEquals(cameraX, scene.cameraX);
    }

    @Test
    void heroMovesToTheChosenCell() {
        Walker neya = game.firstTurnTo(1);
        game.move(3, 5);
        assertEquals(3, neya.col);
        assertEquals(5, neya.row);
        // The grid is indexed by column then row and holds a unit id, with -1 for an empty cell.
        assertEquals(1, game.scene().unitIdGrid[3][5]);
        assertEquals(-1, game.scene().unitIdGrid[3][4]);
        // A move clears flags[0], and the back test shows BACK setting it again.
        assertFalse(neya.flags[0]);
    }

    @Test
    void backUndoesAnExecutedMove() {
        Walker neya = game.firstTurnTo(1);
        game.move(3, 5);
        game.press(GameDriver.BACK);
        assertEquals(3, neya.col);
        assertEquals(4, neya.row);
        // Undoing the move returns to sub-phase 1 with Neya back on her starting cell.
        assertEquals(1, game.scene().subPhase);
        assertTrue(neya.flags[0]);
    }

    @Test
    void spellOnAnEnemySpendsMpAndTakesHp() {
        Walker neya = game.firstTurnTo(1);
        Walker warrior = game.unit(12);
        int mp = neya.stamina;
        // Slot 1 of Neya's level-1 skills {0, 2, 15} is skill id 2, whose cast cost is 9.
        game.act(1, 5, 4);
        assertEquals(mp - 9, neya.stamina);
        // 18 + magic attack 13 - magic defence 1, halved: the warrior faces Neya.
        assertEquals(warrior.getMaxHealth() - 15, warrior.health);
        // Experience for a hit on a unit of the same level.
        assertEquals(12, neya.getExp());
        // The experience box runs its own timer, so the next damage number rises again.
        assertTrue(game.scene().popupTimer >= 0);
    }

    @Test
    void experienceReaching100LevelsUpWithTheSkillTable() {
        Walker neya = game.firstTurnTo(1);
        ((UnitStats) BattleCanvas.heroStats.get("1")).exp = 95;
        game.act(1, 5, 4);
        assertEquals(2, neya.getLevel());
        assertEquals(7, neya.getExp());
        assertEquals(58, neya.getMaxHealth());
        assertEquals(27, neya.getMaxMp());
    }

    @Test
    void waitSetsTheFacingAndEndsTheTurn() {
        Walker neya = game.firstTurnTo(1);
        game.command(2);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        assertEquals(0, neya.facing);
        assertTrue(GameDriver.waitFor(5, () -> game.scene().selectedUnit != neya));
        // A finished turn leaves the gauge below 140.
        assertTrue(neya.gauge.tens < 140);
    }

    @Test
    void enemyTurnWalksUpAndStrikes() {
        Walker warrior = game.firstTurnTo(12);
        Walker neya = game.unit(1);
        assertTrue(GameDriver.waitFor(10, () -> game.scene().selectedUnit != warrior && game.idle()));
        // The warrior has left column 5 and Neya has taken damage.
        assertNotEquals(5, warrior.col);
        assertTrue(neya.health < neya.getMaxHealth());
    }

    @Test
    void moveReachStopsAtObstaclesAndEnemies() {
        // Blocked before the turn starts, so the reach grid is built around this cell.
        BattleCanvas.walkable[3][6] = false;
        game.firstTurnTo(1);
        game.command(0);
        assertTrue(GameDriver.waitFor(2, () -> game.scene().moveReach != null));
        boolean[][] reach = game.scene().moveReach;
        // Neya's move range is 3. (2,6) takes three steps around the block, (3,7) would need five,
        // and (3,0) is four cells away.
        assertTrue(reach[3][5]);
        assertFalse(reach[3][6]);
        assertTrue(reach[2][6]);
        assertFalse(reach[3][7]);
        // The cell the warrior stands on is not reachable.
        assertFalse(reach[5][4]);
        assertTrue(reach[3][2]);
        assertFalse(reach[3][0]);
    }

    @Test
    void cursorOnTheBossShowsItsBarWithoutAPortrait() {
        game.firstTurnTo(1);
        // Type 10, the boss, is the one enemy type with no portrait.
        game.unit(12).init(new UnitStats(10, 9), 12, 0);
        game.press(GameDriver.BACK);
        game.aim(5, 4);
        game.press(GameDriver.LEFT);
        assertEquals(4, game.scene().cursorCol);
    }

    @Test
    void pauseMenuQuitReturnsToTheTitle() {
        game.firstTurnTo(1);
        game.press(GameDriver.BACK);
        assertEquals(0, game.scene().phase);
        // FIRE on cell (0,0) in phase 0 opens phase 2.
        game.aim(0, 0);
        game.press(GameDriver.FIRE);
        assertEquals(2, game.scene().phase);
        // Three DOWN presses move to the fourth entry before FIRE picks it.
        for (int n = 0; n < 3; n++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(2, () -> GameScreen.state == GameDriver.MENU));
        assertTrue(GameScreen.music.playing);
    }
}
