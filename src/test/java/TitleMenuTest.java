/*
 * Checks each title menu item on a fresh game per test: the five items wrap, help pages stay in
 * range and BACK resets them, and the sound item releases and restarts the title track. Exit ends
 * the loop, and Continue without a save keeps the menu usable.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TitleMenuTest {
    private GameDriver game;

    @BeforeEach
    void start() throws Exception {
        // soundOn is static and outlives a game, so it is set on before the driver brings up the
        // title music.
        GameScreen.soundOn = true;
        game = new GameDriver();
        game.toMenu();
    }

    @AfterEach
    void stop() throws Exception {
        if (GameScreen.running) {
            game.stop();
        }
    }

    @Test
    void upAndDownWrapAroundTheFiveItems() {
        // From item 0, UP wraps to the last item, 4, and DOWN wraps back to 0.
        game.press(GameDriver.UP);
        assertEquals(4, game.canvas().menuIndex);
        game.press(GameDriver.DOWN);
        assertEquals(0, game.canvas().menuIndex);
    }

    @Test
    void helpPagesTurnOnlyWithinTheTextAndBackReturns() {
        game.choose(2);
        assertEquals(4, game.canvas().screenMode);
        assertTrue(GameScreen.pageCount > 1);
        game.press(GameDriver.UP);
        assertEquals(0, GameScreen.currentPage);
        game.press(GameDriver.DOWN);
        assertEquals(1, GameScreen.currentPage);
        while (GameScreen.currentPage < GameScreen.pageCount - 1) {
            game.press(GameDriver.DOWN);
        }
        // One DOWN past the last page leaves the page unchanged.
        game.press(GameDriver.DOWN);
        assertEquals(GameScreen.pageCount - 1, GameScreen.currentPage);
        game.press(GameDriver.BACK);
        assertEquals(0, game.canvas().screenMode);
        assertEquals(0, GameScreen.currentPage);
    }

    @Test
    void soundToggleReleasesAndRestartsTheTitleTrack() throws Exception {
        game.choose(3);
        assertEquals(5, game.canvas().screenMode);
        game.press(GameDriver.FIRE);
        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.music.playing);
        // With sound off, SoundPlayer holds no Player at all, not just a stopped one.
        assertNull(TitleTest.titlePlayer());
        game.press(GameDriver.FIRE);
        assertTrue(GameScreen.soundOn);
        assertEquals(Player.STARTED, TitleTest.titlePlayer().getState());
        game.press(GameDriver.BACK);
        assertEquals(0, game.canvas().screenMode);
    }

    @Test
    void exitEndsTheGameLoopAndTheMidlet() throws Exception {
        game.choose(4);
        assertTrue(game.midlet.awaitDestroyed(3000));
        // Exit clears running itself, so the tear-down skips game.stop.
        assertFalse(GameScreen.running);
    }

    @Test
    void continueWithoutASaveLeavesTheMenuUsable() {
        game.choose(1);
        // The pause gives the game time to react to the choice before the menu state is checked.
        GameDriver.sleep(300);
        assertEquals(GameDriver.MENU, GameScreen.state);
        game.press(GameDriver.RIGHT);
        assertEquals(2, game.canvas().menuIndex);
    }
}
