/*
 * Plain ViewHolder that only wraps a card view for the channel adapter.
 */
package app.episodes;

import android.view.View;

public final class ItemViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
