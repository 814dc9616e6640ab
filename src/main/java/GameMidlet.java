/*
 * Keeps the one GameScreen and the MIDlet in static fields set by the constructor, so notifyGame
 * needs construction first; I() passes the screen to j.a(this).a and resumes music, and J() pauses
 * it.
 */
import com.a.a.e.j;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameScreen canvas;
    public static GameMidlet instance= null;
    public GameMidlet() {
        canvas= new GameScreen();
        instance=this;
    }

    public static void notifyGame(){
        instance.dB();
    }

    @Override
    public final void I() {
        j.a(this).a(canvas);
        GameScreen.resumeMusic();
    }

    @Override
    public final void J() {
        GameScreen.pauseMusic();
    }

    @Override
    public final void c(boolean unconditional) {
    }
}
