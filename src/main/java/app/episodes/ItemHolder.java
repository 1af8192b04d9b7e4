/*
 * Builds one stream row from left to right: a fixed-width number, a square logo on a rounded fill,
 * a one-line name taking the spare width, a favourite icon and a padded quality label. All are
 * smaller on narrow screens.
 */
package app.episodes;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.UiUtils;

public final class ItemHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
	public final LinearLayout row;
	public final TextView indexView;
	public final ImageView logoView;
	public final TextView nameView;
	public final TextView qualityView;
	public final ImageView favoriteIcon;
	/**
	 * Null until the first bind, so the background is always set once; the adapter compares
	 * against it afterwards.
	 */
	public Boolean selected;
	/**
	 * Url last sent to the image listener, compared on bind to avoid reloading the same logo.
	 */
	public String loadedUrl = "";
	/**
	 * True while the logo view shows the locked-stream icon rather than a requested logo.
	 */
	public boolean imageLoaded;

	public ItemHolder(LinearLayout row) {
		super(row);
		this.row = row;
		Context context = row.getContext();
		boolean compact = UiUtils.isNarrowScreen(context);
		this.indexView = UiUtils.createTextView(context, "", compact ? 11.0F : 12.0F, -7035976, true);
		row.addView(this.indexView, new LinearLayout.LayoutParams(UiUtils.dpToPx(context, compact ? 24 : 32), -2));
		this.logoView = new ImageView(context);
		this.logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.logoView.setBackground(UiUtils.createRoundedFill(context, -14734786, 1147434123));
		int logoSize = UiUtils.dpToPx(context, compact ? 30 : 38);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
		logoParams.rightMargin = UiUtils.dpToPx(context, compact ? 6 : 10);
		row.addView(this.logoView, logoParams);
		this.nameView = UiUtils.createTextView(context, "", compact ? 13.0F : 14.0F, -460036, true);
		this.nameView.setSingleLine(true);
		this.nameView.setEllipsize(TextUtils.TruncateAt.END);
		// Zero width with weight 1 gives the name the space the fixed-size views leave, and the
		// name ellipsizes at its end.
		row.addView(this.nameView, new LinearLayout.LayoutParams(0, -2, 1.0F));
		this.favoriteIcon = new ImageView(context);
		int favoriteSize = UiUtils.dpToPx(context, 14.0F);
		this.favoriteIcon.setImageDrawable(new IconDrawable(6, favoriteSize, -51624));
		LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(favoriteSize, favoriteSize);
		favoriteParams.leftMargin = UiUtils.dpToPx(context, 6.0F);
		row.addView(this.favoriteIcon, favoriteParams);
		this.qualityView = UiUtils.createTextView(context, "", 10.0F, -3418655, true);
		this.qualityView.setBackground(UiUtils.createRoundedFill(context, -14866374, -2142148987));
		this.qualityView.setPadding(UiUtils.dpToPx(context, 6.0F), UiUtils.dpToPx(context, 2.0F), UiUtils.dpToPx(context, 6.0F), UiUtils.dpToPx(context, 2.0F));
		LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(-2, -2);
		qualityParams.leftMargin = UiUtils.dpToPx(context, 6.0F);
		row.addView(this.qualityView, qualityParams);
	}
}
