/*
 * Pads a view whenever window insets arrive, raising each side just enough to clear a display
 * cutout on that side. Sides without a cutout keep their base padding. The insets are returned
 * unconsumed.
 */
package app.episodes;

import android.view.View;

/** Pads the view so its content stays clear of the display cutout. */
public final class CutoutPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int paddingLeft;
    /**
     * Margin added on top of the cutout's safe inset, only on sides that have a cutout.
     */
    public final int insetExtra;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public CutoutPaddingListener(int paddingLeft, int insetExtra, int paddingTop, int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.insetExtra = insetExtra;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public final android.view.WindowInsets onApplyWindowInsets(View view, android.view.WindowInsets insets) {
        // With null insets or no cutout, all four sides stay at their base padding.
        android.view.DisplayCutout dc = insets != null ? insets.getDisplayCutout() : null;

        int leftPad = paddingLeft;
        int topPad = paddingTop;
        int rightPad = paddingRight;
        int bottomPad = paddingBottom;
        if (dc != null) {
            // A side with a cutout gets the larger of its base padding and safe inset plus
            // insetExtra. For example, base 16, inset 80 and extra 8 give 88, while base 100 would
            // stay 100.
            leftPad = dc.getSafeInsetLeft() > 0 ? Math.max(paddingLeft, dc.getSafeInsetLeft() + insetExtra) : paddingLeft;
            topPad = dc.getSafeInsetTop() > 0 ? Math.max(paddingTop, dc.getSafeInsetTop() + insetExtra) : paddingTop;
            rightPad = dc.getSafeInsetRight() > 0 ? Math.max(paddingRight, dc.getSafeInsetRight() + insetExtra) : paddingRight;
            bottomPad = dc.getSafeInsetBottom() > 0 ? Math.max(paddingBottom, dc.getSafeInsetBottom() + insetExtra) : paddingBottom;
        }
        view.setPadding(leftPad, topPad, rightPad, bottomPad);
        return insets;
    }
}
