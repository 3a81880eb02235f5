// A stand-in audio output for machines without a sound device: a Java Sound mixer whose
// SourceDataLines take what is played and discard it, at the rate a sound card would play it.
// Java Sound finds it through src/main/resources/META-INF/services/javax.sound.sampled.spi.MixerProvider;
// it offers its mixer only when no other mixer has a SourceDataLine, so a real device wins.
package nosound;

import java.util.ServiceLoader;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "discards what is played", "1") {
    };
    static final Line.Info LINE = new Line.Info(SourceDataLine.class);
    private static Boolean s_noDevice;

    static synchronized boolean noDevice() {
        if (s_noDevice == null) {
            s_noDevice = true;
            for (MixerProvider provider : ServiceLoader.load(MixerProvider.class)) {
                if (provider instanceof SilentMixerProvider) {
                    continue;
                }
                for (Mixer.Info info : provider.getMixerInfo()) {
                    if (provider.getMixer(info).isLineSupported(LINE)) {
                        s_noDevice = false;
                    }
                }
            }
        }
        return s_noDevice;
    }

    public Mixer.Info[] getMixerInfo() {
        return noDevice() ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("no such mixer: " + info);
        }
        return new SilentMixer();
    }

    /** The mixer: any number of silent SourceDataLines, in any format. */
    static class SilentMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[]{LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? -1 : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        /**
         * Reports open even before open() and after close(); a Java Sound mixer reports false
         * until it is opened.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new SilentLine();
        }
    }

    /** A line that takes the bytes written to it and sleeps as long as they would play. */
    static class SilentLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        private boolean open, running;
        private long frames;

        public void open(AudioFormat format, int bufferSize) { open(format); }
        public void open(AudioFormat format) { this.format = format; open = true; }
        public void open() { open = true; }
        public void close() { open = running = false; }
        public boolean isOpen() { return open; }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        /**
         * Returns at once, where a Java Sound line blocks until its buffer has played; write here
         * has already slept for the played time.
         */
        public void drain() { }
        public void flush() { }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return 4096; }
        public int available() { return 4096; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public float getLevel() { return -1; }
        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped, so the OPEN, START, STOP and CLOSE events a Java Sound line sends
         * never arrive.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        /**
         * A length that is not a whole number of frames is cut down and the shorter count
         * returned; Java Sound's write throws IllegalArgumentException for it.
         */
        public int write(byte[] b, int off, int len) {
            int frameCount = len / format.getFrameSize();
            frames += frameCount;
            try {
                Thread.sleep((long) (frameCount * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return frameCount * format.getFrameSize();
        }
    }
}
