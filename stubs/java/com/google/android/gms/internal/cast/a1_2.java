package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: one media command.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class a1_2 {
    public int command;
    public int count;
    public int errors;
    public int firstDelay;
    public int lastDelay;

    public static h3 l() {
        return new h3(new a1_2());
    }

    public void q(int value) {
        this.command = value;
    }

    public void m(int value) {
        this.count = value;
    }

    public void n(int value) {
        this.errors = value;
    }

    public void o(int value) {
        this.firstDelay = value;
    }

    public void p(int value) {
        this.lastDelay = value;
    }
}
