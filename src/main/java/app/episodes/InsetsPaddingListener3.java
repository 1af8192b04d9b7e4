/*
 * Applies system window insets as padding on the home screen's content layout. Left and right add
 * the inset to horizontalPadding, top adds the larger of status-bar height and top inset to
 * bottomPadding, and bottom adds the bottom inset. For example, with a status bar of 24, a top
 * inset of 0 and bottomPadding 8, the top padding is 32.
 */
package app.episodes;

import android.view.View;
import android.view.WindowInsets;

import app.ui.UiUtils;
import shop.narutoonline.red.android.MainActivity;

public final class InsetsPaddingListener3 implements View.OnApplyWindowInsetsListener {
    public final HomeLayout screen;
    public final MainActivity activity;

    public InsetsPaddingListener3(HomeLayout screen, MainActivity activity) {
        this.screen = screen;
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        HomeLayout screen = this.screen;
        // Insets arriving before contentLayout exists are ignored for padding but still returned.
        if (screen.contentLayout != null) {
            int bottomPadding = screen.bottomPadding;
            screen.contentLayout.setPadding(screen.horizontalPadding + insets.getSystemWindowInsetLeft(), bottomPadding + Math.max(UiUtils.getStatusBarHeight(this.activity), insets.getSystemWindowInsetTop()), screen.horizontalPadding + insets.getSystemWindowInsetRight(), screen.bottomPadding + insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
