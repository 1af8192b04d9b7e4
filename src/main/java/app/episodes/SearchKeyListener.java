/*
 * Key handler that lets D-pad and back navigation leave a search text field. On a key press of
 * D-pad down, Back or Escape, it hides the soft keyboard, makes the field unfocusable and moves
 * focus to a result row or the container. All other keys, and all key-up events, are left to the
 * field.
 */
package app.episodes;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;

public final class SearchKeyListener implements View.OnKeyListener {
    public final PlayerOverlayMenus host;
    public final EditText input;
    public final ArrayList items;
    public final String[][] rows;
    public final String[] key;
    public final LinearLayout container;

    public SearchKeyListener(PlayerOverlayMenus host, EditText input, ArrayList items, String[][] rows, String[] key, LinearLayout container) {
        this.host = host;
        this.input = input;
        this.items = items;
        this.rows = rows;
        this.key = key;
        this.container = container;
    }

    @Override
    public final boolean onKey(View view, int code, KeyEvent event) {
        EditText input = this.input;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 20, 4 and 111 are KEYCODE_DPAD_DOWN, KEYCODE_BACK and KEYCODE_ESCAPE.
            if (code == 20 || code == 4 || code == 111) {
                try {
                    InputMethodManager imm = (InputMethodManager) ((MainActivity) host.host).getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                } catch (Exception ignored) {}
                // Making the field unfocusable keeps it from taking focus back.
                input.setFocusable(false);
                input.setFocusableInTouchMode(false);
                if (code == 20) {
                    // Down focuses the row whose first entry matches the current key, among the
                    // first nine items, and falls back to the first item. With no items nothing
                    // gains focus, but the key is still consumed.
                    LinearLayout targetRow = items.isEmpty() ? null : (LinearLayout)items.get(0);
                    for (int i = 0; i < 9 && i < items.size(); i++) {
                        if (rows[i][0].equals(key[0])) { targetRow = (LinearLayout)items.get(i); break; }
                    }
                    if (targetRow != null) targetRow.requestFocus();
                    return true;
                }
                // Back and Escape move focus to the container instead.
                container.requestFocus();
                return true;
            }
        }
        return false;
    }
}
