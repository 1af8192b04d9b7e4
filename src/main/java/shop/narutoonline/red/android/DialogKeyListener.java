/*
 * Returning true consumes the event so the dialog does not act on it; every other key code returns
 * false and is handled normally.
 */
package shop.narutoonline.red.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps Back and Escape (4, 111) from closing the refusal dialog. Other keys, such as the D-pad
 * between its buttons, pass.
 */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == 4 || keyCode == 111;
    }
}
