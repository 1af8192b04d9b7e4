/*
 * Waits until the guide's channel list has laid out its first children, then detaches itself and
 * posts a UiTask carrying the saved position to that list.
 */
package app.episodes;

import android.view.View;

import app.iptv.UiTask;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final ChannelGuideView guideView;

    public final int position;

    public LayoutChangeListener(ChannelGuideView channelGuideView, int position) {
        this.guideView = channelGuideView;
        this.position = position;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ChannelGuideView channelGuideView = this.guideView;
        // Runs once, after the channel list has laid out its first children
        if (channelGuideView.channelRecycler.getChildCount() > 0) {
            channelGuideView.channelRecycler.removeOnLayoutChangeListener(this);
            // Clears the guide's reference only while it still points here, so a newer listener
            // registered meanwhile is kept.
            if (channelGuideView.previewLayoutListener == this) {
                channelGuideView.previewLayoutListener = null;
            }
            channelGuideView.channelRecycler.post(new UiTask(this.position, 4, this));
        }
    }
}
