/*
 * Adds the callback to the given dispatcher at default priority; callers must reach this only on
 * devices that have this API.
 */
package app.core;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * API 33: the callback gets Back at the default priority.
 */
public abstract class BackCompat {
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
