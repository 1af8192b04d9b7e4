package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: the receiver application info.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class r1_2 {
    public String receiverId;

    public static h3 l() {
        return new h3(new r1_2());
    }

    public void m(String value) {
        this.receiverId = value;
    }
}
