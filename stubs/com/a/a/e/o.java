// Stand-in for the phone runtime: the MIDP Graphics over java.awt.Graphics2D.
package com.a.a.e;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class o {
    private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;

    private final Graphics2D g;
    private l font = l.b(0, 0, 0);
    private int color;

    o(BufferedImage target) {
        this.g = target.createGraphics();
        g.setClip(0, 0, target.getWidth(), target.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font.font);
        setColor(0);
    }

    private static int left(int x, int w, int anchor) {
        return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
    }

    /** drawImage */
    public void a(p img, int x, int y, int anchor) {
        g.drawImage(img.image, left(x, img.getWidth(), anchor), top(y, img.getHeight(), anchor), null);
    }

    /** drawString */
    public void a(String s, int x, int y, int anchor) {
        int w = font.metrics.stringWidth(s);
        int base;
        // Anchors are not validated here; MIDP throws IllegalArgumentException for an illegal
        // anchor, such as VCENTER in drawString, while this stub centres the text.
        if ((anchor & BASELINE) != 0) {
            base = y;
        } else {
            base = top(y, font.getHeight(), anchor) + font.metrics.getAscent();
        }
        g.drawString(s, left(x, w, anchor), base);
    }

    /** drawRegion: the region (sx, sy, w, h) turned by transform 0..7, then placed by anchor. */
    public void a(p img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // MIDP also throws when the anchor is illegal or when the source is the image this
        // Graphics draws on; neither is checked here.
        if (sx < 0 || sy < 0 || w < 0 || h < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()
                || transform < 0 || transform > 7) {
            throw new IllegalArgumentException("region outside the image");
        }
        if (w == 0 || h == 0) {
            return;
        }
        boolean turned = transform >= 4;
        int tw = turned ? h : w;
        int th = turned ? w : h;
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int dx, dy;
                switch (transform) {
                    case 1: dx = px; dy = h - 1 - py; break;               // MIRROR_ROT180
                    case 2: dx = w - 1 - px; dy = py; break;               // MIRROR
                    case 3: dx = w - 1 - px; dy = h - 1 - py; break;       // ROT180
                    case 4: dx = py; dy = px; break;                       // MIRROR_ROT270
                    case 5: dx = h - 1 - py; dy = px; break;               // ROT90
                    case 6: dx = py; dy = w - 1 - px; break;               // ROT270
                    case 7: dx = h - 1 - py; dy = w - 1 - px; break;       // MIRROR_ROT90
                    default: dx = px; dy = py; break;                      // NONE
                }
                out.setRGB(dx, dy, img.image.getRGB(sx + px, sy + py));
            }
        }
        g.drawImage(out, left(x, tw, anchor), top(y, th, anchor), null);
    }

    /** setFont */
    public void a(l f) {
        font = f;
        g.setFont(f.font);
    }

    /** getFont */
    public l bT() {
        return font;
    }

    /** setColor(r, g, b) */
    public void c(int r, int gr, int b) {
        // Out-of-range components are masked to 0..255 here, whereas MIDP throws
        // IllegalArgumentException.
        setColor(((r & 0xFF) << 16) | ((gr & 0xFF) << 8) | (b & 0xFF));
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        g.setColor(new Color(color));
    }

    public int getColor() {
        return color;
    }

    /** drawLine */
    public void c(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** drawRect */
    public void d(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** fillRect */
    public void e(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** setClip */
    public void f(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void translate(int x, int y) {
        g.translate(x, y);
    }

    private Rectangle clip() {
        Rectangle r = g.getClipBounds();
        return r != null ? r : new Rectangle(0, 0, 0, 0);
    }

    /** getClipX */
    public int bR() {
        return clip().x;
    }

    /** getClipY */
    public int bS() {
        return clip().y;
    }

    /** getClipWidth */
    public int bQ() {
        return clip().width;
    }

    /** getClipHeight */
    public int bP() {
        return clip().height;
    }
}
