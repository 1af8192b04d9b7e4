package app.episodes;

import android.view.View;

/**
 * Holds one card view and adds nothing to its base class.
 */
public final class ItemViewHolder extends Q0.V_2 {
    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
