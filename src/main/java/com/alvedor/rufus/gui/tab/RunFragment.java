/*
 * Runs the main screen's run tab. It binds the home-screen buttons, follows the device's USB
 * accessory connection through broadcasts, and reacts to state, error, parameter and module-status
 * messages from the handle kept in RufusRegistry. Four static Handler subclasses hold the fragment
 * through a WeakReference. They are attached to that handle in registerHandlers and detached in
 * unregisterHandlers, which follow onResume, onPause and the pager's visibility hint. Each new
 * state is stored in rufusCurrentState and triggers updateView, which recomputes visibility and
 * enabled flags from user preferences, the idle state, the USB connection and the autopilot. When
 * the reported core version differs from the stored one, a firmware query starts; an accepted
 * update is downloaded if it is not cached, then sent to the device, and module-status messages
 * steer the send with ACKs and errors.
 */
package com.alvedor.rufus.gui.tab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.DownloadRequest;
import com.alvedor.rufus.common.DownloadTask;
import com.alvedor.rufus.common.IProgressObserver;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.common.SendFileRequest;
import com.alvedor.rufus.common.SendFileTask;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.dao.shared_preferences.SystemDao;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserPreferences;
import com.alvedor.rufus.gui.screen.DeveloperSettingsActivity;
import com.alvedor.rufus.gui.screen.FileSelectionActivity;
import com.alvedor.rufus.gui.screen.FirmwareUpdateActivity;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.monitor.log.Logger;
import com.alvedor.rufus.rufusdriver.api.IRufus;
import com.alvedor.rufus.rufusdriver.api.RufusErrorDescriptions;
import com.alvedor.rufus.rufusdriver.firmware.FirmwareQueryRequest;
import com.alvedor.rufus.rufusdriver.firmware.FirmwareQueryTask;
import com.alvedor.rufus.rufusdriver.firmware.FirmwareUpdater;
import com.alvedor.rufus.rufusdriver.firmware.LocalFirmwareUpdate;
import com.alvedor.rufus.rufusdriver.firmware.RemoteFirmwareUpdate;
import com.alvedor.rufus.rufusdriver.firmware.Version;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Also acts as the click listener for every home-screen button and as the bio-sensor listener, so
 * a single instance receives UI clicks, sensor readings and device callbacks.
 */
public class RunFragment extends Fragment implements View.OnClickListener, BioSensorService.IBioSensorListener {
    private static final String TAG = RunFragment.class.getSimpleName();
    /**
     * Starts true and is cleared by ErrorCallbackHandler on error code 100. While it is still
     * true, that error also disables the program-control button, so the button is disabled only
     * the first time the error arrives.
     */
    private boolean enablePulseModeFunctionality = true;
    /**
     * Guards registerHandlers and unregisterHandlers. onResume, onPause and setUserVisibleHint can
     * each call them repeatedly, but the handle callbacks and bio-sensor listener are attached
     * only once and detached only once.
     */
    private boolean hasRegisteredHandlers = false;
    /**
     * Set when the error-300 alert is shown and cleared by that alert's OK button. Further 300
     * messages that arrive while the alert is up therefore do not stack more alerts.
     */
    private boolean mainGUIalertDialogIsActive = false;
    /**
     * The no-argument Handler constructor binds each handler to the Looper of the thread that
     * builds the fragment, so messages posted by the handle are processed on that thread.
     */
    private ErrorCallbackHandler errorCallbackHandler = new ErrorCallbackHandler(this);
    private StateCallbackHandler stateCallbackHandler = new StateCallbackHandler(this);
    private TextView mainMenuInfoText;
    private TextView mainMenuErrorValue,
            mainMenuStateValue, heartRateValueDebugText, heartRateLabelDebugText,
            bioSensorRSSIDebugLabel, bioSensorRSSIDebugValue,
            bioSensorBatteryDebugLabel, bioSensorBatteryDebugValue;
    /**
     * Last device state accepted by StateCallbackHandler; 1003 is treated as idle throughout.
     * onCreate sets it to -1 so the first state received always counts as a change and repaints
     * the view.
     */
    private int rufusCurrentState;
    private Button manualSpeedSelectionButton, engageAutopilot,
            manualPulseSelectionButton, manualControlSelectionButton,
            programControlSelectionButton, hrMonitorButton, firmwareButton;
    private ImageButton devSettingsButton;
    private LinearLayout manualControlSelectionLayout;
    private ViewFlipper flipper;
    private View mRootView;
    private UserPreferences userPreferences;
    private com.alvedor.rufus.environment.System system;
    private User user;
    /**
     * Fetched once in onCreate and used for handler registration. Other methods, such as
     * sendCurrentState and the USB receiver, fetch the handle from RufusRegistry again on each
     * use.
     */
    IRufus rufusHandler;
    /**
     * Refreshed from MainActivity on register, on unregister and on the heart-rate button. A null
     * value means no service binding, and every check here treats null the same as a disconnected
     * sensor.
     */
    private BioSensorService.BioSensorBinder mBioSensorInterface;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no active user, userPreferences stays null; updateDebugViewVisibility and
        // updateDevViewVisibility then log an error and leave the views unchanged.
        system = RufusRegistry.getInstance().getSystem();
        user = system.getActiveUser();
        userPreferences = user != null ? user.getUserPreferences() : null;
        rufusHandler = RufusRegistry.getInstance().getRufusHandle();

        // The receiver is registered here and unregistered only in onDestroy. It therefore keeps
        // handling USB permission, attach, detach and state broadcasts while the fragment is
        // paused or on another tab.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(ACTION_USB_STATE);
        getActivity().registerReceiver(mUsbReceiver, filter);

        // Sentinel that matches no real state, so StateCallbackHandler always runs updateView on
        // its first message.
        rufusCurrentState = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.mainscreen_tab_run, container, false);

        flipper = (ViewFlipper) mRootView.findViewById(R.id.flipper1);
        // Starts on the home-screen page of the flipper; updateStateView also returns to this page
        // whenever the device becomes idle.
        flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.homeScreen)));
        mainMenuInfoText = (TextView) mRootView.findViewById(R.id.mainInfo);
        mainMenuInfoText.setText(R.string.mainInitText);

        manualSpeedSelectionButton = (Button) mRootView
                .findViewById(R.id.manualSpeedSelectionButton);
        manualPulseSelectionButton = (Button) mRootView
                .findViewById(R.id.manualPulseSelectionButton);
        manualControlSelectionButton = (Button) mRootView
                .findViewById(R.id.manualControlSelectionButton);
        programControlSelectionButton = (Button) mRootView
                .findViewById(R.id.programControlSelectionButton);
        devSettingsButton = (ImageButton) mRootView
                .findViewById(R.id.devSettingsButton);
        hrMonitorButton = (Button) mRootView.findViewById(R.id.hrConnectButton);
        engageAutopilot = (Button) mRootView.findViewById(R.id.autopilotEngangeButton);
        mainMenuErrorValue = (TextView) mRootView.findViewById(R.id.mainMenuErrorValue);
        mainMenuStateValue = (TextView) mRootView.findViewById(R.id.mainMenuStateValue);
        heartRateValueDebugText = (TextView) mRootView.findViewById(R.id.heartRateDebugValue);
        heartRateLabelDebugText = (TextView) mRootView.findViewById(R.id.heartRateDebugLabel);
        bioSensorRSSIDebugLabel = (TextView) mRootView.findViewById(R.id.bioSensorRSSIDebugLabel);
        bioSensorRSSIDebugValue = (TextView) mRootView.findViewById(R.id.bioSensorRSSIDebugValue);
        bioSensorBatteryDebugLabel = (TextView) mRootView.findViewById(R.id.bioSensorBatteryDebugLabel);
        bioSensorBatteryDebugValue = (TextView) mRootView.findViewById(R.id.bioSensorBatteryDebugValue);
        manualControlSelectionLayout = (LinearLayout) mRootView
                .findViewById(R.id.manualControlSelectionLayout);
        firmwareButton = (Button) mRootView.findViewById(R.id.firmwareButton);
        TextView versionInfoText = (TextView) mRootView.findViewById(R.id.versionInfo);
        // If the package lookup fails, the version text keeps whatever the layout defines and only
        // an error is logged.
        try {
            String versionName = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionInfoText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error trying to read version name.", e);
        }
        // Every button shares this fragment's onClick, which dispatches on the view id.
        manualSpeedSelectionButton.setOnClickListener(this);
        manualPulseSelectionButton.setOnClickListener(this);
        manualControlSelectionButton.setOnClickListener(this);
        programControlSelectionButton.setOnClickListener(this);
        hrMonitorButton.setOnClickListener(this);
        engageAutopilot.setOnClickListener(this);
        devSettingsButton.setOnClickListener(this);
        firmwareButton.setOnClickListener(this);

        // updateStateView fills the text in later. When called from there, disableControlsView's
        // condition always holds, because it runs only when the device is not both idle and
        // USB-connected, so one of the two info texts is always shown.
        mainMenuInfoText.setText("");

        // Setup updater dialog
        mUpdaterDialog = new AlertDialog.Builder(getActivity()).create();
        // Built once and reused by checkForFirmwareUpdates, which sets the positive button and the
        // message again each time an update is offered.
        mUpdaterDialog.setTitle(getString(R.string.dialogFirmwareUpdaterTitle));
        // The negative button only logs and closes, so declining an offer starts no download and
        // no send.
        mUpdaterDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Update ignored by user");
                        dialog.dismiss();
                    }
                });
        // Back press or touching outside also only logs, which setCancelable(true) below allows.
        mUpdaterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d(TAG, "Update ignored by user");
            }
        });
        mUpdaterDialog.setCancelable(true);

        // Setup download progress dialog
        mUpdateProgress = new ProgressDialog(getContext());
        // One progress dialog serves both the download and the send phase; downloadUpdate and
        // sendUpdate reset its progress and title on each start.
        mUpdateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mUpdateProgress.setProgress(0);
        // It is not cancelable, so it closes only through its Cancel button or through explicit
        // dismiss and cancel calls in the task observers and ModuleStatusHandler.
        mUpdateProgress.setCancelable(false);
        mUpdateProgress.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels whichever task is running. The fields are null once a task's
                        // observer has run done(), so a late click touches no finished task.
                        if (mDownloadTask != null) {
                            mDownloadTask.cancel(true);
                        }

                        if (mSendFileTask != null) {
                            mSendFileTask.cancel(true);
                        }
                    }
                });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The PendingIntent broadcasts ACTION_USB_PERMISSION, which mUsbReceiver handles to learn
        // whether the user granted access to the accessory.
        mUsbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(getActivity(),
                0,
                new Intent(ACTION_USB_PERMISSION),
                0);

        // Replaces the static logger, so every new activity creation starts a fresh time-stamped
        // log file.
        openUSBStateLogger();
        // The updater's power manager is handed to the query, download and send tasks below.
        firmwareUpdater = new FirmwareUpdater(getContext(), "master");
        moduleStatusLogger = new Logger("fw_update_module_status_log.txt");
        // Opened in the active user's log folder; ModuleStatusHandler appends one line per
        // module-status message while this logger is non-null.
        moduleStatusLogger.open(com.alvedor.rufus.environment.System.SystemPaths.getUserApplicationLogsPath(RufusRegistry.getInstance().getSystem().getActiveUser()), true);

        if (getUsbAndRufusStateLogger() != null) {
            // Values follow the header "timestamp module state target_state event": here module is
            // gui, state is RUN_TAB, and both target_state and event are null.
            getUsbAndRufusStateLogger().logValues("gui RUN_TAB null null");
            getUsbAndRufusStateLogger().flush();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUsbAndRufusStateLogger() != null) {
            getUsbAndRufusStateLogger().logValues("gui RUN_TAB null on_resume");
        }

        // Runs the same visible path the pager uses, so the fragment is fully wired whether it
        // appears through resume or through a tab switch.
        onIsVisible();
    }

    @Override
    public void onPause() {
        super.onPause();

        onIsInvisible();
    }

    private void onIsVisible() {
        // Handlers go first so that the parameter request issued in registerHandlers and the state
        // message from sendCurrentState both reach attached handlers. updateView in between paints
        // from the values already cached.
        registerHandlers();
        updateView();
        sendCurrentState();
    }

    private void onIsInvisible() {
        // Callbacks are detached before the log is flushed, so no new handle messages reach this
        // fragment while it is hidden.
        unregisterHandlers();
        Log.flush();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView; onResume then makes the tab visible.
        if (isVisibleToUser && mRootView != null) {
            // Only reached once the view exists; a hint that arrives before onCreateView falls
            // into the invisible branch, where unregisterHandlers does nothing because nothing is
            // registered yet.
            onIsVisible();
        } else {
            // Also runs when the tab is visible but the view is not built yet;
            // hasRegisteredHandlers keeps this call harmless.
            onIsInvisible();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the handle callbacks first so that no handler message arrives while the
        // receiver and loggers are being torn down.
        unregisterHandlers();

        getContext().unregisterReceiver(mUsbReceiver);

        if (mUSBStateLogger != null) {
            mUSBStateLogger.close();
        }
        if (moduleStatusLogger != null) {
            // Setting the field to null makes ModuleStatusHandler skip logging for any message
            // that arrives after destruction.
            moduleStatusLogger.close();
            moduleStatusLogger = null;
        }
        super.onDestroy();
    }

    private static void openUSBStateLogger() {
        // Clock.now() in the name gives each opening a new file, and the first line written is the
        // column header used by every logValues call.
        mUSBStateLogger = new Logger("usb_and_rufus_state_log_" + Clock.now() + ".txt");
        mUSBStateLogger.open(com.alvedor.rufus.environment.System.SystemPaths.getUserApplicationLogsPath(RufusRegistry.getInstance().getSystem().getActiveUser()), true);
        mUSBStateLogger.logComment("timestamp module state target_state event");
    }

    /**
     * Expects the logger to have been opened already, since it calls close on the static field
     * directly before reopening.
     */
    public static void resetUSBStateLogger() {
        mUSBStateLogger.close();
        openUSBStateLogger();
    }

    private MainActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or hosted by another activity type, which
        // callers check before using the bio-sensor service.
        return activity instanceof MainActivity ? (MainActivity)getActivity() : null;
    }

    private void registerHandlers() {
        if (!hasRegisteredHandlers) {
            Log.d(TAG, "Registering handlers");

            if (rufusHandler != null) {
                // The reconfiguration handler is set before getParameter("*") so the parameter
                // replies, which ConfigurationCallbackHandler stores and may use to start a
                // firmware check, have a receiver.
                rufusHandler.setDynamicReconfiguration(mConfigurationCallbackHandler);
                rufusHandler.getParameter("*");
                rufusHandler.setErrorHandler(errorCallbackHandler);
                rufusHandler.setStateHandler(stateCallbackHandler);
                rufusHandler.setModuleStatusHandler(moduleStatusHandler);
            }

            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                // The sensor interface is read fresh from the activity because the service binding
                // can change between visits.
                mBioSensorInterface = mainActivity.getBioSensorServiceInterface();
                if (mBioSensorInterface != null) {
                    mBioSensorInterface.registerBioSensorListener(this);
                }
            }

            hasRegisteredHandlers = true;
        }
    }

    private void unregisterHandlers() {
        if (hasRegisteredHandlers) {
            Log.d(TAG, "Unregistering handlers");

            if (rufusHandler != null) {
                // Passing null to each setter detaches this fragment from every callback that
                // registerHandlers attached.
                rufusHandler.setDynamicReconfiguration(null);
                rufusHandler.setErrorHandler(null);
                rufusHandler.setStateHandler(null);
                rufusHandler.setModuleStatusHandler(null);
            }

            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                // Re-reads the interface so the listener is removed from the binding that is
                // current now, which can differ from the one used at registration.
                mBioSensorInterface = mainActivity.getBioSensorServiceInterface();
                if (mBioSensorInterface != null) {
                    mBioSensorInterface.unregisterBioSensorListener(this);
                }
            }

            hasRegisteredHandlers = false;
        }
    }

    private void sendCurrentState() {
        Log.d(TAG, "Sending current state");
        Message msg = Message.obtain();
        Bundle msgBundle = new Bundle();
        // Uses the same "currentState" key that StateCallbackHandler reads, so the handle's
        // current state goes through the normal state path.
        msgBundle.putInt("currentState", RufusRegistry.getInstance().getRufusHandle().getCurrentState());
        msg.setData(msgBundle);
        msg.setTarget(stateCallbackHandler);
        // sendToTarget queues the message; it is handled later on the handler's Looper, not inside
        // this call.
        msg.sendToTarget();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manualSpeedSelectionButton:
                mUSBStateLogger.logValues("gui RUN_TAB TRAINING_ACTIVITY manual_speed_selection_button_clicked");
                mUSBStateLogger.flush();

                // Speed mode needs a connected heart-rate sensor only when the user has a pulse
                // constraint; otherwise it goes straight to the permission check.
                if (userPreferences.getPulseConstraintInBpm().isPresent() &&
                        (mBioSensorInterface == null || ! mBioSensorInterface.isConnected())) {
                    getHrConnectionDialog(
                            getString(R.string.velocityControlTextDialog),
                            com.alvedor.rufus.environment.System.ControlMode.SPEED_MODE,
                            false);
                } else {
                    // Request code 102 marks speed mode; getHrConnectionDialog uses the same code
                    // for SPEED_MODE.
                    startSpeedBasedActivityWithPermissionCheck(
                            com.alvedor.rufus.environment.System.ControlMode.SPEED_MODE,
                            false,
                            102);
                }

                break;
            case R.id.manualPulseSelectionButton:

                mUSBStateLogger.logValues("gui RUN_TAB TRAINING_ACTIVITY manual_pulse_selection_button_clicked");
                mUSBStateLogger.flush();

                // Pulse mode always needs a connected sensor, with or without a pulse constraint.
                if (mBioSensorInterface == null || ! mBioSensorInterface.isConnected()) {
                    getHrConnectionDialog(getString(R.string.pulseControlTextDialog),
                            com.alvedor.rufus.environment.System.ControlMode.PULSE_MODE, false);
                } else {
                    // Request code 103 marks pulse mode, matching PULSE_MODE in
                    // getHrConnectionDialog.
                    startSpeedBasedActivityWithPermissionCheck(
                            com.alvedor.rufus.environment.System.ControlMode.PULSE_MODE,
                            false, 103);
                }
                break;
            case R.id.manualControlSelectionButton:
                Log.d(TAG, "Starting manualControlSelectionButton");
                mUSBStateLogger.logValues("gui RUN_TAB TRAINING_ACTIVITY manual_control_selection_button_clicked");
                mUSBStateLogger.flush();

                // Only reveals the layout holding the speed and pulse buttons; no activity starts
                // here.
                manualControlSelectionLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.programControlSelectionButton:
                Log.d(TAG, "Starting programControlSelectionButton");
                mUSBStateLogger.logValues("gui RUN_TAB TRAINING_ACTIVITY program_control_selection_button_clicked");
                mUSBStateLogger.flush();

                // With developer settings on, a file-selection screen opens; otherwise the tab bar
                // switches to the program tab.
                if (userPreferences.isAreDeveloperSettingsEnabled()) {
                    Intent myIntent = new Intent(getContext(), FileSelectionActivity.class);
                    startActivity(myIntent);
                } else {
                    // FIXME: Workaround - we should not use a fixed index here
                    final MainActivity activity = (MainActivity) getContext();
                    final TabLayout tabsBar = (TabLayout) activity.findViewById(R.id.tabsBar);
                    // Index 2 of the activity's tab bar is taken to be the program tab; reordering
                    // tabs changes which tab this selects.
                    TabLayout.Tab tabProgram = tabsBar.getTabAt(2);
                    tabProgram.select();
                }
                break;
            case R.id.firmwareButton:
                Log.d(TAG, "Starting firmwareButton");
                mUSBStateLogger.logValues("gui RUN_TAB FIRMWARE_UPDATER firmware_button_clicked");
                mUSBStateLogger.flush();

                Intent myIntent = new Intent(getContext(), FirmwareUpdateActivity.class);
                startActivity(myIntent);

                break;
            case R.id.devSettingsButton:
                Log.d(TAG, "Starting devSettingsButton");
                mUSBStateLogger.logValues("gui RUN_TAB DEVELOPER_SETTINGS developer_settings_button_clicked");
                mUSBStateLogger.flush();

                myIntent = new Intent(getContext(), DeveloperSettingsActivity.class);
                startActivity(myIntent);
                break;
            case R.id.hrConnectButton:
                mUSBStateLogger.logValues("gui RUN_TAB null hr_connect_clicked");
                mUSBStateLogger.flush();

                MainActivity mainActivityInstance = ((MainActivity) getActivity());
                mBioSensorInterface = mainActivityInstance.getBioSensorServiceInterface();
                if (mBioSensorInterface == null || ! mBioSensorInterface.isConnected()) {
                    // When no sensor is connected, a click starts the service; the listener
                    // attaches this fragment and switches the button to its connected text and
                    // background only on RESULT_OK.
                    mainActivityInstance.triggerBioSensorServiceStartup(
                            new MainActivity.ServiceStartupResultListener() {
                                @Override
                                public void onServiceStartupResult(int result) {
                                    if (result == Activity.RESULT_OK) {
                                        mBioSensorInterface = mainActivityInstance.getBioSensorServiceInterface();

                                        if (mBioSensorInterface != null) {
                                            mBioSensorInterface.registerBioSensorListener(RunFragment.this);
                                            hrMonitorButton.setText(R.string.disconnectHRTextButton);
                                            hrMonitorButton.setBackgroundResource(R.drawable.btn_states_run_tab);
                                        }
                                    }
                                }
                            });
                } else {
                    // When the sensor is connected, a click disconnects it, resets the service
                    // with false and restores the connect text and disconnected background.
                    if (mBioSensorInterface != null && mBioSensorInterface.isConnected()) {
                        mBioSensorInterface.disconnect();
                        ((MainActivity) getActivity()).resetBioSensorService(false);
                        hrMonitorButton.setText(R.string.connectHRTextButton);
                        hrMonitorButton.setBackgroundResource(R.drawable.btn_states_run_tab_disconnect);
                    }
                }

                // Runs right after the click. If the service is still starting, the startup
                // listener updates the button itself when the result arrives.
                updateView();

                break;
            case R.id.autopilotEngangeButton:
                // Toggles engagement and repaints the autopilot button before deciding whether the
                // setup tab is needed.
                system.getAutoPilot().setEngaged(! system.getAutoPilot().isEngaged());
                updateView();

                // Engaged but not yet active means the autopilot still needs configuration, so
                // index 3 of the tab bar is selected to open it.
                if (system.getAutoPilot().isEngaged() && ! system.getAutoPilot().isActive()) {
                    final MainActivity activity = (MainActivity) getContext();
                    final TabLayout tabsBar = (TabLayout) activity.findViewById(R.id.tabsBar);
                    final TabLayout.Tab tabSetAutopilot = tabsBar.getTabAt(3);
                    tabSetAutopilot.select();
                }
                break;
            default:
                break;
        }
    }

    private void startSpeedBasedActivityWithPermissionCheck(
            final com.alvedor.rufus.environment.System.ControlMode controlMode, final boolean isProgramMode, final int requestCode) {
        // With permission already granted, training starts at once with hasFineLocation true;
        // otherwise this method only asks for the permission and starts nothing.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                // The rationale dialog has only a yes button that repeats the request; cancelling
                // it leaves the permission unrequested.
                alertBuilder.setCancelable(true);
                alertBuilder.setTitle("GPS permission required!");
                alertBuilder.setMessage("RUFUS App requires fine location permission to record and draw the path." +
                        " Without the permission the App does not show the traveled track.");
                alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                requestCode);
                    }
                });

                AlertDialog alert = alertBuilder.create();
                alert.show();

            } else {
                // Requested through the activity, so the result callback belongs to the activity,
                // with requestCode 102 or 103 identifying the control mode.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
            }

        } else {
            startTraining(controlMode, isProgramMode, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
    }

    private void getHrConnectionDialog(final String title,
                                       final com.alvedor.rufus.environment.System.ControlMode controlMode,
                                       final boolean isProgramMode) {
        // Offers two choices: the neutral button starts the bio-sensor service and continues into
        // training, and the negative button only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(getString(R.string.extraTextDialog))
                .setNeutralButton(getString(R.string.configureTextDialog), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((MainActivity) getActivity()).triggerBioSensorServiceStartup(
                                new MainActivity.ServiceStartupResultListener() {
                                    @Override
                                    public void onServiceStartupResult(int result) {
                                        // Logged on every startup result, whether or not the
                                        // service came up.
                                        mUSBStateLogger.logValues("gui RUN_TAB null hr_connection_dialog_requested");

                                        if (result == Activity.RESULT_OK) {
                                            mBioSensorInterface = ((MainActivity) getActivity()).getBioSensorServiceInterface();

                                            if (mBioSensorInterface != null) {
                                                // The listener is attached before training starts so
                                                // heart-rate values already reach this fragment's
                                                // debug view.
                                                mBioSensorInterface.registerBioSensorListener(RunFragment.this);

                                                hrMonitorButton.setBackgroundResource(R.drawable.btn_states_run_tab);

                                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                                        != PackageManager.PERMISSION_GRANTED) {

                                                    // Maps the mode to the same request codes used in
                                                    // onClick, 103 for pulse and 102 for speed; any
                                                    // other mode requests nothing.
                                                    switch (controlMode) {
                                                        case PULSE_MODE:
                                                            ActivityCompat.requestPermissions(getActivity(),
                                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                    103);
                                                            break;
                                                        case SPEED_MODE:
                                                            ActivityCompat.requestPermissions(getActivity(),
                                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                    102);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else  {
                                                    // Reached only when the permission is already
                                                    // granted, so training gets hasFineLocation true
                                                    // just as on the direct path.
                                                    startTraining(controlMode, isProgramMode, true);
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                })
                .setNegativeButton(getString(R.string.cancelTextDialog), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    public void startTraining(com.alvedor.rufus.environment.System.ControlMode controlMode, boolean isProgramMode, boolean hasFineLocation) {
        Log.d(TAG, "Starting manualSpeedSelectionButton");
        Intent myIntent = new Intent(getContext(), TrainingActivity.class);
        // These extra keys are the interface to TrainingActivity; renaming any of them requires
        // the same change where the activity reads them.
        myIntent.putExtra("manualControlMode", controlMode);
        myIntent.putExtra("isTrainingProgramMode", isProgramMode);
        myIntent.putExtra("hasFineLocationPermission", hasFineLocation);
        myIntent.setFlags(16777216);
        startActivity(myIntent);
    }

    private void showDebugView() {
        // The error text comes from the handle's last error, read fresh from the registry, while
        // the state text uses the cached rufusCurrentState.
        mainMenuErrorValue.setText(RufusErrorDescriptions
                .getErrorDescription(RufusRegistry.getInstance().getRufusHandle()
                        .getLastError()));
        mainMenuErrorValue.setVisibility(View.VISIBLE);
        mainMenuStateValue.setText(RufusErrorDescriptions
                .getStateDescription(rufusCurrentState));
        mainMenuStateValue.setVisibility(View.VISIBLE);
        heartRateLabelDebugText.setVisibility(View.VISIBLE);
        heartRateValueDebugText.setVisibility(View.VISIBLE);
        bioSensorBatteryDebugLabel.setVisibility(View.VISIBLE);
        // The RSSI views are left to updateDebugViewVisibility, which shows or hides them
        // separately.
        bioSensorBatteryDebugValue.setVisibility(View.VISIBLE);
    }

    private void hideDebugView() {
        mainMenuErrorValue.setVisibility(View.GONE);
        mainMenuStateValue.setVisibility(View.GONE);
        heartRateLabelDebugText.setVisibility(View.GONE);
        heartRateValueDebugText.setVisibility(View.GONE);
        bioSensorBatteryDebugLabel.setVisibility(View.GONE);
        bioSensorBatteryDebugValue.setVisibility(View.GONE);
        bioSensorRSSIDebugLabel.setVisibility(View.GONE);
        // Unlike showDebugView, this also hides the RSSI pair, so turning debug output off clears
        // every debug field.
        bioSensorRSSIDebugValue.setVisibility(View.GONE);
    }

    private void showRSSIView() {
        bioSensorRSSIDebugLabel.setVisibility(View.VISIBLE);
        bioSensorRSSIDebugValue.setVisibility(View.VISIBLE);
    }

    private void hideRSSIView() {
        bioSensorRSSIDebugLabel.setVisibility(View.GONE);
        bioSensorRSSIDebugValue.setVisibility(View.GONE);
    }

    private void updateDebugViewVisibility() {
        // Rules, in order: without preferences nothing changes; with debug output on, the debug
        // fields show and the RSSI pair follows its own setting; with debug off, everything hides.
        if (userPreferences == null) {
           Log.e(TAG, "Failed to update debug view: userPreferences null");
        } else if (userPreferences.isDebugOutputEnabled()) {
            Log.d(TAG, "Debug view enabled");
            showDebugView();

            if (userPreferences.isRSSIMeasurementEnabled()) {
                showRSSIView();
            } else {
                hideRSSIView();
            }
        } else {
            Log.d(TAG, "Debug view disabled");
            hideDebugView();
            hideRSSIView();
        }
    }

    private void showDevView() {
        devSettingsButton.setVisibility(View.VISIBLE);
        firmwareButton.setVisibility(View.VISIBLE);
    }

    private void hideDevView() {
        devSettingsButton.setVisibility(View.GONE);
        firmwareButton.setVisibility(View.GONE);
    }

    private void updateDevViewVisibility() {
        // Reuses the debug-view error text when preferences are missing; in that case both
        // developer buttons keep their current visibility.
        if (userPreferences == null) {
            Log.e(TAG, "Failed to update debug view: userPreferences null");
        } else if (userPreferences.isAreDeveloperSettingsEnabled()) {
            Log.d(TAG, "Developer settings enabled");
            showDevView();
        } else {
            Log.d(TAG, "Developer settings disabled");
            hideDevView();
        }
    }

    private void enableControlsView() {
        Log.d(TAG, "Enabling controls view");
        manualControlSelectionButton.setEnabled(true);
        programControlSelectionButton.setEnabled(true);
        // The developer settings button is enabled only with developer settings on. The manual
        // speed and pulse buttons inside the manual layout are not touched here.
        if (userPreferences != null && userPreferences.isAreDeveloperSettingsEnabled()) {
            devSettingsButton.setEnabled(true);
        }
        mainMenuInfoText.setText(R.string.mainInfoText);
    }

    private void disableControlsView() {
        Log.d(TAG, "Disabling controls view");
        devSettingsButton.setEnabled(false);
        manualControlSelectionButton.setEnabled(false);
        programControlSelectionButton.setEnabled(false);
        // A message is shown only when the device is not idle or USB is not connected;
        // updateStateView calls this only in exactly that case.
        if (rufusCurrentState != 1003 || !mUsbConnected) {
            mainMenuInfoText.setText(getString(R.string.noConnectionInfoText));
        }
    }

    private void updateStateView() {
        Log.d(TAG, "Updating state view");
        boolean isDryRunEnabled = system.isDryRunEnabled();
        boolean isIdleState = rufusCurrentState == 1003;

        // Returning to the home page when idle takes the flipper back from any other page once the
        // device settles.
        if (isIdleState) {
            flipper.setDisplayedChild(flipper.indexOfChild(mRootView.findViewById(R.id.homeScreen)));
        }

        // Dry run enables the controls regardless of state. Otherwise both conditions are needed:
        // state 1003 with USB connected enables them, while state 1003 with USB disconnected, or
        // any other state, disables them.
        if (isDryRunEnabled || (isIdleState && mUsbConnected)) {
            enableControlsView();
        } else {
            disableControlsView();
        }
    }

    private void updateHrMonitorView() {
        // Only the connected look is applied here; the disconnected look is set by the heart-rate
        // button's disconnect path.
        if (mBioSensorInterface != null && mBioSensorInterface.isConnected()) {
            hrMonitorButton.setBackgroundResource(R.drawable.btn_states_run_tab);
        }
    }

    private void enableAutopilotView(){
        engageAutopilot.setText(R.string.disengangeAutopilotTextButton);
        engageAutopilot.setBackgroundResource(R.drawable.btn_states_run_tab);
    }

    private void disableAutopilotView(){
        engageAutopilot.setText(R.string.engageAutopilotTextButton);
        engageAutopilot.setBackgroundResource(R.drawable.btn_states_run_tab_disconnect);
    }

    private void updateAutopilotView(){
        // The button shows the action it will perform next: disengage while engaged, engage while
        // not.
        if (system.getAutoPilot().isEngaged()){
            enableAutopilotView();
        } else {
            disableAutopilotView();
        }
    }

    private void updateView() {
        // Called after visibility changes, state changes, heart-rate and autopilot clicks, and USB
        // disconnects. Each sub-update reads current fields, so repeated calls are harmless.
        Log.d(TAG, "Updating view");

        updateDebugViewVisibility();
        updateDevViewVisibility();
        updateStateView();
        updateHrMonitorView();
        updateAutopilotView();
    }

    /**
     * Receives error codes from the handle. It holds the fragment only weakly, so a queued message
     * does not keep a destroyed fragment alive.
     */
    private static class ErrorCallbackHandler extends Handler {
        private final WeakReference<RunFragment> mRunFragment;

        ErrorCallbackHandler(RunFragment runFragment) {
            mRunFragment = new WeakReference<>(runFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, messages are dropped without effect.
            RunFragment runFragment = mRunFragment.get();
            if (runFragment != null) {
                Bundle msgBundle = msg.getData();
                // Bundle.getInt returns 0 when the key is missing, so a message without an error
                // code is read as 0.
                Integer errorCode = msgBundle.getInt("currentError");

                // The error text is updated only when the active user has debug output on,
                // matching when the error field is visible.
                if (runFragment.system.getActiveUser() != null && runFragment.system.getActiveUser()
                        .getUserPreferences().isDebugOutputEnabled()) {
                    runFragment.mainMenuErrorValue.setText(RufusErrorDescriptions
                            .getErrorDescription(errorCode));
                }
                // Code 300 opens a non-cancelable alert. The flag blocks a second alert until OK
                // is pressed.
                if (errorCode.equals(300) &&
                        ! runFragment.mainGUIalertDialogIsActive) {
                    runFragment.mainGUIalertDialogIsActive = true;

                    Log.e(TAG, "EMERGENCY: Safety rope has been detached. "
                            + errorCode
                            + " 300");

                    AlertDialog.Builder builder = new AlertDialog.Builder(runFragment.getContext());
                    builder.setMessage(runFragment.getResources().getString(R.string.safetyRopeInitiallyReleasedAlertText))
                            .setCancelable(false)
                            .setPositiveButton(R.string.alertOKText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    runFragment.mainGUIalertDialogIsActive = false;
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Code 100 switches pulse-mode functionality off and, the first time only,
                // disables the program-control button.
                if (errorCode.equals(100)) {
                    Log.w(TAG, "Pulse control modes will be disabled.");
                    if (runFragment.enablePulseModeFunctionality) {
                        runFragment.programControlSelectionButton.setEnabled(false);
                    }
                    runFragment.enablePulseModeFunctionality = false;
                }
                // Code 0 only logs; it re-enables nothing here.
                if (errorCode.equals(0)) {
                    Log.i(TAG, "Recieved NO_ERROR ack. Pulse control modes will be enabled.");
                }

            }
        }
    }

    /**
     * Receives state codes from the handle and from sendCurrentState, stores changes and repaints
     * the view.
     */
    private static class StateCallbackHandler extends Handler {
        private final WeakReference<RunFragment> mRunFragment;

        StateCallbackHandler(RunFragment runFragment) {
            mRunFragment = new WeakReference<>(runFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RunFragment runFragment = mRunFragment.get();
            if (runFragment != null) {
                Bundle msgBundle = msg.getData();
                // A missing key reads as 0 through Bundle.getInt's default.
                int newState = msgBundle.getInt("currentState");
                Log.d(TAG, "Received new state = " + newState);

                // Every state message is logged, including repeats of the current state, so the
                // log records each report.
                mUSBStateLogger.logValues("rufus:core " +
                        RufusErrorDescriptions.getStateDescription(newState) + " null null");

                // 1000: device switched off
                if (newState == 1000) {
                    // On state 1000 the handle is initialized again at once, logged as a
                    // transition from SWITCHED_OFF to IDLE.
                    Log.e(TAG, "Initialization failed. Device switched off.");

                    mUSBStateLogger.logValues("gui RUN_TAB null recovering_received_switched_off");
                    mUSBStateLogger.logValues("rufus:core SWITCHED_OFF IDLE initialize");
                    mUSBStateLogger.flush();
                    RufusRegistry.getInstance().getRufusHandle().initialize();
                }

                // updateView runs only on a real change, so repeated identical states do not
                // rebuild the view.
                if (newState != runFragment.rufusCurrentState) {
                    Log.d(TAG, "State change detected");
                    runFragment.rufusCurrentState = newState;
                    runFragment.updateView();
                }
            }
        }
    }

    /**
     * Taken from the accessory list on connection and cleared on detach, so the next connection
     * reads the list again.
     */
    private UsbAccessory mAccessory;
    /**
     * Mirrors the "connected" extra of the last USB state broadcast; updateStateView requires it,
     * along with the idle state, to enable controls outside dry run.
     */
    private boolean mUsbConnected;
    /**
     * Set when a permission request is sent and cleared when the answer arrives, so repeated state
     * broadcasts do not open several permission prompts.
     */
    private boolean mPermissionRequestPending;
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;

    private static final String ACTION_USB_PERMISSION = "com.alvedor.android.USB_PERMISSION";
    /**
     * Action string of the platform's USB state broadcast, whose "connected" extra is read below.
     */
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    private ConfigurationCallbackHandler mConfigurationCallbackHandler = new ConfigurationCallbackHandler(this);

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "broadcast received " + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Inside the anonymous receiver, this is the same object as mUsbReceiver, so this
                // block and the request block below lock the same monitor.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        // Granted access follows the same steps as an accessory that already had
                        // permission: hand it to the handle, initialize, then start the keep-alive
                        // thread.
                        RufusRegistry.getInstance().getRufusHandle().setUsbAccessory(mAccessory);

                        mUSBStateLogger.logValues("rufus:core SWITCHED_OFF IDLE initialize");
                        RufusRegistry.getInstance().getRufusHandle().initialize();
                        system.startCommunicationKeepAliveThread();

                        Toast.makeText(getContext(), "USB permission granted!", Toast.LENGTH_SHORT).show();
                        mUSBStateLogger.logValues("usb null null usb_permission_granted");
                    } else {
                        // A refusal is only logged; a later connected broadcast will ask again
                        // because the pending flag is cleared below.
                        Log.d(TAG, "permission denied for accessory " + mAccessory);

                        mUSBStateLogger.logValues("usb null null usb_permission_denied");
                    }
                    mUSBStateLogger.flush();
                    // Cleared after both a grant and a denial, so a new request is possible on the
                    // next connection.
                    mPermissionRequestPending = false;
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                mUSBStateLogger.logValues("usb:accessory DETACHED null usb_accessory_detached");
                mUSBStateLogger.flush();

                if (userPreferences != null && userPreferences.isDebugOutputEnabled()) {
                    Toast.makeText(getContext(), "USB accessory detached!", Toast.LENGTH_SHORT).show();
                }

                // When closing the accessory fails, the receiver is unregistered and the process
                // exits; on success only the stored accessory is cleared.
                if (!RufusRegistry.getInstance().getRufusHandle().closeAccessory()) {
                    getContext().unregisterReceiver(mUsbReceiver);
                    System.exit(0);
                }
                mAccessory = null;

            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                // Attachment only notifies and logs; setting up the connection happens in the USB
                // state branch.
                Toast.makeText(getContext(), "USB accessory attached!", Toast.LENGTH_SHORT).show();
                mUSBStateLogger.logValues("usb:accessory ATTACHED null usb_accessory_attached");
                mUSBStateLogger.flush();

            } else if (ACTION_USB_STATE.equals(action)) {
                // A missing extra counts as disconnected.
                mUsbConnected = intent.getBooleanExtra("connected", false);
                if (mUsbConnected) {
                    mUSBStateLogger.logValues("usb CONNECTED null null");
                } else {
                    mUSBStateLogger.logValues("usb DISCONNECTED null null");
                }
                mUSBStateLogger.flush();

                if (userPreferences != null && userPreferences.isDebugOutputEnabled()) {
                    Toast.makeText(getContext(), "Usb connected: " + mUsbConnected, Toast.LENGTH_SHORT).show();
                }

                if (mUsbConnected) {
                    // Keeps a previously found accessory; otherwise takes the first one listed, or
                    // null when the list is null.
                    if (mAccessory == null) {
                        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
                        mAccessory = (accessories == null ? null : accessories[0]);
                    }
                    if (mAccessory != null) {
                        Log.d(TAG, "hasPermission " + mUsbManager.hasPermission(mAccessory));
                        // With permission already held, the device is initialized at once; the
                        // steps match the grant branch above.
                        if (mUsbManager.hasPermission(mAccessory)) {

                            RufusRegistry.getInstance().getRufusHandle().setUsbAccessory(mAccessory);
                            mUSBStateLogger.logValues("usb:accessory ATTACHED null usb_accessory_connected");
                            mUSBStateLogger.logValues("rufus:core SWITCHED_OFF IDLE initialize");
                            mUSBStateLogger.flush();
                            RufusRegistry.getInstance().getRufusHandle().initialize();
                            system.startCommunicationKeepAliveThread();
                        } else {
                            // Only one request can be pending. The broadcast that answers it goes
                            // to ACTION_USB_PERMISSION and clears the flag.
                            synchronized (mUsbReceiver) {
                                if (!mPermissionRequestPending) {

                                    mUsbManager.requestPermission(mAccessory, mPermissionIntent);
                                    mPermissionRequestPending = true;
                                }
                            }
                        }
                    } else {
                        // Connected USB with no accessory available stops the keep-alive thread,
                        // since there is no device to talk to.
                        Log.w(TAG, "USBAccessory is null");
                        mUSBStateLogger.logValues("usb:accessory null null usb_accessory_is_null");

                        // Stop keep alive thread
                        system.stopCommunicationKeepAliveThread();
                    }
                } else {
                    // On disconnect the accessory is closed and keep-alive stopped; updateView
                    // then disables the controls because mUsbConnected is now false.
                    RufusRegistry.getInstance().getRufusHandle().closeAccessory();
                    system.stopCommunicationKeepAliveThread();
                    updateView();
                }
            }
        }
    };

    /**
     * Static and shared by all instances. onActivityCreated and resetUSBStateLogger replace it,
     * and it is null until the first replacement, which getUsbAndRufusStateLogger callers check.
     */
    private static Logger mUSBStateLogger;

    /**
     * Receives parameter key and value pairs from the handle, copies the recognised ones into the
     * system object and saves them.
     */
    private static class ConfigurationCallbackHandler extends Handler {
        private final WeakReference<RunFragment> mRunFragment;

        ConfigurationCallbackHandler(RunFragment runFragment) {
            mRunFragment = new WeakReference<>(runFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            RunFragment runFragment = mRunFragment.get();
            if (runFragment != null) {
                Log.d(TAG, "Received new dynamic reconfigure update: ");
                Bundle msgBundle = msg.getData();
                String parameterKey = msgBundle.getString("rufusParameterKey");
                String parameterValue = msgBundle.getString("rufusParameterValue");
                // The type is only logged; the values are stored as strings or parsed as floats
                // below.
                String parameterType = msgBundle.getString("rufusParameterType");

                // Both key and value must be present; a message lacking either is logged and
                // ignored.
                if (parameterKey == null) {
                    Log.e(TAG, "Unable to process config update: key is null");
                } else if (parameterValue == null) {
                    Log.e(TAG, "Unable to process config update: value is null");
                } else {
                    Log.d(TAG, "\t\t[ " + parameterKey + ", " + parameterValue + ", " + parameterType + " ]");

                    boolean shouldSaveSystem = false;

                    // The comparison uses the stored version before it is overwritten. For
                    // example, stored 1.2.0 and reported 1.3.0 start an update check, while an
                    // equal string starts none; the new value is stored in both cases.
                    if (parameterKey.equals("daemon.version.current")) {
                        // check for firmware update
                        String currentVersionStr = runFragment.system.getCoreVersion();
                        if (!parameterValue.equals(currentVersionStr)) {
                            runFragment.checkForFirmwareUpdates(parameterValue);
                        }
                        runFragment.system.setCoreVersion(parameterValue);

                        shouldSaveSystem = true;
                    }

                    if (parameterKey.equals("daemon.version.commit")) {
                        runFragment.system.setCoreCommitVersion(parameterValue);
                        shouldSaveSystem = true;
                    }

                    if (parameterKey.equals("config.motorcontroller.version")) {
                        runFragment.system.setControllerVersion(parameterValue);
                        shouldSaveSystem = true;
                    }

                    if (parameterKey.equals("rufus.serialNumber")) {
                        runFragment.system.setSerialNumber(parameterValue);
                        shouldSaveSystem = true;
                    }

                    // A value such as 12.5 is stored as 12.5f; an unparsable value is logged and
                    // does not mark the system for saving.
                    if (parameterKey.equals("rufus.milage.operatingTimeInH")) {
                        try {
                            runFragment.system.setOperatingTimeInH(Float.parseFloat(parameterValue));
                            shouldSaveSystem = true;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Failed to parse operatingTimeInH as float: " + e);
                        }
                    }

                    if (parameterKey.equals("rufus.milage.traveledKm")) {
                        try {
                            runFragment.system.setTraveledDistanceInKm(Float.parseFloat(parameterValue));
                            shouldSaveSystem = true;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Failed to parse traveledDistanceInKm as float: " + e);
                        }
                    }

                    // Saving needs both a change reported by the system and one of the six
                    // recognised keys; other keys never set shouldSaveSystem.
                    if (runFragment.system.hasChanged()) {
                        Log.d(TAG, "System setting changed, notifying observers");
                        runFragment.system.notifyObservers();

                        if (shouldSaveSystem) {
                            SystemDao systemDao = new SystemDao(runFragment.getContext());
                            try {
                                // A failed save is only logged, so the in-memory values stay
                                // updated even when they were not saved.
                                systemDao.save(runFragment.system);
                            } catch (DaoException e) {
                                Log.e(TAG, "Failed to save System: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateGui(final TextView targetTextView, final String text) {
        // runOnUiThread calls the Thread object's run on the UI thread, which calls the inner
        // Runnable; the Thread itself is never started. Bio-sensor callbacks can therefore update
        // views from any thread.
        getActivity().runOnUiThread(new Thread(new Runnable() {
            public void run() {
                // Concatenating with an empty string shows a null text as "null" instead of
                // failing.
                targetTextView.setText("" + text);
            }
        }));
    }

    @Override
    public void onBioSensorRSSIData(int rssi) {
        // The value is written even while the RSSI views are hidden, so the latest reading is
        // already there when debug output is switched on.
        updateGui(bioSensorRSSIDebugValue, String.valueOf(rssi));
        Log.d(TAG, "onBioSensorRSSIData");
    }

    @Override
    public void onBioSensorHeartRateData(int heartRate) {
        updateGui(heartRateValueDebugText, String.valueOf(heartRate));
        Log.d(TAG, "onBioSensorHeartRateData");
    }

    @Override
    public void onBioSensorBatteryData(int batteryLevel) {
        updateGui(bioSensorBatteryDebugValue, String.valueOf(batteryLevel));
        Log.d(TAG, "onBioSensorBatteryData");
    }

    public static Logger getUsbAndRufusStateLogger() {
        // Returns null until onActivityCreated has opened the logger for the first time.
        return mUSBStateLogger;
    }

    public static void onUserLoginFinished() {
        // Copy the state log into the active user's log folder
        if (mUSBStateLogger != null) {
            // Copies into the folder of whichever user is active at call time, so it must run
            // after that user is set.
            mUSBStateLogger.copyToFolder(com.alvedor.rufus.environment.System.SystemPaths.getUserApplicationLogsPath(RufusRegistry.getInstance().getSystem().getActiveUser()));
        }
    }

    private AlertDialog mUpdaterDialog;
    private ProgressDialog mUpdateProgress;
    /**
     * Non-null only while a download runs; its observer's done() clears it, which the progress
     * dialog's Cancel button relies on.
     */
    private DownloadTask mDownloadTask;
    /**
     * Non-null only while a send runs; ModuleStatusHandler uses it to pass file-transfer ACKs and
     * to cancel the send on error.
     */
    private SendFileTask mSendFileTask;
    private FirmwareUpdater firmwareUpdater;
    private Logger moduleStatusLogger;
    private ModuleStatusHandler moduleStatusHandler = new ModuleStatusHandler(this);

    private void showError(String text) {
        // Errors reach the user as a long toast and are also logged.
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
        Log.e(TAG, text);
    }

    private void checkForFirmwareUpdates(String coreVersion) {
        // Skips the check for an empty version, while an offer is already on screen, or when the
        // fragment is detached, since the result handling needs getString and a window.
        if (coreVersion != null && !coreVersion.isEmpty()) {
            if (mUpdaterDialog.isShowing()) {
                Log.d(TAG, "Not checking for updates: updater dialog is visible");
            } else if (!isAdded()) {
                Log.w(TAG, "Not executing firmware query: fragment is not attached to Activity");
            } else {
                final String currentVersion = coreVersion;
                // The query runs on AsyncTask's thread pool, while download and send use execute
                // and thus the default serial executor.
                final FirmwareQueryTask firmwareQueryTask = new FirmwareQueryTask(firmwareUpdater.getPowerManager());
                firmwareQueryTask.attach(new IProgressObserver() {
                    public void updateProgress() {
                    }

                    public void updateResult() {
                        // Attachment is checked again because the result arrives later, when the
                        // fragment may already be gone.
                        if (!isAdded()) {
                            Log.w(TAG, "Not processing firmware query results: fragment not attached to activity");
                            firmwareQueryTask.detach(this);
                            return;
                        }

                        ArrayList<RemoteFirmwareUpdate> remoteFirmwareUpdates = firmwareQueryTask.getRemoteFirmwareUpdates();
                        if (!remoteFirmwareUpdates.isEmpty()) {
                            // Collections.max uses the natural ordering of RemoteFirmwareUpdate.
                            // For example, remote updates 1.2 and 1.4 with 1.3 installed offer
                            // 1.4, while 1.4 installed offers nothing.
                            final RemoteFirmwareUpdate latestRemoteFirmwareUpdate = Collections.max(remoteFirmwareUpdates);
                            Version latestRemoteVersion = latestRemoteFirmwareUpdate.getVersion();
                            if (latestRemoteVersion.compareTo(new Version(currentVersion)) > 0) {
                                // Remote version is later than installed version
                                mUpdaterDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                        getString(R.string.dialogFirmwareUpdaterYesButtonText),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A cached update is sent straight away; otherwise
                                                // it is downloaded first and sent from the download
                                                // observer.
                                                if (firmwareUpdater.isCached(latestRemoteFirmwareUpdate)) {
                                                    LocalFirmwareUpdate localFirmwareUpdate = firmwareUpdater.getCachedUpdate(latestRemoteFirmwareUpdate);
                                                    sendUpdate(localFirmwareUpdate);
                                                } else {
                                                    downloadUpdate(latestRemoteFirmwareUpdate);
                                                }
                                            }
                                        });

                                // The message names the offered version between two fixed strings.
                                mUpdaterDialog.setMessage(getString(R.string.dialogFirmaewUpdaterInitialContent) + " " + latestRemoteVersion.toString() + ". " + getString(R.string.dialogFirmaewUpdaterFollowUpContent));

                                // show AlertDialog
                                mUpdaterDialog.show();
                            }
                        }

                        // The observer detaches after each result, so one query leads to at most
                        // one offer.
                        firmwareQueryTask.detach(this);
                    }

                    @Override
                    public void updateCancelled() {
                        firmwareQueryTask.detach(this);
                    }
                });

                // fetch update requests
                FirmwareQueryRequest firmwareQueryRequest = firmwareUpdater.getQueryUpdatesRequest();

                // start AsyncTask
                firmwareQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        firmwareQueryRequest);

            }
        } else {
            Log.d(TAG, "Not checking for updates: coreVersion is empty");
        }

    }

    private void downloadUpdate(RemoteFirmwareUpdate update) {
        // Show progress dialog
        mUpdateProgress.setProgress(0);
        // The progress dialog opens before the task starts so that progress updates have a visible
        // target.
        mUpdateProgress.setTitle(getString(R.string.dialogFirmwareUpdaterDownloadingText));
        mUpdateProgress.show();

        // Create DownloadTask
        mDownloadTask = new DownloadTask(firmwareUpdater.getPowerManager());
        mDownloadTask.attach(new IProgressObserver() {
            public void updateProgress() {
                // Progress is copied from the task on each update, in the range the dialog
                // accepts.
                mUpdateProgress.setProgress(mDownloadTask.getProgress());
            }

            public void updateResult() {
                String result = mDownloadTask.getResult();
                // A null result means success; any other string is an error text shown to the
                // user.
                if (result == null) {
                    // Download successful, send update if RUFUS is idle (1003)
                    if (RufusRegistry.getInstance().getRufusHandle().getCurrentState() == 1003) {
                        // Reached only in idle state; the dialog stays open because sendUpdate
                        // reuses it.
                        LocalFirmwareUpdate localFirmwareUpdate = firmwareUpdater.getCachedUpdate(update);
                        sendUpdate(localFirmwareUpdate);
                    } else {
                        // The update stays cached after this error, so a later accepted offer
                        // sends it without downloading again.
                        showError("Failed to send update: RUFUS is not idle");
                        mUpdateProgress.dismiss();
                    }
                } else {
                    // Show Toast message
                    showError("Failed to download update: " + result);

                    // Dismiss progress dialog
                    mUpdateProgress.dismiss();
                }

                done();
            }

            public void updateCancelled() {
                showError("Download cancelled");

                done();
            }

            // Detaching and clearing the field ends this download; a later Cancel click then finds
            // no task to cancel.
            private void done() {
                mDownloadTask.detach(this);
                mDownloadTask = null;
            }
        });

        // Get DownloadRequest from FirmwareUpdater
        DownloadRequest[] downloadRequests = firmwareUpdater.getDownloadUpdateRequests(update);

        // Start DownloadTask
        mDownloadTask.execute(downloadRequests);
    }

    private void sendUpdate(LocalFirmwareUpdate update) {
        // Show progress dialog
        mUpdateProgress.setProgress(0);
        mUpdateProgress.setTitle(getString(R.string.sendingFirmware));
        mUpdateProgress.show();

        // Create SendFileTask
        mSendFileTask = new SendFileTask(firmwareUpdater.getPowerManager());
        // Abort on error makes the task stop at the first failed file instead of continuing.
        mSendFileTask.setAbortOnError(true);
        mSendFileTask.attach(new IProgressObserver() {
            public void updateProgress() {
                mUpdateProgress.setProgress(mSendFileTask.getProgress());
            }

            public void updateResult() {
                String result = mSendFileTask.getResult();
                // Success only moves to the applying stage; the dialog stays open until
                // ModuleStatusHandler reports the result of the update.
                if (result == null) {
                    // Sending successful
                    mUpdateProgress.setTitle(getString(R.string.dialogFirmwareUpdaterApplyingUpdateText));
                } else {
                    // Show Toast message
                    showError("Failed to send update: " + result);

                    // Dismiss progress dialog
                    mUpdateProgress.dismiss();
                }

                done();
            }

            public void updateCancelled() {
                showError("Sending update cancelled");

                done();
            }

            // Clears the field, so late ACKs for this task are logged as having no active task.
            private void done() {
                mSendFileTask.detach(this);
                mSendFileTask = null;
            }
        });

        // Prepare requests
        SendFileRequest[] sendFileRequests = firmwareUpdater.getSendUpdateFilesRequests(update, false);

        // Start SendFileTask
        mSendFileTask.execute(sendFileRequests);
    }

    /**
     * Receives module and status codes from the handle: file-transfer ACKs and errors for the send
     * task, and firmware update results.
     */
    private static class ModuleStatusHandler extends Handler {
        private final WeakReference<RunFragment> mRunFragment;

        public ModuleStatusHandler(RunFragment runFragment) {
            this.mRunFragment = new WeakReference<>(runFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RunFragment runFragment = mRunFragment.get();
            if (runFragment != null) {
                Bundle data = msg.getData();
                // Missing keys read as 0 through Bundle.getInt's default.
                Integer moduleCode = data.getInt("currentModuleCode");
                Integer statusCode = data.getInt("currentStatusCode");

                // Packs both codes into one number for the log; module 8 with status 1 becomes
                // 801, and module 10 with status 3 becomes 1003.
                final int combinedCode = moduleCode*100 + statusCode;

                // The logger is null after onDestroy, so late messages are handled but not logged.
                if(runFragment.moduleStatusLogger != null) {
                    String logString = moduleCode + " " + statusCode + " " + combinedCode;
                    runFragment.moduleStatusLogger.logValues(logString);
                }

                switch(moduleCode) {
                    // File transfer module
                    case 8:
                        switch(statusCode) {
                            // Status 1 acknowledges a transferred file so the send task can go on.
                            case 1:
                                // Send ACK to SendFileTask
                                if(runFragment.mSendFileTask != null) {
                                    runFragment.mSendFileTask.setACK(true);
                                } else {
                                    Log.e(TAG, "SendFileTask not active: unable to set ACK");
                                }
                                break;
                            case 2:
                            // Statuses 2 to 6 all count as transfer errors and are handled the
                            // same way.
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                // Show Toast message mentioning error
                                runFragment.showError(runFragment.getResources().getString(R.string.fileTransferSendError));
                                // Cancel SendFileTask: cancel() does not run the dialog's Cancel button
                                runFragment.mUpdateProgress.cancel();
                                // Cancelling only if the task still exists avoids touching a send
                                // that has already finished.
                                if (runFragment.mSendFileTask != null) {
                                    runFragment.mSendFileTask.cancel(true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Firmware update module
                    case 10:
                        switch(statusCode) {
                            // Status 2 reports a failed update; the progress dialog closes and the
                            // error is shown.
                            case 2:
                                // Show Toast message indicating that the update failed
                                runFragment.showError(runFragment.getResources().getString(R.string.updateError));
                                // Cancel SendFileTask
                                runFragment.mUpdateProgress.cancel();
                                break;
                            // Status 3 reports success. The dialog stays open at full progress and
                            // asks the user to reboot the device.
                            case 3:
                                // Update was successful and device should be rebooted
                                runFragment.mUpdateProgress.setTitle(runFragment.getResources().getString(R.string.pleaseReboot));
                                runFragment.mUpdateProgress.setProgress(100);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
