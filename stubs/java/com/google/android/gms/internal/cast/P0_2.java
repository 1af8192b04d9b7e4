package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics proto message: the sender application info.
 * Only the builder entry point and the setters PlayerOverlayMenus.pushCastState calls; each setter
 * stores its value.
 */
public final class P0_2 {
    public String packageName;
    public String version;

    public static h3 l() {
        return new h3(new P0_2());
    }

    public void n(String value) {
        this.packageName = value;
    }

    public void m(String value) {
        this.version = value;
    }
}
