package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: one logged event.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class e1_2 {
    public int type;
    public int elapsed;
    public int elapsedAgain;
    public int count;
    public boolean entitled;

    public static h3 l() {
        return new h3(new e1_2());
    }

    public void q(int value) {
        this.type = value;
    }

    public void p(int value) {
        this.elapsed = value;
    }

    public void m(int value) {
        this.elapsedAgain = value;
    }

    public void n(int value) {
        this.count = value;
    }

    public void o(boolean value) {
        this.entitled = value;
    }
}
