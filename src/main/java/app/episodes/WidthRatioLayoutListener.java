/*
 * Keeps a target view's width at a fixed fraction of another view's width, recomputed on every
 * layout of that view, with a floor of 6 dp.
 */
package app.episodes;

import android.view.View;

import app.ui.UiUtils;

public final class WidthRatioLayoutListener implements android.view.View.OnLayoutChangeListener {
    public final double widthRatio;
    public final View targetView;

    public WidthRatioLayoutListener(double widthRatio, View targetView) {
        this.widthRatio = widthRatio;
        this.targetView = targetView;
    }

    @Override
    public final void onLayoutChange(View root, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        // Zero or negative widths, such as before the first measure, are skipped.
        if (width <= 0) return;
        // For example, width 1000 px with ratio 0.25 gives 250 px, while width 10 px gives 3 px,
        // which is raised to 6 dp.
        int targetWidth = Math.max(UiUtils.dpToPx(root.getContext(), 6.0F), (int) Math.round(width * widthRatio));
        android.view.ViewGroup.LayoutParams params = targetView.getLayoutParams();
        // Layout params are reassigned only on a change, because setLayoutParams requests another
        // layout and would otherwise repeat on every pass.
        if (params != null && params.width != targetWidth) {
            params.width = targetWidth;
            targetView.setLayoutParams(params);
        }
    }
}
