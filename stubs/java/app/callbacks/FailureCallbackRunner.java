package app.callbacks;

import androidx.core.provider.FontsContractCompat;

import widget.PlayerHost;

/**
 * Stand-in for the failure Runnable that androidx.core's CallbackWithHandler posts (a synthetic
 * class): tells the font request callback held in the holder that the request failed.
 */
public final class FailureCallbackRunner implements Runnable {
    public final PlayerHost host;
    public final int reason;

    public FailureCallbackRunner(PlayerHost host, int reason) {
        this.host = host;
        this.reason = reason;
    }

    @Override
    public void run() {
        ((FontsContractCompat.FontRequestCallback) host.view).onTypefaceRequestFailed(reason);
    }
}
