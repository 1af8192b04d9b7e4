/*
 * Holds one detail row's views for a RecyclerView adapter: the root layout passed to ViewHolder,
 * three text views and an inner container. Binding code sets these directly without looking views
 * up.
 */
package app.episodes;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class DetailRowHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView valueView;
    public final LinearLayout containerView;

    public DetailRowHolder(LinearLayout root, TextView titleView, TextView subtitleView, TextView valueView,
                           LinearLayout containerView) {
        super(root);
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.valueView = valueView;
        this.containerView = containerView;
    }
}
