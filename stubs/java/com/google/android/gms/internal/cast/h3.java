package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) proto builder: h is the message
 * being built, a() prepares it for writing and c() returns it.
 */
public final class h3 {
    public final Object h;

    public h3(Object message) {
        this.h = message;
    }

    public void a() {
    }

    public Object c() {
        return h;
    }
}
