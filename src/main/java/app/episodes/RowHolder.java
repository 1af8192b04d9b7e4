/*
 * Keeps a row and three text views passed in by the caller, so an adapter can rebind their text
 * without looking the views up again.
 */
package app.episodes;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class RowHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
	public final LinearLayout row;
	public final TextView firstView;
	public final TextView secondView;
	public final TextView thirdView;

	public RowHolder(LinearLayout row, TextView firstView, TextView secondView, TextView thirdView) {
		super(row);
		this.row = row;
		this.firstView = firstView;
		this.secondView = secondView;
		this.thirdView = thirdView;
	}
}
