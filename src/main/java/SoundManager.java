/*
 * Plays mission music from WAV resources, one track at a time. Starting a track stops and closes
 * the previous player first. If starting fails, the partly made player is closed too.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The mission music: one looping MMAPI player at a time. */
public class SoundManager {
    static Player s_player;

    public static void playTrack(int track) {
        stopAll();
        try {
            s_player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/wav/track" + track + ".wav"), "audio/x-wav");
            // A loop count of −1 repeats the track until stopAll.
            s_player.setLoopCount(-1);
            s_player.start();
        } catch (Exception e) {
            stopAll();
        }
    }

    public static void stopAll() {
        if (s_player != null) {
            try {
                s_player.stop();
            } catch (Exception e) {
            }
            s_player.close();
            s_player = null;
        }
    }
}
