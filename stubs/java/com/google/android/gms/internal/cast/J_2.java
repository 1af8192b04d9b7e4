package com.google.android.gms.internal.cast;

import android.os.Handler;

import app.api.ServiceApi;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) request helper: a is the cast
 * client API, b the request timeout in seconds and c the handler that posts the timeout.
 */
public final class J_2 {
    public ServiceApi a;
    public int b;
    public Handler c;
}
