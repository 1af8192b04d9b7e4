/*
 * Holds the two text views of one category row: a title of up to two lines that takes the spare
 * width, and a count label to its right. Both are sized smaller on narrow screens.
 */
package app.episodes;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.UiUtils;

public final class CategoryHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
	public final LinearLayout row;
	public final TextView titleView;
	public final TextView subtitleView;
	/**
	 * Null until the first bind, so the adapter always paints the row once and afterwards repaints
	 * only when the state flips.
	 */
	public Boolean selected;

	public CategoryHolder(LinearLayout row) {
		super(row);
		this.row = row;
		Context context = row.getContext();
		boolean compact = UiUtils.isNarrowScreen(context);
		this.titleView = UiUtils.createTextView(context, "", compact ? 11.5F : 12.5F, -460036, true);
		this.titleView.setSingleLine(false);
		this.titleView.setMaxLines(2);
		this.titleView.setEllipsize(TextUtils.TruncateAt.END);
		// Zero width with weight 1 lets the title fill whatever the count label leaves.
		row.addView(this.titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
		this.subtitleView = UiUtils.createTextView(context, "", compact ? 10.0F : 10.5F, -3418655, false);
		LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-2, -2);
		subtitleParams.leftMargin = UiUtils.dpToPx(context, compact ? 4 : 6);
		row.addView(this.subtitleView, subtitleParams);
	}
}
