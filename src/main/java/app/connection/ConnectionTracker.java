/*
 * Gates service binding on the target package's state. bindService checks the intent's explicit
 * component and refuses to bind when PackageUtils reports that package as stopped, while
 * unbindService passes straight through to the context. One lazily created instance is shared
 * process-wide through getInstance.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.util.PackageUtils;

public class ConnectionTracker {

    /**
     * volatile so that a thread reading a non-null instance outside the lock sees a fully
     * constructed object.
     */
    private static volatile ConnectionTracker instance = null;
    private static final Object lock = new Object();
    private final List<String> emptyList = Collections.emptyList();
    private final List<String> bindings = emptyList;
    private final List<String> unbindings = bindings;
    private final List<String> connections = unbindings;

    private ConnectionTracker() {
    }

    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    @SuppressLint({"UntrackedBindService"})
    public void unbindService(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    public final boolean bindService(Context context, String name, Intent intent, ServiceConnection serviceConnection, int i) {
        ComponentName component = intent.getComponent();
        // An intent with no explicit component skips the check and is bound as usual. Only a named
        // package that is stopped leads to the warning and a false result.
        if (!(component == null ? false : PackageUtils.isPackageStopped(context, component.getPackageName()))) {
            return context.bindService(intent, serviceConnection, i);
        }
        Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
        return false;
    }
}
