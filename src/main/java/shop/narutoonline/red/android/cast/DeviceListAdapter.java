/*
 * Renders the cast device list as single-line rows. Each row from the stock simple_list_item_1
 * layout gets a text color, a 15 sp size, end ellipsis and density-scaled padding.
 */
package shop.narutoonline.red.android.cast;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import shop.narutoonline.red.android.MainActivity;

public final class DeviceListAdapter extends ArrayAdapter {
    public final float density;

    public DeviceListAdapter(MainActivity context, ArrayList devices, float density) {
        super(context, android.R.layout.simple_list_item_1, devices);
        this.density = density;
    }

    @Override
    public View getView(int position, View view, ViewGroup group) {
        View row = super.getView(position, view, group);
        if (row instanceof TextView) {
            TextView text = (TextView) row;
            text.setTextColor(0xFFF8FAFC);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size follows the user's font scale.
            text.setTextSize(2, 15.0F);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Padding is given in dp and scaled by density: at 2.0 this gives 28 px on the sides
            // and 24 px top and bottom.
            int horizontal = Math.round(14.0F * density);
            int vertical = Math.round(12.0F * density);
            text.setPadding(horizontal, vertical, horizontal, vertical);
        }
        return row;
    }
}
