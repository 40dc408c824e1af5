/**
 * The menu list screen; LoadingCanvas draws its progress bar at this size.
 */
public final class MenuListScreen {

    public static final int progressBarWidth = 120;
    public static final int progressBarHeight = 8;
}
