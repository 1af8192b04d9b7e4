/*
 * Turns the mode labels into rows for the mode picker, reusing the platform's simple list row and
 * restyling it on each getView call. The row at position p is marked selected when p + 1 equals
 * selectedMode, so position 0 stands for mode 1, and a selectedMode of 0 marks no row.
 */
package shop.narutoonline.red.android.dns;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Renders the Turbo DNS mode choices as styled rows, marking the active mode. */
public final class ModeAdapter extends ArrayAdapter<String> {
    public final TurboDnsDialog owner;
    public final int selectedMode;
    public final String[] modeLabels;

    public ModeAdapter(TurboDnsDialog owner, Activity activity, String[] modes, int selectedMode, String[] modeLabels) {
        super(activity, android.R.layout.simple_list_item_1, modes);
        this.owner = owner;
        this.selectedMode = selectedMode;
        this.modeLabels = modeLabels;
    }

    @Override public View getView(int position, View reusableView, ViewGroup parent) {
        View row = super.getView(position, reusableView, parent);
        TextView label = row.findViewById(android.R.id.text1);
        // Example: with selectedMode 2, position 1 gets the check prefix and the brighter colours,
        // while position 0 gets the lightning prefix.
        boolean selected = position + 1 == selectedMode;
        if (label != null) {
            // The text comes from modeLabels rather than from the adapter's own items, so
            // modeLabels must have at least as many entries as the adapter has rows.
            label.setText((selected ? "✓ " : "⚡ ") + modeLabels[position]);
            label.setTextColor(selected ? 0xffffffff : 0xfffff1f2);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        }
        // A new background is built on every call because its colours depend on whether this row
        // is the selected one.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {
                        selected ? 0xffdc2626 : 0xff380b15,
                        selected ? 0xffff304f : 0xff4c0d1b
                });
        background.setCornerRadius(owner.dp(10));
        background.setStroke(owner.dp(1), selected ? 0xfffda4af : 0x99ef4444);
        row.setBackground(background);
        int horizontalPadding = owner.dp(14);
        int padding = owner.dp(12);
        row.setPadding(horizontalPadding, padding, horizontalPadding, padding);
        return row;
    }
}
