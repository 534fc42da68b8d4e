/*
 * Maps a UserPreferences object to and from Android SharedPreferences, one key at a time. The
 * static loadValue reads one stored key, converts it and applies it through a setter. The static
 * putValue reads the matching getter and stages the value on a SharedPreferences.Editor. load and
 * save run these per-key helpers over every key, using the prefs, editor, context, userId and
 * commit members inherited from BaseUserDao, and throw DaoException as soon as one key fails.
 * Booleans are stored as booleans, the last-modified date as epoch milliseconds, and enums and
 * floats as strings.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.common.Optional;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each load or save works on a single user's store, chosen by the userId given to the constructor
 * and kept by the base class; the optional plot-parameter children are handled by a separate
 * PlotParametersDao.
 */
public class UserPreferencesDao extends BaseUserDao<UserPreferences> {
	private static final String TAG = UserPreferencesDao.class.getSimpleName();

	/**
	 * These strings are the actual storage keys, so changing one makes values already on the
	 * device unreadable under the new name. Several values differ from the constant names, for
	 * example ENABLE_GPS_DATA_COLLECTION is stored as "prefEnableGPS".
	 */
	public static final class PreferenceKeys {
		public static final String ENABLE_DEBUG_OUTPUT = "prefEnableDebugOutput";
		public static final String ENABLE_DEVELOPER_SETTINGS = "prefEnableDeveloperSettings";
		public static final String ENABLE_GPS_ROUTE = "prefEnableGPSRoute";
		public static final String ENABLE_GPS_DATA_COLLECTION = "prefEnableGPS";
		public static final String ENABLE_RSSI_MEASUREMENT = "prefEnableRSSI";
		public static final String SPEED_DISPLAY_MODE = "prefMode";
		public static final String HEART_RATE_CONTROL_RESPONSE_TIME = "prefHeartRateControlResponse";
		public static final String REMOTE_CONTROL_RESPONSE_TIME = "prefRemoteControlResponse";
		public static final String AVG_PACE = "avgPace";
		public static final String LANGUAGE = "prefLanguage";
		public static final String UNITS = "prefUnits";
		public static final String DATE_FORMAT = "prefDateFormat";
		public static final String TIME_FORMAT = "prefTimeFormat";
		public static final String NIGHT_MODE = "prefNightMode";
		public static final String GOOGLE_MAPS = "prefGoogleMaps";
		public static final String BIOSENSOR_CONNECTION_TYPE = "prefBioSensorConnectionType";
		public static final String AUTO_CONNECT_HR_MONITOR = "prefAutoConnectHRMonitor";
		public static final String PULSECONTROL_MIN_SPEED = "prefMinSpeedConstraint";
		public static final String PULSECONTROL_MAX_SPEED = "prefMaxSpeedConstraint";
		public static final String SPEED_CONSTRAINT = "prefSpeedConstraint";
		public static final String PULSE_CONSTRAINT = "prefPulseConstraint";
		public static final String DEFAULT_ANT_DEVICE = "prefDefaultAntDevice";
		public static final String DEFAULT_BLUETOOTH_DEVICE = "prefDefaultBluetoothDevice";
		public static final String DEFAULT_BT_SMART_DEVICE = "prefDefaultBTSmartDevice";
		public static final String DEFAULT_MOCKUP_DEVICE = "prefDefaultMockupDevice";
		/**
		 * Written on every successful save and tested by doesPreferencesExist, so it doubles as
		 * the marker that a full set of preferences has been stored.
		 */
		public static final String LAST_MODIFIED_DATE = "prefSettingsLastModifiedDate";
	}

	/**
	 * Returns the sensor map held by userPreferences, creating an empty HashMap and handing it to
	 * the setter first if there is none. Later puts go into that returned map, so the loaders
	 * below never dereference null.
	 */
	private static Map<BioSensorService.ConnectionType, String> initAndGetConfiguredBioSensors(UserPreferences userPreferences) {
		Map<BioSensorService.ConnectionType, String> configuredBioSensors = userPreferences.getConfiguredBioSensors();
		if (configuredBioSensors == null) {
			configuredBioSensors = new HashMap<>();
			userPreferences.setConfiguredBioSensors(configuredBioSensors);
		}
		return configuredBioSensors;
	}

	// An empty, missing or zero constraint means "no constraint"
	private static Optional<Float> getOptionalConstraint(String constraintStr) {
		// A non-numeric string such as "abc" is not caught here: Float.parseFloat throws
		// NumberFormatException, and the catch in loadValue turns it into a failed load.
		Optional<Float> result;
		if (constraintStr == null || constraintStr.isEmpty()) {
			result = Optional.empty();
		} else {
			float constraint = Float.parseFloat(constraintStr);
			// Exact float comparison, so "0", "0.0" and "-0" all become empty, while "12.5"
			// becomes Optional.of(12.5f).
			if (constraint != 0) {
				result = Optional.of(constraint);
			} else {
				result = Optional.empty();
			}
		}

		return result;
	}
	
	/**
	 * True once a successful save has committed the last-modified key. A store that has other keys
	 * but lacks this one still counts as absent.
	 */
	@Override
	public boolean doesPreferencesExist() {
		return prefs.contains(PreferenceKeys.LAST_MODIFIED_DATE);
	}

	/**
	 * Instance shortcut that reads from this DAO's own prefs; load relies on it for every key.
	 */
	private boolean loadValue(String key, UserPreferences userPreferences){
        return loadValue(prefs, key, userPreferences);
    }

	/**
	 * Returns true only if the key was found, or is one of the keys allowed to be missing, and its
	 * value was applied to userPreferences. A null argument, an unknown key or an unconvertible
	 * value gives false, and the problem is logged rather than thrown.
	 */
	@SuppressWarnings("ResourceType")
    public static boolean loadValue(SharedPreferences prefs, String key, UserPreferences userPreferences){
        if (prefs == null || key == null || userPreferences == null) {
            return false;
        }

        boolean result = false;

        // A missing key is a failure except for the two constraints and the four default devices.
        // putValue removes those keys when there is no value, so their absence is a valid state
        // that is read back as "none".
        if (!prefs.contains(key)) {
            // Handle legacy settings that have no actual equivalent in shared preferences
            switch (key) {
                // Mirrors putValue, which removes this key for an empty constraint, so a removed
                // key loads back as Optional.empty().
                case PreferenceKeys.SPEED_CONSTRAINT:
                    userPreferences.setSpeedConstraintInKmh(Optional.<Float>empty());
                    result = true;
                    break;

                case PreferenceKeys.PULSE_CONSTRAINT:
                    userPreferences.setPulseConstraintInBpm(Optional.<Float>empty());
                    result = true;
                    break;

                // Removing only this connection type's entry keeps the other device entries. If
                // the map is null there is nothing to remove, and the key still counts as loaded.
                case PreferenceKeys.DEFAULT_ANT_DEVICE:
                    Map<BioSensorService.ConnectionType, String> map = userPreferences.getConfiguredBioSensors();
                    if (map != null) {
                        map.remove(BioSensorService.ConnectionType.ANT);
                    }
                    result = true;
                    break;

                case PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE:
                    Map<BioSensorService.ConnectionType, String> map1 = userPreferences.getConfiguredBioSensors();
                    if (map1 != null) {
                        map1.remove(BioSensorService.ConnectionType.BLUETOOTH);
                    }
                    result = true;
                    break;

                case PreferenceKeys.DEFAULT_BT_SMART_DEVICE:
                    Map<BioSensorService.ConnectionType, String> map2 = userPreferences.getConfiguredBioSensors();
                    if (map2 != null) {
                        map2.remove(BioSensorService.ConnectionType.BT_SMART);
                    }
                    result = true;
                    break;

                case PreferenceKeys.DEFAULT_MOCKUP_DEVICE:
                    Map<BioSensorService.ConnectionType, String> map3 = userPreferences.getConfiguredBioSensors();
                    if (map3 != null) {
                        map3.remove(BioSensorService.ConnectionType.MOCKUP);
                    }
                    result = true;
                    break;

                // Any other setting is required, so a missing key makes load throw DaoException.
                default:
                    Log.e(TAG, "Key not in shared preferences: " + key);
                    break;
            }
            return result;
        }

        // Logs the raw stored value before conversion, which helps when one of the catches below
        // reports a bad value.
        Log.d(TAG, "Loading key " + key + "=" + prefs.getAll().get(key));
		// The key is known to be present, so the defaults passed to the getters below are never
		// returned. A value stored under the wrong type makes the typed getter throw
		// ClassCastException, which is caught below.
		try {
            String str;
			switch (key) {
				// Boolean settings cannot fail to parse; only a non-boolean value stored under the
				// key makes this case fail.
				case PreferenceKeys.ENABLE_DEBUG_OUTPUT:
					userPreferences.setDebugOutputEnabled(prefs.getBoolean(PreferenceKeys.ENABLE_DEBUG_OUTPUT, false));
					break;

				case PreferenceKeys.ENABLE_DEVELOPER_SETTINGS:
					userPreferences.setAreDeveloperSettingsEnabled(prefs.getBoolean(PreferenceKeys.ENABLE_DEVELOPER_SETTINGS, false));
					break;

				case PreferenceKeys.ENABLE_GPS_ROUTE:
					userPreferences.setGPSRouteEnabled(prefs.getBoolean(PreferenceKeys.ENABLE_GPS_ROUTE, false));
					break;

				case PreferenceKeys.ENABLE_GPS_DATA_COLLECTION:
					userPreferences.setGPSDataCollectionEnabled(prefs.getBoolean(PreferenceKeys.ENABLE_GPS_DATA_COLLECTION, false));
					break;

				case PreferenceKeys.ENABLE_RSSI_MEASUREMENT:
					userPreferences.setRSSIMeasurementEnabled(prefs.getBoolean(PreferenceKeys.ENABLE_RSSI_MEASUREMENT, false));
					break;

				case PreferenceKeys.SPEED_DISPLAY_MODE:
                    str = prefs.getString(PreferenceKeys.SPEED_DISPLAY_MODE, null);
					// Enums are stored by their name(). valueOf needs an exact, case-sensitive
					// match, so a renamed constant or an unknown string throws
					// IllegalArgumentException and the load fails.
					userPreferences.setSpeedDisplayMode(UserPreferences.SpeedDisplayMode.valueOf(str));
					break;

				case PreferenceKeys.HEART_RATE_CONTROL_RESPONSE_TIME:
                    str = prefs.getString(PreferenceKeys.HEART_RATE_CONTROL_RESPONSE_TIME, null);
					userPreferences.setHeartRateControlResponseTime(UserPreferences.HeartRateControlResponseTime.valueOf(str));
					break;

				case PreferenceKeys.REMOTE_CONTROL_RESPONSE_TIME:
                    str = prefs.getString(PreferenceKeys.REMOTE_CONTROL_RESPONSE_TIME, null);
					userPreferences.setRemoteControlResponseTime(UserPreferences.RemoteControlResponseTime.valueOf(str));
					break;

				// Floats are stored as decimal strings by putValue, for example 5.5f is stored as
				// "5.5" and parsed back to 5.5f here.
				case PreferenceKeys.AVG_PACE:
                    str = prefs.getString(PreferenceKeys.AVG_PACE, null);
					userPreferences.setAvgPaceInMinPerKm(Float.parseFloat(str));
					break;

				case PreferenceKeys.LANGUAGE:
                	str = prefs.getString(PreferenceKeys.LANGUAGE, null);
					userPreferences.setLanguage(UserPreferences.Language.valueOf(str));
					break;

				case PreferenceKeys.UNITS:
                    str = prefs.getString(PreferenceKeys.UNITS, null);
					userPreferences.setUnits(UserPreferences.Units.valueOf(str));
					break;

				case PreferenceKeys.DATE_FORMAT:
                    str = prefs.getString(PreferenceKeys.DATE_FORMAT, null);
					userPreferences.setDateFormat(UserPreferences.DateFormat.valueOf(str));
					break;

				case PreferenceKeys.TIME_FORMAT:
                    str = prefs.getString(PreferenceKeys.TIME_FORMAT, null);
					userPreferences.setTimeFormat(UserPreferences.TimeFormat.valueOf(str));
					break;

				case PreferenceKeys.NIGHT_MODE:
                    str = prefs.getString(PreferenceKeys.NIGHT_MODE, null);
					userPreferences.setNightMode(UserPreferences.NightMode.valueOf(str));
					break;

				case PreferenceKeys.GOOGLE_MAPS:
                    str = prefs.getString(PreferenceKeys.GOOGLE_MAPS, null);
					userPreferences.setGoogleMapsAppearance(UserPreferences.GoogleMapsAppearance.valueOf(str));
					break;

				case PreferenceKeys.BIOSENSOR_CONNECTION_TYPE:
                    str = prefs.getString(PreferenceKeys.BIOSENSOR_CONNECTION_TYPE, null);
					userPreferences.setBioSensorConnectionType(BioSensorService.ConnectionType.valueOf(str));
					break;

				case PreferenceKeys.AUTO_CONNECT_HR_MONITOR:
					userPreferences.setAutoConnectBioSensor(prefs.getBoolean(PreferenceKeys.AUTO_CONNECT_HR_MONITOR, false));
					break;

				// Min and max speed are read independently; nothing here checks that the minimum
				// does not exceed the maximum.
				case PreferenceKeys.PULSECONTROL_MIN_SPEED:
					userPreferences.setPulseControlMinSpeed(Float.parseFloat(prefs.getString(PreferenceKeys.PULSECONTROL_MIN_SPEED, null)));
					break;

				case PreferenceKeys.PULSECONTROL_MAX_SPEED:
					userPreferences.setPulseControlMaxSpeed(Float.parseFloat(prefs.getString(PreferenceKeys.PULSECONTROL_MAX_SPEED, null)));
					break;

				// A stored "0" loads as an empty constraint, not as a zero limit; see
				// getOptionalConstraint.
				case PreferenceKeys.SPEED_CONSTRAINT:
					userPreferences.setSpeedConstraintInKmh(getOptionalConstraint(prefs.getString(PreferenceKeys.SPEED_CONSTRAINT, null)));
					break;

				case PreferenceKeys.PULSE_CONSTRAINT:
					userPreferences.setPulseConstraintInBpm(getOptionalConstraint(prefs.getString(PreferenceKeys.PULSE_CONSTRAINT, null)));
					break;

				// load clears the sensor map before reaching this key, so after a full load the
				// map holds only the device ids that are actually stored.
				case PreferenceKeys.DEFAULT_ANT_DEVICE:
					Map<BioSensorService.ConnectionType, String> map = initAndGetConfiguredBioSensors(userPreferences);
					map.put(BioSensorService.ConnectionType.ANT, prefs.getString(PreferenceKeys.DEFAULT_ANT_DEVICE, null));
					break;

				case PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE:
					Map<BioSensorService.ConnectionType, String> m = initAndGetConfiguredBioSensors(userPreferences);
					m.put(BioSensorService.ConnectionType.BLUETOOTH, prefs.getString(PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE, null));
					break;

				case PreferenceKeys.DEFAULT_BT_SMART_DEVICE:
					Map<BioSensorService.ConnectionType, String> mm = initAndGetConfiguredBioSensors(userPreferences);
					mm.put(BioSensorService.ConnectionType.BT_SMART, prefs.getString(PreferenceKeys.DEFAULT_BT_SMART_DEVICE, null));
					break;

				case PreferenceKeys.DEFAULT_MOCKUP_DEVICE:
					Map<BioSensorService.ConnectionType, String> mmm = initAndGetConfiguredBioSensors(userPreferences);
					mmm.put(BioSensorService.ConnectionType.MOCKUP, prefs.getString(PreferenceKeys.DEFAULT_MOCKUP_DEVICE, null));
					break;

				// Stored as epoch milliseconds by putValue, so the Date is rebuilt exactly; for
				// example 0 would become the epoch itself.
				case PreferenceKeys.LAST_MODIFIED_DATE:
					long sMillis = prefs.getLong(PreferenceKeys.LAST_MODIFIED_DATE, 0);
					Date storedLastModifiedDate = new Date(sMillis);
                    Date lastModifiedDate = storedLastModifiedDate;
					userPreferences.setLastModified(lastModifiedDate);
					break;

				// Returns directly so that the success flag set after the switch is skipped.
				default:
					Log.e(TAG, "Unknown key " + key);
					return false;
			}
			// Reached only when the matching case ran without throwing.
			result = true;
		} catch (ClassCastException e) {
			Log.e(TAG, "Wrong data type for " + key + ": " + e.getMessage());
		} catch (NumberFormatException e) {
			Log.e(TAG, "Could not parse " + key + ": " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unknown value for " + key + ": " + e.getMessage());
		}

        return result;
	}

	private boolean putValue(UserPreferences userPreferences, String key){
        return putValue(userPreferences, editor, key);
    }

    /**
     * Only stages changes on the editor; nothing is written until the caller commits. Returns
     * false for any null argument, an unknown key, or a required value (enum, constraint Optional
     * or date) that is null.
     */
    public static boolean putValue(UserPreferences userPreferences, SharedPreferences.Editor editor, String key){
        boolean result = false;
        if (userPreferences != null) {
            if (editor != null) {
                if (key != null) {
                    // Assume success, then let each case that cannot write its value clear the
                    // flag.
                    result = true;
                    Log.d(TAG, "Putting key " + key);
                    switch (key) {
                        case PreferenceKeys.ENABLE_DEBUG_OUTPUT:
                            editor.putBoolean(PreferenceKeys.ENABLE_DEBUG_OUTPUT, userPreferences.isDebugOutputEnabled());
                            break;

                        case PreferenceKeys.ENABLE_DEVELOPER_SETTINGS:
                            editor.putBoolean(PreferenceKeys.ENABLE_DEVELOPER_SETTINGS, userPreferences.isAreDeveloperSettingsEnabled());
                            break;

                        case PreferenceKeys.ENABLE_GPS_ROUTE:
                            editor.putBoolean(PreferenceKeys.ENABLE_GPS_ROUTE, userPreferences.isGPSRouteEnabled());
                            break;

                        case PreferenceKeys.ENABLE_GPS_DATA_COLLECTION:
                            editor.putBoolean(PreferenceKeys.ENABLE_GPS_DATA_COLLECTION, userPreferences.isGPSDataCollectionEnabled());
                            break;

                        case PreferenceKeys.ENABLE_RSSI_MEASUREMENT:
                            editor.putBoolean(PreferenceKeys.ENABLE_RSSI_MEASUREMENT, userPreferences.isRSSIMeasurementEnabled());
                            break;

                        // A null enum is not written or removed: the case reports failure so save
                        // aborts instead of storing something load would reject.
                        case PreferenceKeys.SPEED_DISPLAY_MODE:
                            UserPreferences.SpeedDisplayMode speedDisplayMode = userPreferences.getSpeedDisplayMode();
                            if (speedDisplayMode != null) {
                                editor.putString(PreferenceKeys.SPEED_DISPLAY_MODE, speedDisplayMode.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.HEART_RATE_CONTROL_RESPONSE_TIME:
                            UserPreferences.HeartRateControlResponseTime responseTime = userPreferences.getHeartRateControlResponseTime();
                            if (responseTime != null) {
                                editor.putString(PreferenceKeys.HEART_RATE_CONTROL_RESPONSE_TIME, responseTime.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.REMOTE_CONTROL_RESPONSE_TIME:
                            UserPreferences.RemoteControlResponseTime remoteControlResponseTime = userPreferences.getRemoteControlResponseTime();
                            if (remoteControlResponseTime != null) {
                                editor.putString(PreferenceKeys.REMOTE_CONTROL_RESPONSE_TIME, remoteControlResponseTime.name());
                            } else {
                                result = false;
                            }
                            break;

                        // Primitive floats cannot be null, so these cases always succeed.
                        // Float.toString gives the format that Float.parseFloat in loadValue reads
                        // back.
                        case PreferenceKeys.AVG_PACE:
                            editor.putString(PreferenceKeys.AVG_PACE, Float.toString(userPreferences.getAvgPaceInMinPerKm()));
                            break;

                        case PreferenceKeys.LANGUAGE:
                            UserPreferences.Language language = userPreferences.getLanguage();
                            if (language != null) {
                                editor.putString(PreferenceKeys.LANGUAGE, language.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.UNITS:
                            UserPreferences.Units units = userPreferences.getUnits();
                            if (units != null) {
                                editor.putString(PreferenceKeys.UNITS, units.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.DATE_FORMAT:
                            UserPreferences.DateFormat dateFormat = userPreferences.getDateFormat();
                            if (dateFormat != null) {
                                editor.putString(PreferenceKeys.DATE_FORMAT, dateFormat.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.TIME_FORMAT:
                            UserPreferences.TimeFormat timeFormat = userPreferences.getTimeFormat();
                            if (timeFormat != null) {
                                editor.putString(PreferenceKeys.TIME_FORMAT, timeFormat.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.NIGHT_MODE:
                            UserPreferences.NightMode nightMode = userPreferences.getNightMode();
                            if (nightMode != null) {
                                editor.putString(PreferenceKeys.NIGHT_MODE, nightMode.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.GOOGLE_MAPS:
                            UserPreferences.GoogleMapsAppearance googleMapsAppearance = userPreferences.getGoogleMapsAppearance();
                            if (googleMapsAppearance != null) {
                                editor.putString(PreferenceKeys.GOOGLE_MAPS, googleMapsAppearance.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.BIOSENSOR_CONNECTION_TYPE:
                            BioSensorService.ConnectionType connectionType = userPreferences.getBioSensorConnectionType();
                            if (connectionType != null) {
                                editor.putString(PreferenceKeys.BIOSENSOR_CONNECTION_TYPE, connectionType.name());
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.AUTO_CONNECT_HR_MONITOR:
                            editor.putBoolean(PreferenceKeys.AUTO_CONNECT_HR_MONITOR, userPreferences.isAutoConnectBioSensor());
                            break;

                        case PreferenceKeys.PULSECONTROL_MIN_SPEED:
                            editor.putString(PreferenceKeys.PULSECONTROL_MIN_SPEED, Float.toString(userPreferences.getPulseControlMinSpeed()));
                            break;

                        case PreferenceKeys.PULSECONTROL_MAX_SPEED:
                            editor.putString(PreferenceKeys.PULSECONTROL_MAX_SPEED, Float.toString(userPreferences.getPulseControlMaxSpeed()));
                            break;

                        // There are three outcomes: a present Optional is written, an empty one
                        // removes the key, and a null Optional fails. Load reads a removed key as
                        // empty again, so the round trip keeps "no constraint".
                        case PreferenceKeys.SPEED_CONSTRAINT:
                            Optional<Float> speedContraint = userPreferences.getSpeedConstraintInKmh();
                            if (speedContraint != null) {
                                if (speedContraint.isPresent()) {
                                    editor.putString(PreferenceKeys.SPEED_CONSTRAINT, Float.toString(speedContraint.get()));
                                } else {
                                    // Removing the key, rather than writing "0", is what makes
                                    // loadValue take its missing-key branch for this setting.
                                    editor.remove(PreferenceKeys.SPEED_CONSTRAINT);
                                }
                            } else {
                                result = false;
                            }
                            break;

                        case PreferenceKeys.PULSE_CONSTRAINT:
                            Optional<Float> pulseContraint = userPreferences.getPulseConstraintInBpm();
                            if (pulseContraint != null) {
                                if (pulseContraint.isPresent()) {
                                    editor.putString(PreferenceKeys.PULSE_CONSTRAINT, Float.toString(pulseContraint.get()));
                                } else {
                                    editor.remove(PreferenceKeys.PULSE_CONSTRAINT);
                                }
                            } else {
                                result = false;
                            }
                            break;

                        // If there is no device id for this type, map.get returns null, and
                        // putString with a null value acts like remove. Either way the key ends up
                        // absent, which loadValue accepts as "no device".
                        case PreferenceKeys.DEFAULT_ANT_DEVICE:
                            Map<BioSensorService.ConnectionType, String> map = userPreferences.getConfiguredBioSensors();
                            if (map != null) {
                                editor.putString(PreferenceKeys.DEFAULT_ANT_DEVICE, map.get(BioSensorService.ConnectionType.ANT));
                            } else {
                                editor.remove(PreferenceKeys.DEFAULT_ANT_DEVICE);
                            }
                            break;

                        case PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE:
                            Map<BioSensorService.ConnectionType, String> m = userPreferences.getConfiguredBioSensors();
                            if (m != null) {
                                editor.putString(PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE, m.get(BioSensorService.ConnectionType.BLUETOOTH));
                            } else {
                                editor.remove(PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE);
                            }
                            break;

                        case PreferenceKeys.DEFAULT_BT_SMART_DEVICE:
                            Map<BioSensorService.ConnectionType, String> mm = userPreferences.getConfiguredBioSensors();
                            if (mm != null) {
                                editor.putString(PreferenceKeys.DEFAULT_BT_SMART_DEVICE, mm.get(BioSensorService.ConnectionType.BT_SMART));
                            } else {
                                editor.remove(PreferenceKeys.DEFAULT_BT_SMART_DEVICE);
                            }
                            break;

                        case PreferenceKeys.DEFAULT_MOCKUP_DEVICE:
                            Map<BioSensorService.ConnectionType, String> mmm = userPreferences.getConfiguredBioSensors();
                            if (mmm != null) {
                                editor.putString(PreferenceKeys.DEFAULT_MOCKUP_DEVICE, mmm.get(BioSensorService.ConnectionType.MOCKUP));
                            } else {
                                editor.remove(PreferenceKeys.DEFAULT_MOCKUP_DEVICE);
                            }
                            break;

                        // The date is the one field that marks the preferences as existing, so a
                        // null date fails the save rather than leaving the marker key unwritten.
                        case PreferenceKeys.LAST_MODIFIED_DATE:
                            Date lastModifiedDate = userPreferences.getLastModified();
                            if (lastModifiedDate != null) {
                                editor.putLong(PreferenceKeys.LAST_MODIFIED_DATE, lastModifiedDate.getTime());
                            } else {
                                result = false;
                            }
                            break;

                        // Unknown keys are rejected rather than ignored, so a key added to load or
                        // save without a case here makes the operation throw.
                        default:
                            Log.e(TAG, "Unknown key " + key);
                            result = false;
                            break;
                    }
                }
            }
        }

        return result;
	}

	/**
	 * The store is selected by the base class from context and userId; this constructor adds
	 * nothing of its own.
	 */
	public UserPreferencesDao(Context context, int userId) {
		super(context, userId);
	}

	/**
	 * Builds a fresh object and overwrites each field from storage, so defaults survive only for
	 * the optional keys that are missing. Throws DaoException at the first required key that is
	 * missing or unreadable; in that case no object is returned.
	 */
	@Override
	public UserPreferences load(boolean isRecursive) throws DaoException {
		Log.d(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);

		// Starting from defaults matters because the two constraint keys and the device keys may
		// be absent and only clear or leave fields when they are.
		UserPreferences result = UserPreferences.createWithDefaults();

		if (!loadValue(PreferenceKeys.ENABLE_DEBUG_OUTPUT, result)) {
			throw new DaoException("Unable to load ENABLE_DEBUG_OUTPUT");
		}

		if (!loadValue(PreferenceKeys.ENABLE_DEVELOPER_SETTINGS, result)) {
			throw new DaoException("Unable to load ENABLE_DEVELOPER_SETTINGS");
		}

		if (!loadValue(PreferenceKeys.ENABLE_GPS_ROUTE, result)) {
			throw new DaoException("Unable to load ENABLE_GPS_ROUTE");
		}

		if (!loadValue(PreferenceKeys.ENABLE_GPS_DATA_COLLECTION, result)) {
			throw new DaoException("Unable to load ENABLE_GPS_DATA_COLLECTION");
		}

		if (!loadValue(PreferenceKeys.ENABLE_RSSI_MEASUREMENT, result)) {
			throw new DaoException("Unable to load ENABLE_RSSI_MEASUREMENT");
		}

		if (!loadValue(PreferenceKeys.SPEED_DISPLAY_MODE, result)) {
			throw new DaoException("Unable to load SPEED_DISPLAY_MODE");
		}

		if (!loadValue(PreferenceKeys.HEART_RATE_CONTROL_RESPONSE_TIME, result)) {
			throw new DaoException("Unable to load HEART_RATE_CONTROL_RESPONSE_TIME");
		}

		if (!loadValue(PreferenceKeys.REMOTE_CONTROL_RESPONSE_TIME, result)) {
			throw new DaoException("Unable to load REMOTE_CONTROL_RESPONSE_TIME");
		}

		if (!loadValue(PreferenceKeys.AVG_PACE, result)) {
			throw new DaoException("Unable to load AVG_PACE");
		}

		if (!loadValue(PreferenceKeys.LANGUAGE, result)) {
			throw new DaoException("Unable to load LANGUAGE");
		}

		if (!loadValue(PreferenceKeys.UNITS, result)) {
			throw new DaoException("Unable to load UNITS");
		}

		if (!loadValue(PreferenceKeys.DATE_FORMAT, result)) {
			throw new DaoException("Unable to load DATE_FORMAT");
		}

		if (!loadValue(PreferenceKeys.TIME_FORMAT, result)) {
			throw new DaoException("Unable to load TIME_FORMAT");
		}

		if (!loadValue(PreferenceKeys.NIGHT_MODE, result)) {
			throw new DaoException("Unable to load NIGHT_MODE");
		}

		if (!loadValue(PreferenceKeys.GOOGLE_MAPS, result)) {
			throw new DaoException("Unable to load GOOGLE_MAPS");
		}

		if (!loadValue(PreferenceKeys.BIOSENSOR_CONNECTION_TYPE, result)) {
			throw new DaoException("Unable to load BIOSENSOR_CONNECTION_TYPE");
		}

		if (!loadValue(PreferenceKeys.AUTO_CONNECT_HR_MONITOR, result)) {
			throw new DaoException("Unable to load AUTO_CONNECT_HR_MONITOR");
		}

		if (!loadValue(PreferenceKeys.PULSECONTROL_MIN_SPEED, result)) {
			throw new DaoException("Unable to load PULSECONTROL_MIN_SPEED");
		}

		if (!loadValue(PreferenceKeys.PULSECONTROL_MAX_SPEED, result)) {
			throw new DaoException("Unable to load PULSECONTROL_MAX_SPEED");
		}

		if (!loadValue(PreferenceKeys.SPEED_CONSTRAINT, result)) {
			throw new DaoException("Unable to load SPEED_CONSTRAINT");
		}

		if (!loadValue(PreferenceKeys.PULSE_CONSTRAINT, result)) {
			throw new DaoException("Unable to load PULSE_CONSTRAINT");
		}

		// Replaces whatever sensor map the defaults supplied, so device entries come only from
		// storage. The four device loads that follow then put or remove entries in this fresh map.
		result.setConfiguredBioSensors(new HashMap<BioSensorService.ConnectionType, String>());

		if (!loadValue(PreferenceKeys.DEFAULT_ANT_DEVICE, result)) {
			throw new DaoException("Unable to load DEFAULT_ANT_DEVICE");
		}

		if (!loadValue(PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE, result)) {
			throw new DaoException("Unable to load DEFAULT_BLUETOOTH_DEVICE");
		}

		if (!loadValue(PreferenceKeys.DEFAULT_BT_SMART_DEVICE, result)) {
			throw new DaoException("Unable to load DEFAULT_BT_SMART_DEVICE");
		}

		if (!loadValue(PreferenceKeys.DEFAULT_MOCKUP_DEVICE, result)) {
			throw new DaoException("Unable to load DEFAULT_MOCKUP_DEVICE");
		}

		// Loading children recursively constructs a second DAO for the same user; any DaoException
		// it throws propagates and aborts this load.
		if (isRecursive) {
			// Load children
			result.setPlotParameters(new PlotParametersDao(context, userId).load(true));
		}

		// The last-modified date is applied last, after all other fields and the optional children
		// have been set.
		if (!loadValue(PreferenceKeys.LAST_MODIFIED_DATE, result)) {
			throw new DaoException("Unable to load LAST_MODIFIED_DATE");
		}

		return result;
	}

	/**
	 * Stages every key on the inherited editor, commits once, and only then saves the children. A
	 * failure before the commit throws with nothing written by this call; a failure while saving
	 * children happens after this object's own keys are already committed.
	 */
	@Override
	public void save(UserPreferences toBeSaved, boolean isRecursive) throws DaoException {
		if (toBeSaved == null) {
			throw new DaoException("userPreferences null");
		}

		Log.d(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);

		// The order matches load, but every putValue only stages a change, so the order here does
		// not affect what is finally stored.
		if (!putValue(toBeSaved, PreferenceKeys.ENABLE_DEBUG_OUTPUT)) {
			throw new DaoException("Unable to save ENABLE_DEBUG_OUTPUT");
		}

		if (!putValue(toBeSaved, PreferenceKeys.ENABLE_DEVELOPER_SETTINGS)) {
			throw new DaoException("Unable to save ENABLE_DEVELOPER_SETTINGS");
		}

		if (!putValue(toBeSaved, PreferenceKeys.ENABLE_GPS_ROUTE)) {
			throw new DaoException("Unable to save ENABLE_GPS_ROUTE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.ENABLE_GPS_DATA_COLLECTION)) {
			throw new DaoException("Unable to save ENABLE_GPS_DATA_COLLECTION");
		}

		if (!putValue(toBeSaved, PreferenceKeys.ENABLE_RSSI_MEASUREMENT)) {
			throw new DaoException("Unable to save ENABLE_RSSI_MEASUREMENT");
		}

		if (!putValue(toBeSaved, PreferenceKeys.SPEED_DISPLAY_MODE)) {
			throw new DaoException("Unable to save SPEED_DISPLAY_MODE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.HEART_RATE_CONTROL_RESPONSE_TIME)) {
			throw new DaoException("Unable to save HEART_RATE_CONTROL_RESPONSE_TIME");
		}

		if (!putValue(toBeSaved, PreferenceKeys.REMOTE_CONTROL_RESPONSE_TIME)) {
			throw new DaoException("Unable to save REMOTE_CONTROL_RESPONSE_TIME");
		}

		if (!putValue(toBeSaved, PreferenceKeys.AVG_PACE)) {
			throw new DaoException("Unable to save AVG_PACE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.LANGUAGE)) {
			throw new DaoException("Unable to save LANGUAGE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.UNITS)) {
			throw new DaoException("Unable to save UNITS");
		}

		if (!putValue(toBeSaved, PreferenceKeys.DATE_FORMAT)) {
			throw new DaoException("Unable to save DATE_FORMAT");
		}

		if (!putValue(toBeSaved, PreferenceKeys.TIME_FORMAT)) {
			throw new DaoException("Unable to save TIME_FORMAT");
		}

		if (!putValue(toBeSaved, PreferenceKeys.NIGHT_MODE)) {
			throw new DaoException("Unable to save NIGHT_MODE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.GOOGLE_MAPS)) {
			throw new DaoException("Unable to save GOOGLE_MAPS");
		}

		if (!putValue(toBeSaved, PreferenceKeys.BIOSENSOR_CONNECTION_TYPE)) {
			throw new DaoException("Unable to save BIOSENSOR_CONNECTION_TYPE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.AUTO_CONNECT_HR_MONITOR)) {
			throw new DaoException("Unable to save AUTO_CONNECT_HR_MONITOR");
		}

		if (!putValue(toBeSaved, PreferenceKeys.PULSECONTROL_MIN_SPEED)) {
			throw new DaoException("Unable to save PULSECONTROL_MIN_SPEED");
		}

		if (!putValue(toBeSaved, PreferenceKeys.PULSECONTROL_MAX_SPEED)) {
			throw new DaoException("Unable to save PULSECONTROL_MAX_SPEED");
		}

		if (!putValue(toBeSaved, PreferenceKeys.SPEED_CONSTRAINT)) {
			throw new DaoException("Unable to save SPEED_CONSTRAINT");
		}

		if (!putValue(toBeSaved, PreferenceKeys.PULSE_CONSTRAINT)) {
			throw new DaoException("Unable to save PULSE_CONSTRAINT");
		}

		if (!putValue(toBeSaved, PreferenceKeys.DEFAULT_ANT_DEVICE)) {
			throw new DaoException("Unable to save DEFAULT_ANT_DEVICE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.DEFAULT_BLUETOOTH_DEVICE)) {
			throw new DaoException("Unable to save DEFAULT_BLUETOOTH_DEVICE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.DEFAULT_BT_SMART_DEVICE)) {
			throw new DaoException("Unable to save DEFAULT_BT_SMART_DEVICE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.DEFAULT_MOCKUP_DEVICE)) {
			throw new DaoException("Unable to save DEFAULT_MOCKUP_DEVICE");
		}

		if (!putValue(toBeSaved, PreferenceKeys.LAST_MODIFIED_DATE)) {
			throw new DaoException("Unable to save LAST_MODIFIED_DATE");
		}

		// Single write point for all staged keys, including the last-modified marker that
		// doesPreferencesExist checks.
		if (!commit()) {
			throw new DaoException("Commit failed");
		}

		// Children are written through their own DAO after the parent commit, so they are not part
		// of the same commit.
		if (isRecursive) {
			// Save children
			PlotParametersDao plotParametersDao = new PlotParametersDao(context, userId);
			plotParametersDao.save(toBeSaved.getPlotParameters(), true);
		}

		// Recorded only after every step above succeeded; the stored last-modified date is left as
		// it was set on the object, not updated here.
		toBeSaved.setLastSaved(new Date());
	}
}
