package app.prefs.migration;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.FileLogger;

import app.settings.SettingsModel;

import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Class which contains the logic for migrating the user and global app settings to the current version.
 */
public class PreferencesMigrator {

    public static final String TAG = "a";

    private Context context;
    private SystemPrefsMigrator systemMigrator;
    private UserPrefsMigrator userMigrator;
    private SharedPrefsMigrator sharedMigrator;

    /**
     * Either preferences file may be null; the migrators then do nothing for that file.
     */
    public PreferencesMigrator(Context context, SharedPreferences systemPrefs, SharedPreferences userPrefs) {
        this.context = context;

        this.systemMigrator = new SystemPrefsMigrator(systemPrefs);
        this.userMigrator = new UserPrefsMigrator(userPrefs);
        this.sharedMigrator = new SharedPrefsMigrator(systemPrefs, userPrefs);
    }

    /**
     * System and user migrations each run once, gated by the version key in their own file. The
     * shared step runs every time both files exist and is a no-op once the flags have moved.
     */
    public void migrate() {
        systemMigrator.migrate();
        userMigrator.migrate();
        sharedMigrator.migrate();
    }

    /**
     * Helper class which manages versions for the system preferences.
     */
    private class SystemPrefsMigrator {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        SystemPrefsMigrator(SharedPreferences prefs) {
            this.prefs = prefs;
            // The editor exists only when prefs does; every method that uses it runs behind
            // needsMigration, which checks prefs for null.
            if (prefs != null) {
                this.editor = prefs.edit();
            }
        }

        private void setVersion() {
            // Once this key is present, migrate() returns early, so the steps run only once per
            // file.
            editor.putInt("prefSharedPrefsVersion", 1);
        }

        /**
         * Initializes the auto login preference if it is not set.
         */
        private void initAutoLogin() {
            // Uses contains() rather than a read, so an existing true or false is kept.
            if (!prefs.contains("prefAutoLoginUser")) {
                editor.putBoolean("prefAutoLoginUser", false);
                FileLogger.debug(TAG, "Initialized auto login enabled system setting");
            }
        }

        /**
         * Runs the necessary migrations for the system version of the shared preferences.
         */
        private void migrate() {
            if (!needsMigration()) {
                return;
            }

            FileLogger.info(TAG, "Running System migrations");

            initAutoLogin();

            setVersion();
            // Nothing is stored until apply(); an earlier return leaves the file untouched.
            editor.apply();
        }

        private boolean needsMigration() {
            return prefs != null
                    && !prefs.contains("prefSharedPrefsVersion");
        }
    }

    /**
     * Helper class which manages versions for the user preferences.
     */
    private class UserPrefsMigrator {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        UserPrefsMigrator(SharedPreferences prefs) {
            this.prefs = prefs;
            if (prefs != null) {
                this.editor = prefs.edit();
            }
        }

        private void setVersion() {
            editor.putInt("prefSharedPrefsVersion", 1);
        }

        /**
         * Converts the legacy "ANT+" biosensor connection type value to the ANT enum name.
         */
        private void convertBioSensorType() {
            // getString throws ClassCastException if the key holds a non-String value.
            String connectionType = prefs.getString("prefBioSensorConnectionType", null);
            if (connectionType != null && connectionType.equals("ANT+")) {
                editor.putString("prefBioSensorConnectionType", BioSensorService.BioSensorType.ANT.name());
                FileLogger.info(TAG, "Converted biosensor connection type ANT+ value");
            }
        }

        /**
         * Converts the date format user preference into an enum value.
         */
        private void convertDateFormat() {
            String oldValue = prefs.getString("prefDateFormat", null);
            if (oldValue == null) {
                return;
            }

            SettingsModel.DateFormat format;
            // Unrecognized values, including ones already converted to enum names, are left as
            // they are.
            if (oldValue.equals("yyyymmdd")) {
                format = SettingsModel.DateFormat.MMDDYYYY;
            } else if (oldValue.equals("ddmmyyyy")) {
                format = SettingsModel.DateFormat.DDMMYYYY;
            } else {
                return;
            }

            editor.putString("prefDateFormat", format.name());
            FileLogger.info(TAG, "Converted date format user preference");
        }

        /**
         * Converts the date of birth of the user to a long
         */
        private void convertDateOfBirth() {
            String dateOfBirth;
            try {
                // A value already stored as a long makes getString throw ClassCastException; that
                // case is logged and the value is kept.
                dateOfBirth = prefs.getString("dateOfBirthOfUser", null);
            } catch (ClassCastException e) {
                FileLogger.error(TAG, "Unable to convert date of birth: " + e.getMessage());
                return;
            }
            long newDateOfBirth;

            if (dateOfBirth == null) {
                return;
            } else if (dateOfBirth.equals("uknown")) {
                newDateOfBirth = 0;
            } else {
                // Parse the date of birth to milliseconds
                newDateOfBirth = DateParser.parseLocalized(context, dateOfBirth);

                // Try to parse the date in US format if the user's locale does not match it
                if (newDateOfBirth == -1) {
                    newDateOfBirth = DateParser.parseUsFormat(dateOfBirth);
                }
            }

            // Fail if we cannot parse the date of birth
            if (newDateOfBirth == -1) {
                // The original string is kept when neither format matches.
                return;
            }

            // Set the date of birth
            editor.remove("dateOfBirthOfUser");
            editor.putLong("dateOfBirthOfUser", newDateOfBirth);
            FileLogger.info(TAG, "Converted date of birth");
        }

        /**
         * Converts the hard-coded String values of these settings to uppercase
         */
        private void uppercaseSettings() {
            // Values of these keys are uppercased to match enum names, e.g. "metric" becomes
            // "METRIC".
            String[] settings = {
                    "genderOfUser",
                    "prefMode",
                    "prefHeartRateControlResponse",
                    "prefRemoteControlResponse",
                    "prefLanguage",
                    "prefUnits",
                    "prefNightMode",
                    "prefGoogleMaps",
                    "prefBioSensorConnectionType"
            };

            for (String s : settings) {
                uppercaseSetting(s);
            }
        }

        /**
         * Converts the profile's last modified date to a long
         */
        private void convertProfileModifiedDate() {
            String oldModifiedDate;
            try {
                oldModifiedDate =
                        prefs.getString("prefProfileLastModifiedDate", null);
            } catch (ClassCastException e) {
                FileLogger.error(TAG, "Unable to convert last modified date of user: " + e.getMessage());
                return;
            }
            // parseDateTime returns -1 for null, so a missing key ends here without changes.
            long newModifiedDate = DateParser.parseDateTime(oldModifiedDate);
            if (newModifiedDate == -1) {
                return;
            }

            editor.remove("prefProfileLastModifiedDate");
            editor.putLong("prefProfileLastModifiedDate", newModifiedDate);
            FileLogger.info(TAG, "Converted date of birth");
        }

        /**
         * Converts the settings last modified date to a long
         */
        private void convertSettingsModifiedDate() {
            String oldModifiedDate;
            try {
                oldModifiedDate =
                        prefs.getString("prefSettingsLastModifiedDate", null);
            } catch (ClassCastException e) {
                FileLogger.error(TAG, "Unable to convert last modified date of user preferences: " + e.getMessage());
                return;
            }
            long newModifiedDate = DateParser.parseDateTime(oldModifiedDate);
            if (newModifiedDate == -1) {
                return;
            }

            editor.remove("prefSettingsLastModifiedDate");
            editor.putLong("prefSettingsLastModifiedDate", newModifiedDate);
            FileLogger.info(TAG, "Converted last modified date for user preferences");
        }

        /**
         * Removes invalid speed/pulse constraints from the user settings.
         */
        private void removeLegacyConstraints() {
            // A missing constraint counts as valid; only present values that fail to parse or are
            // zero are removed.
            if (!isValidConstraint("prefSpeedConstraint")) {
                editor.remove("prefSpeedConstraint");
                FileLogger.info(TAG, "Removed speed constraint");
            }

            if (!isValidConstraint("prefPulseConstraint")) {
                editor.remove("prefPulseConstraint");
                FileLogger.info(TAG, "Removed pulse constraint");
            }
        }

        /**
         * Converts the time format preference into an enum for string type.
         */
        private void convertTimeFormat() {
            String value = prefs.getString("prefTimeFormat", null);
            if (value == null) {
                return;
            }

            SettingsModel.TimeFormat newValue;
            if (value.equals("24h")) {
                newValue = SettingsModel.TimeFormat.H24;
            } else if (value.equals("12h")) {
                newValue = SettingsModel.TimeFormat.H12;
            } else {
                return;
            }

            editor.putString("prefTimeFormat", newValue.name());
            FileLogger.info(TAG, "Converted time format user preference");
        }

        /**
         * This is a helper method for converting String fields in preferences to Enums and allows us
         * to check for non uppercase values with String
         */
        private void uppercaseSetting(String key) {
            String currentValue = prefs.getString(key, null);
            if (currentValue != null) {
                String newValue = currentValue.toUpperCase(Locale.ROOT);
                // Writes only when the case actually changes, so values already in uppercase are
                // neither rewritten nor logged.
                if (!newValue.equals(currentValue)) {
                    editor.putString(key, newValue);
                    FileLogger.info(TAG, "Converted " + key + " to uppercase");
                }
            }
        }

        /**
         * Runs all conversions on old values in the user settings.
         */
        private void runAllConversions() {
            // Every step reads the pre-migration values, because edits stay pending in the editor
            // until apply(). Where two steps put the same key, the later put wins, e.g.
            // uppercaseSettings after convertBioSensorType.
            convertDateOfBirth();
            convertProfileModifiedDate();
            convertBioSensorType();
            convertSettingsModifiedDate();
            convertDateFormat();
            convertTimeFormat();
            removeLegacyConstraints();
            uppercaseSettings();
        }

        /**
         * Replaces null second address lines for invoice and shipping with empty values.
         */
        private void initAddresses() {
            // Avoid initialization for users without other profile settings
            boolean hasFirstName = prefs.contains("nameOfUser");
            if (!hasFirstName) {
                return;
            }

            // Only null or missing values are replaced; an existing line, even an empty one,
            // stays.
            if (prefs.getString("prefAddress2Invoice", null) == null) {
                editor.putString("prefAddress2Invoice", "");
                FileLogger.info(TAG, "Replaced address2 null value for invoice");
            }

            if (prefs.getString("prefAddress2Shipping", null) == null) {
                editor.putString("prefAddress2Shipping", "");
                FileLogger.info(TAG, "Replaced address2 null value for shipping");
            }
        }

        /**
         * Replaces a blank average pace value with the default value.
         */
        private void initAvgPace() {
            String value = prefs.getString("avgPace", null);
            if (value == null) {
                return;
            }

            // Only a single space is replaced, with "0.0" from Float.toString; other values stay.
            if (value.equals(" ")) {
                String defaultValue = Float.toString(0.0f);
                editor.putString("avgPace", defaultValue);
                FileLogger.info(TAG, "Initialized avg pace with default value");
            }
        }

        /**
         * Initializes the connection type for a biosensor if it has not been set.
         */
        private void initBioSensorType() {
            // Any stored string counts as set; only a missing value gets BT_SMART.
            boolean isSet = prefs.getString("prefBioSensorConnectionType", null) != null;
            if (isSet) {
                return;
            }

            editor.putString("prefBioSensorConnectionType", BioSensorService.BioSensorType.BT_SMART.name());
            FileLogger.info(TAG, "Initialized biosensor connection type");
        }

        /**
         * Initializes the google maps setting if not set.
         */
        private void initGoogleMaps() {
            if (!prefs.contains("prefGoogleMaps")) {
                String value = SettingsModel.ThemeMode.AUTO.name();
                editor.putString("prefGoogleMaps", value);
                FileLogger.debug(TAG, "Initialized google maps appearance");
            }
        }

        /**
         * Initializes the language preference if not set.
         */
        private void initLanguage() {
            if (!prefs.contains("prefLanguage")) {
                String value = SettingsModel.Language.ENGLISH.name();
                editor.putString("prefLanguage", value);
                FileLogger.debug(TAG, "Initialized language");
            }
        }

        /**
         * Initializes all default settings for the user.
         */
        private void initDefaults() {
            // Defaults are put before the conversions run. The conversions still read the stored
            // values, so a default is never converted in the same run.
            initNightMode();
            initGoogleMaps();
            initLanguage();
            initUnits();
            initMode();
            initAddresses();
            initAvgPace();
            initBioSensorType();
            initSpeedSmoothing();
        }

        /**
         * Initializes the night mode setting if not set.
         */
        private void initNightMode() {
            if (!prefs.contains("prefNightMode")) {
                String value = SettingsModel.ToggleOption.AUTO.name();
                editor.putString("prefNightMode", value);
                FileLogger.debug(TAG, "Initialized night mode");
            }
        }

        /**
         * Initializes the mode setting if not set.
         */
        private void initMode() {
            if (!prefs.contains("prefMode")) {
                String value = SettingsModel.PaceDisplay.VELOCITY.name();
                editor.putString("prefMode", value);
                FileLogger.debug(TAG, "Initialized speed display mode");
            }
        }

        /**
         * Initializes the speed smoothing factor field if it is not set.
         */
        private void initSpeedSmoothing() {
            // Avoid initialization for users without other profile settings
            if (!prefs.contains("nameOfUser")) {
                return;
            }

            // Check if the speed smoothing factor is not set
            String smoothingFactor = prefs.getString("prefSpeedSmoothingFactor", null);
            if (smoothingFactor == null) {
                // Stored as the string "10", not as an int.
                String defaultSmoothingFactor = "10";
                editor.putString("prefSpeedSmoothingFactor", defaultSmoothingFactor);
                FileLogger.info(TAG, "Initialized speed smoothing factor");
            }
        }

        /**
         * Initializes the units to metric if not set.
         */
        private void initUnits() {
            if (!prefs.contains("prefUnits")) {
                String value = SettingsModel.UnitSystem.METRIC.name();
                editor.putString("prefUnits", value);
                FileLogger.debug(TAG, "Initialized units");
            }
        }

        /**
         * Checks if the speed/pulse constraint is valid.
         */
        private boolean isValidConstraint(String key) {
            String constraintStr = prefs.getString(key, null);
            if (constraintStr != null) {
                // Check if the constraint is the correct format
                float constraint;
                try {
                    // Float.parseFloat also accepts "NaN" and trims surrounding whitespace.
                    constraint = Float.parseFloat(constraintStr);
                } catch (NumberFormatException e) {
                    FileLogger.warn(TAG, "Constraint had invalid format: " + constraintStr);
                    return false;
                }
                // A constraint of 0.0f is treated as invalid
                if (constraint == 0.0f) {
                    // "-0" parses to -0.0f, which also equals 0.0f, so it is treated as invalid
                    // too.
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs the necessary migrations for this version of the shared preferences.
         */
        private void migrate() {
            if (!needsMigration()) {
                return;
            }

            FileLogger.info(TAG, "Running User migrations");

            initDefaults();
            runAllConversions();

            setVersion();
            editor.apply();
        }

        private boolean needsMigration() {
            return prefs != null
                    && !prefs.contains("prefSharedPrefsVersion");
        }
    }

    /**
     * Moves the debug and developer flags from the system file to the user file. It runs only when
     * both files exist and has no version marker.
     */
    private class SharedPrefsMigrator {
        SharedPreferences userPrefs;
        SharedPreferences systemPrefs;
        SharedPreferences.Editor userEditor;
        SharedPreferences.Editor systemEditor;

        SharedPrefsMigrator(SharedPreferences systemPrefs, SharedPreferences userPrefs) {
            this.systemPrefs = systemPrefs;
            if (systemPrefs != null) {
                this.systemEditor = systemPrefs.edit();
            }

            this.userPrefs = userPrefs;
            if (userPrefs != null) {
                this.userEditor = userPrefs.edit();
            }
        }

        /**
         * Moves all settings with the given key from the system to the user shared preferences file.
         */
        private boolean moveSetting(String key) {
            // Only Boolean and String values move; any other type stays in the system file and
            // false is returned.
            if (systemPrefs.contains(key)) {
                Map<String, ?> prefs = systemPrefs.getAll();
                Object prefObj = prefs.get(key);
                if (prefObj instanceof Boolean) {
                    // The default is never used, since contains() was checked above.
                    userEditor.putBoolean(key, systemPrefs.getBoolean(key, false));
                } else if (prefObj instanceof String) {
                    userEditor.putString(key, systemPrefs.getString(key, null));
                } else {
                    return false;
                }
                systemEditor.remove(key);
                return true;
            }
            return false;
        }

        /**
         * Moves the debug flag from the system to user preferences.
         */
        private void migrateDebugFlag() {
            if (moveSetting("prefEnableDebugOutput")) {
                FileLogger.info(TAG, "Moved enable debug flag from system to user");
            }
        }

        /**
         * Moves the developer flag from the system to user preferences.
         */
        private void migrateDeveloperFlag() {
            if (moveSetting("prefEnableDeveloperSettings")) {
                FileLogger.info(TAG, "Moved enable developer settings from system to user");
            }
        }

        private void migrate() {
            if (!canMigrate()) {
                return;
            }

            migrateDebugFlag();
            migrateDeveloperFlag();

            // Each editor is applied separately. If the key is still in the system file on a later
            // run, it is copied again and overwrites the user value.
            userEditor.apply();
            systemEditor.apply();
        }

        private boolean canMigrate() {
            return systemPrefs != null
                    && userPrefs != null;
        }
    }

    /**
     * Class which contains helper methods for parsing dates.
     */
    private static class DateParser {
        /**
         * SimpleDateFormat is not thread-safe, so these shared instances must not be used from
         * several threads at once. Both use the default locale and time zone.
         */
        private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

        private static long parseWith(DateFormat format, String date) {
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing, and parse(String) ignores trailing text.
                return format.parse(date).getTime();
            } catch (ParseException e) {
                return -1;
            }
        }

        /**
         * All of these methods return -1 for a failed parse.
         */
        private static long parseLocalized(Context context, String date) {
            if (!looksLikeDate(date)) {
                return -1;
            }
            // The device's short date format, as set by the user's locale and settings.
            DateFormat format = android.text.format.DateFormat.getDateFormat(context);
            return parseWith(format, date);
        }

        private static long parseUsFormat(String date) {
            if (!looksLikeDate(date)) {
                return -1;
            }
            return parseWith(DATE_FORMAT, date);
        }

        private static long parseDateTime(String date) {
            if (!looksLikeDate(date)) {
                return -1;
            }
            return parseWith(DATE_TIME_FORMAT, date);
        }

        /**
         * Check if a string looks like a timestamp. This provides a simple sanity check to valid data
         * read from SharedPreferences.
         */
        private static boolean looksLikeDate(String date) {
            // Cheap filter: null, or text with none of ':', '/' or '-', returns -1 without
            // parsing.
            return date != null && (date.contains(":") || date.contains("/") || date.contains("-"));
        }
    }
}
