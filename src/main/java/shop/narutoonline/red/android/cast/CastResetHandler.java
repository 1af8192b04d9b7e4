package shop.narutoonline.red.android.cast;

import n1.h_2;

/**
 * Same effect as CastResetTask, reached through the h_2 callback.
 */
public final class CastResetHandler implements h_2 {

    public final CastSession owner;

    public CastResetHandler(CastSession owner) {
        this.owner = owner;
    }

    public final void a() {
        CastSession.refreshPlayback(owner);
    }
}
