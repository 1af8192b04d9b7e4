/*
 * Captures the activity, series, season and episode at construction. run passes them to
 * playEpisode in series, season, episode order, which differs from the constructor's argument
 * order.
 */
package app.iptv;

import shop.narutoonline.red.android.MainActivity;

/**
 * Mode 9 continues playEpisode once the parental PIN has been accepted: the same episode of the
 * same season starts again.
 */
public final class DeferredTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final CatalogItem series;
    public final EpisodeInfo episode;
    public final MediaGroup season;

    public DeferredTask(MainActivity activity, CatalogItem series, EpisodeInfo episode, MediaGroup season, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.series = series;
        this.episode = episode;
        this.season = season;
    }

    @Override
    public final void run() {
        activity.playEpisode(series, season, episode);
    }
}
