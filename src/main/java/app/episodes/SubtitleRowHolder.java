/*
 * Holds one subtitle row's views for a RecyclerView: the root layout given to ViewHolder, a title
 * text and two check boxes that binding code reads and updates.
 */
package app.episodes;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SubtitleRowHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final CheckBox firstCheck;
    public final CheckBox secondCheck;

    public SubtitleRowHolder(LinearLayout root, TextView titleView, CheckBox firstCheck, CheckBox secondCheck) {
        super(root);
        this.titleView = titleView;
        this.firstCheck = firstCheck;
        this.secondCheck = secondCheck;
    }
}
