/*
 * Synchronizes one user's profile and settings with a server on a background thread.
 * doInBackground takes the server URL, a session string and a direction code as string parameters,
 * then either uploads the profile and then the settings, or fetches both and applies them to the
 * local objects. The static BiMap tables turn enum values into wire codes on upload and turn codes
 * back into enums on download. The outcome is an error message, or null on success, which
 * onPostExecute wraps into a SyncResult for the listener. The connection, session and direction
 * fields are only set inside doInBackground, so every helper depends on running after that point.
 */
package app.network;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;

import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.BiMap;
import app.download.FileLogger;
import app.settings.MediaInfo;
import app.settings.SettingsModel;
import app.settings.TrainingGoal;
import app.settings.UserProfile;

/**
 * The generic types are the string parameters (URL, session, direction), a Boolean progress type
 * and a String result that holds an error message, with null meaning success.
 */
public class UserSyncTask extends AsyncTask<String, Boolean, String> {
	private static final String TAG = UserSyncTask.class.getSimpleName();
	/**
	 * Only the upload path reads this table, through getValue; applyServerProfile instead
	 * upper-cases the server string and uses Gender.valueOf, so "female" becomes FEMALE.
	 */
	private static final BiMap<UserProfile.Gender, String> genderCodes = new BiMap<>();
	private static final BiMap<SettingsModel.Language, String> languageCodes = new BiMap<>();
	/**
	 * These integer tables are read both ways: getValue on upload and getKey on download. Each
	 * code must therefore map to exactly one enum constant, so that FilterLevel.MODERATE goes out
	 * as 2 and an incoming 2 comes back as MODERATE.
	 */
	private static final BiMap<SettingsModel.DateFormat, Integer> dateNotationCodes = new BiMap<>();
	private static final BiMap<SettingsModel.TimeFormat, Integer> timeFormatCodes = new BiMap<>();
	private static final BiMap<SettingsModel.UnitSystem, Integer> unitSystemCodes = new BiMap<>();
	private static final BiMap<SettingsModel.PaceDisplay, Integer> paceUnitCodes = new BiMap<>();
	private static final BiMap<BioSensorService.BioSensorType, Integer> hrTypeCodes = new BiMap<>();
	private static final BiMap<SettingsModel.SmoothingLevel, Integer> hrResponsivenessCodes = new BiMap<>();
	private static final BiMap<SettingsModel.FilterLevel, Integer> remoteControlResponsivenessCodes = new BiMap<>();

	/**
	 * One pattern is used both to format outgoing timestamps and to parse the server's
	 * lastModifiedDate, so both sides must use this second-precision format. No time zone is set,
	 * so the device's default zone applies.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String serverUrl;
	private String session;
	private final UserProfile user;
	private final SyncListener listener;

	/**
	 * Stays null until doInBackground opens it; the finally block there disconnects it on every
	 * exit path.
	 */
	private HttpConnection connection;
	/**
	 * Stays 0 until doInBackground parses params[2], so a task that returns early reports UNKNOWN
	 * in the log from onPostExecute.
	 */
	private int direction;

	/**
	 * The private constructor means instances can only come from SyncResultBuilder.
	 */
	public static class SyncResult {
		private boolean success;
		private UserProfile user;
		private String error;

		private SyncResult() {
		}

		public boolean isSuccess() {
			return success;
		}

		/**
		 * The builder mutates a single SyncResult, and build returns that same object, so any
		 * setter called after build also changes the result already handed out.
		 */
		public static class SyncResultBuilder {
			private final SyncResult result;

			public SyncResultBuilder() {
				result = new SyncResult();
			}

			public SyncResultBuilder setUser(final UserProfile user) {
				result.user = user;
				return this;
			}

			public SyncResultBuilder setSuccess(final boolean success) {
				result.success = success;
				return this;
			}

			public SyncResultBuilder setError(final String error) {
				result.error = error;
				return this;
			}

			public SyncResult build() {
				return result;
			}
		}
	}

	/**
	 * onPostExecute calls this on the main thread once the background work has ended, whether it
	 * succeeded or failed.
	 */
	public interface SyncListener {
		void onSyncComplete(final SyncResult result);
	}

	static {
		// These are the wire codes used in both directions. The hrType codes do not follow
		// declaration order: ANT is 1, BT_SMART 2, BLUETOOTH 3 and MOCKUP 4.
		genderCodes.put(UserProfile.Gender.MALE, "male");
		genderCodes.put(UserProfile.Gender.FEMALE, "female");
		languageCodes.put(SettingsModel.Language.ENGLISH, "en");
		languageCodes.put(SettingsModel.Language.GERMAN, "ge");
		dateNotationCodes.put(SettingsModel.DateFormat.MMDDYYYY, 1);
		dateNotationCodes.put(SettingsModel.DateFormat.DDMMYYYY, 2);
		timeFormatCodes.put(SettingsModel.TimeFormat.H24, 1);
		timeFormatCodes.put(SettingsModel.TimeFormat.H12, 2);
		unitSystemCodes.put(SettingsModel.UnitSystem.METRIC, 1);
		unitSystemCodes.put(SettingsModel.UnitSystem.IMPERIAL, 2);
		paceUnitCodes.put(SettingsModel.PaceDisplay.PACE, 1);
		paceUnitCodes.put(SettingsModel.PaceDisplay.VELOCITY, 2);
		hrTypeCodes.put(BioSensorService.BioSensorType.BLUETOOTH, 3);
		hrTypeCodes.put(BioSensorService.BioSensorType.MOCKUP, 4);
		hrTypeCodes.put(BioSensorService.BioSensorType.ANT, 1);
		hrTypeCodes.put(BioSensorService.BioSensorType.BT_SMART, 2);
		hrResponsivenessCodes.put(SettingsModel.SmoothingLevel.FAST, 1);
		hrResponsivenessCodes.put(SettingsModel.SmoothingLevel.MODERATE, 2);
		hrResponsivenessCodes.put(SettingsModel.SmoothingLevel.SLOW, 3);
		remoteControlResponsivenessCodes.put(SettingsModel.FilterLevel.FAST, 1);
		remoteControlResponsivenessCodes.put(SettingsModel.FilterLevel.MODERATE, 2);
		remoteControlResponsivenessCodes.put(SettingsModel.FilterLevel.SLOW, 3);
	}

	/**
	 * The dateTimeFormat field initializer runs as part of this constructor, which is why the
	 * locale lint check is suppressed here. Nothing touches the network until the task is
	 * executed.
	 */
	@SuppressLint("SimpleDateFormat")
	public UserSyncTask(final UserProfile user, final SyncListener listener) {
		this.user = user;
		this.connection = null;
		this.direction = 0;
		this.listener = listener;
	}

	// direction 1 uploads to the server, 2 downloads from it
	private String directionName() {
		// Used only to label the failure log in onPostExecute.
		switch (direction) {
		case 1:
			return "UPLOAD";
		case 2:
			return "DOWNLOAD";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Sends action=getUserProfile with the user id as both login and userId. The reply is an
	 * envelope whose data member is itself a JSON string, so it is parsed a second time. Returns
	 * null when result is false or missing, and throws JSONException when result is true but data
	 * is absent.
	 */
	private JSONObject fetchUserProfile() throws IOException, JSONException {
		FileLogger.debug(TAG, "Querying user profile");
		final Uri.Builder query = new Uri.Builder().appendQueryParameter( // @formatter:off
									"action", "getUserProfile").appendQueryParameter( // @formatter:on
									"session", session).appendQueryParameter( // @formatter:off
									"login", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:on
									"userId", Integer.toString(user.getUserId()));
		// The request must be sent before readResponse is called on the same connection.
		connection.sendRequest(query.build().getEncodedQuery());
		final String rawResponse = connection.readResponse();
		FileLogger.debug(TAG, "Server returned user profile: " + rawResponse);
		final JSONObject response = new JSONObject(rawResponse);
		JSONObject data;
		if (response.optBoolean("result", false)) {
			data = new JSONObject(response.getString("data"));
		} else {
			FileLogger.error(TAG, "Failed to query user profile: server returned result false");
			data = null;
		}
		return data;
	}

	/**
	 * Same envelope handling as fetchUserProfile, but for action=getUserSettings; a null return
	 * makes doInBackground skip applying settings.
	 */
	private JSONObject fetchUserSettings() throws IOException, JSONException {
		FileLogger.debug(TAG, "Querying user settings");
		final Uri.Builder query = new Uri.Builder().appendQueryParameter( // @formatter:off
									"action", "getUserSettings").appendQueryParameter( // @formatter:on
									"session", session).appendQueryParameter( // @formatter:off
									"login", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:on
									"userId", Integer.toString(user.getUserId()));
		connection.sendRequest(query.build().getEncodedQuery());
		final String rawResponse = connection.readResponse();
		final JSONObject response = new JSONObject(rawResponse);
		FileLogger.debug(TAG, "Server returned user settings: " + rawResponse);
		JSONObject data;
		if (response.optBoolean("result", false)) {
			data = new JSONObject(response.getString("data"));
		} else {
			FileLogger.error(TAG, "Failed to query user settings: server returned result false");
			data = null;
		}
		return data;
	}

	/**
	 * Returns the server's id when result is the integer 1, otherwise -1. A reply with result 1
	 * but no id also yields -1, and doInBackground treats that as a failed upload.
	 */
	private int uploadUserProfile() throws IOException, JSONException {
		FileLogger.debug(TAG, "Sending user profile for " + user.getUserId() + " to server");
		String parameters; // @formatter:off
		// appendQueryParameter percent-encodes every key and value, so a key such as data[id] goes
		// out as data%5Bid%5D. getEncodedQuery then joins the pairs with '&' into the request
		// body. Floats use Float.toString, so a weight of 72.5 is sent as "72.5", and the birth
		// date is formatted with the full date-time pattern.
		parameters = new Uri.Builder().appendQueryParameter( // @formatter:on
							"action", "setUserProfile").appendQueryParameter( // @formatter:on
							"session", session).appendQueryParameter( // @formatter:off
							"login", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:on
							"userId", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:off
							"data[id]", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:on
							"data[firstName]", user.getFirstName()).appendQueryParameter( // @formatter:off
							"data[lastName]", user.getLastName()).appendQueryParameter( // @formatter:on
							"data[gener]", genderCodes.getValue(user.getGender())).appendQueryParameter( // @formatter:off
							"data[dateOfB]", dateTimeFormat.format(user.getBirthDate())).appendQueryParameter( // @formatter:on
							"data[email]", user.getEmail()).appendQueryParameter( // @formatter:off
							"data[maxHr]", Float.toString(user.getMaxHeartRate())).appendQueryParameter( // @formatter:on
							"data[restingHr]", Float.toString(user.getRestingHeartRate())).appendQueryParameter( // @formatter:off
							"data[bodyMassIndex]", Integer.toString(user.getBodyMassIndex())).appendQueryParameter( // @formatter:on
							"data[fitnessLevel]", Integer.toString(user.getFitnessLevel())).appendQueryParameter( // @formatter:off
							"data[companyInvoice]", user.getInvoiceAddress().getCompany()).appendQueryParameter( // @formatter:on
							"data[companyShipping]", user.getShippingAddress().getCompany()).appendQueryParameter( // @formatter:off
							"data[address1Invoice]", user.getInvoiceAddress().getAddressLine1()).appendQueryParameter( // @formatter:on
							"data[address2Invoice]", user.getInvoiceAddress().getAddressLine2()).appendQueryParameter( // @formatter:off
							"data[postalCodeInvoice]", user.getInvoiceAddress().getPostalCode()).appendQueryParameter( // @formatter:on
							"data[cityInvoice]", user.getInvoiceAddress().getCity()).appendQueryParameter( // @formatter:off
							"data[countryInvoice]", user.getInvoiceAddress().getCountry()).appendQueryParameter( // @formatter:on
							"data[countryInvoiceId]", user.getInvoiceAddress().getCountryId()).appendQueryParameter( // @formatter:off
							"data[stateInvoice]", user.getInvoiceAddress().getState()).appendQueryParameter( // @formatter:on
							"data[stateInvoiceId]", user.getInvoiceAddress().getStateId()).appendQueryParameter( // @formatter:off
							"data[address1Shipping]", user.getShippingAddress().getAddressLine1()).appendQueryParameter( // @formatter:on
							"data[address2Shipping]", user.getShippingAddress().getAddressLine2()).appendQueryParameter( // @formatter:off
							"data[postalCodeShipping]", user.getShippingAddress().getPostalCode()).appendQueryParameter( // @formatter:on
							"data[cityShipping]", user.getShippingAddress().getCity()).appendQueryParameter( // @formatter:off
							"data[countryShipping]", user.getShippingAddress().getCountry()).appendQueryParameter( // @formatter:on
							"data[countryShippingId]", user.getShippingAddress().getCountryId()).appendQueryParameter( // @formatter:off
                            "data[stateShipping]", user.getShippingAddress().getState()).appendQueryParameter( // @formatter:on
							"data[stateShippingId]", user.getShippingAddress().getStateId()).appendQueryParameter( // @formatter:off
							"data[skypeId]", user.getSkypeId()).appendQueryParameter( // @formatter:on
							"data[phoneNum]", user.getPhoneNumber()).appendQueryParameter( // @formatter:off
							"data[weight]", Float.toString(user.getWeight())).appendQueryParameter( // @formatter:on
							"data[height]", Float.toString(user.getHeight())).appendQueryParameter(
							"data[avgCadence]", Float.toString(user.getAvgCadence())).appendQueryParameter( // @formatter:off
							"data[lastModifiedDate]", dateTimeFormat.format(user.getLastModified())).appendQueryParameter( // @formatter:on
							"data[profileFromApp]", session).build().getEncodedQuery();
		FileLogger.debug(TAG, "Sending user profile info");
		connection.sendRequest(parameters);
		final String rawResponse = connection.readResponse();
		final JSONObject response = new JSONObject(rawResponse);
		// optInt also accepts a numeric string, so both 1 and "1" count as success.
		final boolean result = response.optInt("result", -1) == 1;
		if (result) {
			return response.optInt("id", -1);
		} else {
			return -1;
		}
	}

	/**
	 * goal comes from settings.getPlotParameters(), so settings must hold a goal before upload.
	 */
	private int uploadUserSettings() throws IOException, JSONException {
		FileLogger.debug(TAG, "Sending user settings for " + user.getUserId() + " to server");
		final SettingsModel settings = user.getPreferences();
		final TrainingGoal goal = settings.getPlotParameters();
		String parameters; // @formatter:off
		parameters = new Uri.Builder().appendQueryParameter( // @formatter:on
							"action", "setUserSettings").appendQueryParameter( // @formatter:on
							"session", session).appendQueryParameter( // @formatter:off
							"login", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:on
							"userId", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:off
							"data[id]", Integer.toString(user.getUserId())).appendQueryParameter( // @formatter:on
							"data[language]", languageCodes.getValue(settings.getLanguage())).appendQueryParameter( // @formatter:off
							"data[dateFormat]", Integer.toString(dateNotationCodes.getValue(settings.getDateFormat()))).appendQueryParameter( // @formatter:on
							"data[timeFormat]", Integer.toString(timeFormatCodes.getValue(settings.getTimeFormat()))).appendQueryParameter( // @formatter:off
							"data[meassurmentSystem]", Integer.toString(unitSystemCodes.getValue(settings.getUnits()))).appendQueryParameter( // @formatter:on
							"data[maxVelocity]", Float.toString(settings.getPulseControlMaxSpeed())).appendQueryParameter( // @formatter:off
							"data[minVelocity]", Float.toString(settings.getPulseControlMinSpeed())).appendQueryParameter( // @formatter:on
							"data[mode]", Integer.toString(paceUnitCodes.getValue(settings.getPaceDisplay()))).appendQueryParameter( // @formatter:off
							"data[hrType]", Integer.toString(hrTypeCodes.getValue(settings.getBioSensorConnectionType()))).appendQueryParameter( // @formatter:on
							"data[hrResponsivness]", Integer.toString(hrResponsivenessCodes.getValue(settings.getHeartRateControlResponse()))).appendQueryParameter( // @formatter:off
							"data[remoteControlResponsivness]", Integer.toString(remoteControlResponsivenessCodes.getValue(settings.getRemoteControlResponse()))).appendQueryParameter( // @formatter:on
							"data[hrAutoConnect]", Integer.toString(settings.isAutoConnectBioSensor() ? 1 : 0)).appendQueryParameter( // @formatter:off
							"data[enableGPS]", Integer.toString(settings.isGpsEnabled() ? 1 : 0)).appendQueryParameter( // @formatter:on
							"data[enableRSSI]", Integer.toString(settings.isRssiMeasurementEnabled() ? 1 : 0)).appendQueryParameter( // @formatter:off
							"data[plotDistance]", Double.toString(Math.abs(goal.getDistance() / 1000D))).appendQueryParameter( // @formatter:on
							"data[plotTime]", Double.toString(goal.getTimeRange())).appendQueryParameter( // @formatter:off
							"data[plotMaxHr]", Double.toString(goal.getMaxHeartRate())).appendQueryParameter( // @formatter:on
							"data[plotMinHr]", Double.toString(goal.getMinHeartRate())).appendQueryParameter( // @formatter:off
							"data[plotMaxVelocity]", Double.toString(goal.getMaxSpeed())).appendQueryParameter( // @formatter:on
							"data[plotMinVelocity]", Double.toString(goal.getMinSpeed())).appendQueryParameter( // @formatter:off
							"data[lastModifiedDate]", dateTimeFormat.format(settings.getLastModified())).build().getEncodedQuery();
		FileLogger.debug(TAG, "Sending user settings");
		connection.sendRequest(parameters);
		final String rawResponse = connection.readResponse();
		final JSONObject response = new JSONObject(rawResponse);
		// Same success rule as uploadUserProfile: only a result of 1 returns the id.
		final boolean result = response.optInt("result", -1) == 1;
		if (result) {
			return response.optInt("id", -1);
		} else {
			return -1;
		}
	}

	/**
	 * The training-plan flag is applied before the timestamp check, so it always follows the
	 * server. Every other field is overwritten only when the server timestamp is strictly later
	 * than the local one, so equal times keep local values. A missing key or a bad number throws
	 * after the earlier setters have already run, which can leave the profile partly updated.
	 */
	private boolean applyServerProfile(final JSONObject data) throws ParseException,
					JSONException {
		final UserProfile local = user;
		final Date modifiedDateApp = local.getLastModified();
		FileLogger.debug(TAG, "modifiedDateApp for user profile: " + modifiedDateApp);
		final Date modifiedDateServer = dateTimeFormat.parse(data.getString("lastModifiedDate"));
		FileLogger.debug(TAG, "modifiedDateServer for user profile:  " + modifiedDateServer);
		local.setTrainingPlanSubscription(Integer.parseInt(data.getString("trainingPlanSubscription")) == 1);
		if (modifiedDateServer.after(modifiedDateApp)) {
			FileLogger.debug(TAG, "Updating user profile from server");
			// Birth dates are parsed as date only. DateFormat.parse ignores trailing text, so a
			// value carrying a time part, like the one uploadUserProfile sends, still parses and
			// its time is dropped.
			final DateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
			local.setEmail(data.getString("email"));
			local.setFirstName(data.getString("firstName"));
			local.setLastName(data.getString("lastName"));
			local.setGender(UserProfile.Gender.valueOf(data.getString("gender").toUpperCase()));
			local.setBirthDate(dateOnlyFormat.parse(data.getString("dateOfB")));
			// Heart rates arrive as decimal strings and are truncated to int, so "185.9" becomes
			// 185.
			local.setMaxHeartRate((int) Float.parseFloat(data.getString("maxHr")));
			local.setRestingHeartRate((int) Float.parseFloat(data.getString("restingHr")));
			local.setWeight(Float.parseFloat(data.getString("weight")));
			local.setHeight(Float.parseFloat(data.getString("height")));
			local.setAvgCadence(Float.parseFloat(data.getString("avgCadence")));
			local.setSkypeId(data.getString("skypeId"));
			local.setPhoneNumber(data.getString("phoneNum"));
			local.setFitnessLevel(Integer.parseInt(data.getString("fitnessLevel")));
			local.setUserType(data.getString("userType"));
			local.setBodyMassIndex(Integer.parseInt(data.getString("bodyMassIndex")));
			// Fresh MediaInfo objects replace both addresses instead of editing the existing ones.
			final MediaInfo invoiceAddress = new MediaInfo();
			invoiceAddress.setCompany(data.getString("companyInvoice"));
			invoiceAddress.setAddressLine1(data.getString("address1Invoice"));
			invoiceAddress.setAddressLine2(data.getString("address2Invoice"));
			invoiceAddress.setPostalCode(data.getString("postalCodeInvoice"));
			invoiceAddress.setCity(data.getString("cityInvoice"));
			invoiceAddress.setCountry(data.getString("countryInvoice"));
			invoiceAddress.setCountryId(data.getString("countryInvoiceId"));
			invoiceAddress.setState(data.getString("stateInvoice"));
			invoiceAddress.setStateId(data.getString("stateInvoiceId"));
			local.setInvoiceAddress(invoiceAddress);
			final MediaInfo shippingAddress = new MediaInfo();
			shippingAddress.setCompany(data.getString("companyShipping"));
			shippingAddress.setAddressLine1(data.getString("address1Shipping"));
			shippingAddress.setAddressLine2(data.getString("address2Shipping"));
			shippingAddress.setPostalCode(data.getString("postalCodeShipping"));
			shippingAddress.setCity(data.getString("cityShipping"));
			shippingAddress.setCountry(data.getString("countryShipping"));
			shippingAddress.setCountryId(data.getString("countryShippingId"));
			shippingAddress.setState(data.getString("stateShipping"));
			shippingAddress.setStateId(data.getString("stateShippingId"));
			local.setShippingAddress(shippingAddress);
			// Adopting the server timestamp means a later download with the same server value
			// takes the "already up to date" branch.
			local.setLastModified(modifiedDateServer);
		} else {
			FileLogger.debug(TAG, "Not updating profile with server values: is already up to date");
		}
		return true;
	}

	/**
	 * Settings follow the same rule as the profile: they are replaced only when the server
	 * lastModifiedDate is strictly later than the local settings timestamp.
	 */
	private void applyServerSettings(final JSONObject data) throws ParseException, JSONException {
		final UserProfile local = user;
		final SettingsModel settings = local.getPreferences();
		final Date modifiedDateApp = settings.getLastModified();
		FileLogger.debug(TAG, "modifiedDateApp for user preferences: " + modifiedDateApp);
		final Date modifiedDateServer = dateTimeFormat.parse(data.getString("lastModifiedDate"));
		if (modifiedDateServer == null) {
			FileLogger.error(TAG, "Failed to parse lastModifiedDate");
		} else {
			FileLogger.debug(TAG, "modifiedDateServer for user preferences:  " + modifiedDateServer);
			if (modifiedDateServer.after(modifiedDateApp)) {
				FileLogger.debug(TAG, "Updating user preferences from server");
				// Enum codes are read with getInt, which also accepts numeric strings, and are
				// mapped back through the getKey side of the same tables the upload uses.
				settings.setLanguage(languageCodes.getKey(data.getString("language")));
				settings.setDateFormat(dateNotationCodes.getKey(data.getInt("dateFormat")));
				settings.setTimeFormat(timeFormatCodes.getKey(data.getInt("timeFormat")));
				settings.setUnits(unitSystemCodes.getKey(data.getInt("meassurmentSystem")));
				settings.setPulseControlMinSpeed(Float.parseFloat(data.getString("minVelocity")));
				settings.setPulseControlMaxSpeed(Float.parseFloat(data.getString("maxVelocity")));
				settings.setPaceDisplay(paceUnitCodes.getKey(data.getInt("mode")));
				settings.setBioSensorConnectionType(hrTypeCodes.getKey(data.getInt("hrType")));
				settings.setHeartRateControlResponse(hrResponsivenessCodes.getKey(data.getInt("hrResponsivness")));
				settings.setRemoteControlResponse(remoteControlResponsivenessCodes.getKey(data
								.getInt("remoteControlResponsivness")));
				settings.setAutoConnectBioSensor(data.getInt("hrAutoConnect") == 1);
				settings.setGpsEnabled(data.getInt("enableGPS") == 1);
				settings.setRssiMeasurementEnabled(data.getInt("enableRSSI") == 1);
				// The goal starts from TrainingGoal.createDefault, so any goal field not set below
				// keeps its default. The distance is scaled back up by 1000, so "5.0" becomes
				// 5000.0.
				final TrainingGoal goal = TrainingGoal.createDefault();
				goal.setDistance(Double.parseDouble(data.getString("plotDistance")) * 1000D);
				goal.setTimeRange(Double.parseDouble(data.getString("plotTime")));
				goal.setMaxHeartRate(Double.parseDouble(data.getString("plotMaxHr")));
				goal.setMinHeartRate(Double.parseDouble(data.getString("plotMinHr")));
				goal.setMaxSpeed(Double.parseDouble(data.getString("plotMaxVelocity")));
				goal.setMinSpeed(Double.parseDouble(data.getString("plotMinVelocity")));
				settings.setPlotParameters(goal);
				// Adopting the server timestamp keeps the next download from reapplying the same
				// settings.
				settings.setLastModified(modifiedDateServer);
			} else {
				FileLogger.debug(TAG, "Not modifying user settings: is already up to date");
			}
		}
	}

	@Override
	protected String doInBackground(final String... params) {
		if (params.length < 3) {
			return "Invalid number of parameters";
		}
		serverUrl = params[0];
		session = params[1];
		direction = Integer.parseInt(params[2]);
		if (user == null) {
			return "User is null";
		}
		if (!user.isRegistered()) {
			return "User has invalid Id";
		}
		try {
			// For upload, settings are sent only if the profile upload returned an id. For
			// download, the two fetches are independent, so a refused profile query does not stop
			// the settings query. Any other direction opens the connection, does nothing and
			// returns null, which counts as success.
			connection = new HttpConnection(serverUrl);
			switch (direction) {
			case 1:
				if (uploadUserProfile() == -1) {
					return "Failed to upload user profile";
				}
				if (uploadUserSettings() == -1) {
					return "Failed to upload user settings";
				}
				break;
			case 2:
				final JSONObject profile = fetchUserProfile();
				if (profile != null) {
					applyServerProfile(profile);
				}
				final JSONObject settings = fetchUserSettings();
				if (settings != null) {
					applyServerSettings(settings);
				}
				break;
			}
		} catch (final MalformedURLException ex) {
			return "Unable to open URL: " + ex;
		} catch (final JSONException ex) {
			return "Unable to parse JSON: " + ex;
		} catch (final IOException ex) {
			return "Unable to receive profile: " + ex;
		} catch (final ParseException ex) {
			return "Unable to parse data: " + ex;
		} catch (final NumberFormatException ex) {
			return "Server returned invalid number format: " + ex;
		} finally {
			// This runs on every return from the try, including the early failure returns in the
			// switch. An exception from disconnect is only logged, so it cannot replace the
			// message already being returned.
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (final Exception ex) {
				FileLogger.error(TAG, "Failed to close server connection", ex);
			}
		}
		// Null is the success signal that onPostExecute checks.
		return null;
	}

	@Override
	protected void onPostExecute(final String error) {
		super.onPostExecute(error);
		final boolean success = error == null;
		if (!success) {
			FileLogger.error(TAG, "Failed to " + directionName() + " profile: " + error);
		}
		if (listener != null) {
			final SyncResult.SyncResultBuilder builder = new SyncResult.SyncResultBuilder();
			builder.setUser(user).setSuccess(success).setError(error);
			listener.onSyncComplete(builder.build());
		}
	}
}
