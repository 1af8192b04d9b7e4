package app.episodes;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds a channel row together with its number and title views.
 */
public final class TrackViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final LinearLayout row;
    public final TextView number;
    public final TextView title;

    public TrackViewHolder(LinearLayout row, TextView number, TextView title) {
        super(row);
        this.row = row;
        this.number = number;
        this.title = title;
    }
}
