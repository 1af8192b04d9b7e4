/*
 * Applies a fixed playback speed chosen in a dialog; with no video player the speed is dropped,
 * but the dialog is dismissed either way.
 */
package app.episodes;

import android.app.Dialog;
import android.view.View;

import app.media2.VideoPlayerView;
import shop.narutoonline.red.android.MainActivityEventListener;

public final class SpeedDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final float speed;
    public final MainActivityEventListener owner;

    public SpeedDialogClickListener(MainActivityEventListener h, float f, Dialog dialog) {
        this.owner = h;
        this.speed = f;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        VideoPlayerView playerView = this.owner.activity.videoPlayer;
        if (playerView != null) {
            playerView.setSpeed(this.speed);
        }
        this.dialog.dismiss();
    }
}
