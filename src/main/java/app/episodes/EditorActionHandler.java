package app.episodes;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;

/**
 * IME action of a search field. Search (3), done (6), go (2) or Enter run the search when there is
 * one, then hide the keyboard: kind 0 through onCollapse, kinds 1 and 2 through the host
 * activity's InputMethodManager. Kind 2 then gives focus to its target view.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final Object action;

    public EditorActionHandler(Runnable onCollapse, LinearLayout panel, Runnable onSearch) {
        this.kind = 0;
        this.owner = onCollapse;
        this.target = panel;
        this.action = onSearch;
    }

    public EditorActionHandler(PlayerOverlayMenus host, EditText field, Runnable searchAction) {
        this.kind = 1;
        this.owner = host;
        this.target = field;
        this.action = searchAction;
    }

    public EditorActionHandler(PlayerOverlayMenus host, EditText field, LinearLayout focusTarget) {
        this.kind = 2;
        this.owner = host;
        this.target = field;
        this.action = focusTarget;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean submit = actionId == 3 || actionId == 6 || actionId == 2
                || (event != null && event.getKeyCode() == 66 && event.getAction() == KeyEvent.ACTION_DOWN);
        if (!submit) {
            return false;
        }
        if (kind != 2 && action != null) {
            ((Runnable) action).run();
        }
        if (kind == 0) {
            Runnable onCollapse = (Runnable) owner;
            if (onCollapse != null) {
                onCollapse.run();
            }
            return true;
        }
        EditText field = (EditText) target;
        try {
            InputMethodManager imm = (InputMethodManager) ((MainActivity) ((PlayerOverlayMenus) owner).host).getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
        if (kind == 2 && action != null) {
            ((LinearLayout) action).requestFocus();
        }
        return true;
    }
}
