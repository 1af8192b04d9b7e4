/*
 * Carries a result callback across processes: writing it to a parcel sends a binder, and calls
 * made on that binder reach onResult, which does nothing unless a subclass overrides it.
 */
package ipc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelCreator;

public class CallbackParcelable implements Parcelable {
    public static final Parcelable.Creator<CallbackParcelable> CREATOR = new ParcelCreator(7);
    public RemoteCallback stub;

    public void onResult(int resultCode, Bundle data) {
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        // The stub is created once under the lock, so every write of this object sends the same
        // binder.
        synchronized (this) {
            if (this.stub == null) {
                this.stub = new CallbackStub(this);
            }
            dest.writeStrongBinder(this.stub.asBinder());
        }
    }
}
