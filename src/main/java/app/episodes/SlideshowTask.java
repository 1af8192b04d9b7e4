/*
 * Captures a view, a request token and two image URLs at construction, and run passes all four
 * unchanged to the static HomeLayout.loadBackdrop, so the task keeps no state beyond these final
 * fields.
 */
package app.episodes;

/**
 * Delayed backdrop crossfade posted by HomeLayout.updateHighlight. The token ties it to the request
 * that posted it, so loadBackdrop drops it once a newer request has been made.
 */
public final class SlideshowTask implements Runnable {
    public final HomeLayout view;
    public final int token;
    public final String primaryUrl;
    public final String fallbackUrl;

    public SlideshowTask(HomeLayout view, int token, String primaryUrl, String fallbackUrl) {
        this.view = view;
        this.token = token;
        this.primaryUrl = primaryUrl;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public final void run() {
        HomeLayout.loadBackdrop(this.view, this.token, this.primaryUrl, this.fallbackUrl);
    }
}
