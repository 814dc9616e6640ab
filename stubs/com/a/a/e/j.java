// Stand-in for the phone runtime: the MIDP Display, which keeps the current canvas.
package com.a.a.e;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class j {
    private static final Hashtable displays = new Hashtable();
    private c current;

    public static synchronized j a(MIDlet midlet) {
        j display = (j) displays.get(midlet);
        if (display == null) {
            display = new j();
            displays.put(midlet, display);
        }
        return display;
    }

    /** setCurrent: hides the old canvas and shows the new one. */
    public void a(c canvas) {
        if (current == canvas) {
            return;
        }
        if (current != null) {
            current.hideNotify();
        }
        current = canvas;
        canvas.showNotify();
    }
}
