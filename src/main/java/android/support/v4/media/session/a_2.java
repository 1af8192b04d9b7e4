/*
 * Proxy side of a binder callback interface: h0 writes the interface token, a presence flag (1
 * with the parcelled state, or 0 for null) into a pooled Parcel, sends transaction code 3 to
 * binder b, and recycles the parcel in finally even when transact throws.
 */
package android.support.v4.media.session;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class a_2 implements b_2 {
    public IBinder b;
    @Override
    public final IBinder asBinder() {
        return b;
    }
    @Override
    public final void h0(PlaybackStateCompat state) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
            if (state != null) {
                data.writeInt(1);
                state.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            IBinder remote = this.b;
            // One-way call; the static field is read without using the result.
            if (!remote.transact(3, data, null, 1)) {
                int count = e_2.c;
            }
        } finally {
            data.recycle();
        }
    }
}
