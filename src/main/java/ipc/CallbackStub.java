/*
 * Receiving side of the callback binder: it unpacks transaction 1 into a result code and an
 * optional Bundle and passes them to the owning CallbackParcelable's onResult.
 */
package ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CallbackStub extends Binder implements RemoteCallback {
    public static final int NONE = 0;

    public final CallbackParcelable owner;

    public CallbackStub(CallbackParcelable owner) {
        this.owner = owner;
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        String str = DESCRIPTOR;
        // Codes from 1 to 16777215 are user calls and must carry the matching interface token, or
        // enforceInterface throws.
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface(str);
        }
        // Interface descriptor query
        if (i == 1598968902) {
            parcel2.writeString(str);
            return true;
        }
        if (i != 1) {
            return super.onTransact(i, parcel, parcel2, i2);
        }
        int readInt = parcel.readInt();
        // A leading int says whether a Bundle follows; 0 means none, and onResult then gets null.
        Bundle bundle = parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        this.owner.onResult(readInt, bundle);
        return true;
    }
}
