/*
 * Checks how the canvas loads, shares and draws cells, using a group file and images written
 * before the tests run, plus cell 0 and extra image 30 loaded at start. Cell 1's data go to file
 * 32 and its images to 1.png and 61.png in the class path root, where GameMidlet.open looks them
 * up. Every test reuses the one running MIDlet from Host.start and draws onto a fresh black 20x20
 * image, so an untouched pixel reads 0.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CellTest {

    /**
     * Flag bits taken both by drawCell and by the frame records; frame 1's record carries FLIP_X
     * itself.
     */
    private static final short FLIP_X = 1;
    private static final short FLIP_Y = 2;
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int GREEN = 0x00FF00;
    private static final int YELLOW = 0xFFFF00;
    private static final int WHITE = 0xFFFFFF;
    private GameCanvas canvas;
    private Image screen;
    private Graphics g;

    /**
     * Cell 1: a 2x2 image, red and blue over green and yellow, that slot 1 replaces with image 61;
     * sprite frame 0 is the whole image, frame 1 its right column mirrored; animation frame 2
     * draws frame 0 twice side by side, frame 3 reuses frame 2's commands.
     */
    @BeforeClass
    public static void writeCellOne() throws Exception {
        // GameMidlet opens resources as "/" plus the name, so files written to the class path root
        // are what loadGroup and loadImage read.
        File dir = new File(CellTest.class.getResource("/").toURI());
        DataOutputStream group = new DataOutputStream(new FileOutputStream(new File(dir, "32")));
        // Slot 1's entry 0 makes that slot load image 61 instead of 1.png, while slot 0's -1 keeps
        // 1.png, as the widths 2 and 1 checked in the first test show.
        int[] slotImages = {-1, 0, -1, -1};
        for (int i = 0; i < slotImages.length; i++) {
            group.writeInt(slotImages[i]);
        }
        // Two sprite frames follow, each six shorts, a flag byte and a -1 byte: frame 0 covers the
        // whole 2x2 image, frame 1 the column at x 1, two rows tall.
        group.writeShort(2);
        writeShorts(group, 0, 0, 2, 2, 0, 0);
        group.writeByte(0);
        group.writeByte(-1);
        writeShorts(group, 1, 0, 1, 2, 0, 0);
        group.writeByte(FLIP_X);
        group.writeByte(-1);
        // Two animation frames follow: frame 2 lists two commands drawing frame 0 at x 0 and x 2,
        // while frame 3 has none of its own and ends in the byte 2, the frame whose commands it
        // reuses.
        group.writeShort(2);
        writeShorts(group, 4, 2, 0, 0, 2);
        group.writeByte(0);
        group.writeByte(-1);
        writeShorts(group, 0, 0);
        group.writeByte(0);
        writeShorts(group, 2, 0);
        group.writeByte(0);
        writeShorts(group, 4, 2, 0, 0, 0);
        group.writeByte(0);
        group.writeByte(2);
        group.close();
        // Pixels are row-major: red and blue on the top row, green and yellow below; 61.png is a
        // single green pixel.
        writePng(new File(dir, "1.png"), 2, new int[] {RED, BLUE, GREEN, YELLOW});
        writePng(new File(dir, "61.png"), 1, new int[] {GREEN});
    }

    private static void writeShorts(DataOutputStream out, int... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void writePng(File file, int width, int[] rgb) throws IOException {
        // The height comes from the pixel count, so 4 pixels at width 2 give 2 rows.
        BufferedImage image = new BufferedImage(width, rgb.length / width, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, rgb.length / width, rgb, 0, width);
        ImageIO.write(image, "png", file);
    }

    @Before
    public void blackScreen() {
        // The running MIDlet is kept between tests, so what start loaded, cell 0 and image 30, is
        // already there.
        canvas = Host.start();
        screen = Image.createImage(20, 20);
        g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
    }

    private int rgb(int x, int y) {
        // Alpha is dropped so pixels compare against the plain RGB constants.
        return Host.argb(screen, x, y) & 0xFFFFFF;
    }

    @Test
    public void loadsCountReferencesPerSlotAndShareCellDataTillTheLastUnload() {
        // Cell 1 in slot s sits at index 1 * 4 + s, so slot 0 is index 4 with count 2 after two
        // loads, and slot 1 is index 5 with its own 1-wide image 61, while the animation count at
        // cell index 1 is shared by both slots.
        canvas.loadCell(1);
        canvas.loadCell(1);
        canvas.loadCellInSlot(1, 1);
        assertEquals(2, canvas.cellRefCounts[4]);
        assertEquals(2, canvas.cellImages[4].getWidth());
        assertEquals(1, canvas.cellImages[5].getWidth());
        assertEquals(2, canvas.animationCounts[1]);
        // The cell counts as loaded until its slot-0 count reaches zero, but frameData[1] lasts
        // while slot 1 still holds a reference, and only that last unload clears it.
        canvas.unloadCell(1);
        assertTrue(canvas.isCellLoaded(1, 0));
        canvas.unloadCell(1);
        assertFalse(canvas.isCellLoaded(1, 0));
        assertNotNull(canvas.frameData[1]);
        canvas.unloadCellInSlot(1, 1);
        assertNull(canvas.frameData[1]);
        assertNull(canvas.cellImages[5]);
        // Unloading with nothing left keeps the count at 0 instead of going negative.
        canvas.unloadCellInSlot(1, 1);
        assertEquals(0, canvas.cellRefCounts[5]);
    }

    @Test
    public void slotDataMovesOrCopiesToAnotherSlot() {
        // Cell 0 starts in slot 0; setSlot(6) lands on slot 2 and carries the same Image to index
        // 2, leaving slot 0 empty, until setSlot(0) moves it back.
        Image image = canvas.cellImages[0];
        canvas.setSlot(6);
        assertEquals(2, canvas.currentSlot);
        assertFalse(canvas.isCellLoaded(0, 0));
        assertSame(image, canvas.cellImages[2]);
        canvas.setSlot(2);
        assertTrue(canvas.isCellLoaded(0, 2));
        canvas.setSlot(0);
        // With false the source slot keeps its data and slot 3 shares the same Image, so unloading
        // slot 3 leaves frameData[0] in place.
        canvas.copySlot(0, 0, 3, false);
        assertTrue(canvas.isCellLoaded(0, 0));
        assertSame(image, canvas.cellImages[3]);
        canvas.unloadCellInSlot(0, 3);
        assertNotNull(canvas.frameData[0]);
    }

    @Test
    public void startPreRendersCellZeroWithBlackTransparent() {
        // Cell 0's frame 0 is pre-rendered 16 wide: a white square from 4 to 11 inside pixels of
        // alpha 0, where black was made transparent. Drawn at (2, 2), frame 1 leaves (5, 5) black
        // and paints (6, 6) white.
        Image frame = canvas.cellFrames[0][0];
        assertEquals(0, Host.argb(frame, 3, 3) >>> 24);
        assertEquals(0xFFFFFFFF, Host.argb(frame, 4, 4));
        assertEquals(0xFFFFFFFF, Host.argb(frame, 11, 11));
        assertEquals(0, Host.argb(frame, 12, 12) >>> 24);
        canvas.drawCell(g, 0, 1, 2, 2, (short) 0);
        assertEquals(0, rgb(5, 5));
        assertEquals(WHITE, rgb(6, 6));
    }

    @Test
    public void drawsSpriteFramesPlainAndFlippedAndCommandFramesWithinTheClip() {
        canvas.loadCell(1);
        // The clip spans 1 to 18 both ways, and frame 0 at (1, 1) draws the image unflipped.
        g.setClip(1, 1, 18, 18);
        canvas.drawCell(g, 1, 0, 1, 1, (short) 0);
        assertEquals(RED, rgb(1, 1));
        assertEquals(BLUE, rgb(2, 1));
        assertEquals(GREEN, rgb(1, 2));
        // With FLIP_Y, frame 1's blue-over-yellow column is mirrored about the anchor row 2, so
        // yellow lands at y 1 above blue, in column 5 only.
        canvas.drawCell(g, 1, 1, 5, 2, FLIP_Y);
        assertEquals(0, rgb(4, 1));
        assertEquals(YELLOW, rgb(5, 1));
        assertEquals(BLUE, rgb(5, 2));
        assertEquals(0, rgb(6, 2));
        // With FLIP_X, the 2-wide frame mirrors about x 8 into columns 7 and 8, blue now left of
        // red.
        canvas.drawCell(g, 1, 0, 8, 1, FLIP_X);
        assertEquals(BLUE, rgb(7, 1));
        assertEquals(RED, rgb(8, 1));
        assertEquals(GREEN, rgb(8, 2));
        // Frame 2's second copy of frame 0 starts two columns on, so from x 1 red is at 3 and blue
        // at 4; frame 3 flipped at 8 spans 5 to 8.
        canvas.drawCell(g, 1, 2, 1, 4, (short) 0);
        assertEquals(RED, rgb(3, 4));
        assertEquals(BLUE, rgb(4, 4));
        canvas.drawCell(g, 1, 3, 8, 4, FLIP_X);
        assertEquals(BLUE, rgb(5, 4));
        assertEquals(RED, rgb(6, 4));
        assertEquals(RED, rgb(8, 4));
        // At (0, 0) row and column 0 lie outside the clip and stay black while the yellow pixel
        // lands at (1, 1); at (19, 10) nothing passes the clip's last column 18, and the clip is
        // left unchanged.
        canvas.drawCell(g, 1, 0, 0, 0, (short) 0);
        assertEquals(0, rgb(0, 0));
        assertEquals(YELLOW, rgb(1, 1));
        canvas.drawCell(g, 1, 0, 19, 10, (short) 0);
        assertEquals(0, rgb(19, 10));
        assertEquals(1, g.getClipX());
        assertEquals(18, g.getClipWidth());
        // Frame 2 flipped at (8, 4) gives left 5, top 4, right 9 and bottom 6, one past the last
        // pixel, then the flags; frame 3 is 4 wide and frame 0 2 tall.
        canvas.computeCellBounds(1, 2, 8, 4, FLIP_X, GameCanvas.spriteBounds);
        assertArrayEquals(new int[] {5, 4, 9, 6, FLIP_X}, GameCanvas.spriteBounds);
        assertEquals(4, canvas.getCellWidth(1, 3));
        assertEquals(2, canvas.getCellHeight(1, 0));
        // Cell 1 is released so its counts start from zero when another test loads it.
        canvas.unloadCell(1);
    }

    @Test
    public void extraImageLoadsOnceAndIsDrawnAtItsAnchor() {
        // Image 30 was loaded once at start; a second load raises its count to 2 and returns the
        // same Image. Drawn with its bottom-right at (20, 20), it leaves (3, 3) black and paints
        // (4, 4) white.
        Image image = canvas.extraImages[0];
        canvas.loadExtraImage(30);
        assertEquals(2, canvas.extraImageRefCounts[0]);
        assertSame(image, canvas.extraImages[0]);
        canvas.drawExtraImage(g, 30, 20, 20, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(0, rgb(3, 3));
        assertEquals(WHITE, rgb(4, 4));
    }
}
