/*
 * Abstract d_2 implementation that returns stored binder b from asBinder, while l and n throw a
 * NullPointerException when called.
 */
package android.support.v4.media.session;

import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;

public abstract class c_2 implements d_2 {
    public IBinder b;
    @Override
    public final IBinder asBinder() {
        return b;
    }
    @Override
    public final void l(b_2 callback) {
        throw null;
    }
    @Override
    public final MediaMetadataCompat n() {
        throw null;
    }
}
