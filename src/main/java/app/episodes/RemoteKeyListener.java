package app.episodes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

/**
 * Key handler for a dialog driven by a remote control. Escape closes it, and a play key activates
 * the focused item or the default button.
 */
public final class RemoteKeyListener implements DialogInterface.OnKeyListener {
    public final Dialog dialog;
    public final LinearLayout scope;
    public final LinearLayout[] buttons;

    public RemoteKeyListener(Dialog dialog, LinearLayout scope, LinearLayout[] buttons) {
        this.dialog = dialog;
        this.scope = scope;
        this.buttons = buttons;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Dialog dialogRef = this.dialog;
        View focused;
        // Code 111 is Escape; it dismisses on key-down. Only codes 85 and 126 (media play/pause
        // and play) are handled further; other keys return false.
        if (keyCode == 111 && event.getAction() == 0) {
            dialogRef.dismiss();
            return true;
        } else if (keyCode != 85 && keyCode != 126) {
            return false;
        } else {
            // Key-up and auto-repeat play events are consumed but do nothing, so one press gives
            // one click.
            if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                focused = dialogRef.getCurrentFocus();
                // A play key on a focused item inside the scope clicks that item
                if (focused != null && focused.isClickable() && !"season_chip".equals(focused.getTag())) {
                    View current = focused;
                    LinearLayout linearLayout = this.scope;
                    if (linearLayout != null) {
                        // The loop climbs the parent chain until it reaches scope or a parent that
                        // is not a View. A focused view outside scope is therefore not clicked.
                        while (true) {
                            if (current == null) {
                                break;
                            } else if (current == linearLayout) {
                                focused.performClick();
                                return true;
                            } else {
                                ViewParent parent = current.getParent();
                                if (!(parent instanceof View)) {
                                    break;
                                }
                                current = (View) parent;
                            }
                        }
                    }
                }
                // Otherwise fall back to the default button
                LinearLayout scopeView = this.buttons[0];
                if (scopeView != null) {
                    // The default button is clicked only while visible (0). The key is consumed
                    // even when nothing is clicked.
                    if (scopeView.getVisibility() == View.VISIBLE) {
                        scopeView.performClick();
                    }
                }
                return true;
            }
            return true;
        }
    }
}
