/*
 * Checks the canvas's font and text helpers and its static fixed-point maths. Numbers carry a
 * 16-bit fraction, so ONE is 1 << 16 and angles run up to TWO_PI on the same scale; SHADOW is a
 * bit added to a font id to ask for outlined text.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextAndMathsTest {

    private static final int SHADOW = 0x10000;
    private static final int ONE = 1 << 16;
    private static final int HALF_PI = 102944;
    private static final int PI = 205888;
    private static final int TWO_PI = 411776;

    @Test
    public void fontsAreChosenByIdWithTheShadowFlagMasked() {
        GameCanvas canvas = Host.start();
        // The shadow bit is masked before the font is chosen, so 3 | SHADOW gives font 3. Id 6 has
        // no font, and width and height for an unknown id read 0.
        assertSame(canvas.getFont(3), canvas.getFont(3 | SHADOW));
        assertNotSame(canvas.getFont(0), canvas.getFont(3));
        assertNull(canvas.getFont(6));
        assertEquals(0, canvas.getStringWidth(6, "abc"));
        assertEquals(0, canvas.getFontHeight(-1));
        assertEquals(canvas.getStringWidth(0, "abc"), canvas.getCharsWidth(0, "abc".toCharArray()));
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceAndAtNewlines() {
        GameCanvas canvas = Host.start();
        // The limit is the width of "aa b", so "aa bb" breaks at its space and the newline breaks
        // again. A word wider than the limit, "aaaa" against "aa", is cut into pieces that fit; an
        // unknown font gives null.
        Vector lines = canvas.wrapText(0, "aa bb\ncc", canvas.getStringWidth(0, "aa b"));
        assertEquals(3, lines.size());
        assertEquals("aa", lines.elementAt(0));
        assertEquals("bb", lines.elementAt(1));
        assertEquals("cc", lines.elementAt(2));
        lines = canvas.wrapText(0, "aaaa b", canvas.getStringWidth(0, "aa"));
        assertEquals(3, lines.size());
        assertEquals("aa", lines.elementAt(0));
        assertEquals("aa", lines.elementAt(1));
        assertEquals("b", lines.elementAt(2));
        assertNull(canvas.wrapText(6, "aa", 100));
    }

    @Test
    public void drawTextResolvesAnchorsAndOutlinesShadowedText() {
        GameCanvas canvas = Host.start();
        int width = canvas.getStringWidth(0, "W");
        int height = canvas.getFontHeight(0);
        // The same glyph anchored top-left at (20, 20), bottom-right at (20 + w, 20 + h) or
        // centred between them must ink the same pixels. White text on white leaves no ink, but
        // with SHADOW its outline shows, one pixel further left and one lower.
        int[] topLeft = ink(drawText(canvas, 0, 20, 20, Graphics.TOP | Graphics.LEFT, 0x000000));
        assertNotNull(topLeft);
        assertArrayEquals(topLeft, ink(drawText(canvas, 0, 20 + width, 20 + height, Graphics.BOTTOM | Graphics.RIGHT, 0x000000)));
        assertArrayEquals(topLeft, ink(drawText(canvas, 0, 20 + width / 2, 20 + height / 2, Graphics.VCENTER | Graphics.HCENTER, 0x000000)));
        assertNull(ink(drawText(canvas, 0, 20, 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF)));
        int[] outline = ink(drawText(canvas, SHADOW, 20, 20, Graphics.TOP | Graphics.LEFT, 0xFFFFFF));
        assertEquals(topLeft[0] - 1, outline[0]);
        assertEquals(topLeft[3] + 1, outline[3]);
    }

    private static Image drawText(GameCanvas canvas, int id, int x, int y, int anchor, int color) {
        Image image = Image.createImage(60, 60);
        canvas.drawText(image.getGraphics(), id, "W", x, y, anchor, color);
        return image;
    }

    /** Left, top, right and bottom of what is not white, or null for nothing. */
    private static int[] ink(Image image) {
        // Rows are scanned top-down, so the first ink found fixes the top and each later ink row
        // moves the bottom, while left and right keep the extremes.
        int[] bounds = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((Host.argb(image, x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    bounds = null == bounds ? new int[] {x, y, x, y} : bounds;
                    bounds[0] = Math.min(bounds[0], x);
                    bounds[2] = Math.max(bounds[2], x);
                    bounds[3] = y;
                }
            }
        }
        return bounds;
    }

    @Test
    public void appendIntWritesZeroNegativesAndDigitsThatDrawBufferDrawsAsText() {
        GameCanvas canvas = Host.start();
        StringBuffer buffer = new StringBuffer();
        // appendInt writes 0 as one digit and puts the sign before a negative; drawBuffer must
        // then match drawText of the same string pixel for pixel.
        GameCanvas.appendInt(buffer, 0);
        buffer.append(' ');
        GameCanvas.appendInt(buffer, -305);
        assertEquals("0 -305", buffer.toString());
        Image text = Image.createImage(60, 30);
        canvas.drawText(text.getGraphics(), SHADOW, "0 -305", 30, 5, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
        Image drawn = Image.createImage(60, 30);
        canvas.drawBuffer(drawn.getGraphics(), SHADOW, buffer, 30, 5, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 60; x++) {
                assertEquals(Host.argb(text, x, y), Host.argb(drawn, x, y));
            }
        }
        assertNotNull(ink(drawn));
    }

    @Test
    public void sineCosineAndAtan2AtQuarterTurnsAndInEachQuadrant() {
        // Values are exact at quarter turns. atan2Angle takes x first, then y: (ONE, ONE) gives an
        // eighth turn and (-ONE, 0) gives PI, the lower half comes out negative, and (0, 0) has no
        // angle and gives Integer.MIN_VALUE.
        assertEquals(0, GameCanvas.sinFixed(0));
        assertEquals(ONE, GameCanvas.sinFixed(HALF_PI));
        assertEquals(-ONE, GameCanvas.sinFixed(3 * HALF_PI));
        assertEquals(-ONE, GameCanvas.cosFixed(PI));
        assertEquals(0, GameCanvas.cosFixed(-HALF_PI));
        assertEquals(0, GameCanvas.atan2Angle(ONE, 0));
        assertEquals(HALF_PI / 2, GameCanvas.atan2Angle(ONE, ONE));
        assertEquals(3 * HALF_PI / 2, GameCanvas.atan2Angle(-ONE, ONE));
        assertEquals(-3 * HALF_PI / 2, GameCanvas.atan2Angle(-ONE, -ONE));
        assertEquals(-HALF_PI / 2, GameCanvas.atan2Angle(ONE, -ONE));
        assertEquals(PI, GameCanvas.atan2Angle(-ONE, 0));
        assertEquals(Integer.MIN_VALUE, GameCanvas.atan2Angle(0, 0));
    }

    @Test
    public void fixedPointArithmeticRoundsAndZeroesWhatOverflows() {
        // 1.5 * 2 = 3, and 1 * 0.5 rounds up to 1 unit. fixedAddRatio(2, 1, 4) is 2 + 1/4 = 2.25,
        // 0x20000 + 0x4000. toFixed(40000) would need 40000 * 65536 = 2621440000, past
        // Integer.MAX_VALUE, so it gives 0, as clampToInt does for 2^40; fromFixed floors -1.5 to
        // -2.
        assertEquals(3 * ONE, GameCanvas.fixedMul(3 * ONE / 2, 2 * ONE));
        assertEquals(1, GameCanvas.fixedMul(1, ONE / 2));
        assertEquals(ONE / 4, GameCanvas.fixedDiv(ONE, 4 * ONE));
        assertEquals(0x24000, GameCanvas.fixedAddRatio(2, 1, 4));
        assertEquals(2 * ONE, GameCanvas.fixedSqrt(4 * ONE));
        assertEquals(-3 * ONE, GameCanvas.toFixed(-3));
        assertEquals(0, GameCanvas.toFixed(40000));
        assertEquals(-2, GameCanvas.fromFixed(-3 * ONE / 2));
        assertEquals(0, GameCanvas.clampToInt(1L << 40));
    }

    @Test
    public void quadraticHasTwoOneOrNoRealRoots() {
        // x^2 - 3x + 2 has roots 1 and 2, the smaller in root1. With a = 0, 2x - 4 = 0 puts 2 in
        // both roots, while x^2 + 1 and the constant 1 give false.
        assertTrue(GameCanvas.solveQuadratic(ONE, -3 * ONE, 2 * ONE));
        assertEquals(ONE, GameCanvas.root1);
        assertEquals(2 * ONE, GameCanvas.root2);
        assertTrue(GameCanvas.solveQuadratic(0, 2 * ONE, -4 * ONE));
        assertEquals(2 * ONE, GameCanvas.root1);
        assertEquals(2 * ONE, GameCanvas.root2);
        assertFalse(GameCanvas.solveQuadratic(ONE, 0, ONE));
        assertFalse(GameCanvas.solveQuadratic(0, 0, ONE));
    }

    @Test
    public void lerpKeepsFloorForEmptyRangesAndDivisionFloorsNegatives() {
        // 5 of 0..10 maps to 50 of 0..100; equal outputs return that value, and the empty input
        // range 2..2 returns the first output, 3. Division floors: -1 / 4 gives -1, not 0, with
        // remainder 3.
        assertEquals(50, GameCanvas.lerp(0, 100, 0, 10, 5));
        assertEquals(7, GameCanvas.lerp(7, 7, 0, 10, 5));
        assertEquals(3, GameCanvas.lerp(3, 9, 2, 2, 7));
        assertEquals(-1, GameCanvas.floorDiv(-1, 4));
        assertEquals(3, GameCanvas.floorMod(-1, 4));
        assertEquals(-2, GameCanvas.floorDiv(-8, 4));
    }

    @Test
    public void anglesWrapAndCompareTheShorterWayRound() {
        // wrapAngle maps into 0 up to but not including TWO_PI; wrapAngleSigned maps into (-PI,
        // PI], so -PI becomes PI. angleDiff(0, 3 * HALF_PI) is one quarter turn, the shorter way.
        // isAngleBetween accepts a range crossing zero, TWO_PI - 1000 to 1000, and rejects PI
        // outside 0 to HALF_PI.
        assertEquals(3 * HALF_PI, GameCanvas.wrapAngle(-HALF_PI));
        assertEquals(0, GameCanvas.wrapAngle(TWO_PI));
        assertEquals(-HALF_PI, GameCanvas.wrapAngleSigned(3 * HALF_PI));
        assertEquals(PI, GameCanvas.wrapAngleSigned(-PI));
        assertEquals(HALF_PI, GameCanvas.angleDiff(0, 3 * HALF_PI));
        assertTrue(GameCanvas.isAngleBetween(0, TWO_PI - 1000, 1000));
        assertFalse(GameCanvas.isAngleBetween(PI, 0, HALF_PI));
    }

    @Test
    public void distanceAngleAndOffsetVector() {
        // approxHypot is an estimate: (-3, 4) gives 6 where the exact length is 5.
        // computeAngleAndDistance leaves its results in the statics angle and distance, 60771
        // being atan(4 / 3), about 0.9273, times 65536. computeOffsetVector at HALF_PI with length
        // 10 puts it all in offsetY.
        assertEquals(6, GameCanvas.approxHypot(-3, 4));
        GameCanvas.computeAngleAndDistance(3 * ONE, 4 * ONE);
        assertEquals(60771, GameCanvas.angle);
        assertEquals(GameCanvas.approxHypot(3 * ONE, 4 * ONE), GameCanvas.distance);
        GameCanvas.computeOffsetVector(HALF_PI, 10);
        assertEquals(0, GameCanvas.offsetX);
        assertEquals(10, GameCanvas.offsetY);
    }

    @Test
    public void vectorsRectsAndClipBounds() {
        // addVector writes (4, 6, 0) into its first argument, and subtractVector may write into
        // one of its own inputs, leaving (3, 5, 0).
        int[] sum = GameCanvas.newVector();
        GameCanvas.addVector(sum, new int[] {1, 2, 0}, new int[] {3, 4, 0});
        GameCanvas.subtractVector(sum, sum, new int[] {1, 1, 0});
        assertArrayEquals(new int[] {3, 5, 0}, sum);
        // Rectangles are left, top, right, bottom; the zero-width first one gives way across to 2
        // and 4, while top and bottom take the outer values 1 and 9.
        int[] union = {0, 5, 0, 9};
        GameCanvas.unionRect(union, new int[] {2, 1, 4, 3});
        assertArrayEquals(new int[] {2, 1, 4, 9}, union);
        int[] overlap = new int[4];
        // The overlap of the two squares is 2..4 both ways; right edges are exclusive, so
        // rectangles that only touch at x 2 do not intersect.
        assertTrue(GameCanvas.intersectRect(new int[] {0, 0, 4, 4}, new int[] {2, 2, 6, 6}, overlap));
        assertArrayEquals(new int[] {2, 2, 4, 4}, overlap);
        assertFalse(GameCanvas.intersectRect(new int[] {0, 0, 2, 2}, new int[] {2, 0, 4, 2}, overlap));
        Graphics g = Image.createImage(10, 10).getGraphics();
        // The clip 1..6 by 2..8 cut with 3..9 by 0..5 leaves 3..6 by 2..5, so width and height are
        // both 3.
        GameCanvas.setClipBounds(g, new int[] {1, 2, 6, 8});
        GameCanvas.intersectClipBounds(g, new int[] {3, 0, 9, 5});
        assertEquals(3, g.getClipX());
        assertEquals(3, g.getClipWidth());
        assertEquals(3, g.getClipHeight());
    }

    @Test
    public void randomIntStaysBelowAPositiveBoundAndIsZeroOtherwise() {
        // Fifty draws all stay in 0..2 for bound 3, and a bound of 0 or below gives 0.
        for (int i = 0; i < 50; i++) {
            int value = GameCanvas.nextRandomInt(3);
            assertTrue(value >= 0 && value < 3);
        }
        assertEquals(0, GameCanvas.nextRandomInt(0));
        assertEquals(0, GameCanvas.nextRandomInt(-2));
    }
}
