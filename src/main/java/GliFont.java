/*
 * Loads a bitmap font from a resource and draws its glyphs in one of five colours. drawGlyph
 * builds each coloured glyph image the first time it is drawn and caches it per style and glyph.
 * If loading fails, images stays null and nothing is drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font. File: u1 glyph count, u1 height, then per glyph u1 width and
// height rows of (width + 7) / 8 bytes, the leftmost pixel in the top bit.
public class GliFont {
    private static final int[] COLORS = {0xffffff, 0xffff00, 0xff3030, 0x40ff40, 0x80c0ff};

    public int style;
    private int height;
    private int[] widths;
    private byte[][] bits;
    private Image[][] images;

    public void load(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readUnsignedByte();
            height = in.readUnsignedByte();
            widths = new int[count];
            bits = new byte[count][];
            for (int i = 0; i < count; i++) {
                widths[i] = in.readUnsignedByte();
                // Rows are rounded up to whole bytes, so a 5-pixel glyph uses one byte per row and
                // a 9-pixel glyph uses two.
                bits[i] = new byte[(widths[i] + 7 >> 3) * height];
                in.readFully(bits[i]);
            }
            in.close();
            images = new Image[COLORS.length][count];
        } catch (Exception e) {
        }
    }

    public void setStyle(int s) {
        style = s;
    }

    public void drawGlyph(int index, int x, int y, Graphics g) {
        if (images == null || index < 0 || index >= widths.length || widths[index] == 0) {
            return;
        }
        // A style outside 0..4 draws in the first colour.
        int s = style < 0 || style >= COLORS.length ? 0 : style;
        Image img = images[s][index];
        if (img == null) {
            int w = widths[index];
            int stride = w + 7 >> 3;
            int[] argb = new int[w * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < w; col++) {
                    // Column 0 is the top bit of its byte; column 9 is bit 0x40 of the row's
                    // second byte.
                    if ((bits[index][row * stride + (col >> 3)] & 0x80 >> (col & 7)) != 0) {
                        argb[row * w + col] = 0xff000000 | COLORS[s];
                    }
                }
            }
            // Unset pixels stay 0, which is fully transparent with alpha enabled.
            img = Image.createRGBImage(argb, w, height, true);
            images[s][index] = img;
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
