package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.io.Saver;
import app.settings.ItemMap;

import java.util.Map;

/**
 * Maintains tables that relate userName to userId and userName to cached password.
 */

public class UserLoginStore extends Saver<ItemMap> {

    private static final String TAG = "i";

    private SharedPreferences userEmailToIdPrefs;
    SharedPreferences.Editor idEditor;
    private SharedPreferences passwordPrefs;
    SharedPreferences.Editor passwordEditor;

    public UserLoginStore(final Context context) {
        userEmailToIdPrefs =
                context.getSharedPreferences("userEmailToId", Context.MODE_PRIVATE);
        passwordPrefs =
                context.getSharedPreferences("UserCachedPasswords", Context.MODE_PRIVATE);
        idEditor = userEmailToIdPrefs.edit();
        passwordEditor = passwordPrefs.edit();
    }

    /**
     * Constructs the userLoginCache from two SharedPreferences tables
     *
     * @return the cache, possibly empty
     */
    @SuppressWarnings("unchecked")
    public ItemMap loadUserCache(boolean recursive) {
        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data");

        ItemMap userLoginCache = new ItemMap();
        Map<String, Object> userNameToId = (Map<String, Object>) userEmailToIdPrefs.getAll();
        FileLogger.debug(TAG, "Found " + userNameToId.size() + " userNameToId entries");
        for (Map.Entry<String, Object> entry : userNameToId.entrySet()) {
            if (entry.getKey() == null) {
                FileLogger.error(TAG, "userNameToId key for entry is null, skipping");
                continue;
            }
            if (entry.getValue() == null || !(entry.getValue() instanceof Integer)) {
                FileLogger.error(TAG, "userNameToId invalid value for entry, skipping");
                continue;
            }
            String userName = entry.getKey();
            Integer userId = (Integer) entry.getValue();
            FileLogger.debug(TAG, "Got userId " + userId + " for userName " + userName);
            // now we can make a new entry for our list with a known userId
            ItemMap.Item loginEntry = new ItemMap.Item();
            loginEntry.setUserId(userId);
            loginEntry.setUserName(userName);

            // and add the entry to the map using userName as the key
            userLoginCache.put(userName, loginEntry);
        }
        Map<String, Object> userNameToPassword = (Map<String, Object>) passwordPrefs.getAll();
        FileLogger.debug(TAG, "Found " + userNameToPassword.size() + " userNameToPasswordMap entries");
        for (Map.Entry<String, Object> entry : userNameToPassword.entrySet()) {
            if (entry.getKey() == null) {
                FileLogger.error(TAG, "userNameToPasswordMap key for entry is null, skipping");
                continue;
            }
            if (entry.getValue() == null || !(entry.getValue() instanceof String)) {
                FileLogger.error(TAG, "userNameToPasswordMap invalid value for entry, skipping");
                continue;
            }
            String userName = entry.getKey();
            String password = (String) entry.getValue();
            FileLogger.debug(TAG, "Got password for userName " + userName);
            ItemMap.Item loginEntry = userLoginCache.get(userName);
            if (loginEntry == null) {
                // normally there is already a userId for a known username
                FileLogger.debug(TAG, "Adding new CacheEntry with missing userId");
                loginEntry = new ItemMap.Item();
                loginEntry.setUserName(userName);
                // and add the entry to the map using userName as the key
                userLoginCache.put(userName, loginEntry);
            }
            loginEntry.setPassword(password);
        }

        return userLoginCache;
    }

    /**
     * Puts the cached login information into key-value tables that use
     * userName as a key
     *
     * @param userLoginCache has all the cached user login information
     * @param recursive is not relevant here
     */
    @Override
    public void write(ItemMap userLoginCache, boolean recursive)
            throws PreferencesException {
        if (userLoginCache == null) {
            throw new PreferencesException("userLoginCache null");
        }

        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data");

        FileLogger.debug(TAG, "Saving UserLoginCache with " + userLoginCache.size() + " entries");

        // records the userName and userId pairs (when the userId is known)
        // and the userName and password pairs
        idEditor.clear();
        passwordEditor.clear();
        for (ItemMap.Item entry : userLoginCache.values()) {
            if (entry.getUserId() != -1) {
                idEditor.putInt(entry.getUserName(), entry.getUserId());
            } else {
                FileLogger.info(TAG, "Skipping save for " + entry.getUserName() + ": bad userId");
            }
            passwordEditor.putString(entry.getUserName(), entry.getPassword());
        }
        // be sure to commit the changes to the stable storage
        if (!idEditor.commit() ||
            !passwordEditor.commit()) {
            throw new PreferencesException("Commit failed");
        }
    }
}
