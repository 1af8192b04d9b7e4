/*
 * Lets a hardware keyboard or remote drive the same four-digit PIN entry as the on-screen pad. It
 * shares the lock flag, message text, PIN buffer and both callbacks with that pad. Only key-down
 * events are handled, and Escape closes the dialog even while locked.
 */
package app.episodes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import app.proxy.CallbackRunner;

public final class PinKeyListener implements android.content.DialogInterface.OnKeyListener {
    public final Dialog dialog;
    /**
     * One-element array shared with other code; while it is true, digit and delete keys are not
     * consumed.
     */
    public final boolean[] locked;
    public final TextView display;
    public final StringBuilder pin;
    public final CallbackRunner onPinChanged;
    public final DeferredAction onPinComplete;

    public PinKeyListener(Dialog dialog, boolean[] locked, TextView display, StringBuilder pin, CallbackRunner onPinChanged, DeferredAction onPinComplete) {
        this.dialog = dialog;
        this.locked = locked;
        this.display = display;
        this.pin = pin;
        this.onPinChanged = onPinChanged;
        this.onPinComplete = onPinComplete;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Ignoring key-up events keeps each press from being counted twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            dialog.dismiss();
            return true;
        }
        if (locked[0]) {
            // Returning false while locked leaves the key to the dialog's default handling.
            return false;
        }
        int digit = -1;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Top-row and numeric-keypad digit keys map to 0 to 9 by their offset from the zero
            // key. For example, KEYCODE_NUMPAD_7 minus KEYCODE_NUMPAD_0 is 7.
            digit = keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        if (digit >= 0) {
            display.setText("");
            if (pin.length() < 4) {
                pin.append(digit);
            }
            onPinChanged.run();
            // The fourth digit triggers submission at once, without a separate confirm key.
            if (pin.length() == 4) {
                onPinComplete.run();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            display.setText("");
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
            }
            onPinChanged.run();
            return true;
        }
        // Other keys are left to the dialog, so navigation keys keep working.
        return false;
    }
}
