package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) callback bound to the analytics
 * logger (owner) with a kind; PlayerOverlayMenus only creates it.
 */
public final class l2 {
    public final Object owner;
    public final int kind;

    public l2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
