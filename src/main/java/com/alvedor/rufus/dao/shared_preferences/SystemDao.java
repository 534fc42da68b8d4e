/*
 * Persists the app-wide System settings as separate entries in the default SharedPreferences store
 * and rebuilds a System object from them. The static loadValue and putValue each move one key
 * between a stored value and the matching System setter or getter. The instance methods load and
 * save walk every key in a fixed sequence through those helpers and throw DaoException at the
 * first key that fails. Floats are stored as strings, and the connection type is stored as its
 * enum constant name. With isRecursive set, load and save also pass the login cache to a
 * UserLoginCacheDao, and save does so only after its own commit has succeeded.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.AutoPilot;
import com.alvedor.rufus.environment.System;
import com.alvedor.rufus.environment.UserLoginCache;

import java.util.Map;

public class SystemDao
    extends BaseSharedPreferencesDao<System>
{

    // User preferences
    public static final class PreferenceKeys {
        public static final String CORE_CONNECTION_TYPE = "prefUSBConnectionType" ;
        public static final String ENABLE_AUTO_LOGIN = "prefAutoLoginUser";
        public static final String IS_DRY_RUN = "prefIsDryRun";
        public static final String CONTROLLER_VERSION = "prefControllerFirmwareV";    // String
        public static final String CORE_VERSION = "prefRufusCoreV";    // String
        public static final String CORE_COMMIT_VERSION = "prefRufusCoreCommitV"; // String
        public static final String SERIAL_NUMBER = "prefRufusSerialNumber";    // String
        public static final String TRAVELED_DISTANCE = "prefRufusTraveledDistance";    // String
        public static final String OPERATING_TIME_IN_H = "prefRufusActiveTime"; // String
        public static final String MAX_BATTERY_CAPACITY_IN_AH = "prefRufusBattery";    // String
        public static final String PREVIOUS_SERVER_SESSION = "prefPrevServerSession"; // String
        public static final String PREVIOUS_SERVER_URL = "prefPrevServerUrl"; // String
        public static final String LAST_LOGIN_USERNAME = "prefAutoLoginUserEmail"; // String

        // Additional keys
        public static final String SHARED_PREFS_VERSION = "prefSharedPrefsVersion"; // int
    }

    private static final String TAG = SystemDao.class.getSimpleName();

    /**
     * Schema version written under PreferenceKeys.SHARED_PREFS_VERSION on every save; load in this
     * class never reads it back.
     */
    public static final int SHARED_PREFS_VERSION = 1;

    /**
     * The constructor and outside callers of the static loadValue both use this, so they read and
     * write the same store: the default SharedPreferences for the context.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Copies one stored value into systemData and reports whether it did. Returns false on any
     * null argument, on an absent key other than the two server keys, on an unknown key, and when
     * the stored value has the wrong type or cannot be parsed; every failure except the null check
     * is logged. load turns a false result into a DaoException.
     */
    public static boolean loadValue(SharedPreferences sharedPrefs, String key, System systemData) {
        boolean success = false;
        Map<String, ?> userMap;

        if (sharedPrefs == null || key == null || systemData == null) {
            return success;
        }

        // Only the server session and URL may be missing; they default to null
        if (!sharedPrefs.contains(key)) {
            // Returning true for these two keys lets load continue without server values; any
            // other absent key falls to the default branch, leaves success false and makes load
            // throw.
            switch (key) {
                case PreferenceKeys.PREVIOUS_SERVER_SESSION:
                    systemData.setServerSessionId(null);
                    success = true;
                    break;
                case PreferenceKeys.PREVIOUS_SERVER_URL:
                    systemData.setServerCallBackURL(null);
                    success = true;
                    break;
                default:
                    Log.e(TAG, "Key not in shared preferences: " + key);
            }
        } else {
            // The whole map is fetched only to log the raw stored value; the switch below reads
            // through the typed getters.
            userMap = sharedPrefs.getAll();
            Log.d(TAG, "Loading key " + key + "=" + userMap.get(key));

            try {
                // A typed getter throws ClassCastException when the key holds another type, for
                // example a boolean where a String is read; that is caught below and the method
                // returns false.
                switch (key) {
                    case PreferenceKeys.CORE_CONNECTION_TYPE:
                        // The stored text must match a constant name exactly, as putValue writes
                        // it via name(). Any other text makes valueOf throw
                        // IllegalArgumentException, which is caught below and yields false.
                        systemData.setCoreConnectionType(System.CoreConnectionType.valueOf(sharedPrefs.getString(PreferenceKeys.CORE_CONNECTION_TYPE, null)));
                        success = true;
                        break;
                    case PreferenceKeys.ENABLE_AUTO_LOGIN:
                        systemData.setShouldAutoLoginUser(sharedPrefs.getBoolean(PreferenceKeys.ENABLE_AUTO_LOGIN, false));
                        success = true;
                        break;
                    case PreferenceKeys.IS_DRY_RUN:
                        systemData.setDryRunEnabled(sharedPrefs.getBoolean(PreferenceKeys.IS_DRY_RUN, false));
                        success = true;
                        break;
                    case PreferenceKeys.CONTROLLER_VERSION:
                        systemData.setControllerVersion(sharedPrefs.getString(PreferenceKeys.CONTROLLER_VERSION, null));
                        success = true;
                        break;
                    case PreferenceKeys.CORE_VERSION:
                        systemData.setCoreVersion(sharedPrefs.getString(PreferenceKeys.CORE_VERSION, null));
                        success = true;
                        break;
                    case PreferenceKeys.CORE_COMMIT_VERSION:
                        systemData.setCoreCommitVersion(sharedPrefs.getString(PreferenceKeys.CORE_COMMIT_VERSION, null));
                        success = true;
                        break;
                    case PreferenceKeys.SERIAL_NUMBER:
                        systemData.setSerialNumber(sharedPrefs.getString(PreferenceKeys.SERIAL_NUMBER, null));
                        success = true;
                        break;
                    case PreferenceKeys.TRAVELED_DISTANCE:
                        // Example: the stored text "12.5" becomes 12.5f, while text such as "abc"
                        // throws NumberFormatException, which is caught below and leaves success
                        // false.
                        systemData.setTraveledDistanceInKm(Float.parseFloat(sharedPrefs.getString(PreferenceKeys.TRAVELED_DISTANCE, null)));
                        success = true;
                        break;
                    case PreferenceKeys.OPERATING_TIME_IN_H:
                        systemData.setOperatingTimeInH(Float.parseFloat(sharedPrefs.getString(PreferenceKeys.OPERATING_TIME_IN_H, null)));
                        success = true;
                        break;
                    case PreferenceKeys.MAX_BATTERY_CAPACITY_IN_AH:
                        systemData.setMaxBatteryCapacityInAh(Float.parseFloat(sharedPrefs.getString(PreferenceKeys.MAX_BATTERY_CAPACITY_IN_AH, null)));
                        success = true;
                        break;
                    case PreferenceKeys.PREVIOUS_SERVER_SESSION:
                        systemData.setServerSessionId(sharedPrefs.getString(PreferenceKeys.PREVIOUS_SERVER_SESSION, null));
                        success = true;
                        break;
                    case PreferenceKeys.PREVIOUS_SERVER_URL:
                        systemData.setServerCallBackURL(sharedPrefs.getString(PreferenceKeys.PREVIOUS_SERVER_URL, null));
                        success = true;
                        break;
                    case PreferenceKeys.LAST_LOGIN_USERNAME:
                        systemData.setLastLoginUserName(sharedPrefs.getString(PreferenceKeys.LAST_LOGIN_USERNAME, null));
                        success = true;
                        break;
                    default:
                        Log.e(TAG, "Unknown key " + key);
                        break;
                }
            } catch (ClassCastException e) {
                Log.e(TAG, "Wrong data type for " + key + ": " + e.getMessage());
            } catch (NumberFormatException e) {
                // Reached for unparsable float text. This catch must stay ahead of the
                // IllegalArgumentException catch, because NumberFormatException extends it and
                // Java rejects a subclass catch placed after its superclass.
                Log.e(TAG, "Could not parse " + key + ": " + e.getMessage());
            } catch (IllegalArgumentException e) {
                // Reached chiefly when valueOf finds no enum constant matching the stored
                // connection type text.
                Log.e(TAG, "Unknown value for " + key + ": " + e.getMessage());
            }
        }

        return success;
    }

    /**
     * Stages one System value into editor under key without committing; nothing reaches storage
     * until the caller commits that editor. Returns false for a null argument, an unknown key or a
     * null connection type; once the arguments are non-null, every other known key returns true.
     */
    public static boolean putValue(System systemData, SharedPreferences.Editor editor, String key) {
        boolean success = false;

        if (systemData == null || editor == null || key == null) {
            return success;
        }
        Log.d(TAG, "Putting key " + key);

        switch (key) {
            case PreferenceKeys.CORE_CONNECTION_TYPE:
                System.CoreConnectionType coreConnectionType = systemData.getCoreConnectionType();
                // A null type fails instead of being stored, so any save that reaches its commit
                // has written the marker key that doesPreferencesExist checks.
                if (coreConnectionType != null) {
                    // name() writes the exact constant name that valueOf in loadValue expects, so
                    // renaming a constant makes already stored values fail to load.
                    editor.putString(PreferenceKeys.CORE_CONNECTION_TYPE, coreConnectionType.name());
                    success = true;
                }
                break;
            case PreferenceKeys.ENABLE_AUTO_LOGIN:
                editor.putBoolean(PreferenceKeys.ENABLE_AUTO_LOGIN, systemData.isShouldAutoLoginUser());
                success = true;
                break;
            case PreferenceKeys.IS_DRY_RUN:
                editor.putBoolean(PreferenceKeys.IS_DRY_RUN, systemData.isDryRunEnabled());
                success = true;
                break;
            case PreferenceKeys.CONTROLLER_VERSION:
                editor.putString(PreferenceKeys.CONTROLLER_VERSION, systemData.getControllerVersion());
                success = true;
                break;
            case PreferenceKeys.CORE_VERSION:
                editor.putString(PreferenceKeys.CORE_VERSION, systemData.getCoreVersion());
                success = true;
                break;
            case PreferenceKeys.CORE_COMMIT_VERSION:
                editor.putString(PreferenceKeys.CORE_COMMIT_VERSION, systemData.getCoreCommitVersion());
                success = true;
                break;
            case PreferenceKeys.SERIAL_NUMBER:
                editor.putString(PreferenceKeys.SERIAL_NUMBER, systemData.getSerialNumber());
                success = true;
                break;
            case PreferenceKeys.TRAVELED_DISTANCE:
                // Float.toString produces text that Float.parseFloat reads back to the same value;
                // for example 12.5f is stored as "12.5".
                editor.putString(PreferenceKeys.TRAVELED_DISTANCE, Float.toString(systemData.getTraveledDistanceInKm()));
                success = true;
                break;
            case PreferenceKeys.OPERATING_TIME_IN_H:
                editor.putString(PreferenceKeys.OPERATING_TIME_IN_H, Float.toString(systemData.getOperatingTimeInH()));
                success = true;
                break;
            case PreferenceKeys.MAX_BATTERY_CAPACITY_IN_AH:
                editor.putString(PreferenceKeys.MAX_BATTERY_CAPACITY_IN_AH, Float.toString(systemData.getMaxBatteryCapacityInAh()));
                success = true;
                break;
            case PreferenceKeys.PREVIOUS_SERVER_SESSION:
                editor.putString(PreferenceKeys.PREVIOUS_SERVER_SESSION, systemData.getServerSessionId());
                success = true;
                break;
            case PreferenceKeys.PREVIOUS_SERVER_URL:
                editor.putString(PreferenceKeys.PREVIOUS_SERVER_URL, systemData.getServerCallBackURL());
                success = true;
                break;
            case PreferenceKeys.LAST_LOGIN_USERNAME:
                editor.putString(PreferenceKeys.LAST_LOGIN_USERNAME, systemData.getLastLoginUserName());
                success = true;
                break;
            default:
                Log.e(TAG, "Unknown key " + key);
                break;
        }

        return success;
    }


    /**
     * Passes the default store to the base class, whose prefs, editor and commit() the methods
     * below rely on.
     */
    public SystemDao(Context context) {
        super(context, getSharedPreferences(context));
    }

    /**
     * The connection type key serves as the marker for saved System data; save throws before
     * committing if it cannot stage that key.
     */
    @Override
    public boolean doesPreferencesExist() {
        return prefs.contains(PreferenceKeys.CORE_CONNECTION_TYPE);
    }


    /**
     * These instance shortcuts bind the static helpers to this DAO's prefs and editor.
     */
    private boolean loadValue(String key, System systemData) {
        return loadValue(prefs, key, systemData);
    }

    private boolean putValue(System systemData, String key) {
        return putValue(systemData, editor, key);
    }


    /**
     * Builds a fresh System, fills the fields that are not persisted, then loads each stored key
     * in turn. The first key that loadValue rejects aborts the load with a DaoException naming
     * that key, so one missing or malformed entry makes the whole load fail.
     */
    @Override
    public System load(boolean isRecursive)
        throws DaoException
    {
        Log.d(TAG, "Loading " + (isRecursive?"recursive":"non recursive") + " data");

        System systemData = new System();

        // These values come from code and the running platform, not from the store, and save never
        // writes them.
        systemData.setActiveBranch("master");
        systemData.setAndroidVersion(Build.VERSION.RELEASE);
        systemData.setGuiVersion("0.24.21-3-gdf18291e");
        systemData.setLatestCoreVersion("0.0.0");
        systemData.setActiveUser(null);
        systemData.setAutoPilot(new AutoPilot());

        if (! loadValue(PreferenceKeys.CORE_CONNECTION_TYPE, systemData)) {
            throw new DaoException("Unable to load " + "CORE_CONNECTION_TYPE");
        }
        if (! loadValue(PreferenceKeys.ENABLE_AUTO_LOGIN, systemData)) {
            throw new DaoException("Unable to load " + "ENABLE_AUTO_LOGIN");
        }
        if (! loadValue(PreferenceKeys.IS_DRY_RUN, systemData)) {
            throw new DaoException("Unable to load " + "IS_DRY_RUN");
        }
        if (! loadValue(PreferenceKeys.CONTROLLER_VERSION, systemData)) {
            throw new DaoException("Unable to load " + "CONTROLLER_VERSION");
        }
        if (! loadValue(PreferenceKeys.CORE_VERSION, systemData)) {
            throw new DaoException("Unable to load " + "CORE_VERSION");
        }
        if (! loadValue(PreferenceKeys.CORE_COMMIT_VERSION, systemData)) {
            throw new DaoException("Unable to load " + "CORE_COMMIT_VERSION");
        }
        if (! loadValue(PreferenceKeys.SERIAL_NUMBER, systemData)) {
            throw new DaoException("Unable to load " + "SERIAL_NUMBER");
        }
        if (! loadValue(PreferenceKeys.TRAVELED_DISTANCE, systemData)) {
            throw new DaoException("Unable to load " + "TRAVELED_DISTANCE");
        }
        if (! loadValue(PreferenceKeys.OPERATING_TIME_IN_H, systemData)) {
            throw new DaoException("Unable to load " + "OPERATING_TIME_IN_H");
        }
        if (! loadValue(PreferenceKeys.MAX_BATTERY_CAPACITY_IN_AH, systemData)) {
            throw new DaoException("Unable to load " + "MAX_BATTERY_CAPACITY_IN_AH");
        }
        if (! loadValue(PreferenceKeys.PREVIOUS_SERVER_SESSION, systemData)) {
            throw new DaoException("Unable to load " + "PREVIOUS_SERVER_SESSION");
        }
        if (! loadValue(PreferenceKeys.PREVIOUS_SERVER_URL, systemData)) {
            throw new DaoException("Unable to load " + "PREVIOUS_SERVER_URL");
        }
        if (! loadValue(PreferenceKeys.LAST_LOGIN_USERNAME, systemData)) {
            throw new DaoException("Unable to load " + "LAST_LOGIN_USERNAME");
        }

        // Without isRecursive the login cache is explicitly set to null, so a shallow load never
        // carries a cache.
        UserLoginCache userLoginCache = null;
        if (isRecursive) {
            // The cache DAO is also loaded recursively, so isRecursive reaches the whole chain
            // below it; any exception it throws propagates out of this load.
            UserLoginCacheDao userLoginCacheDao = new UserLoginCacheDao(context);
            userLoginCache = userLoginCacheDao.load(true);
        }
        systemData.setUserLoginCache(userLoginCache);

        return systemData;
    }

    /**
     * Stages every key through putValue in the same order as load, adds the schema version, and
     * commits once. A failing key throws before commit is called. The login cache is saved only
     * when isRecursive is set and only after the commit succeeded, so a failed commit never
     * reaches the cache store.
     */
    @Override
    public void save(System systemData, boolean isRecursive)
        throws DaoException
    {
        Log.d(TAG, "Saving " + (isRecursive?"recursive":"non recursive") + " data");

        if (! putValue(systemData, PreferenceKeys.CORE_CONNECTION_TYPE)) {
            throw new DaoException("Unable to save " + "CORE_CONNECTION_TYPE");
        }
        if (! putValue(systemData, PreferenceKeys.ENABLE_AUTO_LOGIN)) {
            throw new DaoException("Unable to save " + "ENABLE_AUTO_LOGIN");
        }
        if (! putValue(systemData, PreferenceKeys.IS_DRY_RUN)) {
            throw new DaoException("Unable to save " + "IS_DRY_RUN");
        }
        if (! putValue(systemData, PreferenceKeys.CONTROLLER_VERSION)) {
            throw new DaoException("Unable to save " + "CONTROLLER_VERSION");
        }
        if (! putValue(systemData, PreferenceKeys.CORE_VERSION)) {
            throw new DaoException("Unable to save " + "CORE_VERSION");
        }
        if (! putValue(systemData, PreferenceKeys.CORE_COMMIT_VERSION)) {
            throw new DaoException("Unable to save " + "CORE_COMMIT_VERSION");
        }
        if (! putValue(systemData, PreferenceKeys.SERIAL_NUMBER)) {
            throw new DaoException("Unable to save " + "SERIAL_NUMBER");
        }
        if (! putValue(systemData, PreferenceKeys.TRAVELED_DISTANCE)) {
            throw new DaoException("Unable to save " + "TRAVELED_DISTANCE");
        }
        if (! putValue(systemData, PreferenceKeys.OPERATING_TIME_IN_H)) {
            throw new DaoException("Unable to save " + "OPERATING_TIME_IN_H");
        }
        if (! putValue(systemData, PreferenceKeys.MAX_BATTERY_CAPACITY_IN_AH)) {
            throw new DaoException("Unable to save " + "MAX_BATTERY_CAPACITY_IN_AH");
        }
        if (! putValue(systemData, PreferenceKeys.PREVIOUS_SERVER_SESSION)) {
            throw new DaoException("Unable to save " + "PREVIOUS_SERVER_SESSION");
        }
        if (! putValue(systemData, PreferenceKeys.PREVIOUS_SERVER_URL)) {
            throw new DaoException("Unable to save " + "PREVIOUS_SERVER_URL");
        }
        if (! putValue(systemData, PreferenceKeys.LAST_LOGIN_USERNAME)) {
            throw new DaoException("Unable to save " + "LAST_LOGIN_USERNAME");
        }
        // Save additional data
        editor.putInt(PreferenceKeys.SHARED_PREFS_VERSION, SHARED_PREFS_VERSION);

        if (! commit()) {
            throw new DaoException("Commit failed");
        }

        if (isRecursive) {
            UserLoginCacheDao userLoginCacheDao = new UserLoginCacheDao(context);
            userLoginCacheDao.save(systemData.getUserLoginCache(), true);
        }
    }

}
