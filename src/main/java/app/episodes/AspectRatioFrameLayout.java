/*
 * Sizes a frame to the full width it is offered and a 16:9 height, capping that height at
 * maxHeight when not in fullscreen.
 */
package app.episodes;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.UiUtils;

public final class AspectRatioFrameLayout extends FrameLayout {

    public final boolean fullscreen;

    public final int maxHeight;

    public AspectRatioFrameLayout(int maxHeight, Context context, boolean fullscreen) {
        super(context);
        this.fullscreen = fullscreen;
        this.maxHeight = maxHeight;
    }

    @Override // android.widget.FrameLayout, android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height follows a 16:9 ratio of the width, capped outside fullscreen
        int dpToPx = size > 0 ? Math.round(size * 9.0f / 16.0f) : UiUtils.dpToPx(getContext(), 200.0f);
        if (!this.fullscreen) {
            int maxHeight = this.maxHeight;
            if (maxHeight > 0) {
                dpToPx = Math.min(dpToPx, maxHeight);
            }
        }
        // 1073741824 is MeasureSpec.EXACTLY, so the frame measures to exactly this width and
        // height.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(dpToPx, 1073741824));
    }
}
