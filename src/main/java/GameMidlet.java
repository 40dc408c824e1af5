import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the loading screen while the canvas loads what it holds
 * at start, then runs the canvas, and serves it the clock, the pause state and the resources.
 * Each resource is one file of the JAR named by its id: images (cells 0..29, extra images from
 * 30, alternative images from 61) as id.png, a cell's group data under 31 + cell.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet midlet;
    public static boolean paused;
    public static DataInputStream group;
    public GameCanvas canvas;

    public GameMidlet() {
        midlet = this;
    }

    /**
     * The first start loads behind the loading screen, one step of the bar for each extra image
     * and each forced cell, and one for the pre-rendering; the host starts a paused MIDlet again
     * to resume it.
     */
    public void startApp() {
        if (null != canvas) {
            if (paused) {
                canvas.resume();
            }
            return;
        }
        Display display = Display.getDisplay(this);
        LoadingCanvas loading = new LoadingCanvas();
        loading.show(display);
        canvas = new GameCanvas();
        canvas.init(display);
        int steps = canvas.extraImages.length + GameCanvas.forcedRenderIds.length + 1;
        int step = 0;
        for (int i = 0; i < canvas.extraImages.length; i++) {
            canvas.loadExtraImage(30 + i);
            loading.setProgress(++step * 1000 / steps);
        }
        for (int i = 0; i < GameCanvas.forcedRenderIds.length; i++) {
            canvas.loadCell(GameCanvas.forcedRenderIds[i]);
            loading.setProgress(++step * 1000 / steps);
        }
        canvas.renderDirtyCells();
        loading.setProgress(1000);
        display.setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        canvas.terminate();
    }

    public static void setPaused(boolean paused) {
        GameMidlet.paused = paused;
    }

    public static long time() {
        return System.currentTimeMillis();
    }

    public static void loadGroup(int id) {
        group = new DataInputStream(open(Integer.toString(id)));
    }

    public static int readInt() {
        try {
            return group.readInt();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public static short readShort() {
        try {
            return group.readShort();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public static byte readByte() {
        try {
            return group.readByte();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public static void finishLoad() {
        try {
            group.close();
        } catch (IOException e) {
            throw failed(e);
        }
        group = null;
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage(open(id + ".png"));
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * The slot's data selects resource alternative in place of cell image id.
     */
    public static Image loadImage(int id, int alternative) {
        return loadImage(alternative);
    }

    private static InputStream open(String name) {
        return GameMidlet.class.getResourceAsStream("/" + name);
    }

    private static RuntimeException failed(IOException e) {
        return new RuntimeException(e.toString());
    }
}
