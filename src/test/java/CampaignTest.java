/*
 * Plays chapters through GameDriver and checks the save: a chapter 1 win loads chapter 2 and saves
 * it for Continue, losing Neya returns to the title, and a chapter 6 save ends in the credits.
 * GameScreen and BattleCanvas.heroStats are static, so every game must be stopped before the next
 * one starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.a.a.l.f;

class CampaignTest {
    private GameDriver game;

    @AfterEach
    void stop() throws Exception {
        // game.stop clears running, so a game that a test has already stopped is not stopped a
        // second time.
        if (GameScreen.running) {
            game.stop();
        }
    }

    /** On Neya's turn: the archer and the mage fall, and a spell finishes the warrior off. */
    private void winChapter() {
        game.firstTurnTo(1);
        // Two enemies are set to 0 HP and unit 12 to 1, so the spell at (5,4) leaves no enemy
        // standing.
        game.unit(22).health = 0;
        game.unit(32).health = 0;
        game.unit(12).health = 1;
        game.act(1, 5, 4);
        BattleCanvas scene = game.scene();
        assertEquals(6, scene.phase);
        assertTrue(GameDriver.waitFor(8, () -> GameScreen.state == GameDriver.BATTLE && scene.talkLineCount > 0));
        game.press(GameDriver.FIRE);
    }

    private static byte[] savedRecord() throws Exception {
        f store = f.c("RS_Angel", false);
        byte[] record = store.aT(store.es() - 1);
        store.ep();
        return record;
    }

    @Test
    void victoryLoadsTheNextChapterAndSavesItForContinue() throws Exception {
        game = new GameDriver();
        BattleCanvas chapter1 = game.newGame();
        ((UnitStats) BattleCanvas.heroStats.get("1")).exp = 95;
        winChapter();
        BattleCanvas chapter2 = game.toTalkOf(2);
        assertNotSame(chapter1, chapter2);
        assertEquals("黑暗的气息越来越浓了……\n", chapter2.talkTitle);

        // Three bytes a hero (id, level, experience), then the chapter; the kill gave 36.
        byte[] record = savedRecord();
        assertEquals(10, record.length);
        assertEquals(2, record[9]);
        // Neya, hero id 1, may sit in any of the three slots; offset 6 is taken when neither
        // offset 0 nor offset 3 holds id 1.
        int neya = record[0] == 1 ? 0 : record[3] == 1 ? 3 : 6;
        assertEquals(2, record[neya + 1]);
        assertEquals(31, record[neya + 2]);

        game.stop();
        // heroStats is static; clearing it makes the level and exp checked below come only from
        // the saved record.
        BattleCanvas.heroStats.clear();
        game = new GameDriver(game.saves);
        game.toMenu();
        // Menu item 1 is Continue, which reads the save made above.
        game.choose(1);
        game.toTalkOf(2);
        assertEquals(2, game.unit(1).getLevel());
        assertEquals(31, game.unit(1).getExp());
        assertEquals(58, game.unit(1).getMaxHealth());
    }

    @Test
    void losingNeyaEndsInGameOverAndTheTitle() throws Exception {
        game = new GameDriver();
        game.newGame();
        game.unit(1).health = 1;
        game.firstTurnTo(12);
        assertTrue(GameDriver.waitFor(10, () -> game.scene().phase == 7));
        assertTrue(GameDriver.waitFor(6, () -> GameScreen.state == GameDriver.MENU));
        assertTrue(GameDriver.waitFor(2, () -> BattleCanvas.heroStats.isEmpty()));
        assertTrue(GameScreen.music.playing);
    }

    @Test
    void winningChapterSixRollsTheCreditsThenTheTitle() throws Exception {
        game = new GameDriver();
        f store = f.c("RS_Angel", true);
        // A save at chapter 6 in the same layout: heroes 1 and 2 at level 1, hero 4 at level 2,
        // all with 0 exp.
        store.e(new byte[] {1, 1, 0, 2, 1, 0, 4, 2, 0, 6}, 0, 10);
        store.ep();
        game.toMenu();
        game.choose(1);
        game.toTalkOf(6);
        winChapter();
        BattleCanvas scene = game.scene();
        assertTrue(GameDriver.waitFor(5, () -> scene.phase == 8 && scene.helpLines != null));
        String credits = "";
        for (int n = 0; n < scene.helpLines.size(); n++) {
            credits += scene.helpLines.elementAt(n);
        }
        assertEquals(GameScreen.prologueText, credits);
        assertTrue(GameDriver.waitFor(10, () -> GameScreen.state == GameDriver.MENU));
        // Winning the last chapter leaves the saved chapter at 6.
        assertEquals(6, savedRecord()[9]);
    }
}
