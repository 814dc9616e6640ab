import com.a.a.e.j;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static MainCanvas canvas;
    public static GameMidlet instance= null;
    public GameMidlet() {
        // The canvas is built here so GameMidlet.canvas is already set when loading code redraws
        // through it.
        canvas= new MainCanvas();
        instance=this;
    }

    public static void notifyGame(){
        instance.dB();
    }

    @Override
    public final void I() {
        j.a(this).a(canvas);
        MainCanvas.resumeMusic();
    }

    @Override
    public final void J() {
        MainCanvas.pauseMusic();
    }

    @Override
    public final void c(boolean unconditional) {
    }
}
