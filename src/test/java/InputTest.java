/*
 * Drives the canvas's key handling between held frames of its loop. Each test starts with a frame
 * held by Host.frame, presses or releases keys from the test thread, and lets one frame run so the
 * key state turns over before checking it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InputTest {

    /**
     * A quarter turn in the canvas's 16-bit fixed-point angles, the same value as HALF_PI in
     * TextAndMathsTest.
     */
    private static final int QUARTER_TURN = 102944;
    private GameCanvas canvas;

    @Before
    public void holdLoop() {
        canvas = Host.start();
        Host.frame();
    }

    @After
    public void releaseLoop() {
        // Every test shares one running MIDlet, so the lock, rotation, keys and labels are reset,
        // keyReleased(0) releasing whatever is still down.
        canvas.inputLocked = false;
        canvas.rotation = 0;
        canvas.keyReleased(0);
        canvas.setLabels(null, null, -1, -1);
        Host.release();
    }

    @Test
    public void keyIsHeldTheFrameAfterItsPressAndPressedUntilReleased() {
        // A key counts as held only on the first frame after its press, and as pressed until
        // released. KEY_NUM2 is the UP action with direction 0, and with no key newly held the
        // direction reads Integer.MIN_VALUE.
        canvas.keyPressed(Canvas.KEY_NUM2);
        Host.frame();
        assertTrue(canvas.wasKeyHeld(Canvas.KEY_NUM2));
        assertTrue(canvas.wasKeyPressed(Canvas.KEY_NUM2));
        assertTrue(canvas.wasActionHeld(Canvas.UP));
        assertEquals(0, canvas.getHeldDirection());
        Host.frame();
        assertFalse(canvas.wasKeyHeld(Canvas.KEY_NUM2));
        assertTrue(canvas.wasKeyPressed(Canvas.KEY_NUM2));
        assertEquals(0, canvas.getPressedDirection());
        assertEquals(Integer.MIN_VALUE, canvas.getHeldDirection());
        canvas.keyReleased(Canvas.KEY_NUM2);
        Host.frame();
        assertFalse(canvas.wasKeyPressed(Canvas.KEY_NUM2));
    }

    @Test
    public void fourKeysAreKeptAtOnceAndOneReleaseReleasesThemAll() {
        // Of five presses only the first four are kept, so KEY_NUM0 is never held; releasing any
        // one key then releases them all.
        int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        Host.frame();
        assertTrue(canvas.wasKeyHeld(Canvas.KEY_NUM9));
        assertFalse(canvas.wasKeyHeld(Canvas.KEY_NUM0));
        canvas.keyReleased(Canvas.KEY_NUM3);
        Host.frame();
        for (int i = 0; i < keys.length; i++) {
            assertFalse(canvas.wasKeyPressed(keys[i]));
        }
    }

    @Test
    public void lockedInputIgnoresPressAndRelease() {
        // The press before the lock stays; the press and the release made while locked are both
        // ignored.
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.inputLocked = true;
        canvas.keyPressed(Canvas.KEY_NUM8);
        canvas.keyReleased(Canvas.KEY_NUM5);
        Host.frame();
        assertTrue(canvas.wasKeyPressed(Canvas.KEY_NUM5));
        assertFalse(canvas.wasKeyPressed(Canvas.KEY_NUM8));
    }

    @Test
    public void arrowKeyActsAsItsNumberKeyAndDirectionsTurnWithRotation() {
        // With a quarter turn set, -4 reads as the RIGHT action, not LEFT, yet its direction comes
        // out 0; KEY_NUM4 as LEFT then gives two quarter turns, the opposite way.
        canvas.rotation = QUARTER_TURN;
        canvas.keyPressed(-4);
        Host.frame();
        assertTrue(canvas.wasActionHeld(Canvas.RIGHT));
        assertFalse(canvas.wasActionHeld(Canvas.LEFT));
        assertEquals(0, canvas.getHeldDirection());
        canvas.keyPressed(Canvas.KEY_NUM4);
        Host.frame();
        assertTrue(canvas.wasActionHeld(Canvas.LEFT));
        assertEquals(2 * QUARTER_TURN, canvas.getPressedDirection());
    }

    @Test
    public void softKeyCountsOnlyWhileItsLabelShows() {
        // -6 is the left soft key and -7 the right; only the right one, which has a label,
        // registers. Tapped lasts until the next frame, pressed until the release, which clears it
        // at once without waiting for a frame.
        canvas.setLabels(null, "Back", 0, 0);
        canvas.keyPressed(-6);
        canvas.keyPressed(-7);
        assertFalse(canvas.leftPressed || canvas.leftTapped);
        assertTrue(canvas.rightPressed && canvas.rightTapped);
        Host.frame();
        assertFalse(canvas.rightTapped);
        assertTrue(canvas.rightPressed);
        canvas.keyReleased(-7);
        assertFalse(canvas.rightPressed);
    }

    @Test
    public void poppingLabelsShowsThoseBeneath() {
        // Labels stack: a pop returns the popped entry and restores the one beneath, its
        // menuOffset 2 included. Popping the last entry clears the labels and sets menuIndex to
        // -1, and a further pop returns null.
        canvas.pushLabels("Menu", "Exit", 1, 2);
        canvas.pushLabels("Ok", null, 3, 4);
        assertEquals("Ok", canvas.popLabels()[0]);
        assertEquals("Menu", canvas.leftLabel);
        assertEquals(2, canvas.menuOffset);
        canvas.popLabels();
        assertNull(canvas.leftLabel);
        assertEquals(-1, canvas.menuIndex);
        assertNull(canvas.popLabels());
    }

    @Test
    public void softKeyBarIsDrawnAtTheBottomGreyWhilePressed() {
        // paint draws the bar in the last softKeyHeight rows: the row above keeps the fill, the
        // bar's top row is black, the pressed left side shows grey 0xB0B0B0 and the right side
        // stays white.
        canvas.setLabels("Menu", "Back", 0, 0);
        canvas.keyPressed(-6);
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        canvas.paint(g);
        int top = canvas.getHeight() - canvas.softKeyHeight;
        assertEquals(0x123456, Host.argb(screen, 2, top - 1) & 0xFFFFFF);
        assertEquals(0x000000, Host.argb(screen, 2, top) & 0xFFFFFF);
        assertEquals(0xB0B0B0, Host.argb(screen, 2, top + 1) & 0xFFFFFF);
        assertEquals(0xFFFFFF, Host.argb(screen, screen.getWidth() - 3, top + 1) & 0xFFFFFF);
    }
}
