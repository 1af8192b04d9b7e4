/*
 * One listener per button, told apart by mode; any mode other than 0 takes the logout path.
 * Refresh submits TaskCallable kind 4 to the repository's client, and logout acts directly on the
 * activity in the order shown.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

import app.iptv.ContentRepository;
import app.iptv.TaskCallable;
import shop.narutoonline.red.android.MainActivity;
import shop.narutoonline.red.android.MainActivityEventListener;

/**
 * Buttons of the active list in "Minha Conta". The settings dialog is closed first. Mode 0
 * ("Atualizar lista") reloads the list the way the home refresh button does, and mode 1 ("Sair da
 * conta") ends the session and returns to the login screen.
 */
public final class ConfirmDialogListener implements View.OnClickListener {
    public final Dialog dialog;
    public final MainActivityEventListener controller;
    public final int mode;

    public ConfirmDialogListener(Dialog dialog, MainActivityEventListener controller, int mode) {
        this.dialog = dialog;
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Dismissed before any work, whichever button was pressed.
        dialog.dismiss();
        MainActivity activity = controller.activity;
        if (mode == 0) {
            // Listener mode 11 receives the result and clears the busy state.
            if (activity.homeView != null) {
                // homeView may be null when the home screen has not been built; the reload is
                // submitted either way.
                activity.homeView.setRefreshBusy(true);
            }
            ContentRepository repository = activity.contentManager;
            repository.client.submitTask(new TaskCallable(4, repository), new MainActivityEventListener(activity, 11));
            return;
        }
        // The previous channel is dropped with the session, so nothing from it stays reachable.
        activity.previousChannel = null;
        if (activity.playerView != null) {
            activity.playerView.setHasPreviousChannel(false);
        }
        // Playback stops first, then the session ends, then the login screen is shown.
        activity.stopPlayback();
        activity.contentManager.logout();
        activity.showScreen("login");
    }
}
