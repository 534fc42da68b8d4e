/*
 * Turns incoming binder transactions on the sign-in callbacks interface into calls on the abstract
 * callback methods. Each transaction code selects one callback, and that callback's parcelables
 * are read in the order the sender wrote them. A handled call then writes a no-exception reply.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

import app.binder.ParcelUtil;
import app.binder.RemoteStub;

public abstract class SignInCallbacksStub extends RemoteStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected boolean onRemoteTransact(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Two-argument codes read the first parcelable before the second, so swapping the reads
        // would misparse the data.
        if (i == 3) {
            onResolveAccountResult(ParcelUtil.createParcelable(parcel, ConnectionResult.CREATOR), ParcelUtil.createParcelable(parcel, zaa.CREATOR));
        } else if (i == 4) {
            onSignOutComplete(ParcelUtil.createParcelable(parcel, Status.CREATOR));
        } else if (i == 6) {
            onDisconnectComplete(ParcelUtil.createParcelable(parcel, Status.CREATOR));
        } else if (i == 7) {
            onSignInComplete(ParcelUtil.createParcelable(parcel, Status.CREATOR), ParcelUtil.createParcelable(parcel, GoogleSignInAccount.CREATOR));
        } else if (i != 8) {
            return false;
        } else {
            onSignInResponse(ParcelUtil.createParcelable(parcel, zaj.CREATOR));
        }
        parcel2.writeNoException();
        return true;
    }
}
