/*
 * Runs a full-screen MIDP game canvas: start launches a thread whose loop calls updateLogic,
 * repaints synchronously through flush, calls postUpdate, then shifts the key-state arrays and
 * sleeps so that a frame starts about every 20 time units. Platform key events fill keysDown,
 * keysPressed and keysHeld, and game code reads the copies made at the end of the previous frame
 * through wasKeyPressed, wasKeyHeld and the direction helpers. Cell graphics are reference-counted
 * over 30 cells of 4 slots each and loaded from GameMidlet groups. drawCell draws them either as
 * sprite frames clipped out of a whole image or as animation frames, which are built from draw
 * commands or prerendered by renderDirtyCells. init allocates every array, so it has to run before
 * start, loading or key handling; the remaining methods are fixed-point trigonometry, rectangle,
 * random-number and text helpers that share static scratch arrays.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Subclasses supply the game through updateLogic, postUpdate, onKeyEvent, canPaintMenu and the
 * other non-final methods; commandAction does nothing here.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    @Override
    public final void hideNotify() {
        // A canvas that is already paused or has been terminated is left as it is when hidden, so
        // terminate's cleared paused flag is not set again.
        if (paused) {
            return;
        }
        if (stopped) {
            return;
        }
        pause();
    }

    @Override
    public final void showNotify() {
        // Only a paused canvas is resumed, so showing an active canvas does not clear the input it
        // is collecting.
        if (!paused) {
            return;
        }
        resume();
    }

    public final void start() {
        // Each call starts a separate thread running run over the same fields.
        new Thread(this).start();
    }

    public final void copySlot(int cellIndex, int s0, int s1, boolean zero) {
        // Per-slot arrays are indexed cell * 4 + slot, so cell 3, slot 1 is entry 13. The
        // reference count and every per-slot object are copied from slot s0 to slot s1, and with
        // zero set the source entry is cleared so only s1 holds them.
        int imageIndex0 = (cellIndex << 2) + s0;
        int imageIndex1 = (cellIndex << 2) + s1;
        cellRefCounts[imageIndex1] = cellRefCounts[imageIndex0];
        if (zero) {
            cellRefCounts[imageIndex0] = 0;
        }
        if (null != cellImages) {
            cellImages[imageIndex1] = cellImages[imageIndex0];
            if (zero) {
                cellImages[imageIndex0] = null;
            }
        }
        if (null != cellSprites) {
            cellSprites[imageIndex1] = cellSprites[imageIndex0];
            if (zero) {
                cellSprites[imageIndex0] = null;
            }
        }
        if (null != mirroredSprites) {
            mirroredSprites[imageIndex1] = mirroredSprites[imageIndex0];
            if (zero) {
                mirroredSprites[imageIndex0] = null;
            }
        }
        if (null != cellFrames) {
            cellFrames[imageIndex1] = cellFrames[imageIndex0];
            if (zero) {
                cellFrames[imageIndex0] = null;
            }
        }
    }

    public final void setSlot(int s) {
        // The target wraps into 0..3, so setSlot(6) moves to slot 2, and asking for the current
        // slot does nothing.
        s %= 4;
        if (s == currentSlot) {
            return;
        }
        // Moves all 30 cells from the current slot to the new one and clears the old entries, so
        // loaded data keeps its counts and images under the new slot.
        for (int i = 0; i < 30; i++) {
            copySlot(i, currentSlot, s, true);
        }
        currentSlot = (byte) s;
    }

    public void pause() {
        // All key arrays are cleared, so no key state survives the pause.
        clearInput();
        paused = true;
        GameMidlet.setPaused(paused);
    }

    public final synchronized void resume() {
        // resume is synchronized because notifyAll needs the monitor; the run loop does not wait
        // on it but polls paused every 200 ms, so the flag change is what restarts frames.
        clearInput();
        paused = false;
        notifyAll();
        GameMidlet.setPaused(paused);
    }

    public final synchronized void terminate() {
        // Once stopped is set, run leaves its loop at the next check, even from the paused branch,
        // and then calls notifyDestroyed.
        paused = false;
        stopped = true;
        notifyAll();
    }

    public void resetState() {
        // lastFrameTime is left untouched, so the next frameDelta is still measured from the last
        // real frame.
        clearInput();
        frameTime = 0;
        frameCount = 0;
    }

    public final void loadExtraImage(int i) {
        // Extra images are numbered from 30, so id 30 maps to index 0, the only entry init
        // allocates. The image loads only on the first reference; later calls just raise the
        // count.
        if (extraImageRefCounts[i - 30]++ == 0) {
            extraImages[i - 30] = GameMidlet.loadImage(i);
        }
    }

    public final void loadCell(int cellIndex) {
        // Loads into whichever slot is current; setSlot moves counts along with the slot, so a
        // later unloadCell still finds them.
        loadCellInSlot(cellIndex, currentSlot);
    }

    public final void loadCellInSlot(int cellIndex, int s) {
        // Only the first reference reads anything; later calls just raise the count, which is kept
        // in a byte.
        int imageIndex = (cellIndex << 2) + s;
        if (cellRefCounts[imageIndex]++ == 0) {
            // Group 31 + cellIndex begins with four ints, one per slot, where -1 means the slot
            // has no image of its own. All four are read, so the stream is past them whatever s
            // is.
            GameMidlet.loadGroup(31 + cellIndex);
            boolean noSlotImage = true;
            int slotImageIndex = 0;
            for (int i = 0; i < 4; i++) {
                int slotImage = GameMidlet.readInt();
                if (i == s && -1 != slotImage) {
                    noSlotImage = false;
                    slotImageIndex = slotImage;
                }
            }
            // Frame, animation and command data is shared by the four slots of a cell, so it is
            // read only when no other slot of this cell is loaded; otherwise the rest of the group
            // stays unread before finishLoad.
            boolean noSharedCells = true;
            for (int i = (cellIndex << 2); i < ((cellIndex + 1) << 2); i++) {
                if (i != imageIndex && 0 != cellRefCounts[i]) {
                    noSharedCells = false;
                }
            }
            boolean noTransforms = true;
            if (noSharedCells) {
                // Sprite frames: 8 shorts each (origin x/y, size w/h, transform, ref pixel x/y, slot)
                short spriteFrameCount = GameMidlet.readShort();
                // The stream order differs from the array layout: ref pixel x and y, width,
                // height, origin x and y as shorts, then the transform and the slot as bytes.
                int spriteFramesSize = spriteFrameCount * 8;
                short[] tempSpriteFrames = new short[spriteFramesSize];
                for (int i = 0; i < spriteFramesSize; i += 8) {
                    tempSpriteFrames[i + 5] = GameMidlet.readShort();
                    tempSpriteFrames[i + 6] = GameMidlet.readShort();
                    tempSpriteFrames[i + 2] = GameMidlet.readShort();
                    tempSpriteFrames[i + 3] = GameMidlet.readShort();
                    tempSpriteFrames[i + 0] = GameMidlet.readShort();
                    tempSpriteFrames[i + 1] = GameMidlet.readShort();
                    tempSpriteFrames[i + 4] = GameMidlet.readByte();
                    // Any frame with a nonzero transform byte causes a mirrored sprite to be made
                    // below; when the shared data was already loaded, noTransforms stays true and
                    // this slot gets no mirrored sprite.
                    if (0 != tempSpriteFrames[i + 4]) {
                        noTransforms = false;
                    }
                    tempSpriteFrames[i + 7] = GameMidlet.readByte();
                }
                groupFrameCounts[cellIndex] = spriteFrameCount;
                frameData[cellIndex] = tempSpriteFrames;
                // Animation frames: 7 shorts each (origin x/y, size w/h, transform, first/end draw command)
                short animationFrameCount = GameMidlet.readShort();
                // commandIndex counts draw commands, not shorts; fields 5 and 6 hold the first
                // command and one past the last, and drawCell multiplies by 3. With 2 commands in
                // frame 0 and 3 in frame 1, the ranges are 0..2 and 2..5.
                short commandIndex = 0;
                int animationDataSize = animationFrameCount * 7;
                int drawCommandsSize = 0;
                short[] tempAnimationData = new short[animationDataSize];
                short[][] tmpDrawCmds = new short[animationFrameCount][];
                short[] origins = new short[animationFrameCount * 2];
                for (int i = 0; i < animationDataSize; i += 7) {
                    // Read order: width, height, origin x and y (also kept in origins for
                    // prerendered frames), command count, then a transform byte and a reference
                    // byte.
                    tempAnimationData[i + 2] = GameMidlet.readShort();
                    tempAnimationData[i + 3] = GameMidlet.readShort();
                    tempAnimationData[i + 0] = origins[(i / 7) * 2 + 0] = GameMidlet.readShort();
                    tempAnimationData[i + 1] = origins[(i / 7) * 2 + 1] = GameMidlet.readShort();
                    short frameCommandCount = GameMidlet.readShort();
                    int commandDataSize = frameCommandCount * 3;
                    tempAnimationData[i + 4] = GameMidlet.readByte();
                    byte refFrame;
                    // A reference other than -1 names a frame in the cell's combined numbering,
                    // sprite frames first. That frame's command range is reused and no commands
                    // are read: with 10 sprite frames, reference 12 copies fields 5 and 6 from
                    // offset 14. Only a frame read earlier in this loop already has its range
                    // filled in.
                    if (-1 != (refFrame = GameMidlet.readByte())) {
                        int refOffset = (refFrame - spriteFrameCount) * 7;
                        tempAnimationData[i + 5] = tempAnimationData[refOffset + 5];
                        tempAnimationData[i + 6] = tempAnimationData[refOffset + 6];
                    } else {
                        tempAnimationData[i + 5] = commandIndex;
                        commandIndex += frameCommandCount;
                        drawCommandsSize += commandDataSize;
                        tempAnimationData[i + 6] = commandIndex;
                        tmpDrawCmds[i / 7] = new short[commandDataSize];
                        // Each command is an x and a y short plus a frame byte, the frame again in
                        // combined numbering.
                        for (int i2 = 0; i2 < commandDataSize; i2 += 3) {
                            tmpDrawCmds[i / 7][i2 + 0] = GameMidlet.readShort();
                            tmpDrawCmds[i / 7][i2 + 1] = GameMidlet.readShort();
                            tmpDrawCmds[i / 7][i2 + 2] = GameMidlet.readByte();
                        }
                    }
                }
                // Commands are joined in frame order, which matches the running commandIndex, so
                // each frame's range indexes straight into allDrawCmds; frames that reused a range
                // added nothing and are skipped.
                short[] allDrawCmds = new short[drawCommandsSize];
                int offset = 0;
                for (int i = 0; i < animationFrameCount; i++) {
                    if (null != tmpDrawCmds[i]) {
                        System.arraycopy(tmpDrawCmds[i], 0, allDrawCmds, offset, tmpDrawCmds[i].length);
                        offset += tmpDrawCmds[i].length;
                    }
                }
                animationCounts[cellIndex] = animationFrameCount;
                animationData[cellIndex] = tempAnimationData;
                drawCommands[cellIndex] = allDrawCmds;
                animationOrigins[cellIndex] = origins;
            }
            GameMidlet.finishLoad();
            Image image;
            // A slot with its own image loads it as slotImageIndex + 61 under this cell; otherwise
            // the one-argument loadImage is used.
            if (!noSlotImage) {
                image = cellImages[imageIndex] = GameMidlet.loadImage(cellIndex, slotImageIndex + 61);
            } else {
                image = cellImages[imageIndex] = GameMidlet.loadImage(cellIndex);
            }
            // Cells listed in forcedRenderIds (only cell 0 here) are flagged so that
            // renderDirtyCells prerenders their animation frames.
            for (int i = 0; i < forcedRenderIds.length; i++) {
                if (cellIndex == forcedRenderIds[i]) {
                    cellDirty[imageIndex] = true;
                }
            }
            // Each sprite wraps the whole image, and drawCell picks a frame by positioning that
            // image and clipping. The mirrored copy keeps TRANS_MIRROR as its resting transform.
            cellSprites[imageIndex] = new Sprite(image);
            if (!noTransforms) {
                mirroredSprites[imageIndex] = new Sprite(image);
                mirroredSprites[imageIndex].setTransform(Sprite.TRANS_MIRROR);
            }
        }
    }

    public final boolean isCellLoaded(int cellIndex, int s) {
        // A slot counts as loaded while its count is above zero; the shared frame data can exist
        // for the cell even when this returns false.
        int imageIndex = (cellIndex << 2) + s;
        if (cellRefCounts[imageIndex] > 0) {
            return true;
        }
        return false;
    }

    public final void unloadCell(int cellIndex) {
        unloadCellInSlot(cellIndex, currentSlot);
    }

    public final void unloadCellInSlot(int cellIndex, int s) {
        int imageIndex = (cellIndex << 2) + s;
        // Unloading an unloaded slot is ignored, so extra unload calls cannot push the count below
        // zero.
        if (0 == cellRefCounts[imageIndex]) {
            return;
        }
        if (--cellRefCounts[imageIndex] == 0) {
            // Shared frame data is dropped only with the last loaded slot of the cell, while this
            // slot's image, sprites, prerendered frames and dirty flag go with its own last
            // reference.
            boolean noSharedCells = true;
            for (int i = (cellIndex << 2); i < ((cellIndex + 1) << 2); i++) {
                if (i != imageIndex && 0 != cellRefCounts[i]) {
                    noSharedCells = false;
                }
            }
            if (noSharedCells) {
                frameData[cellIndex] = null;
                animationData[cellIndex] = null;
                drawCommands[cellIndex] = null;
                animationOrigins[cellIndex] = null;
            }
            cellImages[imageIndex] = null;
            cellFrames[imageIndex] = null;
            cellDirty[imageIndex] = false;
            cellSprites[imageIndex] = null;
            mirroredSprites[imageIndex] = null;
        }
    }

    public final void renderDirtyCells() {
        Graphics gs;
        // 120 is 30 cells times 4 slots; i >> 2 recovers the cell, so entry 13 is cell 3.
        for (int i = 0; i < 120; i++) {
            if (cellDirty[i]) {
                int cell = i >> 2;
                int groupFrameCount = groupFrameCounts[cell];
                int animationFrameCount = animationCounts[cell];
                short[] tempAnimationData = animationData[cell];
                // One image per animation frame; a frame with zero width or height stays null, and
                // drawCell then falls back to that frame's draw commands.
                Image[] animationFrames = new Image[animationFrameCount];
                for (int frameIndex = 0, frameOffset = 0; frameIndex < animationFrames.length; frameIndex++, frameOffset += 7) {
                    int tempCellImageWidth = tempAnimationData[frameOffset + 2];
                    int tempCellImageHeight = tempAnimationData[frameOffset + 3];
                    if (tempCellImageWidth > 0 && tempCellImageHeight > 0) {
                        // The new mutable image is filled with black because black is the colour
                        // later made transparent. Drawing the frame at its own origin makes
                        // computeCellBounds put its top-left corner at 0,0, and while no
                        // prerendered frame is stored for the cell's current slot, drawCell
                        // composes the frame from its draw commands.
                        animationFrames[frameIndex] = Image.createImage(tempCellImageWidth, tempCellImageHeight);
                        gs = animationFrames[frameIndex].getGraphics();
                        gs.setColor(0x00000000);
                        gs.fillRect(0, 0, tempCellImageWidth, tempCellImageHeight);
                        
                        //Draw the cell
                        drawCell(gs, cell, groupFrameCount + frameIndex, tempAnimationData[frameOffset + 0], tempAnimationData[frameOffset + 1], (short) 0);
                        
                        //Black pixels become transparent, all others opaque
                        int[] argbData = new int[tempCellImageWidth * tempCellImageHeight];
                        // getRGB copies the drawn pixels. Each black pixel becomes fully
                        // transparent and every other pixel fully opaque, so 0x102030 becomes
                        // 0xFF102030, and the result is a new image with alpha.
                        animationFrames[frameIndex].getRGB(argbData, 0, tempCellImageWidth, 0, 0, tempCellImageWidth, tempCellImageHeight);
                        animationFrames[frameIndex] = null;
                        for (int j = 0; j < tempCellImageWidth * tempCellImageHeight; j++) {
                            argbData[j] &= 0x00FFFFFF; //No alpha
                            argbData[j] |= (argbData[j] == 0) ? 0x00 : 0xFF000000; //Fix transparency
                        }
                        animationFrames[frameIndex] = Image.createRGBImage(argbData, tempCellImageWidth, tempCellImageHeight, true);
                    }
                }
                // Storing the array and clearing the flag means the entry is rendered once, until
                // a new load flags it again.
                cellFrames[i] = animationFrames;
                cellDirty[i] = false;
            }
        }
    }

    public final void clearKeys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = 0;
        }
    }

    public final void run() {
        try {
            while (!stopped) {
                // While paused the loop sleeps 200 ms per pass and zeroes lastFrameTime, so the
                // first frame after resuming reports a delta of 0 rather than the length of the
                // pause.
                if (paused) {
                    Thread.sleep(200);
                    lastFrameTime = 0;
                    continue;
                }
                frameTime = GameMidlet.time();
                // frameDelta is in the units of GameMidlet.time and is 0 on the first frame; both
                // hooks receive it as an int.
                frameDelta = (0 == lastFrameTime ? 0 : frameTime - lastFrameTime);
                lastFrameTime = frameTime;

                frameCount++;
                // Each frame runs game logic, then a synchronous repaint through flush, then
                // postUpdate, so postUpdate sees the state that was just painted.
                updateLogic((int) frameDelta);
                //call repaint() and wait for paint() to complete
                flush();

                postUpdate((int) frameDelta);

                // Tap flags last one frame, so a soft key tap still shows as pressed in the
                // repaint that follows it.
                leftTapped = rightTapped = false;
                // End-of-frame rotation: the Prev arrays become what game code reads next frame.
                // keysPressed restarts from the keys still down, so a key pressed and released
                // within one frame still appears in keysPressedPrev for a frame, while keysHeld is
                // emptied and collects only new press events.
                System.arraycopy(keysHeld, 0, keysHeldPrev, 0, keysHeld.length);
                System.arraycopy(keysPressed, 0, keysPressedPrev, 0, keysPressed.length);
                System.arraycopy(keysDown, 0, keysDownPrev, 0, keysDown.length);
                System.arraycopy(keysDown, 0, keysPressed, 0, keysDown.length);
                clearKeys(keysHeld);
                try {
                    // Aims for the next frame 20 time units after this one began, sleeping between
                    // 10 and 60 ms: a frame that used 15 units sleeps 10, and one that used 2
                    // sleeps 18.
                    long ex = lastFrameTime + 20L - GameMidlet.time();
                    Thread.sleep(ex < 10L ? 10L : (ex >= 60L ? 60L : ex));
                } catch (final Exception ignored) {
                }
            }
        } catch (final Throwable error) {
        }
        // Any Throwable from the loop or the hooks ends the loop silently, and leaving the loop,
        // whether through terminate or an error, destroys the midlet.
        GameMidlet.midlet.notifyDestroyed();
    }

    // Hook for subclasses, called before each repaint
    public void updateLogic(int frames) {
    }

    // Hook for subclasses, called after each repaint
    public void postUpdate(int frames) {
    }

    public final void flush() {
        // serviceRepaints blocks until the pending paint has run, so the loop does not advance
        // while a frame is being drawn.
        repaint();
        serviceRepaints();
    }
    /**
     * A null label hides that soft key and makes onKeyDown ignore its code as a soft key.
     */
    public String leftLabel, rightLabel;
    public int menuIndex, menuOffset;

    public final void pushLabels(String leftLabel, String rightLabel, int menuIndex, int menuOffset) {
        // Each entry stores both labels and the two ints, boxed, so popLabels can restore the
        // entry beneath.
        labelStack.push(new Object[]{leftLabel, rightLabel, new Integer(menuIndex), new Integer(menuOffset)});
        setLabels(leftLabel, rightLabel, menuIndex, menuOffset);
    }

    public final Object[] popLabels() {
        // Returns the removed entry, or null for an empty stack, then applies the new top or, when
        // nothing is left, null labels with -1 indices.
        Object[] labels = labelStack.empty() ? null : (Object[]) labelStack.pop();
        if (labelStack.empty()) {
            setLabels(null, null, -1, -1);
        } else {
            setLabels((String) ((Object[]) labelStack.peek())[0], (String) ((Object[]) labelStack.peek())[1], ((Integer) ((Object[]) labelStack.peek())[2]).intValue(), ((Integer) ((Object[]) labelStack.peek())[3]).intValue());
        }
        return labels;
    }

    public final void setLabels(String leftLabel, String rightLabel, int menuIndex, int menuOffset) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.menuIndex = menuIndex;
        this.menuOffset = menuOffset;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    public boolean init(Display display) {
        setFullScreenMode(true);
        // The canvas and the view both start at full-screen size; paint clips to the view first
        // and then to the canvas for the soft keys.
        canvasWidth = viewWidth = getWidth();
        canvasHeight = viewHeight = getHeight();
        // The six font slots are filled lazily by getFont, and text in every font is drawn 2
        // pixels below the y it is given.
        fonts = new Font[6];
        fontBaselines = new int[fonts.length];
        fontBaselines[0] = 2;
        fontBaselines[1] = 2;
        fontBaselines[2] = 2;
        fontBaselines[3] = 2;
        fontBaselines[4] = 2;
        fontBaselines[5] = 2;
        // This needs fonts to be allocated first, since getFontHeight goes through getFont; font 3
        // is bold small.
        softKeyHeight = getFontHeight(3) + 2;
        // Each key array holds at most four codes, and addKey drops further keys while four are
        // stored.
        keysDown = new int[4];
        keysDownPrev = new int[4];
        keysPressed = new int[4];
        keysPressedPrev = new int[4];
        keysHeld = new int[4];
        keysHeldPrev = new int[4];
        extraImages = new Image[1];
        extraImageRefCounts = new int[extraImages.length];
        // Per-slot arrays have 30 * 4 entries indexed cell * 4 + slot, and per-cell arrays have
        // 30.
        cellRefCounts = new byte[30 * 4];
        cellImages = new Image[30 * 4];
        groupFrameCounts = new short[30];
        frameData = new short[30][];
        animationCounts = new short[30];
        animationData = new short[30][];
        drawCommands = new short[30][];
        cellFrames = new Image[30 * 4][];
        animationOrigins = new short[30][];
        cellDirty = new boolean[30 * 4];
        cellSprites = new Sprite[30 * 4];
        mirroredSprites = new Sprite[30 * 4];
        return false;
    }
    public int canvasWidth, canvasHeight;
    public int viewWidth, viewHeight;
    public int softKeyHeight;
    public int menuX, menuYOffset;
    public boolean leftPressed;
    public boolean rightPressed;
    /**
     * Set by a soft key press and cleared at the end of each frame.
     */
    public boolean leftTapped;
    public boolean rightTapped;
    public boolean paused;
    public boolean stopped;
    public int[] keysDown;
    public int[] keysDownPrev;
    public int[] keysPressed;
    public int[] keysPressedPrev;
    public int[] keysHeld;
    public int[] keysHeldPrev;
    public static Random random = new Random();

    public int[] extraImageRefCounts;
    public Image[] extraImages;
    /**
     * Indexed cell * 4 + slot; a nonzero count marks the slot as loaded.
     */
    public byte[] cellRefCounts;
    public Image[] cellImages;
    /**
     * Per cell, the number of sprite frames, which is also where animation frames start in the
     * combined frame numbering.
     */
    public short[] groupFrameCounts;
    /**
     * Per cell, 8 shorts per sprite frame, in the layout given in loadCellInSlot.
     */
    public short[][] frameData;
    public short[] animationCounts;
    /**
     * Per cell, 7 shorts per animation frame: origin, size, transform, first command and end
     * command.
     */
    public short[][] animationData;
    /**
     * Per cell, three shorts per command: x, y and frame.
     */
    public short[][] drawCommands;
    /**
     * Prerendered animation frame images per cell and slot, filled in by renderDirtyCells.
     */
    public Image[][] cellFrames;
    /**
     * Origin x and y of each animation frame, used when a prerendered image is drawn.
     */
    public short[][] animationOrigins;
    public boolean[] cellDirty;
    public static final int[] forcedRenderIds = {0};
    public Sprite[] cellSprites;
    public Sprite[] mirroredSprites;
    public long frameTime;
    public long frameDelta = 0L;
    /**
     * 0 means no previous frame, which makes run report a delta of 0.
     */
    public long lastFrameTime = 0L;
    /**
     * Slot used by loadCell, unloadCell, animation frame lookups and sprite frames whose slot
     * field is -1.
     */
    public byte currentSlot;
    public Stack labelStack = new Stack();
    /**
     * While set, platform key events are dropped entirely, releases included.
     */
    public boolean inputLocked = false;
    /**
     * While set, paint draws nothing.
     */
    public boolean paintSuspended = false;
    public int frameCount;
    private static final int[] fontStyles = {Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD};
    private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * Flag bit ORed into a font id to draw the text with a black outline.
     */
    private static final int SHADOW = 0x10000;
    /**
     * Font ids use the low 16 bits, which keeps them apart from SHADOW.
     */
    private static final int FONT_ID_MASK = 0x0000FFFF;

    public final Font getFont(int font) {
        // Masking strips SHADOW, so 0x10003 means font 3; the masked value is never negative, and
        // any id past 5 gives null, which callers treat as width 0 or nothing drawn.
        if ((font &= FONT_ID_MASK) < 0 || font >= fonts.length) {
            return null;
        }
        if (fonts[font] == null) {
            // Ids 0 to 2 are plain small, medium and large, and 3 to 5 are the bold sizes; each
            // Font is created on first use and cached.
            fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyles[font], fontSizes[font]);
        }
        return fonts[font];
    }
    public Font fonts[];
    public int[] fontBaselines;
    /**
     * Scratch buffer shared by appendInt and drawBuffer; drawBuffer cuts texts longer than 128
     * characters.
     */
    public static char[] digitBuffer = new char[128];
    public static final char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public final int getCharsWidth(int font, char[] str) {
        Font f;
        if ((f = getFont(font)) != null) {
            return f.charsWidth(str, 0, str.length);
        }
        return 0;
    }

    public final int getStringWidth(int font, String str) {
        Font f;
        if ((f = getFont(font)) != null) {
            return f.stringWidth(str);
        }
        return 0;
    }

    public final int getFontHeight(int font) {
        Font f;
        if ((f = getFont(font)) != null) {
            return f.getHeight();
        }
        return 0;
    }

    public int rotation;
    public static int distance;
    public static int angle;
    public static int offsetX;
    public static int offsetY;
    
    // Sine of a quarter turn in 32 steps, 16.16 fixed point
    private static final int[] sineTable = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536};
    /**
     * The 33 entries give 32 segments across the quarter turn.
     */
    private static final int sineSegments = sineTable.length - 1;
    
    // Angles are radians in 16.16 fixed point
    private static final int HALF_PI = 102944;
    /**
     * PI is 2 * HALF_PI and TWO_PI is 4 * HALF_PI, so wrapping and folding stay exact in these
     * units.
     */
    private static final int PI = 205888;
    private static final int TWO_PI = 411776;
    
    /**
     * Digit keys pair with angles by index: key 2 is 0, key 6 a quarter turn, key 8 a half and key
     * 4 three quarters, with keys 3, 9, 7 and 1 on the odd eighths between them.
     */
    public static final int[] digitKeys = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9};
    public static final int[] digitKeyAngles = {360304, 0, 51472, 308832, 102944, 257360, 205888, 154416};
    /**
     * Direction codes -1, -3, -4 and -2 take the same angles as keys 2, 4, 6 and 8, the same
     * pairing that wasActionHeld uses.
     */
    public static final int[] gameKeyCodes = {-1, -3, -4, -2};
    public static final int[] gameKeyAngles = {0, 308832, 102944, 205888};
    
    public static final int floorDiv(final int dividend, final int divisor) {
        // Rounds toward negative infinity: floorMod(-3, 5) is 2, so floorDiv(-3, 5) is (-3 - 2) /
        // 5 = -1, where plain division gives 0.
        return (dividend - floorMod(dividend, divisor)) / divisor;
    }

    public static final int floorMod(final int dividend, final int divisor) {
        final int remainder = dividend % divisor;
        // Java's % keeps the dividend's sign, and adding the divisor moves a negative remainder
        // into 0..divisor-1 for a positive divisor.
        return remainder < 0 ? remainder + divisor : remainder;
    }

    /**
     * Maps value from [start, end] onto [floor, ceil] without clamping: lerp(0, 100, 0, 10,
     * 5) is 50. An empty range on either side returns floor.
     */
    public static final int lerp(int floor, int ceil, int start, final int end, int value) {
        int domain = value - start;
        int range = end - start;
        int rangeDelta = ceil - floor;

        if (rangeDelta == 0) {
            return floor;
        }
        if (range == 0) {
            return floor;
        }
        // The product is taken in long so that rangeDelta * domain cannot overflow before the
        // division, which truncates toward zero.
        return floor + (int) ((long) rangeDelta * domain / range);
    }

    public final int getHeldDirection() {
        // The first matching key wins, digit keys before direction keys. keysHeldPrev holds only
        // keys whose press event arrived during the previous frame. The angle is turned by
        // rotation and wrapped into 0..2π, and Integer.MIN_VALUE means no direction key matched.
        for (int i = 0; i < digitKeys.length; i++) {
            if (wasKeyHeld(digitKeys[i])) {
                return wrapAngle(digitKeyAngles[i] - rotation);
            }
        }
        for (int i = 0; i < gameKeyCodes.length; i++) {
            if (wasKeyHeld(gameKeyCodes[i])) {
                return wrapAngle(gameKeyAngles[i] - rotation);
            }
        }
        return Integer.MIN_VALUE;
    }

    public final int getPressedDirection() {
        // Same search as getHeldDirection, but over keysPressedPrev, which also keeps keys still
        // down from earlier frames.
        for (int i = 0; i < digitKeys.length; i++) {
            if (wasKeyPressed(digitKeys[i])) {
                return wrapAngle(digitKeyAngles[i] - rotation);
            }
        }
        for (int i = 0; i < gameKeyCodes.length; i++) {
            if (wasKeyPressed(gameKeyCodes[i])) {
                return wrapAngle(gameKeyAngles[i] - rotation);
            }
        }
        return Integer.MIN_VALUE;
    }
    
    public static final void unionRect(final int[] acc, final int[] add) {
        // Rectangles are left, top, right, bottom. An axis where acc is 0 at both ends counts as
        // empty and takes add's values, so an all-zero acc becomes a copy of add; a real span from
        // 0 to 0 is treated the same way.
        if (0 == acc[0] && 0 == acc[2]) {
            acc[0] = add[0];
            acc[2] = add[2];
        } else {
            acc[0] = Math.min(acc[0], add[0]);
            acc[2] = Math.max(acc[2], add[2]);
        }
        if (0 == acc[1] && 0 == acc[3]) {
            acc[1] = add[1];
            acc[3] = add[3];
        } else {
            acc[1] = Math.min(acc[1], add[1]);
            acc[3] = Math.max(acc[3], add[3]);
        }
    }
    /**
     * Scratch result of computeCellBounds: left, top, right, bottom and transform. drawCell and
     * the size getters overwrite it, so callers copy what they need before the next call.
     */
    public static int spriteBounds[] = new int[5];
    private static final int TRANSFORM_FLIP_X = 0x1;
    private static final int TRANSFORM_FLIP_Y = 0x2;

    public static final void computeAngleAndDistance(final int dx, final int dy) {
        // Results go to the static angle and distance fields, so each call replaces the previous
        // values.
        angle = atan2Angle(dx, dy);
        distance = approxHypot(dx, dy);
    }

    public static final void computeOffsetVector(final int angle, final int distance) {
        // offsetX and offsetY are distance scaled by the cosine and the sine, in distance's own
        // units.
        offsetX = fixedMul(distance, cosFixed(angle));
        offsetY = fixedMul(distance, sinFixed(angle));
    }

    public static final int approxHypot(final int dx, final int dy) {
        final int dxA = Math.abs(dx);
        final int dyA = Math.abs(dy);
        // Estimates the length as the sum of both legs minus 0.6 of the smaller one, in integer
        // division; (3, 4) gives 3 + 4 - 9 / 5 = 6.
        return dxA + dyA - ((3 * Math.min(dxA, dyA)) / 5);
    }

    public static final int atan2Angle(int x, int y) {
        if (x != 0 || y != 0) {
            // Folds the point into the first quadrant and unfolds the result as base + direction *
            // θ: x ≥ 0 and y ≥ 0 give π/2 - θ, negative x gives π/2 + θ, and negative y switches
            // base to -π/2, so results lie between -π and π.
            int direction = -1;
            int base = HALF_PI;
            if (x < 0) {
                direction = 1;
                x = -x;
            }
            if (y < 0) {
                direction = -direction;
                base = -base;
                y = -y;
            }
            // prev and next sample y sin θ - x cos θ at segment ends. The samples start at -x and
            // end at y, so the first segment where they turn non-negative holds the zero, where
            // tan θ = x/y, and lerp places it inside that segment. Products are rounded in the
            // inputs' own units, so small inputs give coarse angles. The loop always reaches a
            // crossing, so Integer.MIN_VALUE comes only from (0, 0).
            int prev = fixedMul(y, sineTable[0]) - fixedMul(x, sineTable[sineSegments]);
            for (int i = 0; i < sineSegments; i++) {
                final int next = fixedMul(y, sineTable[1 + i]) - fixedMul(x, sineTable[sineSegments - 1 - i]);
                if (prev <= 0 && next >= 0) {
                    return lerp(base + direction * HALF_PI * i / sineSegments, base + direction * HALF_PI * (i + 1) / sineSegments, prev, next, 0);
                }
                prev = next;
            }
        }
        return Integer.MIN_VALUE;
    }

    public static final int cosFixed(final int angle) {
        // Cosine is the sine a quarter turn later.
        return sinFixed(angle + HALF_PI);
    }

    public static final int sinFixed(final int angle) {
        // Reduces into 0..2π, moves the second half onto the first with a negative sign, mirrors
        // π/2..π onto 0..π/2, then interpolates inside the table segment; sinFixed(HALF_PI) lands
        // on the last segment's end and returns 65536.
        int reduced = floorMod(angle, TWO_PI);
        int sign = 1;
        if (reduced > PI) {
            reduced -= PI;
            sign = -1;
        }
        if (reduced > HALF_PI) {
            reduced = PI - reduced;
        }
        int segmentStart = 0;
        for (int i = 0; i < sineSegments; i++) {
            int segmentEnd = HALF_PI * (i + 1) / sineSegments;
            if (reduced >= segmentStart && reduced <= segmentEnd) {
                return lerp(sineTable[i], sineTable[i + 1], segmentStart, segmentEnd, reduced) * sign;
            }
            segmentStart = segmentEnd;
        }
        return 0;
    }

    public static final int wrapAngleSigned(final int angle) {
        int newAngle;
        // The result lies above -π and up to π: 3π/2 becomes -π/2, while π stays π.
        if ((newAngle = floorMod(angle, TWO_PI)) > PI) {
            newAngle -= TWO_PI;
        }
        return newAngle;
    }

    public final static int wrapAngle(final int angle) {
        // The result lies in 0..2π, excluding 2π.
        return floorMod(angle, TWO_PI);
    }

    public static final int angleDiff(final int startAngle, final int stopAngle) {
        // Signed difference start - stop, taken the short way round.
        return wrapAngleSigned(startAngle - stopAngle);
    }

    public static final boolean isAngleBetween(final int angle, final int limit1, final int limit2) {
        // True when angle is at or up to half a turn past limit1 and at or before limit2; with
        // limits 0 and π/2, π/4 gives differences π/4 and -π/4 and passes.
        return (angleDiff(angle, limit1) >= 0 && angleDiff(angle, limit2) <= 0);
    }

    public static final int toFixed(final int num) {
        // Out-of-range numbers give 0, not a clamped value: 3 becomes 196608, and 40000 becomes 0.
        final long newNum = (long) num << 16;
        return newNum <= Integer.MAX_VALUE && newNum >= Integer.MIN_VALUE ? (int) newNum : 0;
    }
    
    public static final int fromFixed(final int fixed) {
        return fixed >> 16;
    }

    public static final int clampToInt(final long num) {
        // Same rule: outside the int range the result is 0, not the nearest limit.
        return num <= Integer.MAX_VALUE && num >= Integer.MIN_VALUE ? (int) num : 0;
    }

    public static final int fixedMul(final int mult1, final int mult2) {
        // Adding 0x8000 before the shift rounds to nearest: 1.5 times 2.0 is 98304 * 131072 =
        // 12884901888, and (12884901888 + 32768) >> 16 = 196608, which is 3.0.
        return clampToInt((((long) mult1 * mult2) + 0x8000) >> 16);
    }

    public static final int fixedDiv(final int dividend, final int divisor) {
        // Widening to long keeps the shifted dividend from overflowing; a zero divisor throws
        // ArithmeticException.
        return clampToInt(((long) dividend << 16) / divisor);
    }

    public static final int fixedAddRatio(final int whole, final int numerator, final int denominator) {
        // Gives whole plus numerator / denominator in 16.16, so (2, 1, 4) is 131072 + 16384 =
        // 147456, or 2.25. Every part passes through toFixed, so ints above 32767 in magnitude
        // become 0.
        return toFixed(whole) + fixedDiv(toFixed(numerator), toFixed(denominator));
    }

    public static final int fixedSqrt(final int val) {
        // Newton's iteration starts from (val + 1.0) / 2 and runs exactly eight times; for 4.0 it
        // goes 2.5, then 2.05, and on toward 2.0. Both val and the result are 16.16.
        int rt = (val + (1 << 16)) >> 1;
        for (int j = 0; j < 8; j++) {
            rt = (rt + fixedDiv(val, rt)) >> 1;
        }
        return rt;
    }

    public static int root1;
    public static int root2;

    /**
     * Solves quadratic*t^2 + linear*t + constant = 0 in fixed point, leaving roots in root1 and
     * root2. A linear equation sets both to its one solution; false when no real root exists or
     * both leading coefficients are 0. With quadratic > 0, root1 <= root2.
     */
    public static final boolean solveQuadratic(final int quadratic, final int linear, final int constant) {
        if (quadratic == 0) {
            if (linear == 0) {
                return false;
            }
            root1 = root2 = -fixedDiv(constant, linear);
        } else {
            // b squared minus 4ac, with the 4 applied after fixedMul, so only the products are
            // rounded.
            final int discriminant = fixedMul(linear, linear) - (4 * fixedMul(quadratic, constant));
            if (discriminant < 0) {
                return false;
            }
            final int rootDiscriminant = fixedSqrt(discriminant);
            // One reciprocal of 2a is multiplied into both roots, giving -(b + √d) / 2a and -(b -
            // √d) / 2a.
            final int recipQuadratic2X = fixedDiv(1 << 16, 2 * quadratic);
            root1 = -fixedMul(linear + rootDiscriminant, recipQuadratic2X);
            root2 = -fixedMul(linear - rootDiscriminant, recipQuadratic2X);
        }
        return true;
    }

    /**
     * Three ints, though addVector and subtractVector touch only the first two.
     */
    public static final int[] newVector() {
        return new int[3];
    }

    public static final void addVector(int[] result, int[] a, int[] b) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
    }

    public static final void subtractVector(int[] result, int[] a, int[] b) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
    }

    public final boolean containsKey(int[] keys, int keyCode) {
        boolean isPressed = false;
        // Zero entries are free slots, so searching for 0 is true whenever a slot is free; addKey
        // and removeKey reject 0 before searching.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == keyCode) {
                isPressed = true;
            }
        }
        return isPressed;
    }

    public final boolean addKey(int[] keys, int keyCode) {
        // 0 marks a free slot and is never stored; a code already present, or a full array, leaves
        // keys unchanged and returns false.
        if (keyCode == 0 || containsKey(keys, keyCode)) {
            return false;
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == 0) {
                keys[i] = keyCode;
                return true;
            }
        }
        return false;
    }

    public final boolean removeKey(int[] keys, int keyCode) {
        // Clears only the first match; addKey keeps codes unique, so that match is the only one.
        if (keyCode == 0) {
            return false;
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == keyCode) {
                keys[i] = 0;
                return true;
            }
        }
        return false;
    }

    public final boolean wasKeyPressed(int keyCode) {
        // keysPressedPrev holds the keys down at the end of the previous frame, plus any pressed
        // and released within it.
        return containsKey(keysPressedPrev, keyCode);
    }

    public final boolean wasKeyHeld(int keyCode) {
        // keysHeldPrev holds only keys whose press event arrived during the previous frame, since
        // keysHeld is emptied every frame.
        return containsKey(keysHeldPrev, keyCode);
    }

    // Checks a game action against both the number key and the direction key
    public final boolean wasActionHeld(int gameAction) {
        // Reads keysHeldPrev, so like wasKeyHeld it reports keys pressed during the previous
        // frame.
        switch (gameAction) {
            case UP:
                return containsKey(keysHeldPrev, KEY_NUM2) || containsKey(keysHeldPrev, -1);
            case LEFT:
                return containsKey(keysHeldPrev, KEY_NUM4) || containsKey(keysHeldPrev, -3);
            case RIGHT:
                return containsKey(keysHeldPrev, KEY_NUM6) || containsKey(keysHeldPrev, -4);
            case DOWN:
                return containsKey(keysHeldPrev, KEY_NUM8) || containsKey(keysHeldPrev, -2);
            case FIRE:
                return containsKey(keysHeldPrev, KEY_NUM5) || containsKey(keysHeldPrev, -5);
            default:
                return false;
        }
    }

    public void onKeyEvent(int keyCode) {
    }

    public final void pressKey(int keyCode) {
        // Reports the code to the hook and records it as newly pressed in this frame.
        onKeyEvent(keyCode);
        addKey(keysHeld, keyCode);
    }

    public final void onKeyDown(int keyCode) {
        boolean consume = false;
        // Soft key codes -6 and -7 count only while their label is set. They mark the key as
        // pressed and tapped and are reported through pressKey, so consume keeps onKeyEvent from
        // firing twice.
        if (leftLabel != null && keyCode == -6) {
            leftPressed = leftTapped = true;
            pressKey(-6);
            consume = true;
        }
        if (rightLabel != null && keyCode == -7) {
            rightPressed = rightTapped = true;
            pressKey(-7);
            consume = true;
        }

        // Every code, soft key or not, goes into all three arrays; addKey ignores repeats, so the
        // pressKey entry is not doubled.
        addKey(keysDown, keyCode);
        addKey(keysPressed, keyCode);
        addKey(keysHeld, keyCode);
        if (!consume) {
            onKeyEvent(keyCode);
        }
    }

    public final void onKeyUp(int keyCode) {
        if (keyCode == -6) {
            leftPressed = false;
        }
        if (keyCode == -7) {
            rightPressed = false;
        }
        // keysPressed loses the key only if it was already down at the end of the last frame, so a
        // key pressed in this same frame stays for the frame to see.
        removeKey(keysDown, keyCode);
        if (removeKey(keysDownPrev, keyCode)) {
            removeKey(keysPressed, keyCode);
        }
    }

    public final void releaseAllKeys() {
        // onKeyUp(0) changes no array, so walking keysDown while its entries turn to 0 releases
        // each stored key once.
        for (int i = 0; i < keysDown.length; i++) {
            onKeyUp(keysDown[i]);
        }
    }

    public final void clearInput() {
        clearKeys(keysDown);
        clearKeys(keysDownPrev);
        clearKeys(keysPressed);
        clearKeys(keysPressedPrev);
        clearKeys(keysHeld);
        clearKeys(keysHeldPrev);
        leftPressed = rightPressed = false;
    }

    public final void keyPressed(int keyCode) {
        // A locked canvas drops the event without recording it.
        if (inputLocked) {
            return;
        }
        onKeyDown(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (inputLocked) {
            return;
        }
        // The released code is not used; every key still down is released at once.
        releaseAllKeys();
    }

    public void drawSoftKeys(Graphics gs, int x, int y, int width, int height, String leftLabel, String rightLabel, boolean leftPressed, boolean rightPressed) {
        // Each label box is (width - 4) / 2 wide, which is 118 for width 240, one box at the left
        // edge and one ending at width. A pressed key fills grey 0xB0B0B0 instead of white, each
        // box is outlined in black, and the label is centred in bold small font.
        final int softLabelWidth = ((width - 4) / 2);
        gs.setColor(leftPressed ? 0x00b0b0b0 : 0x00FFFFFF);
        if (leftLabel != null) {
            gs.fillRect(1, y + 1, softLabelWidth - 2, height - 2);
        }
        gs.setColor(rightPressed ? 0x00b0b0b0 : 0x00FFFFFF);
        if (rightLabel != null) {
            gs.fillRect(width - softLabelWidth + 1, y + 1, softLabelWidth - 2, height - 2);
        }
        gs.setColor(0x00000000);
        if (leftLabel != null) {
            gs.drawRect(0, y, softLabelWidth - 1, height - 1);
        }
        if (rightLabel != null) {
            gs.drawRect(width - softLabelWidth, y, softLabelWidth - 1, height - 1);
        }
        if (leftLabel != null) {
            drawText(gs, 3, leftLabel, softLabelWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER, 0x00000000);
        }
        if (rightLabel != null) {
            drawText(gs, 3, rightLabel, width - (softLabelWidth / 2), y + 1, Graphics.TOP | Graphics.HCENTER, 0x00000000);
        }
    }

    public boolean canPaintMenu(Graphics gs) {
        return true;
    }

    public final void paint(Graphics gs) {
        if (paintSuspended) {
            return;
        }
        try {
            // The view clip applies first, for canPaintMenu. When that returns true, the clip
            // widens to the whole canvas and the soft keys are drawn in a band softKeyHeight tall,
            // menuYOffset above the bottom, spanning viewWidth - 2 * menuX, pressed while held or
            // tapped this frame.
            gs.setClip(0, 0, viewWidth, viewHeight);
            if (canPaintMenu(gs)) {
                gs.setClip(0, 0, canvasWidth, canvasHeight);
                if (leftLabel != null || rightLabel != null) {
                    drawSoftKeys(gs,
                            menuX,
                            canvasHeight - softKeyHeight - menuYOffset,
                            viewWidth - (menuX * 2),
                            softKeyHeight,
                            leftLabel,
                            rightLabel,
                            leftPressed || leftTapped,
                            rightPressed || rightTapped);
                }
            }
            // The clip is reset to the full canvas before returning, and any Throwable during
            // painting is caught and ignored.
            gs.setClip(0, 0, getWidth(), getHeight());
        } catch (final Throwable t) {
        }
    }

    public final Vector wrapText(int font, String text, int maxWidth) {
        Font f = getFont(font);
        // An out-of-range font id gives null rather than a list.
        if (null == f) {
            return null;
        }
        Vector lines = new Vector();

        int lineStart = 0;
        int splitPos = 0;
        int linePos = 0;
        int n = text.length();
        int i = 0;
        // Running i up to n treats the end of the text as a newline, so the last line is always
        // added; empty text yields one empty line.
        while (i <= n) {
            boolean breakLine = false;
            char ch = '\n';
            if (i < n) {
                ch = text.charAt(i);
            }
            if (ch == ' ') {
                splitPos = i;
            }
            if (ch == '\n') {
                breakLine = true;
                splitPos = i;
            } else if ((linePos += f.charWidth(ch)) > maxWidth) {
                breakLine = true;
            }
            if (breakLine) {
                // The line ends before the last space or newline, which is dropped; measuring
                // restarts just after it, so the following characters are measured again. A word
                // with no space before it on the line is cut before the character that overflows.
                int next = splitPos + 1;
                // With 10-pixel characters and maxWidth 30, "ab cd" gives "ab" and "cd", while
                // "abcd" has no space and gives "abc" and "d".
                if (splitPos == lineStart && i > lineStart) {
                    splitPos = next = i;
                }
                lines.addElement(text.substring(lineStart, splitPos));
                lineStart = next;
                i = next;
                splitPos = next;
                linePos = 0;
                continue;
            }
            i++;
        }
        return lines;
    }

    public final void drawText(Graphics gs, int id, String text, int x, int y, int anchor, int color) {
        // SHADOW is removed to find the font. Anchors are resolved here by hand, so text is always
        // drawn TOP | LEFT, fontBaselines pixels below the adjusted y.
        int fontId = (id & ~SHADOW);
        Font f;
        if ((f = getFont(fontId)) != null) {
            int width = f.stringWidth(text);
            int height = f.getHeight();
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            int top = y + fontBaselines[fontId];
            gs.setFont(f);
            // The outline is four black copies one pixel left, right, up and down, with the
            // coloured text drawn over them.
            if ((id & SHADOW) != 0) {
                gs.setColor(0x00000000);
                gs.drawString(text, x - 1, top, Graphics.TOP | Graphics.LEFT);
                gs.drawString(text, x + 1, top, Graphics.TOP | Graphics.LEFT);
                gs.drawString(text, x, top - 1, Graphics.TOP | Graphics.LEFT);
                gs.drawString(text, x, top + 1, Graphics.TOP | Graphics.LEFT);
            }
            gs.setColor(color);
            gs.drawString(text, x, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void appendInt(StringBuffer buffer, int value) {
        // Digits are produced in reverse into digitBuffer and appended back to front, so -407
        // appends '-' and then 4, 0, 7; the do loop writes a single '0' for 0.
        if (value < 0) {
            buffer.append('-');
            value = -value;
        }
        int len = 0;
        do {
            digitBuffer[len] = digitChars[value % 10];
            value /= 10;
            len++;
        } while (value > 0);
        while (len > 0) {
            len--;
            buffer.append(digitBuffer[len]);
        }
    }

    public final void drawBuffer(Graphics gs, int id, StringBuffer buffer, int x, int y, int anchor, int color) {
        int fontId = (id & ~SHADOW);
        Font f;
        if ((f = getFont(fontId)) != null) {
            // Copies at most 128 characters into the shared digitBuffer and draws them from there,
            // so no String is built; longer buffers are cut. Layout and shadow work as in
            // drawText.
            int bufferSize = buffer.length() < digitBuffer.length ? buffer.length() : digitBuffer.length;
            buffer.getChars(0, bufferSize, digitBuffer, 0);
            int width = f.charsWidth(digitBuffer, 0, bufferSize);
            int height = f.getHeight();
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            int top = y + fontBaselines[fontId];
            gs.setFont(f);
            if ((id & SHADOW) != 0) {
                gs.setColor(0x00000000);
                gs.drawChars(digitBuffer, 0, bufferSize, x - 1, top, Graphics.TOP | Graphics.LEFT);
                gs.drawChars(digitBuffer, 0, bufferSize, x + 1, top, Graphics.TOP | Graphics.LEFT);
                gs.drawChars(digitBuffer, 0, bufferSize, x, top - 1, Graphics.TOP | Graphics.LEFT);
                gs.drawChars(digitBuffer, 0, bufferSize, x, top + 1, Graphics.TOP | Graphics.LEFT);
            }
            gs.setColor(color);
            gs.drawChars(digitBuffer, 0, bufferSize, x, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawExtraImage(Graphics gs, int imageId, int x, int y, int anchor) {
        // Ids are offset by 30 as in loadExtraImage; the entry stays null until loadExtraImage has
        // run for that id.
        gs.drawImage(extraImages[imageId - 30], x, y, anchor);
    }

    public static final void setClipBounds(Graphics gs, final int[] clipRect) {
        // A rectangle stored as left, top, right, bottom becomes x, y, width and height.
        gs.setClip(clipRect[0],
                clipRect[1],
                clipRect[2] - clipRect[0],
                clipRect[3] - clipRect[1]);
    }

    public static final void intersectClipBounds(Graphics gs, final int[] clipRect) {
        // Unlike setClipBounds, this narrows the current clip to its overlap with the rectangle.
        gs.clipRect(clipRect[0],
                clipRect[1],
                clipRect[2] - clipRect[0],
                clipRect[3] - clipRect[1]);
    }

    public final static boolean intersectRect(final int[] a, final int[] b, final int[] result) {
        // The overlap is written to result even when it is empty, and the return is true only for
        // positive area: {0,0,10,10} and {5,5,20,20} give {5,5,10,10} and true, while rectangles
        // sharing only an edge give false.
        final int l = Math.max(a[0], b[0]);
        final int t = Math.max(a[1], b[1]);
        final int r = Math.min(a[2], b[2]);
        final int bt = Math.min(a[3], b[3]);
        if (result != null) {
            result[0] = l;
            result[1] = t;
            result[2] = r;
            result[3] = bt;
        }
        return (l < r) && (t < bt);
    }
    /**
     * Scratch rectangles for drawCell; nested draws overwrite them.
     */
    public static int[] clipStorage = new int[5];
    public static int[] intersectedClip = new int[5];

    // Fills result with left, top, right, bottom and the effective transform of a cell frame
    public final void computeCellBounds(int cellIndex, int frame, int x, int y, short transform, int[] result) {
        // Frame numbers below groupFrameCounts[cellIndex] are sprite frames, and higher numbers
        // are animation frames counted from there. An unknown frame number leaves size and origin
        // at 0, giving an empty box at x, y.
        int width = 0, height = 0;
        short offsetX = 0, offsetY = 0;
        int finalTransform = 0;
        int flipTransform = 0;
        int firstImageIndex = cellIndex << 2;
        final short count = groupFrameCounts[cellIndex];
        if (frame >= 0 && frame < count) {
            if (frameData != null) {
                short[] frames = frameData[cellIndex];
                int j = frame * 8;
                width = frames[j + 2];
                height = frames[j + 3];
                offsetX = frames[j + 0];
                offsetY = frames[j + 1];
                // A sprite frame's own transform bits are XORed with the caller's, so two flips
                // cancel; the combined value both places and draws the frame.
                finalTransform = frames[j + 4] ^ transform;
                flipTransform = frames[j + 4] ^ transform;
            }
        } else {
            final short animationFrameCount = animationCounts[cellIndex];
            int animationFrame = frame - count;
            if (animationFrame >= 0 && animationFrame < animationFrameCount) {
                final int cellImageIndex = firstImageIndex + currentSlot;
                Image[] cellFrame;
                // A prerendered image exists only after renderDirtyCells has run for the current
                // slot's entry.
                if ((cellFrame = cellFrames[cellImageIndex]) != null && cellFrame[animationFrame] != null) {
                    width = cellFrame[animationFrame].getWidth();
                    height = cellFrame[animationFrame].getHeight();
                    offsetX = animationOrigins[cellIndex][animationFrame * 2 + 0];
                    offsetY = animationOrigins[cellIndex][animationFrame * 2 + 1];
                    // The prerendered image already includes the frame's own flips, and the
                    // caller's transform is not applied to it.
                    finalTransform = 0;
                    flipTransform = 0;
                } else if (animationData != null) {
                    short[] data = animationData[cellIndex];
                    int j = animationFrame * 7;
                    width = data[j + 2];
                    height = data[j + 3];
                    offsetX = data[j + 0];
                    offsetY = data[j + 1];
                    // A composed frame places its box by the caller's transform only, while the
                    // combined transform is passed on to its draw commands.
                    finalTransform = data[j + 4] ^ transform;
                    flipTransform = transform;
                }
            }
        }
        // With a horizontal flip the origin counts from the right: width 10 with origin x 2,
        // placed at x 100, spans 98..108 unflipped and 93..103 flipped, keeping the origin pixel
        // at 100. Values are cut to 16 bits.
        result[0] = (short) (x - ((flipTransform & TRANSFORM_FLIP_X) == 0 ? offsetX : width - offsetX - 1));
        result[1] = (short) (y - ((flipTransform & TRANSFORM_FLIP_Y) == 0 ? offsetY : height - offsetY - 1));
        result[2] = (short) (result[0] + width);
        result[3] = (short) (result[1] + height);
        result[4] = (short) finalTransform;
    }

    public final short getCellWidth(int cell, int frame) {
        // Measures through the shared spriteBounds at 0, 0 with no transform, overwriting whatever
        // a drawCell call left there.
        computeCellBounds(cell, frame, 0, 0, (short) 0, spriteBounds);
        return (short) (spriteBounds[2] - spriteBounds[0]);
    }

    public final short getCellHeight(int cell, int frame) {
        computeCellBounds(cell, frame, 0, 0, (short) 0, spriteBounds);
        return (short) (spriteBounds[3] - spriteBounds[1]);
    }

    public static final int nextRandom() {
        // A single static Random is shared by all callers.
        return random.nextInt();
    }

    public static final int nextRandomInt(int upperBound) {
        int result = 0;
        // Masking clears the sign bit. The loop rejects the top partial block of values, found
        // when next - result + upperBound - 1 overflows negative, so each result in
        // 0..upperBound-1 is equally likely; an upperBound of 0 or less returns 0.
        if (upperBound > 0) {
            int next;
            do {
                next = nextRandom() & Integer.MAX_VALUE;
            } while (next - (result = next % upperBound) + (upperBound - 1) < 0);
        }
        return result;
    }

    public final void drawCell(Graphics gs, int cell, int frame, int x, int y, short transform) {
        computeCellBounds(cell, frame, x, y, transform, spriteBounds);
        // The flip flags come from the combined transform that computeCellBounds left in
        // spriteBounds.
        final boolean flipX = (0 != (spriteBounds[4] & TRANSFORM_FLIP_X));
        final boolean flipY = (0 != (spriteBounds[4] & TRANSFORM_FLIP_Y));
        // Recursive calls overwrite the shared clip arrays, so the clip is kept locally too
        int clipX, clipY, clipRight, clipBottom;
        clipStorage[0] = clipX = gs.getClipX();
        clipStorage[1] = clipY = gs.getClipY();
        clipStorage[2] = clipRight = gs.getClipX() + gs.getClipWidth();
        clipStorage[3] = clipBottom = gs.getClipY() + gs.getClipHeight();

        // Nothing is drawn, and the clip is left unchanged, when the frame's box misses the clip;
        // otherwise the clip narrows to the box so only this frame's part of the image shows.
        if (intersectRect(spriteBounds, clipStorage, intersectedClip)) {
            setClipBounds(gs, intersectedClip);

            int firstImageIndex = (cell << 2);
            final short count = groupFrameCounts[cell];
            if (frame >= 0 && frame < count) {
                // The frame's slot field picks which slot's image is drawn, and -1 means the
                // current slot.
                short slot = frameData[cell][frame * 8 + 7];
                int imageIndex = firstImageIndex + (-1 == slot ? currentSlot : slot);
                Sprite cellSprite = cellSprites[imageIndex];
                // A mirrored sprite rests at TRANS_MIRROR, so a horizontal flip just selects it. A
                // vertical flip adds a half turn: TRANS_ROT180 on the mirrored sprite gives both
                // flips, and TRANS_MIRROR_ROT180 on the plain sprite gives a vertical flip alone.
                if (null != mirroredSprites[imageIndex]) {
                    if (flipX) {
                        cellSprite = mirroredSprites[imageIndex];
                    }
                    if (flipY) {
                        cellSprite.setTransform(flipX ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180);
                    }
                } else {
                    // Without a mirrored sprite the transform is set on every draw, and the
                    // constants combine by XOR: TRANS_MIRROR 2 and TRANS_MIRROR_ROT180 1 give
                    // TRANS_ROT180 3 when both flips apply.
                    cellSprite.setTransform((flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE) ^ (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE));
                }
                // The sprite holds the whole image, so the frame's ref pixel offset (fields 5 and
                // 6) shifts the image until the frame's region lands on the bounds, and the clip
                // set above hides the rest of the image. Under a mirror the image is reversed, so
                // its far edge goes to the right or bottom bound plus the offset.
                cellSprite.setPosition(flipX ? (spriteBounds[2] + frameData[cell][frame * 8 + 5] - cellSprite.getWidth()) : (spriteBounds[0] - frameData[cell][frame * 8 + 5]), flipY ? (spriteBounds[3] + frameData[cell][frame * 8 + 6] - cellSprite.getHeight()) : (spriteBounds[1] - frameData[cell][frame * 8 + 6]));
                cellSprite.paint(gs);
                // Only sprites with a mirrored twin are restored, each to its resting transform,
                // because their unflipped draws set no transform.
                if (null != mirroredSprites[imageIndex] && flipY) {
                    cellSprite.setTransform(flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
                }
            } else {
                final short animationFrameCount = animationCounts[cell];
                int animationFrame = frame - count;
                if (animationFrame >= 0 && animationFrame < animationFrameCount) {
                    // Composed frames look up prerendered images under the current slot only.
                    final int cellImageIndex = firstImageIndex + currentSlot;
                    Image[] cellFrame;
                    if ((cellFrame = cellFrames[cellImageIndex]) != null && cellFrame[animationFrame] != null) {
                        gs.drawImage(cellFrame[animationFrame], spriteBounds[0], spriteBounds[1], Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Bounds and transform are copied to locals because every nested drawCell
                        // rewrites spriteBounds.
                        int x0 = spriteBounds[0], y0 = spriteBounds[1], x1 = spriteBounds[2], y1 = spriteBounds[3];
                        int originalTransform = spriteBounds[4];
                        // Fields 5 and 6 give the command range, and each command's x and y are
                        // offsets from the box's top-left corner.
                        for (int i = animationData[cell][animationFrame * 7 + 5]; i < animationData[cell][animationFrame * 7 + 6]; i++) {
                            int drawCommandX = drawCommands[cell][i * 3 + 0];
                            int drawCommandY = drawCommands[cell][i * 3 + 1];
                            short drawCommandFrame = drawCommands[cell][i * 3 + 2];
                            if (flipX) {
                                // Offsets mirror inside the box, so in a box 20 wide, x 3 becomes
                                // 16.
                                drawCommandX = ((x1 - x0 - 1) - drawCommandX);
                            }
                            if (flipY) {
                                drawCommandY = ((y1 - y0 - 1) - drawCommandY);
                            }
                            // The nested frame may be a sprite frame or another composed frame,
                            // and it inherits the combined transform.
                            drawCell(gs, cell, drawCommandFrame, x0 + drawCommandX, y0 + drawCommandY, (short) originalTransform);
                        }
                    }
                }
            }
            // The saved clip is restored through clipStorage, since nested draws overwrote both
            // that array and the clip.
            clipStorage[0] = clipX;
            clipStorage[1] = clipY;
            clipStorage[2] = clipRight;
            clipStorage[3] = clipBottom;
            setClipBounds(gs, clipStorage);
        }
    }
}
