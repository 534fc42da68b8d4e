/*
 * Runs the settings screen on top of the active user's own shared preferences file. It copies a
 * few system-wide keys into that file and sends every edited key to the system model, the user
 * preferences model or the plot parameters. onCreatePreferences points the PreferenceManager at
 * the user's file and seeds the system keys before the XML is inflated, so the widgets show the
 * stored values. onCreate then wires the remote dialog entry, picks the connection type list and
 * fills the summaries. Between onResume and onPause the fragment hears preference edits and
 * observes UserPreferences, so the connection type choices follow the developer flag.
 */
package com.alvedor.rufus.gui.tab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.shared_preferences.PlotParametersDao;
import com.alvedor.rufus.dao.shared_preferences.SystemDao;
import com.alvedor.rufus.dao.shared_preferences.UserDao;
import com.alvedor.rufus.dao.shared_preferences.UserPreferencesDao;
import com.alvedor.rufus.environment.PlotParameters;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.gui.customgraphicalelement.SeekBarPreference;
import com.alvedor.rufus.gui.customgraphicalelement.SmartSummaryEditTextPreference;
import com.alvedor.rufus.gui.dialog.NRFRemoteDialogActivity;

import java.util.Observable;
import java.util.Observer;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        Observer {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Caches getPreferenceManager(); after switchToUserPreferences its getSharedPreferences()
     * returns the per-user file rather than the default one.
     */
    private PreferenceManager manager;
    /**
     * Stays null until onCreate has run super.onCreate, which inflates the screen.
     */
    protected PreferenceScreen root;

    /**
     * Taken once in onCreatePreferences, so onResume and onPause add and remove the observer on
     * the same UserPreferences object.
     */
    com.alvedor.rufus.environment.System system;
    User user;

    /**
     * Compared in update so the list entries are only reloaded when the flag actually flips.
     */
    boolean areDeveloperSettingsEnabled; // determines whether the developer connection type list is shown

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The name and mode must be set before setPreferencesFromResource binds the widgets, and
        // the system keys copied before it too; otherwise the widgets would read the default file
        // or miss the system values.
        system = RufusRegistry.getInstance().getSystem();
        user = system.getActiveUser();
        manager = getPreferenceManager();

        switchToUserPreferences();
        copySystemSettingsToUsedSharedPreferences();
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
       // In PreferenceFragmentCompat, super.onCreate is what calls onCreatePreferences, so the
       // preference screen exists only after this line.
       super.onCreate(savedInstanceState);

       root = getPreferenceScreen();
       Preference nrfPreference = root.findPreference("prefNRFRemote");

       nrfPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
           @Override
           public boolean onPreferenceClick(Preference preference) {
               Intent nrfIntent = new Intent(getContext(), NRFRemoteDialogActivity.class);
               // Opens the remote dialog as a separate activity with request code 2; returning
               // true marks the click as handled, so no default handling follows.
               startActivityForResult(nrfIntent, 2);
               return true;
           }
       });

        // The starting flag comes from the user model, not from the shared preferences file.
        areDeveloperSettingsEnabled = user.getUserPreferences().isAreDeveloperSettingsEnabled();
        updateConnectionTypeList();

        initSummaries();
    }

    /**
     * Swaps both the shown labels and the stored values of the connection type list, so the two
     * arrays chosen always come as a pair.
     */
    private void updateConnectionTypeList() {
        if (areDeveloperSettingsEnabled) {
            loadConnectionTypeListForDevelopers();
        } else {
            loadConnectionTypeListForNormalUser();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Edits made while the fragment is paused are not sent on to the models, because the
        // listener only exists between resume and pause.
        manager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        user.getUserPreferences().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        manager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        user.getUserPreferences().deleteObserver(this);
    }

    /**
     * Fills the user's file with the current values of the four system keys, so the settings
     * screen can show them next to the user keys. apply writes to memory at once and to disk
     * later, so the inflation that follows already sees the values.
     */
    private void copySystemSettingsToUsedSharedPreferences() {
        String[] systemKeys = new String[] {
                "prefAutoLoginUser",
                "prefIsDryRun",
                "prefUSBConnectionType",
                "prefRufusBattery"
        };
        Log.d(TAG, "Copying system settings to active User to populate preference fragment");
        SharedPreferences.Editor editor = manager.getSharedPreferences().edit();
        for (String key : systemKeys) {
            SystemDao.putValue(system, editor, key);
        }
        editor.apply();
    }

    private void switchToUserPreferences() {
        // UserDao derives the file name from the user id, so each user has a separate preferences
        // file.
        String sharedPrefName = UserDao.getSharedPreferenceName(user.getUserId());
        int sharedPrefMode = UserDao.getSharedPreferenceMode();
        Log.d(TAG, "Using shared preferences " + sharedPrefName + " in mode " + sharedPrefMode);
        manager.setSharedPreferencesName(sharedPrefName);
        manager.setSharedPreferencesMode(sharedPrefMode);
    }

    private void initSummaries(){
        Log.i(TAG, manager.getSharedPreferencesName());
        // A NullPointerException in any preference ends the loop, so the summaries after it keep
        // their XML text; the error is only logged.
        try {
            for(int i = 0; i < root.getPreferenceCount(); i++){
                SharedPreferences prefList = getPreferenceManager().getSharedPreferences();
                Preference pref = getPreferenceScreen().getPreference(i);
                initPreferencesSummaries(prefList, pref);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to init summaries: " + e.getMessage());
        }
    }

    /**
     * Recurses only into PreferenceCategory; a nested PreferenceScreen is not a category, so it
     * goes to updatePreferenceSummary and its children get no summary here.
     */
    private void initPreferencesSummaries(SharedPreferences sharedPreferences, Preference pref)
    {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory prefCategory = (PreferenceCategory) pref;
            Log.i(TAG, "PreferenceCategory: " + prefCategory.getTitle());
            for(int i = 0; i < prefCategory.getPreferenceCount(); i++){
                initPreferencesSummaries(sharedPreferences, prefCategory.getPreference(i));
            }
        } else {
            updatePreferenceSummary(sharedPreferences, pref);
        }
    }

    private void updatePreferenceSummary(SharedPreferences sharedPreferences, Preference pref)
    {
        // findPreference gives null for keys with no widget, for example a key changed in code
        // only.
        if(pref != null){
            if (pref instanceof SmartSummaryEditTextPreference) {
                SmartSummaryEditTextPreference smartSummaryEditTextPreference = (SmartSummaryEditTextPreference) pref;
                // A missing key yields an empty string, which is passed to the formatter
                // unchanged.
                String value = sharedPreferences.getString(pref.getKey(), "");
                Log.d(TAG, pref.getKey() + "=" + value);
                smartSummaryEditTextPreference.setFormattedSummary(value);
            } else if (pref instanceof SeekBarPreference) {
                Log.d(TAG, pref.getKey());
                SeekBarPreference seekBarPreference = (SeekBarPreference) pref;
                seekBarPreference.setFormattedSummary();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
        UserPreferences userPreferences = user.getUserPreferences();
        PlotParameters plotParameters = userPreferences.getPlotParameters();
        // getAll gives the raw typed value, whatever its type, and is used only for the log; it is
        // null if the key was removed.
        Object value = sharedPref.getAll().get(key);
        Log.d(TAG, "Setting " + key + " to " + value);
        switch (key) {
            // system settings
            case "prefAutoLoginUser":
            case "prefIsDryRun":
            case "prefUSBConnectionType":
            case "prefRufusBattery":
                // The value is loaded into the System model, then written back to the system's own
                // preferences file. The user file and the system file each end up holding a copy.
                SystemDao.loadValue(sharedPref, key, system);
                if (system.hasChanged()) {
                    Log.d(TAG, "System setting changed, notifying observers");
                    system.notifyObservers();
                }
                SharedPreferences.Editor editor = SystemDao.getSharedPreferences(getContext()).edit();
                if (!SystemDao.putValue(system, editor, key)) {
                    Log.e(TAG, "Failed to put value for " + key);
                }
                // commit writes synchronously and returns false on failure, which is only logged.
                if (!editor.commit()) {
                    Log.e(TAG, "Failed to commit changes for " + key);
                }
                break;
            // user preferences
            case "prefNightMode":
            case "prefGoogleMaps":
            case "prefLanguage":
            case "prefDateFormat":
            case "prefTimeFormat":
            case "prefUnits":
            case "prefMaxSpeedConstraint":
            case "prefMinSpeedConstraint":
            case "prefSpeedConstraint":
            case "prefPulseConstraint":
            case "prefMode":
            case "prefEnableDebugOutput":
            case "prefEnableDeveloperSettings":
            case "prefBioSensorConnectionType":
            case "prefAutoConnectHRMonitor":
            case "prefEnableRSSI":
            case "prefEnableGPS":
            case "prefEnableGPSRoute":
            case "prefHeartRateControlResponse":
            case "prefRemoteControlResponse":
                // Notifying observers also reaches this fragment's update. For example, toggling
                // prefEnableDeveloperSettings reloads the connection type list.
                UserPreferencesDao.loadValue(sharedPref, key, userPreferences);
                if (userPreferences.hasChanged()) {
                    Log.d(TAG, "UserPreferences changed, notifying observers");
                    userPreferences.notifyObservers();
                }
                break;
            // plot parameters
            case "prefPlotTimeRange":
            case "prefSpeedSmoothingFactor":
            case "prefHeartRatePlotMin":
            case "prefHeartRatePlotMax":
            case "prefSpeedPlotMax":
            case "prefSpeedPlotMin":
                // Plot parameters are loaded without any observer notification.
                PlotParametersDao.loadValue(sharedPref, key, plotParameters);
                break;
            default:
                Log.w(TAG, "Unknown key: " + key);
        }
        // Runs for every key, unknown ones included; the null check in updatePreferenceSummary
        // covers keys without a widget.
        updatePreferenceSummary(sharedPref, findPreference(key));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser || root == null){
        }
    }

    @Override
    public SettingsFragment getCallbackFragment() {
        return this;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Shows the nested screen inside the same fragment instead of opening a new one; true
        // marks it handled.
        caller.setPreferenceScreen(pref);
        return true;
    }

    private void loadConnectionTypeListForNormalUser(){
        ListPreference connectionType =
                (ListPreference) getPreferenceManager().findPreference("prefBioSensorConnectionType");
        // Entries are the labels the user sees and entry values are what gets stored; the two
        // arrays must match index for index.
        connectionType.setEntries(getResources().getStringArray(R.array.prefBioSensorConnectionTypesList));
        connectionType.setEntryValues(getResources().getStringArray(R.array.prefBioSensorConnectionTypesValuesList));
    }

    private void loadConnectionTypeListForDevelopers(){
        ListPreference connectionType =
                (ListPreference) getPreferenceManager().findPreference("prefBioSensorConnectionType");
        connectionType.setEntries(getResources().getStringArray(R.array.prefBioSensorConnectionTypesListDeveloper));
        connectionType.setEntryValues(getResources().getStringArray(R.array.prefBioSensorConnectionTypesValuesListDeveloper));
    }

    @Override
    public void update(Observable observable, Object o) {
        // The cast assumes the only observed object is the UserPreferences registered in onResume.
        UserPreferences userPreferences = (UserPreferences) observable;
        if (userPreferences != null) {
            // This local shadows the field; the comparison below is with
            // this.areDeveloperSettingsEnabled, the last value applied to the list.
            boolean areDeveloperSettingsEnabled = userPreferences.isAreDeveloperSettingsEnabled();
            if (this.areDeveloperSettingsEnabled != areDeveloperSettingsEnabled) {
                this.areDeveloperSettingsEnabled = areDeveloperSettingsEnabled;
                updateConnectionTypeList();
            }
        }
    }

}
