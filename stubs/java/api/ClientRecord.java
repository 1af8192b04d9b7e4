package api;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for play-services-base's GoogleApiManager record of one API client (an obfuscated
 * internal): notifyFailed is its onConnectionFailed, which keeps the failure.
 */
public final class ClientRecord {
    public ConnectionResult failure;
    public Exception failureCause;

    public void notifyFailed(ConnectionResult result, Exception cause) {
        // Only keeps the failure; play-services-base's record also acts on it.
        failure = result;
        failureCause = cause;
    }
}
