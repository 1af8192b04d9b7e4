package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) ad-break record: a state, b time,
 * c session start time.
 */
public final class J1 {
    public int a;
    public long b;
    public long c;
}
