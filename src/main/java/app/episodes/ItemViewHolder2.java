package app.episodes;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the text of a section header in the search grid.
 */
public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public final TextView title;

    public ItemViewHolder2(TextView title) {
        super(title);
        this.title = title;
    }
}
