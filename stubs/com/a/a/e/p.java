// Stand-in for the phone runtime: the MIDP Image, loaded from the classpath or made blank.
package com.a.a.e;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class p {
    final BufferedImage image;

    private p(BufferedImage image) {
        this.image = image;
    }

    /** createImage(name): a PNG resource; names are taken from the classpath root. */
    public static p x(String name) throws IOException {
        InputStream in = p.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IOException("no image " + name);
        }
        try {
            BufferedImage read = ImageIO.read(in);
            if (read == null) {
                throw new IOException("not an image " + name);
            }
            BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.getGraphics().drawImage(read, 0, 0, null);
            return new p(argb);
        } finally {
            in.close();
        }
    }

    /** createImage(w, h): a mutable image, white. */
    public static p c(int w, int h) {
        BufferedImage blank = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blank.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new p(blank);
    }

    /** getGraphics */
    public o cb() {
        return new o(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
