/*
 * Gives every sign-in callback an empty body, so a subclass of the binder stub needs to override
 * only the callback it cares about.
 */
package app.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

public class DefaultSignInCallbacks extends SignInCallbacksStub {
    @Override
    public final void onDisconnectComplete(Status status) {
    }

    @Override
    public final void onResolveAccountResult(ConnectionResult connectionResult, zaa accountResult) {
    }

    @Override
    public final void onSignInComplete(Status status, GoogleSignInAccount googleSignInAccount) {
    }

    @Override
    public final void onSignOutComplete(Status status) {
    }

    /**
     * This is the only callback that is not final, so subclasses override it to act on the sign-in
     * response.
     */
    @Override
    public void onSignInResponse(zaj response) {
    }
}
