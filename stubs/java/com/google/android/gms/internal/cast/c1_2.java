package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: one ad break.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class c1_2 {
    public int type;
    public int delay;

    public static h3 l() {
        return new h3(new c1_2());
    }

    public void n(int value) {
        this.type = value;
    }

    public void m(int value) {
        this.delay = value;
    }
}
