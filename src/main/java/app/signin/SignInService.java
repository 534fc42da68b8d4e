/*
 * Declares the single remote call that starts sign-in and says where its results go.
 */
package app.signin;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zah;

public interface SignInService extends IInterface {
    void signIn(zah request, SignInCallbacks callbacks) throws RemoteException;
}
