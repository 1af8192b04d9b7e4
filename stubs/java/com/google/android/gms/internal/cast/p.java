package com.google.android.gms.internal.cast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) play-time record: e type, d hit
 * count, a start and b end time, c session start time.
 */
public final class p {
    public long a;
    public long b;
    public long c;
    public final AtomicInteger d = new AtomicInteger();
    public int e;
}
