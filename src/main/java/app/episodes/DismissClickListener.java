/*
 * Closes the given dialog when the view is clicked. Every mode, including unknown ones, dismisses
 * it the same way, so the mode only tells instances apart.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: dialog.dismiss(); break;
            case 1: dialog.dismiss(); break;
            case 2: dialog.dismiss(); break;
            default: dialog.dismiss(); break;
        }
    }
}
