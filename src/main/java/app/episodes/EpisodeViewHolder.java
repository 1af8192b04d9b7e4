/*
 * Builds one horizontal episode row: a bold title that takes the leftover width and wraps to at
 * most two lines with an ellipsis, followed by a subtitle at its natural width. Text sizes and the
 * gap between the two shrink on narrow screens.
 */
package app.episodes;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.ui.UiUtils;

public final class EpisodeViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final TextView titleView;
    public final TextView subtitleView;
    /**
     * Boxed, so it stays null until something outside the constructor sets it.
     */
    public Boolean selected;

    public EpisodeViewHolder(LinearLayout container) {
        super(container);
        this.container = container;
        Context ctx = container.getContext();
        boolean narrow = UiUtils.isNarrowScreen(ctx);
        float mainSize = narrow ? 11.5f : 12.5f;
        this.titleView = UiUtils.createTextView(ctx, "", mainSize, -460036, true);
        this.titleView.setSingleLine(false);
        this.titleView.setMaxLines(2);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title absorb spare width while the subtitle keeps its
        // own size.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, -2, 1f);
        container.addView(this.titleView, titleLp);
        float subSize = narrow ? 10f : 10.5f;
        this.subtitleView = UiUtils.createTextView(ctx, "", subSize, -3418655, false);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                -2, -2);
        int margin = UiUtils.dpToPx(ctx, narrow ? 4 : 6);
        subLp.leftMargin = margin;
        container.addView(this.subtitleView, subLp);
    }
}
