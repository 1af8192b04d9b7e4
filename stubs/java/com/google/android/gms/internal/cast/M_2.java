package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics event record: e type,
 * b time, d session start time, a optional count, c optional flag.
 */
public final class M_2 {
    public Integer a;
    public long b;
    public Boolean c;
    public long d;
    public int e;
}
