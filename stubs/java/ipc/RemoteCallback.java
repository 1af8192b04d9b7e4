package ipc;

import android.os.IInterface;

/**
 * Stand-in for support-compat's AIDL interface android.support.v4.os.IResultReceiver, which the
 * copied CallbackStub implements under this name: only its descriptor is used.
 */
public interface RemoteCallback extends IInterface {
    /**
     * Declares no send(int, Bundle), which IResultReceiver does.
     */
    String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
}
