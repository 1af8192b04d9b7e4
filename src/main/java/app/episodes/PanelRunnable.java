/*
 * Runs one of five posted or delayed guide tasks chosen by the action code: committing typed
 * channel digits, focusing the retry button, hiding the channel number overlay, running a queued
 * search at once, or hiding the keyboard for any code from 4 up.
 */
package app.episodes;

import android.view.View;

import app.media.DelegatingRunnable;

public final class PanelRunnable implements Runnable {

    public final int action;

    public final ChannelGuideView guideView;

    public PanelRunnable(ChannelGuideView channelGuideView, int action) {
        this.action = action;
        this.guideView = channelGuideView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.guideView.commitChannelDigits();
                return;
            case 1: {
                ChannelGuideView channelGuideView = this.guideView;
                // Focus moves to retry only when both the loading container and the retry button
                // are showing.
                if (channelGuideView.loadingContainer.getVisibility() == View.VISIBLE && channelGuideView.retryButton.getVisibility() == View.VISIBLE) {
                    channelGuideView.retryButton.requestFocus();
                    return;
                }
                return;
            }
            case 2: {
                View overlay = this.guideView.channelNumberOverlay;
                if (overlay != null) {
                    overlay.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            case 3: {
                ChannelGuideView channelGuideView2 = this.guideView;
                DelegatingRunnable delegatingRunnable = channelGuideView2.pendingSearchTask;
                if (delegatingRunnable != null) {
                    // Removes the queued search before running it now, so it doesn't run a second
                    // time later.
                    channelGuideView2.mainHandler.removeCallbacks(delegatingRunnable);
                }
                channelGuideView2.submitSearch();
                return;
            }
            default:
                this.guideView.hideKeyboard();
                return;
        }
    }
}
