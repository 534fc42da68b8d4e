/*
 * Keeps the app's configuration as mutable static fields: fixed constants such as tab indexes,
 * preference keys, server URLs and storage paths, plus settings, profile and device values filled
 * from Android SharedPreferences. Values come in through updateUserPreferences(SharedPreferences),
 * initSettingsConfigurationParameters, initAboutParameters, loadLoginDetails and
 * updateParameterFromPreference, and go back out through the no-argument updateUserPreferences,
 * loadUserPreferences, saveLoginDetails and the setAboutParameter writers. Two stores are used:
 * the app-wide default preferences and a per-user file chosen by the current userId, so userId
 * must be set before any per-user load or save. Registered observers are called synchronously
 * after each group of fields changes. Small helpers format durations and pace, convert between
 * speed and pace, and build timestamped folder names.
 */
package com.alvedor.rufus.environment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import com.alvedor.rufus.R;
import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.gui.tab.RunFragment;
import com.alvedor.rufus.rufusdriver.api.RufusRegistry;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import com.alvedor.rufus.server.jsonutilobject.TrainingRun;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// todo Remove this static mess from configuration.
// The parameters are dynamic and the feature flags are mixed with gui parameters. They should be removed
// and/or extracted to various modules. It is possible for example to separate the settings in the GUI from the "feature flags for developers".
// Per user information could also be separated from the rest.
public class ConfigurationParameters {

    /**
     * Simple class name, used as the log tag for every message this class writes.
     */
    public static final String TAG = ConfigurationParameters.class.getSimpleName();

    /********************************ANDROID CONST******************************************/

    public static final int SERVER_CONNECTION_TIMEOUT = 30000; //30 seconds

    /**
     * Fixed tab positions for the training screen; the mutable trainingActivity_*TabNumber fields
     * further down repeat the same values.
     */
    public static final int DASHBOARD_TAB_NUMBER = 0;
    public static final int PLOTS_TAB_NUMBER = 1;
    public static final int STATISTICS_TAB_NUMBER = 2;
    public static final int GPS_TAB_NUMBER = 3;
    public static final int AUTOPILOT_TAB_NUMBER = 4;
    public static final int NUMBER_OF_TABS_TRAINING_ACTIVITY = 4;
    public static final int NUM_TABS_HOME_SCREEN = 8;
    public static final int LONG_CLICK_REPETITION_DELAY = 50;

    //User Preferences Settings
    public static final String REMOTE_CONTROL_RESPOSE_TIME = "prefRemoteControllResponseTime";
    /**
     * Preference key names; MODE, PLOT_DISTANCE_RANGE and MIN_SPEED_CONSTRAINT equal the literal
     * keys that the settings methods below read and write.
     */
    public static final String HEARTRATE_CONTROL_MODE = "prefHeartRateControlMode";
    public static final String PLOT_DISTANCE_RANGE = "prefPlotDistanceRange";
    public static final String MODE = "prefMode";
    public static final String MIN_SPEED_CONSTRAINT = "prefMinSpeedConstraint";
    public static final String MEASUREMENTSANDWEIGHT = "prefMeasurementsAndWeights";


    /********************************SERVER********************************/

    public static final String ALVEDOR_SERVER_URL = "https://www.treadmill-service.example/rufusserver/";
    public static final String ALVEDOR_SERVER_USER_REGISTRATION_URL="https://www.treadmill-service.example/";

    public static final String FIRMWARE_UPDATE_BASE_URL = "https://www.treadmill-service.example/rufusserver/action4.php";
    public static final String FIRMWARE_QUERY_BRANCHES_URL = "https://www.treadmill-service.example/rufusserver/action4.php?action=getUpdateBranches&session=foo";
    /**
     * Ends with an open branch parameter, so a branch name such as firmwareUpdateBranch must be
     * appended to complete the query.
     */
    public static final String FIRMWARE_QUERY_UPDATES_BASE_URL = "https://www.treadmill-service.example/rufusserver/action4.php?action=getUpdates&session=foo&params[branch]=";

    /********************************SYSTEM FILE SYSTEM PARAMETERS********************************/
    public static final int BAD_USER_ID = -1;
    /**
     * setUserFolder treats any id of zero or below, both this guest id and BAD_USER_ID, as "no
     * user" and falls back to the pre_login folders.
     */
    public static final int GEST_USER_ID = 0;

    /**
     * Subfolder names appended to USERS_ROOT_FOLDER/<userId> by setUserFolder; they carry their
     * own leading slash, so they are concatenated without a separator.
     */
    public static final String USER_PLANS_FOLDER = "/plans";
    public static final String USER_SESSIONS_FOLDER = "/sessions";
    public static final String USER_APPLICATION_LOGS_FOLDER = "/application";
    /**
     * File extensions are stored without the leading dot.
     */
    public static final String TRAINING_PROGRAM_FILE_EXTENSION = "rte";
    public static final String FIRMWARE_UPDATE_FILE_EXTENSION = "rup";
    /**
     * Resolved once, when the class loads, from the external storage directory; every path
     * constant and default folder below is built from it.
     */
    public static final String SYSTEM_HOME_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath();

    public static final String USERS_ROOT_FOLDER = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/users";
    public static final String FIRMWARE_UPDATE_ROOT_FOLDER = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/firmware_updates";
    public static final String DEFAULT_PERFORMANCE_DATA_DIRECTORY = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/debug";
    public static final String DEFAULT_TRAINING_PROGRAMS_DIRECTORY = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/training_programs";
    /**
     * This default and DEFAULT_PERFORMANCE_DATA_DIRECTORY both resolve to pre_login/debug, while
     * applicationLogsDirectory starts at pre_login/application, so the log folder moves once
     * setUserFolder runs with a non-positive id.
     */
    public static final String DEFAULT_USER_APPLICATION_LOGS_FOLDER = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/debug";

    /**
     * Computed at class load in the yyyy-MM-dd_HH-mm-ss pattern; resetAppStartStampedFolderName
     * recomputes it from the current clock.
     */
    public static String appStartStampedFolderName = getStampedFolderName(Clock.now());

    /********************************USER RUNTIME DATA********************************/

    public static String userName = "unknown";
    /**
     * Selects the per-user preferences file through getSharedPreferencesForUser, so with the guest
     * default every per-user read and write goes to "user0".
     */
    public static int userId = GEST_USER_ID;

    public static boolean isUserLoggedIn = false;
    public static boolean autoLoginUser = false;

    /**
     * Filled by loadLoginDetails and persisted by saveLoginDetails; these two fields are all that
     * the login-details pair moves.
     */
    public static String serverSession = "";
    public static String serverCallbackURL = "";

    /**
     * restHeartBeat is overwritten from prefUserRestHeartBeat when the settings store is loaded;
     * nothing in this class changes userAge.
     */
    public static int restHeartBeat = 80;
    public static int userAge = 30;


    /*******************************SETTINGS CONFIGURATIONS**********************************/

    public static BioSensorService.ConnectionType connectionType = null;
    /**
     * Only the exact strings "USB" and "FTDI" change this; any other value leaves UNDEFINED or the
     * previous type in place.
     */
    public static USBConnectionType usbConnectionType = USBConnectionType.UNDEFINED;
    /**
     * setDefaultDeviceId indexes this array by the ordinal of ANT, BT_SMART or MOCKUP, so those
     * ordinals must stay below its length of 3; slots it never fills stay null.
     */
    public static String[] defaultHeartMonitorDevices = new String[3];
    public static boolean autoConnectHRMonitor = true;

    /******************************SYSTEM CONFIGURATIONS**********************************/

    public static boolean isDryRun = true;
    public static boolean enableDebugOutput = false;
    public static boolean enablePulseModeFunctionality = true;
    public static boolean enableDeveloperSettings = false;
    public static boolean enableGPS = true;
    public static boolean enablePose = true;
    public static boolean enableRSSIFeature = false;
    public static boolean enableGPSRoute = false;
    public static boolean enableMsgLenghthHeaderFeature = true;

    /****************************RPC PARAMETERS*******************************************/
    public static float speedDefaultSetpoint = 1.0f;
    public static float speedIncrementDelta = 0.1f;

    /**
     * Also serves as the rounding step, in seconds, in formatNumericPace; it is truncated to an
     * int there, so 5.0 becomes 5.
     */
    public static float paceIncrementDelta = 5.0f;
    public static float paceDefaultSetPoint = 6.0f;

    /**
     * Parsed from string preferences with Float.valueOf, with "0" as the fallback.
     */
    public static float speedConstraint = 0.0f;

    public static float pulseConstraint = 0.0f;
    public static float pulseDefaultSetpoint = 125.0f;
    public static float pulseIncrementDelta = 1.0f;

    public static float headingDefaultSetpoint = 0.0f;
    public static float headingIncrementDelta = 0.1f;

    /*****************************MENU PARAMETERS**********************************/

    public enum ControlMode {SPEED_MODE, PULSE_MODE};

    /*******************************ENUMS**********************************/
    public enum USBConnectionType{USB, FTDI, UNDEFINED};

    /*******************************LOGFILE PARAMETERS********************************/

    public static String performanceDataDirectory = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/debug";
    public static String trainingProgramsDirectory = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/training_programs";
    public static String applicationLogsDirectory = SYSTEM_HOME_DIRECTORY_PATH + "/rufus/pre_login/application";


    /*************************PLOT PARAMETERS********************************************/

    /*sets the how often value will be displayed on x bar*/
    public static double timeStepValue = 5;
    /*sets the how often value will be displayed on y bar*/
    public static double heartRateStepValue = 10;

    /*sets the lowest value that will be displayed on y bar*/
    public static double heartRatePlotMin = 110;
    /*sets the highest value that will be displayed on y bar*/
    public static double heartRatePlotMax = 180;

    /**
     * Left edge of the time axis; no method here changes it, unlike timePlotMax.
     */
    public static double timePlotMin = 0;

    /*sets the highest value that will be displayed on x bar in min*/
    public static double timePlotMax = 60;

    /*sets the how often value will be displayed on y bar*/
    public static double speedStepValue = 1;

    /*sets the lowest value that will be displayed on y bar*/
    public static double speedPlotMin = 6;
    /*sets the highest value that will be displayed on y bar*/
    public static double speedPlotMax = 12;
    /*sets the highest value of the timestamp that can be displayed on x bar, default is 1h*/
    public static int maxTimeStamp = (int) timePlotMax * 60;
    /**
     * Starts at the value setPlotTimeAxisMarkers gives for the default 60-minute range: (int)(60 *
     * 0.25) = 15 minutes, times 60 = 900 seconds.
     */
    public static int endOfPlotTimeShift = 900;
    /**
     * Recomputed together with timeStepValue whenever the time range changes; longer ranges lower
     * it to 0.5 or 0.2.
     */
    public static float maxPlottingFrequency = 1.0f;
    /**
     * Read from prefSpeedSmoothingFactor as an integer string; a non-numeric value throws and is
     * logged by the loaders.
     */
    public static int speedSmoothingFactor = 10;

    //TODO: Merge all profile properties to one class
    /*****************************PROFILE***************************************/

    public static String userPassword = " ";
    public static String userPasswordConfirm = " ";
    public static String email = " ";
    public static String name = " ";
    public static String lastName = " ";
    public static String gender = " ";
    public static String dateOfBirth = " ";
    /**
     * Weight, height and cadence are kept as strings in the preferences and parsed with
     * Float.valueOf when loaded.
     */
    public static float weigth = 0;
    public static float height = 0;
    public static float avgCadence = 0;
    /**
     * The user's heart-rate bounds, loaded from prefHeartRateUserMin and prefHeartRateUserMax;
     * they are separate from the plot axis limits.
     */
    public static int minHR = 110;
    public static int maxHR = 180;
    public static int numWorkOuts = 0;
    public static float avgLength = 0;
    public static String avgPace = " ";
    public static String language = " ";
    public static String dateFormat = " ";
    public static String units = " ";
    public static String skypeId = " ";
    public static String phoneNum = " ";
    public static String fitnessLevel = "1"; //TODO: Set defaults
    public static String userType = " ";
    public static String bodyMassIndex = "1";

    public static String companyInvoice = " ";
    public static String companyShipping = " ";

    public static String address1Invoice = " ";
    public static String address2Invoice = " ";
    public static String postalInvoice = " ";
    public static String cityInvoice = " ";
    public static String countryInvoice = " ";
    /**
     * The id fields use "-1" as the "not chosen" marker, both here and as the fallback in the
     * profile loader.
     */
    public static String countryInvoiceId = "-1";
    public static String stateInvoice = " ";
    public static String stateInvoiceId = "-1";

    public static String address1Shipping = " ";
    public static String address2Shipping = " ";
    public static String postalCodeShipping = " ";
    public static String cityShipping = " ";
    public static String countryShippingId = "-1";
    public static String countryShipping = " ";
    public static String stateShipping = " ";
    public static String stateShippingId = "-1";
    /**
     * Holds a "yyyy-MM-dd HH:mm:ss" string; updateParameterFromPreference refreshes it on every
     * settings change through updateSettingsLastModifiedDate.
     */
    public static String settingsLastModifiedDate = "";
    public static String profileLastModifiedDate = "";
    public static String timeFormat = "";
    /**
     * Speed bounds parsed from strings, with "5.0" and "15.0" as the fallbacks in every loader.
     */
    public static float minSpeedContraint = 5.0f;
    public static float maxSpeedContraint = 15.0f;
    public static String guiMode = "";
    public static String heartRateControlMode = "";
    public static String remoteControlResponseTime = "";
    /**
     * Stored as a double and written back with Double.toString, so 10 is saved as "10.0".
     */
    public static double plotDistanceRange = 0;
    public static String nightMode = "";
    public static String googleMaps = "";

    /*****************************ABOUT***************************************/

    public static String guiVersion = "";
    /**
     * About fields are read by initAboutParameters from the per-user store and written by both
     * setAboutParameter methods; every value is kept as a string.
     */
    public static String controllerVersion = "";
    public static String coreVersion = "";
    public static String androidVersion = "";
    public static String coreCommitVersion = "";
    public static String serialNumber = "undefined";
    /**
     * Kept as strings; initAboutParameters replaces a stored empty string with "0.0", so these
     * fields never end up empty.
     */
    public static String traveledDistance = "0.0";
    public static String activeTime = "0.0";
    public static String batteryType = "";
    public static String dateLastActivity = "";


    /**************************************************************/
    public static int subscribedToTrainingPlan = 0;


    /*****************************MAIN ACTIVITY PARAMETERS ***************************************/

    public static int mainActivity_homeTabNumber = 0;
    /**
     * Tab positions on the main screen; plain mutable ints that no method in this class changes.
     */
    public static int mainActivity_runTabNumber = 1;
    public static int mainActivity_plansTabNumber = 2;
    public static int mainActivity_routeTabNumber = 3;
    public static int mainActivity_activitiesTabNumber = 4;
    public static int mainActivity_profileTabNumber = 5;
    public static int mainActivity_settingsTabNumber = 6;
    public static int trainingActivity_dashboardTabNumber = 0;
    public static int trainingActivity_plotsTabNumber = 1;
    public static int trainingActivity_statisticsTabNumber = 2;
    public static int trainingActivity_gpsTabNumber = 3;
    public static int trainingActivity_autopilotTabNumber = 4;

    /********************************FIRMWARE PARAMETERS********************************/

    public static String latestCoreVersion = "";
    /**
     * Branch name suited to the open parameter at the end of FIRMWARE_QUERY_UPDATES_BASE_URL.
     */
    public static String firmwareUpdateBranch = "master";

    /*****************************NRF REMOTE***************************************/
    public static String nrfRemoteDevicesList = "";

    /*****************************LOGCAT PARAMETERS********************************/

    public static int minLogLevelLogcatToFile = 3;

    /*****************************CONFIGURATION OBSERVER********************************/

    private static List<IConfigurationParametersObserver> observers = new ArrayList<>();

    /**
     * Each callback matches one group of fields and fires after its loader or setter finishes;
     * calls run synchronously on the thread that changed the configuration, in registration order.
     */
    public interface IConfigurationParametersObserver {
        void userPrefsUpdated();
        void loginDetailsUpdated();
        void settingsConfigUpdated();
        void connectionTypeUpdated();
        void userFolderUpdated();
        void aboutParamsUpdated();
    }

    /**
     * There is no duplicate check, so an observer added twice is called twice per event. Observers
     * must not add or remove themselves inside a callback, because the for-each over this
     * ArrayList would then throw ConcurrentModificationException.
     */
    public static void addObserver(IConfigurationParametersObserver observer){
        observers.add(observer);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry, matched with equals; an
     * observer that was never added is ignored.
     */
    public static void removeObserver(IConfigurationParametersObserver observer){
        observers.remove(observer);
    }

    /**
     * Fired at the end of initAboutParameters only; the setAboutParameter writers do not notify.
     */
    private static void informAboutParamsUpdated(){
        for(IConfigurationParametersObserver observer: observers)
            observer.aboutParamsUpdated();
    }



    /**
     * setConnectionType fires this even when the string is null or matches nothing, so listeners
     * cannot assume the type actually changed.
     */
    private static void informConnectionTypeUpdated() {
        for (IConfigurationParametersObserver observer : observers)
            observer.connectionTypeUpdated();
    }

    /**
     * Fired by loadLoginDetails only; saveLoginDetails does not notify.
     */
    private static void informLoginDetailsUpdated() {
        for (IConfigurationParametersObserver observer : observers)
            observer.loginDetailsUpdated();
    }

    /**
     * Fired at the end of initSettingsConfigurationParameters, after the plot axis markers have
     * been recomputed.
     */
    private static void informSettingsConfigUpdated() {
        for (IConfigurationParametersObserver observer : observers)
            observer.settingsConfigUpdated();
    }

    /**
     * Fired by both preference readers after their try blocks, so it also fires when parsing
     * failed part-way.
     */
    private static void informUserPrefsUpdated() {
        for (IConfigurationParametersObserver observer : observers)
            observer.userPrefsUpdated();
    }

    /**
     * Fired by setUserFolder after all three directory fields have been reassigned.
     */
    private static void informUserFolderUpdated() {
        for (IConfigurationParametersObserver observer : observers)
            observer.userFolderUpdated();
    }


    /*****************************INITIALISATION FUNCTIONS***********************************/

    public static void updateUserPreferences(SharedPreferences pref) {

        // Reads fields from the given store. Marker keys choose what it holds: prefAutoLoginUser
        // means a settings store, otherwise nameOfUser means a profile store, and a store with
        // neither leaves every field unchanged.
        try {
            if (pref.contains("prefAutoLoginUser")) {
                // Numbers are kept as strings and parsed here. A non-numeric value throws
                // NumberFormatException, which skips every later assignment in this branch,
                // including initSettingsConfigurationParameters.
                restHeartBeat = Integer.valueOf(pref.getString("prefUserRestHeartBeat", "80"));
                speedSmoothingFactor = Integer.valueOf(pref.getString("prefSpeedSmoothingFactor", "10"));
                enableDebugOutput = pref.getBoolean("prefEnableDebugOutput", false);
                isDryRun = pref.getBoolean("prefIsDryRun", false);
                enableDeveloperSettings = pref.getBoolean("prefEnableDeveloperSettings", false);
                autoLoginUser = pref.getBoolean("prefAutoLoginUser", false);

                // Runs the full settings load, which fires connectionTypeUpdated and
                // settingsConfigUpdated before this method fires userPrefsUpdated.
                initSettingsConfigurationParameters(pref);
                            } else if (pref.contains("nameOfUser")) {
                userName = pref.getString("prefUserName", "unknown");
                userPassword = pref.getString("prefAutoLoginUserPassword", "");
                userPasswordConfirm = pref.getString("prefAutoLoginUserPassword", "");
                email = pref.getString("prefEmail", "unknown");
                name = pref.getString("nameOfUser", "unknown");
                lastName = pref.getString("lastNameOfUser", "unknown");
                gender = pref.getString("genderOfUser", "male");
                dateOfBirth = pref.getString("dateOfBirthOfUser", "uknown");
                // Float.valueOf accepts strings such as "72" or "72.5"; an empty string throws
                // NumberFormatException and stops the rest of the profile load.
                weigth = Float.valueOf(pref.getString("prefWeight", "0.0"));
                height = Float.valueOf(pref.getString("prefHeight", "0.0"));
                avgCadence = Float.valueOf(pref.getString("prefAvgCadence", "0.0"));
                minHR = Integer.valueOf(pref.getString("prefHeartRateUserMin", "110"));
                maxHR = Integer.valueOf(pref.getString("prefHeartRateUserMax", "180"));
                avgPace = pref.getString("avgPace", "0:0");

                skypeId = pref.getString("prefSkypeId", " ");
                phoneNum = pref.getString("prefPhoneNum", " ");
                fitnessLevel = pref.getString("prefFitnessLevel", " ");
                userType = pref.getString("prefUserType", " ");
                bodyMassIndex = pref.getString("prefBodyMassIndex", " ");

                address1Invoice = pref.getString("prefAddress1Invoice", " ");
                address2Invoice = pref.getString("prefAddress2Invoice", " ");
                postalInvoice = pref.getString("prefPostalCodeInvoice", " ");
                cityInvoice = pref.getString("prefCityInvoice", " ");
                countryInvoice = pref.getString("prefAvgLength", " ");
                stateInvoice = pref.getString("prefStateInvoice", " ");

                address1Shipping = pref.getString("prefAddress1Shipping", " ");
                address2Shipping = pref.getString("prefAddress2Shipping", " ");
                postalCodeShipping = pref.getString("prefPostalCodeShipping", " ");
                cityShipping = pref.getString("prefCityShipping", " ");
                countryShipping = pref.getString("prefCountryShipping", " ");
                stateShipping = pref.getString("prefStateShipping", " ");

                profileLastModifiedDate = pref.getString("prefProfileLastModifiedDate", "1970-01-01 05:05:05");
                // Training-plan subscription is stored as a string and parsed to an int; "0" is
                // used when the key is absent.
                subscribedToTrainingPlan = Integer.valueOf( pref.getString("trainingPlanSubscription","0"));

                companyInvoice = pref.getString("prefCompanyInvoice", " ");
                companyShipping = pref.getString("prefCompanyShipping", " ");
                countryInvoiceId = pref.getString("prefCountryInvoiceId", "-1");
                stateInvoiceId = pref.getString("prefStateInvoiceId", "-1");
                countryShippingId = pref.getString("prefCountryShippingId", "-1");
                stateShippingId = pref.getString("prefStateShippingId", "-1");
            }
            } catch( ClassCastException ex){
            Log.e(TAG, "Error casting preference parameter to a String");
        }
        catch( NumberFormatException ex){
            // Logs the message with the line number from the top stack frame, which points at the
            // parser that rejected the value.
            Log.e(TAG, "error casting the parameter to an integer "+ex.toString()+" "+
                    +ex.getStackTrace()[0].getLineNumber());
        }catch( Exception ex){
            // Any other failure is logged and swallowed, so callers never see an exception from
            // this method.
            Log.e(TAG, ex.toString());
         }
        // Runs after any outcome of the try block, so observers are told about user preferences
        // even when nothing was read.
        informUserPrefsUpdated();

    }

    /**
     * Copies settings from the store into the fields, recomputes the derived plot values, then
     * notifies. There is no try block here: a parse failure reaches the caller, where
     * updateUserPreferences(SharedPreferences) catches it but loadUserPreferences does not.
     */
    public static void initSettingsConfigurationParameters(SharedPreferences pref) {
        // Must come before setDefaultDeviceId below, which picks its slot from connectionType; it
        // also fires connectionTypeUpdated before the rest of this method's fields are set.
        setConnectionType(pref.getString("prefConnectionType", null));
        setUSBConnectionType(pref.getString("prefUSBConnectionType", null));
        autoConnectHRMonitor = pref.getBoolean("prefAutoConnectHRMonitor", true);
        enableGPS = pref.getBoolean("prefEnableGPS", true);
        enableRSSIFeature = pref.getBoolean("prefEnableRSSI", true);
        enableGPSRoute = pref.getBoolean("prefEnableGPSRoute", false);
        // The ranges are read first; setPlotTimeAxisMarkers and the other marker methods further
        // down derive their step values from them.
        timePlotMax = Double.valueOf(pref.getString("prefPlotTimeRange", "60"));
        heartRatePlotMin = Double.valueOf(pref.getString("prefHeartRatePlotMin", "110"));
        heartRatePlotMax = Double.valueOf(pref.getString("prefHeartRatePlotMax", "180"));
        speedPlotMin = Double.valueOf(pref.getString("prefSpeedPlotMin", "6"));
        speedPlotMax = Double.valueOf(pref.getString("prefSpeedPlotMax", "12"));
        speedConstraint = Float.valueOf(pref.getString("prefSpeedConstraint", "0"));
        pulseConstraint = Float.valueOf(pref.getString("prefPulseConstraint", "0"));

        dateFormat = pref.getString("prefDateFormat", "ddmmyyyy");
        language = pref.getString("prefLanguage", "English");
        units = pref.getString("prefUnits", "Metric");
        timeFormat = pref.getString("prefTimeFormat", "24h");
        minSpeedContraint = Float.valueOf(pref.getString("prefMinSpeedConstraint", "5.0"));
        maxSpeedContraint = Float.valueOf(pref.getString("prefMaxSpeedConstraint", "15.0"));
        guiMode = pref.getString("prefMode", "Velocity"); //TODO Delete
        heartRateControlMode = pref.getString("prefHeartRateControlResponse", "Moderate");
        remoteControlResponseTime = pref.getString("prefRemoteControlResponse", "Fast");
        plotDistanceRange = Double.valueOf(pref.getString("prefPlotDistanceRange", "10"));
        settingsLastModifiedDate = pref.getString("prefSettingsLastModifiedDate", "1970-01-01 05:05:05");
        // The profile timestamp is read here as well, so a settings-only load still refreshes
        // profileLastModifiedDate.
        profileLastModifiedDate = pref.getString("prefProfileLastModifiedDate", "1970-01-01 05:05:05");
        nightMode = pref.getString("prefNightMode", "NO");
        googleMaps = pref.getString("prefGoogleMaps", "Auto");
        // Refreshes only the device slot for the connection type just set.
        setDefaultDeviceId(pref);


        // Runs after every range field is assigned, so the step values, plotting frequency and
        // maxTimeStamp match the newly loaded ranges.
        setPlotTimeAxisMarkers();
        setPlotHeartRateAxisMarkers();
        setPlotSpeedAxisMarkers();

        informSettingsConfigUpdated();
    }

    /**
     * Reads from the per-user store of the current userId, so userId must be set first;
     * RufusRegistry must already hold a context.
     */
    public static void initAboutParameters(){
        SharedPreferences pref = getSharedPreferencesForUser(userId, RufusRegistry.getContext());
        guiVersion = pref.getString("prefSoftwareGuiV", "");
        controllerVersion = pref.getString("prefControllerFirmwareV", "");
        coreVersion = pref.getString("prefRufusCoreV", "");
        androidVersion = pref.getString("prefAndroidV", "");
        coreCommitVersion = pref.getString("prefRufusCoreCommitV", "");
        dateLastActivity = pref.getString("prefDateLastActivity", "");

        serialNumber = pref.getString("prefRufusSerialNumber", "undefined");
        traveledDistance = pref.getString("prefRufusTraveledDistance", "0.0");
        // A stored empty string counts as a present key, so the "0.0" fallback in getString would
        // not apply; this check covers that case.
        if("".equals(traveledDistance)){
            traveledDistance = "0.0";
        }
        activeTime = pref.getString("prefRufusActiveTime", "0.0");
        if("".equals(activeTime)){
            activeTime = "0.0";
        }
        // The fallback here is "10.4", while updateParameterFromPreference uses "10" for the same
        // key.
        batteryType = pref.getString("prefRufusBattery", "10.4");
        informAboutParamsUpdated();
    }

    /**
     * Writes the about fields into the app-wide default store; commit() writes synchronously
     * before returning.
     */
    public static void setAboutParameterToPreferenceManager(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RufusRegistry.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("prefSoftwareGuiV", guiVersion);
        edit.putString("prefControllerFirmwareV", controllerVersion);
        edit.putString("prefRufusCoreV", coreVersion);
        edit.putString("prefAndroidV", androidVersion);
        edit.putString("prefRufusCoreCommitV", coreCommitVersion);
        edit.putString("prefDateLastActivity", dateLastActivity);

        edit.putString("prefRufusSerialNumber", serialNumber);
        edit.putString("prefRufusTraveledDistance", traveledDistance);
        edit.putString("prefRufusActiveTime", activeTime);
        edit.putString("prefRufusBattery", batteryType);

        // Apply the edits!
        edit.commit();
    }

    /**
     * Same ten keys as setAboutParameterToPreferenceManager, but written to the per-user store;
     * updateParameterFromPreference calls both, so the two stores stay equal.
     */
    public static void setAboutParameterToUserSharedPreferences(){
        SharedPreferences pref = getSharedPreferencesForUser(userId, RufusRegistry.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("prefSoftwareGuiV", guiVersion);
        edit.putString("prefControllerFirmwareV", controllerVersion);
        edit.putString("prefRufusCoreV", coreVersion);
        edit.putString("prefAndroidV", androidVersion);
        edit.putString("prefRufusCoreCommitV", coreCommitVersion);
        edit.putString("prefDateLastActivity", dateLastActivity);

        edit.putString("prefRufusSerialNumber", serialNumber);
        edit.putString("prefRufusTraveledDistance", traveledDistance);
        edit.putString("prefRufusActiveTime", activeTime);
        edit.putString("prefRufusBattery", batteryType);

        // Apply the edits!
        edit.commit();
    }

    /**
     * Despite its name, this overload writes the current fields into the per-user store; it is the
     * reverse of updateUserPreferences(SharedPreferences) and sends no notification.
     */
    public static void updateUserPreferences() {
        SharedPreferences pref = getSharedPreferencesForUser(userId, RufusRegistry.getContext());
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("prefLanguage", language);
        edit.putString("prefDateFormat", dateFormat);
        edit.putString("prefTimeFormat", timeFormat);
        edit.putString("prefSpeedConstraint", Float.toString(speedConstraint));
        edit.putString("prefPulseConstraint", Float.toString(pulseConstraint));
        edit.putString("prefMinSpeedConstraint", Float.toString(minSpeedContraint));
        edit.putString("prefMaxSpeedConstraint", Float.toString(maxSpeedContraint));
        edit.putString("prefUnits", units);
        edit.putString("prefMode", guiMode);
        // Every value except ANT, including null, BT_SMART and MOCKUP, is saved as "Bluetooth".
        // setConnectionType compares against a string-array resource, so these literals only
        // reload correctly if they equal its entries.
        if (connectionType == BioSensorService.ConnectionType.ANT) {
            edit.putString("prefConnectionType", "ANT+");
        } else {
            edit.putString("prefConnectionType", "Bluetooth");
        }
        edit.putString("prefRemoteControlResponse", remoteControlResponseTime);
        edit.putString("prefHeartRateControlResponse", heartRateControlMode);
        edit.putBoolean("prefAutoConnectHRMonitor", autoConnectHRMonitor);
        edit.putBoolean("prefEnableGPS", enableGPS);
        edit.putBoolean("prefEnableRSSI", enableRSSIFeature);
        edit.putBoolean("prefEnableGPSRoute", enableGPSRoute);
        // Doubles are saved through Double.toString, so a 60-minute range is saved as "60.0",
        // which Double.valueOf reads back unchanged.
        edit.putString("prefPlotTimeRange", Double.toString(timePlotMax));

        edit.putString("prefPlotDistanceRange", Double.toString(plotDistanceRange));
        edit.putString("prefHeartRatePlotMax", Double.toString(heartRatePlotMax));
        edit.putString("prefHeartRatePlotMin", Double.toString(heartRatePlotMin));

        edit.putString("prefSpeedPlotMax", Double.toString(speedPlotMax));
        edit.putString("prefSpeedPlotMin", Double.toString(speedPlotMin));
        edit.putString("prefSettingsLastModifiedDate", settingsLastModifiedDate);
        edit.putString("prefNightMode", nightMode);
        edit.putString("prefGoogleMaps", googleMaps);

        // Apply the edits!
        edit.commit();
    }

    /**
     * Saves to whichever store the caller passes; it sends no notification.
     */
    public static void saveLoginDetails(SharedPreferences pref) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("prefPrevServerSession", serverSession);
        edit.putString("prefPrevServerUrl", serverCallbackURL);
        edit.commit();
    }

    /**
     * Falls back to the firmware action endpoint and a fixed session string when the keys are
     * absent, then notifies.
     */
    public static void loadLoginDetails(SharedPreferences pref) {
        serverCallbackURL = pref.getString("prefPrevServerUrl", "https://www.treadmill-service.example/rufusserver/action4.php");
        serverSession = pref.getString("prefPrevServerSession", "SERVER_SESSION_PLACEHOLDER");
        informLoginDetailsUpdated();
    }

    /**
     * Loads the user's settings from the per-user store, copies them into the default store, then
     * re-reads the default store. That second read repeats the settings load only if the default
     * store holds prefAutoLoginUser, so observers can get connection and settings events twice.
     */
    public static void loadUserPreferences() {
        SharedPreferences pref = getSharedPreferencesForUser(userId, RufusRegistry.getContext());
        initSettingsConfigurationParameters(pref);

        // Same keys and encodings as the no-argument updateUserPreferences, but aimed at the
        // default store.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RufusRegistry.getContext());
        SharedPreferences.Editor edit = preferences.edit();

        edit.putString("prefLanguage", language);
        edit.putString("prefDateFormat", dateFormat);
        edit.putString("prefTimeFormat", timeFormat);
        edit.putString("prefSpeedConstraint", Float.toString(speedConstraint));
        edit.putString("prefPulseConstraint", Float.toString(pulseConstraint));
        edit.putString("prefMinSpeedConstraint", Float.toString(minSpeedContraint));
        edit.putString("prefMaxSpeedConstraint", Float.toString(maxSpeedContraint));
        edit.putString("prefUnits", units);
        edit.putString("prefMode", guiMode);
        if (connectionType == BioSensorService.ConnectionType.ANT) {
            edit.putString("prefConnectionType", "ANT+");
        } else {
            edit.putString("prefConnectionType", "Bluetooth");
        }
        edit.putString("prefRemoteControlResponse", remoteControlResponseTime);
        edit.putString("prefHeartRateControlResponse", heartRateControlMode);
        edit.putBoolean("prefAutoConnectHRMonitor", autoConnectHRMonitor);
        edit.putBoolean("prefEnableGPS", enableGPS);
        edit.putBoolean("prefEnableRSSI", enableRSSIFeature);
        edit.putBoolean("prefEnableGPSRoute", enableGPSRoute);
        edit.putString("prefPlotTimeRange", Double.toString(timePlotMax));

        edit.putString("prefPlotDistanceRange", Double.toString(plotDistanceRange));
        edit.putString("prefHeartRatePlotMax", Double.toString(heartRatePlotMax));
        edit.putString("prefHeartRatePlotMin", Double.toString(heartRatePlotMin));

        edit.putString("prefSpeedPlotMax", Double.toString(speedPlotMax));
        edit.putString("prefSpeedPlotMin", Double.toString(speedPlotMin));
        edit.putString("prefSettingsLastModifiedDate", settingsLastModifiedDate);
        edit.putString("prefNightMode", nightMode);
        edit.putString("prefGoogleMaps", googleMaps);

        // Apply the edits!
        edit.commit();

        // Re-fetches the default store after commit() and feeds it back through the reader, which
        // also reloads the developer flags and autoLoginUser from that store.
        preferences = PreferenceManager.getDefaultSharedPreferences(RufusRegistry.getContext());
        updateUserPreferences(preferences);
    }


    /**
     * Handles a single changed key. In a settings store, marked by prefAutoLoginUser, only the
     * matching field is updated; then the settings timestamp is refreshed and all settings and
     * about fields are written back. Keys missing from the switch still trigger that write-back.
     */
    public static void updateParameterFromPreference(SharedPreferences pref, String key) {
        try {
            Log.e(TAG, "preference has changed");
            if (pref.contains("prefAutoLoginUser")) {
                switch (key) {
                    case "prefAutoConnectHRMonitor":
                        autoConnectHRMonitor = pref.getBoolean("prefAutoConnectHRMonitor", true);
                        break;
                    case "prefUserRestHeartBeat":
                        restHeartBeat = Integer.valueOf(pref.getString("prefUserRestHeartBeat", "80"));
                        break;
                    case "prefSpeedSmoothingFactor":
                        speedSmoothingFactor = Integer.valueOf(pref.getString("prefSpeedSmoothingFactor", "10"));
                        break;
                    case "prefEnableDebugOutput":
                        enableDebugOutput = pref.getBoolean("prefEnableDebugOutput", false);
                        break;
                    case "prefIsDryRun":
                        isDryRun = pref.getBoolean("prefIsDryRun", false);
                        break;
                    case "prefEnableDeveloperSettings":
                        enableDeveloperSettings = pref.getBoolean("prefEnableDeveloperSettings", false);
                        break;
                    case "prefConnectionType":
                        // A new connection type needs its own default device, so the device slot
                        // is refreshed right after the type.
                        setConnectionType(pref.getString("prefConnectionType", null));
                        setDefaultDeviceId(pref);
                        break;
                    case "prefUSBConnectionType":
                        setUSBConnectionType(pref.getString("prefUSBConnectionType", null));
                        break;
                    case "prefEnableGPS":
                        enableGPS = pref.getBoolean("prefEnableGPS", true);
                        break;
                    case "prefEnableRSSI":
                        enableRSSIFeature = pref.getBoolean("prefEnableRSSI", true);
                        break;
                    case "prefEnableGPSRoute":
                        enableGPSRoute = pref.getBoolean("prefEnableGPSRoute", false);
                        break;
                    case "prefAutoLoginUser":
                        autoLoginUser = pref.getBoolean("prefAutoLoginUser", false);
                        break;
                    // Each range change recomputes only its own axis markers; for example, a new
                    // timePlotMax of 90 gives a step of 10 and a frequency of 0.5.
                    case "prefPlotTimeRange":
                        timePlotMax = Double.valueOf(pref.getString("prefPlotTimeRange", "60.0"));
                        setPlotTimeAxisMarkers();
                        break;
                    case "prefHeartRatePlotMin":
                        heartRatePlotMin = Double.valueOf(pref.getString("prefHeartRatePlotMin", "110.0"));
                        setPlotHeartRateAxisMarkers();
                        break;
                    case "prefHeartRatePlotMax":
                        heartRatePlotMax = Double.valueOf(pref.getString("prefHeartRatePlotMax", "180.0"));
                        setPlotHeartRateAxisMarkers();
                        break;
                    case "prefSpeedPlotMin":
                        speedPlotMin = Double.valueOf(pref.getString("prefSpeedPlotMin", "6.0"));
                        setPlotSpeedAxisMarkers();
                        break;
                    case "prefSpeedPlotMax":
                        speedPlotMax = Double.valueOf(pref.getString("prefSpeedPlotMax", "12.0"));
                        setPlotSpeedAxisMarkers();
                        break;
                    case "prefSpeedConstraint":
                        speedConstraint = Float.valueOf(pref.getString("prefSpeedConstraint", "0"));
                        break;
                    case "prefPulseConstraint":
                        pulseConstraint = Float.valueOf(pref.getString("prefPulseConstraint", "0"));
                        break;

                    case "prefDateFormat":
                        dateFormat = pref.getString("prefDateFormat", "ddmmyyyy");
                        break;
                    case "prefLanguage":
                        language = pref.getString("prefLanguage", "English");
                        break;
                    case "prefUnits":
                        units = pref.getString("prefUnits", "Metric");
                        break;
                    case "prefTimeFormat":
                        timeFormat = pref.getString("prefTimeFormat", "24h");
                        break;
                    case "prefMinSpeedConstraint":
                        minSpeedContraint = Float.valueOf(pref.getString("prefMinSpeedConstraint", "5.0"));
                        break;
                    case "prefMaxSpeedConstraint":
                        maxSpeedContraint = Float.valueOf(pref.getString("prefMaxSpeedConstraint", "15.0"));
                        break;
                    case "prefMode":
                        guiMode = pref.getString("prefMode", "Velocity"); //TODO Delete
                        break;
                    case "prefHeartRateControlResponse":
                        heartRateControlMode = pref.getString("prefHeartRateControlResponse", "Moderate");
                        break;
                    case "prefRemoteControlResponse":
                        remoteControlResponseTime = pref.getString("prefRemoteControlResponse", "Fast");
                        break;
                    case "prefPlotDistanceRange":
                        plotDistanceRange = Integer.valueOf(pref.getString("prefPlotDistanceRange", "10"));
                        break;
                    // The battery type lives among the about fields; its new value reaches both
                    // stores through the two setAboutParameter calls below.
                    case "prefRufusBattery":
                        batteryType = pref.getString("prefRufusBattery", "10");
                        break;
                    case "prefNightMode":
                        nightMode = pref.getString("prefNightMode", "NO");
                        break;
                    case "prefGoogleMaps":
                        googleMaps = pref.getString("prefGoogleMaps", "Auto");
                        break;
                }
                //TODO Check if the settings has actually changed
                settingsLastModifiedDate = updateSettingsLastModifiedDate();

                // Write-back order is settings to the per-user store first, then about fields to
                // the default store, then about fields to the per-user store.
                updateUserPreferences();
                setAboutParameterToPreferenceManager();
                setAboutParameterToUserSharedPreferences();
            } else if (key.equals("prefUserName")) {
                userName = pref.getString("prefUserName", "unknown");
            }
             } catch( ClassCastException ex){
            Log.e(TAG, "Error casting preference parameter to a String");
        }
        catch(NumberFormatException ex){
            Log.e(TAG, "Error casting the parameter to an integer");
                }
                // Fires whatever happened above, including after a caught parse error or an
                // ignored key.
                informUserPrefsUpdated();

    }

    /**
     * Formats the current clock time with the default locale and time zone, commits it to the
     * default store, and returns the same string for the caller to keep.
     */
    private static String updateSettingsLastModifiedDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = dateFormat.format(new Date(Clock.now()));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RufusRegistry.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("prefSettingsLastModifiedDate", currentDateTime);
        edit.commit();
        return currentDateTime;
    }

    /**
     * Same format as the settings stamp, but stored in the per-user store; the caller must assign
     * the returned string to profileLastModifiedDate itself.
     */
    public static String updateProfileLastModifiedDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = dateFormat.format(new Date(Clock.now()));
        SharedPreferences pref = getSharedPreferencesForUser(userId, RufusRegistry.getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("prefProfileLastModifiedDate", currentDateTime);
        edit.commit();
        return currentDateTime;
    }


    /**
     * Derives the scroll shift, the axis label step, the plotting frequency and the last timestamp
     * from timePlotMax, which is in minutes.
     */
    private static void setPlotTimeAxisMarkers() {
        // The cast comes before the multiplication by 60: a 30-minute range gives (int) 7.5 = 7,
        // so 420 s, and a 2-minute range gives 0, which the clamp raises to 60 s.
        endOfPlotTimeShift = (int) (timePlotMax * 0.25) * 60;
        if (endOfPlotTimeShift < 60) endOfPlotTimeShift = 60;
        Log.d(TAG, "endOfPlotTimeShift set to " + endOfPlotTimeShift);

        // The checks run in this order so that ranges above 180 are caught before the broader
        // "above 60" case: 10 or less gives 1 and 1.0, 61 to 180 gives 10 and 0.5, above 180 gives
        // 15 and 0.2, anything else gives 5 and 1.0.
        if (timePlotMax <= 10.0) {
            timeStepValue = 1;
            maxPlottingFrequency = 1.0f;
        } else if (timePlotMax > 180) {
            timeStepValue = 15;
            maxPlottingFrequency = 0.2f;

        } else if (timePlotMax > 60) {
            timeStepValue = 10;
            maxPlottingFrequency = 0.5f;
        } else {
            timeStepValue = 5;
            maxPlottingFrequency = 1.0f;
        }

        // Converts minutes to seconds after dropping any fraction, so a 7.5-minute range gives
        // 420.
        maxTimeStamp = ((int) timePlotMax) * 60;
    }

    /**
     * The axis step doubles for wide ranges: with the defaults, 180 - 110 = 70 is below 100, so
     * the step is 10; a range of 60 to 200 gives 20.
     */
    private static void setPlotHeartRateAxisMarkers() {
        if (heartRatePlotMax - heartRatePlotMin < 100)
            heartRateStepValue = 10;
        else
            heartRateStepValue = 20;
    }

    /**
     * With the defaults, 12 - 6 = 6 is below 10, so the step is 1; a range of 0 to 20 gives 2.
     */
    private static void setPlotSpeedAxisMarkers() {
        if (speedPlotMax - speedPlotMin < 10)
            speedStepValue = 1;
        else
            speedStepValue = 2;
    }


    /**
     * Updates only the slot for the current connection type and leaves the others untouched; a
     * null type changes nothing, and a missing key stores null in that slot.
     */
    private static void setDefaultDeviceId(SharedPreferences pref) {
        if (connectionType != null) {
            switch (connectionType) {
                case ANT:
                    defaultHeartMonitorDevices[BioSensorService.ConnectionType.ANT.ordinal()] = pref.getString("prefDefaultAntDevice", null);
                    Log.d(TAG, "Setting default ANT device as: " + defaultHeartMonitorDevices[BioSensorService.ConnectionType.ANT.ordinal()]);
                    break;
                case BT_SMART:
                    defaultHeartMonitorDevices[BioSensorService.ConnectionType.BT_SMART.ordinal()] = pref.getString("prefDefaultBTSmartDevice", null);
                    Log.d(TAG, "Setting default Bluetooth smart device as: " + defaultHeartMonitorDevices[BioSensorService.ConnectionType.BT_SMART.ordinal()]);
                    break;
                case MOCKUP:
                    defaultHeartMonitorDevices[BioSensorService.ConnectionType.MOCKUP.ordinal()] = pref.getString("prefDefaultMockupDevice", null);
                    Log.d(TAG, "Setting default Mockup device ad: " + defaultHeartMonitorDevices[BioSensorService.ConnectionType.MOCKUP.ordinal()]);
                default:
            }
        }
    }


    /**
     * Compares the string with the entry at each type's ordinal in the developer connection-type
     * array, so that array must list the types in enum order. A null or unmatched string leaves
     * connectionType unchanged, but observers are still notified.
     */
    public static void setConnectionType(String connectionTypeStr) {
        if (connectionTypeStr != null) {
            // Resolving the resource needs a context from RufusRegistry, even though the method is
            // static.
            String[] list = RufusRegistry.getContext().getResources().getStringArray(R.array.prefConnectionTypesListDeveloper);
            if (connectionTypeStr.equals(list[BioSensorService.ConnectionType.ANT.ordinal()])) {
                connectionType = BioSensorService.ConnectionType.ANT;
                Log.i(TAG, "Connection type set to: " + list[BioSensorService.ConnectionType.ANT.ordinal()]);
            } else if (connectionTypeStr.equals(list[BioSensorService.ConnectionType.BT_SMART.ordinal()])) {
                connectionType = BioSensorService.ConnectionType.BT_SMART;
                Log.i(TAG, "Connection type set to: " + list[BioSensorService.ConnectionType.BT_SMART.ordinal()]);
            } else if (connectionTypeStr.equals(list[BioSensorService.ConnectionType.MOCKUP.ordinal()])) {
                connectionType = BioSensorService.ConnectionType.MOCKUP;
                Log.i(TAG, "Connection type set to: " + list[BioSensorService.ConnectionType.MOCKUP.ordinal()]);
            }
        }
        informConnectionTypeUpdated();
    }

    /**
     * The match is exact and case-sensitive: "usb" is logged as unknown. Unlike setConnectionType,
     * this method notifies no observers.
     */
    public static void setUSBConnectionType(String usbConnectionTypeStr) {
        if (usbConnectionTypeStr != null) {
            if (usbConnectionTypeStr.equals("USB")) {
                usbConnectionType = USBConnectionType.USB;
                Log.i(TAG, "USB Connection type set to: USB");
                // The run screen's logger may not exist yet, so the event is recorded only when it
                // does.
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui null null set_usb_connection_type");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
            } else if (usbConnectionTypeStr.equals("FTDI")) {
                usbConnectionType = USBConnectionType.FTDI;
                Log.i(TAG, "USB Connection type set to: FTDI");
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui null null set_ftdi_connection_type");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
            } else {
                Log.e(TAG, "USB Connection type has unkonwn tyoe of = " + usbConnectionTypeStr);
            }
        }
    }

    /**
     * The parameter shadows the userId field and never assigns it. For example, id 42 gives
     * USERS_ROOT_FOLDER + "/42/plans", "/42/sessions" and "/42/application", while 0 or -1
     * restores the pre_login folders.
     */
    public static void setUserFolder(int userId) {
        if (userId > 0) {
            String rootfolder = USERS_ROOT_FOLDER + "/" + userId;
            trainingProgramsDirectory = rootfolder + USER_PLANS_FOLDER;
            performanceDataDirectory = rootfolder + USER_SESSIONS_FOLDER;
            applicationLogsDirectory = rootfolder + USER_APPLICATION_LOGS_FOLDER;
        } else {
            performanceDataDirectory = DEFAULT_PERFORMANCE_DATA_DIRECTORY;
            trainingProgramsDirectory = DEFAULT_TRAINING_PROGRAMS_DIRECTORY;
            applicationLogsDirectory = DEFAULT_USER_APPLICATION_LOGS_FOLDER;
        }
        informUserFolderUpdated();
    }

    /*****************************SHARED PREFERENCES HELPERS************************************/

    public static void syncCrashedActivities() {

        // Moves every run left in current_trainingRun onto the end of trainingruns_forupload, then
        // empties current_trainingRun, all in the current user's store.
        SharedPreferences pref = getSharedPreferencesForUser(userId, RufusRegistry.getContext());
        String currentRuns = pref.getString("current_trainingRun", "[]");
        String runsForUpload = pref.getString("trainingruns_forupload", "[]");
        try {

            // Both lists default to "[]", so missing keys parse as empty arrays and the loop body
            // never runs.
            JSONArray currentRunJarray = new JSONArray(currentRuns);

            JSONArray jsonArrayForUpload = new JSONArray(runsForUpload);
            for (int i = 0; i < currentRunJarray.length(); i++) {
                JSONObject json = currentRunJarray.getJSONObject(i);
                // Each entry is rebuilt through TrainingRun and serialized again with getJSON()
                // before it is queued.
                TrainingRun run = new TrainingRun(json);
                jsonArrayForUpload.put(run.getJSON());
            }

            runsForUpload = jsonArrayForUpload.toString();
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putString("trainingruns_forupload", runsForUpload);
            prefEditor.putString("current_trainingRun", "[]");
            // The commit happens only after every entry converts; a JSONException before it leaves
            // both stored lists as they were, so no run is lost or queued twice.
            prefEditor.commit();

        } catch (JSONException e) {
            Log.e(TAG, "Exception in saveTrainingRun(): " + e.toString());
        }
    }

    /**
     * The file name is "user" followed by the id, so 7 gives "user7", the guest id gives "user0"
     * and -1 gives "user-1"; MODE_PRIVATE keeps the file to this app.
     */
    public static SharedPreferences getSharedPreferencesForUser(int userId, Context context) {
        return context.getSharedPreferences("user" + userId, Context.MODE_PRIVATE);
    }

    /**
     * Takes seconds and truncates each part: 3725.9 gives 1 hour, leaving 125.9, then 2 minutes,
     * then (int) 5.9 = 5 seconds, so "01:02:05". Hours of 100 or more print with three digits.
     */
    public static String formatDuration(double duration) {//todo check the rounding stuff in between
        int hr = (int) (duration / 3600);
        duration -= hr * 3600.0;
        int min = (int) (duration / 60);
        int sec = (int) (duration - min * 60.0);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hr, min, sec);
    }

    /**
     * Takes hours, converts them to seconds, then splits: 1.5 becomes 5400 s, which gives "01:30".
     * Partial minutes are truncated.
     */
    public static String formatDurationHrs(double duration) {//TODO check the rounding stuff in between
        duration *= 3600.0;
        int hr = (int) (duration / 3600);
        duration -= hr * 3600.0;
        int min = (int) (duration / 60);
        int sec = (int) (duration - min * 60.0);
        return String.format(Locale.getDefault(), "%02d:%02d", hr, min);
    }

    /**
     * Takes pace as decimal minutes and returns "m:ss". For 6.2 the seconds are (int)(60 * 0.2) =
     * 12, giving "6:12"; with hardRound and a base of 5 they round up to 15, giving "6:15". A pace
     * of 0 or less, or above 100, gives "--:--".
     */
    public static String formatNumericPace(double pace, boolean hardRound) {
        // hardRound needs paceIncrementDelta of at least 1; a smaller value truncates base to 0,
        // and the modulo below would then throw ArithmeticException.
        int base = (int) paceIncrementDelta;
        int paceMinutes = (int) Math.floor(pace);
        int paceSeconds = (int) (60.0 * (pace - Math.floor(pace)));

        // round the seconds up to the next multiple of the pace increment
        if (hardRound) {
            if (paceSeconds % base != 0) {
                // Integer ceiling to a multiple of base: 12 becomes (4 + 12) / 5 * 5 = 15. A
                // result of 60 carries into the minutes, so 6.97 (58 s) prints as "7:00".
                paceSeconds = ((base - 1 + paceSeconds) / base) * base;
                if (paceSeconds >= 60) {
                    paceSeconds = 0;
                    paceMinutes++;
                }
            }
        }


        String paceString = "--:--";

        if (pace > 0.0 && pace <= 100.0) {
            paceString = "";
            paceString += Integer.toString(paceMinutes) + ":";
            if (paceSeconds < 10) paceString += "0";
            paceString += Integer.toString(paceSeconds);
        }

        return paceString;
    }

    /**
     * Returns 60 / speed, so 10 gives 6.0 and 12 gives 5.0. Speeds of 0.001 or less return 0.0,
     * which formatNumericPace shows as "--:--".
     */
    public static double getPaceFromSpeed(double speed) {
        double pace = 0.0;
        if (speed > 0.001) {
            pace = 1.0 / (speed / 60.0);
            if (pace < 0.0001) pace = 0.0;
        }
        return pace;
    }

    /**
     * Rounds to the nearest tenth by adding 0.5 and truncating: 9.96 gives (int) 100.1 = 100, so
     * 10.0. Truncation moves toward zero, so negative inputs round differently, and dividing by a
     * float keeps float precision in the returned double.
     */
    public static double roundSpeed(double value) {
        int factor = 10;
        int n = (int) (value * factor + 0.5);
        return n / (float) factor;
    }

    /**
     * The inverse of getPaceFromSpeed, so 6 gives 10. This is double division, so a pace of 0
     * returns Infinity instead of throwing.
     */
    public static double getSpeedFromPace(double pace) {
        double velocity = 1.0 / pace * 60.0;
        return velocity;
    }

    /**
     * Uses the default locale and time zone; the pattern contains no colons or spaces.
     */
    public static String getStampedFolderName(long ts) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return sdf.format(new Date(ts));
    }

    /**
     * Replaces the stamp taken at class load with one for the current clock time, so folders named
     * after this call get a new name.
     */
    public static void resetAppStartStampedFolderName() {
        ConfigurationParameters.appStartStampedFolderName = ConfigurationParameters.getStampedFolderName(Clock.now());
    }
}
