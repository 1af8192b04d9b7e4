package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: the cast session event (top level).
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class Y0_2 {
    public long sessionId;
    public String applicationId;
    public String deviceId;
    public g2 device;
    public P0_2 sender;
    public g1 stats;

    public static h3 m() {
        return new h3(new Y0_2());
    }

    public void o(long value) {
        this.sessionId = value;
    }

    public void t(String value) {
        this.applicationId = value;
    }

    public void p(String value) {
        this.deviceId = value;
    }

    public void z(g2 value) {
        this.device = value;
    }

    public void x(P0_2 value) {
        this.sender = value;
    }

    public void w(g1 value) {
        this.stats = value;
    }
}
