package com.google.android.gms.internal.cast;

import com.google.android.gms.common.api.internal.RemoteCall;

import app.api.ServiceApi;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) remote call that sends a
 * request to the Play services cast service. There is no such service here, so it sends nothing.
 */
public final class s3 implements RemoteCall {
    public final int kind;
    public final ServiceApi api;

    public s3(int kind, ServiceApi api) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public void accept(Object client, Object completion) {
    }
}
