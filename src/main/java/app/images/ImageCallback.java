/*
 * Completes one backdrop image request by reading HomeLayout's shared fields (requestCounter,
 * autoRotate, the two image slots and useFirstSlot) and writing back useFirstSlot and
 * lastBackdropUrl.
 */
package app.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.episodes.HomeLayout;

/**
 * Receives the home backdrop bitmap of one loadBackdrop request. A stale token or a stopped
 * rotation drops it. A null bitmap retries once with the fallback URL, else the backdrop fades
 * out. A bitmap goes into the slot that is not current, fades in while the other fades out, and
 * becomes the current slot.
 */
public final class ImageCallback
{
    public final HomeLayout view;
    public final int token;
    public final String url;
    public final String fallback;

    public ImageCallback(HomeLayout view, int token, String url, String fallback)
    {
        this.view = view;
        this.token = token;
        this.url = url;
        this.fallback = fallback;
    }

    public void onBitmap(Bitmap bitmap)
    {
        if (token != view.requestCounter || !view.autoRotate) return;
        if (bitmap == null)
        {
            // A retry passes null as its own fallback, so if the fallback URL also yields null,
            // the next call clears the backdrop instead of retrying again.
            if (fallback != null && !fallback.isEmpty()) HomeLayout.loadBackdrop(view, token, fallback, null);
            else view.clearBackdrop();
            return;
        }
        // With useFirstSlot true, slot B receives the new image and A fades out. The flag then
        // flips, so the next image goes into A.
        ImageView incoming = view.useFirstSlot ? view.backdropImageB : view.backdropImageA;
        ImageView outgoing = view.useFirstSlot ? view.backdropImageA : view.backdropImageB;
        // Running fades are cancelled first, so a second image that arrives quickly does not leave
        // a half-finished alpha animation on either slot.
        incoming.animate().cancel();
        outgoing.animate().cancel();
        incoming.setImageBitmap(bitmap);
        incoming.animate().alpha(1f).setDuration(280L).start();
        outgoing.animate().alpha(0f).setDuration(280L).start();
        view.useFirstSlot = !view.useFirstSlot;
        view.lastBackdropUrl = url;
    }
}
