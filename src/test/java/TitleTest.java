/*
 * Waits for the logo sequence to reach the title menu. Then checks that the title track plays with
 * its Player started, that item 0 is highlighted, and that RIGHT moves to item 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

class TitleTest {
    /** The player SoundPlayer keeps for the track it plays. */
    static Player titlePlayer() throws Exception {
        // The Player is read by reflection from SoundPlayer's field named player; TitleMenuTest
        // uses this helper too.
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(GameScreen.music);
    }

    @Test
    void logoSequenceReachesTheTitleMenuWithTheTitleMusic() throws Exception {
        GameDriver game = new GameDriver();
        game.toMenu();
        assertTrue(GameScreen.music.playing);
        assertEquals(Player.STARTED, titlePlayer().getState());
        assertEquals(0, game.canvas().menuIndex);
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.canvas().menuIndex);
    }
}
