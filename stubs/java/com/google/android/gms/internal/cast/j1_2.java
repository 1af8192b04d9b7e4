package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: one play-time entry.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class j1_2 {
    public int type;
    public int hits;
    public int start;
    public int end;

    public static h3 l() {
        return new h3(new j1_2());
    }

    public void p(int value) {
        this.type = value;
    }

    public void m(int value) {
        this.hits = value;
    }

    public void n(int value) {
        this.start = value;
    }

    public void o(int value) {
        this.end = value;
    }
}
