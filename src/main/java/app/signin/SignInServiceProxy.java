/*
 * Client side of the sign-in service: it packs a request and a callbacks binder into a parcel and
 * sends them to the remote object.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zah;

import app.binder.ParcelUtil;
import app.binder.RemoteProxy;

final class SignInServiceProxy extends RemoteProxy implements SignInService {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void signIn(zah request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainRequest();
        ParcelUtil.writeParcelable(parcel, request);
        ParcelUtil.writeBinder(parcel, callbacks);
        // Transaction code 12 and the request-then-binder order must match what the service reads.
        callRemote(12, parcel);
    }
}
