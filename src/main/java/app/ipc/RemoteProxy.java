package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for proxies that send transactions to a remote binder implementing
 * the interface named by a descriptor.
 */
public class RemoteProxy implements IInterface {

    /**
     * Name of the interface, written as interface token to every request.
     */
    private final String descriptor;

    /**
     * The binder of the remote object.
     */
    private final IBinder remote;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Sends the request to the remote binder and returns the reply. The request is always
     * recycled; the reply is recycled as well if the call fails with a runtime exception.
     *
     * @param code transaction code
     * @param request request to be performed
     * @return reply reply
     * @throws android.os.RemoteException if the transaction fails
     */
    protected final Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes the call synchronous and fills the reply. readException must come
            // first, before any result is read, since it rethrows an exception written by the
            // remote side.
            remote.transact(code, request, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request is recycled here, so callers must not touch it after this call.
            request.recycle();
        }
        // The caller owns the reply and must recycle it once the results are read.
        return reply;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * @return a new parcel, containing the interface identifier.
     */
    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        // The token must match the descriptor the remote stub checks with enforceInterface.
        request.writeInterfaceToken(descriptor);
        return request;
    }
}
