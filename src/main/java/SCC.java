/*
 * MIDlet entry point: the first start creates the single World, and later starts keep it.
 */
import javax.microedition.midlet.MIDlet;

public class SCC extends MIDlet {
    public World world;

    protected void startApp() {
        if (world == null) {
            world = new World(this);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
