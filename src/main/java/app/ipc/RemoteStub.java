/*
 * Receiving side of binder calls: application transaction codes pass an interface-token check and
 * then go to dispatchTransaction, which subclasses override to decode requests and fill replies.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int id, Parcel request, Parcel reply, int flags) throws RemoteException {
        boolean called = false;
        // Codes up to 0xffffff must carry this stub's descriptor token, and enforceInterface
        // throws if it differs; higher codes go to Binder's own handling first.
        if (id <= 0xffffff) {
            request.enforceInterface(getInterfaceDescriptor());
        } else {
            called = super.onTransact(id, request, reply, flags);
        }
        if (called) {
            return true;
        }
        return dispatchTransaction(id, request, reply, flags);
    }

    protected boolean dispatchTransaction(int id, Parcel request, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
