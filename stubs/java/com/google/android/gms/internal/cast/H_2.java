package com.google.android.gms.internal.cast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) listener that forwards a
 * request's result or failure to its completion source.
 */
public final class H_2 implements OnSuccessListener, OnFailureListener {
    public final TaskCompletionSource completion;

    public H_2(TaskCompletionSource completion) {
        this.completion = completion;
    }

    @Override
    public void onSuccess(Object result) {
        completion.trySetResult(result);
    }

    @Override
    public void onFailure(Exception error) {
        completion.trySetException(error);
    }
}
