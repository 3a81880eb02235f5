// Stand-in for the emulator's mutable image: microemu-javase-swing 2.0.4's J2SEDisplayGraphics
// draws drawRGB with BufferedImage.setRGB on this image, which ignores the pixels' alpha and the
// clip that MIDP 2.0 asks it to honour. This class has the same name, members and behaviour and
// comes first on the class path; its image draws what setRGB is given as an ARGB image through
// the Graphics it handed out last (the one drawRGB's Graphics wraps), so alpha blends and the
// clip and translation apply.
package org.microemu.device.j2se;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Graphics;
import org.microemu.device.MutableImage;

public class J2SEMutableImage extends MutableImage {
    private BufferedImage img;
    private Graphics2D last;

    public J2SEMutableImage(int width, int height) {
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB) {
            public Graphics2D createGraphics() {
                return last = super.createGraphics();
            }

            public void setRGB(int x, int y, int w, int h, int[] rgb, int offset, int scan) {
                BufferedImage pixels = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                pixels.setRGB(0, 0, w, h, rgb, offset, scan);
                last.drawImage(pixels, x, y, null);
            }
        };
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
    }

    public Graphics getGraphics() {
        Graphics2D g = img.createGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(g, this);
        graphics.setColor(0);
        return graphics;
    }

    public boolean isMutable() {
        return true;
    }

    public int getHeight() {
        return img.getHeight();
    }

    public java.awt.Image getImage() {
        return img;
    }

    public int getWidth() {
        return img.getWidth();
    }

    public int[] getData() {
        return img.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
    }

    public MutableImage scale(int factor) {
        J2SEMutableImage scaled = new J2SEMutableImage(getWidth() * factor, getHeight() * factor);
        Graphics2D g = scaled.img.createGraphics();
        g.scale(factor, factor);
        g.drawImage(img, 0, 0, null);
        return scaled;
    }

    public void getRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height) {
        img.getRGB(x, y, width, height, rgb, offset, scan);
    }
}
