import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet SCC headless in this JVM, as org.microemu.app.Headless does, on a 240x320
 * device, with record stores in memory and the system class loader (so tests see the game's
 * statics). One start per JVM: surefire gives each test class a fresh JVM.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*', POUND = '#';

    private static NoUiDisplayComponent screen;
    private static final AtomicInteger frames = new AtomicInteger();

    private Emulator() {
    }

    /** Starts SCC once per JVM; returns when its Canvas is current. */
    public static synchronized void start() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            screen = new NoUiDisplayComponent();
            screen.addDisplayRepaintListener(image -> frames.incrementAndGet());
            EmulatorContext context = new EmulatorContext() {
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            Common common = new Common(context);
            common.initParams(new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "SCC")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            common.initMIDlet(true);
        }
        waitUntil(10_000, () -> display() != null && display().getCurrent() instanceof Canvas);
    }

    /** The running MIDlet's display, or null before it has one. */
    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Presses a key, holds it for one frame, releases it and waits one frame more. */
    public static void key(int key) {
        press(key);
        waitFrames(1);
        release(key);
        waitFrames(1);
    }

    /** Waits until the screen has been painted n more times (10 s per frame at most). */
    public static void waitFrames(int n) {
        int target = frames.get() + n;
        waitUntil(10_000L * Math.max(n, 1), () -> frames.get() >= target);
    }

    /** Polls the condition every 10 ms; fails after timeoutMillis. */
    public static void waitUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A copy of the last painted screen (240x320). */
    public static BufferedImage screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }
}
