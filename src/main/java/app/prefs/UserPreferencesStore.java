/*
 * Maps a SettingsModel to and from key-value preference storage for one user id, one named key at
 * a time. readKey and writeKey are static and hold the whole key-to-field mapping: enums go by
 * constant name, floats by decimal string, the last-modified date by epoch milliseconds, and
 * device names by one key per sensor type. loadKey and saveKey bind those two to the prefs and
 * editor inherited from UserPrefsStore. loadUserPreferences walks a fixed key list into a fresh
 * default model, and write walks the same list into the editor, commits, then may hand the plot
 * parameters to a PlotSettingsStore for the same context and user. The first key that fails in
 * either pass stops it with a PreferencesException naming that key.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.SettingsModel;

import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Each key appears as the same string literal in four places: readKey, writeKey,
 * loadUserPreferences and write. Adding a setting means adding it to all four, because the default
 * branches of both switches reject any key they do not list.
 */
public class UserPreferencesStore extends UserPrefsStore<SettingsModel> {

    /**
     * Log tag passed to every FileLogger call in this class.
     */
    private static final String TAG = "k";

    /**
     * Context and user id go straight to the superclass. The methods below read them back as
     * context and userId, and also use its prefs, editor and commit().
     */
    public UserPreferencesStore(Context context, int userId) {
        super(context, userId);
    }

    /**
     * Turns a stored constraint string into an Optional. Null or empty text gives empty, and so
     * does any value that parses to exactly zero, so a stored 0 means no constraint. For example
     * "12.5" gives Optional.of(12.5f), while "0.0" and "-0.0" both give empty because -0.0f ==
     * 0.0f. Text that is not a number throws NumberFormatException, which readKey catches.
     */
    private static Optional<Float> parseOptionalFloat(String value) {
        if (value == null || value.isEmpty()) return Optional.empty();

        float floatValue = Float.parseFloat(value);
        if (floatValue == 0.0f) return Optional.empty();

        return Optional.of(floatValue);
    }

    /**
     * Returns the model's device-name map. When the model has none, it first creates an empty
     * HashMap and passes it to setDeviceNames, so the caller's put goes into the same map object
     * the model was given.
     */
    private static Map<BioSensorService.BioSensorType, String> getDeviceMap(SettingsModel userPreferences) {
        Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
        if (deviceMap == null) {
            deviceMap = new HashMap<>();
            userPreferences.setDeviceNames(deviceMap);
        }
        return deviceMap;
    }

    /**
     * Returns false on error
     */
    public static boolean readKey(SharedPreferences sharedPreferences, String key, SettingsModel userPreferences) {
        // Copies one stored value into the model. False comes back for null arguments, a key this
        // switch does not know, a stored value of the wrong type, or a number that does not parse.
        // An enum name that valueOf does not recognise throws IllegalArgumentException, which is
        // caught below and also returns false.
        if (sharedPreferences == null) return false;
        if (key == null) return false;
        if (userPreferences == null) return false;

        // Only a key that is present gets parsed. The else branch handles an absent key, and there
        // only the two constraint keys and the four device keys are accepted.
        if (sharedPreferences.contains(key)) {
            // The raw value is taken from getAll() so the log shows it whatever its stored type,
            // before any typed getter can throw.
            FileLogger.debug(TAG, "Loading key " + key + "=" + sharedPreferences.getAll().get(key));
            try {
                // Each case reads with the getter that matches how writeKey stored the value. The
                // fallback arguments passed to the getters are never used, because contains() was
                // checked above.
                switch (key) {
                    case "prefEnableDebugOutput":
                        userPreferences.setDebugOutputEnabled(sharedPreferences.getBoolean("prefEnableDebugOutput", false));
                        break;
                    case "prefEnableDeveloperSettings":
                        userPreferences.setDeveloperSettingsEnabled(sharedPreferences.getBoolean("prefEnableDeveloperSettings", false));
                        break;

                    case "prefEnableGPSRoute":
                        userPreferences.setGpsRouteEnabled(sharedPreferences.getBoolean("prefEnableGPSRoute", false));
                        break;
                    case "prefEnableGPS":
                        userPreferences.setGpsEnabled(sharedPreferences.getBoolean("prefEnableGPS", false));
                        break;

                    case "prefEnableRSSI":
                        userPreferences.setRssiMeasurementEnabled(sharedPreferences.getBoolean("prefEnableRSSI", false));
                        break;
                    case "prefMode":
                        // Enum settings are stored as constant names, the strings writeKey gets
                        // from name(). valueOf needs an exact, case-sensitive match, so renaming a
                        // constant makes an older stored value fail with IllegalArgumentException.
                        userPreferences.setPaceDisplay(SettingsModel.PaceDisplay.valueOf(sharedPreferences.getString("prefMode", null)));
                        break;
                    case "prefHeartRateControlResponse":
                        userPreferences.setHeartRateControlResponse(SettingsModel.SmoothingLevel.valueOf(sharedPreferences.getString("prefHeartRateControlResponse", null)));
                        break;
                    case "prefRemoteControlResponse":
                        userPreferences.setRemoteControlResponse(SettingsModel.FilterLevel.valueOf(sharedPreferences.getString("prefRemoteControlResponse", null)));
                        break;
                    case "avgPace":
                        // Stored as a decimal string, not a float: "5.5", written by
                        // Float.toString(5.5f), parses back to 5.5f. A zero stays zero here,
                        // unlike the two constraint keys.
                        userPreferences.setAvgPace(Float.parseFloat(sharedPreferences.getString("avgPace", null)));
                        break;
                    case "prefLanguage":
                        userPreferences.setLanguage(SettingsModel.Language.valueOf(sharedPreferences.getString("prefLanguage", null)));
                        break;
                    case "prefUnits":
                        userPreferences.setUnits(SettingsModel.UnitSystem.valueOf(sharedPreferences.getString("prefUnits", null)));
                        break;
                    case "prefDateFormat":
                        userPreferences.setDateFormat(SettingsModel.DateFormat.valueOf(sharedPreferences.getString("prefDateFormat", null)));
                        break;
                    case "prefTimeFormat":
                        userPreferences.setTimeFormat(SettingsModel.TimeFormat.valueOf(sharedPreferences.getString("prefTimeFormat", null)));
                        break;
                    case "prefNightMode":
                        userPreferences.setNightMode(SettingsModel.ToggleOption.valueOf(sharedPreferences.getString("prefNightMode", null)));
                        break;
                    case "prefGoogleMaps":
                        userPreferences.setMapAppearance(SettingsModel.ThemeMode.valueOf(sharedPreferences.getString("prefGoogleMaps", null)));
                        break;

                    case "prefBioSensorConnectionType":
                        userPreferences.setBioSensorConnectionType(BioSensorService.BioSensorType.valueOf(sharedPreferences.getString("prefBioSensorConnectionType", null)));
                        break;

                    case "prefAutoConnectHRMonitor":
                        userPreferences.setAutoConnectBioSensor(sharedPreferences.getBoolean("prefAutoConnectHRMonitor", false));
                        break;
                    case "prefMinSpeedConstraint":
                        // The min and max speeds are plain floats, so a stored "0.0" yields 0.0f
                        // rather than an empty value.
                        userPreferences.setPulseControlMinSpeed(Float.parseFloat(sharedPreferences.getString("prefMinSpeedConstraint", null)));
                        break;
                    case "prefMaxSpeedConstraint":
                        userPreferences.setPulseControlMaxSpeed(Float.parseFloat(sharedPreferences.getString("prefMaxSpeedConstraint", null)));
                        break;
                    case "prefSpeedConstraint":
                        // A stored 0 here becomes Optional.empty() through parseOptionalFloat.
                        // This pairs with writeKey, which removes the key when the Optional is
                        // empty.
                        userPreferences.setSpeedConstraint(parseOptionalFloat(sharedPreferences.getString("prefSpeedConstraint", null)));
                        break;
                    case "prefPulseConstraint":
                        userPreferences.setPulseConstraint(parseOptionalFloat(sharedPreferences.getString("prefPulseConstraint", null)));
                        break;
                    case "prefDefaultAntDevice":
                        // All device names share one map keyed by sensor type. getDeviceMap makes
                        // sure that map exists in the model before the put.
                        getDeviceMap(userPreferences).put(BioSensorService.BioSensorType.ANT, sharedPreferences.getString("prefDefaultAntDevice", null));
                        break;
                    case "prefDefaultBluetoothDevice":
                        getDeviceMap(userPreferences).put(BioSensorService.BioSensorType.BLUETOOTH, sharedPreferences.getString("prefDefaultBluetoothDevice", null));
                        break;
                    case "prefDefaultBTSmartDevice":
                        getDeviceMap(userPreferences).put(BioSensorService.BioSensorType.BT_SMART, sharedPreferences.getString("prefDefaultBTSmartDevice", null));
                        break;

                    case "prefDefaultMockupDevice":
                        getDeviceMap(userPreferences).put(BioSensorService.BioSensorType.MOCKUP, sharedPreferences.getString("prefDefaultMockupDevice", null));
                        break;
                    case "prefSettingsLastModifiedDate":
                        // The date is kept as epoch milliseconds. The fallback 0 is never used,
                        // because the key is known to exist.
                        userPreferences.setLastModified(new Date(sharedPreferences.getLong("prefSettingsLastModifiedDate", 0)));
                        break;


                    default:
                        // The key is present in storage but this switch has no case for it, so
                        // nothing is copied into the model.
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
        } else {
            // Value not present in shared preferences -> set to default values.
            switch (key) {
                case "prefPulseConstraint":
                    // An absent constraint key means no constraint. This mirrors writeKey, which
                    // removes the key for an empty Optional.
                    userPreferences.setPulseConstraint(Optional.empty());
                    break;
                case "prefSpeedConstraint":
                    userPreferences.setSpeedConstraint(Optional.empty());
                    break;
                case "prefDefaultAntDevice": {
                    // A missing device key drops only that sensor's entry. With no map there is
                    // nothing to remove, and unlike the present-key path, no map is created.
                    Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                    if (deviceMap != null) {
                        deviceMap.remove(BioSensorService.BioSensorType.ANT);
                    }

                    break;
                }
                case "prefDefaultBluetoothDevice": {
                    Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                    if (deviceMap != null) {
                        deviceMap.remove(BioSensorService.BioSensorType.BLUETOOTH);
                    }

                    break;
                }
                case "prefDefaultBTSmartDevice": {
                    Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                    if (deviceMap != null) {
                        deviceMap.remove(BioSensorService.BioSensorType.BT_SMART);
                    }

                    break;
                }
                case "prefDefaultMockupDevice": {
                    Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                    if (deviceMap != null) {
                        deviceMap.remove(BioSensorService.BioSensorType.MOCKUP);
                    }

                    break;
                }
                default:
                    // Every other setting must be present in storage. During loadUserPreferences,
                    // reaching this branch makes the whole load throw.
                    FileLogger.error(TAG, "Key not in shared preferences: " + key);
                    return false;
            }
        }
        // Reached after a present key was copied into the model, or after an absent optional key
        // was reset.
        return true;
    }

    /**
     * Binds readKey to the prefs instance inherited from the superclass.
     */
    private boolean loadKey(String key, SettingsModel userPreferences) {
        return readKey(prefs, key, userPreferences);
    }

    /**
     * Returns false on error
     */
    public static boolean writeKey(SettingsModel userPreferences, SharedPreferences.Editor editor, String key) {
        // Mirrors readKey: each key readKey accepts is handled here with the inverse conversion. A
        // false result means nothing was put or removed for this key.
        if (userPreferences == null) return false;
        if (editor == null) return false;
        if (key == null) return false;

        FileLogger.debug(TAG, "Putting key " + key);
        // Only the editor is touched here. Nothing reaches storage until commit() runs in write.
        switch (key) {
            case "prefEnableDebugOutput":
                editor.putBoolean("prefEnableDebugOutput", userPreferences.isDebugOutputEnabled());
                break;
            case "prefEnableDeveloperSettings":
                editor.putBoolean("prefEnableDeveloperSettings", userPreferences.isDeveloperSettingsEnabled());
                break;
            case "prefEnableGPSRoute":
                editor.putBoolean("prefEnableGPSRoute", userPreferences.isGpsRouteEnabled());
                break;
            case "prefEnableGPS":
                editor.putBoolean("prefEnableGPS", userPreferences.isGpsEnabled());
                break;
            case "prefEnableRSSI":
                editor.putBoolean("prefEnableRSSI", userPreferences.isRssiMeasurementEnabled());
                break;
            case "prefMode": {
                SettingsModel.PaceDisplay paceDisplay = userPreferences.getPaceDisplay();
                // A null enum has no name to store, so the key fails rather than writing something
                // readKey could not parse. Every enum case below makes the same check.
                if (paceDisplay == null) return false;
                editor.putString("prefMode", paceDisplay.name());
                break;
            }
            case "prefHeartRateControlResponse": {
                SettingsModel.SmoothingLevel smoothingLevel = userPreferences.getHeartRateControlResponse();
                if (smoothingLevel == null) return false;
                editor.putString("prefHeartRateControlResponse", smoothingLevel.name());
                break;
            }
            case "prefRemoteControlResponse": {
                SettingsModel.FilterLevel filterLevel = userPreferences.getRemoteControlResponse();
                if (filterLevel == null) return false;
                editor.putString("prefRemoteControlResponse", filterLevel.name());
                break;
            }
            case "avgPace":
                // Float.toString produces text that Float.parseFloat in readKey reads back
                // exactly, for example 5.5f becomes "5.5".
                editor.putString("avgPace", Float.toString(userPreferences.getAvgPace()));
                break;
            case "prefLanguage": {
                SettingsModel.Language language = userPreferences.getLanguage();
                if (language == null) return false;
                editor.putString("prefLanguage", language.name());
                break;
            }
            case "prefUnits": {
                SettingsModel.UnitSystem units = userPreferences.getUnits();
                if (units == null) return false;
                editor.putString("prefUnits", units.name());
                break;
            }
            case "prefDateFormat": {
                SettingsModel.DateFormat dateFormat = userPreferences.getDateFormat();
                if (dateFormat == null) return false;
                editor.putString("prefDateFormat", dateFormat.name());
                break;
            }
            case "prefTimeFormat": {
                SettingsModel.TimeFormat timeFormat = userPreferences.getTimeFormat();
                if (timeFormat == null) return false;
                editor.putString("prefTimeFormat", timeFormat.name());
                break;
            }
            case "prefNightMode": {
                SettingsModel.ToggleOption themeToggle = userPreferences.getNightMode();
                if (themeToggle == null) return false;
                editor.putString("prefNightMode", themeToggle.name());
                break;
            }
            case "prefGoogleMaps": {
                SettingsModel.ThemeMode theme = userPreferences.getMapAppearance();
                if (theme == null) return false;
                editor.putString("prefGoogleMaps", theme.name());
                break;
            }
            case "prefBioSensorConnectionType": {
                BioSensorService.BioSensorType bioSensorType = userPreferences.getBioSensorConnectionType();
                if (bioSensorType == null) return false;
                editor.putString("prefBioSensorConnectionType", bioSensorType.name());
                break;
            }
            case "prefAutoConnectHRMonitor":
                editor.putBoolean("prefAutoConnectHRMonitor", userPreferences.isAutoConnectBioSensor());
                break;
            case "prefMinSpeedConstraint":
                // Min and max speeds are written as plain decimal strings, with no special case
                // for zero.
                editor.putString("prefMinSpeedConstraint", Float.toString(userPreferences.getPulseControlMinSpeed()));
                break;
            case "prefMaxSpeedConstraint":
                editor.putString("prefMaxSpeedConstraint", Float.toString(userPreferences.getPulseControlMaxSpeed()));
                break;
            case "prefSpeedConstraint": {
                Optional<Float> speedContraint = userPreferences.getSpeedConstraint();
                // A null Optional fails the key. An empty one removes the stored entry, so readKey
                // later finds the key absent and restores Optional.empty().
                if (speedContraint == null) return false;
                if (speedContraint.isPresent()) {
                    // Optional.of(12.5f) is stored as "12.5". Optional.of(0f) is stored as "0.0",
                    // which readKey turns back into empty.
                    editor.putString("prefSpeedConstraint", Float.toString(speedContraint.get()));
                } else {
                    editor.remove("prefSpeedConstraint");
                }
                break;
            }
            case "prefPulseConstraint": {
                Optional<Float> pulseConstraint = userPreferences.getPulseConstraint();
                if (pulseConstraint == null) return false;
                if (pulseConstraint.isPresent()) {
                    editor.putString("prefPulseConstraint", Float.toString(pulseConstraint.get()));
                } else {
                    editor.remove("prefPulseConstraint");
                }
                break;
            }
            case "prefDefaultAntDevice": {
                Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                // With no map at all, the key is removed. With a map that lacks this sensor, get
                // returns null and that null is passed to putString as it is.
                if (deviceMap == null) {
                    editor.remove("prefDefaultAntDevice");
                } else {
                    editor.putString("prefDefaultAntDevice", deviceMap.get(BioSensorService.BioSensorType.ANT));
                }
                break;
            }
            case "prefDefaultBluetoothDevice": {
                Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                if (deviceMap == null) {
                    editor.remove("prefDefaultBluetoothDevice");
                } else {
                    editor.putString("prefDefaultBluetoothDevice", deviceMap.get(BioSensorService.BioSensorType.BLUETOOTH));
                }
                break;
            }
            case "prefDefaultBTSmartDevice": {
                Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                if (deviceMap == null) {
                    editor.remove("prefDefaultBTSmartDevice");
                } else {
                    editor.putString("prefDefaultBTSmartDevice", deviceMap.get(BioSensorService.BioSensorType.BT_SMART));
                }
                break;
            }
            case "prefDefaultMockupDevice": {
                Map<BioSensorService.BioSensorType, String> deviceMap = userPreferences.getDeviceNames();
                if (deviceMap == null) {
                    editor.remove("prefDefaultMockupDevice");
                } else {
                    editor.putString("prefDefaultMockupDevice", deviceMap.get(BioSensorService.BioSensorType.MOCKUP));
                }
                break;
            }

            case "prefSettingsLastModifiedDate": {
                Date lastModified = userPreferences.getLastModified();
                if (lastModified == null) return false;
                // Stored as getTime() milliseconds, so readKey can rebuild the same instant with
                // new Date(long).
                editor.putLong("prefSettingsLastModifiedDate", lastModified.getTime());
                break;
            }
            default:
                // An unlisted key is a failure here too, so write throws if its list and this
                // switch disagree.
                FileLogger.error(TAG, "Unknown key " + key);
                return false;
        }
        return true;
    }

    private boolean saveKey(SettingsModel userPreferences, String key) {
        // Queues one key on the inherited editor. Nothing is persisted until write calls commit().
        return writeKey(userPreferences, editor, key);
    }

    /**
     * @throws PreferencesException -> loading failed
     */
    public SettingsModel loadUserPreferences(boolean isRecursive) throws PreferencesException {
        // Builds a new model and fills it key by key. The first key readKey rejects throws with
        // that key's name, and the partly filled local model is dropped.
        FileLogger.debug(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
        // Starts from defaults, so the only fields not taken from storage are those whose key may
        // be absent: the constraints and the device entries.
        SettingsModel preferences = SettingsModel.createDefault();

        // Apart from the constraint and device keys, every key must already exist in storage. With
        // no stored prefEnableDebugOutput, this first check already throws.
        if (!loadKey("prefEnableDebugOutput", preferences))
            throw new PreferencesException("Unable to load ENABLE_DEBUG_OUTPUT");
        if (!loadKey("prefEnableDeveloperSettings", preferences))
            throw new PreferencesException("Unable to load ENABLE_DEVELOPER_SETTINGS");
        if (!loadKey("prefEnableGPSRoute", preferences))
            throw new PreferencesException("Unable to load ENABLE_GPS_ROUTE");
        if (!loadKey("prefEnableGPS", preferences))
            throw new PreferencesException("Unable to load ENABLE_GPS_DATA_COLLECTION");
        if (!loadKey("prefEnableRSSI", preferences))
            throw new PreferencesException("Unable to load ENABLE_RSSI_MEASUREMENT");
        if (!loadKey("prefMode", preferences))
            throw new PreferencesException("Unable to load SPEED_DISPLAY_MODE");
        if (!loadKey("prefHeartRateControlResponse", preferences))
            throw new PreferencesException("Unable to load HEART_RATE_CONTROL_RESPONSE_TIME");
        if (!loadKey("prefRemoteControlResponse", preferences))
            throw new PreferencesException("Unable to load REMOTE_CONTROL_RESPONSE_TIME");
        if (!loadKey("avgPace", preferences))
            throw new PreferencesException("Unable to load AVG_PACE");
        if (!loadKey("prefLanguage", preferences))
            throw new PreferencesException("Unable to load LANGUAGE");
        if (!loadKey("prefUnits", preferences))
            throw new PreferencesException("Unable to load UNITS");
        if (!loadKey("prefDateFormat", preferences))
            throw new PreferencesException("Unable to load DATE_FORMAT");
        if (!loadKey("prefTimeFormat", preferences))
            throw new PreferencesException("Unable to load TIME_FORMAT");
        if (!loadKey("prefNightMode", preferences))
            throw new PreferencesException("Unable to load NIGHT_MODE");
        if (!loadKey("prefGoogleMaps", preferences))
            throw new PreferencesException("Unable to load GOOGLE_MAPS");
        if (!loadKey("prefBioSensorConnectionType", preferences))
            throw new PreferencesException("Unable to load BIOSENSOR_CONNECTION_TYPE");
        if (!loadKey("prefAutoConnectHRMonitor", preferences))
            throw new PreferencesException("Unable to load AUTO_CONNECT_HR_MONITOR");
        if (!loadKey("prefMinSpeedConstraint", preferences))
            throw new PreferencesException("Unable to load PULSECONTROL_MIN_SPEED");
        if (!loadKey("prefMaxSpeedConstraint", preferences))
            throw new PreferencesException("Unable to load PULSECONTROL_MAX_SPEED");
        // The two constraint keys may be absent; readKey then sets them to Optional.empty()
        // instead of failing.
        if (!loadKey("prefSpeedConstraint", preferences))
            throw new PreferencesException("Unable to load SPEED_CONSTRAINT");
        if (!loadKey("prefPulseConstraint", preferences))
            throw new PreferencesException("Unable to load PULSE_CONSTRAINT");

        // Replaces whatever device map createDefault() supplied with an empty one. After the four
        // device keys below, the map holds only the sensors that have a stored name, and removals
        // for absent keys act on this fresh map.
        preferences.setDeviceNames(new HashMap<>());

        // The four device keys may each be absent. A present one puts its name into the map for
        // its sensor type.
        if (!loadKey("prefDefaultAntDevice", preferences))
            throw new PreferencesException("Unable to load DEFAULT_ANT_DEVICE");
        if (!loadKey("prefDefaultBluetoothDevice", preferences))
            throw new PreferencesException("Unable to load DEFAULT_BLUETOOTH_DEVICE");
        if (!loadKey("prefDefaultBTSmartDevice", preferences))
            throw new PreferencesException("Unable to load DEFAULT_BT_SMART_DEVICE");
        if (!loadKey("prefDefaultMockupDevice", preferences))
            throw new PreferencesException("Unable to load DEFAULT_MOCKUP_DEVICE");

        // A recursive load pulls the plot parameters from a separate PlotSettingsStore for the
        // same context and user, itself loaded with true. This happens before the last-modified
        // date is read, so a failure there skips that key.
        if (isRecursive) {
            PlotSettingsStore plotSettingsStore = new PlotSettingsStore(context, userId);
            preferences.setPlotParameters(plotSettingsStore.load(true));
        }

        // The last-modified date is read last, and it is required like most other keys.
        if (!loadKey("prefSettingsLastModifiedDate", preferences))
            throw new PreferencesException("Unable to load LAST_MODIFIED_DATE");

        // Reached only after every required key has loaded.
        return preferences;
    }

    /**
     * @throws PreferencesException -> saving failed
     *                              UserPreferences object must not be null
     *                              Commit must not fail
     */
    @Override
    public void write(SettingsModel userPreferences, boolean isRecursive) throws PreferencesException {
        // A null model is rejected before anything is queued or logged.
        if (userPreferences == null) {
            throw new PreferencesException("userPreferences null");
        }

        FileLogger.debug(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);

        // Keys are queued in the same order loadUserPreferences reads them. A failing key throws
        // before commit() is reached, so this call never commits a partial set itself.
        if (!saveKey(userPreferences, "prefEnableDebugOutput"))
            throw new PreferencesException("Unable to save ENABLE_DEBUG_OUTPUT");
        if (!saveKey(userPreferences, "prefEnableDeveloperSettings"))
            throw new PreferencesException("Unable to save ENABLE_DEVELOPER_SETTINGS");
        if (!saveKey(userPreferences, "prefEnableGPSRoute"))
            throw new PreferencesException("Unable to save ENABLE_GPS_ROUTE");
        if (!saveKey(userPreferences, "prefEnableGPS"))
            throw new PreferencesException("Unable to save ENABLE_GPS_DATA_COLLECTION");
        if (!saveKey(userPreferences, "prefEnableRSSI"))
            throw new PreferencesException("Unable to save ENABLE_RSSI_MEASUREMENT");
        if (!saveKey(userPreferences, "prefMode"))
            throw new PreferencesException("Unable to save SPEED_DISPLAY_MODE");
        if (!saveKey(userPreferences, "prefHeartRateControlResponse"))
            throw new PreferencesException("Unable to save HEART_RATE_CONTROL_RESPONSE_TIME");
        if (!saveKey(userPreferences, "prefRemoteControlResponse"))
            throw new PreferencesException("Unable to save REMOTE_CONTROL_RESPONSE_TIME");
        if (!saveKey(userPreferences, "avgPace"))
            throw new PreferencesException("Unable to save AVG_PACE");
        if (!saveKey(userPreferences, "prefLanguage"))
            throw new PreferencesException("Unable to save LANGUAGE");
        if (!saveKey(userPreferences, "prefUnits"))
            throw new PreferencesException("Unable to save UNITS");
        if (!saveKey(userPreferences, "prefDateFormat"))
            throw new PreferencesException("Unable to save DATE_FORMAT");
        if (!saveKey(userPreferences, "prefTimeFormat"))
            throw new PreferencesException("Unable to save TIME_FORMAT");
        if (!saveKey(userPreferences, "prefNightMode"))
            throw new PreferencesException("Unable to save NIGHT_MODE");
        if (!saveKey(userPreferences, "prefGoogleMaps"))
            throw new PreferencesException("Unable to save GOOGLE_MAPS");
        if (!saveKey(userPreferences, "prefBioSensorConnectionType"))
            throw new PreferencesException("Unable to save BIOSENSOR_CONNECTION_TYPE");
        if (!saveKey(userPreferences, "prefAutoConnectHRMonitor"))
            throw new PreferencesException("Unable to save AUTO_CONNECT_HR_MONITOR");
        if (!saveKey(userPreferences, "prefMinSpeedConstraint"))
            throw new PreferencesException("Unable to save PULSECONTROL_MIN_SPEED");
        if (!saveKey(userPreferences, "prefMaxSpeedConstraint"))
            throw new PreferencesException("Unable to save PULSECONTROL_MAX_SPEED");
        if (!saveKey(userPreferences, "prefSpeedConstraint"))
            throw new PreferencesException("Unable to save SPEED_CONSTRAINT");
        if (!saveKey(userPreferences, "prefPulseConstraint"))
            throw new PreferencesException("Unable to save PULSE_CONSTRAINT");

        // No map, or a missing entry for a sensor, does not fail these four keys; writeKey removes
        // or passes null instead.
        if (!saveKey(userPreferences, "prefDefaultAntDevice"))
            throw new PreferencesException("Unable to save DEFAULT_ANT_DEVICE");
        if (!saveKey(userPreferences, "prefDefaultBluetoothDevice"))
            throw new PreferencesException("Unable to save DEFAULT_BLUETOOTH_DEVICE");
        if (!saveKey(userPreferences, "prefDefaultBTSmartDevice"))
            throw new PreferencesException("Unable to save DEFAULT_BT_SMART_DEVICE");
        if (!saveKey(userPreferences, "prefDefaultMockupDevice"))
            throw new PreferencesException("Unable to save DEFAULT_MOCKUP_DEVICE");

        // A null last-modified date fails here, after all other keys have been queued but before
        // commit().
        if (!saveKey(userPreferences, "prefSettingsLastModifiedDate"))
            throw new PreferencesException("Unable to save LAST_MODIFIED_DATE");

        // commit() comes from the superclass. A false result throws, and then neither the plot
        // settings nor the last-saved date are written.
        if (!commit()) throw new PreferencesException("Commit failed");

        // Plot parameters go to their own store only after this store's commit. If that write
        // throws, these settings stay committed while lastSaved is left unchanged.
        if (isRecursive) {
            PlotSettingsStore plotSettingsStore = new PlotSettingsStore(context, userId);
            plotSettingsStore.write(userPreferences.getPlotParameters(), true);
        }

        // lastSaved is set only after the commit and any recursive plot write have returned
        // normally. It is stamped with the current time, not with the stored last-modified date.
        userPreferences.setLastSaved(new Date());
    }
}
