/*
 * Loads one animation set from a stream and draws its frames as regions of shared sprite images.
 * load flattens every part into seven shorts in parts, and frameStart gives each frame's slice of
 * that table. Sequences keep three bytes per step (frame, ticks, mark), which are read through
 * step. drawFrame binds the images from World.s_sprites when it is first needed, and draws nothing
 * until all of them exist or when the frame is out of range.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// One animation set of /anim.bin:
// u1 sprite count, u2 sprite ids (World.s_sprites[id - 117]);
// u2 frame count, per frame u1 part count, per part u1 sprite slot, u2 srcX, u2 srcY,
// u1 w, u1 h, s2 dx, s2 dy (part's top-left from the draw point);
// u1 sequence count, per sequence u1 length, per step u1 frame, u1 ticks, u1 mark;
// u2 data length, data bytes.
public class AnimSet {
    public byte[] data;
    public Image[] frameImages;
    private short[] spriteIds;
    private short[] frameStart;
    private short[] parts;
    private byte[][] sequences;

    public void load(DataInputStream in) throws Exception {
        int i;
        spriteIds = new short[in.readUnsignedByte()];
        for (i = 0; i < spriteIds.length; i++) {
            spriteIds[i] = (short) in.readUnsignedShort();
        }
        int frames = in.readUnsignedShort();
        frameStart = new short[frames + 1];
        // The buffer doubles whenever the next part's seven shorts would not fit, so parts of any
        // count can be read.
        short[] buf = new short[64];
        int n = 0;
        for (i = 0; i < frames; i++) {
            frameStart[i] = (short) n;
            int count = in.readUnsignedByte();
            for (int j = 0; j < count; j++) {
                if (n + 7 > buf.length) {
                    short[] b = new short[buf.length * 2];
                    System.arraycopy(buf, 0, b, 0, n);
                    buf = b;
                }
                buf[n++] = (short) in.readUnsignedByte();
                buf[n++] = (short) in.readUnsignedShort();
                buf[n++] = (short) in.readUnsignedShort();
                buf[n++] = (short) in.readUnsignedByte();
                buf[n++] = (short) in.readUnsignedByte();
                buf[n++] = in.readShort();
                buf[n++] = in.readShort();
            }
        }
        // Sentinel entry: frame f spans frameStart[f] up to frameStart[f + 1], so the last frame
        // also has an end.
        frameStart[frames] = (short) n;
        parts = new short[n];
        System.arraycopy(buf, 0, parts, 0, n);
        sequences = new byte[in.readUnsignedByte()][];
        for (i = 0; i < sequences.length; i++) {
            // Each step is three bytes, so a length of 4 reads 12 bytes.
            sequences[i] = new byte[in.readUnsignedByte() * 3];
            in.readFully(sequences[i]);
        }
        data = new byte[in.readUnsignedShort()];
        in.readFully(data);
    }

    // Takes the set's sprites from World.s_sprites; stays unbound while one is missing
    private void bind() {
        if (spriteIds == null) {
            return;
        }
        Image[] images = new Image[spriteIds.length];
        for (int i = 0; i < images.length; i++) {
            // Sprite ids start at 117, so id 117 is slot 0 of World.s_sprites.
            images[i] = World.s_sprites[spriteIds[i] - 117];
            if (images[i] == null) {
                return;
            }
        }
        frameImages = images;
    }

    public void clearCache() {
        frameImages = null;
        bind();
    }

    public void release() {
        frameImages = null;
    }

    public void drawFrame(int frame, int x, int y, boolean flipH, boolean flipV) {
        if (frameImages == null) {
            bind();
            if (frameImages == null) {
                return;
            }
        }
        if (frame < 0 || frame >= frameStart.length - 1) {
            return;
        }
        Graphics g = World.s_canvasGraphics;
        // Flipping both ways is a 180-degree rotation.
        int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        for (int p = frameStart[frame]; p < frameStart[frame + 1]; p += 7) {
            int w = parts[p + 3];
            int h = parts[p + 4];
            // A mirrored part is reflected around x as a whole. With x 100, dx 4 and w 10 it is
            // drawn at 104, or at 86 when flipped.
            int px = flipH ? x - parts[p + 5] - w : x + parts[p + 5];
            int py = flipV ? y - parts[p + 6] - h : y + parts[p + 6];
            g.drawRegion(frameImages[parts[p]], parts[p + 1], parts[p + 2], w, h, transform, px, py,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public int sequenceCount() {
        return sequences == null ? 0 : sequences.length;
    }

    public int sequenceLength(int seq) {
        return seq < 0 || seq >= sequenceCount() ? 0 : sequences[seq].length / 3;
    }

    public int sequenceFrame(int seq, int step) {
        return step(seq, step, 0);
    }

    public int sequenceTicks(int seq, int step) {
        return step(seq, step, 1);
    }

    public int sequenceMark(int seq, int step) {
        return step(seq, step, 2);
    }

    private int step(int seq, int step, int field) {
        // Out-of-range steps and sequences read as 0, which tick treats as a frame of length zero.
        if (step < 0 || step >= sequenceLength(seq)) {
            return 0;
        }
        return sequences[seq][step * 3 + field] & 0xff;
    }
}
