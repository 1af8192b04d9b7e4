package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: the session statistics.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class g1 {
    public r1_2 receiver;
    public long receiverSessionHash;
    public java.util.List events;
    public java.util.List commands;
    public java.util.List messages;
    public java.util.List playTimes;
    public java.util.List adBreaks;
    public int fromAd;

    public static h3 l() {
        return new h3(new g1());
    }

    public void m(r1_2 value) {
        this.receiver = value;
    }

    public void n(long value) {
        this.receiverSessionHash = value;
    }

    public void o(java.util.List value) {
        this.events = value;
    }

    public void p(java.util.List value) {
        this.commands = value;
    }

    public void q(java.util.List value) {
        this.messages = value;
    }

    public void r(java.util.List value) {
        this.playTimes = value;
    }

    public void s(java.util.List value) {
        this.adBreaks = value;
    }

    public void t(int value) {
        this.fromAd = value;
    }
}
