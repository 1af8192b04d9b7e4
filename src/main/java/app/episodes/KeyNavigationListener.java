/*
 * Both constructors take kind from the caller and store owner and target untyped, so the kind must
 * match the constructor: 0 with the Runnable and panel, 1 with the host and field. A mismatch
 * fails with ClassCastException at the first matching key. The key filter is the same for both
 * kinds.
 */
package app.episodes;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;

/**
 * Lets the D-pad leave a search field. On key-down of DPAD_DOWN (20), BACK (4) or ESCAPE (111),
 * kind 0 runs onCollapse and gives focus to the panel, and kind 1 hides the keyboard and makes the
 * field unfocusable. Other keys return false, so typing still reaches the field.
 */
public final class KeyNavigationListener implements View.OnKeyListener {
    public final int kind;
    public final Object owner;
    public final Object target;

    public KeyNavigationListener(Runnable onCollapse, LinearLayout panel, int kind) {
        this.kind = kind;
        this.owner = onCollapse;
        this.target = panel;
    }

    public KeyNavigationListener(PlayerOverlayMenus host, EditText field, int kind) {
        this.kind = kind;
        this.owner = host;
        this.target = field;
    }

    @Override
    public final boolean onKey(View view, int code, KeyEvent event) {
        // Key-up of these keys also returns false, so each press acts once, on key-down.
        if (event.getAction() != KeyEvent.ACTION_DOWN || (code != 20 && code != 4 && code != 111)) {
            return false;
        }
        if (kind == 0) {
            // The panel still gets focus when onCollapse is null.
            Runnable onCollapse = (Runnable) owner;
            if (onCollapse != null) {
                onCollapse.run();
            }
            ((LinearLayout) target).requestFocus();
            return true;
        }
        // The keyboard is hidden first, with failures ignored, then focus is blocked.
        EditText field = (EditText) target;
        try {
            InputMethodManager imm = (InputMethodManager) ((MainActivity) ((PlayerOverlayMenus) owner).host).getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
        // Touch-mode focusability is cleared too, so neither the D-pad nor a tap can refocus the
        // field until some code makes it focusable again.
        field.setFocusable(false);
        field.setFocusableInTouchMode(false);
        return true;
    }
}
