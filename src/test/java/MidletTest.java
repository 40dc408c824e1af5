/*
 * Checks the MIDlet's life cycle on the emulator: loading at start and the loading bar, the frame
 * clock, pausing by hiding the canvas or through pauseApp and resuming through startApp, and
 * ending through destroyApp or an error in the loop. A test that ends the MIDlet makes the next
 * Host.start launch a fresh one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;

public class MidletTest {

    @After
    public void releaseLoop() {
        Host.release();
    }

    @Test
    public void startLoadsWhatTheCanvasHoldsThenRunsItFullScreen() {
        GameCanvas canvas = Host.start();
        // Last column of the centred bar, (width + 120) / 2 - 1: on a 240-wide screen (240 + 120)
        // / 2 - 1 = 179. The display still shows it full once start returns.
        int barEnd = (canvas.getWidth() + MenuListScreen.progressBarWidth) / 2 - 1;
        assertEquals(0x8C7542, Host.argb(Host.screen(), barEnd, canvas.getHeight() - canvas.getHeight() / 4) & 0xFFFFFF);
        assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), canvas.getHeight());
        // Start loads image 30 once and pre-renders cell 0, leaving it clean and 16 wide; each
        // frame let through adds exactly one to frameCount.
        assertEquals(1, canvas.extraImageRefCounts[0]);
        assertNotNull(canvas.extraImages[0]);
        assertTrue(canvas.isCellLoaded(0, 0));
        assertFalse(canvas.cellDirty[0]);
        assertEquals(16, canvas.cellFrames[0][0].getWidth());
        Host.frame();
        int count = canvas.frameCount;
        Host.frame();
        assertEquals(count + 1, canvas.frameCount);
    }

    @Test
    public void loadingBarFillsItsShareAtOnce() throws Exception {
        GameCanvas canvas = Host.start();
        LoadingCanvas loading = new LoadingCanvas();
        loading.show(Host.display());
        Host.settle();
        // 250 out of 1000 fills 120 * 250 / 1000 = 30 columns, x to x + 29, with the rest of the
        // bar in the darker track colour and black on either side.
        loading.setProgress(250);
        Image screen = Host.screen();
        int x = (loading.getWidth() - MenuListScreen.progressBarWidth) / 2;
        int y = loading.getHeight() - loading.getHeight() / 4;
        assertEquals(0x000000, Host.argb(screen, x - 1, y) & 0xFFFFFF);
        assertEquals(0x8C7542, Host.argb(screen, x, y) & 0xFFFFFF);
        assertEquals(0x8C7542, Host.argb(screen, x + 29, y + MenuListScreen.progressBarHeight - 1) & 0xFFFFFF);
        assertEquals(0x5A4825, Host.argb(screen, x + 30, y) & 0xFFFFFF);
        assertEquals(0x5A4825, Host.argb(screen, x + 119, y) & 0xFFFFFF);
        assertEquals(0x000000, Host.argb(screen, x + 120, y) & 0xFFFFFF);
        // The canvas is made current again so the tests after this one find it showing.
        Host.display().setCurrent(canvas);
        Host.settle();
    }

    @Test
    public void frameLoopTimesEachFrameByTheMidletClock() {
        GameCanvas canvas = Host.start();
        Host.frame();
        long before = canvas.frameTime;
        canvas.keyPressed(GameCanvas.KEY_NUM5);
        Host.frame();
        // frameDelta is the gap between successive frameTime values taken from GameMidlet.time,
        // and a key pressed between frames counts as held.
        assertEquals(canvas.frameTime - before, canvas.frameDelta);
        assertTrue(canvas.frameDelta > 0);
        assertTrue(canvas.frameTime <= GameMidlet.time());
        assertTrue(canvas.wasKeyHeld(GameCanvas.KEY_NUM5));
        canvas.keyReleased(GameCanvas.KEY_NUM5);
    }

    @Test
    public void hidingOrPausingIdlesTheLoopAndDropsInput() throws Exception {
        GameCanvas canvas = Host.start();
        // Showing another screen pauses both the canvas and GameMidlet; showing the canvas again
        // unpauses them.
        Host.display().setCurrent(new LoadingCanvas());
        Host.settle();
        assertTrue(canvas.paused);
        assertTrue(GameMidlet.paused);
        Host.display().setCurrent(canvas);
        Host.settle();
        assertFalse(GameMidlet.paused);

        Host.access().pauseApp();
        assertTrue(GameMidlet.paused);
        // While paused, the loop may finish at most the frame it was in during half a second.
        canvas.keyPressed(GameCanvas.KEY_NUM5);
        int count = canvas.frameCount;
        Thread.sleep(500);
        assertTrue(canvas.frameCount <= count + 1);
        // Holding is set before startApp so the first resumed frame is caught; its delta is 0, so
        // the paused time is not counted, and the press made while paused is gone.
        Host.holding = true;
        Host.access().startApp();
        assertFalse(GameMidlet.paused);
        Host.frame();
        assertEquals(0, canvas.frameDelta);
        Host.frame();
        assertFalse(canvas.wasKeyPressed(GameCanvas.KEY_NUM5));
    }

    @Test
    public void destroyAppEndsTheLoopAndTheMidlet() throws Exception {
        GameCanvas canvas = Host.start();
        Host.access().destroyApp(true);
        assertTrue(canvas.stopped);
        awaitDestroyed();
    }

    @Test
    public void anErrorInTheLoopDestroysTheMidlet() throws Exception {
        GameCanvas canvas = Host.start();
        // An empty array in place of keysHeldPrev makes the loop fail, and that failure is
        // expected to end the MIDlet just as destroyApp does.
        canvas.keysHeldPrev = new int[0];
        awaitDestroyed();
    }

    private static void awaitDestroyed() throws InterruptedException {
        // Polls up to 100 times at 50 ms, five seconds in all, for the emulator to return to its
        // launcher once the MIDlet is gone.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
