/*
 * Stand-in for the Nokia UI API's DirectUtils on this host (MicroEmulator). MicroEmulator's own
 * mutable images are opaque RGB, so createImage returns one backed by an ARGB BufferedImage that
 * keeps the alpha and still draws through MicroEmulator's normal paths.
 */
package com.nokia.mid.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public final class DirectUtils {

    private DirectUtils() {
    }

    /** A mutable width x height image whose pixels start as argb; 0 is fully transparent. */
    public static Image createImage(int width, int height, int argb) {
        return new ArgbImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    private static final class ArgbImage extends J2SEMutableImage {

        private final BufferedImage argbImage;

        ArgbImage(int width, int height, int argb) {
            super(width, height);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = argbImage.createGraphics();
            g2d.setComposite(AlphaComposite.Src);
            g2d.setColor(new Color(argb, true));
            g2d.fillRect(0, 0, width, height);
            g2d.dispose();
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public Graphics getGraphics() {
            Graphics2D g2d = argbImage.createGraphics();
            g2d.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g2d, this);
        }
    }
}
