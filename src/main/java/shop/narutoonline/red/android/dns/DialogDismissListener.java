/*
 * Clears a TurboDnsDialog's dialog field when the dialog it tracks is dismissed; every action
 * value takes this same step.
 */
package shop.narutoonline.red.android.dns;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final TurboDnsDialog owner;

    public DialogDismissListener(TurboDnsDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dismissedDialog) {
        switch (action) {
            case 0: {
                TurboDnsDialog o = owner;
                // The identity check stops the dismissal of an older dialog from clearing a newer
                // one that has already replaced it in the field.
                if (o.dialog == dismissedDialog) o.dialog = null;
                break;
            }
            case 1: {
                TurboDnsDialog o = owner;
                if (o.dialog == dismissedDialog) o.dialog = null;
                break;
            }
            default: {
                TurboDnsDialog o = owner;
                if (o.dialog == dismissedDialog) o.dialog = null;
                break;
            }
        }
    }
}
