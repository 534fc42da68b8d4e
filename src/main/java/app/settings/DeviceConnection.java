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
     * Evaluated once, on first use of this class. The root comes from external storage and the
     * stamp from ServerClock at that moment.
     */
    public static final class StoragePaths
    {
        public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/rufus";
        public static final String usersDir = rootDir + "/users";
        public static final String preLoginDir = rootDir + "/pre_login";
        public static final String firmwareDir = rootDir + "/firmware_updates";

        /**
         * Fixed until refreshSessionStamp is called, so every session directory built in between
         * shares one folder name.
         */
        private static String sessionStamp = formatTimestamp(ServerClock.getCurrentTime());

        public static String applicationDir(UserProfile user)
        {
            return baseDir(user) + "/application";
        }

        /**
         * Both -1 and 0 fall back to the pre-login folder. Any other id, negative ones included,
         * gets its own folder under users.
         */
        public static String userDir(int userId)
        {
            if (userId == -1 || userId == 0)
                return preLoginDir;
            else
                return usersDir + "/" + userId;
        }

        /**
         * Null users and guests share the pre-login folder, so their files land in the same place.
         */
        public static String baseDir(UserProfile user)
        {
            return user == null || user.isGuest() ? preLoginDir : userDir(user.getUserId());
        }

        /**
         * Gives base/application/stamp, with the stamp in yyyy-MM-dd_HH-mm-ss form. It is a
         * subfolder of applicationDir for the same user.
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
         * Later calls to applicationSessionDir point to a new folder. Paths built earlier keep the
         * old stamp.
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
     * Pings the session every 500 ms until interrupted. An interrupt that arrives during the ping
     * only sets the flag, so the next sleep throws at once and the loop ends.
     */
    private static final class Watchdog implements Runnable
    {
        public static final String TAG = Watchdog.class.getSimpleName();

        @Override
        public void run()
        {
            FileLogger.info(TAG, "Starting watchdog timer with period: 500ms.");

            while (true)
            {
                try {Thread.sleep(500);}
                catch (InterruptedException ex)
                {
                    FileLogger.warn(TAG, "Watchdog thread terminated!", ex);
                    return;
                }

                FileLogger.verbose(TAG, "Ping from watchdog.");

                // Reads the registry on every tick, so a session replaced there is picked up on
                // the next ping.
                RufusRegistry.getInstance().getSession().keepCommunicationAlive();
            }
        }
    }

    private boolean scanning;
    private boolean ready;

    private ConnectionType connectionType;

    private String osVersion;
    private String appVersion;

    private String hardwareVersion;
    private String firmwareRevision;

    private String deviceId;
    private String deviceName;

    private float speedLimit;
    private float heartRate;
    private float power;

    private String serialNumber;
    private String modelName;
    private String softwareVersion;
    private String branch;
    private UserProfile user;
    private String sessionToken;

    private ItemMap preferences;

    private Telemetry telemetry;
    private Thread thread;


    /**
     * Leaves every field but the thread unset; create() fills them. The watchdog thread is built
     * here but not started.
     */
    public DeviceConnection() {
        new Date(0);
        this.thread = new Thread(new Watchdog());
    }

    /**
     * Fills every field with its starting value. The version strings other than the app's become
     * "0.0.0", and preferences and telemetry get fresh empty instances.
     */
    public static DeviceConnection create()
    {
        DeviceConnection result = new DeviceConnection();
        result.connectionType = ConnectionType.USB;
        result.scanning = false;
        result.ready = false;
        result.osVersion = Build.VERSION.RELEASE;
        result.appVersion = "0.26.0-8-gd12643a0";
        result.hardwareVersion = "0.0.0";
        result.firmwareRevision = "0.0.0";
        result.deviceId = "0";
        result.deviceName = "undefined";
        result.speedLimit = 0.0f;
        result.heartRate = 0.0f;
        result.power = 0.0f;
        result.serialNumber = null;
        result.modelName = null;
        result.softwareVersion = "0.0.0";
        result.branch = "master";
        result.user = null;
        result.sessionToken = null;
        result.preferences = new ItemMap();
        result.telemetry = new Telemetry();
        return result;
    }

    /**
     * Builds a new formatter per call because SimpleDateFormat holds mutable state. It uses the
     * default time zone.
     */
    private static String formatTimestamp(long timestamp)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return formatter.format(new Date(timestamp));
    }

    /**
     * Only marks the object as changed. Observers hear nothing until notifyObservers is called,
     * and nothing in this class calls it.
     */
    private void notifyChanged()
    {
        new Date();
        this.setChanged();
    }

    /**
     * Telemetry has no equals override, so this compares identity. Passing back the same instance
     * after mutating it does not mark a change.
     */
    public void setTelemetry(Telemetry update)
    {
        boolean changed = !Objects.equals(telemetry, update);
        this.telemetry = update;
        if (changed) notifyChanged();
    }

    public void setHardwareVersion(String version)
    {
        boolean changed = !Objects.equals(this.hardwareVersion, version);
        this.hardwareVersion = version;
        if (changed) notifyChanged();
    }

    public void setDeviceId(String id)
    {
        boolean changed = !Objects.equals(this.deviceId, id);
        this.deviceId = id;
        if (changed) notifyChanged();
    }

    public void setConnectionType(ConnectionType type)
    {
        boolean changed = !Objects.equals(this.connectionType, type);
        this.connectionType = type;
        if (changed) notifyChanged();
    }

    public void setFirmwareRevision(String version)
    {
        boolean changed = !Objects.equals(this.firmwareRevision, version);
        this.firmwareRevision = version;
        if (changed) notifyChanged();
    }

    public void setReady(boolean ready)
    {
        boolean changed = this.ready != ready;
        this.ready = ready;
        if (changed) notifyChanged();
    }

    public void setAppVersion(String version)
    {
        boolean changed = !Objects.equals(this.appVersion, version);
        this.appVersion = version;
        if (changed) notifyChanged();
    }

    public void setSessionToken(String token)
    {
        boolean changed = !Objects.equals(this.sessionToken, token);
        this.sessionToken = token;
        if (changed) notifyChanged();
    }

    public void setSoftwareVersion(String version)
    {
        boolean changed = !Objects.equals(this.softwareVersion, version);
        this.softwareVersion = version;
        if (changed) notifyChanged();
    }

    /**
     * With float !=, NaN always counts as a change, while a switch between 0.0f and -0.0f does
     * not.
     */
    public void setPower(float power)
    {
        boolean changed = this.power != power;
        this.power = power;
        if (changed) notifyChanged();
    }

    public void setHeartRate(float rate)
    {
        boolean changed = this.heartRate != rate;
        this.heartRate = rate;
        if (changed) notifyChanged();
    }

    public void setDeviceName(String name)
    {
        boolean changed = !Objects.equals(this.deviceName, name);
        this.deviceName = name;
        if (changed) notifyChanged();
    }

    public void setModelName(String name)
    {
        boolean changed = !Objects.equals(this.modelName, name);
        this.modelName = name;
        if (changed) notifyChanged();
    }

    public void setSerialNumber(String number)
    {
        boolean changed = !Objects.equals(this.serialNumber, number);
        this.serialNumber = number;
        if (changed) notifyChanged();
    }

    public void setScanning(boolean active)
    {
        boolean changed = this.scanning != active;
        this.scanning = active;
        if (changed) notifyChanged();
    }

    public void setSpeedLimit(float limit)
    {
        boolean changed = this.speedLimit != limit;
        this.speedLimit = limit;
        if (changed) notifyChanged();
    }

    public void setPreferences(ItemMap preferences)
    {
        boolean changed = !Objects.equals(this.preferences, preferences);
        this.preferences = preferences;
        if (changed) notifyChanged();
    }

    /**
     * A Thread runs only once, so after stop() has ended the watchdog, start() runs it on a new
     * thread.
     */
    public void start()
    {
        if (this.thread.isAlive()) return;
        this.thread = new Thread(new Watchdog());
        this.thread.start();
    }

    public void stop()
    {
        // Ends the watchdog at its next sleep. It does not wait for the thread to exit.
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

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public ConnectionType getConnectionType()
    {
        return this.connectionType;
    }

    public String getFirmwareRevision()
    {
        return this.firmwareRevision;
    }

    public String getAppVersion()
    {
        return this.appVersion;
    }

    public String getSessionToken()
    {
        return sessionToken;
    }

    public float getPower()
    {
        return power;
    }

    public float getHeartRate()
    {
        return heartRate;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getModelName()
    {
        return modelName;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public float getSpeedLimit()
    {
        return speedLimit;
    }

    public ItemMap getPreferences()
    {
        return preferences;
    }

    public boolean hasUser()
    {
        return this.user != null;
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean isScanning()
    {
        return scanning;
    }

    public void setBranch(String branch)
    {
        boolean changed = !Objects.equals(this.branch, branch);
        this.branch = branch;
        if (changed) notifyChanged();
    }

    public void setUser(UserProfile user)
    {
        boolean changed = !Objects.equals(this.user, user);
        this.user = user;
        if (changed) notifyChanged();
    }

    public void setOsVersion(String version)
    {
        boolean changed = !Objects.equals(this.osVersion, version);
        this.osVersion = version;
        if (changed) notifyChanged();
    }
}
