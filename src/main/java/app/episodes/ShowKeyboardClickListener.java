/*
 * Focuses an edit text and asks the input method to show the soft keyboard when clicked. The input
 * manager is obtained through the overlay menu's host, used as the activity. Mode 0 requests
 * SHOW_IMPLICIT and swallows any exception. Every other mode first makes the field focusable,
 * including in touch mode, then requests with no flags and no exception handling.
 */
package app.episodes;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.filter.PlayerOverlayMenus;
import shop.narutoonline.red.android.MainActivity;

public final class ShowKeyboardClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final PlayerOverlayMenus host;
    public final EditText editText;

    public ShowKeyboardClickListener(PlayerOverlayMenus host, EditText editText, int mode) {
        this.mode = mode;
        this.host = host;
        this.editText = editText;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                editText.requestFocus();
                try {
                    // host.host must be a MainActivity or the cast throws; in this mode that
                    // failure is caught and ignored.
                    InputMethodManager imm = (InputMethodManager) ((MainActivity) host.host).getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                // Forcing focusability lets requestFocus succeed even on a field that was made
                // non-focusable.
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) ((MainActivity) host.host).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, 0);
                }
                return;
            }
        }
    }
}
