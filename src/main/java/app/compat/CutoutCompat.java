/*
 * Writes the short-edges cutout mode into the given window attributes, which take effect only once
 * the window receives them.
 */
package app.compat;

import android.view.WindowManager;

/**
 * API 28: lets the window draw into the display cutout on the short edges.
 */
public abstract class CutoutCompat {
    public static void apply(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
