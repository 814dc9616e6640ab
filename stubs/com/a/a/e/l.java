// Stand-in for the phone runtime: the MIDP Font over java.awt.Font.
package com.a.a.e;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public final class l {
    final Font font;
    final FontMetrics metrics;

    private l(Font font) {
        this.font = font;
        this.metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
    }

    /** getFont: face 0 system, 32 monospace, 64 proportional; style bit 1 bold; size 8 small, 0 medium, 16 large. */
    public static l b(int face, int style, int size) {
        String name = face == 32 ? Font.MONOSPACED : face == 64 ? Font.SANS_SERIF : Font.DIALOG;
        int points = size == 8 ? 12 : size == 16 ? 16 : 14;
        return new l(new Font(name, (style & 1) != 0 ? Font.BOLD : Font.PLAIN, points));
    }

    /** charWidth */
    public int a(char ch) {
        return metrics.charWidth(ch);
    }

    public int getHeight() {
        return metrics.getHeight();
    }
}
