package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) media-command record: a name, b
 * count, c errors, d first and e last time, f session start time.
 */
public final class L_2 {
    public String a;
    public long b;
    public int c;
    public long d;
    public long e;
    public long f;
}
