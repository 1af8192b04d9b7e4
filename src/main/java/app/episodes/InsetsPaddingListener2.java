package app.episodes;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the top and bottom player bars so their content stays clear of a display cutout.
 */
public final class InsetsPaddingListener2 implements View.OnApplyWindowInsetsListener {
    public final PlayerOverlayView player;
    public final int sideInset;
    public final int topInset;
    public final int bottomInset;
    public final int controlsTopInset;
    public final int controlsBottomInset;

    public InsetsPaddingListener2(PlayerOverlayView player, int sideInset, int topInset, int bottomInset, int controlsTopInset, int controlsBottomInset) {
        this.player = player;
        this.sideInset = sideInset;
        this.topInset = topInset;
        this.bottomInset = bottomInset;
        this.controlsTopInset = controlsTopInset;
        this.controlsBottomInset = controlsBottomInset;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        int[] safeInsets = new int[4];
        // Display cutouts exist only from API 28. Below that, or with no cutout, all four insets
        // stay 0 and only the fixed insets apply.
        if (Build.VERSION.SDK_INT >= 28 && windowInsets != null) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                safeInsets[0] = cutout.getSafeInsetLeft();
                safeInsets[1] = cutout.getSafeInsetTop();
                safeInsets[2] = cutout.getSafeInsetRight();
                safeInsets[3] = cutout.getSafeInsetBottom();
            }
        }
        // The top bar takes the cutout's left, top and right insets; the bottom bar takes left,
        // right and bottom. For example, a 40 px left cutout plus sideInset 16 gives 56 px left
        // padding.
        this.player.topBar.setPadding(safeInsets[0] + this.sideInset, safeInsets[1] + this.topInset, safeInsets[2] + this.sideInset, this.bottomInset);
        this.player.bottomBar.setPadding(safeInsets[0] + this.sideInset, this.controlsTopInset, safeInsets[2] + this.sideInset, safeInsets[3] + this.controlsBottomInset);
        // The insets are returned unconsumed, so other listeners and child views still receive
        // them.
        return windowInsets;
    }
}
