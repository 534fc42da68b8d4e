/*
 * Synchronizes one user's profile and settings with a server as an Android AsyncTask.
 * doInBackground takes a callback URL, a session string and an action code, opens a
 * ServerConnection, and then either uploads or downloads, in both cases the profile first and the
 * settings second. Requests are form-encoded query strings and replies are JSON. Downloaded values
 * replace the app's only when the server's lastModifiedDate is strictly later than the local one.
 * Static two-way maps translate app enums to server codes on upload and back on download, and
 * onPostExecute turns the returned error string into a SyncTaskResult for an optional listener.
 */
package com.alvedor.rufus.server;

import android.net.Uri;
import android.os.AsyncTask;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.common.TwoWayHashmap;
import com.alvedor.rufus.environment.Address;
import com.alvedor.rufus.environment.PlotParameters;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Up- and downloads user profile data from server in background.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class UserSyncTask extends AsyncTask<String, Boolean, String> {

    /**
     * Log tag taken from the simple class name, so entries read UserSyncTask.
     */
    private static final String TAG = UserSyncTask.class.getSimpleName();

    /**
     * Action codes are passed to execute as the third string parameter, for example "1" for
     * upload. doInBackground parses that string and switches on it, and getActionString maps the
     * number back to a name for logging.
     */
    public final static int UPLOAD = 1;
    public final static int DOWNLOAD = 2;

    /**
     * Connection and action state, filled in from the execute parameters at the start of
     * doInBackground. When fewer than three parameters arrive, action stays 0, so the failure log
     * then reads UNKNOWN.
     */
    private String callbackURL;
    private String session;
    private int action;

    /**
     * Two-way maps between app values and the codes the server stores. getForward turns an app
     * value into the server code for upload, and getBackward turns a server code into the app
     * value for download, so each pair added below serves both directions.
     */
    private static final TwoWayHashmap<User.Gender, String> GENDER_MAP = new TwoWayHashmap<User.Gender, String>();
    private static final TwoWayHashmap<UserPreferences.Language, String> LANGUAGE_MAP = new TwoWayHashmap<UserPreferences.Language, String>();
    private static final TwoWayHashmap<UserPreferences.DateFormat, Integer> DATE_FORMAT_MAP = new TwoWayHashmap<UserPreferences.DateFormat, Integer>();
    private static final TwoWayHashmap<UserPreferences.TimeFormat, Integer> TIME_FORMAT_MAP = new TwoWayHashmap<UserPreferences.TimeFormat, Integer>();
    private static final TwoWayHashmap<UserPreferences.Units, Integer> UNITS_MAP = new TwoWayHashmap<UserPreferences.Units, Integer>();
    private static final TwoWayHashmap<UserPreferences.SpeedDisplayMode, Integer> SPEED_DISPLAY_MODE_MAP = new TwoWayHashmap<UserPreferences.SpeedDisplayMode, Integer>();
    private static final TwoWayHashmap<BioSensorService.ConnectionType, Integer> BIOSENSOR_CONNECTION_TYPE_MAP = new TwoWayHashmap<BioSensorService.ConnectionType, Integer>();
    private static final TwoWayHashmap<UserPreferences.HeartRateControlResponseTime, Integer> HEART_RATE_CONTROL_REPONSE_TIME_MAP = new TwoWayHashmap<UserPreferences.HeartRateControlResponseTime, Integer>();
    private static final TwoWayHashmap<UserPreferences.RemoteControlResponseTime, Integer> REMOTE_CONTROL_RESPONSE_TIME_MAP = new TwoWayHashmap<UserPreferences.RemoteControlResponseTime, Integer>();

    static {
        // Gender codes are lower-case names. Download does not use this map; it upper-cases the
        // server string and calls valueOf, so "female" becomes FEMALE.
        GENDER_MAP.add(User.Gender.MALE, "male");
        GENDER_MAP.add(User.Gender.FEMALE, "female");

        LANGUAGE_MAP.add(UserPreferences.Language.ENGLISH, "en");
        LANGUAGE_MAP.add(UserPreferences.Language.GERMAN, "ge");

        // These numeric codes for date format, time format, units, speed display, sensor
        // connection and the two response times are what travels over the wire. Changing one
        // changes both what upload sends and how download reads it.
        DATE_FORMAT_MAP.add(UserPreferences.DateFormat.MMDDYYYY, 1);
        DATE_FORMAT_MAP.add(UserPreferences.DateFormat.DDMMYYYY, 2);

        TIME_FORMAT_MAP.add(UserPreferences.TimeFormat.H24, 1);
        TIME_FORMAT_MAP.add(UserPreferences.TimeFormat.H12, 2);

        UNITS_MAP.add(UserPreferences.Units.METRIC, 1);
        UNITS_MAP.add(UserPreferences.Units.IMPERIAL, 2);

        SPEED_DISPLAY_MODE_MAP.add(UserPreferences.SpeedDisplayMode.PACE, 1);
        SPEED_DISPLAY_MODE_MAP.add(UserPreferences.SpeedDisplayMode.VELOCITY, 2);

        BIOSENSOR_CONNECTION_TYPE_MAP.add(BioSensorService.ConnectionType.ANT, 1);
        BIOSENSOR_CONNECTION_TYPE_MAP.add(BioSensorService.ConnectionType.BT_SMART, 2);

        HEART_RATE_CONTROL_REPONSE_TIME_MAP.add(UserPreferences.HeartRateControlResponseTime.FAST, 1);
        HEART_RATE_CONTROL_REPONSE_TIME_MAP.add(UserPreferences.HeartRateControlResponseTime.MODERATE, 2);
        HEART_RATE_CONTROL_REPONSE_TIME_MAP.add(UserPreferences.HeartRateControlResponseTime.SLOW, 3);

        REMOTE_CONTROL_RESPONSE_TIME_MAP.add(UserPreferences.RemoteControlResponseTime.FAST, 1);
        REMOTE_CONTROL_RESPONSE_TIME_MAP.add(UserPreferences.RemoteControlResponseTime.MODERATE, 2);
        REMOTE_CONTROL_RESPONSE_TIME_MAP.add(UserPreferences.RemoteControlResponseTime.SLOW, 3);
    }

    /**
     * The task reads this user on upload and writes into it on download. The same object is handed
     * to the listener in the result.
     */
    private final User user;
    /**
     * Created in doInBackground from the callback URL and closed in its finally block. It stays
     * null before that, or when creating the connection throws.
     */
    private ServerConnection server;
    /**
     * Timestamp pattern used for lastModifiedDate in both directions, and for the date of birth on
     * upload. Each task has its own instance, and only the background methods use it, since
     * SimpleDateFormat keeps mutable state while parsing and formatting.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * May be null, in which case onPostExecute only logs a failure and reports nothing.
     */
    private final IUserProfileSyncResultListener syncListener;


    /**
     * Keeps only the user and the listener. The connection, session and action are filled in once
     * doInBackground receives its parameters.
     */
    public UserSyncTask(User user, IUserProfileSyncResultListener syncListener) {
        this.user = user;
        this.server = null;
        this.action = 0;
        this.syncListener = syncListener;
    }

    /**
     * Called once per task from onPostExecute, which AsyncTask runs on the UI thread.
     */
    public interface IUserProfileSyncResultListener {
        void onUserProfileSyncTaskResult(SyncTaskResult result);
    }

    /**
     * Data type for passing result from sync task
     */
    public static class SyncTaskResult {
        /**
         * These fields are set only through Builder, since the constructor is private.
         */
        private User user;
        private boolean wasSyncSuccessful;
        private String errorMsg;

        private SyncTaskResult() {}

        public User getUser() {
            return user;
        }

        /**
         * True exactly when doInBackground returned a null error message.
         */
        public boolean isWasSyncSuccessful() {
            return wasSyncSuccessful;
        }

        /**
         * Null on success; otherwise holds the message doInBackground returned.
         */
        public String getErrorMsg() {
            return errorMsg;
        }

        /**
         * Builder fills one SyncTaskResult in place, and build returns that same instance. Any
         * with call made after build therefore still changes the result that was already handed
         * out.
         */
        public static class Builder {
            private final SyncTaskResult syncTaskResult;

            public Builder() {
                syncTaskResult = new SyncTaskResult();
            }

            public Builder withUser(User user) {
                syncTaskResult.user = user;
                return this;
            }

            public Builder withSyncSuccess(boolean wasSyncSuccessful) {
                syncTaskResult.wasSyncSuccessful = wasSyncSuccessful;
                return this;
            }

            public Builder withErrorMsg(String errorMsg) {
                syncTaskResult.errorMsg = errorMsg;
                return this;
            }

            public SyncTaskResult build() {
                return syncTaskResult;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(String... mParams) {
        // Null means success. Every failure path below either returns a message or sets one here.
        String errorMsg = null;
        // Expects the callback URL, the session and the action code, in that order; any further
        // parameters are ignored. With fewer than three, the task ends before any connection is
        // opened.
        if (mParams.length < 3) {
            return "Invalid number of parameters";
        }

        callbackURL = mParams[0];
        session = mParams[1];
        // The action must be a decimal string such as "2". An int other than UPLOAD or DOWNLOAD
        // reaches the default branch, which exchanges nothing and leaves errorMsg null, so the
        // listener sees a successful sync.
        action = Integer.parseInt(mParams[2]);

        // Checked before connecting because every request puts the user id into login, userId and
        // data[id].
        if (user == null) {
            errorMsg = "User is null";
            return errorMsg;
        }
        if (!user.hasValidUserId()) {
            errorMsg = "User has invalid Id";
            return errorMsg;
        }

        try {
            // One connection serves all requests of this run and is closed in finally on every
            // path.
            server = new ServerConnection(callbackURL);

            switch (action) {
                case UPLOAD:
                    // The profile goes first. If the server rejects it, the settings are not sent
                    // at all. Only -1 counts as a rejection, so any other id, including 0, is
                    // treated as accepted.
                    if (sendUserProfile() == -1) {
                        errorMsg = "Server rejected user profile";
                        break;
                    }
                    if (sendUserSettings() == -1) {
                        errorMsg = "Server rejected user settings";
                    }
                    break;

                case DOWNLOAD:
                    // The profile is fetched and applied before the settings are queried. When the
                    // settings step then fails, the user object already holds any newer profile
                    // values.
                    JSONObject profileData = queryUserProfile();
                    if (profileData == null) {
                        errorMsg = "Server returned no user profile";
                        break;
                    }
                    // Bad profile data arrives here as an exception, such as a missing key, an
                    // unparsable date or an unparsable number, and is caught below. Because the
                    // setters run one by one, such an exception can leave some user fields updated
                    // and others not.
                    updateUserProfile(profileData);

                    JSONObject settingsData = queryUserSettings();
                    if (settingsData == null) {
                        errorMsg = "Server returned no user settings";
                        break;
                    }
                    // Settings errors behave like profile errors: the setters that ran before a
                    // throw stay applied, and the later ones do not run.
                    updateUserSettings(settingsData);
                    break;
                default:
                    break;
            }
        } catch (MalformedURLException e) {
            errorMsg = "Unable to open URL: " + e;
        } catch (JSONException e) {
            errorMsg = "Unable to parse JSON: " + e;
        } catch (IOException e) {
            errorMsg = "Unable to receive profile: " + e;
        } catch (ParseException e) {
            errorMsg = "Unable to parse data: " + e;
        } catch (NumberFormatException e) {
            errorMsg = "Server returned invalid number format: " + e;
        } finally {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to close server connection", e);
            }
        }
        // This value becomes the argument of onPostExecute.
        return errorMsg;
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        // Runs on the UI thread after doInBackground has returned, so it sees the action and user
        // values set in the background.
        super.onPostExecute(errorMsg);
        // Success is judged only by the message being null. For example, an unknown action code
        // returns null and counts as success.
        boolean wasSyncSuccessful = errorMsg == null;

        if (!wasSyncSuccessful) {
            Log.e(TAG, "Failed to " + getActionString() + " profile: " + errorMsg);
        }

        if (syncListener != null) {
            SyncTaskResult result = new SyncTaskResult.Builder()
                    .withUser(user)
                    .withSyncSuccess(wasSyncSuccessful)
                    .withErrorMsg(errorMsg)
                    .build();

            syncListener.onUserProfileSyncTaskResult(result);
        }
    }

    /**
     * Names the action for the failure log. For example, 0 yields UNKNOWN when the parameters were
     * missing.
     */
    private String getActionString() {
        switch (action) {
            case UPLOAD:
                return "UPLOAD";
            case DOWNLOAD:
                return "DOWNLOAD";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Asks the server for the stored profile and returns the parsed data object. It returns null
     * when the reply's result is false or absent, and throws JSONException when the reply cannot
     * be parsed.
     */
    private JSONObject queryUserProfile() throws IOException, JSONException {
        Log.d(TAG, "Querying user profile");

        JSONObject profile = null;

        // Only query parameters are set, so getEncodedQuery yields just the form body. For
        // example, with session abc and user id 7 it gives
        // action=getUserProfile&session=abc&login=7&userId=7, with values percent-encoded.
        Uri.Builder uriBuilder = new Uri.Builder()
            .appendQueryParameter("action", "getUserProfile")
            .appendQueryParameter("session", session)
            .appendQueryParameter("login", Integer.toString(user.getUserId()))
            .appendQueryParameter("userId", Integer.toString(user.getUserId()));

        String msg = uriBuilder.build().getEncodedQuery();
        server.send(msg);

        //Wait for answer
        String response = server.receive();
        Log.d(TAG, "Server returned user profile: " + response);

        JSONObject jsonResponse = new JSONObject(response);
        // Query replies carry result as a boolean. The set replies are read differently: they are
        // checked for the number 1.
        boolean isSuccess = jsonResponse.optBoolean("result", false);
        if (isSuccess) {
            // The profile sits under data and is read as text, then parsed again into its own
            // object. A missing data key throws JSONException.
            String dataStr = jsonResponse.getString("data");
            profile = new JSONObject(dataStr);
        } else {
            Log.e(TAG, "Failed to query user profile: server returned result false");
        }

        return profile;
    }

    /**
     * Applies a downloaded profile to the user only when the server copy is newer, and returns
     * true whenever it finishes. Bad or missing fields throw instead of returning.
     */
    private boolean updateUserProfile(JSONObject profileDataFromServer) throws JSONException, ParseException {
        Date lastModifiedDateApp = user.getLastModified();
        Log.d(TAG, "modifiedDateApp for user profile: " + lastModifiedDateApp);
        // Parsed with the yyyy-MM-dd HH:mm:ss pattern; any other layout throws ParseException.
        Date lastModifiedDateServer = sdf.parse(profileDataFromServer.getString("lastModifiedDate"));
        Log.d(TAG, "modifiedDateServer for user profile:  " + lastModifiedDateServer);

        // The subscription flag is taken from the server on every download, whatever the
        // timestamps say. "1" gives true, any other integer gives false, and a non-integer throws
        // NumberFormatException.
        user.setHasTrainingPlanSubscription(Integer.parseInt(profileDataFromServer.getString("trainingPlanSubscription")) == 1);

        // Strictly later only. Equal timestamps keep the app's values, and so does a server date
        // earlier than the app's.
        if (lastModifiedDateServer.after(lastModifiedDateApp)) {
            // profile on the server is newer -> update app profile with server profile
            Log.d(TAG, "Updating user profile from server");

            // The date of birth is read as a plain date without a time, so it needs its own
            // yyyy-MM-dd pattern.
            SimpleDateFormat sdfDobFormat = new SimpleDateFormat("yyyy-MM-dd");

            user.setEmail(profileDataFromServer.getString("email"));
            user.setFirstName(profileDataFromServer.getString("firstName"));
            user.setLastName(profileDataFromServer.getString("lastName"));
            // The server sends gender as lower-case text, and upper-casing maps "male" to MALE.
            // Text that names no Gender constant makes valueOf throw IllegalArgumentException.
            user.setGender(User.Gender.valueOf(profileDataFromServer.getString("gender").toUpperCase()));
            user.setDateOfBirth(sdfDobFormat.parse(profileDataFromServer.getString("dateOfB")));

            // Numbers arrive as strings and are parsed here. The "restingHr" value fills the
            // user's minimum heart rate.
            user.setMaxHRInBpm(Integer.parseInt(profileDataFromServer.getString("maxHr")));
            user.setMinHRInBpm(Integer.parseInt(profileDataFromServer.getString("restingHr")));
            user.setWeightInKg(Float.parseFloat(profileDataFromServer.getString("weight")));
            user.setHeightInCm(Float.parseFloat(profileDataFromServer.getString("height")));
            user.setAvgCadence(Float.parseFloat(profileDataFromServer.getString("avgCadence")));
            user.setSkypeId(profileDataFromServer.getString("skypeId"));
            user.setPhoneNum(profileDataFromServer.getString("phoneNum"));
            user.setFitnessLevel(Integer.parseInt(profileDataFromServer.getString("fitnessLevel")));
            user.setUserType(profileDataFromServer.getString("userType"));
            user.setBodyMassIndex(Integer.parseInt(profileDataFromServer.getString("bodyMassIndex")));

            // Each address is built anew from its suffixed keys and replaces the user's previous
            // address object rather than editing it.
            Address invoiceAddress = new Address();
            invoiceAddress.setCompany(profileDataFromServer.getString("companyInvoice"));
            invoiceAddress.setAddressLine1(profileDataFromServer.getString("address1Invoice"));
            invoiceAddress.setAddressLine2(profileDataFromServer.getString("address2Invoice"));
            invoiceAddress.setPostalCode(profileDataFromServer.getString("postalCodeInvoice"));
            invoiceAddress.setCity(profileDataFromServer.getString("cityInvoice"));
            invoiceAddress.setCountry(profileDataFromServer.getString("countryInvoice"));
            invoiceAddress.setCountryId(profileDataFromServer.getString("countryInvoiceId"));
            invoiceAddress.setState(profileDataFromServer.getString("stateInvoice"));
            invoiceAddress.setStateId(profileDataFromServer.getString("stateInvoiceId"));
            user.setInvoiceAddress(invoiceAddress);

            Address shippingAddress = new Address();
            shippingAddress.setCompany(profileDataFromServer.getString("companyShipping"));
            shippingAddress.setAddressLine1(profileDataFromServer.getString("address1Shipping"));
            shippingAddress.setAddressLine2(profileDataFromServer.getString("address2Shipping"));
            shippingAddress.setPostalCode(profileDataFromServer.getString("postalCodeShipping"));
            shippingAddress.setCity(profileDataFromServer.getString("cityShipping"));
            shippingAddress.setCountry(profileDataFromServer.getString("countryShipping"));
            shippingAddress.setCountryId(profileDataFromServer.getString("countryShippingId"));
            shippingAddress.setState(profileDataFromServer.getString("stateShipping"));
            shippingAddress.setStateId(profileDataFromServer.getString("stateShippingId"));
            user.setShippingAddress(shippingAddress);

            // Adopting the server timestamp makes both copies equal. The next download then leaves
            // the profile alone until one side changes it again.
            user.setLastModified(lastModifiedDateServer);

        } else {
            Log.d(TAG, "Not updating profile with server values: is already up to date");
        }

        return true;
    }

    /**
     * Sends profile data from the app to the server
     *
     * @return the id returned by the server, or -1 on failure
     * @throws IOException
     */
    private int sendUserProfile() throws IOException, JSONException {
        Log.d(TAG, "Sending user profile for " + user.getUserId() + " to server");

        // Every profile field travels as a data[name] form parameter, using the same key names the
        // download reads. Gender goes through GENDER_MAP and dates through sdf. The invoice and
        // shipping addresses must be set, since their getters are read through here.
        Uri.Builder uriBuilder = new Uri.Builder()
            .appendQueryParameter("action", "setUserProfile")
            .appendQueryParameter("session", session)
            .appendQueryParameter("login", Integer.toString(user.getUserId()))
            .appendQueryParameter("userId", Integer.toString(user.getUserId()))

            .appendQueryParameter("data[id]", Integer.toString(user.getUserId()))
            .appendQueryParameter("data[firstName]", user.getFirstName())
            .appendQueryParameter("data[lastName]", user.getLastName())
            .appendQueryParameter("data[gender]", GENDER_MAP.getForward(user.getGender()))
            .appendQueryParameter("data[dateOfB]", sdf.format(user.getDateOfBirth()))
            .appendQueryParameter("data[email]", user.getEmail())
            .appendQueryParameter("data[maxHr]", Float.toString(user.getMaxHRInBpm()))
            .appendQueryParameter("data[restingHr]", Float.toString(user.getMinHRInBpm()))
            .appendQueryParameter("data[bodyMassIndex]", Integer.toString(user.getBodyMassIndex()))
            .appendQueryParameter("data[fitnessLevel]", Integer.toString(user.getFitnessLevel()))

            .appendQueryParameter("data[companyInvoice]", user.getInvoiceAddress().getCompany())
            .appendQueryParameter("data[companyShipping]", user.getShippingAddress().getCompany())
            .appendQueryParameter("data[address1Invoice]", user.getInvoiceAddress().getAddressLine1())
            .appendQueryParameter("data[address2Invoice]", user.getInvoiceAddress().getAddressLine2())
            .appendQueryParameter("data[postalCodeInvoice]", user.getInvoiceAddress().getPostalCode())
            .appendQueryParameter("data[cityInvoice]", user.getInvoiceAddress().getCity())
            .appendQueryParameter("data[countryInvoice]", user.getInvoiceAddress().getCountry())
            .appendQueryParameter("data[countryInvoiceId]", user.getInvoiceAddress().getCountryId())
            .appendQueryParameter("data[stateInvoice]", user.getInvoiceAddress().getState())
            .appendQueryParameter("data[stateInvoiceId]", user.getInvoiceAddress().getStateId())

            .appendQueryParameter("data[address1Shipping]", user.getShippingAddress().getAddressLine1())
            .appendQueryParameter("data[address2Shipping]", user.getShippingAddress().getAddressLine2())
            .appendQueryParameter("data[postalCodeShipping]", user.getShippingAddress().getPostalCode())
            .appendQueryParameter("data[cityShipping]", user.getShippingAddress().getCity())
            .appendQueryParameter("data[countryShipping]", user.getShippingAddress().getCountry())
            .appendQueryParameter("data[countryShippingId]", user.getShippingAddress().getCountryId())
            .appendQueryParameter("data[stateShipping]", user.getShippingAddress().getState())
            .appendQueryParameter("data[stateShippingId]", user.getShippingAddress().getStateId())

            .appendQueryParameter("data[skypeId]", user.getSkypeId())
            .appendQueryParameter("data[phoneNum]", user.getPhoneNum())
            .appendQueryParameter("data[weight]", Float.toString(user.getWeightInKg()))
            .appendQueryParameter("data[height]", Float.toString(user.getHeightInCm()))
            .appendQueryParameter("data[avgCadence]", Float.toString(user.getAvgCadence()))

            .appendQueryParameter("data[lastModifiedDate]", sdf.format(user.getLastModified()))
            .appendQueryParameter("data[profileFromApp]", session);

        String msg = uriBuilder.build().getEncodedQuery();
        // the query carries the session token, so it is not logged
        Log.d(TAG, "Sending user profile info");
        server.send(msg);

        //Wait for answer
        String response = server.receive();

        JSONObject jsonResponse = new JSONObject(response);
        // Success requires result to be the number 1, and the server id is then read from id. For
        // example, {"result":1,"id":42} gives 42, while {"result":0} or a missing id gives -1,
        // which doInBackground treats as a rejection.
        boolean isSuccess = jsonResponse.optInt("result", -1) == 1;
        int id = -1;
        if (isSuccess) {
            id = jsonResponse.optInt("id", -1);
        }

        return id;
    }

    /**
     * Same request shape as queryUserProfile, but with the getUserSettings action. It returns null
     * when result is false or absent.
     */
    private JSONObject queryUserSettings() throws IOException, JSONException {
        Log.d(TAG, "Querying user settings");

        JSONObject settings = null;

        Uri.Builder uriBuilder = new Uri.Builder()
                .appendQueryParameter("action", "getUserSettings")
                .appendQueryParameter("session", session)
                .appendQueryParameter("login", Integer.toString(user.getUserId()))
                .appendQueryParameter("userId", Integer.toString(user.getUserId()));

        String msg = uriBuilder.build().getEncodedQuery();
        server.send(msg);

        //Wait for answer
        String response = server.receive();

        JSONObject jsonResponse = new JSONObject(response);
        Log.d(TAG, "Server returned user settings: " + response);
        boolean isSuccess = jsonResponse.optBoolean("result", false);
        if (isSuccess) {
            String dataStr = jsonResponse.getString("data");
            settings = new JSONObject(dataStr);
        } else {
            Log.e(TAG, "Failed to query user settings: server returned result false");
        }

        return settings;
    }

    /**
     * Applies downloaded settings only when the server copy is strictly newer. Codes are
     * translated through the backward maps, and 1/0 integers become booleans.
     */
    private void updateUserSettings(JSONObject settingsFromServer) throws JSONException, ParseException, NumberFormatException {
        UserPreferences userPreferences = user.getUserPreferences();

        Date lastModifiedDateApp = userPreferences.getLastModified();
        Log.d(TAG, "modifiedDateApp for user preferences: " + lastModifiedDateApp);

        // Uses the same timestamp pattern as the profile, so a different layout throws
        // ParseException.
        Date lastModifiedDateServer = sdf.parse(settingsFromServer.getString("lastModifiedDate"));
        if (lastModifiedDateServer == null) {
            Log.e(TAG, "Failed to parse lastModifiedDate");
        } else {
            Log.d(TAG, "modifiedDateServer for user preferences:  " + lastModifiedDateServer);

            if (lastModifiedDateServer.after(lastModifiedDateApp)) {
                Log.d(TAG, "Updating user preferences from server");

                // Language arrives as a string code such as "en". The other enum settings arrive
                // as integers read with getInt, which throws JSONException when a key is missing.
                userPreferences.setLanguage(LANGUAGE_MAP.getBackward(settingsFromServer.getString("language")));
                userPreferences.setDateFormat(DATE_FORMAT_MAP.getBackward(settingsFromServer.getInt("dateFormat")));
                userPreferences.setTimeFormat(TIME_FORMAT_MAP.getBackward(settingsFromServer.getInt("timeFormat")));
                userPreferences.setUnits(UNITS_MAP.getBackward(settingsFromServer.getInt("meassurmentSystem")));
                userPreferences.setPulseControlMinSpeed(Float.parseFloat(settingsFromServer.getString("minVelocity")));
                userPreferences.setPulseControlMaxSpeed(Float.parseFloat(settingsFromServer.getString("maxVelocity")));
                userPreferences.setSpeedDisplayMode(SPEED_DISPLAY_MODE_MAP.getBackward(settingsFromServer.getInt("mode")));
                userPreferences.setBioSensorConnectionType(BIOSENSOR_CONNECTION_TYPE_MAP.getBackward(settingsFromServer.getInt("hrType")));

                userPreferences.setHeartRateControlResponseTime(HEART_RATE_CONTROL_REPONSE_TIME_MAP.getBackward(settingsFromServer.getInt("hrResponsivness")));
                userPreferences.setRemoteControlResponseTime(REMOTE_CONTROL_RESPONSE_TIME_MAP.getBackward(settingsFromServer.getInt("remoteControlResponsivness")));

                // A flag counts as true only for 1; 0 or any other integer gives false.
                userPreferences.setAutoConnectBioSensor(1 == settingsFromServer.getInt("hrAutoConnect"));
                userPreferences.setGPSDataCollectionEnabled(1 == settingsFromServer.getInt("enableGPS"));
                userPreferences.setRSSIMeasurementEnabled(1 == settingsFromServer.getInt("enableRSSI"));

                // create PlotParameters from server Data
                PlotParameters plotParameters = new PlotParameters();
                // The server keeps only the width of the distance range, so the plot restarts at 0
                // km. An upload with min 2.0 and max 7.5 sends 5.5, and a later download sets min
                // 0.0 and max 5.5.
                plotParameters.setDistancePlotMinInKm(0.0);
                plotParameters.setDistancePlotMaxInKm(Double.parseDouble(settingsFromServer.getString("plotDistance")));
                plotParameters.setPlotTimeRangeInMin(Double.parseDouble(settingsFromServer.getString("plotTime")));
                plotParameters.setHeartRatePlotMaxInBpm(Double.parseDouble(settingsFromServer.getString("plotMaxHr")));
                plotParameters.setHeartRatePlotMinInBpm(Double.parseDouble(settingsFromServer.getString("plotMinHr")));
                plotParameters.setSpeedPlotMaxInKmh(Double.parseDouble(settingsFromServer.getString("plotMaxVelocity")));
                plotParameters.setSpeedPlotMinInKmh(Double.parseDouble(settingsFromServer.getString("plotMinVelocity")));

                // set on userPreferences
                userPreferences.setPlotParameters(plotParameters);

                // Taking the server timestamp stops later downloads from reapplying the same
                // settings.
                userPreferences.setLastModified(lastModifiedDateServer);
            } else {
                Log.d(TAG, "Not modifying user settings: is already up to date");
            }
        }
    }

    /**
     * Sends the settings using the forward maps and 1/0 flags, then reads the reply like
     * sendUserProfile: the server id on result 1, otherwise -1.
     */
    private int sendUserSettings() throws IOException, JSONException {
        Log.d(TAG, "Sending user settings for " + user.getUserId() + " to server");

            // Both the preferences and their plot parameters must be non-null, since every getter
            // in the request below reads through them.
            UserPreferences userPreferences = user.getUserPreferences();
            PlotParameters plotParams = userPreferences.getPlotParameters();

            // Keys match the ones updateUserSettings reads. The plotDistance value is the absolute
            // width of the distance range, so min 7.5 with max 2.0 also sends 5.5.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendQueryParameter("action", "setUserSettings")
                    .appendQueryParameter("session", session)
                    .appendQueryParameter("login", Integer.toString(user.getUserId()))
                    .appendQueryParameter("userId", Integer.toString(user.getUserId()))

                    .appendQueryParameter("data[id]", Integer.toString(user.getUserId()))

                    // convert app specific value to server specific setting
                    .appendQueryParameter("data[language]", LANGUAGE_MAP.getForward(userPreferences.getLanguage()))
                    .appendQueryParameter("data[dateFormat]", Integer.toString(DATE_FORMAT_MAP.getForward(userPreferences.getDateFormat())))
                    .appendQueryParameter("data[timeFormat]", Integer.toString(TIME_FORMAT_MAP.getForward(userPreferences.getTimeFormat())))
                    .appendQueryParameter("data[meassurmentSystem]", Integer.toString(UNITS_MAP.getForward(userPreferences.getUnits())))
                    .appendQueryParameter("data[maxVelocity]", Float.toString(userPreferences.getPulseControlMaxSpeed()))
                    .appendQueryParameter("data[minVelocity]", Float.toString(userPreferences.getPulseControlMinSpeed()))
                    .appendQueryParameter("data[mode]", Integer.toString(SPEED_DISPLAY_MODE_MAP.getForward(userPreferences.getSpeedDisplayMode())))
                    .appendQueryParameter("data[hrType]", Integer.toString(BIOSENSOR_CONNECTION_TYPE_MAP.getForward(userPreferences.getBioSensorConnectionType())))

                    .appendQueryParameter("data[hrResponsivness]", Integer.toString(HEART_RATE_CONTROL_REPONSE_TIME_MAP.getForward(userPreferences.getHeartRateControlResponseTime())))
                    .appendQueryParameter("data[remoteControlResponsivness]", Integer.toString(REMOTE_CONTROL_RESPONSE_TIME_MAP.getForward(userPreferences.getRemoteControlResponseTime())))

                    .appendQueryParameter("data[hrAutoConnect]", Integer.toString(userPreferences.isAutoConnectBioSensor() ? 1 : 0))

                    .appendQueryParameter("data[enableGPS]", Integer.toString(userPreferences.isGPSDataCollectionEnabled() ? 1 : 0))
                    .appendQueryParameter("data[enableRSSI]", Integer.toString(userPreferences.isRSSIMeasurementEnabled() ? 1 : 0))

                    // plotParams
                    .appendQueryParameter("data[plotDistance]", Double.toString(Math.abs(plotParams.getDistancePlotMaxInKm() - plotParams.getDistancePlotMinInKm())))
                    .appendQueryParameter("data[plotTime]", Double.toString(plotParams.getPlotTimeRangeInMin()))
                    .appendQueryParameter("data[plotMaxHr]", Double.toString(plotParams.getHeartRatePlotMaxInBpm()))
                    .appendQueryParameter("data[plotMinHr]", Double.toString(plotParams.getHeartRatePlotMinInBpm()))
                    .appendQueryParameter("data[plotMaxVelocity]", Double.toString(plotParams.getSpeedPlotMaxInKmh()))
                    .appendQueryParameter("data[plotMinVelocity]", Double.toString(plotParams.getSpeedPlotMinInKmh()))

                    .appendQueryParameter("data[lastModifiedDate]", sdf.format(userPreferences.getLastModified()));

            String msg = uriBuilder.build().getEncodedQuery();
            // the query carries the session token, so it is not logged
            Log.d(TAG, "Sending user settings");
            server.send(msg);

            //Wait for answer
            String response = server.receive();

            JSONObject jsonResponse = new JSONObject(response);
            // A missing or non-numeric result counts as failure through the -1 default, which
            // doInBackground reports as a rejection of the settings.
            boolean isSuccess = jsonResponse.optInt("result", -1) == 1;
            int id = -1;
            if (isSuccess) {
                id = jsonResponse.optInt("id", -1);
            }
            return id;

    }

}
