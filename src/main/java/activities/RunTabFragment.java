/*
 * Drives the home screen of the run tab: it turns device state, error, parameter and
 * firmware-status messages into button states and dialogs, and starts the training, settings and
 * update screens. Four Handler subclasses are attached to the shared device session in onResume
 * and detached in onPause. Each keeps only a weak reference back to the fragment. A USB broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, attaches the accessory, asks for
 * permission and starts or stops the connection. A firmware update runs as a query task, then a
 * download task, then a send task, and all three share one progress dialog. A static state log
 * records GUI, USB and core events as "module state target_state event" lines.
 */
package activities;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.DeveloperSettingsActivity;
import com.alvedor.rufus.gui.screen.FileSelectionActivity;
import com.alvedor.rufus.gui.screen.FirmwareUpdateActivity;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import app.rufus.control.RufusDevice;
import app.rufus.control.StatusCodes;
import app.download.FileLogger;
import app.download.DownloadRequest;
import app.download.DownloadTask;
import app.download.FileSendTask;
import app.download.FileTransferRequest;
import app.download.ServerClock;
import app.download.TaskListener;
import firmware.FirmwareImage;
import firmware.FirmwareManager;
import firmware.FirmwareQuery;
import firmware.FirmwareQueryTask;
import firmware.FirmwareRelease;
import firmware.FirmwareVersion;
import app.io.PreferencesException;
import app.io.Saver;
import app.prefs.SettingsStore;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * This UI class implements the fragment of the run tab. Its handlers receive {@link Message}s
 * from RUFUS and update the view accordingly.
 */
public class RunTabFragment extends Fragment implements View.OnClickListener, BioSensorService.BioSensorListener {

	/**
	 * Tag passed to every FileLogger call in this class and its nested handlers.
	 */
	private final static String TAG = RunTabFragment.class.getSimpleName();

	/**
	 * Session taken from the registry in onCreate. registerHandlers and unregisterHandlers attach
	 * and detach this fragment's handlers on it, and releaseSafetyRope resumes it after a safety
	 * stop.
	 */
	RufusDevice rufusClient;
	/**
	 * Last state code handled by StateHandler. onCreate sets it to -1 so the first state message
	 * always counts as a change, and updateStateView treats 1003 as initialized.
	 */
	private int lastState;
	/**
	 * Cleared by the first error 100, so only that first error disables the program button.
	 */
	private boolean pulseEnabled = true;
	/**
	 * Static, so it is shared by every instance and reachable through getStateLog, restartStateLog
	 * and logCurrentState. createStateLog replaces it in each onActivityCreated, and onDestroy
	 * closes it.
	 */
	private static app.logging.FileLogger stateLog;

	private View rootView;
	private ViewFlipper flipper;
	private Button manualSpeedButton, manualPulseButton, manualControlButton, 
					programControlButton, firmwareButton;
	private Button hrConnectButton;
	private Button autopilotButton;
	private ImageButton devSettingsButton;
	private TextView mainInfo, errorValue, stateValue, heartRateLabel, heartRateValue, batteryLabel, batteryValue, rssiLabel, rssiValue;
	private LinearLayout manualControlLayout;
	private AlertDialog safetyRopeDialog, modeDialog;

	private BioSensorService.ServiceBinder bioSensorConnection;

	/**
	 * Accessory cached by the USB_STATE branch of usbReceiver. It is used again when permission is
	 * granted and cleared on detach.
	 */
	private UsbAccessory accessory = null;
	private UsbManager usbManager;
	private PendingIntent permissionIntent;
	/**
	 * Set when a USB permission request is sent and cleared when the permission answer arrives.
	 * Both happen under the receiver's lock, so at most one request is pending.
	 */
	private boolean permissionRequested;
	/**
	 * Taken from the "connected" extra of the USB_STATE broadcast. updateStateView needs it
	 * together with the initialized state before it enables the controls.
	 */
	private boolean usbConnected;
	
	/**
	 * Built once in onCreateView. checkForUpdates replaces its positive button and message for
	 * each newer release it finds.
	 */
	private AlertDialog updaterDialog;
	/**
	 * Shared by downloadFirmware and startFirmwareUpdate, and updated by UpdateHandler. Its Cancel
	 * button runs cancelTasks.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Module status log written by UpdateHandler. onDestroy nulls it so that later status messages
	 * skip the write.
	 */
	private app.logging.FileLogger firmwareLog;
	
	private DeviceConnection system;
	private UserProfile settingsProvider;
	private SettingsModel userPreferences;
	
	/**
	 * Source of the query, download requests, transfer requests and cached images used by the
	 * update flow.
	 */
	private FirmwareManager firmwareManager;
	/**
	 * Non-null only while a download runs. Its listener nulls it when the task finishes or is
	 * cancelled, and cancelTasks checks it.
	 */
	private DownloadTask downloadTask;
	/**
	 * Non-null only while a send runs. UpdateHandler passes ACKs to it, and its listener nulls it
	 * when it ends.
	 */
	private FileSendTask sendTask;

	/**
	 * Created with the fragment, so the same handler objects are attached on every resume and can
	 * be matched by identity in unregisterHandlers.
	 */
	private final ErrorHandler errorHandler = new ErrorHandler(this);
	private final StateHandler stateHandler = new StateHandler(this);
	private final ConfigHandler configHandler = new ConfigHandler(this);
	private final UpdateHandler updateHandler = new UpdateHandler(this);

	/**
	 * Action of the broadcast behind permissionIntent. The filter in onCreate includes it so that
	 * usbReceiver receives the permission answer.
	 */
	private static final String ACTION_USB_PERMISSION = "com.alvedor.android.USB_PERMISSION";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Sets up USB access and logs here rather than in onCreate, because createStateLog and the
		// firmware log need the user's application directory from the registry.
		super.onActivityCreated(savedInstanceState);

		UsbManager deviceManager = (UsbManager) requireActivity().getSystemService(Context.USB_SERVICE);
		usbManager = deviceManager;
		// When UsbManager.requestPermission uses this intent, the answer comes back as an
		// ACTION_USB_PERMISSION broadcast carrying EXTRA_PERMISSION_GRANTED.
		permissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
		// Each call starts a new state log file, because the file name contains the current server
		// time.
		createStateLog();
		firmwareManager = new FirmwareManager(requireContext(), "master");
		firmwareLog = new app.logging.FileLogger("fw_update_module_status_log.txt");
		firmwareLog.openLogFile(DeviceConnection.StoragePaths.applicationDir(RufusRegistry.getInstance().getConnection().getUser()), true);
		// Records entering the run tab; the row reads as module gui, state RUN_TAB, with no target
		// and no event.
		if(RunTabFragment.getStateLog() != null) {
			RunTabFragment.getStateLog().writeTimestampedLine("gui RUN_TAB null null");
			RunTabFragment.getStateLog().flush();
		}
	}

	/**
	 * Button on_click handler.
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view id. Most branches first write a gui RUN_TAB line to the
		// state log and flush it, so the event is on disk before any new activity starts.
		final int id = v.getId();
		if (id == R.id.manualSpeedSelectionButton) {
			stateLog.writeTimestampedLine("gui RUN_TAB TRAINING_ACTIVITY manual_speed_selection_button_clicked");
			stateLog.flush();
			// Speed mode skips the sensor dialog when the user set no pulse constraint or a heart
			// rate sensor is already connected. Otherwise the dialog offers to configure the
			// sensor first. Request code 102 marks speed mode.
			if (!userPreferences.getPulseConstraint().isPresent() || (bioSensorConnection != null && bioSensorConnection.isConnected())) {
				requestLocationPermission(DeviceConnection.ControlMode.SPEED_MODE, false, 102);
			} else {
				showModeDialog(getContext(), getString(R.string.velocityControlTextDialog), DeviceConnection.ControlMode.SPEED_MODE, false);
			}
		} else if (id == R.id.manualPulseSelectionButton) {
			stateLog.writeTimestampedLine("gui RUN_TAB TRAINING_ACTIVITY manual_pulse_selection_button_clicked");
			stateLog.flush();
			// Pulse mode needs a connected sensor before it goes to the permission step with
			// request code 103; without one, the configure dialog is shown instead.
			if (bioSensorConnection != null && bioSensorConnection.isConnected()) {
				// We already have a HR BioSensor
				requestLocationPermission(DeviceConnection.ControlMode.PULSE_MODE, false, 103);
			} else {
				showModeDialog(getContext(), getString(R.string.pulseControlTextDialog), DeviceConnection.ControlMode.PULSE_MODE, false);
			}
		} else if (id == R.id.manualControlSelectionButton) {
			FileLogger.debug(TAG, "Starting manualControlSelectionButton");
			stateLog.writeTimestampedLine("gui RUN_TAB TRAINING_ACTIVITY manual_control_selection_button_clicked");
			stateLog.flush();
			// Only reveals the manual control layout; no activity is started and nothing is sent
			// to the device.
			manualControlLayout.setVisibility(View.VISIBLE);
		} else if (id == R.id.programControlSelectionButton) {
			FileLogger.debug(TAG, "Starting programControlSelectionButton");
			stateLog.writeTimestampedLine("gui RUN_TAB TRAINING_ACTIVITY program_control_selection_button_clicked");
			stateLog.flush();
			if(userPreferences.isDeveloperSettingsEnabled()) {
				final Intent newIntent = new Intent(getContext(), FileSelectionActivity.class);
				startActivity(newIntent);
			} else {
				// When isDeveloperSettingsEnabled is false, the tab at index 2 is selected instead of opening
				// FileSelectionActivity. requireNonNull throws if the bar has fewer tabs.
				TabLayout tabs = ((MainActivity) requireContext())
						.findViewById(R.id.tabsBar);
				TabLayout.Tab programTab = tabs.getTabAt(2);
				Objects.requireNonNull(programTab).select();
			}
		} else if (id == R.id.devSettingsButton) {
			FileLogger.debug(TAG, "Starting devSettingsButton");
			stateLog.writeTimestampedLine("gui RUN_TAB DEVELOPER_SETTINGS developer_settings_button_clicked");
			stateLog.flush();
			final Intent newIntent = new Intent(getContext(), DeveloperSettingsActivity.class);
			startActivity(newIntent);
		} else if (id == R.id.firmwareButton) {
			FileLogger.debug(TAG, "Starting firmwareButton");
			stateLog.writeTimestampedLine("gui RUN_TAB FIRMWARE_UPDATER firmware_button_clicked");
			stateLog.flush();
			final Intent newIntent = new Intent(getContext(), FirmwareUpdateActivity.class);
			startActivity(newIntent);
		} else if (id == R.id.hrConnectButton) {
			stateLog.writeTimestampedLine("gui RUN_TAB null hr_connect_clicked");
			stateLog.flush();
			// Reads the binder from MainActivity on every click instead of trusting the field,
			// because the sensor service may have been bound or replaced since the last resume.
			final MainActivity activity = (MainActivity) requireActivity();
			bioSensorConnection = activity.getBioSensorBinder();
			if (bioSensorConnection != null && bioSensorConnection.isConnected()) {
				// We have a HR BioSensor
				if (bioSensorConnection != null && bioSensorConnection.isConnected()) {
					// Disconnects the sensor, tells MainActivity, and then switches the button
					// back to its connect text and style.
					bioSensorConnection.disconnect();
					((MainActivity) requireActivity())
							.onBioSensorDisconnect(false);
					hrConnectButton.setText(R.string.connectHRTextButton);
					hrConnectButton.setBackgroundResource(R.drawable.btn_states_run_tab_disconnect);
				}
			} else {
				// startBioSensor reports the button the user chose. Only BUTTON_POSITIVE reads the
				// binder again and registers this fragment for heart rate, RSSI and battery
				// callbacks.
				activity.startBioSensor((which) -> {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						bioSensorConnection = activity.getBioSensorBinder();
						if (bioSensorConnection != null) {
							bioSensorConnection.registerListener(this);
							hrConnectButton.setText(R.string.disconnectHRTextButton);
							hrConnectButton.setBackgroundResource(R.drawable.btn_states_run_tab);
						}
					}
				});
			}
			// Runs at once in both branches. In the connect branch the button text is changed
			// later by the callback, while updateHrButton here only changes the background of an
			// already connected sensor.
			updateView();
		} else if (id == R.id.autopilotEngangeButton) {
			// Toggles the engaged flag on the telemetry, and updateView then switches the
			// autopilot button between its engage and disengage look.
			system.getTelemetry().setEngaged(!system.getTelemetry().isEngaged());
			updateView();
			// When the autopilot has just been engaged but is not active, the tab at index 3 is
			// selected. requireNonNull throws if the bar has fewer than four tabs.
			if(system.getTelemetry().isEngaged() && !system.getTelemetry().isActive()) {
				TabLayout tabs = ((MainActivity) requireContext())
						.findViewById(R.id.tabsBar);
				TabLayout.Tab programTab = tabs.getTabAt(3);
				Objects.requireNonNull(programTab).select();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These registry objects are read before any view exists, because the receiver registered
		// below already uses system and userPreferences.
		system = RufusRegistry.getInstance().getConnection();
		settingsProvider = system.getUser();
		userPreferences = settingsProvider.getPreferences();
		rufusClient = RufusRegistry.getInstance().getSession();

		final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		// This action has no constant in UsbManager. The receiver reads its "connected" extra to
		// track the cable state.
		filter.addAction("android.hardware.usb.action.USB_STATE");
		// Registered on the activity and unregistered in onDestroy, so USB events are handled for
		// the whole life of the fragment, including while it is paused.
		requireActivity().registerReceiver(usbReceiver, filter);

		lastState = -1;
	}

	/**
	 * Initial creation of the View.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.mainscreen_tab_run, container, false);
		flipper = rootView.findViewById(R.id.flipper1);
		// Always starts on the home screen child of the flipper; updateStateView switches back to
		// it once the state reaches 1003.
		int mainChild = flipper.indexOfChild(rootView.findViewById(R.id.homeScreen));
		flipper.setDisplayedChild(mainChild);

		mainInfo = rootView.findViewById(R.id.mainInfo);
		mainInfo.setText(R.string.mainInitText);
		manualSpeedButton = rootView.findViewById(R.id.manualSpeedSelectionButton);
		manualPulseButton = rootView.findViewById(R.id.manualPulseSelectionButton);
		manualControlButton = rootView.findViewById(R.id.manualControlSelectionButton);
		programControlButton = rootView.findViewById(R.id.programControlSelectionButton);
		devSettingsButton = rootView.findViewById(R.id.devSettingsButton);
		hrConnectButton = rootView.findViewById(R.id.hrConnectButton);
		autopilotButton = rootView.findViewById(R.id.autopilotEngangeButton);
		errorValue = rootView.findViewById(R.id.mainMenuErrorValue);
		stateValue = rootView.findViewById(R.id.mainMenuStateValue);
		heartRateValue = rootView.findViewById(R.id.heartRateDebugValue);
		heartRateLabel = rootView.findViewById(R.id.heartRateDebugLabel);
		rssiLabel = rootView.findViewById(R.id.bioSensorRSSIDebugLabel);
		rssiValue = rootView.findViewById(R.id.bioSensorRSSIDebugValue);
		batteryLabel = rootView.findViewById(R.id.bioSensorBatteryDebugLabel);
		batteryValue = rootView.findViewById(R.id.bioSensorBatteryDebugValue);
		manualControlLayout = rootView.findViewById(R.id.manualControlSelectionLayout);
		firmwareButton = rootView.findViewById(R.id.firmwareButton);

		final TextView versionTextView = rootView.findViewById(R.id.versionInfo);
		// Shows the app's versionName. If the package lookup fails, the error is logged and the
		// layout's text stays.
		try {
			versionTextView.setText(requireActivity().getPackageManager().getPackageInfo(
					requireActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			FileLogger.error(TAG, "Error trying to read version name.", e);
		}

		manualSpeedButton.setOnClickListener(this);
		manualPulseButton.setOnClickListener(this);
		manualControlButton.setOnClickListener(this);
		programControlButton.setOnClickListener(this);
		hrConnectButton.setOnClickListener(this);
		autopilotButton.setOnClickListener(this);
		devSettingsButton.setOnClickListener(this);
		firmwareButton.setOnClickListener(this);
		// mainInfo starts empty. On resume, updateStateView sets its text through enableControls
		// or disableControls.
		mainInfo.setText("");

		// The negative button and the cancel listener only log the choice. The positive button
		// that starts an update is added later by checkForUpdates.
		updaterDialog = new AlertDialog.Builder(getActivity()).create();
		updaterDialog.setTitle(getString(R.string.dialogFirmwareUpdaterTitle));
		updaterDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", RunTabFragment::onUpdateIgnored);
		updaterDialog.setOnCancelListener(RunTabFragment::onUpdateDismissed);
		updaterDialog.setCancelable(true);

		// Not cancelable by back or outside touch, so the only way out while a task runs is its
		// Cancel button, which cancels the download and send tasks.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this::cancelTasks);

		return rootView;
	}

	/**
	 * Disables the most important buttons if driver is not connected
	 */
	private void disableControls() {
		FileLogger.debug(TAG, "Disabling controls view");
		devSettingsButton.setEnabled(false);
		manualControlButton.setEnabled(false);
		programControlButton.setEnabled(false);

		if (lastState != 1003 || !usbConnected) {
			mainInfo.setText(R.string.noConnectionInfoText);
		}
	}

	/**
	 * Called if the fragment is about to be destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the registration made in onCreate.
		requireContext().unregisterReceiver(usbReceiver);
		if (stateLog != null) {
			// The static log is closed but left in the field; the next onActivityCreated replaces
			// it with a new file.
			stateLog.closeWriter();
		}
		if (firmwareLog != null) {
			firmwareLog.closeWriter();
			// Nulled so that UpdateHandler, which may still get messages, skips writing to the
			// closed log.
			firmwareLog = null;
		}
	}

	/**
	 * Enables the most important buttons if driver is connected
	 */
	private void enableControls() {
		FileLogger.debug(TAG, "Enabling controls view");
		// Does not touch the speed and pulse buttons; they sit in manualControlLayout, which the
		// manual control button reveals.
		manualControlButton.setEnabled(true);
		programControlButton.setEnabled(true);
		// devSettingsButton is enabled only when isDeveloperSettingsEnabled is set. disableControls always
		// disables it.
		if(userPreferences.isDeveloperSettingsEnabled()) {
			devSettingsButton.setEnabled(true);
		}
		mainInfo.setText(R.string.mainInfoText);
	}

	/**
	 * Called if the this fragment becomes invisible.
	 */
	@Override
	public void onPause() {
		// Handlers are detached here so that device messages stop reaching the fragment while it
		// is not visible.
		super.onPause();

		if(RunTabFragment.getStateLog() != null) {
			RunTabFragment.getStateLog().writeTimestampedLine("gui RUN_TAB null on_pause");
		}
		unregisterHandlers();
		FileLogger.flush();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	
	/**
	 * Called if the this fragment becomes visible.
	 */
	@Override
	public void onResume() {
		// The order matters: handlers are attached first, then the view is drawn from the cached
		// lastState, then sendCurrentState queues the session's real state to stateHandler, which
		// redraws on a change.
		super.onResume();

		if(RunTabFragment.getStateLog() != null) {
			RunTabFragment.getStateLog().writeTimestampedLine("gui RUN_TAB null on_resume");
		}
		registerHandlers();
		updateView();
		sendCurrentState();
	}

	/**
	 * Dumps a message about the received data for a BioSensor data callback
	 *
	 * @param heartRate The current heart rate in bpm
	 */
	@Override
	public void onHeartRate(int heartRate) {
		// Sensor callbacks may arrive on a non-UI thread, so the text is set through postText.
		postText(this.heartRateValue, String.valueOf(heartRate));
		FileLogger.debug(TAG, "onBioSensorHeartRateData");
	}

	/**
	 * Dumps a message about the received data for a BioSensor data callback
	 *
	 * @param rssi The current RF signal strength received by the BioSensor
	 */
	@Override
	public void onRssi(int rssi) {
		postText(this.rssiValue, String.valueOf(rssi));
		FileLogger.debug(TAG, "onBioSensorRSSIData");
	}

	/**
	 * Dumps a fine message about the received data for a BioSensor data callback
	 *
	 * @param batteryLevel The current BioSensor battery level in %
	 */
	@Override
	public void onBatteryLevel(int batteryLevel) {
		postText(this.batteryValue, String.valueOf(batteryLevel));
		FileLogger.debug(TAG, "onBioSensorBatteryData");
	}

	/**
	 * The three extras are the hints read by TrainingActivity. The location flag lets it know
	 * whether it may record the track.
	 */
	public void startTrainingActivity(DeviceConnection.ControlMode mode, boolean isTrainingPlanMode, boolean hasFineLocationPermission) {
		FileLogger.debug(TAG, "Starting manualSpeedSelectionButton");
		// Define and start an Intent for a new activity
		final Intent movementScreenIntent = new Intent(getContext(), TrainingActivity.class);
		// Values give the movement subactivity hints about the plan to start
		movementScreenIntent.putExtra("manualControlMode", mode);
		movementScreenIntent.putExtra("isTrainingProgramMode", isTrainingPlanMode);
		movementScreenIntent.putExtra("hasFineLocationPermission", hasFineLocationPermission);
		movementScreenIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(movementScreenIntent);
	}

	/**
	 * Starts the training directly if fine location is permitted, otherwise asks for the permission
	 * (showing a rationale first if needed).
	 */
	private void requestLocationPermission(DeviceConnection.ControlMode mode, boolean isProgramMode, int requestCode) {
		// Has three outcomes: with permission it starts training at once; without it, it shows a
		// rationale dialog or asks the system directly. In both asking branches no activity is
		// started here.
		if (ContextCompat.checkSelfPermission(requireContext(),
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setCancelable(true);
				builder.setTitle("GPS permission required!");
				builder.setMessage("RUFUS App requires fine location permission to record and draw the path. Without the permission the App does not show the traveled track.");
				builder.setPositiveButton(android.R.string.yes,
						(dialog, whichButton) -> onLocationRationale(requestCode, dialog, whichButton));
				builder.create().show();
			} else {
				ActivityCompat.requestPermissions(requireActivity(),
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
			}
		} else {
			startTrainingActivity(mode, isProgramMode, true);
		}
	}

	/**
	 * Creates the default state log
	 */
	private static void createStateLog() {
		// The file name contains the server time, so each call makes a new file. For example, the
		// line "gui RUN_TAB null on_pause" maps onto the header columns as module gui, state
		// RUN_TAB, target_state null and event on_pause.
		stateLog = new app.logging.FileLogger("usb_and_rufus_state_log_" + ServerClock.getCurrentTime() + ".txt");
		stateLog.openLogFile(DeviceConnection.StoragePaths.applicationDir(RufusRegistry.getInstance().getConnection().getUser()), true);
		stateLog.writeComment("timestamp module state target_state event");
	}

	/**
	 * Completely creates a new log replacing the existing log
	 */
	public static void restartStateLog() {

		// Needs an existing log, because it closes the old writer before it creates the new file.
		stateLog.closeWriter();
		createStateLog();
	}

	/**
	 * @return the default state log object for the application
	 */
	public static app.logging.FileLogger getStateLog() {

		return stateLog;
	}

	/**
	 * Exports the state log
	 */
	public static void logCurrentState() {

		// Does nothing before the first onActivityCreated; after that, it exports the current file
		// to the user's application directory.
		if (stateLog != null) {
			stateLog.exportLog(DeviceConnection.StoragePaths.applicationDir(RufusRegistry.getInstance().getConnection().getUser()));
		}
	}

	/**
	 * Registers this fragment's handlers to the {@link RufusDevice} for reacting to incoming messages.
	 */
	private void registerHandlers() {
		FileLogger.debug(TAG, "Registering handlers");
		if (rufusClient != null) {
			// Each setter replaces whatever handler the session had before, so while this fragment
			// is resumed its handlers receive all of these messages.
			rufusClient.setDynamicReconfiguration(configHandler);
			// Asks for every parameter, so configHandler receives the version, serial number and
			// mileage values that it stores.
			rufusClient.getParameter("*"); // catch all incoming messages
			rufusClient.setErrorHandler(errorHandler);
			rufusClient.setStateHandler(stateHandler);
			rufusClient.setModuleStatusHandler(updateHandler);
		}
		// getMainActivity returns null when the fragment is detached or hosted by another
		// activity; in that case no sensor listener is registered.
		final MainActivity activity = getMainActivity();
		if (activity != null) {
			bioSensorConnection = activity.getBioSensorBinder();
			if (bioSensorConnection != null) {
				bioSensorConnection.registerListener(this);
			}
		}
	}

	/**
	 * Requests driver state from RUFUS.
	 */
	private void sendCurrentState() {
		FileLogger.debug(TAG, "Sending current state");
		// Builds the state message locally from the session's current state and sends it straight
		// to stateHandler, so the resume path runs the same code as a state update from the
		// device. The bundle key must match the one StateHandler reads.
		final Message message = Message.obtain();
		final Bundle bundle = new Bundle();
		bundle.putInt("currentState", RufusRegistry.getInstance().getSession().getCurrentState());
		message.setData(bundle);
		message.setTarget(stateHandler);
		message.sendToTarget();
	}
	
	/**
	 * Sends the firmware image to RUFUS and shows the progress.
	 */
	private void startFirmwareUpdate(FirmwareImage image) {
		// Resets and reuses the shared progress dialog, first for the send and then, through
		// UpdateHandler, for the apply and reboot steps.
		progressDialog.setProgress(0);
		progressDialog.setTitle(getString(R.string.sendingFirmware));
		progressDialog.show();
		sendTask = new FileSendTask(firmwareManager.getContext());
		// Passes true to setStopOnMissingFile before the task runs.
		sendTask.setStopOnMissingFile(true);
		sendTask.addListener(new TaskListener() {
			
			// Nulling the field tells cancelTasks and UpdateHandler that no send is active.
			private void unregisterListener() {
				sendTask.removeListener(this);
				sendTask = null;
			}

			@Override
			public void onProgress() {
				// The task's progress goes straight into the dialog, whose default maximum is 100.
				progressDialog.setProgress(sendTask.getProgress());
			}

			@Override
			public void onFinished() {
				// A null result means success. The dialog then stays open with the applying title
				// until UpdateHandler reports module 10.
				final String error = sendTask.getResult();
				if (error == null) {
					progressDialog.setTitle(getString(R.string.dialogFirmwareUpdaterApplyingUpdateText));
				} else {
					notifyUser("Failed to send update: " + error);
					progressDialog.dismiss();
				}
				unregisterListener();
			}

			@Override
			public void onCancelled() {
				// The dialog is not dismissed here, because both callers of cancelTasks have
				// already closed it.
				notifyUser("Sending update cancelled");
				unregisterListener();
			}
		});
		final FileTransferRequest[] requests = firmwareManager.getTransferRequests(image, false);
		sendTask.execute(requests);
	}

	/**
	 * Removes all the debug UI elements from the view.
	 */
	private void hideDebugView() {
		this.errorValue.setVisibility(View.GONE);
		this.stateValue.setVisibility(View.GONE);
		this.heartRateLabel.setVisibility(View.GONE);
		this.heartRateValue.setVisibility(View.GONE);
		this.batteryValue.setVisibility(View.GONE);
		this.batteryLabel.setVisibility(View.GONE);
		this.rssiLabel.setVisibility(View.GONE);
		this.rssiValue.setVisibility(View.GONE);
	}

	/**
	 * Shows the debug UI elements with the current error and state.
	 */
	private void showDebugInfo() {
		// Fills the error and state texts from the session's last error and from lastState. RSSI
		// visibility is left to updateDebugView.
		this.errorValue.setText(StatusCodes.errorMessage(RufusRegistry.getInstance().getSession().getLastError()));
		this.errorValue.setVisibility(View.VISIBLE);
		this.stateValue.setText(StatusCodes.stateName(lastState));
		this.stateValue.setVisibility(View.VISIBLE);
		this.heartRateLabel.setVisibility(View.VISIBLE);
		this.heartRateValue.setVisibility(View.VISIBLE);
		this.batteryLabel.setVisibility(View.VISIBLE);
		this.batteryValue.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the developer settings and firmware buttons.
	 */
	private void showDeveloperSettings() {
		this.devSettingsButton.setVisibility(View.VISIBLE);
		this.firmwareButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the text of the given view on the UI thread.
	 *
	 * @param view The view to update.
	 * @param text The text to post.
	 */
	private void postText(final TextView view, final String text) {
		// The Thread is only used as a Runnable; runOnUiThread calls its run method and no new
		// thread starts. requireActivity throws if the fragment is no longer attached.
		requireActivity().runOnUiThread(new Thread(() -> setTextValue(view, text)));
	}

	/**
	 * Sets the text of the given view.
	 *
	 * @param view The view to update.
	 * @param text The text to display.
	 */
	private static void setTextValue(TextView view, String text) {
		// The concatenation turns a null text into the string "null" instead of passing null to
		// setText.
		view.setText("" + text);
	}

	/**
	 * Acknowledges the safety rope alert at RUFUS.
	 */
	private void releaseSafetyRope(DialogInterface dialog, int which) {
		// Runs when the safety rope dialog's OK button is pressed, and resumes the session after
		// the safety stop.
		rufusClient.resumeAfterSafetyStop();
	}
	
	private void onLocationRationale(int requestCode, DialogInterface dialog, int whichButton) {
		ActivityCompat.requestPermissions(requireActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
	}

	/**
	 * Shows the dialog with information on the safety rope status.
	 *
	 * @param context The context of the view
	 */
	private void showSafetyRopeDialog(Context context) {
		// Returns early when the dialog is already showing, so repeated 300 errors do not stack
		// dialogs. The dialog cannot be cancelled, so OK is the only way out.
		if (safetyRopeDialog != null && safetyRopeDialog.isShowing()) {
			return;
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(
						getResources()
								.getString(R.string.safetyRopeInitiallyReleasedAlertText))
				.setCancelable(false)
				.setPositiveButton(R.string.alertOKText, this::releaseSafetyRope);
		safetyRopeDialog = alert.create();
		safetyRopeDialog.show();
	}

	/**
	 * Shows the dialog that offers to configure the heart rate sensor before starting the mode
	 *
	 * @param context The context of the view
	 * @param title Describes the mode
	 * @param controlMode Tells if pulse or speed controlMode
	 * @param isProgram Tells if the training program mode is used
	 */
	private void showModeDialog(Context context, String title, DeviceConnection.ControlMode controlMode, boolean isProgram){
		// Has no positive button. The neutral button leads through onModeConfirmed and
		// MainActivity.startBioSensor to connectHeartRateSensor, and the negative button only
		// closes the dialog.
		if (modeDialog != null && modeDialog.isShowing()) {
			return;
		}
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title)
				.setMessage(getString(R.string.extraTextDialog))
				.setNeutralButton(getString(R.string.configureTextDialog), (dialog,which) -> onModeConfirmed(controlMode, isProgram, dialog, which))
				.setNegativeButton(getString(R.string.cancelTextDialog), (dialog, which) -> ignoreClick(dialog, which));
		modeDialog = alert.create();
		modeDialog.show();
	}

	/**
	 * Displays the RSSI values
	 */
	private void showRssiDebug() {
		this.rssiLabel.setVisibility(View.VISIBLE);
		this.rssiValue.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the RSSI values
	 */
	private void hideRssiDebug() {
		this.rssiLabel.setVisibility(View.GONE);
		this.rssiValue.setVisibility(View.GONE);
	}

	/**
	 * De-registers all {@link Handler}s.
	 */
	private void unregisterHandlers() {
		// Each handler is cleared only if the session still holds this fragment's instance, so a
		// handler set meanwhile by another screen is kept.
		FileLogger.debug(TAG, "Unregistering handlers");
		if (rufusClient != null) {
			if (rufusClient.getDynamicReconfigurationHandler() == configHandler) {
				rufusClient.setDynamicReconfiguration(null);
			}
			if (rufusClient.getErrorHandler() == errorHandler) {
				rufusClient.setErrorHandler(null);
			}
			if (rufusClient.getStateHandler() == stateHandler) {
				rufusClient.setStateHandler(null);
			}
			if (rufusClient.getModuleStatusHandler() == updateHandler) {
				rufusClient.setModuleStatusHandler(null);
			}
		}
		final MainActivity activity = getMainActivity();
		if (activity != null) {
			// The binder is read again, because the one held at resume may have been replaced
			// since.
			bioSensorConnection = activity.getBioSensorBinder();
			if (bioSensorConnection != null) {
				bioSensorConnection.unregisterListener(this);
			}
		}
	}

	/**
	 * Updates the UI among debug and developer options depending on user preferences.
	 */
	private void updateDebugView() {
		// Returns without touching any view when the preferences are missing.
		if (userPreferences == null) {
			FileLogger.error(TAG, "Failed to update debug view: userPreferences null");
			return;
		}
		// Debug views follow isDebugOutputEnabled. RSSI is shown only when isRssiMeasurementEnabled is also set and
		// is hidden in every other case.
		if (userPreferences.isDebugOutputEnabled()) {
			FileLogger.debug(TAG, "Debug view enabled");
			showDebugInfo();
			final boolean isRssiMeasurementEnabled = userPreferences.isRssiMeasurementEnabled();
			if (isRssiMeasurementEnabled) {
				showRssiDebug();
			} else {
				hideRssiDebug();
			}
		} else {
			FileLogger.debug(TAG, "Debug view disabled");
			hideDebugView();
			hideRssiDebug();
		}
	}

	/**
	 * Updates the UI among developer options depending on user preferences.
	 */
	private void updateDeveloperView() {
		if (userPreferences == null) {
			FileLogger.error(TAG, "Failed to update debug view: userPreferences null");
			return;
		}
		// The developer and firmware buttons follow isDeveloperSettingsEnabled.
		if (userPreferences.isDeveloperSettingsEnabled()) {
			FileLogger.debug(TAG, "Developer settings enabled");
			showDeveloperSettings();
		} else {
			FileLogger.debug(TAG, "Developer settings disabled");
			hideDeveloperSettings();
		}
	}

	/**
	 * Hides the developer settings and firmware buttons.
	 */
	private void hideDeveloperSettings() {
		this.devSettingsButton.setVisibility(View.GONE);
		this.firmwareButton.setVisibility(View.GONE);
	}

	/**
	 * Updates the HR sensor button based on sensor state
	 */
	private void updateHrButton() {
		// Only the connected look is set here. The disconnected background and the button texts
		// are set by the click branches.
		if (bioSensorConnection != null && bioSensorConnection.isConnected()) {
			this.hrConnectButton.setBackgroundResource(R.drawable.btn_states_run_tab);
		}
	}

	/**
	 * Updates the buttons based on steering state
	 */
	private void updateStateView() {
		// For example, with dry run off, lastState 1003 and usbConnected false, the home screen is
		// shown but the controls are disabled with the no-connection text. With dry run on, the
		// controls are enabled whatever the state.
		FileLogger.debug(TAG, "Updating state view");
		final boolean isDryRunEnabled = system.isDryRunEnabled();
		final boolean isInitialized = (lastState == 1003);
		if (isInitialized) {
			final int mainChild = flipper.indexOfChild(rootView.findViewById(R.id.homeScreen));
			flipper.setDisplayedChild(mainChild);
		}
		if ((isDryRunEnabled || isInitialized && usbConnected)) {
			enableControls();
		} else {
			disableControls();
		}
	}

	/**
	 * Refreshes all views and buttons based on current state, menu and values
	 * Only those implemented to the UI of the {@code RunTabFragment}
	 */
	private void updateView() {
		// updateStateView runs after the debug and developer updates, so that its setEnabled and
		// text calls come last.
		FileLogger.debug(TAG, "Updating view");
		updateDebugView();
		updateDeveloperView();
		updateStateView();
		updateHrButton();
		updateAutopilotButton();
	}

	/**
	 * Switches the text on the autopilot button
	 */
	private void updateAutopilotButton() {

		// Reads the engaged flag from the telemetry on every refresh, so the button follows
		// changes made outside this fragment.
		if(system.getTelemetry().isEngaged()) {
			showDisengageButton();
		} else {
			showEngageButton();
		}
	}

	/**
	 * Shows the engage state of the autopilot button
	 */
	private void showEngageButton() {
		this.autopilotButton.setText(R.string.engageAutopilotTextButton);
		this.autopilotButton.setBackgroundResource(R.drawable.btn_states_run_tab_disconnect);
	}

	/**
	 * Shows the disengage state of the autopilot button
	 */
	private void showDisengageButton() {
		this.autopilotButton.setText(R.string.disengangeAutopilotTextButton);
		this.autopilotButton.setBackgroundResource(R.drawable.btn_states_run_tab);
	}

	/**
	 * Compares the current version with available versions from an update server
	 */
	private void checkForUpdates(final String coreVersion) {

		// Called by ConfigHandler when a new core version arrives. The three guards skip an empty
		// version, an update offer already on screen, and a detached fragment.
		if (coreVersion == null || coreVersion.isEmpty()) {
			FileLogger.debug(TAG, "Not checking for updates: coreVersion is empty");
			return;
		}
		if (updaterDialog.isShowing()) {
			FileLogger.debug(TAG, "Not checking for updates: updater dialog is visible");
			return;
		}
		if (!isAdded()) {
			FileLogger.warn(TAG, "Not executing firmware query: fragment is not attached to Activity");
			return;
		}
		final FirmwareQueryTask task = new FirmwareQueryTask(firmwareManager.getContext());
		task.addListener(new TaskListener() {

			private void startUpdate(FirmwareRelease release, DialogInterface dialog, int whichButton) {
				// Uses the cached image when the release was downloaded before; otherwise it
				// downloads first, and downloadFirmware sends the image afterwards.
				if (firmwareManager.isDownloaded(release)) {
					final FirmwareImage image = firmwareManager.getImage(release);
					startFirmwareUpdate(image);
				} else {
					downloadFirmware(release);
				}
			}

			@Override
			public void onProgress() {
				// Ignored
			}

			@Override
			public void onFinished() {
				// The query ends after an unknown delay, so the fragment may have been detached by
				// then; in that case the results are dropped.
				if (!isAdded()) {
					FileLogger.warn(TAG, "Not processing firmware query results: fragment not attached to activity");
				} else {
					final ArrayList<FirmwareRelease> results = task.getResults();
					if (!results.isEmpty()) {
						// Collections.max picks the highest release by FirmwareRelease's own
						// ordering.
						final FirmwareRelease latest = Collections.max(results);
						final FirmwareVersion version = latest.getVersion();
						final FirmwareVersion driverVersion = new FirmwareVersion(coreVersion);
						// Only a strictly newer release shows the dialog; if the latest release
						// equals the running core version, compareTo returns 0 and nothing is
						// shown.
						if (version.compareTo(driverVersion) > 0) {
							// The positive button is replaced on each result, so it always starts
							// the release named in the current message.
							updaterDialog.setButton(DialogInterface.BUTTON_POSITIVE,
									getString(R.string.dialogFirmwareUpdaterYesButtonText),
									(dialog, which) -> startUpdate(latest, dialog, which));
							updaterDialog.setMessage(getString(R.string.dialogFirmaewUpdaterInitialContent) + " " +
									version.toString() + ". " + getString(R.string.dialogFirmaewUpdaterFollowUpContent));
							updaterDialog.show();

						}
					}
				}
				// The listener is removed in both outcomes, so a finished task keeps no reference
				// to this fragment.
				task.removeListener(this);
			}

			@Override
			public void onCancelled() {
				task.removeListener(this);
			}
		});
		final FirmwareQuery query = firmwareManager.getQuery();
		// Runs on the thread pool, while the download and send tasks use execute, whose default
		// executor is serial.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
	}

	/**
	 * Downloads the firmware release and sends it to RUFUS if RUFUS is idle.
	 */
	private void downloadFirmware(final FirmwareRelease release) {
		progressDialog.setProgress(0);
		progressDialog.setTitle(getString(R.string.dialogFirmwareUpdaterDownloadingText));
		progressDialog.show();
		downloadTask = new DownloadTask(firmwareManager.getContext());
		downloadTask.addListener(new TaskListener() {

			private void unregisterListener() {
				downloadTask.removeListener(this);
				downloadTask = null;
			}

			@Override
			public void onProgress() {
				progressDialog.setProgress(downloadTask.getProgress());
			}

			@Override
			public void onFinished() {
				final String error = downloadTask.getErrorMessage();
				if (error == null) {
					// Sends the image only when the session reports 1003, the same state that
					// updateStateView treats as initialized; otherwise the download is kept and
					// the dialog closed.
					if (RufusRegistry.getInstance().getSession().getCurrentState() == 1003) {
						final FirmwareImage image = firmwareManager.getImage(release);
						startFirmwareUpdate(image);
					} else {
						notifyUser("Failed to send update: RUFUS is not idle");
						progressDialog.dismiss();
					}
				} else {
					notifyUser("Failed to download update: " + error);
					progressDialog.dismiss();
				}
				unregisterListener();
			}

			@Override
			public void onCancelled() {
				notifyUser("Download cancelled");
				unregisterListener();
			}
		});
		final DownloadRequest[] requests = firmwareManager.getDownloadRequests(release);
		downloadTask.execute(requests);
	}

	/**
	 * The handler class handles state updates from RUFUS.
	 * Keeps a {@link WeakReference} to the {@link RunTabFragment} outer class to ensure the
	 * GC impact is minimized.
	 */
	private static class StateHandler extends Handler {

		/**
		 * Weak, so a message still queued after the fragment is gone is dropped instead of keeping
		 * the fragment alive.
		 */
		private final WeakReference<RunTabFragment> owner;

		StateHandler(RunTabFragment activity) {
            owner = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			final RunTabFragment activity = owner.get();
			if (activity == null) {
				return;
			}
			// A bundle without this key yields 0.
			final int state = message.getData().getInt("currentState");
			FileLogger.debug(RunTabFragment.TAG, "Received new state = " + state);
			// Writes to the static log directly, so the line is written even if this fragment
			// instance has since been replaced.
			stateLog.writeTimestampedLine("rufus:core " + StatusCodes.stateName(state) + " null null");
			// State 1000 starts initialize() again every time it is received, not only on a change.
			// The state is then still compared with lastState below.
			if (state == 1000) {
				FileLogger.error(RunTabFragment.TAG, "Initialization failed. Device switched off.");
				stateLog.writeTimestampedLine("gui RUN_TAB null recovering_received_switched_off");
				stateLog.writeTimestampedLine("rufus:core SWITCHED_OFF IDLE initialize");
				stateLog.flush();
				RufusRegistry.getInstance().getSession().initialize();
			}
			// Only a change of state redraws, and only updateStateView runs, not the debug or
			// autopilot parts of updateView.
			if (state != activity.lastState) {
				FileLogger.debug(RunTabFragment.TAG, "State change detected");
				activity.lastState = state;
				activity.updateStateView();
			}
		}
	}

	/** The ConfigHandler class handles configuration parameter updates from RUFUS and stores
	 * them in the system settings.
	 * Keeps a {@link WeakReference} to the {@link RunTabFragment} outer class to ensure the
	 * GC impact is minimized.
	 */
	private static class ConfigHandler extends Handler {

		private final WeakReference<RunTabFragment> owner;

		ConfigHandler(RunTabFragment activity) {
            owner = new WeakReference<RunTabFragment>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			final RunTabFragment activity = owner.get();
			if (activity == null) {
				return;
			}
			FileLogger.debug(RunTabFragment.TAG, "Received new dynamic reconfigure update: ");
			final Bundle bundle = message.getData();
			// The key and the value are required. The type is optional and is only logged.
			final String paramKey = bundle.getString("rufusParameterKey");
			if (paramKey == null) {
				FileLogger.error(RunTabFragment.TAG, "Unable to process config update: key is null");
				return;
			}
			final String paramValue = bundle.getString("rufusParameterValue");
			if (paramValue == null) {
				FileLogger.error(RunTabFragment.TAG, "Unable to process config update: value is null");
				return;
			}
			final String type = bundle.getString("rufusParameterType");
			FileLogger.debug(RunTabFragment.TAG, "" +
					"\t\t[ " + paramKey + ", " + paramValue + ", " + type + " ]");
			// Set only for the six keys below. A mileage value that fails to parse leaves it
			// unchanged.
			boolean shouldSave = false;
			// The comparison happens before setCoreVersion, so the stored version is still the old
			// one. For example, stored 1.2 and incoming 1.3 trigger checkForUpdates, while an
			// incoming 1.2 only sets the same value again.
			if (paramKey.equals("daemon.version.current")) {
				if (!paramValue.equals(activity.system.getCoreVersion())) {
					// The firmware version has changed
					activity.checkForUpdates(paramValue);
				}
				activity.system.setCoreVersion(paramValue);
				shouldSave = true;
			}
			if (paramKey.equals("daemon.version.commit")) {
				activity.system.setCoreCommitVersion(paramValue);
				shouldSave = true;
			}
			if (paramKey.equals("config.motorcontroller.version")) {
				activity.system.setControllerVersion(paramValue);
				shouldSave = true;
			}
			if (paramKey.equals("rufus.serialNumber")) {
				activity.system.setSerialNumber(paramValue);
				shouldSave = true;
			}
			if (paramKey.equals("rufus.milage.operatingTimeInH")) {
				try {
					activity.system.setOperatingTimeInH(Float.parseFloat(paramValue));
					shouldSave = true;
				} catch (NumberFormatException e) {
					FileLogger.error(RunTabFragment.TAG, "Failed to parse operatingTimeInH as float: " + e);
				}
			}

			if (paramKey.equals("rufus.milage.traveledKm")) {
				try {
					activity.system.setTraveledDistanceInKm(Float.parseFloat(paramValue));
					shouldSave = true;
				} catch (NumberFormatException e) {
					FileLogger.error(RunTabFragment.TAG, "Failed to parse traveledDistanceInKm as float: " + e);
				}
			}
			// Observers are told whenever the system reports a change, but the settings are
			// written only when one of the six keys was handled.
			if (activity.system.hasChanged()) {
				FileLogger.debug(RunTabFragment.TAG, "System setting changed, notifying observers");
				activity.system.notifyObservers();
				if (shouldSave) {
					final Saver settings = new SettingsStore(activity.getContext());
					try {
						settings.save(activity.system);
					} catch (PreferencesException e) {
						FileLogger.error(RunTabFragment.TAG, "Failed to save System: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * The UpdateHandler class handles the module status messages of the firmware update process.
	 */
	private static class UpdateHandler extends Handler {

		/**
		 * Holds the fragment weakly, like the other handlers. It reads the module and status codes
		 * and drives the send task and the progress dialog.
		 */
		private final WeakReference<RunTabFragment> owner;

		UpdateHandler(RunTabFragment fragment) {
			super();
			this.owner = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			final RunTabFragment fragment = owner.get();
			if (fragment == null) {
				return;
			}
			final Bundle bundle = message.getData();
			final int module = bundle.getInt("currentModuleCode");
			final int statusCode = bundle.getInt("currentStatusCode");
			// Combines the two codes for the log; for example, module 8 with status 2 gives 802,
			// and the line written is "8 2 802".
			final int statusCodeCombined = module * 100 + statusCode;
			if (fragment.firmwareLog != null) {
				fragment.firmwareLog.writeTimestampedLine(module + " " + statusCode + " " + statusCodeCombined);
			}
			String errorMsg;
			// Module 8 statuses 2 to 6 all show the same send-error text, status 1 passes an ACK
			// to the send task, and any other status is ignored. Modules other than 8 and 10 are
			// only logged.
			switch (module) {
				case 8: // File Transfer protocol
					switch (statusCode) {
						case 1: // ACK is received
							if (fragment.sendTask != null) {
								fragment.sendTask.setAckReceived(true);
							} else {
								FileLogger.error(RunTabFragment.TAG, "SendFileTask not active: unable to set ACK");
							}
							return;
						case 2:
							errorMsg = fragment.getResources().getString(R.string.fileTransferSendError);
							break;
						case 3:
							errorMsg = fragment.getResources().getString(R.string.fileTransferSendError);
							break;
						case 4:
							errorMsg = fragment.getResources().getString(R.string.fileTransferSendError);
							break;
						case 5:
							errorMsg = fragment.getResources().getString(R.string.fileTransferSendError);
							break;
						case 6:
							errorMsg = fragment.getResources().getString(R.string.fileTransferSendError);
							break;
						default:
							return;
					}
					fragment.notifyUser(errorMsg);
					fragment.progressDialog.cancel(); // We already notified user about an error
					// cancel() does not run the dialog's Cancel button, so the send task is cancelled here
					fragment.cancelTasks(fragment.progressDialog, DialogInterface.BUTTON_NEGATIVE);
					return; // We already notified user
				// Status 2 shows the update error and closes the dialog. Status 3 keeps the dialog
				// open at 100 with the reboot title, and other statuses are ignored.
				case 10:
					switch (statusCode) {
						case 2:
							errorMsg = fragment.getResources().getString(R.string.updateError);
							break;
						case 3:
							fragment.progressDialog.setTitle(fragment.getResources()
									.getString(R.string.pleaseReboot));
							fragment.progressDialog.setProgress(100);
							return;
						default:
							return;
					}
					fragment.notifyUser(errorMsg);
					fragment.progressDialog.cancel();
			}
		}
	}

	/**
	 * Used by the updater dialog's Cancel button. It only dismisses the dialog and starts no
	 * download.
	 */
	private static void onUpdateIgnored(DialogInterface dialog, int whichButton) {
		FileLogger.debug(TAG, "Update ignored by user");
		dialog.dismiss();
	}

	/**
	 * Runs when the updater dialog is cancelled by back or outside touch, and only logs.
	 */
	private static void onUpdateDismissed(DialogInterface dialog) {
		FileLogger.debug(TAG, "Update ignored by user");
	}

	/**
	 * Its signature lets it serve as the progress dialog's Cancel button and be called directly
	 * from UpdateHandler. The tasks' onCancelled listeners then tell the user and clear the
	 * fields.
	 */
	private void cancelTasks(DialogInterface dialog, int which) {
		// Cancel the running download and send tasks
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		if (sendTask != null) {
			sendTask.cancel(true);
		}
	}

	private void notifyUser(String message) {
		// Every user message is also logged at error level, including cancellations.
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		FileLogger.error(TAG, message);
	}

	/**
	 * Reached only through the configure dialog. A choice other than BUTTON_POSITIVE only writes
	 * the log line.
	 */
	private void connectHeartRateSensor(DeviceConnection.ControlMode mode, boolean isProgramMode, int which) {
		stateLog.writeTimestampedLine("gui RUN_TAB null hr_connection_dialog_requested");

		if (which == DialogInterface.BUTTON_POSITIVE) {
			// User actually wants to connect with the HR sensor
			bioSensorConnection = ((MainActivity) requireActivity()).getBioSensorBinder();
			if (bioSensorConnection != null) {
				bioSensorConnection.registerListener(this);
				hrConnectButton.setBackgroundResource(R.drawable.btn_states_run_tab);
				if (ContextCompat.checkSelfPermission(requireContext(),
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					// Permission is not granted (Asynchronous call!!!)
					switch (mode) {
						case PULSE_MODE:
							ActivityCompat.requestPermissions(requireActivity(),
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 103);
							break;
						case SPEED_MODE:
							ActivityCompat.requestPermissions(requireActivity(),
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
							break;
						default:
							break;
					}
				} else {
					// Permission granted
					startTrainingActivity(mode,isProgramMode, true);
				}
			}
		}
	}

	private void onModeConfirmed(DeviceConnection.ControlMode mode, boolean isProgramMode, DialogInterface dialog, int which) {
		final MainActivity activity = (MainActivity) requireActivity();
		// The sensor start flow reports the chosen button, which is passed on as which1 so that it
		// does not hide this method's own which.
		activity.startBioSensor((int which1) -> connectHeartRateSensor(mode, isProgramMode, which1));
	}

	private static void ignoreClick(DialogInterface dialog, int which) {
		// We just exit the dialog and do nothing
	}

	private MainActivity getMainActivity() {
	    // The instanceof check makes this return null instead of throwing when the fragment is
	    // detached or hosted by another activity.
	    if (getActivity() instanceof MainActivity) {
	        return (MainActivity) getActivity();
        }
	    return null;
    }

	/**
	 * Broadcast receiver for the USB attach and detach intent receiver.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the four actions added to the filter in onCreate; any other action is only
			// logged.
			final String action = intent.getAction();
			FileLogger.debug(TAG, "broadcast received " + action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Inside this receiver, this is the same object that the USB_STATE branch locks,
				// so both branches guard permissionRequested with one lock.
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// Attaches the accessory cached when permission was requested, then
						// initializes the session and starts the connection, just like the branch
						// where permission is already present.
						RufusRegistry.getInstance().getSession().attachAccessory(accessory);
						stateLog.writeTimestampedLine("rufus:core SWITCHED_OFF IDLE initialize");
						RufusRegistry.getInstance().getSession().initialize();
						system.start();
						Toast.makeText(getContext(), "USB permission granted!",
								Toast.LENGTH_SHORT).show();
						stateLog.writeTimestampedLine("usb null null usb_permission_granted");
					} else {
						FileLogger.debug(TAG, "permission denied for accessory " + accessory);
						stateLog.writeTimestampedLine("usb null null usb_permission_denied");
					}
					stateLog.flush();
					// Cleared after either answer, so the next USB_STATE broadcast can ask again.
					permissionRequested = false;
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				stateLog.writeTimestampedLine("usb:accessory DETACHED null usb_accessory_detached");
				stateLog.flush();
				if (userPreferences.isDebugOutputEnabled()) {
					Toast.makeText(getContext(), "USB accessory detached!", Toast.LENGTH_SHORT)
							.show();
				}
				// If closeAccessory returns false, the receiver unregisters itself and ends the
				// process with System.exit(0).
				if (!RufusRegistry.getInstance().getSession().closeAccessory()) {
					requireContext().unregisterReceiver(RunTabFragment.this.usbReceiver);
					System.exit(0);
				}
				accessory = null;
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
				Toast.makeText(getContext(), "USB accessory attached!", Toast.LENGTH_SHORT).show();
				stateLog.writeTimestampedLine("usb:accessory ATTACHED null usb_accessory_attached");
				stateLog.flush();
			} else if ("android.hardware.usb.action.USB_STATE".equals(action)) {
				// A missing extra counts as disconnected.
				usbConnected = intent.getBooleanExtra("connected", false);
				if (usbConnected) {
					stateLog.writeTimestampedLine("usb CONNECTED null null");
				} else {
					stateLog.writeTimestampedLine("usb DISCONNECTED null null");
				}
				stateLog.flush();
				if (userPreferences.isDebugOutputEnabled()) {
					Toast.makeText(getContext(), "Usb connected: " + usbConnected, Toast.LENGTH_SHORT).show();
				}
				// The return value of closeAccessory() is not used here. The system is stopped and
				// the view refreshed so controls become disabled.
				if (!usbConnected) {
					// On disconnect, the session's accessory is closed, the connection stopped and
					// the view redrawn, which disables the controls.
					RufusRegistry.getInstance().getSession().closeAccessory();
					system.stop();
					updateView();
				} else {
					// Takes the first accessory from the manager's list when none is cached yet.
					if (accessory == null) {
						final UsbAccessory[] accessories = usbManager.getAccessoryList();
						final UsbAccessory mAccessory = (accessories == null ? null : accessories[0]);
						if (mAccessory != null) {
							accessory = mAccessory;
						}
					}
					if (accessory != null) {
						FileLogger.debug(TAG, "hasPermission " + usbManager.hasPermission(accessory));
						// With permission already granted, the accessory is attached and the
						// session initialized at once. Without it, one request is sent and the
						// ACTION_USB_PERMISSION branch finishes the work.
						if (usbManager.hasPermission(accessory)) {
							RufusRegistry.getInstance().getSession().attachAccessory(accessory);
							stateLog.writeTimestampedLine("usb:accessory ATTACHED null usb_accessory_connected");
							stateLog.writeTimestampedLine("rufus:core SWITCHED_OFF IDLE initialize");
							stateLog.flush();
							RufusRegistry.getInstance().getSession().initialize();
							system.start();
						} else {
							synchronized (RunTabFragment.this.usbReceiver) {
								if (!permissionRequested) {
									usbManager.requestPermission(accessory, permissionIntent);
									permissionRequested = true;
								}
							}
						}
					} else {
						// A connected cable without an accessory stops the connection and is
						// logged.
						FileLogger.warn(TAG, "USBAccessory is null");
						stateLog.writeTimestampedLine("usb:accessory null null usb_accessory_is_null");
						system.stop();
					}
				}
			}
		}
	};

	/**
	 * The error handler reacts to errors signaled by the driver. This class only handles error
	 * events sent from the driver.
	 * Keeps a {@link WeakReference} to the {@link RunTabFragment} outer class to ensure the
	 * GC impact is minimized.
	 */
	private static class ErrorHandler extends Handler {

		/**
		 * Holds the fragment weakly. Each error code is handled on the main thread, and the error
		 * text is shown in the debug view.
		 */
		private final WeakReference<RunTabFragment> owner;

		ErrorHandler(RunTabFragment activity) {
            owner = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			final RunTabFragment activity = owner.get();
			if (activity == null) {
				return;
			}
			final Bundle bundle = message.getData();
			// A bundle without this key yields 0, which is handled as the no-error case.
			final int errorCode = bundle.getInt("currentError");

			switch (errorCode) {
				case 0:
					FileLogger.info(TAG, "Recieved NO_ERROR ack. Pulse control modes will be enabled.");
					break;
				case 100:
					FileLogger.warn(TAG, "Pulse control modes will be disabled.");
					// The flag makes only the first such error disable the program button; later
					// 100 errors only log.
					if (activity.pulseEnabled) activity.programControlButton.setEnabled(false);
					activity.pulseEnabled = false;
					break;
				case 300:
					// EMERGENCY PROTOCOL
					FileLogger.error(TAG, "EMERGENCY: Safety rope has been detached. " + errorCode + " 300");
					// showSafetyRopeDialog ignores repeats while its dialog is on screen.
					activity.showSafetyRopeDialog(activity.getContext());
					break;
				default:
					break;
			}
			// The error text is updated only while isDebugOutputEnabled is set, the same preference that
			// shows the debug views.
			if (activity.settingsProvider.getPreferences().isDebugOutputEnabled()) {
				activity.errorValue.setText(StatusCodes.errorMessage(errorCode));
			}
		}
	}
}
