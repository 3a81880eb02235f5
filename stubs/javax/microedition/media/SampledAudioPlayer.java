// Stand-in for the emulator's wav player: microemu-midp 2.0.4's SampledAudioPlayer, which
// Manager.createPlayer makes for "audio/x-wav", always answers getState() 0, so a game that waits
// for PREFETCHED never starts a sound. This class has the same name and comes first on the class
// path. It keeps the MIDP states and plays the PCM data through a Java Sound SourceDataLine, in a
// thread of its own, setLoopCount times (-1: until stopped).
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player {
    private final Vector listeners = new Vector();
    private String type;
    private AudioFormat format;
    private byte[] data;
    private int loops = 1;
    private volatile int state = UNREALIZED;
    private volatile Thread thread;
    private SourceDataLine line;

    public boolean open(InputStream in, String type) {
        this.type = type;
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            format = audio.getFormat();
            data = audio.readAllBytes();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (data == null) {
            throw new MediaException("no audio data");
        }
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        SourceDataLine out;
        try {
            out = AudioSystem.getSourceDataLine(format);
            out.open(format);
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        out.start();
        line = out;
        state = STARTED;
        thread = new Thread(() -> play(out));
        thread.setDaemon(true);
        thread.start();
        fire(PlayerListener.STARTED);
    }

    private void play(SourceDataLine out) {
        Thread me = Thread.currentThread();
        for (int i = 0; thread == me && (loops < 0 || i < loops); i++) {
            for (int off = 0; thread == me && off < data.length; off += 1024) {
                out.write(data, off, Math.min(1024, data.length - off));
            }
        }
        if (thread == me) {
            out.drain();
        }
        out.close();
        synchronized (this) {
            if (thread == me) {
                thread = null;
                state = PREFETCHED;
                fire(PlayerListener.END_OF_MEDIA);
            }
        }
    }

    /**
     * On a closed player this returns quietly; the MIDP Player contract throws
     * IllegalStateException there.
     */
    public synchronized void stop() {
        if (state == STARTED) {
            thread = null;
            state = PREFETCHED;
            line.stop();
            line.flush();
            fire(PlayerListener.STOPPED);
        }
    }

    public void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            stop();
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
            fire(PlayerListener.CLOSED);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Stored without checks: MIDP throws IllegalArgumentException for 0 and IllegalStateException
     * when started or closed, but here 0 makes play write nothing.
     */
    public void setLoopCount(int count) {
        loops = count;
    }

    public long getDuration() {
        return data == null ? TIME_UNKNOWN : (long) (data.length / format.getFrameSize() * 1e6 / format.getFrameRate());
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    /**
     * Ignores the requested time and returns 0, so the playback position never moves.
     */
    public long setMediaTime(long now) {
        return 0;
    }

    public String getContentType() {
        return type;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void fire(String event) {
        for (Object listener : listeners.toArray()) {
            ((PlayerListener) listener).playerUpdate(this, event, null);
        }
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String name) {
        return null;
    }
}
