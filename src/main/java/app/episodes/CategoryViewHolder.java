/*
 * Builds a whole poster card in the constructor, inside the LinearLayout passed as root, and keeps
 * the views a binder changes. The lock overlay, badge and progress bar start gone, so bind code
 * must set their visibility for each item, including on recycled cards. root must be vertical for
 * the title and subtitle to sit below the poster; the constructor does not set its orientation.
 */
package app.episodes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.UiUtils;

/**
 * A poster card of the search grid. The constructor builds its children into root: the poster in a
 * 1:1.45 frame with the lock overlay, the favourite badge and the progress bar over it, then the
 * title and the subtitle.
 */
public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout root;
    public final ImageView image;
    public final TextView overlay;
    public final TextView badge;
    public final ProgressBar progress;
    public final TextView title;
    public final TextView subtitle;

    public CategoryViewHolder(LinearLayout root) {
        super(root);
        this.root = root;
        Context ctx = root.getContext();
        RatioFrameLayout frame = new RatioFrameLayout(ctx);
        frame.setBackground(UiUtils.createRoundedFill(ctx, -14734786, 1147434123));
        this.image = new ImageView(ctx);
        this.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children of the frame draw in the order they are added, so the image stays at the
        // bottom, under the overlay, the badge and the progress bar.
        frame.addView(this.image, new FrameLayout.LayoutParams(-1, -1));
        // Locked items show a padlock over the empty poster.
        this.overlay = UiUtils.createTextView(ctx, "\uD83D\uDD12", 26.0f, -1, true);
        this.overlay.setGravity(Gravity.CENTER);
        this.overlay.setBackgroundColor(-1442840576);
        // Starts gone; a binder that shows it for a locked item must hide it again when the holder
        // is reused.
        this.overlay.setVisibility(View.GONE);
        frame.addView(this.overlay, new FrameLayout.LayoutParams(-1, -1));
        this.badge = UiUtils.createTextView(ctx, "\u2605", 12.0f, -1, true);
        this.badge.setBackground(UiUtils.createRoundedFill(ctx, -51624, -51624));
        this.badge.setPadding(UiUtils.dpToPx(ctx, 6.0f), UiUtils.dpToPx(ctx, 2.0f), UiUtils.dpToPx(ctx, 6.0f), UiUtils.dpToPx(ctx, 2.0f));
        this.badge.setVisibility(View.GONE);
        // TOP with END pins the badge to the upper corner on the end side, so it moves to the left
        // under right-to-left layouts.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        badgeParams.setMargins(0, UiUtils.dpToPx(ctx, 6.0f), UiUtils.dpToPx(ctx, 6.0f), 0);
        frame.addView(this.badge, badgeParams);
        // The horizontal style gives a determinate bar. With the default style, setMax and
        // progress values would not show as a bar.
        this.progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        this.progress.setMax(100);
        // getProgressDrawable can return null, so the tint is applied only when there is a
        // drawable.
        if (this.progress.getProgressDrawable() != null) {
            this.progress.getProgressDrawable().setColorFilter(-51624, PorterDuff.Mode.SRC_IN);
        }
        this.progress.setVisibility(View.GONE);
        // A 4 dp strip along the bottom edge across the full poster width, drawn over the image.
        frame.addView(this.progress, new FrameLayout.LayoutParams(-1, UiUtils.dpToPx(ctx, 4.0f), Gravity.BOTTOM));
        root.addView(frame, new LinearLayout.LayoutParams(-1, -2));
        this.title = UiUtils.createTextView(ctx, "", 13.0f, -460036, true);
        // At most two lines, ellipsized, so a long title cannot push the subtitle far down the
        // card.
        this.title.setMaxLines(2);
        this.title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = UiUtils.dpToPx(ctx, 6.0f);
        root.addView(this.title, titleParams);
        this.subtitle = UiUtils.createTextView(ctx, "", 11.0f, -3418655, false);
        this.subtitle.setSingleLine(true);
        this.subtitle.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(this.subtitle, new LinearLayout.LayoutParams(-1, -2));
    }
}
