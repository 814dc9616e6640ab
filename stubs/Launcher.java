// Stand-in for the phone runtime's part in starting the game: creates GameMidlet, starts it,
// shows its canvas in a window (scaled 2x), passes keys, and ends the program when the MIDlet
// calls dB or the window closes.
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class Launcher {
    private static final int SCALE = 2;

    private Launcher() {
    }

    /** The phone's key code for a key, or 0: arrows -1..-4, Enter fire -5, Escape or Backspace back -7, digits as characters. */
    static int keyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP: return -1;
            case KeyEvent.VK_DOWN: return -2;
            case KeyEvent.VK_LEFT: return -3;
            case KeyEvent.VK_RIGHT: return -4;
            case KeyEvent.VK_ENTER: return -5;
            case KeyEvent.VK_ESCAPE:
            case KeyEvent.VK_BACK_SPACE: return -7;
            default:
                char ch = e.getKeyChar();
                return ch >= '0' && ch <= '9' ? ch : 0;
        }
    }

    public static void main(String[] args) throws Exception {
        GameMidlet midlet = new GameMidlet();
        midlet.I();
        GameScreen canvas = GameMidlet.canvas;
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("RS_Angel");
            JPanel screen = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    canvas.drawFrame(g, getWidth(), getHeight());
                }
            };
            screen.setPreferredSize(new Dimension(176 * SCALE, 220 * SCALE));
            frame.add(screen);
            frame.pack();
            frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    int code = keyCode(e);
                    if (code != 0) {
                        canvas.keyPressed(code);
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    int code = keyCode(e);
                    if (code != 0) {
                        canvas.keyReleased(code);
                    }
                }
            });
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    midlet.dB();
                }
            });
            new Timer(40, e -> screen.repaint()).start();
            frame.setVisible(true);
        });
        midlet.awaitDestroyed(0);
        System.exit(0);
    }
}
