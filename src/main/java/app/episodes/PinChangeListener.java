/*
 * Starts a parental PIN change from a dialog's submit click. The click reads and trims the old and
 * new PIN fields, disables the submit button, and shows a progress status. It then hands a
 * PinSubmitTask to the repository client together with an M3uLineParser result handler. That
 * handler receives the dialog, the button, both fields, the status view, the activity and onDone,
 * so any later UI update or completion callback is its job.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filter.PlayerOverlayMenus;
import app.iptv.ContentRepository;
import app.iptv.M3uLineParser;
import app.tasks.PinSubmitTask;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class PinChangeListener implements View.OnClickListener {
    public final PlayerOverlayMenus holder;
    public final EditText oldPinField;
    public final EditText newPinField;
    public final LinearLayout submitButton;
    public final TextView statusView;
    public final Dialog dialog;
    public final MainActivityEventListener activity;
    public final Runnable onDone;

    public PinChangeListener(PlayerOverlayMenus holder, EditText oldPinField, EditText newPinField, LinearLayout submitButton, TextView statusView, Dialog dialog, MainActivityEventListener activity, Runnable onDone) {
        this.holder = holder;
        this.oldPinField = oldPinField;
        this.newPinField = newPinField;
        this.submitButton = submitButton;
        this.statusView = statusView;
        this.dialog = dialog;
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View v) {
        // Surrounding whitespace is trimmed, so " 1234 " is sent as "1234". Empty values are still
        // submitted.
        String oldPin = oldPinField.getText().toString().trim();
        String newPin = newPinField.getText().toString().trim();
        // The button is disabled before the request starts, so further clicks do nothing while it
        // runs. It is passed to the result handler.
        submitButton.setEnabled(false);
        statusView.setTextColor(-3418655);
        statusView.setText("Alterando PIN...");
        ((ContentRepository) holder.source).client.submitTask(new PinSubmitTask(this, oldPin, newPin, 4), new M3uLineParser(this, dialog, submitButton, oldPinField, newPinField, statusView, activity, onDone));
    }
}
