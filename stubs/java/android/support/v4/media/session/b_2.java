package android.support.v4.media.session;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for support-media-compat's IMediaControllerCallback under the copied fragment's
 * obfuscated name, with the one method the copy calls (the playback-state change, transaction 3).
 */
public interface b_2 extends IInterface {
    void h0(PlaybackStateCompat state) throws RemoteException;
}
