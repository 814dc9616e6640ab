// Stand-in for the phone runtime: the MIDP Canvas. paint goes into a fixed 176x220 image.
package com.a.a.e;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

public abstract class c {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 220;

    private final BufferedImage back = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage front = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private boolean pending;

    public void setFullScreenMode(boolean mode) {
    }

    public final void repaint() {
        pending = true;
    }

    /** Paints a pending repaint now, on the calling thread, and publishes the frame. */
    public final void serviceRepaints() {
        if (!pending) {
            return;
        }
        pending = false;
        paint(new o(back));
        synchronized (front) {
            front.getGraphics().drawImage(back, 0, 0, null);
        }
    }

    /** The last finished frame, scaled into w x h. */
    public final void drawFrame(Graphics g, int w, int h) {
        synchronized (front) {
            g.drawImage(front, 0, 0, w, h, null);
        }
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public abstract void paint(o g);
}
