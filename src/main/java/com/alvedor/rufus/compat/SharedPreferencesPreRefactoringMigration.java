/*
 * Upgrades the app's system and user SharedPreferences from an older layout in one pass: run()
 * performs the system-store changes, then the user-store changes, then moves two keys from the
 * system store to the user store. The system and user passes each queue all their writes in one
 * editor. Each acts only when its store lacks the prefSharedPrefsVersion key, which it sets to 1
 * in that same batch so later runs skip it. The user pass fills missing defaults, then rewrites
 * old text dates as milliseconds since the epoch and old enum spellings as constant names, and
 * drops zero or malformed constraints. The move pass has no version guard and finds nothing to do
 * once the keys have left the system store.
 */
package com.alvedor.rufus.compat;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Migrates the system and user shared preferences from the format used before the preferences refactoring.
 */

public class SharedPreferencesPreRefactoringMigration {
    /**
     * Log tag used by all three migration passes.
     */
    public static final String TAG = SharedPreferencesPreRefactoringMigration.class.getSimpleName();

    // Date formats used by the old preference values
    private static final DateFormat OLD_DATEFORMAT_WITH_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Month-first, date-only pattern used as the fallback for the date of birth, e.g. "03/04/1980"
     * parses to 4 March 1980 at local midnight; both patterns use the default locale and time zone
     * and are lenient, so "13/01/1980" rolls over to January 1981.
     */
    private static final DateFormat OLD_DATEFORMAT_NO_TIME = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * The three passes are built together in the constructor, and run() invokes them in a fixed
     * order: system, user, move.
     */
    private UserMigrations userMigrations;
    private SystemMigrations systemMigrations;
    private MoveMigrations moveMigrations;
    /**
     * Needed only to get the device's locale date format when reading the old date of birth.
     */
    private Context context;


    /**
     * Either store may be null; that pass then keeps a null editor, and its shouldRun() check
     * keeps it from being used, while the move pass needs both stores. Creating editors here
     * writes nothing until run().
     */
    public SharedPreferencesPreRefactoringMigration(Context context,
                                                    SharedPreferences systemSharedPreferences,
                                                    SharedPreferences userSharedPreferences) {
        this.context = context;

        systemMigrations = new SystemMigrations(systemSharedPreferences);
        userMigrations = new UserMigrations(userSharedPreferences);
        moveMigrations = new MoveMigrations(systemSharedPreferences, userSharedPreferences);

    }

    /**
     * Each pass commits its own editor with apply(), which updates the in-memory store at once and
     * writes to disk in the background, so later passes read the earlier passes' results.
     */
    public void run() {
        systemMigrations.run();
        userMigrations.run();
        moveMigrations.run();
    }

    /**
     * One-time pass over the system store; its editor is created up front and collects every
     * change until run() applies them together.
     */
    private class SystemMigrations {
        SharedPreferences systemSharedPreferences;
        SharedPreferences.Editor systemSharedPreferencesEditor;

        SystemMigrations(SharedPreferences systemSharedPreferences) {
            this.systemSharedPreferences = systemSharedPreferences;
            if (systemSharedPreferences != null) {
                this.systemSharedPreferencesEditor = systemSharedPreferences.edit();
            }
        }

        /**
         * The version key marks an already migrated store; a missing store counts as nothing to
         * do.
         */
        private boolean shouldRun() {
            return (systemSharedPreferences != null) && !systemSharedPreferences.contains("prefSharedPrefsVersion");
        }


        /**
         * Written in the same editor batch as the migrations, so the marker and the changes are
         * stored together and the next launch skips this pass.
         */
        private void addPrefsVersion() {
            systemSharedPreferencesEditor.putInt("prefSharedPrefsVersion", 1);
        }

        private void run() {
            if (shouldRun()) {
                Log.i(TAG, "Running System migrations");

                initAutoLogin();

                addPrefsVersion();

                systemSharedPreferencesEditor.apply();
            }
        }

        /**
         * Adds a false default only when the key is absent; an existing choice, whatever its
         * value, is kept.
         */
        private void initAutoLogin() {
            if (!systemSharedPreferences.contains("prefAutoLoginUser")) {
                systemSharedPreferencesEditor.putBoolean("prefAutoLoginUser", false);
                Log.d(TAG, "Initialized auto login enabled system setting");
            }
        }

    }

    /**
     * One-time pass over the user store, guarded by the version key in this store. All reads go to
     * the stored values, never the editor, so a default queued by an init step is invisible to
     * later conversion steps in the same run: e.g. a missing prefLanguage gets ENGLISH from
     * initLanguage, while convertEnumsToUpperCase still reads null and skips it.
     */
    private class UserMigrations {
        SharedPreferences userSharedPreferences;
        SharedPreferences.Editor userSharedPreferencesEditor;

        UserMigrations(SharedPreferences userSharedPreferences) {
            this.userSharedPreferences = userSharedPreferences;
            if (userSharedPreferences != null) {
                this.userSharedPreferencesEditor = userSharedPreferences.edit();
            }

        }

        private boolean shouldRun() {
            return (userSharedPreferences != null) && !userSharedPreferences.contains("prefSharedPrefsVersion");
        }


        private void addPrefsVersion() {
            userSharedPreferencesEditor.putInt("prefSharedPrefsVersion", 1);
        }

        private void run() {
            if (shouldRun()) {
                Log.i(TAG, "Running User migrations");

                initMissingValues();
                convertValueFormats();

                addPrefsVersion();

                // Until this call every step only queues changes; apply() stores them together
                // with the version marker.
                userSharedPreferencesEditor.apply();
            }
        }

        /**
         * Each init step writes only when its key is missing or holds a placeholder, so choices
         * the user already has survive.
         */
        private void initMissingValues() {
            initNightMode();
            initGoogleMapsAppearance();
            initLanguage();
            initUnits();
            initSpeedDisplayMode();
            initAddress2();
            initAvgPaceWithValidValue();
            initBioSensorConnectionType();
            initSpeedSmoothingFactor();
        }

        private void convertValueFormats() {
            convertDateOfBirth();
            convertLastModifiedDateUser();

            convertBioSensorANTConnectionType();

            convertLastModifiedDateUserPreferences();
            convertDateFormat();
            convertTimeFormat();

            convertOptionalConstraints();
            convertEnumsToUpperCase();
        }

        private void initNightMode() {
            if (!userSharedPreferences.contains("prefNightMode")) {
                // Stored as the enum constant's name, the same spelling convertEnumsToUpperCase
                // produces for legacy lowercase values.
                userSharedPreferencesEditor.putString("prefNightMode", UserPreferences.NightMode.AUTO.name());
                Log.d(TAG, "Initialized night mode");
            }
        }

        private void initGoogleMapsAppearance() {
            if (!userSharedPreferences.contains("prefGoogleMaps")) {
                userSharedPreferencesEditor.putString("prefGoogleMaps",
                                                      UserPreferences.GoogleMapsAppearance.AUTO.name());
                Log.d(TAG, "Initialized google maps appearance");
            }
        }

        private void initLanguage() {
            if (!userSharedPreferences.contains("prefLanguage")) {
                userSharedPreferencesEditor.putString("prefLanguage", UserPreferences.Language.ENGLISH.name());
                Log.d(TAG, "Initialized language");
            }
        }

        private void initUnits() {
            if (!userSharedPreferences.contains("prefUnits")) {
                userSharedPreferencesEditor.putString("prefUnits", UserPreferences.Units.METRIC.name());
                Log.d(TAG, "Initialized units");
            }
        }

        private void initSpeedDisplayMode() {
            if (!userSharedPreferences.contains("prefMode")) {
                userSharedPreferencesEditor.putString("prefMode", UserPreferences.SpeedDisplayMode.VELOCITY.name());
                Log.d(TAG, "Initialized speed display mode");
            }
        }

        /**
         * getString returns the null default when a key is absent, so a stored user without either
         * address line gets an empty string; without nameOfUser both keys stay absent.
         */
        private void initAddress2() {
            // Only applies when a user name is stored
            if (userSharedPreferences.contains("nameOfUser")) {
                String address2Invoice = userSharedPreferences.getString("prefAddress2Invoice", null);
                if (address2Invoice == null) {
                    userSharedPreferencesEditor.putString("prefAddress2Invoice", "");
                    Log.i(TAG, "Replaced address2 null value for invoice");
                }

                String address2Shipping = userSharedPreferences.getString("prefAddress2Shipping", null);
                if (address2Shipping == null) {
                    userSharedPreferencesEditor.putString("prefAddress2Shipping", "");
                    Log.i(TAG, "Replaced address2 null value for shipping");
                }
            }
        }

        /**
         * Only a value of exactly one space is treated as a placeholder and replaced with "0.0"; a
         * missing key, an empty string or any other text is left as is.
         */
        private void initAvgPaceWithValidValue() {
            String avgPace = userSharedPreferences.getString("avgPace", null);
            if ((avgPace != null) && avgPace.equals(" ")) {
                userSharedPreferencesEditor.putString("avgPace", Float.toString(0.0f));
                Log.i(TAG, "Initialized avg pace with default value");
            }
        }

        /**
         * A missing connection type defaults to BT_SMART; unlike the address and smoothing
         * defaults, this one does not depend on a stored user name.
         */
        private void initBioSensorConnectionType() {
            String bioSensorConnectionType = userSharedPreferences.getString("prefBioSensorConnectionType", null);
            if (bioSensorConnectionType == null) {
                userSharedPreferencesEditor.putString("prefBioSensorConnectionType",
                        BioSensorService.ConnectionType.BT_SMART.name());
                Log.i(TAG, "Initialized biosensor connection type");
            }
        }

        /**
         * The default of 10 is stored as the text "10", matching the string type read back by
         * getString.
         */
        private void initSpeedSmoothingFactor() {
            // Only applies when a user name is stored
            if (userSharedPreferences.contains("nameOfUser")) {
                String speedSmoothingFactor = userSharedPreferences.getString("prefSpeedSmoothingFactor", null);
                if (speedSmoothingFactor == null) {
                    userSharedPreferencesEditor.putString("prefSpeedSmoothingFactor", Integer.toString(10));
                    Log.i(TAG, "Initialized speed smoothing factor");
                }
            }
        }

        /**
         * Turns the text date of birth into a long. The literal "uknown" maps to 0, which differs
         * from the invalid marker, so 0 is stored; other text is parsed with the device's short
         * date format first, then with MM/dd/yyyy, and is left untouched if both fail.
         */
        private void convertDateOfBirth() {
            try {
                String dateOfBirthStr = userSharedPreferences.getString("dateOfBirthOfUser", null);
                if (dateOfBirthStr == null) {
                    return;
                }
                long dateOfBirthLong = 0;
                if (dateOfBirthStr.equals("uknown")) {
                    dateOfBirthLong = 0;
                }
                else {
                    // Example: "03/04/1980" passes the look-like-date check; with a day-first
                    // device format it becomes 3 April, and it reaches the fallback, reading as 4
                    // March, only if the device format cannot parse it.
                    dateOfBirthLong = DateHelper.convertLocaleDateToMsSinceEpoch(context, dateOfBirthStr);
                    if (dateOfBirthLong == DateHelper.INVALID_MS_SINCE_EPOCH) {
                        dateOfBirthLong = DateHelper.convertOldDateNoTimeToMsSinceEpoch(dateOfBirthStr);
                    }
                }
                if (dateOfBirthLong != DateHelper.INVALID_MS_SINCE_EPOCH) {
                    // The old String is removed and a long is put under the same key; the editor
                    // applies removals before puts on commit, so the long survives.
                    userSharedPreferencesEditor.remove("dateOfBirthOfUser");
                    userSharedPreferencesEditor.putLong("dateOfBirthOfUser", dateOfBirthLong);
                    Log.i(TAG, "Converted date of birth");
                }
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to convert date of birth: " + e.getMessage());
            }
        }

        /**
         * Expects "yyyy-MM-dd HH:mm:ss", e.g. "2016-01-02 03:04:05" becomes that local time in
         * milliseconds. A missing key reaches the helper as null and yields the invalid marker, so
         * nothing is written.
         */
        private void convertLastModifiedDateUser() {
            try {
                String lastModifiedStr = userSharedPreferences.getString("prefProfileLastModifiedDate", null);
                long lastModified = DateHelper.convertOldDateWithTimeToMsSinceEpoch(lastModifiedStr);
                if (lastModified != DateHelper.INVALID_MS_SINCE_EPOCH) {
                    userSharedPreferencesEditor.remove("prefProfileLastModifiedDate");
                    userSharedPreferencesEditor.putLong("prefProfileLastModifiedDate", lastModified);
                    Log.i(TAG, "Converted last modified date of user");
                }
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to convert last modified date of user: " + e.getMessage());
            }
        }

        private void convertBioSensorANTConnectionType() {
            String bioSensorConnectionType = userSharedPreferences.getString("prefBioSensorConnectionType", null);
            if ((bioSensorConnectionType != null) && bioSensorConnectionType.equals("ANT+")) {
                userSharedPreferencesEditor.putString("prefBioSensorConnectionType",
                                                      BioSensorService.ConnectionType.ANT.name());
                Log.i(TAG, "Converted biosensor connection type ANT+ value");
            }
        }

        /**
         * Same conversion as the profile date, applied to the settings date key.
         */
        private void convertLastModifiedDateUserPreferences() {
            try {
                String lastModifiedStr = userSharedPreferences.getString("prefSettingsLastModifiedDate", null);
                long lastModified = DateHelper.convertOldDateWithTimeToMsSinceEpoch(lastModifiedStr);
                if (lastModified != DateHelper.INVALID_MS_SINCE_EPOCH) {
                    userSharedPreferencesEditor.remove("prefSettingsLastModifiedDate");
                    userSharedPreferencesEditor.putLong("prefSettingsLastModifiedDate", lastModified);
                    Log.i(TAG, "Converted last modified date for user preferences");
                }
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to convert last modified date of user preferences: " + e.getMessage());
            }
        }

        /**
         * Recognizes only the two old lowercase spellings; any other value, including one already
         * converted, returns early and stays as stored.
         */
        private void convertDateFormat() {
            String dateFormatStr = userSharedPreferences.getString("prefDateFormat", null);
            if (dateFormatStr != null) {
                UserPreferences.DateFormat dateFormat;
                switch (dateFormatStr) {
                    case "ddmmyyyy":
                        dateFormat = UserPreferences.DateFormat.DDMMYYYY;
                        break;
                    case "yyyymmdd":
                        dateFormat = UserPreferences.DateFormat.MMDDYYYY;
                        break;
                    default:
                        return;
                }
                userSharedPreferencesEditor.putString("prefDateFormat", dateFormat.name());
                Log.i(TAG, "Converted date format user preference");
            }
        }

        /**
         * Maps "24h" and "12h" to H24 and H12; any other value returns early unchanged.
         */
        private void convertTimeFormat() {
            String timeFormatStr = userSharedPreferences.getString("prefTimeFormat", null);
            if (timeFormatStr != null) {
                UserPreferences.TimeFormat timeFormat;
                switch (timeFormatStr) {
                    case "24h":
                        timeFormat = UserPreferences.TimeFormat.H24;
                        break;
                    case "12h":
                        timeFormat = UserPreferences.TimeFormat.H12;
                        break;
                    default:
                        return;
                }
                userSharedPreferencesEditor.putString("prefTimeFormat", timeFormat.name());
                Log.i(TAG, "Converted time format user preference");
            }
        }

        /**
         * Returns false only for a stored value that parses to zero or fails to parse: "0", "0.00"
         * and "-0" give false, "12.5" gives true. A missing key counts as valid, so nothing is
         * removed for it.
         */
        private boolean isValidOptionalConstraint(String key) {
            String constraintStr = userSharedPreferences.getString(key, null);
            if (constraintStr != null) {
                try {
                    if (Float.parseFloat(constraintStr) == 0.0f) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Constraint had invalid format: " + constraintStr);
                    return false;
                }
            }
            return true;
        }

        /**
         * Zero or unparseable constraints are removed entirely, leaving the key absent instead of
         * holding a zero.
         */
        private void convertOptionalConstraints() {
            if (!isValidOptionalConstraint("prefSpeedConstraint")) {
                userSharedPreferencesEditor.remove("prefSpeedConstraint");
                Log.i(TAG, "Removed speed constraint");
            }
            if (!isValidOptionalConstraint("prefPulseConstraint")) {
                userSharedPreferencesEditor.remove("prefPulseConstraint");
                Log.i(TAG, "Removed pulse constraint");
            }
        }

        private void convertUserEntryUpper(String key) {
            String value = userSharedPreferences.getString(key, null);
            if (value != null) {
                String valueUpper = value.toUpperCase(Locale.ROOT);
                if (!valueUpper.equals(value)) {
                    userSharedPreferencesEditor.putString(key, valueUpper);
                    Log.i(TAG, "Converted " + key + " to uppercase");
                }
            }
        }

        /**
         * Keys whose values are stored as enum constant names; each goes through
         * convertUserEntryUpper independently.
         */
        private void convertEnumsToUpperCase() {
            String keys[] = new String[] {
                    "genderOfUser",
                    "prefMode",
                    "prefHeartRateControlResponse",
                    "prefRemoteControlResponse",
                    "prefLanguage",
                    "prefUnits",
                    "prefNightMode",
                    "prefGoogleMaps",
                    "prefBioSensorConnectionType",
            };
            for (String key : keys) {
                convertUserEntryUpper(key);
            }
        }
    }

    // Moves for prefs which previously were system instead of user
    private class MoveMigrations {

        /**
         * Each store gets its own editor, so the copy into the user store and the removal from the
         * system store are committed separately.
         */
        SharedPreferences systemSharedPreferences;
        SharedPreferences.Editor systemSharedPreferencesEditor;
        SharedPreferences userSharedPreferences;
        SharedPreferences.Editor userSharedPreferencesEditor;

        MoveMigrations(SharedPreferences systemSharedPreferences, SharedPreferences userSharedPreferences) {
            this.systemSharedPreferences = systemSharedPreferences;
            if (systemSharedPreferences != null) {
                this.systemSharedPreferencesEditor = systemSharedPreferences.edit();
            }
            this.userSharedPreferences = userSharedPreferences;
            if (userSharedPreferences != null) {
                this.userSharedPreferencesEditor = userSharedPreferences.edit();
            }
        }

        /**
         * Unlike the other passes there is no version check, so this pass repeats on every run.
         */
        private boolean shouldRun() {
            return (systemSharedPreferences != null) && (userSharedPreferences != null);
        }

        private void run() {
            if (shouldRun()) {
                moveEnableDebugOutputFromSystemToUserPreferences();
                moveEnableDeveloperSettingsFromSystemToUserPreferences();

                // The user editor is applied first, so the copied value is in the user store
                // before the system removal takes effect.
                userSharedPreferencesEditor.apply();
                systemSharedPreferencesEditor.apply();
            }
        }

        private void moveEnableDebugOutputFromSystemToUserPreferences() {
            if (movePreferenceFromSystemToUserPreferenceIfExists("prefEnableDebugOutput")) {
                Log.i(TAG, "Moved enable debug flag from system to user");
            }
        }

        private void moveEnableDeveloperSettingsFromSystemToUserPreferences() {
            if (movePreferenceFromSystemToUserPreferenceIfExists("prefEnableDeveloperSettings")) {
                Log.i(TAG, "Moved enable developer settings from system to user");
            }
        }

        /**
         * Copies a Boolean or String value under the same key, queues its removal from the system
         * store and returns true; a key that is absent or holds any other type stays where it is
         * and yields false. The type is checked through getAll() because contains() does not
         * reveal it.
         */
        private boolean movePreferenceFromSystemToUserPreferenceIfExists(String key) {
            if (systemSharedPreferences.contains(key)) {
                Map<String,?> systemPrefsMap = systemSharedPreferences.getAll();
                if (systemPrefsMap.get(key) instanceof Boolean) {
                    userSharedPreferencesEditor.putBoolean(key, systemSharedPreferences.getBoolean(key, false));
                    systemSharedPreferencesEditor.remove(key);
                    return true;
                } else if (systemPrefsMap.get(key) instanceof String) {
                    userSharedPreferencesEditor.putString(key, systemSharedPreferences.getString(key, null));
                    systemSharedPreferencesEditor.remove(key);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Helper methods for date operations.
     */
    private static class DateHelper {
        /**
         * Returned by every converter when the text is missing, does not look like a date or fails
         * to parse; callers compare against it before writing.
         */
        public static final long INVALID_MS_SINCE_EPOCH = -1;

        /**
         * Pre-check before parsing: text needs a colon, slash or dash, so null, "" and "uknown"
         * all fail here.
         */
        private static boolean doesLookLikeDate(String dateStr) {
            return (dateStr != null) && (dateStr.contains(":") || dateStr.contains("/") || dateStr.contains("-"));
        }

        /**
         * DateFormat.parse reads from the start of the string and may ignore trailing text, so
         * "2016-01-02 03:04:05xyz" still parses; a ParseException yields the invalid marker.
         */
        private static long convertDateToMsSinceEpoch(DateFormat dateFormat, String oldDateStr) {
            long msSinceEpoch = INVALID_MS_SINCE_EPOCH;
            try {
                Date parsedDate = dateFormat.parse(oldDateStr);
                msSinceEpoch = parsedDate.getTime();
            } catch (ParseException e) {
                // Unparseable dates are reported as invalid
            }
            return msSinceEpoch;
        }

        /**
         * Uses the device's current locale short date pattern, so the same stored text can convert
         * differently on devices with different settings.
         */
        private static long convertLocaleDateToMsSinceEpoch(Context context, String oldDateStr) {
            if (!doesLookLikeDate(oldDateStr)) {
                return INVALID_MS_SINCE_EPOCH;
            }
            return convertDateToMsSinceEpoch(android.text.format.DateFormat.getDateFormat(context), oldDateStr);
        }

        /**
         * Parses old last-modified timestamps with the fixed date-and-time pattern, after the same
         * pre-check.
         */
        private static long convertOldDateWithTimeToMsSinceEpoch(String oldDateStr) {
            if (!doesLookLikeDate(oldDateStr)) {
                return INVALID_MS_SINCE_EPOCH;
            }
            return convertDateToMsSinceEpoch(OLD_DATEFORMAT_WITH_TIME, oldDateStr);
        }

        /**
         * Parses the old date of birth with the fixed month-first pattern, after the same
         * pre-check; used only when the locale format fails.
         */
        private static long convertOldDateNoTimeToMsSinceEpoch(String oldDateStr) {
            if (!doesLookLikeDate(oldDateStr)) {
                return INVALID_MS_SINCE_EPOCH;
            }
            return convertDateToMsSinceEpoch(OLD_DATEFORMAT_NO_TIME, oldDateStr);
        }
    }

}
