import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts GameMidlet in MicroEmulator, headless, as the phone would, and holds the canvas's frame
 * loop in the repaint of a frame: there updateLogic has run and the key state is not yet turned
 * over.
 */
public final class Host {

    static GameCanvas canvas;
    /** While set, each repaint holds the loop until the test lets it go. */
    static volatile boolean holding;
    static boolean held;
    static final Semaphore painted = new Semaphore(0);
    static final Semaphore proceed = new Semaphore(0);

    /** Starts the MIDlet unless the one started is still running, and returns its canvas. */
    static GameCanvas start() {
        if (null == canvas || MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            settle();
            canvas = (GameCanvas) display().getCurrent();
            DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    if (holding) {
                        painted.release();
                        proceed.acquireUninterruptibly();
                    }
                }
            });
        }
        return canvas;
    }

    static Display display() {
        return Display.getDisplay(GameMidlet.midlet);
    }

    /** What the host calls the MIDlet's life cycle through. */
    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(GameMidlet.midlet);
    }

    /** Lets a held frame finish, so the key state turns over once, and holds the next frame. */
    static void frame() {
        holding = true;
        if (held) {
            proceed.release();
        }
        painted.acquireUninterruptibly();
        held = true;
    }

    static void release() {
        holding = false;
        if (held) {
            proceed.release();
        }
        held = false;
    }

    /** Waits until the host's event thread has handled what is queued, and what that queued. */
    static void settle() {
        for (int i = 0; i < 2; i++) {
            final Semaphore done = new Semaphore(0);
            display().callSerially(new Runnable() {
                public void run() {
                    done.release();
                }
            });
            done.acquireUninterruptibly();
        }
    }

    static Image screen() {
        return DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
    }

    /** The colour at (x, y), with its alpha. */
    static int argb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }
}
