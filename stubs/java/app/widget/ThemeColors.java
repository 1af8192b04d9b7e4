package app.widget;

/**
 * Stand-in for the package-private state sets of appcompat's ThemeUtils (DISABLED_STATE_SET,
 * PRESSED_STATE_SET, FOCUSED_STATE_SET, CHECKED_STATE_SET, EMPTY_STATE_SET).
 */
public final class ThemeColors {
    public static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};
    public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    public static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    public static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE = new int[0];
}
