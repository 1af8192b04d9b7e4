/*
 * Gives focus to a layout inside a dialog when run, but only while that dialog is still showing.
 * Every mode, including the default, behaves identically.
 */
package app.episodes;

import android.app.Dialog;
import android.widget.LinearLayout;

public final class FocusOnShowRunnable implements Runnable {
    /**
     * Has no effect on behaviour; all switch branches run the same code.
     */
    public final int mode;
    public final Dialog dialog;
    public final LinearLayout layout;

    public FocusOnShowRunnable(Dialog dialog, LinearLayout layout, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (mode) {
            // The isShowing check stops a run that happens after dismissal from moving focus into
            // a view that is no longer on screen.
            case 0: if (dialog.isShowing()) layout.requestFocus(); break;
            case 1: if (dialog.isShowing()) layout.requestFocus(); break;
            case 2: if (dialog.isShowing()) layout.requestFocus(); break;
            case 3: if (dialog.isShowing()) layout.requestFocus(); break;
            case 4: if (dialog.isShowing()) layout.requestFocus(); break;
            case 5: if (dialog.isShowing()) layout.requestFocus(); break;
            case 6: if (dialog.isShowing()) layout.requestFocus(); break;
            case 7: if (dialog.isShowing()) layout.requestFocus(); break;
            case 8: if (dialog.isShowing()) layout.requestFocus(); break;
            case 9: if (dialog.isShowing()) layout.requestFocus(); break;
            default: if (dialog.isShowing()) layout.requestFocus(); break;
        }
    }
}
