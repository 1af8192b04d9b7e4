/*
 * Gives visual focus feedback to views, mainly for D-pad navigation on television devices. Modes 0
 * and 2 (the default) animate the scale up on focus and back on blur. Mode 1 makes a view
 * unfocusable as soon as it loses focus.
 */
package app.episodes;

import android.view.View;

/** Focus feedback for TV navigation; {@code mode} selects the effect. */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int mode;

    public FocusChangeListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
        // Mode 0 grows the view by 4% and the default mode grows it by 6%. Both animate over 85 ms
        // and go back to scale 1.0 on blur.
        case 0: {
            float scaleX = hasFocus ? 1.04f : 1.0f;
            float scaleY = hasFocus ? 1.04f : 1.0f;
            view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(85L).start();
            return;
        }
        case 1: {
            // Focusability is removed only when focus leaves, so the view keeps focus until the
            // user moves away and cannot be reached by focus after that.
            if (!hasFocus) {
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
            }
            return;
        }
        default: {
            float scaleX = hasFocus ? 1.06f : 1.0f;
            float scaleY = hasFocus ? 1.06f : 1.0f;
            view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(85L).start();
            return;
        }
        }
    }
}
