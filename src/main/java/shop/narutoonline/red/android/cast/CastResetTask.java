package shop.narutoonline.red.android.cast;

import n1.g_2;

/**
 * Re-reads playback state from the owning session when invoked.
 */
public final class CastResetTask extends g_2 {

    public final CastSession owner;

    public CastResetTask(CastSession owner) {
        this.owner = owner;
    }

    @Override
    public final void e() {
        CastSession.refreshPlayback(owner);
    }
}
