package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.DeviceConnection;
import app.settings.DeviceConnection.ConnectionType;
import app.settings.ItemMap;
import app.settings.Telemetry;

/**
 * This class is responsible for saving and loading shared preferences
 * non-user specific preferences
 */

public class SettingsStore extends PrefsStore<DeviceConnection> {

    private static final String TAG = "d";

    public SettingsStore(final Context context) {
        super(context, getPreferences(context));
    }

    /**
     * Get default preferences object
     *
     * @param context There needs to be a context because
     *                PreferenceManager needs to know where to get the
     *                default shared preferences file.
     */
    public static SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads a single value from the SharedPreferences map
     * based on a key name
     *
     * @param prefs the preferences to read from
     * @param key   (SharedPreferences.Key) The key for which the value should be fetched
     * @param connection (DeviceConnection) the object that receives the value depending on the key
     * @return (Boolean) if reading the value went well
     */
    public static boolean loadKey(SharedPreferences prefs, String key, DeviceConnection connection) {
        if (prefs == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        if (connection == null) {
            return false;
        }
        if (!prefs.contains(key)) {
            if (key.equals("prefPrevServerUrl")) {
                connection.setServerUrl(null);
            } else if (key.equals("prefPrevServerSession")) {
                connection.setServerSessionId(null);
            } else {
                FileLogger.error(TAG, "Key not in shared preferences: " + key);
                return false;
            }
            return true;
        } else {
            FileLogger.debug(TAG, "Loading key " + key + "=" + prefs.getAll().get(key));
        }
        try {
            switch (key) {
                case ("prefUSBConnectionType"):
                    connection.setConnectionType(ConnectionType.valueOf(prefs.getString("prefUSBConnectionType", null)));
                    break;
                case ("prefAutoLoginUser"):
                    connection.setAutoLoginUser(prefs.getBoolean("prefAutoLoginUser", false));
                    break;
                case ("prefIsDryRun"):
                    connection.setDryRunEnabled(prefs.getBoolean("prefIsDryRun", false));
                    break;
                case ("prefControllerFirmwareV"):
                    connection.setControllerVersion(prefs.getString("prefControllerFirmwareV", null));
                    break;
                case ("prefRufusCoreV"):
                    connection.setCoreVersion(prefs.getString("prefRufusCoreV", null));
                    break;
                case ("prefRufusCoreCommitV"):
                    connection.setCoreCommitVersion(prefs.getString("prefRufusCoreCommitV", null));
                    break;
                case ("prefRufusSerialNumber"):
                    connection.setSerialNumber(prefs.getString("prefRufusSerialNumber", null));
                    break;
                case ("prefRufusTraveledDistance"):
                    connection.setTraveledDistanceInKm(Float.parseFloat(prefs.getString("prefRufusTraveledDistance", null)));
                    break;
                case ("prefRufusActiveTime"):
                    connection.setOperatingTimeInH(Float.parseFloat(prefs.getString("prefRufusActiveTime", null)));
                    break;
                case ("prefRufusBattery"):
                    connection.setMaxBatteryCapacityInAh(Float.parseFloat(prefs.getString("prefRufusBattery", null)));
                    break;
                case ("prefPrevServerSession"):
                    connection.setServerSessionId(prefs.getString("prefPrevServerSession", null));
                    break;
                case ("prefPrevServerUrl"):
                    connection.setServerUrl(prefs.getString("prefPrevServerUrl", null));
                    break;
                case ("prefAutoLoginUserEmail"):
                    connection.setLastLoginUserName(prefs.getString("prefAutoLoginUserEmail", null));
                    break;
                default:
                    FileLogger.error(TAG, "Unknown key " + key);
                    return false;
            }
        } catch (ClassCastException e) {
            FileLogger.error(TAG, "Wrong data type for " + key + ": " + e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            FileLogger.error(TAG, "Could not parse " + key + ": " + e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            FileLogger.error(TAG, "Unknown value for " + key + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    private boolean loadSetting(String key, DeviceConnection connection) {
        return loadKey(prefs, key, connection);
    }

    /**
     * Writes a single value to the SharedPreferences editor
     * based on a key
     *
     * @param connection (DeviceConnection) the object from which the value is taken depending on the key
     * @param editor the editor to write to
     * @param key   (SharedPreferences.Key) The key for which the value should be written
     * @return (Boolean) if writing the value went well
     */
    public static boolean saveKey(DeviceConnection connection, SharedPreferences.Editor editor, String key) {
        if (connection == null) {
            return false;
        }
        if (editor == null) {
            return false;
        }
        if (key == null) {
            return false;
        }

        FileLogger.debug(TAG, "Putting key " + key);
        switch (key) {
            case ("prefUSBConnectionType"):
                ConnectionType connectionType = connection.getConnectionType();
                if (connectionType == null) {
                    return false;
                }
                editor.putString("prefUSBConnectionType", connectionType.name());
                break;
            case ("prefAutoLoginUser"):
                editor.putBoolean("prefAutoLoginUser", connection.isAutoLoginUser());
                break;
            case ("prefIsDryRun"):
                editor.putBoolean("prefIsDryRun", connection.isDryRunEnabled());
                break;
            case ("prefControllerFirmwareV"):
                editor.putString("prefControllerFirmwareV", connection.getControllerVersion());
                break;
            case ("prefRufusCoreV"):
                editor.putString("prefRufusCoreV", connection.getCoreVersion());
                break;
            case ("prefRufusCoreCommitV"):
                editor.putString("prefRufusCoreCommitV", connection.getCoreCommitVersion());
                break;
            case ("prefRufusSerialNumber"):
                editor.putString("prefRufusSerialNumber", connection.getSerialNumber());
                break;
            case ("prefRufusTraveledDistance"):
                editor.putString("prefRufusTraveledDistance", Float.toString(connection.getTraveledDistanceInKm()));
                break;
            case ("prefRufusActiveTime"):
                editor.putString("prefRufusActiveTime", Float.toString(connection.getOperatingTimeInH()));
                break;
            case ("prefRufusBattery"):
                editor.putString("prefRufusBattery", Float.toString(connection.getMaxBatteryCapacityInAh()));
                break;
            case ("prefPrevServerSession"):
                editor.putString("prefPrevServerSession", connection.getServerSessionId());
                break;
            case ("prefPrevServerUrl"):
                editor.putString("prefPrevServerUrl", connection.getServerUrl());
                break;
            case ("prefAutoLoginUserEmail"):
                editor.putString("prefAutoLoginUserEmail", connection.getLastLoginUserName());
                break;
            default:
                FileLogger.error(TAG, "Unknown key " + key);
                return false;
        }
        return true;
    }

    private boolean saveSetting(DeviceConnection connection, String key) {
        return saveKey(connection, editor, key);
    }

    /**
     * Shortcut routine to determine if a value exists for the connection type.
     */
    public boolean hasSavedConnectionType() {
        return prefs.contains("prefUSBConnectionType");
    }

    /**
     * Routine to read the settings from storage.
     * It checks a recursive flag to determine if the cached user logins need to be read too.
     * It throws an exception if something fails during the process.
     *
     * @param recursive if the cached user logins should also be immediately read or not
     * @return Connection
     */
    public DeviceConnection loadSettings(boolean recursive) throws PreferencesException {
        DeviceConnection connection;

        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data");
        connection = new DeviceConnection();
        connection.setBranch("master");
        // get version numbers
        connection.setOsVersion(Build.VERSION.RELEASE);
        connection.setAppVersion("0.26.0-8-gd12643a0");
        connection.setLatestCoreVersion("0.0.0");
        connection.setUser(null);
        // start accessing the individual information from the map
        connection.setTelemetry(new Telemetry());

        if (!loadSetting("prefUSBConnectionType", connection)) {
            throw new PreferencesException("Unable to load CORE_CONNECTION_TYPE");
        }
        if (!loadSetting("prefAutoLoginUser", connection)) {
            throw new PreferencesException("Unable to load ENABLE_AUTO_LOGIN");
        }
        if (!loadSetting("prefIsDryRun", connection)) {
            throw new PreferencesException("Unable to load IS_DRY_RUN");
        }
        if (!loadSetting("prefControllerFirmwareV", connection)) {
            throw new PreferencesException("Unable to load CONTROLLER_VERSION");
        }
        if (!loadSetting("prefRufusCoreV", connection)) {
            throw new PreferencesException("Unable to load CORE_VERSION");
        }
        if (!loadSetting("prefRufusCoreCommitV", connection)) {
            throw new PreferencesException("Unable to load CORE_COMMIT_VERSION");
        }
        if (!loadSetting("prefRufusSerialNumber", connection)) {
            throw new PreferencesException("Unable to load SERIAL_NUMBER");
        }
        if (!loadSetting("prefRufusTraveledDistance", connection)) {
            throw new PreferencesException("Unable to load TRAVELED_DISTANCE");
        }
        if (!loadSetting("prefRufusActiveTime", connection)) {
            throw new PreferencesException("Unable to load OPERATING_TIME_IN_H");
        }
        if (!loadSetting("prefRufusBattery", connection)) {
            throw new PreferencesException("Unable to load MAX_BATTERY_CAPACITY_IN_AH");
        }
        if (!loadSetting("prefPrevServerSession", connection)) {
            throw new PreferencesException("Unable to load PREVIOUS_SERVER_SESSION");
        }
        if (!loadSetting("prefPrevServerUrl", connection)) {
            throw new PreferencesException("Unable to load PREVIOUS_SERVER_URL");
        }
        if (!loadSetting("prefAutoLoginUserEmail", connection)) {
            throw new PreferencesException("Unable to load LAST_LOGIN_USERNAME");
        }

        ItemMap map = null;
        if (recursive) {
            // go ahead and read user objects (if there are any)
            UserLoginStore userLocalStore = new UserLoginStore(context);
            map = userLocalStore.loadUserCache(true);
        }
        // now set the user objects
        connection.setUserLoginCache(map);
        return connection;
    }

    /**
     * Provides same double duty of writing based on a recursive flag.
     * It is a hard fail on any error.
     *
     * @param connection the Device Connection information
     * @param recursive if user data should also be immediately written or not
     * @throws PreferencesException if something goes wrong
     */
    @Override
    public void write(DeviceConnection connection, boolean recursive) throws PreferencesException {
        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data");
        if (!saveSetting(connection, "prefUSBConnectionType")) {
            throw new PreferencesException("Unable to save CORE_CONNECTION_TYPE");
        }
        if (!saveSetting(connection, "prefAutoLoginUser")) {
            throw new PreferencesException("Unable to save ENABLE_AUTO_LOGIN");
        }
        if (!saveSetting(connection, "prefIsDryRun")) {
            throw new PreferencesException("Unable to save IS_DRY_RUN");
        }
        if (!saveSetting(connection, "prefControllerFirmwareV")) {
            throw new PreferencesException("Unable to save CONTROLLER_VERSION");
        }
        if (!saveSetting(connection, "prefRufusCoreV")) {
            throw new PreferencesException("Unable to save CORE_VERSION");
        }
        if (!saveSetting(connection, "prefRufusCoreCommitV")) {
            throw new PreferencesException("Unable to save CORE_COMMIT_VERSION");
        }
        if (!saveSetting(connection, "prefRufusSerialNumber")) {
            throw new PreferencesException("Unable to save SERIAL_NUMBER");
        }
        if (!saveSetting(connection, "prefRufusTraveledDistance")) {
            throw new PreferencesException("Unable to save TRAVELED_DISTANCE");
        }
        if (!saveSetting(connection, "prefRufusActiveTime")) {
            throw new PreferencesException("Unable to save OPERATING_TIME_IN_H");
        }
        if (!saveSetting(connection, "prefRufusBattery")) {
            throw new PreferencesException("Unable to save MAX_BATTERY_CAPACITY_IN_AH");
        }
        if (!saveSetting(connection, "prefPrevServerSession")) {
            throw new PreferencesException("Unable to save PREVIOUS_SERVER_SESSION");
        }
        if (!saveSetting(connection, "prefPrevServerUrl")) {
            throw new PreferencesException("Unable to save PREVIOUS_SERVER_URL");
        }
        if (!saveSetting(connection, "prefAutoLoginUserEmail")) {
            throw new PreferencesException("Unable to save LAST_LOGIN_USERNAME");
        }
        // Update Shared Preference Version
        editor.putInt("prefSharedPrefsVersion", 1);
        // Let's commit and check for error here before moving on
        if (!commit()) {
            throw new PreferencesException("Commit failed");
        }
        if (recursive) {
            // save the user cached data
            UserLoginStore userLocalStore = new UserLoginStore(context);
            userLocalStore.write(connection.getUserLoginCache(), true);
        }
    }
}
