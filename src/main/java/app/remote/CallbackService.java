/*
 * Binder interface with a register call and an unregister call, each taking b_2 handles, a string
 * and an int, and returning a b_2 handle.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.b_2;

public interface CallbackService extends IInterface
{
    b_2 registerCallback(b_2 p0, String p1, int p2, b_2 p3) throws RemoteException;

    b_2 unregisterCallback(b_2 p0, String p1, int p2, b_2 p3) throws RemoteException;
}
