/*
 * Drives a preference screen whose values live in the active user's shared preferences file, and
 * routes each edited key to the user's settings model, the plot settings or device-wide settings.
 * onCreatePreferences runs first, from inside super.onCreate. It takes the connection and user,
 * points the preference manager at the user's file, copies four device-wide keys into that file
 * and loads the XML screen. onCreate then wires the nRF remote entry, reads developer and night
 * mode from the user's model, fills the connection-type list and writes summaries. While resumed,
 * onSharedPreferenceChanged handles each edited key, and update() reacts when the user's model
 * notifies, swapping the connection-type list or the app's night mode.
 */
package activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.customgraphicalelement.SeekBarPreference;
import com.alvedor.rufus.gui.customgraphicalelement.SmartSummaryEditTextPreference;
import com.alvedor.rufus.gui.dialog.NRFRemoteDialogActivity;

import java.util.Observable;
import java.util.Observer;

import app.download.FileLogger;
import app.prefs.PlotSettingsStore;
import app.prefs.SettingsStore;
import app.prefs.UserPreferencesStore;
import app.prefs.UserPrefsStore;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.TrainingGoal;
import app.settings.UserProfile;

public class SettingsFragment extends PreferenceFragmentCompat
    implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        Observer {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    // system preferences (vs training)
    DeviceConnection session;
    UserProfile activeUser;
    protected PreferenceScreen screen;
    private PreferenceManager preferenceManager;
    /**
     * developerMode and nightMode hold the last values applied, so update() reapplies only when
     * the model's value differs.
     */
    boolean developerMode;
    SettingsModel.ToggleOption nightMode;

    /**
     * Returning this makes the preference library call onPreferenceStartScreen here when a nested
     * screen is opened.
     */
    @Override
    public SettingsFragment getCallbackFragment() {
        return this;
    }

    @Override
    public boolean onPreferenceStartScreen(
            PreferenceFragmentCompat caller,
            PreferenceScreen pref)
    {
        // The nested screen replaces the current one inside this same fragment. Returning true
        // tells the library the request is handled.
        caller.setPreferenceScreen(pref);
        return true;
    }

    /**
     * We need to synthesize (copy) system settings to the User in order
     * to populate name/value pairs for the android Settings framework components.
     *
     * This updates the android shared preferences to match the current
     * values for the set of system keys we're adding to the preferences
     * screen.
     */
    private void copySystemSettingsToUser() {
        // These four keys are the same ones the device-wide branch of onSharedPreferenceChanged
        // handles. That way the widgets show the session's current values and edits flow back to
        // the session.
        final String[] keys = {
                "prefAutoLoginUser",
                "prefIsDryRun",
                "prefUSBConnectionType",
                "prefRufusBattery"
        };

        FileLogger.debug(TAG, "Copying system settings to active User to populate preference fragment");
        SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key : keys) {
            SettingsStore.saveKey(session, editor, key);
        }
        // apply() updates the in-memory values at once and writes to disk later. This is enough
        // for setPreferencesFromResource, which runs next, to bind to them.
        editor.apply();
    }

    private void updateSummaries(
            SharedPreferences sharedPreferences,
            Preference preference) {
        // Categories are walked recursively, so preferences nested at any depth get a summary.
        // Anything else goes to applySummary.
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            FileLogger.info(TAG, "PreferenceCategory: " + category.getTitle());
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference prefInCat = category.getPreference(j);
                updateSummaries(sharedPreferences, prefInCat);
            }
        } else {
            applySummary(sharedPreferences, preference);
        }
    }

    private void refreshSummaries() {
        // ---- init summary from persisted storage
        SharedPreferences sharedPreferences = null;
        FileLogger.info(TAG, preferenceManager.getSharedPreferencesName());
        try {
            sharedPreferences = preferenceManager.getSharedPreferences();
            // The count comes from the screen field while the items come from
            // getPreferenceScreen(). If either is null, the catch below logs the failure and the
            // summaries stay unset.
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                updateSummaries(sharedPreferences, preference);
            }
        } catch (NullPointerException e) {
            FileLogger.error(TAG, "Failed to init summaries: " + e.getMessage());
        }
    }

    private void setDeveloperConnectionTypes() {
        // Entries and entry values are swapped together from paired arrays, so each label keeps
        // lining up with its stored value. The cast fails if the key names a preference that is
        // not a ListPreference.
        ListPreference bioSensorConnectionType = (ListPreference) getPreferenceManager().findPreference("prefBioSensorConnectionType");
        bioSensorConnectionType.setEntries(getResources().getStringArray(R.array.prefBioSensorConnectionTypesListDeveloper));
        bioSensorConnectionType.setEntryValues(getResources().getStringArray(R.array.prefBioSensorConnectionTypesValuesListDeveloper));
    }

    private void setConnectionTypes() {
        ListPreference bioSensorConnectionType = (ListPreference) getPreferenceManager().findPreference("prefBioSensorConnectionType");
        bioSensorConnectionType.setEntries(getResources().getStringArray(R.array.prefBioSensorConnectionTypesList));
        bioSensorConnectionType.setEntryValues(getResources().getStringArray(R.array.prefBioSensorConnectionTypesValuesList));
    }

    /**
     * Points the preference manager at the active user's shared preferences.
     */
    private void applySharedPreferences() {
        // Each user id gives its own preferences file name. This must run before any
        // getSharedPreferences call so the manager opens the user's file and not the default one.
        String prefsName = UserPrefsStore.getPrefsName(activeUser.getUserId());
        int mode = UserPrefsStore.getMode();
        FileLogger.debug(TAG, "Using shared preferences " + prefsName + " in mode " + mode);
        preferenceManager.setSharedPreferencesName(prefsName);
        preferenceManager.setSharedPreferencesMode(mode);
    }

    private void applyDeveloperMode() {
        if (developerMode) {
            setDeveloperConnectionTypes();
        } else {
            setConnectionTypes();
        }
    }

    private void applyNightMode() {
        // AUTO maps to MODE_NIGHT_AUTO_TIME, which lets AppCompat choose day or night from the
        // time of day.
        switch (nightMode) {
            case YES:
                FileLogger.info(TAG, "Enabling nightmode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case NO:
                FileLogger.info(TAG, "Disabling nightmode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case AUTO:
                FileLogger.info(TAG, "Auto nightmode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                break;
        }
    }

    private void applySummary(
            SharedPreferences sharedPreferences,
            Preference preference) {
        if (preference == null)
            return;
        if (preference instanceof SmartSummaryEditTextPreference) {
            SmartSummaryEditTextPreference preferenceEditText = (SmartSummaryEditTextPreference) preference;
            // A key with no stored value yields "", and that empty text is what formatSummary
            // receives.
            String availableString = sharedPreferences.getString(preference.getKey(), "");
            FileLogger.debug(TAG, preference.getKey() + "=" + availableString);
            preferenceEditText.formatSummary(availableString);
        } else if (preference instanceof SeekBarPreference) {
            FileLogger.debug(TAG, preference.getKey());
            SeekBarPreference seekBar = (SeekBarPreference) preference;
            seekBar.setFormattedSummary();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is already set here because super.onCreate has run onCreatePreferences.
        screen = getPreferenceScreen();
        // override click handler to open the nRFRemote dialog
        Preference nrfRemotePreference = screen.findPreference("prefNRFRemote");
        nrfRemotePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent1 = new Intent(getContext(), NRFRemoteDialogActivity.class);
                // The dialog opens with request code 2.
                startActivityForResult(intent1, 2);
                return true;
            }
        });

        SettingsModel preferences = activeUser.getPreferences();
        // developerMode follows isDeveloperSettingsEnabled of the user's model, both here and in update.
        developerMode = preferences.isDeveloperSettingsEnabled();
        nightMode = preferences.getNightMode();
        applyDeveloperMode();
        refreshSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener and the observer are dropped here and added again in onResume, so changes
        // are handled only while the fragment is in the foreground.
        preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        activeUser.getPreferences().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        activeUser.getPreferences().addObserver(this);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences pSharedPreferences,
            String pKey) {
        final SettingsModel viewModel = activeUser.getPreferences();
        final TrainingGoal goal = viewModel.getPlotParameters();
        // The raw value is read only for the log line below. It is null when the key was removed.
        Object value = pSharedPreferences.getAll().get(pKey);
        FileLogger.debug(TAG, "Setting " + pKey + " to " + value);
        // A switch on a String throws NullPointerException when pKey is null.
        switch (pKey) {
            case "prefSpeedConstraint":
            case "prefMinSpeedConstraint":
            case "prefMaxSpeedConstraint":
            case "prefPulseConstraint":
            case "prefUnits":
            case "prefHeartRateControlResponse":
            case "prefRemoteControlResponse":
            case "prefGoogleMaps":
            case "prefAutoConnectHRMonitor":
            case "prefEnableGPS":
            case "prefEnableGPSRoute":
            case "prefEnableRSSI":
            case "prefEnableDebugOutput":
            case "prefDateFormat":
            case "prefTimeFormat":
            case "prefLanguage":
            case "prefEnableDeveloperSettings":
            case "prefBioSensorConnectionType":
            case "prefNightMode":
            case "prefMode":
                // These preferences are bound to the user
                UserPreferencesStore.readKey(pSharedPreferences, pKey, viewModel);
                // notifyObservers reaches this fragment's update() as well, since it observes the
                // same model. That is how toggling developer or night mode takes effect on this
                // screen.
                if (viewModel.hasChanged()) {
                    FileLogger.debug(TAG, "UserPreferences changed, notifying observers");
                    viewModel.notifyObservers();
                }
                break;

            // These preferences are applied immediately, and change PlotSettings
            case "prefPlotTimeRange":
            case "prefPlotDistanceRange":
            case "prefPlotType":
            case "prefSpeedSmoothingFactor":
            case "prefSpeedPlotMin":
            case "prefSpeedPlotMax":
            case "prefHeartRatePlotMin":
            case "prefHeartRatePlotMax":
                // Plot keys only update the user's plot parameters, and no observer is notified.
                PlotSettingsStore.loadSetting(pSharedPreferences, pKey, goal);
                break;

            case "prefIsDryRun":
            case "prefRufusBattery":
            case "prefAutoLoginUser":
            case "prefUSBConnectionType":
                // Device-wide values go into the session first and are then written back through
                // SettingsStore's own preferences. This keeps them outside the user's file, which
                // only holds copies.
                SettingsStore.loadKey(pSharedPreferences, pKey, session);
                if (session.hasChanged()) {
                    FileLogger.debug(TAG, "System setting changed, notifying observers");
                    session.notifyObservers();
                }
                SharedPreferences sharedPreferences = SettingsStore.getPreferences(getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (!SettingsStore.saveKey(session, editor, pKey))
                    FileLogger.error(TAG, "Failed to put value for " + pKey);
                // commit() writes synchronously and returns false on failure, which is logged and
                // not retried.
                if (!editor.commit())
                    FileLogger.error(TAG, "Failed to commit changes for " +pKey);
                break;

            default:
                // Keys not listed above change nothing in any model, but their summary is still
                // refreshed below.
                FileLogger.warn(TAG, "Unknown key: " + pKey);
                break;
        }

        // findPreference returns null for keys not on the current screen, and applySummary then
        // returns without effect.
        Preference preference = findPreference(pKey);
        applySummary(pSharedPreferences, preference);
    }

    /**
     * Reacts to changes of the user's preferences.
     * @param action the observed user preferences.
     * @param unused not used.
     */
    @Override
    public void update(Observable action, Object unused) {
        // The fragment observes only the user's SettingsModel, so the cast matches the object
        // registered in onResume.
        SettingsModel viewModel = (SettingsModel) action;
        if (viewModel == null) {
            return;
        }
        boolean devMode = viewModel.isDeveloperSettingsEnabled();
        // Comparing with the cached value avoids rebuilding the list or resetting night mode on
        // notifications about unrelated keys.
        if (developerMode != devMode) {
            developerMode = devMode;
            applyDeveloperMode();
        }
        SettingsModel.ToggleOption option = viewModel.getNightMode();
        if (nightMode != option) {
            nightMode = option;
            applyNightMode();
        }
    }

    /**
     * Points the preferences at the active user's storage, copies the "system"
     * preferences into it and loads the preference screen.
     *
     * @param savedInstanceState
     * @param unused
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String unused) {
        // Set User object and its name to make them accessible to our preference model
        session = RufusRegistry.getInstance().getConnection();
        // activeUser is used without a null check in applySharedPreferences, onCreate, onPause and
        // onResume.
        activeUser = session.getUser();
        preferenceManager = getPreferenceManager();
        // The preferences file is chosen before copySystemSettingsToUser writes and before the XML
        // is loaded, so both use the user's file.
        applySharedPreferences();

        // ---- copy system-level settings model to User settings so
        // preferences widget has a key/value store to bind to.
        copySystemSettingsToUser();

        // Init the preferences Widget for our UI
        setPreferencesFromResource(R.xml.preferences, unused);
    }
}
