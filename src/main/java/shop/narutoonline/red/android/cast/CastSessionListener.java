package shop.narutoonline.red.android.cast;

import O0.A_2;
import O0.H_2;
import O0.J_2;

/**
 * Every route add, remove or change just refreshes the device list. Nothing is sent once the
 * session is released.
 */
public final class CastSessionListener extends A_2 {

    public final CastSession owner;

    public CastSessionListener(CastSession owner) {
        this.owner = owner;
    }

    @Override
    public final void a(J_2 router, H_2 route) {
        CastSession owner = this.owner;
        if (!CastSession.isReleased(owner)) {
            ((CastSessionCallback) CastSession.getEventSink(owner)).refresh();
        }
    }

    @Override
    public final void b(J_2 router, H_2 route) {
        CastSession owner = this.owner;
        if (!CastSession.isReleased(owner)) {
            ((CastSessionCallback) CastSession.getEventSink(owner)).refresh();
        }
    }

    @Override
    public final void e(J_2 router, H_2 route) {
        CastSession owner = this.owner;
        if (!CastSession.isReleased(owner)) {
            ((CastSessionCallback) CastSession.getEventSink(owner)).refresh();
        }
    }
}
