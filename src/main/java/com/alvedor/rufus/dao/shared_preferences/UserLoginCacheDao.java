/*
 * Caches login data in two private SharedPreferences files: one maps user names to integer user
 * ids, the other maps user names to password strings. load merges both files into one
 * UserLoginCache keyed by user name, logging and skipping malformed entries. save clears both
 * files and rewrites them from the cache, and delete simply clears both. The two editors are
 * created once in the constructor and reused by every save and delete, so their pending edits are
 * state shared across calls. Each file is committed separately, so one write can succeed while the
 * other fails.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.Dao;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.UserLoginCache;

import java.util.Map;

public class UserLoginCacheDao extends Dao<UserLoginCache>{

    private static final String TAG = UserLoginCacheDao.class.getSimpleName();
    private Context context;
    private SharedPreferences userNameToIdPrefs;
    private SharedPreferences userNameToPasswordPrefs;

    SharedPreferences.Editor preferencesUserNameToIdEditor;
    SharedPreferences.Editor preferencesUserNameToPasswordsEditor;

    public UserLoginCacheDao(Context context) {
        this.context = context;
        userNameToIdPrefs = context.getSharedPreferences(PreferenceFiles.USERNAME_TO_ID, Context.MODE_PRIVATE);
        userNameToPasswordPrefs = context.getSharedPreferences(PreferenceFiles.USERNAME_TO_PASSWORD, Context.MODE_PRIVATE);
        // One editor per file, obtained once; save and delete stage their changes on these same
        // instances instead of calling edit() each time.
        preferencesUserNameToIdEditor = userNameToIdPrefs.edit();
        preferencesUserNameToPasswordsEditor = userNameToPasswordPrefs.edit();
    }

    @Override
    public UserLoginCache load(boolean isRecursive) {
        Log.d(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data");
        UserLoginCache userLoginCache = new UserLoginCache();

        // getAll returns every stored key with values typed as they were written, so only Integer
        // values are accepted as ids below.
        Map<String, ?> userNameToId = userNameToIdPrefs.getAll();
        Log.d(TAG, "Found " + userNameToId.size() + " userNameToId entries");
        for (Map.Entry<String, ?> entry : userNameToId.entrySet()) {
            if (entry.getKey() == null) {
                Log.e(TAG, "userNameToId key for entry is null, skipping");
            } else if (entry.getValue() == null || !(entry.getValue() instanceof Integer)) {
                Log.e(TAG, "userNameToId invalid value for entry, skipping");
            } else {
                String userName = entry.getKey();
                int userId = (Integer) entry.getValue();
                Log.d(TAG, "Got userId " + userId + " for userName " + userName);
                UserLoginCache.CacheEntry cacheEntry = new UserLoginCache.CacheEntry();
                cacheEntry.setUserId(userId);
                cacheEntry.setUserName(userName);
                // The entry is keyed by user name so that the password pass below can find it and
                // attach the password to it.
                userLoginCache.put(userName, cacheEntry);
            }
        }

        Map<String, ?> userNameToPasswordMap = userNameToPasswordPrefs.getAll();
        Log.d(TAG, "Found " + userNameToPasswordMap.size() + " userNameToPasswordMap entries");
        for (Map.Entry<String, ?> entry : userNameToPasswordMap.entrySet()) {
            if (entry.getKey() == null) {
                Log.e(TAG, "userNameToPasswordMap key for entry is null, skipping");
            } else if (entry.getValue() == null || !(entry.getValue() instanceof String)) {
                Log.e(TAG, "userNameToPasswordMap invalid value for entry, skipping");
            } else {
                String userName = entry.getKey();
                String password = (String) entry.getValue();
                Log.d(TAG, "Got password for userName " + userName);
                UserLoginCache.CacheEntry cacheEntry = userLoginCache.get(userName);
                // A password with no matching id row produces an entry on which no userId is set;
                // save skips the id row for entries whose userId is -1.
                if (cacheEntry == null) {
                    Log.d(TAG, "Adding new CacheEntry with missing userId");
                    cacheEntry = new UserLoginCache.CacheEntry();
                    cacheEntry.setUserName(userName);
                    userLoginCache.put(userName, cacheEntry);
                }
                cacheEntry.setPassword(password);
            }
        }

        return userLoginCache;
    }

    @Override
    public void save(UserLoginCache userLoginCache, boolean isRecursive) throws DaoException {
        if (userLoginCache == null) throw new DaoException("userLoginCache null");
        Log.d(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data");

        Log.d(TAG, "Saving UserLoginCache with " + userLoginCache.size() + " entries");
        // Clearing before the puts makes the commit replace each file's whole contents, so users
        // removed from the cache also disappear from storage.
        preferencesUserNameToIdEditor.clear();
        preferencesUserNameToPasswordsEditor.clear();
        for (Object rawCacheEntry: userLoginCache.values()) {
            // Every value is cast to CacheEntry; any other value type throws ClassCastException
            // and stops the save before anything is committed.
            UserLoginCache.CacheEntry cacheEntry = (UserLoginCache.CacheEntry) rawCacheEntry;
            // -1 marks an unknown id: such a user gets no id row but keeps its password row, so
            // the next load restores it through the password-only path.
            if (cacheEntry.getUserId() != -1) {
                preferencesUserNameToIdEditor.putInt(cacheEntry.getUserName(), cacheEntry.getUserId());
            } else {
                Log.i(TAG, "Skipping save for " + cacheEntry.getUserName() + ": bad userId");
            }
            // The password is written even when the id row was skipped.
            preferencesUserNameToPasswordsEditor.putString(cacheEntry.getUserName(), cacheEntry.getPassword());
        }

        // && short-circuits: if the id commit fails, the password commit is never attempted and
        // only the id file has been tried.
        if(!(preferencesUserNameToIdEditor.commit() && preferencesUserNameToPasswordsEditor.commit())) {
            throw new DaoException("Commit failed");
        }
    }

    @Override
    public boolean delete() {
        preferencesUserNameToIdEditor.clear();
        preferencesUserNameToPasswordsEditor.clear();
        // Returns true only when both files were committed empty; it has the same short-circuit as
        // save.
        return (preferencesUserNameToIdEditor.commit() && preferencesUserNameToPasswordsEditor.commit());
    }

    /**
     * These strings are the on-disk file names; changing them would leave existing cached logins
     * unreadable.
     */
    public static class PreferenceFiles {
        public static final String USERNAME_TO_ID = "userEmailToId";
        public static final String USERNAME_TO_PASSWORD = "UserCachedPasswords";
    }
}
