/*
 * Binder interface that offers a version query, two surface calls taking a b_2 handle, a string
 * and an int and returning a b_2 handle, and two int-valued queries taking a b_2 handle, a string
 * and a flag.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.b_2;

public interface ServiceClient extends IInterface
{
    int getVersion() throws RemoteException;

    b_2 attachSurface(b_2 p0, String p1, int p2) throws RemoteException;

    b_2 createSurface(b_2 p0, String p1, int p2) throws RemoteException;

    int queryAvailable(b_2 p0, String p1, boolean p2) throws RemoteException;

    int queryStatus(b_2 p0, String p1, boolean p2) throws RemoteException;
}
