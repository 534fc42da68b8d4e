package cache;

import android.content.Context;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.prefs.UserLoginStore;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.ItemMap;

/**
 * The cached logins (email -> user id and password) held by the DeviceConnection while the main
 * screen is shown: open adds the stored entries that are not in memory yet, close writes the
 * entries back to the UserLoginStore.
 */
public class LoginCache {
    private static final String TAG = LoginCache.class.getSimpleName();

    private final Context context;

    public LoginCache(Context context) {
        this.context = context;
    }

    public void open() {
        DeviceConnection connection = RufusRegistry.getInstance().getConnection();
        ItemMap cachedUsers = connection.getUserLoginCache();
        if (cachedUsers == null) {
            cachedUsers = new ItemMap();
            connection.setUserLoginCache(cachedUsers);
        }
        for (ItemMap.Item entry : new UserLoginStore(context).loadUserCache(false).values()) {
            cachedUsers.putIfAbsent(entry.getUserName(), entry);
        }
    }

    public void close() {
        ItemMap cachedUsers = RufusRegistry.getInstance().getConnection().getUserLoginCache();
        if (cachedUsers == null) {
            return;
        }
        try {
            new UserLoginStore(context).save(cachedUsers);
        } catch (PreferencesException e) {
            FileLogger.error(TAG, "Failed to save UserLoginCache: " + e.getMessage());
        }
    }
}
