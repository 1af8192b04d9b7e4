/*
 * When a text field loses focus, hides the soft keyboard using the activity held by the host
 * menus, then switches off the field's focusability.
 */
package app.episodes;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.filter.PlayerOverlayMenus;

import shop.narutoonline.red.android.MainActivity;

public final class FocusHideKeyboardListener implements View.OnFocusChangeListener {
    public final PlayerOverlayMenus host;
    public final EditText input;

    public FocusHideKeyboardListener(PlayerOverlayMenus host, EditText input) {
        this.host = host;
        this.input = input;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        if (!focused) {
            try {
                InputMethodManager imm =
                        (InputMethodManager) ((MainActivity) this.host.host)
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            this.input.getWindowToken(), 0
                    );
                }
            } catch (Exception ignored) {
            }
            // Both flags are cleared, so the field can't take focus by key or by touch until code
            // makes it focusable again.
            this.input.setFocusable(false);
            this.input.setFocusableInTouchMode(false);
        }
    }
}
