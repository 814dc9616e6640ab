/*
 * Takes a new game from the title: item 0 enters state 6, and BACK skips ahead to chapter 1's
 * battle, where loading is at 100, six units are placed and unit 1 opens the talk. FIRE then ends
 * the talk, and the scene must pass phase 4 before phase 3, with music playing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NewGameTest {
    @Test
    void newGameScrollsTheStoryIntoChapterOnesIntroAndReadyGo() throws Exception {
        GameDriver game = new GameDriver();
        game.toMenu();
        game.choose(0);
        assertEquals(6, GameScreen.state);
        game.press(GameDriver.BACK);
        assertTrue(GameDriver.waitFor(10, () -> GameScreen.state == GameDriver.BATTLE
                && game.canvas().scene != null && game.canvas().scene.talkLineCount > 0));
        BattleCanvas scene = game.canvas().scene;
        assertEquals(1, GameScreen.chapter);
        assertEquals(100, GameScreen.loadProgress);
        assertEquals(6, scene.unitsById.size());
        assertEquals("敌人就在前方，大家小心！\n", scene.talkTitle);
        assertEquals(1, scene.talkUnitId);
        game.press(GameDriver.FIRE);
        // Waiting for 4 first makes the test fail if the scene skips that phase on its way to 3.
        assertTrue(GameDriver.waitFor(5, () -> scene.phase == 4));
        assertTrue(GameDriver.waitFor(5, () -> scene.phase == 3));
        assertTrue(GameScreen.music.playing);
        game.stop();
    }
}
