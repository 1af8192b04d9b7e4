package com.google.android.gms.internal.cast;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeoutException;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) timeout runnable: when it
 * runs before the request finished, the completion source fails with a timeout.
 */
public final class I_2 implements Runnable {
    public final int kind;
    public final TaskCompletionSource completion;

    public I_2(int kind, TaskCompletionSource completion) {
        this.kind = kind;
        this.completion = completion;
    }

    @Override
    public void run() {
        completion.trySetException(new TimeoutException());
    }
}
