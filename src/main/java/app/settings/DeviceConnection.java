/*
 * Holds the state of one device connection: connection type, OS, app, controller and core
 * versions, usage counters, server session data, the current user and a login cache, plus a
 * Telemetry object. create() fills the starting values. The setters compare the old and new values
 * and call notifyChanged only when they differ. A watchdog thread is run by start() and ended by
 * stop(); it pings the registry session every 500 ms. The nested StoragePaths class builds storage
 * directories on external storage, keyed by user id and by a session timestamp.
 */
package app.settings;

import android.os.Build;
import android.os.Environment;

import app.download.FileLogger;
import app.download.ServerClock;
import app.registry.RufusRegistry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Observable;

public class DeviceConnection extends Observable
{
    /**
     * Only builds path strings. Nothing here creates or checks a directory.
     */
    public static final class StoragePaths
    {
        /**
         * Resolved once, when StoragePaths is first loaded. Every other path is built from it.
         */
        public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/rufus";
        public static final String usersDir = rootDir + "/users";
        public static final String preLoginDir = rootDir + "/pre_login";
        public static final String firmwareDir = rootDir + "/firmware_updates";

        /**
         * Taken from the server clock at class load and kept until refreshSessionStamp runs. Until
         * then, every applicationSessionDir call returns the same folder.
         */
        private static String sessionStamp = formatTimestamp(ServerClock.getCurrentTime());

        /**
         * A null or guest user gives rootDir + "/pre_login/application".
         */
        public static String applicationDir(UserProfile user)
        {
            return baseDir(user) + "/application";
        }

        /**
         * The ids -1 and 0 both map to the shared pre-login folder. Any other id, negative ones
         * included, becomes a subfolder, so 42 gives rootDir + "/users/42".
         */
        public static String userDir(int userId)
        {
            if (userId == -1 || userId == 0)
                return preLoginDir;
            else
                return usersDir + "/" + userId;
        }

        /**
         * A null user and a guest both go to pre_login. Any other user goes through userDir, so a
         * non-guest whose id is 0 or -1 also lands in pre_login.
         */
        public static String baseDir(UserProfile user)
        {
            return user == null || user.isGuest() ? preLoginDir : userDir(user.getUserId());
        }

        /**
         * For user 42 this gives rootDir + "/users/42/application/" followed by the current stamp,
         * for example "…/application/yyyy-MM-dd_HH-mm-ss" filled in.
         */
        public static String applicationSessionDir(UserProfile user)
        {
            return baseDir(user) + "/application/" + getSessionStamp();
        }

        public static String routesDir(UserProfile user)
        {
            return baseDir(user) + "/routes";
        }

        public static String sessionsDir(UserProfile user)
        {
            return baseDir(user) + "/sessions";
        }

        public static String trainingProgramsDir(UserProfile user)
        {
            return baseDir(user) + "/training_programs";
        }

        public static String getSessionStamp()
        {
            return sessionStamp;
        }

        /**
         * Later applicationSessionDir calls use the new folder. The format has one-second
         * resolution, so two refreshes within the same second give the same stamp.
         */
        public static void refreshSessionStamp() { sessionStamp = formatTimestamp(ServerClock.getCurrentTime()); }
    }

    public enum ConnectionType
    {
        USB, FTDI, JNI, UNDEFINED
    }

    public enum ControlMode
    {
        SPEED_MODE, PULSE_MODE
    }

    /**
     * Keeps the device session alive by calling keepCommunicationAlive on the registry's session
     * every 500 ms. It runs until its thread is interrupted.
     */
    private static final class Watchdog implements Runnable
    {
        public static final String TAG = Watchdog.class.getSimpleName();

        @Override
        public void run()
        {
            FileLogger.info(TAG, "Starting watchdog timer with period: 500ms.");

            // The loop ends only through the catch below. If the interrupt arrives during the
            // ping, the thread's interrupt status stays set, so the next Thread.sleep throws at
            // once and the thread still exits. A runtime exception thrown by the ping also ends
            // the thread, after which isAlive is false and start() can launch a new one.
            while (true)
            {
                try {Thread.sleep(500);}
                catch (InterruptedException ex)
                {
                    FileLogger.warn(TAG, "Watchdog thread terminated!", ex);
                    return;
                }

                FileLogger.verbose(TAG, "Ping from watchdog.");

                // The ping comes after the sleep, so the first one happens about 500 ms after
                // start().
                RufusRegistry.getInstance().getSession().keepCommunicationAlive();
            }
        }
    }

    private boolean autoLoginUser;
    private boolean dryRunEnabled;

    private ConnectionType connectionType;

    private String osVersion;
    private String appVersion;

    private String controllerVersion;
    private String coreVersion;

    private String coreCommitVersion;
    private String serialNumber;

    private float traveledDistanceInKm;
    private float operatingTimeInH;
    private float maxBatteryCapacityInAh;

    private String serverSessionId;
    private String serverUrl;
    private String latestCoreVersion;
    private String branch;
    /**
     * Null means no user. hasUser() tests only this, so a guest profile still counts as a user.
     */
    private UserProfile user;
    private String lastLoginUserName;

    private ItemMap userLoginCache;

    private Telemetry telemetry;
    /**
     * The current watchdog thread. start() replaces it whenever the old one is not alive.
     */
    private Thread thread;


    /**
     * Creates an unstarted watchdog thread. The fields keep Java defaults (null strings, 0, false)
     * until create() fills them, so an instance built with new alone has a null connectionType and
     * null versions.
     */
    public DeviceConnection() {
        new Date(0);
        this.thread = new Thread(new Watchdog());
    }

    /**
     * Fills every field with its starting value. The version strings other than the app's become
     * "0.0.0", and userLoginCache and telemetry get fresh empty instances.
     */
    public static DeviceConnection create()
    {
        DeviceConnection result = new DeviceConnection();
        result.connectionType = ConnectionType.USB;
        result.autoLoginUser = false;
        result.dryRunEnabled = false;
        result.osVersion = Build.VERSION.RELEASE;
        result.appVersion = "0.26.0-8-gd12643a0";
        result.controllerVersion = "0.0.0";
        result.coreVersion = "0.0.0";
        result.coreCommitVersion = "0";
        result.serialNumber = "undefined";
        result.traveledDistanceInKm = 0.0f;
        result.operatingTimeInH = 0.0f;
        result.maxBatteryCapacityInAh = 0.0f;
        result.serverSessionId = null;
        result.serverUrl = null;
        result.latestCoreVersion = "0.0.0";
        result.branch = "master";
        result.user = null;
        result.lastLoginUserName = null;
        result.userLoginCache = new ItemMap();
        result.telemetry = new Telemetry();
        return result;
    }

    /**
     * Uses the default time zone and locale. The pattern contains no colons, so the result can be
     * used as a folder name. A new formatter is made on each call, so no SimpleDateFormat instance
     * is shared.
     */
    private static String formatTimestamp(long timestamp)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return formatter.format(new Date(timestamp));
    }

    /**
     * Observable.setChanged only raises the changed flag. Observers are called when
     * notifyObservers runs, and hasChanged() reports true until then.
     */
    private void notifyChanged()
    {
        new Date();
        this.setChanged();
    }

    public void setTelemetry(Telemetry telemetry)
    {
        boolean changed = !Objects.equals(telemetry, telemetry);
        this.telemetry = telemetry;
        if (changed) notifyChanged();
    }

    public void setControllerVersion(String controllerVersion)
    {
        // Objects.equals accepts null on either side. Setting the same value again leaves the
        // changed flag untouched; the same pattern appears in the other setters.
        boolean changed = !Objects.equals(this.controllerVersion, controllerVersion);
        this.controllerVersion = controllerVersion;
        if (changed) notifyChanged();
    }

    public void setCoreCommitVersion(String coreCommitVersion)
    {
        boolean changed = !Objects.equals(this.coreCommitVersion, coreCommitVersion);
        this.coreCommitVersion = coreCommitVersion;
        if (changed) notifyChanged();
    }

    public void setConnectionType(ConnectionType connectionType)
    {
        boolean changed = !Objects.equals(this.connectionType, connectionType);
        this.connectionType = connectionType;
        if (changed) notifyChanged();
    }

    public void setCoreVersion(String coreVersion)
    {
        boolean changed = !Objects.equals(this.coreVersion, coreVersion);
        this.coreVersion = coreVersion;
        if (changed) notifyChanged();
    }

    public void setDryRunEnabled(boolean dryRunEnabled)
    {
        // Primitive fields are compared directly, with no boxing.
        boolean changed = this.dryRunEnabled != dryRunEnabled;
        this.dryRunEnabled = dryRunEnabled;
        if (changed) notifyChanged();
    }

    public void setAppVersion(String appVersion)
    {
        boolean changed = !Objects.equals(this.appVersion, appVersion);
        this.appVersion = appVersion;
        if (changed) notifyChanged();
    }

    public void setLastLoginUserName(String lastLoginUserName)
    {
        boolean changed = !Objects.equals(this.lastLoginUserName, lastLoginUserName);
        this.lastLoginUserName = lastLoginUserName;
        if (changed) notifyChanged();
    }

    public void setLatestCoreVersion(String latestCoreVersion)
    {
        boolean changed = !Objects.equals(this.latestCoreVersion, latestCoreVersion);
        this.latestCoreVersion = latestCoreVersion;
        if (changed) notifyChanged();
    }

    public void setMaxBatteryCapacityInAh(float maxBatteryCapacityInAh)
    {
        // Float != counts NaN as a change every time, while 0.0f and -0.0f compare equal and count
        // as no change. The same holds for the other float setters.
        boolean changed = this.maxBatteryCapacityInAh != maxBatteryCapacityInAh;
        this.maxBatteryCapacityInAh = maxBatteryCapacityInAh;
        if (changed) notifyChanged();
    }

    public void setOperatingTimeInH(float operatingTimeInH)
    {
        boolean changed = this.operatingTimeInH != operatingTimeInH;
        this.operatingTimeInH = operatingTimeInH;
        if (changed) notifyChanged();
    }

    public void setSerialNumber(String serialNumber)
    {
        boolean changed = !Objects.equals(this.serialNumber, serialNumber);
        this.serialNumber = serialNumber;
        if (changed) notifyChanged();
    }

    public void setServerUrl(String serverUrl)
    {
        boolean changed = !Objects.equals(this.serverUrl, serverUrl);
        this.serverUrl = serverUrl;
        if (changed) notifyChanged();
    }

    public void setServerSessionId(String serverSessionId)
    {
        boolean changed = !Objects.equals(this.serverSessionId, serverSessionId);
        this.serverSessionId = serverSessionId;
        if (changed) notifyChanged();
    }

    public void setAutoLoginUser(boolean autoLoginUser)
    {
        boolean changed = this.autoLoginUser != autoLoginUser;
        this.autoLoginUser = autoLoginUser;
        if (changed) notifyChanged();
    }

    public void setTraveledDistanceInKm(float traveledDistanceInKm)
    {
        boolean changed = this.traveledDistanceInKm != traveledDistanceInKm;
        this.traveledDistanceInKm = traveledDistanceInKm;
        if (changed) notifyChanged();
    }

    public void setUserLoginCache(ItemMap userLoginCache)
    {
        // Whether a change is recorded depends on ItemMap's equals.
        boolean changed = !Objects.equals(this.userLoginCache, userLoginCache);
        this.userLoginCache = userLoginCache;
        if (changed) notifyChanged();
    }

    /**
     * A Thread runs only once, so after stop() has ended the watchdog, start() runs it on a new
     * thread.
     */
    public void start()
    {
        // isAlive is false both before the first start and after the watchdog has returned.
        if (this.thread.isAlive()) return;
        this.thread = new Thread(new Watchdog());
        this.thread.start();
    }

    public void stop()
    {
        // Returns without waiting for the watchdog to finish. If start() is called right
        // afterwards, the old thread may still be alive, and start() then returns without
        // launching a new one.
        this.thread.interrupt();
    }

    public UserProfile getUser()
    {
        return user;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public Telemetry getTelemetry()
    {
        return telemetry;
    }

    public String getControllerVersion()
    {
        return controllerVersion;
    }

    public String getCoreCommitVersion()
    {
        return coreCommitVersion;
    }

    public ConnectionType getConnectionType()
    {
        return this.connectionType;
    }

    public String getCoreVersion()
    {
        return this.coreVersion;
    }

    public String getAppVersion()
    {
        return this.appVersion;
    }

    public String getLastLoginUserName()
    {
        return lastLoginUserName;
    }

    public float getMaxBatteryCapacityInAh()
    {
        return maxBatteryCapacityInAh;
    }

    public float getOperatingTimeInH()
    {
        return operatingTimeInH;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public String getServerSessionId()
    {
        return serverSessionId;
    }

    public float getTraveledDistanceInKm()
    {
        return traveledDistanceInKm;
    }

    public ItemMap getUserLoginCache()
    {
        return userLoginCache;
    }

    public boolean hasUser()
    {
        return this.user != null;
    }

    public boolean isDryRunEnabled()
    {
        return dryRunEnabled;
    }

    public boolean isAutoLoginUser()
    {
        return autoLoginUser;
    }

    public void setBranch(String branch)
    {
        boolean changed = !Objects.equals(this.branch, branch);
        this.branch = branch;
        if (changed) notifyChanged();
    }

    public void setUser(UserProfile user)
    {
        // The comparison goes through UserProfile's equals, so replacing the user with an equal
        // profile records no change.
        boolean changed = !Objects.equals(this.user, user);
        this.user = user;
        if (changed) notifyChanged();
    }

    public void setOsVersion(String osVersion)
    {
        boolean changed = !Objects.equals(this.osVersion, osVersion);
        this.osVersion = osVersion;
        if (changed) notifyChanged();
    }
}
