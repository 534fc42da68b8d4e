/*
 * Declares the five callbacks that a remote sign-in service can deliver back to this process, each
 * carrying a status or a result object.
 */
package app.signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

public interface SignInCallbacks extends IInterface {

    void onDisconnectComplete(Status status);

    /**
     * Receives the connection result first and the account result object second, the same order
     * the stub reads them from the parcel.
     */
    void onResolveAccountResult(ConnectionResult connectionResult, zaa accountResult);

    void onSignInComplete(Status status, GoogleSignInAccount googleSignInAccount);

    void onSignInResponse(zaj response);

    void onSignOutComplete(Status status);
}
