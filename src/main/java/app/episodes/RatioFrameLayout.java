/*
 * Makes a frame whose height is always 1.45 times its measured width. Both sizes are forced to
 * EXACTLY, so children are laid out in a poster-shaped box.
 */
package app.episodes;

import android.content.Context;
import android.widget.FrameLayout;

import app.ui.UiUtils;

/** Frame whose height follows its width at a 1:1.45 ratio. */
public final class RatioFrameLayout extends FrameLayout {

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int screenWidth = MeasureSpec.getSize(widthSpec);
        // Example: a width of 200 px gives round(290.0) = 290 px. A width of 0 (for example an
        // unspecified spec) falls back to 190 dp.
        int desiredHeight = (screenWidth > 0)
                ? Math.round((float) screenWidth * 1.45F)
                : UiUtils.dpToPx(this.getContext(), 190.0F);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
    }

    public RatioFrameLayout(Context ctx) {
        super(ctx);
    }
}
