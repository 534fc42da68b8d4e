/*
 * Main tabbed screen of the app: on creation it checks storage permission and GPS, starts a
 * watchdog service, and logs the user in, either automatically from cached credentials or through
 * a modal login dialog. A successful login runs through applyLoginResult, which stores the server
 * session, runs preference migration, loads the user locally or from the server, ties debug
 * logging to the user's preferences, applies night mode and then builds the tab pager. It also
 * drives the heart-rate sensor: startBioSensor picks a sensor type, launches a device picker
 * activity, and onActivityResult saves the chosen device and binds the matching service. Login
 * state, cached credentials and server session live in the registry's DeviceConnection, which most
 * methods read or write.
 */
package com.alvedor.rufus.gui.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.dialog.ANTPlusDialogActivity;
import com.alvedor.rufus.gui.dialog.BluetoothDialogActivity;
import com.alvedor.rufus.gui.dialog.BluetoothMockupDialogActivity;
import com.alvedor.rufus.monitor.AppKillWatchdogService;
import com.alvedor.rufus.sensor.biosensor.AntPlusHeartMonitorConnectionManager;
import com.alvedor.rufus.sensor.biosensor.BTSmartHRMConnectionManager;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import com.alvedor.rufus.sensor.biosensor.BluetoothMockupConnectionManager;

import activities.AboutFragment;
import activities.DefaultTabFragment;
import activities.Refreshable;
import activities.RoutesTabFragment;
import activities.RunTabFragment;
import activities.SettingsFragment;
import activities.TrainingPlansFragment;
import activities.UserActivitiesFragment;
import activities.UserProfileFragment;

import cache.LoginCache;
import app.io.PreferencesException;
import app.download.FileLogger;
import app.prefs.migration.PreferencesMigrator;
import app.network.LoginTask;
import app.network.SyncTask;
import app.network.UserSyncTask;
import app.prefs.UserLoginStore;
import app.prefs.PrefsStore;
import app.prefs.SettingsStore;
import app.prefs.UserPreferencesStore;
import app.prefs.UserProfilePrefs;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.ItemMap;
import app.settings.SettingsModel;
import app.settings.UserProfile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

/**
 * Holds one field per tab fragment so MainPagerAdapter can hand out the same instances again, and
 * exposes the sensor binder, its bound flag and a Refreshable listener list through public
 * methods.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private TabLayout tabsBar;

    private DefaultTabFragment defaultTabFragment;
    private AboutFragment aboutFragment;
    private SettingsFragment settingsFragment;
    private UserProfileFragment profileFragment;
    private UserActivitiesFragment activitiesFragment;
    private RoutesTabFragment routesFragment;
    private TrainingPlansFragment trainingPlansFragment;
    private RunTabFragment runTab;

    /**
     * Stays null until loadUserData sets it to the guest, a locally stored profile or a freshly
     * created one; observeUser, updateLogging, applyNightMode and the sync methods all dereference
     * it, so they may only run after loadUserData.
     */
    private UserProfile activeUser;
    /**
     * Per-user preference store created in initUser from the logged-in id; loadUserData treats an
     * id of 0 as the guest.
     */
    private UserProfilePrefs userStore;
    private SettingsStore systemStore;
    /**
     * Refreshed by refreshListeners once the additional-data sync succeeds; add and remove go
     * through the public methods near the end.
     */
    private List<Refreshable> listeners;
    /**
     * Registry connection object holding the active user, the login cache, the last login name,
     * the auto-login flag and the server URL and session id; changes to it are persisted through
     * systemStore.
     */
    private DeviceConnection systemSettings;

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind, so callers of
     * getBioSensorBinder must expect null.
     */
    private BioSensorService.ServiceBinder bioSensorBinder;
    /**
     * True only after bindService succeeded and until unbindBioSensorService runs, which keeps
     * unbindService from being called for a binding that does not exist.
     */
    private boolean bioSensorBound = false;
    /**
     * Callback passed to startBioSensor; it is told about the connection with status -1 before the
     * device connect is issued, and may be null.
     */
    private ConnectionCallback bioSensorCallback;

    private LoginCache loginCache;
    /**
     * Device id from the latest picker result; it is set before the service is bound so
     * onServiceConnected connects to the device the user just chose.
     */
    private String lastDeviceId;

    private UserSyncTask profileSyncTask;
    private SyncTask additionalDataSyncTask;
    private LoginTask autoLoginTask;

    /**
     * Non-null exactly while the login dialog is up; isLoginDialogShowing uses this instead of
     * asking the dialog itself.
     */
    private Dialog loginDialog;
    private SettingsModel observedPrefs;
    private Observer userObserver;
    /**
     * Type of the last connection request; onActivityResult compares it with the newly picked type
     * to choose between reconnecting on the same binder and binding a different service.
     */
    BioSensorService.BioSensorType currentBioSensorType;
    private ServiceConnection bioSensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileLogger.info(TAG, "Connected to biosensor service");
            // The cast holds only for services whose onBind returns a
            // BioSensorService.ServiceBinder; every class connectBioSensor binds is expected to do
            // so.
            bioSensorBinder = (BioSensorService.ServiceBinder) service;

            if (bioSensorCallback != null) {
                bioSensorCallback.onConnected(-1);
            }

            // Runs after the callback so listeners see the service as connected before the device
            // connect starts.
            bioSensorBinder.connect(lastDeviceId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FileLogger.info(TAG, "Disconnected from biosensor service");
            // Only the binder is dropped: bioSensorBound stays true because the binding itself
            // remains, so a later unbindBioSensorService still releases it.
            bioSensorBinder = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance that is not the root of its task finishes at once, before any field is set;
        // onDestroy copes with this through its null and bound checks.
        if (!this.isRootTask()) {
            finish();
            return;
        }
        // The registry needs the context before initState reads the connection from it.
        RufusRegistry.setContext(this);
        keepScreenOn();

        // initState must run first because startWatchdog, checkPermissionsAndGps and autoLogin
        // rely on systemSettings and loginCache; autoLogin runs last since it may open the login
        // dialog over the views created by initViews.
        initState();
        initViews();
        startWatchdog();
        checkPermissionsAndGps();
        autoLogin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the sensor binding and the preference observer before the tasks are cancelled
        // and the log file is closed.
        unbindBioSensorService();
        if (observedPrefs != null) {
            observedPrefs.deleteObserver(userObserver);
        }
        // Stopping the watchdog closes the accessory: only the root instance (which started it)
        // stops it, and only when finishing, not on a configuration change.
        if (isFinishing() && systemSettings != null) {
            stopWatchdog();
        }
        // cancel(true) also interrupts a task's background thread if it is running.
        cancelTasks();
        FileLogger.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The login cache is open only while the activity is in the foreground: it is opened in
        // onResume and closed here.
        closeLoginCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        initLoginCache();
        // Retrying here covers the return from the system permission screen or settings, after
        // which the storage check may now pass.
        if (canShowUserView()) {
            showUserView();
        }
    }

    /**
     * Request code 101 pairs with the first case in onRequestPermissionsResult; if the system asks
     * for a rationale, the explanation dialog comes first and the request is made only when the
     * user confirms.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setCancelable(true);
            builder.setTitle("Write to external storage required!");
            builder.setMessage("RUFUS App requires the permission to write to external storage to save performance data. Without the permission RUFUS App can not be executed.");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                boolean permission = false;
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permission = true;
                }

                if (permission) {
                    FileLogger.debug(TAG, "Access granted!");
                    if (canShowUserView()) {
                        showUserView();
                    }
                } else {
                    finish();
                }
                break;
            }
            case 102:
            case 103: {
                final boolean permission = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                final DeviceConnection.ControlMode controlMode = requestCode == 102 ? DeviceConnection.ControlMode.SPEED_MODE : DeviceConnection.ControlMode.PULSE_MODE;
                // Assumes the run tab fragment has already been created by the pager, since runTab
                // is only assigned in MainPagerAdapter.getItem.
                runTab.startTrainingActivity(controlMode, false, permission);
                break;
            }
        }
    }

    /**
     * Cancels whichever of the three network tasks were ever started; each field holds only the
     * most recently created task of its kind.
     */
    private void cancelTasks() {
        FileLogger.debug(TAG, "Stopping all AsyncTasks");

        if (autoLoginTask != null) {
            autoLoginTask.cancel(true);
        }

        if (profileSyncTask != null) {
            profileSyncTask.cancel(true);
        }

        if (additionalDataSyncTask != null) {
            additionalDataSyncTask.cancel(true);
        }
    }

    // Opens or closes the session log whenever the user's preference changes
    private void observeUser() {
        if (observedPrefs != null) {
            observedPrefs.deleteObserver(userObserver);
        }
        observedPrefs = activeUser.getPreferences();
        userObserver = new Observer() {
            UserProfile user;
            private boolean lastKeepScreenOn = activeUser.getPreferences().isDebugOutputEnabled();

            public void stopLogging() {
                if (FileLogger.isOpen()) {
                    FileLogger.close();
                }
            }

            public void startLogging() {
                if (!FileLogger.isOpen()) {
                    // user is assigned in update before startLogging can be reached, so it is the
                    // current activeUser here.
                    String dir = DeviceConnection.StoragePaths.applicationSessionDir(user);
                    FileLogger.open(dir);
                }
            }

            @Override
            public void update(Observable observable, Object data) {
                user = activeUser;
                SettingsModel preferences = user.getPreferences();
                boolean keepScreenOn = preferences.isDebugOutputEnabled();
                if (keepScreenOn) {
                    if (!lastKeepScreenOn) {
                        startLogging();
                    }
                } else {
                    if (lastKeepScreenOn) {
                        stopLogging();
                    }
                }
                lastKeepScreenOn = keepScreenOn;
            }
        };
        observedPrefs.addObserver(userObserver);
    }

    /**
     * Both checks may show a dialog; refusing either one finishes the activity.
     */
    private void checkPermissionsAndGps() {
        checkStoragePermission();
        checkGpsEnabled();
    }

    private void checkStoragePermission() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    private void checkGpsEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location does not count.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
        }
    }

    /**
     * Not cancelable, so the user must choose: Yes opens the system location settings and leaves
     * this screen running, No closes it.
     */
    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showBioSensorTypeDialog() {
        // Only ANT and BT_SMART are offered here, although startBioSensorDialog also handles
        // MOCKUP and BLUETOOTH when those are stored in the preferences.
        BioSensorService.BioSensorType types[] = {
                BioSensorService.BioSensorType.ANT,
                BioSensorService.BioSensorType.BT_SMART
        };

        final String typeNames[] = {
                types[0].name(),
                types[1].name()
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prefBioSensorConnectionTypeDialogTitle)
                .setItems(typeNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // valueOf reverses name(), so the tapped row maps back to the enum
                        // constant it was built from.
                        BioSensorService.BioSensorType type = BioSensorService.BioSensorType.valueOf(typeNames[which]);

                        // Without a user or preferences the choice is dropped and no picker
                        // starts; the dialog is not cancelable, so this is the only way it closes
                        // without a selection.
                        UserProfile user = systemSettings.getUser();
                        if (user == null) {
                            FileLogger.error(TAG, "Failed to configure bio sensor type: no active user");
                            dialog.cancel();
                            return;
                        }

                        SettingsModel preferences = user.getPreferences();
                        if (preferences == null) {
                            FileLogger.error(TAG, "Failed to configure bio sensor type: no user preferences");
                            dialog.cancel();
                            return;
                        }

                        preferences.setBioSensorConnectionType(type);

                        UserPreferencesStore saver = new UserPreferencesStore(MainActivity.this, user.getUserId());
                        try {
                            // A failed save is only logged: the type is already set in memory, so
                            // the picker below still opens.
                            saver.save(preferences);
                        } catch (PreferencesException e) {
                            FileLogger.error(TAG, "Failed to save UserPreferences: " + e.getMessage());
                        }

                        startBioSensorDialog(type);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startBioSensorDialog(BioSensorService.BioSensorType type) {
        // Each picker's request code is matched in onActivityResult: ANT uses 100, BT_SMART 2 and
        // MOCKUP 55. Any other type returns without starting an activity.
        Intent intent;
        int requestCode = 0;

        switch (type) {
            case ANT:
                FileLogger.debug(TAG, "Starting Ant+ Dialog");
                intent = new Intent(this, ANTPlusDialogActivity.class);
                requestCode = 100;
                break;
            case BT_SMART:
                requestCode = 2;
                FileLogger.debug(TAG, "Starting bluetoothDialog");
                intent = new Intent(this, BluetoothDialogActivity.class);
                break;
            case MOCKUP:
                FileLogger.debug(TAG, "Starting bluetoothMockupDialog");
                intent = new Intent(this, BluetoothMockupDialogActivity.class);
                requestCode = 55;
                break;
            case BLUETOOTH:
                // no picker: the service lists the paired devices itself
                connectBioSensor(type);
                return;
            default:
                return;
        }
        // The picker's result comes back through onActivityResult, which performs the actual
        // service binding.
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        BioSensorService.BioSensorType type = null;
        String deviceId = null;

        switch (requestCode) {
            case 2:
                FileLogger.debug(TAG, "Got request to connect to bluetooth biosensor");
                type = BioSensorService.BioSensorType.BT_SMART;
                deviceId = data.getStringExtra("device_id");
                break;
            case 100:
                FileLogger.debug(TAG, "Got request to connect to ANT+ biosensor");
                type = BioSensorService.BioSensorType.ANT;
                deviceId = data.getStringExtra("device_id_ant");
                break;
            case 55:
                FileLogger.debug(TAG, "Got request to connect to mockup biosensor");

                type = BioSensorService.BioSensorType.MOCKUP;
                // The mockup path always uses the same device id, whatever was chosen in its
                // dialog.
                deviceId = "Mockup-" + "0";

                // Defaults apply when the mockup dialog omits an extra: 100 for heart rate, 75 for
                // rssi and noise on.
                int hr = data.getIntExtra("heart_rate", 100);
                int rssi = data.getIntExtra("rssi", 75);
                boolean noise = data.getBooleanExtra("noise", true);

                BluetoothMockupConnectionManager.configure(hr, rssi, noise);
                break;
            default:
                FileLogger.error(TAG, "Unable to process activity result: unknown request code " + requestCode);
                return;
        }

        // Must be set before connectBioSensor, because the new binding's onServiceConnected
        // connects to lastDeviceId.
        lastDeviceId = deviceId;
        systemSettings.getUser().getPreferences().getDeviceNames().put(type, deviceId);
        try {
            // A failed save is only logged; the connection attempt below still goes ahead.
            new UserPreferencesStore(this, systemSettings.getUser().getUserId()).save(systemSettings.getUser().getPreferences());
        } catch (PreferencesException e) {
            FileLogger.error(TAG, "Failed to save UserPreferences: " + e.getMessage());
        }

        FileLogger.debug(TAG, "Connecting to: " + deviceId + " via " + type);
        Toast.makeText(MainActivity.this, "Connecting to: " + deviceId + " via " + type, Toast.LENGTH_SHORT).show();

        // Example: if bound to an ANT service and the user picks ANT again, the same binder
        // disconnects and connects to the new id. If BT_SMART is picked instead, the old service
        // is unbound and the BT_SMART one bound, connecting on arrival. Without a binder any
        // pending binding is dropped and a fresh one made.
        if (bioSensorBinder != null) {
            bioSensorBinder.disconnect();
            if (currentBioSensorType == type) {
                FileLogger.debug(TAG, "Reconnecting to biosensor");
                bioSensorBinder.connect(deviceId);
            } else {
                FileLogger.debug(TAG, "Biosensor connection type changed");
                unbindBioSensorService();
                connectBioSensor(type);
            }
        } else {
            unbindBioSensorService();
            connectBioSensor(type);
        }

        // Recorded even when connectBioSensor returned early, for example with Bluetooth off, so
        // the next pick of the same type takes the reconnect path only if a binder exists by then.
        currentBioSensorType = type;
    }

    /**
     * Entry point for starting a sensor connection. It needs a logged-in user, keeps cb for
     * onServiceConnected and asks for the sensor type only when none is stored, otherwise going
     * straight to that type's picker. For BLUETOOTH the service is bound at once, with no picker.
     */
    public void startBioSensor(ConnectionCallback cb) {
        if (!systemSettings.hasUser()) {
            FileLogger.error(TAG, "Unable to trigger biosensor service startup: no active user");
            return;
        }

        bioSensorCallback = cb;

        UserProfile user = systemSettings.getUser();
        SettingsModel preferences = user.getPreferences();
        BioSensorService.BioSensorType type = preferences.getBioSensorConnectionType();

        if (type == null) {
            showBioSensorTypeDialog();
        } else {
            startBioSensorDialog(type);
        }
    }

    /**
     * Maps a sensor type to its service class and binds it. BT_SMART needs an available and
     * enabled adapter; otherwise it logs or shows a toast and binds nothing, so no callback fires.
     */
    private void connectBioSensor(BioSensorService.BioSensorType type) {
        Intent intent;
        switch (type) {
            case ANT:
                intent = new Intent(this, AntPlusHeartMonitorConnectionManager.class);
                break;
            case BT_SMART:
                BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (btManager == null) {
                    FileLogger.error(TAG, "Failed to get BluetoothManager");
                    return;
                }
                BluetoothAdapter adapter = btManager.getAdapter();
                if (adapter == null) {
                    FileLogger.error(TAG, "Failed to get BluetoothAdapter");
                    return;
                }
                if (!adapter.isEnabled()) {
                    Toast.makeText(this, R.string.bluetoothEnableAdapterToastText, Toast.LENGTH_LONG).show();
                    return;
                }

                intent = new Intent(this, BTSmartHRMConnectionManager.class);
                break;
            case BLUETOOTH:
                intent = new Intent(this, com.alvedor.rufus.sensor.biosensor.BTHeartMonitorConnectionManager.class);
                break;
            case MOCKUP:
                intent = new Intent(this, BluetoothMockupConnectionManager.class);
                break;
            default:
                return;
        }

        bindBioSensorService(intent);
    }

    private void bindBioSensorService(Intent intent) {
        // BIND_AUTO_CREATE creates the service if needed; bioSensorBound turns true only if the
        // system accepted the binding.
        if (this.bindService(intent, bioSensorConnection, Context.BIND_AUTO_CREATE)) {
            bioSensorBound = true;
        } else {
            FileLogger.error(TAG, "The requested service doesn't exist, or the client isn't allowed access to it");
        }
    }

    /**
     * Safe to call repeatedly: without a recorded binding it does nothing.
     */
    private void unbindBioSensorService() {
        if (bioSensorBound) {
            this.unbindService(bioSensorConnection);
            bioSensorBound = false;
            bioSensorBinder = null;
        }
    }

    /**
     * With force the binding is released and the whole selection flow restarts without a callback;
     * without it the sensor is just released.
     */
    public void onBioSensorDisconnect(boolean force) {
        unbindBioSensorService();
        if (force) {
            startBioSensor(null);
        }
    }

    /**
     * Both a storage grant and a logged-in user are needed before the tabs are built; it is
     * checked from onResume, the permission result and applyLoginResult, whichever comes last.
     */
    private boolean canShowUserView() {
        return hasStoragePermission() && systemSettings.hasUser();
    }

    private void showUserView() {
        // Closes the login dialog first so the tabs are not covered by it after a successful
        // login.
        dismissLoginDialog();

        FileLogger.info(TAG, "Initializing user view");
        setupViewPager();
    }

    /**
     * Starts with no user and no user store; both are filled only after a login in
     * applyLoginResult.
     */
    private void initState() {
        systemSettings = RufusRegistry.getInstance().getConnection();
        systemStore = new SettingsStore(MainActivity.this);

        activeUser = null;
        userStore = null;
        listeners = new ArrayList<>();

        loginCache = new LoginCache(this.getApplicationContext());
    }

    private void dismissLoginDialog() {
        if (isLoginDialogShowing()) {
            loginDialog.dismiss();
            loginDialog = null;
        }
    }

    private boolean isLoginDialogShowing() {
        return loginDialog != null;
    }

    private boolean isRootTask() {
        return this.isTaskRoot();
    }

    private void showLoginDialog() {
        // Builds the modal login dialog: user names from the login cache feed the autocomplete
        // field, editor actions move focus or submit, and the login button runs a LoginTask whose
        // result decides between applying the login and showing an error.
        FileLogger.debug(TAG, "Trying to show login dialog to user");

        if (isLoginDialogShowing()) {
            FileLogger.debug(TAG, "Login dialog already visible to user");
            return;
        }

        loginDialog = new Dialog(MainActivity.this);
        loginDialog.setContentView(R.layout.dialog_login);
        loginDialog.setTitle(this.getString(R.string.loginDialogTitle));
        WindowManager.LayoutParams lp = this.loginDialog.getWindow().getAttributes();
        // A dim amount of 0.1 darkens the screen behind the dialog only slightly.
        lp.dimAmount = 0.1f;
        loginDialog.getWindow().setAttributes(lp);

        ItemMap cachedUsers = systemSettings.getUserLoginCache();
        String[] customerIdsArr = new String[cachedUsers.size()];
        int n = 0;
        // The loop is bounded by the array length, which equals the cache size, so next() is
        // called exactly once per cached entry.
        for (Iterator<ItemMap.Item> iterator = cachedUsers.values().iterator(); n < customerIdsArr.length; n++) {
            customerIdsArr[n] = iterator.next().getUserName();
        }
        ArrayAdapter<String> idsAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, customerIdsArr);

        final AutoCompleteTextView customerIdEdit = this.loginDialog.findViewById(R.id.usercustomerIdEditText);
        final EditText passwordEdit = this.loginDialog.findViewById(R.id.passwordEditText);
        final CheckBox autoLoginCheckbox = this.loginDialog.findViewById(R.id.autoLoginCheckbox);
        autoLoginCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the auto-login flag to the registry's connection on every toggle; the
                // click handler writes the checkbox state to systemSettings again after a
                // successful login.
                RufusRegistry.getInstance().getConnection().setAutoLoginUser(isChecked);
            }
        });

        final Button loginButton = this.loginDialog.findViewById(R.id.buttonLogin);
        Button registerButton = this.loginDialog.findViewById(R.id.buttonRegister);

        // Suggestions appear only after two characters have been typed.
        customerIdEdit.setThreshold(2);

        customerIdEdit.setAdapter(idsAdapter);
        customerIdEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                passwordEdit.requestFocus();
            }
        });
        customerIdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int keyEvent, KeyEvent event) {
                // The Done action submits through the login button on API 15 and higher, where
                // callOnClick exists; any other action clears an error shown on the password
                // field.
                if (keyEvent == EditorInfo.IME_ACTION_DONE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    loginButton.callOnClick();
                    return true;
                }
                if (passwordEdit.getError() != null) {
                    passwordEdit.setError(null);
                    return true;
                }
                return false;
            }
        });
        loginButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.loggingInMessage), Toast.LENGTH_SHORT).show();
                // Moving focus to the password field keeps it focused when the error is set after
                // a failed login.
                passwordEdit.requestFocus();
                final String customerId = customerIdEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                // On success the credentials are cached under the typed user name, that name
                // becomes the last login name for auto-login, the settings are written and the
                // login is applied. On failure the user is cleared and the error is shown on the
                // password field and as a toast.
                autoLoginTask = new LoginTask(cachedUsers, (result) -> {
                    if (result.isLoggedIn()) {
                        ItemMap.Item cachedUser = new ItemMap.Item();
                        cachedUser.setUserId(result.getUserId());
                        cachedUser.setUserName(customerId);
                        cachedUser.setPassword(password);
                        cachedUsers.put(customerId, cachedUser);
                        systemSettings.setLastLoginUserName(customerId);
                        systemSettings.setAutoLoginUser(autoLoginCheckbox.isChecked());
                        try {
                            systemStore.write(systemSettings, true);
                        } catch (PreferencesException e) {
                            FileLogger.error(TAG, "Failed to save System: " + e.getMessage());
                        }
                        applyLoginResult(result);
                    } else {
                        systemSettings.setUser(null);
                        passwordEdit.setError(MainActivity.this.getString(R.string.invalidLoginString));
                        Toast.makeText(MainActivity.this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                // Runs on AsyncTask's default executor, while tryAutoLogin uses the thread pool;
                // the field is the same, so cancelTasks stops either kind.
                autoLoginTask.execute(customerId, password);
            }
        });
        registerButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.register.example/"));
                startActivity(intent);
            }
        });

        // Back and outside touches cannot close it: showUserView dismisses it after a login, and
        // nothing else here does.
        this.loginDialog.setCancelable(false);
        this.loginDialog.setCanceledOnTouchOutside(false);
        this.loginDialog.show();
    }

    /**
     * The adapter is created once and then reused. The page index is saved first because
     * setAdapter resets the pager, and restored afterwards; for example a user on tab 3 stays on
     * tab 3 after a second login.
     */
    private void setupViewPager() {
        if (pagerAdapter == null) {
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this, this);
        }

        int position = viewPager.getCurrentItem();

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to eight pages on each side alive, so none of the eight fragments that getItem
        // returns is destroyed while switching tabs.
        viewPager.setOffscreenPageLimit(8);

        tabsBar.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(position);
    }

    private void initViews() {
        setContentView(R.layout.mainscreen_activity);
        tabsBar = findViewById(R.id.tabsBar);
        viewPager = findViewById(R.id.tabsViewpager);
    }

    private void initLoginCache() {
        loginCache.open();
    }

    /**
     * With auto-login on and a usable cached entry, tryAutoLogin starts the task and returns true;
     * that means the request started, not that it succeeded, and onAutoLoginResult handles failure
     * later. In every other case the user is cleared and the login dialog shown.
     */
    private void autoLogin() {
        if (systemSettings.isAutoLoginUser()) {
            if (tryAutoLogin()) {
                return;
            }
            Toast.makeText(MainActivity.this, getString(R.string.autoLoginFailedMessage), Toast.LENGTH_LONG).show();
            systemSettings.setUser(null);
        }
        showLoginDialog();
    }

    /**
     * On success, if the server returns a different id than the cached one, the cached entry is
     * updated and the whole cache written through UserLoginStore before the login is applied. On
     * failure the user is cleared and the login dialog appears.
     */
    private void onAutoLoginResult(ItemMap.Item cachedUser, ItemMap cachedUsers, LoginTask.LoginResult result) {
        if (result.isLoggedIn()) {
            if (cachedUser.getUserId() != result.getUserId()) {
                FileLogger.warn(TAG, "User ID changed, this should not happen...");
                cachedUser.setUserId(result.getUserId());
                UserLoginStore loginCache = new UserLoginStore(getApplicationContext());
                try {
                    loginCache.save(cachedUsers);
                } catch (PreferencesException e) {
                    FileLogger.error(TAG, "Failed to save UserLoginCache: " + e.getMessage());
                }
            }

            applyLoginResult(result);
        } else {
            FileLogger.warn(TAG, "Auto login failed!");
            Toast.makeText(this, getString(R.string.autoLoginFailedMessage), Toast.LENGTH_SHORT).show();
            systemSettings.setUser(null);
            showLoginDialog();
        }
    }

    /**
     * The store must exist before setupPreferences, which reads its shared preferences for the
     * migration.
     */
    private void initUser(int userId) {
        userStore = new UserProfilePrefs(this, userId);
        setupPreferences();
    }

    private void setupPreferences() {
        // A missing store is passed to the migrator as null preferences instead of failing.
        PrefsStore systemStore = this.systemStore;
        SharedPreferences systemPrefs = systemStore == null ? null : systemStore.getPrefs();

        PrefsStore loginStore = this.userStore;
        SharedPreferences loginPrefs = loginStore == null ? null : loginStore.getPrefs();

        PreferencesMigrator migrator = new PreferencesMigrator(this, systemPrefs, loginPrefs);
        migrator.migrate();
    }

    /**
     * The session is stored before loadUserData because the profile sync reads the server URL and
     * session id from systemSettings. If loadUserData fails, the method stops before the user is
     * set on systemSettings, so canShowUserView stays false and no tabs appear.
     */
    private void applyLoginResult(LoginTask.LoginResult result) {
        storeSession(result.getSessionId(), result.getCallbackUrl());
        initUser(result.getUserId());
        if (!loadUserData()) return;
        initUserSession();
        // Runs after observeUser has recorded the current debug setting, so the observer only
        // reacts to later changes while this call handles the present state.
        updateLogging();
        applyNightMode();
        if (canShowUserView()) {
            showUserView();
        }
        // Static call, made whether or not the tabs were shown.
        RunTabFragment.logCurrentState();
    }

    /**
     * With debug output enabled, the log is opened in the user's session directory or, if already
     * open elsewhere, moved there: a log open in the guest's directory moves to the logged-in
     * user's directory. With it disabled this method leaves the log as it is.
     */
    private void updateLogging() {
        if (activeUser.getPreferences().isDebugOutputEnabled()) {
            final String dir = DeviceConnection.StoragePaths.applicationSessionDir(activeUser);
            if (FileLogger.isOpen()) {
                if (!new File(FileLogger.getLogFilePath()).getParentFile().equals(new File(dir))) {
                    FileLogger.move(dir);
                }
            } else {
                FileLogger.open(dir);
            }
        }
    }

    /**
     * NO and YES set a fixed mode, AUTO follows the time of day; the new default applies to the
     * whole app.
     */
    private void applyNightMode() {
        SettingsModel preferences = activeUser.getPreferences();
        int mode;
        switch (preferences.getNightMode()) {
            case NO:
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                FileLogger.info(TAG, "Disabling nightmode");
                AppCompatDelegate.setDefaultNightMode(mode);
                break;
            case YES:
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                FileLogger.info(TAG, "Enabling nightmode");
                AppCompatDelegate.setDefaultNightMode(mode);
                break;
            case AUTO:
                FileLogger.info(TAG, "Auto nightmode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                break;
        }
    }

    private void storeSession(String sessionId, String callbackUrl) {
        // Both values must be non-null and non-empty to be saved; otherwise the session id and URL
        // already stored in systemSettings stay in use, as the log message says.
        boolean hasId = sessionId != null && !sessionId.isEmpty();
        boolean hasUrl = callbackUrl != null && !callbackUrl.isEmpty();
        if (!hasId || !hasUrl) {
            FileLogger.debug(TAG, "Reading sessionId and callbackURL from System");
        } else {
            FileLogger.debug(TAG, "Setting sessionId and callbackURL in System");
            systemSettings.setServerSessionId(sessionId);
            systemSettings.setServerUrl(callbackUrl);
            try {
                systemStore.save(systemSettings);
            } catch (PreferencesException e) {
                FileLogger.error(TAG, "Failed to save System: " + e.getMessage());
            }
        }
    }

    /**
     * Registers the observer before publishing the user on systemSettings, which is what
     * canShowUserView checks.
     */
    private void initUserSession() {
        observeUser();
        systemSettings.setUser(activeUser);
    }

    /**
     * Id 0 loads the guest with no server contact. With local data the user is used at once and
     * synced in the background; without it a blank profile is filled by a blocking sync, and a
     * failure there aborts the login. The listener chains a profile save, then the additional-data
     * sync, then a listener refresh and another save.
     */
    private boolean loadUserData() {
        if (userStore.getUserId() == 0) {
            FileLogger.info(TAG, "Loading guest");
            activeUser = UserProfile.GUEST;
            return true;
        }

        UserSyncTask.SyncListener listener = new UserSyncTask.SyncListener() {
            @Override
            public void onSyncComplete(UserSyncTask.SyncResult result) {
                if (!result.isSuccess()) {
                    FileLogger.error(TAG, "Failed to sync profile and settings");
                    Toast.makeText(MainActivity.this, "Failed to sync profile and settings", Toast.LENGTH_LONG).show();
                    return;
                }

                saveUser();

                // The method reference refers to the listener's own private method below, so the
                // additional-data result is handled inside this anonymous class.
                if (!syncAdditionalData(true, this::onAdditionalSyncResult)) {
                    FileLogger.error(TAG, "Failed to sync additional data with server");
                    Toast.makeText(MainActivity.this, "Failed to sync data with server", Toast.LENGTH_LONG).show();
                }
            }

            private void onAdditionalSyncResult(SyncTask.Result result) {
                if (!result.isSuccess()) {
                    FileLogger.error(TAG, "Failed to sync additional user data with server");
                    Toast.makeText(MainActivity.this, "Failed to sync additional user data", Toast.LENGTH_LONG).show();
                    return;
                }

                FileLogger.info(TAG, "Synchronized additional data with server");
                // Listeners are refreshed before the save, so they see the new data even if saving
                // fails.
                refreshListeners();
                saveUser();
            }
        };
        if (loadLocalUser()) {
            FileLogger.debug(TAG, "Loaded local User data, syncing changes asynchronously");
            syncProfile(true, listener);
        } else {
            FileLogger.debug(TAG, "No local User data: trying to get from server");
            activeUser = UserProfile.create(userStore.getUserId());
            // Waits for the server profile on the calling thread; without it there is no user
            // data, so the login stops here.
            if (!syncProfile(false, listener)) return false;
        }

        return true;
    }

    /**
     * Guests skip the sync and count as success. A missing URL or session token returns false. In
     * synchronous mode it waits on get() and reports only interruption or execution failures, not
     * the task's own result; that result goes to the listener.
     */
    private boolean syncAdditionalData(boolean async, SyncTask.Listener listener) {
        if (activeUser.isGuest()) {
            FileLogger.debug(TAG, "Skipping to sync additional data from server for guest user");
            return true;
        }

        String baseUrl = systemSettings.getServerUrl();
        String sessionToken = systemSettings.getServerSessionId();

        if (baseUrl == null) {
            return false;
        }

        if (sessionToken == null) {
            return false;
        }

        additionalDataSyncTask = new SyncTask(activeUser, listener);
        try {
            if (async) {
                // The thread pool lets this task run beside the profile sync instead of queuing
                // behind it on the serial executor.
                additionalDataSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, sessionToken);
            } else {
                additionalDataSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, sessionToken).get();
            }
        } catch (InterruptedException | ExecutionException e) {
            FileLogger.error(TAG, "Failed to request profile from server: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Same preconditions as syncAdditionalData, but in synchronous mode a non-null string from the
     * task counts as an error and returns false, which makes loadUserData abort the login.
     */
    private boolean syncProfile(boolean async, UserSyncTask.SyncListener listener) {
        if (activeUser.isGuest()) {
            FileLogger.debug(TAG, "Skipping to sync user profile and settings from server for guest user");
            return true;
        }

        String baseUrl = systemSettings.getServerUrl();

        if (baseUrl == null) {
            FileLogger.warn(TAG, "Failed to sync user profile and settings from server: no callback URL");
            return false;
        }

        String authToken = systemSettings.getServerSessionId();
        if (authToken == null) {
            FileLogger.warn(TAG, "Failed to sync user profile and settings from server: no session ID");
            return false;
        }

        profileSyncTask = new UserSyncTask(activeUser, listener);
        try {
            // The third task parameter is passed as a string, like the URL and the token.
            String scope = Integer.toString(2);
            if (async) {
                profileSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, authToken, scope);
            } else {
                String error = profileSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, authToken, scope).get();
                if (error != null) {
                    return false;
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            FileLogger.error(TAG, "Failed to request profile from server: " + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void closeLoginCache() {
        loginCache.close();
    }

    /**
     * Looks up the last login name in the cached credentials and starts a LoginTask with them;
     * true means only that the task started. A missing name, cache or entry returns false. An
     * entry without a name or password is also removed from the in-memory cache, so the next
     * attempt fails at the lookup.
     */
    private boolean tryAutoLogin() {
        String userId = systemSettings.getLastLoginUserName();
        if (userId == null) {
            FileLogger.error(TAG, "Unable to auto login: did not find last logged in user");
            return false;
        }

        ItemMap cachedUsers = systemSettings.getUserLoginCache();
        if (cachedUsers == null) {
            FileLogger.error(TAG, "Unable to auto login: no login cache found");
            return false;
        }

        if (cachedUsers.containsKey(userId)) {
            ItemMap.Item cachedUser = cachedUsers.get(userId);
            if (cachedUser == null) {
                FileLogger.error(TAG, "Unable to auto login: cache entry null");
                return false;
            }
            if (cachedUser.getUserName() == null || cachedUser.getPassword() == null) {
                FileLogger.error(TAG, "Unable to auto login: cache entry invalid");
                cachedUsers.remove(userId);
                return false;
            }

            autoLoginTask = new LoginTask(cachedUsers, (result) -> onAutoLoginResult(cachedUser, cachedUsers, result));
            autoLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cachedUser.getUserName(), cachedUser.getPassword());
        } else {
            FileLogger.error(TAG, "Auto login activated, but did not find user " + userId + " in cache");
            return false;
        }

        return true;
    }

    /**
     * Returns false when the store has never been written, which has no last-modified date, or
     * when loading throws; loadUserData then falls back to fetching the profile from the server.
     */
    private boolean loadLocalUser() {
        if (!userStore.hasLastModifiedDate()) return false;

        try {
            FileLogger.info(TAG, "Loading data for user id " + userStore.getUserId());
            activeUser = userStore.loadUser(true);
            return true;
        } catch (PreferencesException e) {
            FileLogger.error(TAG, "Failed to load User: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns whether the write succeeded; the listeners in loadUserData ignore the result and
     * rely on the log entry.
     */
    private boolean saveUser() {
        try {
            userStore.write(activeUser, true);
            return true;
        } catch (PreferencesException e) {
            FileLogger.error(TAG, "Failed to save user: " + e.getMessage());
        }

        return false;
    }

    public void removeListener(Refreshable listener) {
        listeners.remove(listener);
    }

    /**
     * Started on every root creation and stopped in onDestroy only when the activity is finishing.
     */
    private void startWatchdog() {
        Intent service = new Intent(this, AppKillWatchdogService.class);
        this.startService(service);
    }

    /**
     * The flag applies to this activity's window for as long as it is shown.
     */
    private void keepScreenOn() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopWatchdog() {
        Intent service = new Intent(this, AppKillWatchdogService.class);
        this.stopService(service);
    }

    /**
     * Implemented by callers of startBioSensor; this class only calls it with -1 when the sensor
     * service connects.
     */
    public interface ConnectionCallback {
        void onConnected(int statusCode);
    }

    /**
     * Called only after a successful additional-data sync, in the order the listeners were added.
     */
    private void refreshListeners() {
        for (Refreshable listener : listeners) {
            listener.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops fragment transactions; the activity handles back itself only when the
        // fragment back stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            super.onBackPressed();
        else
            getSupportFragmentManager().popBackStack();
    }

    public BioSensorService.ServiceBinder getBioSensorBinder() {
        return bioSensorBinder;
    }

    public boolean isBioSensorBound() {
        return bioSensorBound;
    }

    public void addListener(Refreshable listener) {
        listeners.add(listener);
    }

    /**
     * Tabs come from a string array resource, and getItem creates each fragment lazily into the
     * activity's fields so the same instance is returned again; positions beyond 7 fall back to
     * the default tab. The activity is held weakly so the adapter does not keep it alive.
     */
    public static class MainPagerAdapter extends FragmentPagerAdapter {
        private static String titles[];
        private final WeakReference<MainActivity> activityRef;

        public MainPagerAdapter(FragmentManager fm, Context context, MainActivity activity) {
            super(fm);
            // titles is static, so each new adapter overwrites the array shared by all instances.
            titles = context.getResources().getStringArray(R.array.mainScreenTabsTitles);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            // The tab count follows the resource array's length, not the number of cases in
            // getItem.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // getItem runs while the activity is attached to the fragment manager, and the
            // activity is dereferenced below without a check.
            MainActivity activity = activityRef.get();

            switch (position) {
                case 0:
                    if (activity.defaultTabFragment == null) {
                        activity.defaultTabFragment = new DefaultTabFragment();
                    }
                    return activity.defaultTabFragment;
                case 1:
                    if (activity.runTab == null) {
                        activity.runTab = new RunTabFragment();
                    }
                    return activity.runTab;
                case 2:
                    if (activity.trainingPlansFragment == null) {
                        activity.trainingPlansFragment = new TrainingPlansFragment();
                    }
                    return activity.trainingPlansFragment;
                case 3:
                    if (activity.routesFragment == null) {
                        activity.routesFragment = new RoutesTabFragment();
                    }
                    return activity.routesFragment;
                case 4:
                    if (activity.activitiesFragment == null) {
                        activity.activitiesFragment = new UserActivitiesFragment();
                    }
                    return activity.activitiesFragment;
                case 5:
                    if (activity.profileFragment == null) {
                        activity.profileFragment = new UserProfileFragment();
                    }
                    return activity.profileFragment;
                case 6:
                    if (activity.settingsFragment == null) {
                        activity.settingsFragment = new SettingsFragment();
                    }
                    return activity.settingsFragment;
                case 7:
                    if (activity.aboutFragment == null) {
                        activity.aboutFragment = new AboutFragment();
                    }
                    return activity.aboutFragment;
                default:
                    if (activity.defaultTabFragment == null) {
                        activity.defaultTabFragment = new DefaultTabFragment();
                    }
                    return activity.defaultTabFragment;
            }
        }
    }
}
