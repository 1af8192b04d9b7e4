/*
 * Three constructors set kind and fill owner, field and target with different types, which
 * onEditorAction casts back, so the kind decides which casts are valid. Each call first decides
 * whether the event is a submit; if it is not, it returns false so the field handles the event
 * itself. A handled submit always returns true.
 */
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
 * The IME action (search, done, go) or Enter of a search field. Kind 0 (UiUtils.setupSearchField)
 * runs the search, closes the field and gives focus to the panel. Kind 1 (a dialog field) hides
 * the keyboard and runs the search action when there is one. Kind 2 (the match filter, which
 * filters as the text changes) hides the keyboard and gives focus back to the search box.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object owner;
    public final Object field;
    public final Object target;

    public EditorActionHandler(Runnable onCollapse, LinearLayout panel, Runnable onSearch) {
        this.kind = 0;
        // In kind 0, field holds the panel, not the text field, and owner holds the collapse
        // action.
        this.owner = onCollapse;
        this.field = panel;
        this.target = onSearch;
    }

    public EditorActionHandler(PlayerOverlayMenus host, EditText field, Runnable searchAction) {
        this.kind = 1;
        this.owner = host;
        this.field = field;
        this.target = searchAction;
    }

    public EditorActionHandler(PlayerOverlayMenus host, EditText field, LinearLayout searchBox) {
        this.kind = 2;
        this.owner = host;
        this.field = field;
        this.target = searchBox;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 0 is IME_NULL: only the Enter key (66) counts then, and only on key-down.
        boolean submit = actionId != 0 || event != null && event.getKeyCode() == 66 && event.getAction() == KeyEvent.ACTION_DOWN;
        // Any non-zero action id submits, even when event is null. Example: IME_ACTION_SEARCH
        // submits; an Enter key-up with action 0 does not.
        if (!submit) {
            return false;
        }
        if (kind == 0) {
            // Search runs first, then collapse, then the panel takes focus; each Runnable is
            // skipped when it is null, but the panel is not null-checked.
            Runnable onSearch = (Runnable) target;
            if (onSearch != null) {
                onSearch.run();
            }
            Runnable onCollapse = (Runnable) owner;
            if (onCollapse != null) {
                onCollapse.run();
            }
            ((LinearLayout) field).requestFocus();
            return true;
        }
        // Kinds 1 and 2 reach here; owner must be a PlayerOverlayMenus whose host is a
        // MainActivity, or the cast throws inside the try.
        EditText input = (EditText) field;
        // Hiding the keyboard is best effort.
        try {
            InputMethodManager imm = (InputMethodManager) ((MainActivity) ((PlayerOverlayMenus) owner).host).getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
        // Only kind 1 searches; kind 2, and any kind other than 0 and 1, moves focus to target
        // instead.
        if (kind == 1) {
            Runnable searchAction = (Runnable) target;
            if (searchAction != null) {
                searchAction.run();
            }
            return true;
        }
        ((LinearLayout) target).requestFocus();
        return true;
    }
}
