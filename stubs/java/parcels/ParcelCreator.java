package parcels;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import ipc.CallbackParcelable;
import ipc.RemoteCallback;

/**
 * Stand-in for the merged Parcelable.Creator of the copied support-compat ResultReceiver (kind 7 is
 * CallbackParcelable): reads back the binder that CallbackParcelable.writeToParcel writes.
 */
public final class ParcelCreator implements Parcelable.Creator<CallbackParcelable> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public CallbackParcelable createFromParcel(Parcel in) {
        CallbackParcelable result = new CallbackParcelable();
        IBinder binder = in.readStrongBinder();
        IInterface local = binder == null ? null : binder.queryLocalInterface(RemoteCallback.DESCRIPTOR);
        // A binder from another process leaves stub null here, where
        // IResultReceiver.Stub.asInterface would wrap it in a proxy.
        if (local instanceof RemoteCallback) {
            result.stub = (RemoteCallback) local;
        }
        return result;
    }

    @Override
    public CallbackParcelable[] newArray(int size) {
        return new CallbackParcelable[size];
    }
}
