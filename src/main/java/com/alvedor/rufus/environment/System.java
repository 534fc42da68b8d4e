/*
 * Gathers fixed settings in nested holder classes (feature flags, storage paths, file extensions,
 * server endpoints and control constants) next to per-instance state: version strings, counters,
 * server session data, the active user, a login cache and an AutoPilot. createWithDefaults builds
 * a populated instance. Each setter compares the old and new value and, only on a difference,
 * stamps lastModified and calls setChanged. No method here calls notifyObservers, so observers
 * hear of a change only once a caller does so. A keep-alive thread is started and stopped
 * explicitly and pings the registry's handle every half second until it is interrupted.
 */
package com.alvedor.rufus.environment;

import android.os.Build;
import android.os.Environment;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Observable;

/**
 * Represents the whole treadmill/system and holds all the essential data structures as a member.
 * Setters mark the object as changed for its observers when a value actually changes.
 */
public class System extends Observable {

    /**
     * Sleep time between two keep-alive pings, so at most two pings happen per second.
     */
    public static final int HEART_BEAT_PERIOD_IN_MS = 500;

    public enum ControlMode {SPEED_MODE, PULSE_MODE}

    public enum CoreConnectionType {USB, FTDI, JNI, UNDEFINED}

    private String androidVersion;
    private String controllerVersion;
    private String coreVersion;
    private String coreCommitVersion;
    private String guiVersion;
    private String serialNumber;
    private float operatingTimeInH;
    private float traveledDistanceInKm;
    private float maxBatteryCapacityInAh;
    private boolean isDryRunEnabled;
    private String serverSessionId;
    private String serverCallBackURL;
    private String latestCoreVersion;
    private String activeBranch;
    private CoreConnectionType coreConnectionType;
    private boolean shouldAutoLoginUser;
    private String lastLoginUserName;
    private User activeUser;
    private UserLoginCache userLoginCache;
    private AutoPilot autoPilot;
    /**
     * Starts at the epoch, so the first real change stamps a later time.
     */
    private Date lastModified = new Date(0);
    /**
     * A Java thread can be started only once, so stopping swaps in a fresh, unstarted Thread.
     */
    private Thread communicationKeepAliveThread = new Thread(new HeartBeatThread());

    /**
     * Sleeps before each ping, so the first ping comes about 500 ms after start. An interrupt
     * during the sleep ends the loop through InterruptedException. An interrupt that arrives while
     * keepCommunicationAlive runs takes effect at the next sleep, because sleep throws at once
     * when the interrupt flag is already set. Only InterruptedException is caught, so any other
     * exception from the ping ends the thread.
     */
    private static class HeartBeatThread implements Runnable {
        public static final String TAG = HeartBeatThread.class.getSimpleName();

        @Override
        public void run() {
            Log.i(TAG, "Starting watchdog timer with period: " + HEART_BEAT_PERIOD_IN_MS + "ms.");
            try {
                while (true) {
                    Thread.sleep(HEART_BEAT_PERIOD_IN_MS);
                    Log.v(TAG, "Ping from watchdog.");
                    RufusRegistry.getInstance().getRufusHandle().keepCommunicationAlive();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Watchdog thread terminated!", e);
            }
        }
    }

    /**
     * static final primitives are compile-time constants that get inlined into the classes using
     * them, so changing one needs those classes rebuilt as well.
     */
    public static final class Flags {
        public static final boolean ENABLE_GPS_ROUTE = false;
        public static final boolean ENABLE_POSE = true;
        public static final boolean ENABLE_MSG_LENGHTH_HEADER_FEATURE = true;

        private Flags() {

        } // not instantiable
    }

    public static final class SystemPaths {

        /**
         * Computed once when the class is initialised, from the external storage directory
         * reported at that moment.
         */
        public static final String SYSTEM_BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/rufus";
        public static final String USER_BASE_PATH = SYSTEM_BASE_PATH + "/users";
        public static final String USER_PRE_LOGIN_BASE_PATH = SYSTEM_BASE_PATH + "/pre_login";
        public static final String FIRMWARE_UPDATE_BASE_PATH = SYSTEM_BASE_PATH + "/firmware_updates";
        public static final String USER_TRAINING_PROGRAMS_DIR = "training_programs";
        public static final String USER_APPLICATION_LOGS_DIR = "application";
        public static final String USER_PLANS_DIR = "plans";
        public static final String USER_SESSIONS_DIR = "sessions";
        public static final String USER_ROUTES_DIR = "routes";
        /**
         * The stamp is taken when SystemPaths is first initialised, not by an explicit call;
         * resetAppStartStampedDir replaces it, and two resets within the same second produce the
         * same name.
         */
        private static String APPSTART_STAMPED_DIR = getStampedFolderName(Clock.now());

        public static void resetAppStartStampedDir() {
            APPSTART_STAMPED_DIR = getStampedFolderName(Clock.now());
        }

        public static String getAppStartStampedDir() {
            return APPSTART_STAMPED_DIR;
        }

        private SystemPaths() {} // not instantiable

        public static String getUserBasePath(User user) {
            // A null or guest user goes straight to the pre-login path; any other user is passed
            // on to the int overload by id.
            return (user == null || user.isGuestUser()) ? USER_PRE_LOGIN_BASE_PATH : getUserBasePath(user.getUserId());
        }

        // ids -1 and 0 fall back to the pre-login path
        public static String getUserBasePath(int userId) {
            // For example, userId 7 yields SYSTEM_BASE_PATH + "/users/7".
            return (userId == -1 || userId == 0) ? USER_PRE_LOGIN_BASE_PATH : (USER_BASE_PATH + "/" + userId);
        }

        public static String getUserTrainingProgramsPath(User user) {
            return getUserBasePath(user) + "/" + USER_TRAINING_PROGRAMS_DIR;
        }

        public static String getUserApplicationLogsPath(User user) {
            return getUserBasePath(user) + "/" + USER_APPLICATION_LOGS_DIR;
        }

        public static String getUserLogDir(User user) {
            // For example, user 7 gets .../users/7/application/ followed by the current stamp, so
            // each reset of the stamp starts a new log folder.
            return getUserApplicationLogsPath(user) + "/" + getAppStartStampedDir();
        }

        public static String getUserPlansPath(User user) {
            return getUserBasePath(user) + "/" + USER_PLANS_DIR;
        }

        public static String getUserSessionsPath(User user) {
            return getUserBasePath(user) + "/" + USER_SESSIONS_DIR;
        }

        public static String getUserRoutesPath(User user) {
            return getUserBasePath(user) + "/" + USER_ROUTES_DIR;
        }
    }

    public static final class FileExtensions {
        private FileExtensions() {} // not instantiable

        /**
         * Stored without a leading dot, so callers add the separator themselves.
         */
        public static final String TRAINING_PROGRAM_FILE_EXTENSION = "rte";
        public static final String FIRMWARE_UPDATE_FILE_EXTENSION = "rup";
    }

    public static final class Server {

        /**
         * 30000 ms is 30 seconds.
         */
        public static final int CONNECTION_TIMEOUT_IN_MS = 30000;

        public static final String SERVER_BASE_URL = "https://www.treadmill-service.example/";
        public static final String USER_REGISTRATION_URL = SERVER_BASE_URL;
        /**
         * The base already ends with a slash, so plain concatenation gives a single separator.
         */
        public static final String API_BASE_URL = SERVER_BASE_URL + "rufusserver/";

        private Server() {} // not instantiable
    }

    public static final class Constants {
        private Constants() {}

        /**
         * Step sizes used for each change, listed apart from the defaults below.
         */
        public static final float PULSE_CHANGE_DELTA_IN_BPM = 1.0f;
        public static final float SPEED_CHANGE_DELTA_IN_KMH = 0.1f;
        public static final float HEADING_CHANGE_DELTA_IN_DEG = 0.1f;
        public static final float PACE_CHANGE_DELTA_IN_MIN_PER_KM = 0.1f;
        public static final float PULSE_DEFAULT_SETPOINT_IN_BPM = 125.0f;
        public static final float SPEED_DEFAULT_SETPOINT_IN_KMH = 1.0f;
        public static final float HEADING_DEFAULT_SETPOINT_IN_DEG = 0.0f;
        public static final float PACE_DEFAULT_SETPOINT_IN_MIN_PER_KM = 6.0f;

        public static final int LONG_CLICK_REPETITION_DELAY_IN_MS = 50;

        /**
         * Names android.util.Log in full because the plain name Log in this file is the project's
         * own imported logger.
         */
        public static final int LOGCAT_TO_FILE_MIN_LOGLEVEL = android.util.Log.INFO;

    }

    private static String getStampedFolderName(long timestamp) {
        // Formats in the default time zone and locale down to whole seconds. A new formatter on
        // every call means no SimpleDateFormat is shared between threads, since that class is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(timestamp));
    }

    /**
     * Writes the fields directly instead of using the setters, so the new object is not marked
     * changed and lastModified stays at the epoch.
     */
    public static System createWithDefaults() {
        System system = new System();
        system.coreConnectionType = CoreConnectionType.USB;
        system.shouldAutoLoginUser = false;
        system.isDryRunEnabled = false;
        system.androidVersion = Build.VERSION.RELEASE;
        system.guiVersion = "0.24.21-3-gdf18291e";
        system.controllerVersion = "0.0.0";
        system.coreVersion = "0.0.0";
        system.coreCommitVersion = "0";
        system.serialNumber = "undefined";
        system.traveledDistanceInKm = 0;
        system.operatingTimeInH = 0;
        system.maxBatteryCapacityInAh = 0;
        system.serverSessionId = null;
        system.serverCallBackURL = null;
        system.latestCoreVersion = "0.0.0";
        system.activeBranch = "master";
        system.activeUser = null;
        system.lastLoginUserName = null;
        system.userLoginCache = new UserLoginCache();
        system.autoPilot = new AutoPilot();
        return system;
    }

    private void memberChanged() {
        // Uses the wall clock through new Date() rather than Clock.now().
        this.lastModified = new Date();
        setChanged();
    }

    public void startCommunicationKeepAliveThread() {
        // Guards only against a second start while the thread runs.
        if (!communicationKeepAliveThread.isAlive()) {
            // Calling start on a thread that has already run and ended throws
            // IllegalThreadStateException, so a restart after the thread has ended needs
            // stopCommunicationKeepAliveThread first to swap in an unstarted one.
            communicationKeepAliveThread.start();
        }
    }

    public void stopCommunicationKeepAliveThread() {
        // Only asks the thread to end and does not wait for it. A fresh thread is kept ready for
        // the next start.
        communicationKeepAliveThread.interrupt();
        communicationKeepAliveThread = new Thread(new HeartBeatThread());
    }

    public CoreConnectionType getCoreConnectionType() {
        return coreConnectionType;
    }

    public void setCoreConnectionType(CoreConnectionType coreConnectionType) {
        // Objects.equals handles a null on either side, so setting null over a value counts as a
        // change.
        boolean hasChanged = !Objects.equals(this.coreConnectionType, coreConnectionType);
        this.coreConnectionType = coreConnectionType;
        if (hasChanged) memberChanged();
    }

    public boolean isShouldAutoLoginUser() {
        return shouldAutoLoginUser;
    }

    public void setShouldAutoLoginUser(boolean shouldAutoLoginUser) {
        boolean hasChanged = this.shouldAutoLoginUser != shouldAutoLoginUser;
        this.shouldAutoLoginUser = shouldAutoLoginUser;
        if (hasChanged) memberChanged();
    }

    public boolean isDryRunEnabled() {
        return isDryRunEnabled;
    }

    public void setDryRunEnabled(boolean dryRunEnabled) {
        boolean hasChanged = this.isDryRunEnabled != dryRunEnabled;
        this.isDryRunEnabled = dryRunEnabled;
        if (hasChanged) memberChanged();
    }

    public String getGuiVersion() {
        return guiVersion;
    }

    public void setGuiVersion(String guiVersion) {
        boolean hasChanged = !Objects.equals(this.guiVersion, guiVersion);
        this.guiVersion = guiVersion;
        if (hasChanged) memberChanged();
    }

    public String getControllerVersion() {
        return controllerVersion;
    }

    public void setControllerVersion(String controllerVersion) {
        boolean hasChanged = !Objects.equals(this.controllerVersion, controllerVersion);
        this.controllerVersion = controllerVersion;
        if (hasChanged) memberChanged();
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        boolean hasChanged = !Objects.equals(this.coreVersion, coreVersion);
        this.coreVersion = coreVersion;
        if (hasChanged) memberChanged();
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        boolean hasChanged = !Objects.equals(this.androidVersion, androidVersion);
        this.androidVersion = androidVersion;
        if (hasChanged) memberChanged();
    }

    public String getCoreCommitVersion() {
        return coreCommitVersion;
    }

    public void setCoreCommitVersion(String coreCommitVersion) {
        boolean hasChanged = !Objects.equals(this.coreCommitVersion, coreCommitVersion);
        this.coreCommitVersion = coreCommitVersion;
        if (hasChanged) memberChanged();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        boolean hasChanged = !Objects.equals(this.serialNumber, serialNumber);
        this.serialNumber = serialNumber;
        if (hasChanged) memberChanged();
    }

    public float getTraveledDistanceInKm() {
        return traveledDistanceInKm;
    }

    public void setTraveledDistanceInKm(float traveledDistanceInKm) {
        // Compares float values exactly; NaN is never equal to itself, so storing NaN again marks
        // a change every time.
        boolean hasChanged = this.traveledDistanceInKm != traveledDistanceInKm;
        this.traveledDistanceInKm = traveledDistanceInKm;
        if (hasChanged) memberChanged();
    }

    public float getOperatingTimeInH() {
        return operatingTimeInH;
    }

    public void setOperatingTimeInH(float operatingTimeInH) {
        boolean hasChanged = this.operatingTimeInH != operatingTimeInH;
        this.operatingTimeInH = operatingTimeInH;
        if (hasChanged) memberChanged();
    }

    public float getMaxBatteryCapacityInAh() {
        return maxBatteryCapacityInAh;
    }

    public void setMaxBatteryCapacityInAh(float maxBatteryCapacityInAh) {
        boolean hasChanged = this.maxBatteryCapacityInAh != maxBatteryCapacityInAh;
        this.maxBatteryCapacityInAh = maxBatteryCapacityInAh;
        if (hasChanged) memberChanged();
    }

    public String getServerSessionId() {
        return serverSessionId;
    }

    public void setServerSessionId(String serverSessionId) {
        boolean hasChanged = !Objects.equals(this.serverSessionId, serverSessionId);
        this.serverSessionId = serverSessionId;
        if (hasChanged) memberChanged();
    }

    public String getServerCallBackURL() {
        return serverCallBackURL;
    }

    public void setServerCallBackURL(String serverCallBackURL) {
        boolean hasChanged = !Objects.equals(this.serverCallBackURL, serverCallBackURL);
        this.serverCallBackURL = serverCallBackURL;
        if (hasChanged) memberChanged();
    }

    public String getLatestCoreVersion() {
        return latestCoreVersion;
    }

    public void setLatestCoreVersion(String latestCoreVersion) {
        boolean hasChanged = !Objects.equals(this.latestCoreVersion, latestCoreVersion);
        this.latestCoreVersion = latestCoreVersion;
        if (hasChanged) memberChanged();
    }

    public String getActiveBranch() {
        return activeBranch;
    }

    public void setActiveBranch(String activeBranch) {
        boolean hasChanged = !Objects.equals(this.activeBranch, activeBranch);
        this.activeBranch = activeBranch;
        if (hasChanged) memberChanged();
    }

    public User getActiveUser() {
        return activeUser;
    }

    public void setActiveUser(User activeUser) {
        // The comparison relies on User's equals, so a user that compares equal but is a different
        // object is stored without marking a change.
        boolean hasChanged = !Objects.equals(this.activeUser, activeUser);
        this.activeUser = activeUser;
        if (hasChanged) memberChanged();
    }

    /**
     * Checks only for null, so a guest user also counts as active.
     */
    public boolean hasActiveUser() {
        return (this.activeUser != null);
    }

    public String getLastLoginUserName() {
        return lastLoginUserName;
    }

    public void setLastLoginUserName(String savedLoginUserName) {
        boolean hasChanged = !Objects.equals(this.lastLoginUserName, savedLoginUserName);
        this.lastLoginUserName = savedLoginUserName;
        if (hasChanged) memberChanged();
    }

    public UserLoginCache getUserLoginCache() {
        return userLoginCache;
    }

    public void setUserLoginCache(UserLoginCache userLoginCache) {
        // Whether a change is marked depends on UserLoginCache's equals.
        boolean hasChanged = !Objects.equals(this.userLoginCache, userLoginCache);
        this.userLoginCache = userLoginCache;
        if (hasChanged) memberChanged();
    }

    public AutoPilot getAutoPilot() {
        return autoPilot;
    }

    public void setAutoPilot(AutoPilot autoPilot) {
        // AutoPilot does not override equals, so only a different object counts as a change;
        // updates made through the AutoPilot's own setters never mark this object changed.
        boolean hasChanged = !Objects.equals(this.autoPilot, autoPilot);
        this.autoPilot = autoPilot;
        if (hasChanged) memberChanged();
    }
    /**
     * @return the path to the user's base dir, e.g. .../rufus/users/1
     * Uses USER_PRE_LOGIN_BASE_PATH if there is no active user or the user is guest
     */
    public String getActiveUserBasePath() {
        return SystemPaths.getUserBasePath(this.activeUser);
    }

    public Date getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(Date date) {
        // Overwrites the stamp directly, without calling setChanged.
        this.lastModified = date;
    }

}
