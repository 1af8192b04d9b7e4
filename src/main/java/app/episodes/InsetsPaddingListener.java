/*
 * Pads a container so its content clears the system bars, adding fixed horizontal and vertical
 * margins to the insets each time they are applied.
 */
package app.episodes;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import app.ui.UiUtils;

import shop.narutoonline.red.android.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int yPad;
    public final MainActivity activity;
    public final LinearLayout container;
    public final int xPad;

    public InsetsPaddingListener(int i, MainActivity mainActivity, LinearLayout linearLayout, int i2) {
        this.yPad = i;
        this.activity = mainActivity;
        this.container = linearLayout;
        this.xPad = i2;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int statusBarHeight = UiUtils.getStatusBarHeight(this.activity);
        int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
        if (statusBarHeight <= systemWindowInsetTop) {
            statusBarHeight = systemWindowInsetTop;
        }
        int i = this.yPad;
        int systemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
        int i2 = this.xPad;
        int systemWindowInsetRight = windowInsets.getSystemWindowInsetRight() + i2;
        int i3 = i + statusBarHeight;
        // For example, yPad 16, a status bar of 24, a top inset of 0, left and right insets of 0
        // and xPad 20 give padding 20, 40, 20, 16. The bottom gets only yPad and ignores the
        // bottom inset.
        this.container.setPadding(systemWindowInsetLeft + i2, i3, systemWindowInsetRight, i);
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
