/*
 * Attached as a field's focus listener. The field given to the constructor supplies the context
 * and window token, not the view passed to the callback.
 */
package app.episodes;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Focus handler of a search field. Mode 0 hides the soft keyboard when the field loses focus.
 */
public final class FocusHandler implements View.OnFocusChangeListener {
    public final EditText field;
    public final int mode;

    public FocusHandler(EditText field, int mode) {
        this.field = field;
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus, or any mode other than 0, does nothing; showing the keyboard on focus is
        // left to the system.
        if (mode == 0 && !hasFocus) {
            // Hiding the keyboard is best effort.
            try {
                InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
