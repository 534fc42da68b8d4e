/*
 * Runs one training session on the motion device as an Android screen: onCreate builds the tab
 * pager, reads the launch extras in restoreState to choose manual or program control, opens one
 * log file per data stream in a timestamped session folder, and registers one Handler per device
 * message type. Each Handler looks up the activity through a WeakReference and then updates views,
 * performanceData, the plot histories and its own log file. The trainingChronometer drives the
 * per-second work through timerTickListener or, in program mode, programTickListener, which also
 * steps through the program setpoints, while ftdiChronometer tracks link statistics from the
 * EncodedPort counters. A TrainingRun entry is saved during creation and completed in onPause once
 * the activity is finishing, after recording has been paused so that elapsedTime is final.
 * onDestroy then closes the loggers, optionally writes the GPX route and unbinds the heart-rate
 * sensor service.
 */
package com.alvedor.rufus.gui.screen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import activities.AutopilotTabFragment;
import activities.DashboardTabFragment;
import activities.HeartRateHistogramFragment;
import activities.RunTabFragment;
import activities.TrainingMapFragment;
import activities.TrainingPlotsFragment;
import app.rufus.control.RufusDevice;
import app.rufus.control.StatusCodes;
import controlpanel.ControlPanelFragment;
import app.data.GeoidUndulationTable;
import app.data.GpxRoute;
import app.data.HeartRateZones;
import app.data.HistorySeries;
import app.logging.FileLogger;
import app.ui2.ParameterList;
import app.prefs.TrainingRunStore;
import app.protocol.RufusMessageCodec;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.TrainingGoal;
import app.settings.TrainingRun;
import app.settings.TrainingSession;
import app.settings.UserProfile;
import app.io.PreferencesException;
import app.io.Saver;
import app.timing.PaceMath;
import app.timing.TimeFormat;
import usb.comm.EncodedPort;
import app.download.SamplePoint;
import app.download.ServerClock;
import util.ValueRange;

import com.google.android.material.tabs.TabLayout;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.customgraphicalelement.PreferenceTextWatcher;
import com.alvedor.rufus.sensor.biosensor.AntPlusHeartMonitorConnectionManager;
import com.alvedor.rufus.sensor.biosensor.BTSmartHRMConnectionManager;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import com.alvedor.rufus.sensor.biosensor.BluetoothMockupConnectionManager;
import com.alvedor.rufus.usersession.ReadingHistory;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a running session. It receives control panel callbacks (setpoint, heading, home,
 * motion start and stop), heart-rate sensor callbacks and tablet location fixes. Device data
 * arrives as Messages on the Handler subclasses below, and each one reads its values from the
 * Message data Bundle.
 */
public class TrainingActivity
        extends AppCompatActivity
        implements ControlPanelFragment.ControlPanelListener, View.OnClickListener, BioSensorService.BioSensorListener, LocationListener {

    private final static String TAG = TrainingActivity.class.getSimpleName();

    private /* AppCompatTextView */ TextView heartRateInfoText;
    private /* AppCompatTextView */ TextView avgHeartRateUnit;
    private /* AppCompatTextView */ TextView speedInfoText;
    private /* AppCompatTextView */ TextView avgSpeedInfoText;
    private /* AppCompatTextView */ TextView speedUnit;
    private /* AppCompatTextView */ TextView speedLabel;
    private /* AppCompatTextView */ TextView distanceInfoText;
    /**
     * Keeps the recorded time as elapsedRealtime minus its base. onCreate sets the base and the
     * tick listener but does not start it; onMotionStarted rebases and starts it. Either
     * timerTickListener or programTickListener is attached at a time.
     */
    private Chronometer trainingChronometer;

    /**
     * Started as soon as onCreate runs and independent of recording, so the communication
     * statistics keep being logged while the session is paused.
     */
    private Chronometer ftdiChronometer;

    // debug components
    private static RelativeLayout lowerSidePanel = null;
    /**
     * Both panels are static and are assigned from the current layout in onCreate.
     * showLowerSidePanel and hideLowerSidePanel null-check them before toggling visibility.
     */
    private static RelativeLayout lowerSidePanelDebug = null;
    private /* AppCompatTextView */ TextView debugLabel1;
    private /* AppCompatTextView */ TextView debugLabel2;
    private /* AppCompatTextView */ TextView debugLabel3;
    private /* AppCompatTextView */ TextView debugLabel4;
    private /* AppCompatTextView */ TextView debugLabel5;
    private /* AppCompatTextView */ TextView debugLabel6;
    private /* AppCompatTextView */ TextView debugLabel7;
    /**
     * Link statistics for ftdiTickListener. maxDeltaTime keeps the largest gap in ms since the
     * last decoded message. inDropout makes one continuous gap over 1000 ms count only once in
     * dropoutCounter. For example, per-tick gaps of 1200, 1500, 300 and 1100 ms give a counter of
     * 2.
     */
    private long maxDeltaTime;
    private int dropoutCounter;
    private boolean inDropout;

    /**
     * Set true in onMotionStarted and false in pauseRecording or at program end. It gates
     * heart-rate recording in PulseHandler and every sample added by recordSessionSample and
     * recordHistogramSample.
     */
    private boolean isRecording;

    /**
     * The session object from RufusRegistry. Every Handler below is registered on it in onCreate.
     * Its getCurrentPositionMeters() value feeds the plot histories, program distance steps and
     * the final run distance.
     */
    private RufusDevice motionController;

    /**
     * Program playback state. restoreState sets it up and programTickListener advances it.
     * isTrainingProgramMode also selects log file prefixes and whether manual setpoints are
     * recorded.
     */
    private boolean isTrainingProgramMode;
    private boolean programLoadFailed = false;
    private TrainingProgramSeries trainingProgram;
    /**
     * Index into trainingProgram that moves two points per step: the even index supplies the next
     * setpoint (Y) and the odd index supplies the X value at which that setpoint ends.
     */
    private int programStep;
    /**
     * Threshold compared with either elapsed whole seconds or traveled whole meters, depending on
     * the program's unit.
     */
    private int nextSetpointTime;

    private TrainingSession performanceData;
    /**
     * Absolute path of the session directory: the user's sessions dir plus "/" plus
     * sessionTimestamp. Every logger opens its file here, and the GPX route is written here too.
     */
    private String sessionFolder;
    /**
     * Recorded milliseconds up to the last pause. pauseRecording and the program end capture it,
     * onMotionStarted rebases the chronometer from it, and finalizeTrainingRun turns it into whole
     * seconds.
     */
    private long elapsedTime;
    /**
     * The active target. In PULSE_MODE it is beats per minute. In SPEED_MODE it is a speed or a
     * pace, depending on the pace display setting, as chosen in applyControlMode and
     * onSetPointChanged. Device setpoint messages can also overwrite it.
     */
    private float setpoint;
    /**
     * Starts at the default heading setpoint, follows onHeadingChanged, and is handed to every new
     * ControlPanelFragment.
     */
    private float displayedValue;
    private int lastError;

    /**
     * True while the safety-rope alert is open. While it is set, showControlPanel does nothing and
     * ErrorHandler does not open a second alert. Pressing OK on that alert, or on the load-error
     * dialog, clears it.
     */
    private boolean safetyRopeAlertShown = false;
    /**
     * One Handler per device message type. All are created in onCreate with the default
     * constructor, so their messages are handled on the main thread. The setpoint handlers are
     * registered only for the matching control mode.
     */
    private Handler stateHandler;
    private Handler motorVoltageHandler;
    private Handler motorTemperatureHandler;
    private Handler beltVoltageHandler;
    private Handler motorCurrentHandler;
    private Handler speedHandler;
    private Handler commandedSetpointHandler;
    private Handler positionHandler;
    private Handler errorHandler;
    private Handler pulseHandler;
    private Handler moduleStatusHandler;
    /**
     * Static, so ReconfigureHandler (a static nested class) can reach it. onCreate replaces it
     * with a new list, so parameter change detection starts fresh for each screen.
     */
    private static ParameterList parameterList;
    private Handler reconfigureHandler;
    private Handler debugLogHandler;
    private Handler poseHandler;
    private Handler imuHandler;
    private Handler gpsHandler;
    private Handler autopilotHandler;
    private Handler heartRateSetpointHandler;
    private Handler velocitySetpointHandler;
    private Handler batteryHandler;
    private Handler remoteBatteryHandler;

    public TrainingActivity() {
        // Tick listener that is created but never registered.
        new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chrono) {
                long newElapseTime = SystemClock.elapsedRealtime() - chrono.getBase();
                performanceData.recordTotalSeconds((int) newElapseTime / 1000);
                updatePerformanceTab();
            }
        };
    }

    /**
     * Installed by restoreState whenever loading succeeds and the program is not marked encrypted,
     * including manual-mode launches. In those launches the else branch below swaps back to
     * timerTickListener on the first tick.
     */
    @Deprecated
    private Chronometer.OnChronometerTickListener programTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chrono) {

            long newElapseTime = SystemClock.elapsedRealtime() - chrono.getBase();
            // Truncated whole seconds. For example, 59,900 ms gives 59, so a step at 60 s fires on
            // the tick after 60,000 ms.
            int time = (int) (newElapseTime / 1000);

            if (isTrainingProgramMode) {
                // Worked example with points (0,8) (60,8) (60,10) (120,10) in seconds.
                // restoreState leaves setpoint 8 with nextSetpointTime 60 and programStep 2. At 60
                // s this block reads Y(2)=10 and X(3)=120, and programStep becomes 4. At 120 s the
                // step check fails and the program ends.
                if ((trainingProgram.getUnit() == TrainingProgramSeries.XAxisUnit.TRAVELED_DISTANCE_IN_METERS ? (int) motionController.getCurrentPositionMeters() : time) >= nextSetpointTime) {
                    app.download.FileLogger.debug(TAG, "Training mode, reached next set point change: " + nextSetpointTime);
                    if (programStep < trainingProgram.size()) {
                        setpoint = trainingProgram.getY(programStep++).floatValue();
                        nextSetpointTime = trainingProgram.getRoundedX(programStep++);
                        app.download.FileLogger.debug(TAG, "New set point: " + setpoint);
                        if (getSupportFragmentManager().findFragmentByTag("Control Panel") != null) {
                            if (getSupportFragmentManager().findFragmentByTag("Control Panel").isAdded()) {
                                ((ControlPanelFragment) getSupportFragmentManager().findFragmentByTag("Control Panel")).setSetPoint(setpoint);
                            }
                        }
                        // The mapping must match applyControlMode: in SPEED_MODE the setpoint goes
                        // through setTargetSpeedKmPerHour, and in PULSE_MODE it goes through
                        // setTargetPulseBeatPerMinute.
                        switch (controlMode) {
                            case SPEED_MODE:
                                motionController.setTargetSpeedKmPerHour(setpoint);
                                break;
                            case PULSE_MODE:
                                motionController.setTargetPulseBeatPerMinute(setpoint);
                                break;
                            default:
                                break;
                        }

                    } else {
                        // At the end of the program the device is disconnected and recording
                        // stops. elapsedTime is captured first, so onPause saves the real
                        // program duration.
                        app.download.FileLogger.debug(TAG, "Training program ended! Entering manual mode...");
                        motionController.stopMotion();
                        elapsedTime = SystemClock.elapsedRealtime() - trainingChronometer.getBase();
                        trainingChronometer.stop();
                        isRecording = false;

                        ReadingHistory.ReadingAxis readingAxis = ReadingHistory.ReadingAxis.TIME;
                        switch (sessionConfig.getPlotParameters().getType()) {
                            case DISTANCE:
                                readingAxis = ReadingHistory.ReadingAxis.DISTANCE;
                                break;
                            default:
                                break;
                        }

                        // The manual setpoint history is replaced with one that holds a single
                        // reading at the end point. The plots then redraw from the new object
                        // through refreshSeries.
                        manualSetpointSession = new ReadingHistory("ManualSetpoints", speedSession.getStep(), speedSession.getLimit(), readingAxis);
                        // Despite the variable name, the stored value is the device's
                        // getCurrentPositionMeters() reading, paired with the final setpoint.
                        float velocity = motionController.getCurrentPositionMeters();
                        manualSetpointSession.addReading(new SamplePoint(newElapseTime, velocity, setpoint));
                        if (plotsFragment != null)
                            plotsFragment.refreshSeries();


                        // Restore original event handler after training program is finished
                        trainingChronometer.setOnChronometerTickListener(timerTickListener);
                        // Cleared after the listener swap so that later ticks, applyControlMode
                        // and recordSessionSample treat the session as manual.
                        isTrainingProgramMode = false;

                    }
                }
            } else {
                // Restore original event handler if the program mode is not active.
                trainingChronometer.setOnChronometerTickListener(timerTickListener);
            }

            // These run on every tick in both branches: the average displays, total seconds,
            // dashboard tabs and one CSV row plus a histogram sample.
            updateSpeedDisplay();
            performanceData.recordTotalSeconds(time);
            updatePerformanceTab();
            logPerformanceSample(time);
        }
    };

    /**
     * Link monitor run on each ftdiChronometer tick. It compares ServerClock time against the
     * static EncodedPort.lastDecodeTime and shows or logs the static EncodedPort counters, which
     * accumulate across the whole process.
     */
    private Chronometer.OnChronometerTickListener ftdiTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chrono) {

            long currentTime = ServerClock.getCurrentTime();
            long dt = currentTime - EncodedPort.lastDecodeTime;
            if( dt > maxDeltaTime)  maxDeltaTime = dt;

            // A gap over 1000 ms opens a dropout, and the first tick with a gap of 1000 ms or less
            // closes it.
            if ( dt > 1000 ){
                if( inDropout == false ) {
                    inDropout = true;
                    dropoutCounter ++;
                }
            }else{
                inDropout = false;
            }

            // The debug labels are only written while isDebugOutputEnabled() is set, which is the flag
            // logged as guiOptionEnableDebugOutput. The statistics line below is written either
            // way.
            if( sessionConfig.isDebugOutputEnabled()) {
                debugLabel1.setText("Messages [IN]: " + EncodedPort.decodeCount);
                debugLabel2.setText("CRC-Errors:    " + EncodedPort.crcErrorCount);
                debugLabel3.setText("Bytes discarded:    " + EncodedPort.discardedBytes);
                debugLabel4.setText("Delta time msg [ms]: " + dt );
                debugLabel5.setText("Max Delta Time [ms]: " + maxDeltaTime );
                debugLabel6.setText("Dropout Counter (>1s): " + dropoutCounter);


                debugLabel7.setText("Lost/Found: " + EncodedPort.lengthDeficit + "/" + EncodedPort.lengthExcess );
            }

            // The twelve values follow the column order in the header written in onCreate, with
            // dt, maxDeltaTime and dropoutCounter taken from this listener.
            if (communicationLogger != null) {
                communicationLogger.writeTimestampedLine(
                                EncodedPort.sentMessages + " " +
                                EncodedPort.sentBytes + " " +
                                EncodedPort.decodeCount + " " +
                                EncodedPort.bytesParsed + " " +
                                EncodedPort.discardedBytes + " " +
                                EncodedPort.crcErrorCount + " " +
                                EncodedPort.decodeFailCount + " " +
                                dt + " " +
                                 maxDeltaTime + " " +
                                dropoutCounter + " " +
                                EncodedPort.lengthDeficit + " " +
                                EncodedPort.lengthExcess
                );
            }
        }
    };

    private DeviceConnection connectionSettings;
    private UserProfile userProfile;
    private HeartRateZones histogramSettings;
    /**
     * Package-private and assigned in onCreate after restoreState. The static Handler classes read
     * it directly for debug, pace display, smoothing and plot options.
     */
    SettingsModel sessionConfig;
    /**
     * Set by the exit dialog and the core-reboot dialog before finish(). It is written into the
     * performance JSON and the TrainingRun.
     */
    private boolean markedAsDeleted = false;
    private boolean skipRouteSave = true;
    private String routeName = "";

    /**
     * ServerClock time at onCreate. It names the session folder and sets the start time of both
     * performanceData and the TrainingRun.
     */
    private long startTime;
    /**
     * Formatted as yyyy-MM-dd_HH-mm-ss. It is both the session folder name and the key
     * finalizeTrainingRun uses to confirm that the last run belongs to this screen.
     */
    private String sessionTimestamp;

    public DeviceConnection.ControlMode getControlMode() {
        return controlMode;
    }

    /**
     * Chosen once in restoreState (the manual backup, the program's value type, or SPEED_MODE as
     * the fallback). It then decides handler registration, log prefixes and how the setpoint is
     * sent.
     */
    private DeviceConnection.ControlMode controlMode;

    /**
     * Set when back is pressed in state 1004. StateHandler then shows the exit dialog once state
     * 1003 arrives.
     */
    private boolean exitOnBack = false;
    /**
     * Set by the USB detach receiver. It suppresses the core-reboot dialog for state 1000 and is
     * cleared when state 1003 arrives.
     */
    private boolean usbDetached = false;

    /**
     * Its selected position gates live fragment updates: index 1 is the plots page and index 2 the
     * histogram page, matching TrainingPagerAdapter.getItem.
     */
    private TabLayout tabLayout;

    /**
     * The pager pages. They are created late in onCreate, read lazily by the adapter, and set to
     * null in onDestroy so that tick callbacks stop touching them.
     */
    private TrainingPlotsFragment plotsFragment;
    private TrainingMapFragment mapFragment;
    private DashboardTabFragment performanceFragment;
    private AutopilotTabFragment dashboardFragment;
    private HeartRateHistogramFragment histogramFragment;
    /**
     * Gives the undulation for a fix. onLocationChanged subtracts it from the GPS altitude.
     */
    GeoidUndulationTable geoidModel = null;
    /**
     * Zero when the preference is empty. A positive value switches applyControlMode into the
     * constrained mode for the other quantity and changes what the speed and pulse logs record as
     * commanded.
     */
    private float velocityConstraint;
    private float pulseConstraint;
    /**
     * Plot histories created in onCreate with the same limit, step and axis. speedSession and
     * hrmSession grow in recordSessionSample; manualSetpointSession also grows there, but only in
     * manual mode.
     */
    private ReadingHistory speedSession;
    private ReadingHistory hrmSession;
    private HistorySeries heartRateHistogram;
    private ReadingHistory manualSetpointSession;

    /**
     * Non-null between onServiceConnected and onServiceDisconnected. The watchdog treats null as
     * no sensor.
     */
    private BioSensorService.ServiceBinder bioSensorBinder;
    private Handler uiHandler;
    /**
     * Refreshed by every onHeartRate call. If it is more than 10,000 ms old, the watchdog greys
     * the heart-rate battery display.
     */
    private long lastSensorTime;
    /**
     * Reposts itself every 500 ms on uiHandler until onDestroy removes it.
     */
    private Runnable sensorWatchdog;

    private LocationManager locationManager;
    /**
     * Holds the route recorded for GPX export. onDestroy simplifies and writes it when
     * skipRouteSave is false.
     */
    private GpxRoute gpxRecorder;
    /**
     * Previous tablet fix. It gives the step distance logged with each new fix and is null until
     * the first update.
     */
    private Location lastLocation;
    private boolean hasFineLocationPermission = false;

    private TextView heartRateBatteryText;
    private android.widget.ProgressBar heartRateBatteryBar;

    /**
     * Keeps onResume from binding the sensor service again on every resume. onDestroy clears it
     * after unbinding.
     */
    private boolean isServiceBound;
    private TextView nrfBatteryText;
    private android.widget.ProgressBar nrfBatteryBar;
    private TextView rufusBatteryText;
    private android.widget.ProgressBar rufusBatteryBar;
    /**
     * Battery warning percentages for BatteryHandler. ReconfigureHandler overwrites them with
     * device values between 0 and 100.
     */
    int lowBatteryThreshold = 15;
    int veryLowBatteryThreshold = 5;

    // Low-pass filtered speed value shown when debug output is disabled
    private float smoothedSpeed = 0.0f;
    /**
     * Starts at 0.0, so a first temperature reading of exactly 0.0 is not logged. Only readings
     * that differ from the last logged one are written.
     */
    private float lastMotorTemperature = 0.0f;
    // The pace text is only refreshed every paceDisplayInterval speed messages
    private int paceDisplayCounter = 0;
    private int paceDisplayInterval = 6;

    /**
     * One toast reused for RSSI warnings, so repeated warnings replace the text instead of
     * stacking.
     */
    private Toast rssiToast = null;

    /**
     * One file per data stream. All are opened in onCreate except gpsLogger, which needs GPS
     * enabled, and trainingPerformanceLogger, which is opened only when saving. closeLoggers
     * closes and nulls every one except trainingPerformanceLogger, and the handlers null-check
     * before writing.
     */
    private FileLogger activityDataLogger;
    private FileLogger speedLogger;
    private FileLogger rpmLogger;
    private FileLogger commandedSpeedLogger;
    private FileLogger pulseLogger;
    private FileLogger errorLogger;
    private FileLogger moduleStatusLogger;
    private FileLogger stateLogger;
    private FileLogger motorVoltageLogger;
    private FileLogger motorTemperatureLogger;
    private FileLogger handleBarVoltageLogger;
    private FileLogger motorCurrentLogger;
    private FileLogger beltVoltageLogger;
    private FileLogger distanceLogger;
    private FileLogger rssiLogger;
    private FileLogger parameterLogger;
    private FileLogger metaDataLogger;
    private FileLogger gpsLogger;
    private FileLogger trainingPerformanceLogger;
    private FileLogger debugDataLogger;
    private FileLogger poseLogger;
    private FileLogger imuLogger;
    private FileLogger gnssLogger;
    private FileLogger routeLogger;
    private FileLogger batteryChargeLogger;
    private FileLogger communicationLogger;

    /**
     * Called from onCreate with the launch extras. Three outcomes: a manualControlMode extra wins;
     * otherwise program mode with a parcelled program starts playback at its first setpoint;
     * otherwise, including null extras, the load is treated as failed and SPEED_MODE is used.
     */
    public void restoreState(Bundle savedInstanceState) {
        Object controlModeBackup = null;
        boolean isEncryptedBackup = false;
        if (savedInstanceState != null) {
            controlModeBackup = savedInstanceState.getSerializable("manualControlMode");
            // When true, the program tick listener is not installed, so timerTickListener from
            // onCreate stays in place even in program mode.
            isEncryptedBackup = savedInstanceState.getBoolean("isTrainingProgramEncrypted");
            isTrainingProgramMode = savedInstanceState.getBoolean("isTrainingProgramMode", false);
            hasFineLocationPermission = savedInstanceState.getBoolean("hasFineLocationPermission", false);
            trainingProgram = savedInstanceState.getParcelable(
                    "trainingProgramSeries");
        }
        // The backup mode takes precedence even if isTrainingProgramMode was also restored as
        // true.
        if (controlModeBackup != null) {
            controlMode = (DeviceConnection.ControlMode)controlModeBackup;
            RufusRegistry.getInstance().getSession().setToManualMode();
        } else {
            // Consumes point 0 as the first setpoint and point 1 as its end, leaving programStep
            // at 2 for programTickListener.
            if ((isTrainingProgramMode) && (trainingProgram != null)) {
                controlMode = trainingProgram.getValueType();
                programStep = 0;
                setpoint = trainingProgram.getY(programStep++).floatValue();
                nextSetpointTime = trainingProgram.getRoundedX(programStep++);
                RufusRegistry.getInstance().getSession().setToTrainingProgramMode();
            } else {
                // Any launch without a manual mode and without a usable program ends up here,
                // which opens the error dialog below.
                app.download.FileLogger.warn(TAG, "No control mode parameter found. Taking default: SPEED_MODE");
                programLoadFailed = true;
                controlMode = DeviceConnection.ControlMode.SPEED_MODE;
            }
        }

        // onCreate skips showControlPanel in this case, so the control panel appears only after
        // the user confirms the dialog.
        if (this.programLoadFailed) {
            app.download.FileLogger.warn(TAG, "Error loading program, changing to manual mode.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error loading training file!")
                    .setMessage("This might be due to syntax errors.\nStarting manual speed control mode...")
                    .setCancelable(false)
                    .setPositiveButton(R.string.alertOKText,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            safetyRopeAlertShown = false;
                            showControlPanel();
                        }
                    });
            builder.create().show();
            this.isTrainingProgramMode = false;
            this.controlMode = DeviceConnection.ControlMode.SPEED_MODE;
            RufusRegistry.getInstance().getSession().setToManualMode();
        } else {
            // This listener replaces timerTickListener, which onCreate attached before calling
            // restoreState. Swapping that order would lose the program listener.
            if (!isEncryptedBackup) {
                trainingChronometer.setOnChronometerTickListener(programTickListener);
            }
        }
    }

    public TrainingProgramSeries getTrainingProgram() {
        return trainingProgram;
    }

    public boolean isTrainingProgramModeActive() {
        return isTrainingProgramMode;
    }

    /**
     * The returned object can change: at program end programTickListener builds a new one and asks
     * plotsFragment to refresh its series.
     */
    public ReadingHistory getManualSetpointSession() {
        return manualSetpointSession;
    }

    public ReadingHistory getSpeedSession() {
        return speedSession;
    }

    public HistorySeries getHeartRateHistogram() {
        return heartRateHistogram;
    }

    public ReadingHistory getHrmSession() {
        return hrmSession;
    }

    public TrainingSession getPerformanceData() {
        return performanceData;
    }


    /**
     * Maps the pager positions to the fragments held by the activity. It keeps a WeakReference to
     * the activity and expects the fragments to exist whenever the pager asks for an item.
     */
    public static class TrainingPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        final private WeakReference<TrainingActivity> activityRef;
        /**
         * Static, so every new adapter overwrites the titles for all adapters, and getPageTitle
         * indexes it with the same positions as getItem.
         */
        private static String[] pageTitles;
        int pageCount;

        public TrainingPagerAdapter(FragmentManager fm, Context context, TrainingActivity host) {
            super(fm);
            // set tab bar titles
            boolean showAutopilotTab =
                    (RufusRegistry.getInstance().getConnection().getTelemetry().isActive() &&
                            RufusRegistry.getInstance().getConnection().getTelemetry().isEngaged()) ||
                            RufusRegistry.getInstance().getConnection().getUser().getPreferences().isDebugOutputEnabled();
            // The autopilot page is fifth and appears when telemetry is both active and engaged,
            // or when debug output is on. The page count follows the title array chosen here (5 or
            // 4).
            if( showAutopilotTab ) {
                pageTitles = context.getResources().getStringArray(R.array.trainingScreenTabsTitlesAutopilot);
                pageCount = 5;
            } else {
                pageTitles = context.getResources().getStringArray(R.array.trainingScreenTabsTitles);
                pageCount = 4;
            }

            this.activityRef = new WeakReference<>(host);

        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        /**
         * Position 0, and any position not listed, returns performanceFragment. Tab indices 1 and
         * 2 are used elsewhere for plots and histogram updates.
         */
        @Override
        public Fragment getItem(int i) {
            final TrainingActivity host = this.activityRef.get();
            switch (i) {
                case 1: return host.plotsFragment;
                case 2: return host.histogramFragment;
                case 3: return host.mapFragment;
                case 4:
                    return host.dashboardFragment;
            }
            return host.performanceFragment;
        }
    }

    /**
     * Replaces any open panel with a fresh one built from the current mode, setpoint, heading and
     * program flag. The "Control Panel" tag is how the handlers later find it to push setpoints
     * and button states.
     */
    private void showControlPanel() {
        if( !safetyRopeAlertShown) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ControlPanelFragment prev = (ControlPanelFragment) getSupportFragmentManager().findFragmentByTag("Control Panel");
            if (prev != null) {
                ft.remove(prev);
            }
            ControlPanelFragment controlFragment = ControlPanelFragment.newInstance(controlMode, setpoint, displayedValue, isTrainingProgramMode);
            controlFragment.show(ft, "Control Panel" );
        }
    }


    @Override
    public void onBackPressed() {
        // Any state other than 1004 leaves the screen normally. In state 1004 back only stops
        // motion, and the exit dialog follows when StateHandler sees state 1003.
        if (RufusRegistry.getInstance().getSession().getCurrentState() != 1004) {
            if( RunTabFragment.getStateLog() != null){
                RunTabFragment.getStateLog().writeTimestampedLine( "gui TRAINING_ACTIVITY null back_button_clicked" );
                RunTabFragment.getStateLog().flush();
            }
            super.onBackPressed();

        } else {
            motionController.stopMotion();
            exitOnBack = true;

            if( RunTabFragment.getStateLog() != null){
                RunTabFragment.getStateLog().writeTimestampedLine( "gui TRAINING_ACTIVITY null back_button_clicked" );
                RunTabFragment.getStateLog().writeTimestampedLine( "rufus:core MOVING IDLE stop_motion" );
                RunTabFragment.getStateLog().flush();
            }

        }
    }

    /**
     * Order matters here. The chronometers must exist before restoreState swaps listeners.
     * sessionConfig must be set before the loggers and handlers use it. The loggers must be opened
     * before saveTrainingRun counts the folder's files and reads trainingPerformanceLogger's name.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionSettings = RufusRegistry.getInstance().getConnection();
        userProfile = connectionSettings.getUser();

        // Heart-rate zones come from the user's maximum heart rate, and performanceData uses the
        // body weight, presumably for the calorie figures it reports later.
        histogramSettings = new HeartRateZones(userProfile.getMaxHeartRate());
        performanceData = new TrainingSession(userProfile.getWeight());

        setContentView(R.layout.trainingscreen_sidepanel);

        // Configure the pager
        ViewPager viewPager = findViewById(R.id.tabsViewpager);
        // A limit of 5 keeps every page (at most five) alive, so page fragments are not recreated
        // when switching tabs.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(new TrainingPagerAdapter(getSupportFragmentManager(), this, this));

        // Configure tab bar
        tabLayout = findViewById(R.id.tabsBar);
        tabLayout.setupWithViewPager(viewPager);

        // Taken once here, so the session folder name and the run's start time agree.
        startTime = ServerClock.getCurrentTime();

        // training chronometer
        trainingChronometer = findViewById(R.id.chronometer);
        // The base is set but the chronometer is not started. Time counts only after
        // onMotionStarted.
        trainingChronometer.setBase(SystemClock.elapsedRealtime());
        trainingChronometer.setOnChronometerTickListener(timerTickListener);

        // Started immediately so the link statistics cover the whole screen lifetime.
        ftdiChronometer = findViewById(R.id.ftdiChronometer);
        ftdiChronometer.setBase(SystemClock.elapsedRealtime());
        ftdiChronometer.setOnChronometerTickListener(ftdiTickListener);
        ftdiChronometer.start();



        elapsedTime = 0L;

        // Position is reset so that distance, distance-based program steps and the final run
        // distance start at zero for this session.
        motionController = RufusRegistry.getInstance().getSession();
        motionController.resetPositionToZero();


        LinearLayout ma = findViewById(R.id.layoutTrainingScreen);

        nrfBatteryText = findViewById(R.id.nrfBatteryStatusPercentage);
        nrfBatteryBar = findViewById(R.id.nrfBatteryProgressBar);
        rufusBatteryText = findViewById(R.id.rufusBatteryStatusPercentage);
        rufusBatteryBar = findViewById(R.id.rufusBatteryProgressBar);
        heartRateBatteryText = findViewById(R.id.heartrateBatteryStatusPercentage);
        heartRateBatteryBar = findViewById(R.id.heartrateBatteryProgressBar);
        heartRateInfoText = findViewById(R.id.heartRateInfoText);
        avgHeartRateUnit = findViewById(R.id.avgHeartRateUnit);
        speedInfoText = findViewById(R.id.speedInfoText);
        avgSpeedInfoText = findViewById(R.id.avgSpeedInfoText);
        speedUnit = findViewById(R.id.speedUnit);
        speedLabel = findViewById(R.id.speedLabel);
        distanceInfoText = findViewById(R.id.distanceInfoText);

        debugLabel1 = findViewById(R.id.debug1);
        debugLabel2 = findViewById(R.id.debug2);
        debugLabel3 = findViewById(R.id.debug3);
        debugLabel4 = findViewById(R.id.debug4);
        debugLabel5 = findViewById(R.id.debug5);
        debugLabel6 = findViewById(R.id.debug6);
        debugLabel7 = findViewById(R.id.debug7);


        // Link statistics restart for each screen, but the EncodedPort counters shown next to them
        // do not.
        maxDeltaTime = 0;
        dropoutCounter = 0;
        inDropout = false;

        lowerSidePanel = findViewById(R.id.lowerSidePanel);
        lowerSidePanelDebug = findViewById(R.id.lowerSidePanelDebug);

        // Only this root layout gets the click listener here, and its id is one of those onClick
        // maps to the control panel.
        ma.setOnClickListener(this);

        // Must run before applyControlMode and the handler registration below, which read
        // controlMode and isTrainingProgramMode.
        this.restoreState(getIntent().getExtras());

        sessionConfig = userProfile.getPreferences();
        // An empty optional becomes 0, which applyControlMode and the loggers treat as no
        // constraint.
        velocityConstraint = sessionConfig.getSpeedConstraint().orElse(0f);
        pulseConstraint = sessionConfig.getPulseConstraint().orElse(0f);

        rssiToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        // Starting the clock here gives the sensor 10 s before the watchdog greys the heart-rate
        // battery display.
        this.lastSensorTime = ServerClock.getCurrentTime();

        if (RunTabFragment.getStateLog() != null) {
            RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null null");
            RunTabFragment.getStateLog().flush();
        }

        // The defaults are stored first because applyControlMode reads them back as the manual
        // setpoint.
        performanceData.setSpeedSetpoint(sessionConfig.getSpeedDefaultSetpoint());
        performanceData.setPaceSetpoint(sessionConfig.getPaceDefaultSetpoint());
        performanceData.setPulseSetpoint(sessionConfig.getPulseDefaultSetpoint());
        applyControlMode();
        TrainingGoal config = sessionConfig.getPlotParameters();
        // The heading default seeds the value passed to the control panel.
        displayedValue = sessionConfig.getHeadingDefaultSetpoint();

        long limit;
        long step;
        ReadingHistory.ReadingAxis readingAxis;

        // History axis scaling. On DISTANCE the limit and step come straight from the goal. On
        // TIME both are in ms: cappedDuration 3600 gives a limit of 3,600,000 ms, and getTimeRange() 5
        // gives a step of 5 × 60 × 1000 = 300,000 ms.
        switch (config.getType()) {
            case DISTANCE:
                readingAxis = ReadingHistory.ReadingAxis.DISTANCE;
                limit = config.cappedDistance();
                step = (long) config.getDistance();
                break;
            default:
                readingAxis = ReadingHistory.ReadingAxis.TIME;
                limit = config.cappedDuration() * 1000L;
                step = (long) (config.getTimeRange() * 60.0 * 1000.0);
                break;
        }
        // All three histories share the axis, limit and step chosen above. For example, a TIME
        // goal of 3600 s with a 5-minute range gives limit 3,600,000 and step 300,000.
        hrmSession = new ReadingHistory("HRM", limit, step, readingAxis);
        heartRateHistogram = new HistorySeries("HRHistogram",histogramSettings.getPercent50(), histogramSettings.getAdjustedMax());
        speedSession = new ReadingHistory("Speed", limit, step, readingAxis);
        manualSetpointSession = new ReadingHistory("ManualSetpoints", limit, step, readingAxis);

        // For example, PULSE_MODE in program mode gives file names such as
        // program_pulse_mode_speed_log.txt. A mode other than speed or pulse keeps the
        // unknown_mode_ prefix.
        String logFileNamePrefix = "unknown_mode_";
        switch( controlMode ) {
            case SPEED_MODE:
                if( ! isTrainingProgramMode ) {
                    logFileNamePrefix = "manual_speed_mode_";
                } else {
                    logFileNamePrefix = "program_speed_mode_";
                }
                break;
            case PULSE_MODE:
                if( ! isTrainingProgramMode ) {
                    logFileNamePrefix = "manual_pulse_mode_";
                } else {
                    logFileNamePrefix = "program_pulse_mode_";
                }
                break;
            default:
                break;
        }

        // Placeholders are used until the first pace update, since SpeedHandler refreshes the pace
        // text only periodically.
        if ( sessionConfig.getPaceDisplay() == SettingsModel.PaceDisplay.PACE) {
            speedInfoText.setText("--:--");
            avgSpeedInfoText.setText("--:-- /");
            speedLabel.setText(getResources().getText(R.string.paceLabel));
            speedUnit.setText(getResources().getText(R.string.paceUnit));
        }

        // The pattern uses the default locale and time zone, so the folder name reflects local
        // time, for example 2020-05-01_09-30-00 for a start at 09:30.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        this.sessionTimestamp = sdf.format(new Date(startTime));
        this.sessionFolder = DeviceConnection.StoragePaths.sessionsDir(RufusRegistry.getInstance().getConnection().getUser()) + "/" + this.sessionTimestamp;

        // Each logger opens its file in the session folder and writes a header describing its
        // columns. The handlers write their values in that column order.
        speedLogger = new FileLogger(logFileNamePrefix + "speed_log.txt");
        speedLogger.openLogFile(this.sessionFolder, false);
        speedLogger.writeComment("timestamp, desired speed [km/h], measured speed [km/h], angular speed [rad/s]");

        rpmLogger = new FileLogger(logFileNamePrefix + "rpm_log.txt");
        rpmLogger.openLogFile(this.sessionFolder, false);
        rpmLogger.writeComment("timestamp, left [RPM], right [RPM]");

        commandedSpeedLogger = new FileLogger(logFileNamePrefix + "speed_commanded_log.txt");
        commandedSpeedLogger.openLogFile(this.sessionFolder, false);
        commandedSpeedLogger.writeComment("timestamp, commanded speed [km/h], commanded angular speed [rad/s]");

        pulseLogger = new FileLogger(logFileNamePrefix + "pulse_log.txt");
        pulseLogger.openLogFile(this.sessionFolder, false);
        pulseLogger.writeComment("timestamp, desired pulse [bpm], measured pulse [bpm]");

        errorLogger = new FileLogger(logFileNamePrefix + "error_log.txt");
        errorLogger.openLogFile(this.sessionFolder, false);
        errorLogger.writeComment("timestamp, occured errors ");

        moduleStatusLogger = new FileLogger(logFileNamePrefix + "module_status_log.txt");
        moduleStatusLogger.openLogFile(this.sessionFolder, false);
        moduleStatusLogger.writeComment("timestamp, module code, status code, combined code");

        stateLogger = new FileLogger(logFileNamePrefix + "state_log.txt");
        stateLogger.openLogFile(this.sessionFolder, false);
        stateLogger.writeComment("timestamp, states");

        rssiLogger = new FileLogger(logFileNamePrefix + "rssi_log.txt");
        rssiLogger.openLogFile(this.sessionFolder, false);
        rssiLogger.writeComment("timestamp, rssi info");

        parameterLogger = new FileLogger(logFileNamePrefix + "parameters_log.txt");
        parameterLogger.openLogFile(this.sessionFolder, false);
        parameterLogger.writeComment("timestamp, parameter key, parameter value");

        metaDataLogger = new FileLogger(logFileNamePrefix + "meta_data_log.txt");
        metaDataLogger.openLogFile(this.sessionFolder, false);
        metaDataLogger.writeComment("timestamp, meta data key, meta data value");

        motorVoltageLogger = new FileLogger(logFileNamePrefix + "motor_voltage_log.txt");
        motorVoltageLogger.openLogFile(this.sessionFolder, false);
        motorVoltageLogger.writeComment("timestamp, motor voltage [V]");

        motorTemperatureLogger = new FileLogger(logFileNamePrefix + "motor_temperature_log.txt");
        motorTemperatureLogger.openLogFile(this.sessionFolder, false);
        motorTemperatureLogger.writeComment("timestamp, motor temperature [C]");

        handleBarVoltageLogger = new FileLogger(logFileNamePrefix + "handle_bar_voltage_log.txt");
        handleBarVoltageLogger.openLogFile(this.sessionFolder, false);
        handleBarVoltageLogger.writeComment("timestamp, handle bars voltage (analog 1) [V]");

        motorCurrentLogger = new FileLogger(logFileNamePrefix + "motor_current_log.txt");
        motorCurrentLogger.openLogFile(this.sessionFolder, false);
        motorCurrentLogger.writeComment("timestamp, total motor current [A], left motor Current [A] (optional), right motor Current [A] (optional)");

        beltVoltageLogger = new FileLogger(logFileNamePrefix + "belt_voltage_log.txt");
        beltVoltageLogger.openLogFile(this.sessionFolder, false);
        beltVoltageLogger.writeComment("timestamp, belt Voltage [V]");

        distanceLogger = new FileLogger(logFileNamePrefix + "traveled_distance_log.txt");
        distanceLogger.openLogFile(this.sessionFolder, false);
        distanceLogger.writeComment("timestamp, traveled distance [km]");

        // Has no mode prefix. logPerformanceSample writes one CSV row per chronometer tick in the
        // header's column order.
        activityDataLogger = new FileLogger("activity_data_log.csv");
        activityDataLogger.openLogFile(this.sessionFolder, false);
        activityDataLogger.writeComment("speed, distance, cadence, hr, latitude, longitud, altitude, time, setPoint, calories, gpsAccuracy, r [rad], p [rad], y [rad] ");

        // Only created here. saveTrainingRun needs its file name now, and saveTrainingPerformance
        // opens it at the end.
        trainingPerformanceLogger = new FileLogger(logFileNamePrefix + "training_performance_log.txt");

        // The tablet GPS log only exists when isGpsEnabled() is true, which is the flag logged
        // as guiOptionEnableGPS. Otherwise gpsLogger stays null and onLocationChanged skips
        // writing.
        if (sessionConfig.isGpsEnabled()) {
            gpsLogger = new FileLogger(logFileNamePrefix + "GPS_log.txt");
            gpsLogger.openLogFile(this.sessionFolder, false);
            gpsLogger.writeComment("timestamp, longitude, latitude, altitude, offset, accuracy, speed, bearing, distance");
        }

        // Receives the raw strings from DebugLogHandler.
        debugDataLogger = new FileLogger(logFileNamePrefix + "debug_data_log.txt");
        debugDataLogger.openLogFile(this.sessionFolder, false);
        debugDataLogger.writeComment("timestamp, timestamp on RUFUS, [LOGLEVEL], message ");

        poseLogger = new FileLogger(logFileNamePrefix + "pose_log.txt");
        poseLogger.openLogFile(this.sessionFolder, false);
        poseLogger.writeComment("timestamp tablet, timestamp sensor, x [m], y [m], z [m], r [rad], p [rad], y [rad]" );

        imuLogger = new FileLogger(logFileNamePrefix + "imu_log.txt");
        imuLogger.openLogFile(this.sessionFolder, false);
        imuLogger.writeComment("timestamp tablet, ori_r [rad], ori_p [rad], ori_y [rad], vel_x [m/s], vel_y [m/s], vel_z [m/s], acc_x [m/s^2], acc_y [m/s^2], acc_z [m/s^2], vel_r [rad/s], vel_p [rad/s], vel_y [rad/s], acc_r [rad/s^2], acc_p [rad/s^2], acc_y [rad/s^2]" );

        gnssLogger = new FileLogger(logFileNamePrefix + "gnss_log.txt");
        gnssLogger.openLogFile(this.sessionFolder, false);
        gnssLogger.writeComment("timestamp tablet, latitude, longitude, altitude, horizontal accuracy, vertical accuracy, velocity, course, geometric dilution of precision, time dilution of precision, position dilution of precision, horizontal dilution of precision, vertical dilution of precision, fix, fix OK, diff, number of satellites, satellite information, rtcm information");

        routeLogger = new FileLogger(logFileNamePrefix + "route_log.txt");
        routeLogger.openLogFile(this.sessionFolder, false);
        routeLogger.writeComment("timestamp tablet, latitude, longitude, added");

        batteryChargeLogger = new FileLogger(logFileNamePrefix + "battery_charge_log.txt");
        batteryChargeLogger.openLogFile(this.sessionFolder, false);
        batteryChargeLogger.writeComment("timestamp, state of charge, amperehours used since turned on");

        // Its rows come from ftdiTickListener, once per ftdiChronometer tick.
        communicationLogger = new FileLogger(logFileNamePrefix + "communication_statistics.txt");
        communicationLogger.openLogFile(this.sessionFolder, false);
        communicationLogger.writeComment("timestamp, messages sent, bytes sent, messages received, bytes received, bytes discarded, CRC error, DLE error, delta time, max delta time, no. delta time > 1s, lost bytes, found bytes");

        // Each handler holds only a WeakReference to this activity, so queued messages that arrive
        // after the activity is gone are dropped.
        stateHandler = new StateHandler(this);
        motorVoltageHandler = new MotorVoltageHandler(this);
        motorTemperatureHandler = new MotorTemperatureHandler(this);
        beltVoltageHandler = new BeltVoltageHandler(this);
        motorCurrentHandler = new MotorCurrentHandler(this);
        speedHandler = new SpeedHandler(this);
        commandedSetpointHandler = new CommandedSetpointHandler(this);
        positionHandler = new PositionHandler(this);
        errorHandler = new ErrorHandler(this);
        moduleStatusHandler = new ModuleStatusHandler(this);
        pulseHandler = new PulseHandler(this);
        parameterList = new ParameterList();
        reconfigureHandler = new ReconfigureHandler(this);
        debugLogHandler = new DebugLogHandler(this);
        poseHandler = new PoseHandler(this);
        imuHandler = new ImuHandler(this);
        gpsHandler = new GpsHandler(this);
        autopilotHandler = new AutopilotHandler(this);
        heartRateSetpointHandler = new HeartRateSetpointHandler(this);
        velocitySetpointHandler = new VelocitySetpointHandler(this);
        batteryHandler = new BatteryHandler(this);
        remoteBatteryHandler = new RemoteBatteryHandler(this);


        // Created on the main thread, so the watchdog and the UI helpers touch views on that
        // thread.
        this.uiHandler = new Handler();
        this.sensorWatchdog = new Runnable() {
            @Override
            public void run() {
                final TrainingActivity self = TrainingActivity.this;
                // Reposting first keeps the 500 ms cycle alive even when the check below changes
                // nothing.
                self.uiHandler.postDelayed(this, 500L);
                // For example, if the last heart rate came 10,500 ms ago, the bar turns grey and
                // the text becomes ----%. A new heart rate alone does not restore it; that happens
                // through onBatteryLevel or onServiceConnected.
                if ((ServerClock.getCurrentTime() - self.lastSensorTime > 10000L) ||
                        self.bioSensorBinder == null) {
                    setProgressDrawableOnUiThread(self.heartRateBatteryBar, ContextCompat.getDrawable(getApplicationContext(),R.drawable.battery_progress_color_gray));
                    setTextOnUiThread(self.heartRateBatteryText, "----%");
                }
            }
        };
        // The first check runs 500 ms after creation. onDestroy removes the callback.
        this.uiHandler.postDelayed(this.sensorWatchdog, 500L);



        // register the rufus controller for message passing to the GUI
        motionController.setDynamicReconfiguration(reconfigureHandler);
        // The done handler is speedHandler, so speed messages arrive through that registration.
        motionController.setPositionHandler(positionHandler);
        motionController.setDoneHandler(speedHandler);
        motionController.setCommandedMotorSpeedsHandler(commandedSetpointHandler);
        motionController.setMotorVoltageHandler(motorVoltageHandler);
        motionController.setMotorTemperatureHandler(motorTemperatureHandler);
        motionController.setMotorCurrentHandler(motorCurrentHandler);
        motionController.setStateHandler(stateHandler);
        motionController.setErrorHandler(errorHandler);
        motionController.setModuleStatusHandler(moduleStatusHandler);
        motionController.setPulseHandler(pulseHandler);
        motionController.setBeltVoltageHandler(beltVoltageHandler);
        motionController.setDebugLogDataHandler(debugLogHandler);
        motionController.setStateOfChargeHandler(batteryHandler);
        // Only the setpoint handler for the active mode is registered, so setpoint echoes for the
        // other quantity are not handled here.
        switch (controlMode) {
            case SPEED_MODE:
                motionController.setVelocitySetpointHandler(velocitySetpointHandler);
                break;
            case PULSE_MODE:
                motionController.setHeartRateSetpointHandler(heartRateSetpointHandler);
                break;
            default:
                break;
        }

        // Pose, IMU, GNSS, autopilot and remote control data are registered whatever the control
        // mode.
        motionController.setPoseHandler(poseHandler);
        motionController.setImuHandler(imuHandler);
        motionController.setGPSHandler(gpsHandler);
        motionController.setAutopilotHandler(autopilotHandler);
        motionController.setRemoteControlHandler(remoteBatteryHandler);

        lastLocation = null;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates come from the GPS provider at most every 1000 ms and 10 m. Without permission
        // the SecurityException is only logged and the session runs without tablet location.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 10.0f, this);
        } catch (SecurityException e) {
            app.download.FileLogger.error(TAG, "Could not request location updates", e);
        }
        // The route recorder starts empty for each screen.
        gpxRecorder = new GpxRoute();

        // setParameter pushes key and value strings to the device configuration. The values are
        // formatted with Float.toString and Integer.toString.
        motionController.setParameter("config.user.userId", Integer.toString(userProfile.getUserId()) );
        motionController.setParameter("config.pulsecontrol.pifuzzy.velocity.min", Float.toString(sessionConfig.getPulseControlMinSpeed() ));
        motionController.setParameter("config.battery.maxCapacity", Float.toString(connectionSettings.getMaxBatteryCapacityInAh()));
        // The response-time tuning below is only pushed when isDeveloperSettingsEnabled() is false, which is
        // the flag logged as guiOptionEnableDeveloperSettings. With that flag set, the device
        // values are left as they are.
        if( !sessionConfig.isDeveloperSettingsEnabled() ) {
            // All three response settings push the same value here.
            switch (sessionConfig.getRemoteControlResponse()) {
                case FAST:
                case MODERATE:
                case SLOW:
                    motionController.setParameter("config.remote.omega.omega", "1.5");
                    break;
                default:
                    break;
            }
            // A faster response pushes a larger d and p_large_e: FAST 12/0.3, MODERATE 10/0.25,
            // SLOW 8/0.2. Other values leave the device settings unchanged.
            switch (sessionConfig.getHeartRateControlResponse()) {
                case FAST:
                    motionController.setParameter("config.pulsecontrol.pifuzzy.pid.d", "12");
                    motionController.setParameter("config.pulsecontrol.pifuzzy.pid.p_large_e", "0.3");
                    break;
                case MODERATE:
                    motionController.setParameter("config.pulsecontrol.pifuzzy.pid.d", "10");
                    motionController.setParameter("config.pulsecontrol.pifuzzy.pid.p_large_e", "0.25");
                    break;
                case SLOW:
                    motionController.setParameter("config.pulsecontrol.pifuzzy.pid.d", "8");
                    motionController.setParameter("config.pulsecontrol.pifuzzy.pid.p_large_e", "0.2");
                    break;
                default:
                    break;
            }
        }

        // When isDryRunEnabled() is true, which is the flag logged as guiOptionIsDryRun, the device
        // battery starts grey with no percentage. The first BatteryHandler message turns it green.
        if (connectionSettings.isDryRunEnabled()) {
            rufusBatteryBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.battery_progress_color_gray));
            rufusBatteryText.setText("----%");
        }

        // Writes key-value lines describing the app, device, options and program. These are the
        // lines the option comments above refer to by their keys.
        if( metaDataLogger != null ){
            metaDataLogger.writeTimestampedLine("userDataFolder " + DeviceConnection.StoragePaths.sessionsDir(userProfile) );
            metaDataLogger.writeTimestampedLine("userProgramsFolder " + "training_programs");
            try{
                // Reads the installed version name. If the lookup fails, the error text is logged
                // in place of the version.
                String versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
                metaDataLogger.writeTimestampedLine("appVersion " + versionName);
            }catch( PackageManager.NameNotFoundException e){
                metaDataLogger.writeTimestampedLine( "Error trying to read version name. " + e.getMessage());
                app.download.FileLogger.error(TAG, "Error recovering version name.",e );
            }
            metaDataLogger.writeTimestampedLine( "rufusProtocolVersion " + RufusMessageCodec.getProtocolVersion()  );
            BioSensorService.BioSensorType bioSensorType = sessionConfig.getBioSensorConnectionType();
            metaDataLogger.writeTimestampedLine("bioSensorConnectionType " + bioSensorType );
            metaDataLogger.writeTimestampedLine("bioSensorConnectionId "+ sessionConfig.getDeviceNames().get(bioSensorType));
            metaDataLogger.writeTimestampedLine("sessionFolder " + sessionFolder);

            // Stays "unknown" unless the extras flag program mode. The plan fields below default
            // to 0 when absent.
            String runningProgram = "unknown";
            Bundle b = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            if( b != null ) {
                if( b.getBoolean("isTrainingProgramMode", false)){
                    runningProgram = b.getString("trainingProgramFileName","");
                }
            }

            metaDataLogger.writeTimestampedLine("programName " + runningProgram);
            metaDataLogger.writeTimestampedLine("planId " + b.getInt("planId", 0) );
            metaDataLogger.writeTimestampedLine("planStep " + b.getInt("planStep",0));
            metaDataLogger.writeTimestampedLine("userWorkoutId " + b.getInt("userWorkoutId",0));
            metaDataLogger.writeTimestampedLine("androidVersion " + android.os.Build.VERSION.RELEASE );
            metaDataLogger.writeTimestampedLine("androidSdk "+android.os.Build.VERSION.SDK_INT );
            metaDataLogger.writeTimestampedLine("tabletBuildManufacturer "+ android.os.Build.MANUFACTURER);
            metaDataLogger.writeTimestampedLine("tabletBuildModel "+ android.os.Build.MODEL);
            metaDataLogger.writeTimestampedLine("tabletBuildSerial "+ android.os.Build.SERIAL);
            metaDataLogger.writeTimestampedLine("tabletBuildId " + android.os.Build.ID );
            metaDataLogger.writeTimestampedLine("tabletBuildDevice "+ android.os.Build.DEVICE);
            metaDataLogger.writeTimestampedLine("tabletBuildProduct "+ android.os.Build.PRODUCT );
            metaDataLogger.writeTimestampedLine("tabletBuildHardware "+ android.os.Build.HARDWARE );
            metaDataLogger.writeTimestampedLine("tabletBuildDisplay "+ android.os.Build.DISPLAY );
            // restricted to Samsung Tablet:
            try{
                // Reads a system property through reflection. Any exception is swallowed, so on
                // devices without the property the line is just missing.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class );
                String samsungTabletSerialNumber = (String)(get.invoke(c,"ril.serialnumber", "unknown" ));
                metaDataLogger.writeTimestampedLine("tabletSamsungSerial " + samsungTabletSerialNumber);
            }catch( Exception exc){ }

            // These values come from the same settings objects that drive the behavior above, so
            // the log matches what this session actually used.
            metaDataLogger.writeTimestampedLine("guiOptionIsDryRun " + connectionSettings.isDryRunEnabled());
            metaDataLogger.writeTimestampedLine("guiOptionEnableDebugOutput " + sessionConfig.isDebugOutputEnabled());
            metaDataLogger.writeTimestampedLine("guiOptionEnableDeveloperSettings " + sessionConfig.isDeveloperSettingsEnabled());
            metaDataLogger.writeTimestampedLine("guiOptionEnableGPS " + sessionConfig.isGpsEnabled());
            metaDataLogger.writeTimestampedLine("guiOptionEnablePose " + "true" );
            metaDataLogger.writeTimestampedLine("guiOptionEnableRSSIFeature "+ sessionConfig.isRssiMeasurementEnabled());
            metaDataLogger.writeTimestampedLine("guiOptionVelocityConstraint " + String.valueOf(sessionConfig.getSpeedConstraint().orElse(-1f)));
            metaDataLogger.writeTimestampedLine("guiOptionPulseConstraint " + String.valueOf(sessionConfig.getPulseConstraint().orElse(-1f)));
            metaDataLogger.writeTimestampedLine("guiOptionRemoteControlResponseTime " + sessionConfig.getRemoteControlResponse());
            metaDataLogger.writeTimestampedLine("guiOptionsHeartRateResponseTime " + sessionConfig.getHeartRateControlResponse());
            metaDataLogger.writeTimestampedLine("guiOptionsUSBConnectionType " + connectionSettings.getConnectionType());

            if( isTrainingProgramMode && (trainingProgram != null) ){

                metaDataLogger.writeTimestampedLine("trainingExecutableName " + trainingProgram.getTitle());
                metaDataLogger.writeTimestampedLine("trainingExecutableSetpointType " + trainingProgram.getValueType() );
                metaDataLogger.writeTimestampedLine("trainingExecutableIntervalType " + trainingProgram.getUnit().toString());

                // Each point is written as x,y between bars. Two points give |x0,y0|x1,y1|.
                String serializedProgram="|";
                for( int i = 0; i < trainingProgram.size(); i++ ){
                    serializedProgram += trainingProgram.getX(i) + "," + trainingProgram.getY(i) + "|";
                }
                metaDataLogger.writeTimestampedLine("trainingExecutableSetPoints " + serializedProgram);
            }

        }

        // Training Plot Screen Setup
        geoidModel = new GeoidUndulationTable(getResources());

        // The fragments are built after the adapter was set. They must be in place before the
        // pager asks getItem, which reads these fields.
        performanceFragment = new DashboardTabFragment();
        plotsFragment = new TrainingPlotsFragment();
        histogramFragment = new HeartRateHistogramFragment();
        mapFragment = new TrainingMapFragment();
        // Uses the permission flag restored from the extras.
        mapFragment.setMyLocationEnabled(hasFineLocationPermission);
        dashboardFragment = new AutopilotTabFragment();

        // Runs after the loggers are opened, so the recorded file count includes their files.
        this.saveTrainingRun();

        // On a failed load, the error dialog's OK button opens the panel instead.
        if (!programLoadFailed) {
            showControlPanel();
        }
    }

    /**
     * The normal and debug lower panels are shown in turn. The debug panel only changes when
     * isDebugOutputEnabled() is set.
     */
    public void showLowerSidePanel(){
        if(lowerSidePanel != null ){
            lowerSidePanel.setVisibility(View.VISIBLE);
        }
        if(lowerSidePanelDebug != null ){
            if( this.sessionConfig.isDebugOutputEnabled()){
                lowerSidePanelDebug.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Mirror of showLowerSidePanel. It hides the normal panel and, when debug output is on, shows
     * the debug panel.
     */
    public void hideLowerSidePanel(){
        if(lowerSidePanel != null ){
            lowerSidePanel.setVisibility(View.INVISIBLE);
        }
        if(lowerSidePanelDebug != null ){
            if( this.sessionConfig.isDebugOutputEnabled()){
                lowerSidePanelDebug.setVisibility(View.VISIBLE);
            }
        }
    }



    @Override
    public void onClick(View v) {

        // Show control panel when one of the tabs is clicked
        app.download.FileLogger.debug(TAG, "Screen clicked! view Id: " + v.getId() );

        // Only these layout ids open the control panel. Clicks on any other view are logged and
        // ignored.
        switch( v.getId() ) {
            case R.id.layoutTrainingScreen:
            case R.id.layout_dashboard:
            case R.id.layout_map_tab:
            case R.id.layoutPlots:
            case R.id.layout_heart_rate_histogram:
            case R.id.layout_autopilot_tab:
                showControlPanel();
                break;
            default:
                break;
        }
    }


    /**
     * Binds the sensor service once, and re-registers the location updates and both broadcast
     * receivers that onPause releases.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Connect to biosensor only if not already connected
        if (!isServiceBound) {
            // The sensor type picks the service class. A type not listed leaves the intent null.
            Intent intent = null;
            switch (sessionConfig.getBioSensorConnectionType()) {
                case ANT:
                    intent = new Intent(this, AntPlusHeartMonitorConnectionManager.class);
                    break;
                case BT_SMART:
                    intent = new Intent(this, BTSmartHRMConnectionManager.class);
                    break;
                case BLUETOOTH:
                    intent = new Intent(this, com.alvedor.rufus.sensor.biosensor.BTHeartMonitorConnectionManager.class);
                    break;
                case MOCKUP:
                    intent = new Intent(this, BluetoothMockupConnectionManager.class);
                    break;
                default:
                    break;
            }
            // BIND_AUTO_CREATE starts the service if needed. onServiceConnected then registers
            // this activity as listener and connects the configured device.
            bindService(intent, bioSensorConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            isServiceBound = true;
        }

        // Requested again on each resume because onPause removes the updates.
        if (locationManager != null) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 10f, this);
            } catch (SecurityException e) {
                app.download.FileLogger.error(TAG, "SecurityException while requesting location updates: " + e.toString());
            }
        }

        // Registered on every resume and unregistered on every pause, so the calls stay paired.
        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        this.registerReceiver(this.mBatteryInfoReceiver, batteryIntentFilter);

        IntentFilter usbIntentFilter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        usbIntentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        this.registerReceiver(this.usbAttachReceiver, usbIntentFilter);

    }

    /**
     * Every pause stops motion and recording, not just a final exit. Saving happens only when the
     * activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mBatteryInfoReceiver);
        unregisterReceiver(usbAttachReceiver);

        // Pausing first fixes elapsedTime, which saveTrainingPerformance and finalizeTrainingRun
        // read below.
        this.onMotionStopped();
        motionController.stopMotion();
        trainingChronometer.destroyDrawingCache();

        // A finishing screen saves the session here, before the main screen starts again and its
        // Activities tab reads the session folders. Recording is stopped above, so elapsedTime
        // holds the final duration used in both the performance log and the TrainingRun.
        if (isFinishing()) {
            // Set before the JSON is built so the summary and the TrainingRun carry the mode.
            this.performanceData.setControlMode(controlMode);
            this.saveTrainingPerformance();

            this.finalizeTrainingRun();
        }

        // Stops tablet location updates while paused. onResume requests them again.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }


        if( RunTabFragment.getStateLog() != null){
            RunTabFragment.getStateLog().writeTimestampedLine( "gui TRAINING_ACTIVITY null on_pause" );
            RunTabFragment.getStateLog().writeTimestampedLine( "rufus:core MOVING IDLE stop_motion" );
            RunTabFragment.getStateLog().flush();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs after onPause, so the performance summary and the TrainingRun are already saved. This
     * method releases everything else.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        motionController.stopMotion();
        trainingChronometer.destroyDrawingCache();
        ftdiChronometer.destroyDrawingCache();

        // The loggers are closed and set to null, so any handler message that still arrives skips
        // its file write.
        closeLoggers();

        // When enabled, the route is written twice: as route.gpx in the session folder and as
        // temporary.gpx in the user's routes folder.
        if (!skipRouteSave) {
            gpxRecorder.setName(this.routeName);
            gpxRecorder.simplifyRoute();
            gpxRecorder.setFilePath(this.sessionFolder + "/route.gpx" );
            gpxRecorder.writeToFile();

            gpxRecorder.setFilePath(DeviceConnection.StoragePaths.routesDir(userProfile) + "/temporary.gpx");
            gpxRecorder.writeToFile();

        }

        // Nulling the fragments stops updatePerformanceTab and the plot updates from reaching
        // destroyed views.
        performanceFragment = null;
        plotsFragment = null;
        mapFragment = null;
        histogramFragment = null;
        dashboardFragment = null;

        // The listener is removed before unbinding so no sensor callbacks reach this activity
        // afterwards.
        if (bioSensorBinder != null) {
            bioSensorBinder.unregisterListener(this);
        }

        if (isServiceBound) {
            unbindService(bioSensorConnection);
            isServiceBound = false;
        }

        // Stops the 500 ms watchdog loop started in onCreate.
        this.uiHandler.removeCallbacks(sensorWatchdog);

        if( RunTabFragment.getStateLog() != null){
            RunTabFragment.getStateLog().writeTimestampedLine( "gui TRAINING_ACTIVITY null on_destroy");
            RunTabFragment.getStateLog().writeTimestampedLine( "rufus:core MOVING IDLE stop_motion" );
            RunTabFragment.getStateLog().flush();
        }
    }

    /**
     * Adds an open TrainingRun for this session at creation time. finalizeTrainingRun later finds
     * it as the last list entry and fills in the results.
     */
    protected void saveTrainingRun() {
        final int guestId = 0;
        // User id 0 is the guest. Guest sessions still write their log files, but no TrainingRun
        // is stored.
        if (userProfile.getUserId() == guestId) {
            /* Only training runs from registered users will be tracked and saved. */
            app.download.FileLogger.info(TAG, "Skipping to save initial training run for guest user");
            return;
        }

        /* Adjust the performance data object to have the correct start time. */
        this.performanceData.setStartTime(new Date(startTime));

        /* Add a new training run to the list of active training runs. */
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Starts as a zero-length placeholder: end equals start, duration and distance are 0,
        // selected is true and finished is false.
        TrainingRun run = new TrainingRun();
        // A missing userWorkoutId extra gives -1. finalizeTrainingRun uses the same default, so
        // the IDs still match.
        run.setActivityId(extras.getInt("userWorkoutId", -1));
        run.setUserId(userProfile.getUserId());
        run.setPlan(extras.getInt("planId", 0));

        run.setUnit(extras.getInt("planStep", 0));

        run.setTimeStart(new Date(startTime));
        run.setTimeEnd(new Date(startTime));
        run.setDuration(0.0);
        run.setDistance(0.0);
        run.setFolder(this.sessionTimestamp);
        // Only the name is read here. The file itself is opened and written in
        // saveTrainingPerformance.
        run.setFileName(this.trainingPerformanceLogger.getFileName());
        // Counts the files currently in the session folder. finalizeTrainingRun counts again at
        // the end.
        run.setNumberOfFiles((new File(this.sessionFolder)).list().length);
        run.setSerialNumber(connectionSettings.getSerialNumber());
        run.setSelected(true);
        run.setFinished(false);

        // The run is appended to the shared list and the whole list is saved. A save failure is
        // only logged, and the run stays in memory.
        userProfile.getActivities().add(run);

        /* Save list of training runs. */
        Saver<List<TrainingRun>> saver = new TrainingRunStore(this, userProfile.getUserId());
        try {
            saver.save(userProfile.getActivities());
        } catch (PreferencesException exception) {
            app.download.FileLogger.error(TAG, "Failed to save TrainingRuns: " + exception.getMessage());
        }
    }

    /**
     * Completes the run created by saveTrainingRun. It proceeds only if the last run is still
     * selected and matches both this launch's userWorkoutId and this session's folder; any
     * mismatch is logged and nothing is saved.
     */
    protected void finalizeTrainingRun() {
        final int guestId = 0;
        if (userProfile.getUserId() == guestId) {
            /* Only training runs from registered users will be tracked and saved. */
            app.download.FileLogger.info(TAG, "Skipping to save training run for guest user");
            return;
        }

        /* Get the active training run, should be last in list of activities. */
        List<TrainingRun> runs = userProfile.getActivities();
        TrainingRun run = null;

        // The last entry is read while holding the list's lock, so another holder of the same lock
        // cannot change the list between the empty check and the read.
        synchronized (runs) {
            if (runs.isEmpty()) {
                app.download.FileLogger.error(TAG, "Unable to save training run: no training runs");
                return;
            }
            run = runs.get(runs.size() - 1);
        }

        // A run already finalized has selected=false, so a second call stops here.
        if (!run.isSelected()) {
            app.download.FileLogger.error(TAG, "Could not update last run: is not active");
            return;
        }

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        int userWorkoutId = extras.getInt("userWorkoutId", -1);
        if (run.getActivityId() != userWorkoutId) {
            app.download.FileLogger.error(TAG, "Unable to save training run: last run has ID " + run.getActivityId() + " but expected " + userWorkoutId);
            return;
        }

        if (!run.getFolder().equals(this.sessionTimestamp)) {
            app.download.FileLogger.error(TAG, "Unable to save training run: invalid folder " + run.getFolder());
            return;
        }

        /* Update the active training run. */
        double distance_km = motionController.getCurrentPositionMeters() / 1000.0;
        // For example, 5234 m becomes 5.234 km, and an elapsedTime of 1,834,567 ms becomes a
        // duration of 1834 s, with the fraction dropped.
        double duration = (int) (this.elapsedTime / 1000.0);

        run.setTimeEnd(new Date(ServerClock.getCurrentTime()));
        run.setDuration(duration);
        run.setDistance(distance_km);
        // Counted again because more files may have appeared in the folder since the run was
        // created.
        run.setNumberOfFiles((new File(this.sessionFolder)).list().length);
        run.setDeleted(this.markedAsDeleted);
        run.setCaloriesBurned((int) performanceData.getCalories());
        run.setElevationGain(performanceData.getElevationGain());
        run.setAvgPace(performanceData.getAvgPace());
        run.setAvgSpeed(performanceData.getAvgVelocity());
        run.setMaxSpeed(performanceData.getMaxVelocity());
        run.setAvgHeartRate(performanceData.getAvgHeartRate());
        run.setMaxHeartRate(performanceData.getMaxHeartRate());
        run.setHrMonitorActive(performanceData.getHeartRateMonitorActive());
        // The product of the average pace and the average heart rate. For example, 5.5 × 150 =
        // 825.
        run.setHeartbeatsPerKm(run.getAvgPace() * run.getAvgHeartRate());
        run.setControlMode(performanceData.getControlMode());
        run.setBestPace(performanceData.getBestPace());
        // Finished but not complete, and no longer selected, so saveTrainingRun's successor in the
        // list can become the active run.
        run.setComplete(false);
        run.setFinished(true);
        run.setSelected(false);

        /* Save list of training runs. */
        Saver<List<TrainingRun>> saver = new TrainingRunStore(this, userProfile.getUserId());
        try {
            saver.save(userProfile.getActivities());
        } catch (PreferencesException exception) {
            app.download.FileLogger.error(TAG, "Failed to save TrainingRuns: " + exception.getMessage());
        }
    }

    /**
     * Writes one JSON line with the session summary, then closes the logger and sets it to null,
     * so any later call writes nothing.
     */
    private void saveTrainingPerformance() {
        if (trainingPerformanceLogger != null) {
            // The file is opened only now, so its content is exactly the one summary line.
            trainingPerformanceLogger.openLogFile(this.sessionFolder, false);
            try {
                JSONObject performance = performanceData.toJson();
                // Modes other than speed and pulse get no Type key.
                switch (controlMode) {
                    case SPEED_MODE:
                        performance.put("Type", "Velocity control");
                        break;
                    case PULSE_MODE:
                        performance.put("Type", "Heart rate control");
                        break;
                    default:
                        break;
                }
                performance.put("markedAsDeleted", markedAsDeleted);
                trainingPerformanceLogger.writeTimestampedLine(performance.toString());
            } catch (JSONException e) {
                // The fallback line is the bare performance JSON, without the Type and
                // markedAsDeleted keys.
                app.download.FileLogger.warn(TAG, "Error adding a mode to the training performance log. Logging with mode 'unknown'.");
                trainingPerformanceLogger.writeTimestampedLine(performanceData.toJson().toString());
            }
            trainingPerformanceLogger.closeWriter();
            trainingPerformanceLogger = null;
        }
    }

    /**
     * Also called from onPause, from ErrorHandler on error 300 and from StateHandler on state
     * 1003. pauseRecording ignores repeated calls.
     */
    @Override
    public void onMotionStopped() {
        /* Stop performance tracking */
        this.pauseRecording();

    }

    /**
     * The base is moved back by the time already recorded, so the count resumes from it. For
     * example, with elapsedTime 90,000 ms the chronometer restarts at 1:30 whatever wall time has
     * passed while paused.
     */
    @Override
    public void onMotionStarted() {
        trainingChronometer.setBase(SystemClock.elapsedRealtime() - elapsedTime);
        trainingChronometer.start();
        isRecording = true;
        this.performanceData.setRecording(true);
    }

    /**
     * Stores the panel's new value and files it under the matching performanceData setpoint, so
     * applyControlMode can restore it later. In SPEED_MODE the pace display setting decides
     * whether it is a speed or a pace.
     */
    @Override
    public void onSetPointChanged(float setpoint) {
        this.setpoint = setpoint;
        switch (controlMode) {
            case SPEED_MODE:
                switch (sessionConfig.getPaceDisplay()) {
                    case VELOCITY:
                        performanceData.setSpeedSetpoint(this.setpoint);
                        break;
                    case PACE:
                        performanceData.setPaceSetpoint(this.setpoint);
                        break;
                    default:
                        break;
                }
                break;
            case PULSE_MODE:
                performanceData.setPulseSetpoint(this.setpoint);
                break;
            default:
                break;
        }
    }

    /**
     * Kept only for the next control panel instance.
     */
    @Override
    public void onHeadingChanged(float newHeading) {
        this.displayedValue = newHeading;
    }

	/**
	 * Only the chronometer display is stopped here. Recording and saving are left to the exit
	 * dialog's finish() and the following onPause.
	 */
	@Override
	public void onHomeRequested() {
        DialogFragment controlFragment = (DialogFragment) this
                .getSupportFragmentManager().findFragmentByTag("Control Panel");
        if (controlFragment != null) {
            controlFragment.dismiss();
        }

        // Stopping the chronometer halts its ticks, but isRecording and elapsedTime are untouched.
        trainingChronometer.stop();
        this.showExitDialog();
	}

	/**
	 * Allows dismissal even after state has been saved, where dismiss() could fail.
	 */
	@Override
	public void onDismissed() {
        DialogFragment controlFragment = (DialogFragment) this
                .getSupportFragmentManager().findFragmentByTag("Control Panel");
        if (controlFragment != null) {
            controlFragment.dismissAllowingStateLoss();
        }
	}

    /**
     * Sends the current mode to the device. Program mode sends the program setpoint as the target.
     * Manual mode reloads the stored default setpoint and picks the constrained or plain mode,
     * depending on whether the other quantity has a positive constraint.
     */
    private void applyControlMode() {
        switch (controlMode) {
            case SPEED_MODE:
                // In program mode the setpoint from restoreState is sent directly, and no control
                // mode switch call is made here.
                if (isTrainingProgramMode) {
                    motionController.setTargetSpeedKmPerHour(this.setpoint);
                } else {
                    // With the pace display, setpoint holds the pace setpoint, so setpoint and log
                    // values are then in pace units.
                    switch (sessionConfig.getPaceDisplay()) {
                        case VELOCITY:
                            this.setpoint = performanceData.getSpeedSetpoint();
                            break;
                        case PACE:
                            this.setpoint = performanceData.getPaceSetpoint();
                            break;
                        default:
                            break;
                    }
                    // For example, a pulse constraint of 160 selects speed control with constraint
                    // and sends 160 bpm as the pulse target.
                    if (pulseConstraint > 0f) {
                        app.download.FileLogger.debug(TAG, "Entering manual SPEED control mode with pulse constraint.");
                        motionController.setToSpeedControlWithConstraintMode();
                        motionController.setTargetPulseBeatPerMinute(pulseConstraint);
                        app.download.FileLogger.debug(TAG, "Applying pulse constraint of " + pulseConstraint + " [bpm].");
                    } else {
                        app.download.FileLogger.debug(TAG, "Entering manual SPEED control mode.");
                        motionController.setToSpeedControlMode();
                    }
                }
                // Fixed accelerate and decelerate steps of 0.1 for speed mode.
                // VelocitySetpointHandler replaces them with pace-based steps when the pace
                // display is used.
                motionController.setParameter("config.remote.accelerate.speed", Float.toString(0.1f));
                motionController.setParameter("config.remote.deccelerate.speed", Float.toString(0.1f));
                break;

            case PULSE_MODE:
                // The pulse branch sends no accelerate or decelerate parameters.
                if (isTrainingProgramMode) {
                    motionController.setTargetPulseBeatPerMinute(this.setpoint);
                } else {
                    this.setpoint = performanceData.getPulseSetpoint();
                    // For example, a speed constraint of 8 km/h selects pulse control with
                    // constraint and sends 8 km/h as the speed target.
                    if (velocityConstraint > 0f) {
                        app.download.FileLogger.debug(TAG, "Entering manual PULSE control mode with speed constraint.");
                        motionController.setToPulseControlWithConstraintMode();
                        motionController.setTargetSpeedKmPerHour(velocityConstraint);
                        app.download.FileLogger.debug(TAG, "Applying speed constraint of " + velocityConstraint + " [km/h].");
                    } else {
                        app.download.FileLogger.debug(TAG, "Entering manual PULSE control mode.");
                        motionController.setToPulseControlMode();
                    }
                }
                break;
            default:
                app.download.FileLogger.error(TAG, "Undefined control mode!");
                break;
        }
    }

    /**
     * Called once per chronometer tick with the elapsed whole seconds. It writes one CSV row in
     * the header order of activityDataLogger, then offers the current heart rate to the histogram.
     */
    private void logPerformanceSample(int newElapseTime) {
        // The field is copied once so the row uses a single value even if a handler changes it.
        final float setpoint = this.setpoint;

        String toWrite = Float.toString(performanceData.getVelocity()) + ","
                + Integer.toString(performanceData.getDistanceMeters()) + ","
                + Integer.toString(performanceData.getCadence()) + ","
                + Integer.toString(performanceData.getCurrentHeartRate()) + ","

                + Double.toString(performanceData.getLatitude()) + ","
                + Double.toString(performanceData.getLongitude()) + ","
                + Double.toString(performanceData.getAltitude()) + ","
                + Integer.toString(newElapseTime) + ","
                + Float.toString(setpoint) + ","
                + Integer.toString((int) performanceData.getCalories()) + ","
                + Double.toString(performanceData.getAccuracy()) + ","

                + Float.toString(performanceData.getRoll()) + ","
                + Float.toString(performanceData.getPitch()) + ","
                + Double.toString(performanceData.getYaw());


        if (activityDataLogger != null) {
            activityDataLogger.writeRaw(toWrite);
        }
        // The histogram records only while recording and at most once every 2 s.
        recordHistogramSample(heartRateHistogram, (float) performanceData.getCurrentHeartRate(), newElapseTime);

    }

    /**
     * Adds a reading to a plot history when recording and when enough whole seconds have passed
     * since the last reading. It also mirrors the point into the manual setpoint history in manual
     * mode and updates the plots only when tab 1 is selected.
     */
    private void recordSessionSample(ReadingHistory session, long newElapseTime, float measuredSpeed, float measuredValue) {

        if (!isRecording) {
            return;
        }

        // For example, a speed factor of 0.5 requires 2 s between readings. A factor of 2 gives
        // 0.5 s, but because the interval is in whole seconds, a reading still needs at least 1 s.
        float speedFactor = sessionConfig.getPlotParameters().speedFactor();
        // whole seconds since the last reading
        float readingInterval = (newElapseTime - session.getLastTime()) / 1000L;
        // For example, with the last reading at 10,000 ms and now at 11,900 ms, the interval is 1
        // s, so a factor of 0.5 skips this sample.
        if (readingInterval >= (1f / speedFactor)) {
            // Checked before adding, so the reading that reaches the limit is still stored before
            // the plots are told.
            boolean reachedLimit = newElapseTime >= session.getLimit();
            session.addReading(new SamplePoint(newElapseTime, measuredSpeed, measuredValue));
            if (reachedLimit) {
                if (tabLayout.getSelectedTabPosition() == 1)
                    if (plotsFragment != null) {
                        plotsFragment.onHistoryTimeLimitReached(session);
                    }
            }

            // Called for both the heart-rate and the speed history, so in manual mode the setpoint
            // history gets a point from each accepted sample.
            if( ! isTrainingProgramMode ) {
                this.manualSetpointSession.addReading(new SamplePoint(newElapseTime, measuredSpeed, this.setpoint));
            }

            //Update session in TrainingPlots
            if (tabLayout.getSelectedTabPosition() == 1)
                if (plotsFragment != null) {
                    plotsFragment.onHistoryChanged(session);
                }

		}

	}


    /**
     * Adds a heart-rate value to the histogram when recording and at least 2 whole seconds have
     * passed since the last reading. For example, last 10 and now 11 is skipped, while now 12 is
     * added.
     */
    private void recordHistogramSample(HistorySeries histogram, float value, int newElapseTime) {

        if (!isRecording) {
            return;
        }


        // Both values are in whole seconds, from the tick listeners.
        int readingInterval = newElapseTime - histogram.getLastReading();
        if (readingInterval >= 2) {


            histogram.addReading((int) value, newElapseTime);
            // Only the visible histogram page is refreshed. Other pages pick up the data from the
            // shared series when shown.
            if (tabLayout.getSelectedTabPosition() == 2) {
                histogramFragment.updateHeartRate(histogram);
            }


        }

    }

    /**
     * Refreshes the average speed or pace and the average heart rate. It runs once per tick,
     * unlike the current-speed text that SpeedHandler updates.
     */
    private void updateSpeedDisplay() {
        switch (this.sessionConfig.getPaceDisplay()) {
            case VELOCITY:
                this.avgSpeedInfoText.setText(String.format(Locale.getDefault(), "%.1f", performanceData.getAvgVelocity()) + "   /");
                break;
            case PACE:
                this.avgSpeedInfoText.setText(TimeFormat.formatClockRounded(PaceMath.invertToMinutesOrZero(performanceData.getAvgVelocity()), false) + "   /");
                break;
            default:
                break;
        }
        // Shows the integer average heart rate followed by a separator.
        this.avgHeartRateUnit.setText("" + performanceData.getAvgHeartRate() + "   /");
    }

    /**
     * Logs the commanded linear and angular velocity. A key missing from the Bundle reads as 0.0.
     */
    private static class CommandedSetpointHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        CommandedSetpointHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                // getFloat returns 0.0 for a missing key, so a partial message logs zeros rather
                // than failing.
                Float currentCommandedVelocitySetpoint = bundle.getFloat("currentCommandedVelocitySetpoint");
                Float currentCommandedAngularVelocitySetpoint = bundle.getFloat("currentCommandedAngularVelocitySetpoint");

                /* Update the local log. */
                if (host.commandedSpeedLogger != null) {
                    host.commandedSpeedLogger.writeTimestampedLine(currentCommandedVelocitySetpoint.toString() + " " + currentCommandedAngularVelocitySetpoint.toString());
                }
            }
        }
    }

    /**
     * Shows the remote control's battery. The last state of charge is kept in the handler, so
     * messages without that key redraw the previous value.
     */
    private static class RemoteBatteryHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        /**
         * Kept across messages. It starts at 0, so the display shows 0% until the first state of
         * charge arrives.
         */
        private float stateOfCharge = 0;

        RemoteBatteryHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();

            if (host != null) {
                Bundle bundle = msg.getData();
                if (bundle.containsKey("remoteControlTimeStamp")) {
                    bundle.getLong("remoteControlTimeStamp");
                }

                if (bundle.containsKey("remoteControlVoltage")) {
                    bundle.getFloat("remoteControlVoltage");
                }

                if (bundle.containsKey("remoteControlStateOfCharge")) {
                    stateOfCharge = bundle.getFloat("remoteControlStateOfCharge");
                }

                // The fraction becomes a clamped percentage. For example, 0.873 becomes 87, and
                // 1.2 is clamped to 100.
                int remoteBatteryPercent = ValueRange.clamp(0, 100, Math.round(stateOfCharge * 100));

                if (host.nrfBatteryBar != null)
                    host.nrfBatteryBar.setProgress(remoteBatteryPercent);
                if (host.nrfBatteryText != null)
                    host.nrfBatteryText.setText(remoteBatteryPercent + "%");
            }
        }
    }

    /**
     * Takes the device's velocity setpoint echo in SPEED_MODE and mirrors it into setpoint and the
     * open control panel. With the pace display it also recomputes the remote accelerate and
     * decelerate steps.
     */
    private static class VelocitySetpointHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        VelocitySetpointHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {

                // With a positive pulse constraint, the device reports the speed under the
                // constraint key instead, and negative values there are ignored.
                boolean isOptionActive = (host.pulseConstraint > 0f);
                Bundle bundle = msg.getData();

                if (!isOptionActive) {
                    host.setpoint = bundle.getFloat("currentVelocitySetpoint");
                    if (host.getSupportFragmentManager().findFragmentByTag("Control Panel") != null) {
                        if (host.getSupportFragmentManager().findFragmentByTag("Control Panel").isAdded()) {
                            ((ControlPanelFragment)host.getSupportFragmentManager().findFragmentByTag("Control Panel")).setSetPoint(host.setpoint);
                        }
                    }
                } else {
                    // A negative value leaves setpoint and the panel unchanged.
                    float currentVelocitySetpoint = bundle.getFloat("currentVelocityConstraintSetpoint");
                    if (currentVelocitySetpoint >= 0) {
                        host.setpoint = currentVelocitySetpoint;
                        if (host.getSupportFragmentManager().findFragmentByTag("Control Panel") != null) {
                            if (host.getSupportFragmentManager().findFragmentByTag("Control Panel").isAdded()) {
                                ((ControlPanelFragment)host.getSupportFragmentManager().findFragmentByTag("Control Panel")).setSetPoint(host.setpoint);
                            }
                        }
                    }
                }

                // The step is 0.1 s of pace. accelerate is the speed for a pace 0.1 s shorter,
                // minus setpoint; decelerate is setpoint minus the speed for a pace 0.1 s longer.
                // Both are sent as strings built by double concatenation.
                if( this.activityRef.get().sessionConfig.getPaceDisplay() == SettingsModel.PaceDisplay.PACE ) {
                    double stepDifferencePace = 0.1f; // seconds
                    // The setpoint is inverted to minutes and then converted to seconds. The
                    // OrZero variant is used for the current value.
                    double currentPace = PaceMath.invertToMinutesOrZero(host.setpoint) * 60; // seconds
                    double accelerate = PaceMath.invertToMinutes( (currentPace-stepDifferencePace)/60.0) - host.setpoint;
                    double deccelerate = host.setpoint - PaceMath.invertToMinutes( (currentPace+stepDifferencePace)/60.0);
                    host.motionController.setParameter("config.remote.accelerate.speed", ""+accelerate);
                    host.motionController.setParameter("config.remote.deccelerate.speed", ""+deccelerate );
                }


            }
        }
    }

    /**
     * Registered only in PULSE_MODE. It copies the device's heart-rate setpoint into setpoint and
     * the open control panel; a missing key reads as 0.
     */
    private static class HeartRateSetpointHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        HeartRateSetpointHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();
                host.setpoint = bundle.getFloat("currentHeartRateSetpoint");
                if (host.getSupportFragmentManager().findFragmentByTag("Control Panel") != null) {
                    if (host.getSupportFragmentManager().findFragmentByTag("Control Panel").isAdded()) {
                        ((ControlPanelFragment)host.getSupportFragmentManager().findFragmentByTag("Control Panel")).setSetPoint(host.setpoint);
                    }
                }


            }
        }
    }

    /**
     * Shows the device battery, raises the low and very-low warnings, and logs each change of
     * state of charge together with the ampere-hour counter.
     */
    private static class BatteryHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;


        /**
         * Starts at -1, so the first state of charge is always logged.
         */
        private float stateOfCharge = -1.0f;
        /**
         * The low warning is shown at most once per handler instance. The very-low warning tracks
         * the last level it announced.
         */
        boolean lowBatteryWarned = false;
        int lastNotifiedLevel = -1;
        AlertDialog batteryDialog = null;


        BatteryHandler(TrainingActivity host) {

            this.activityRef = new WeakReference<>(host);
        }

        /**
         * Each warning gets a fresh dialog with a title and an OK button. The caller sets the
         * message text.
         */
        private AlertDialog createDialog() {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                AlertDialog dialog = new AlertDialog.Builder(host).setTitle(host.getResources().getString(R.string.warning))
                        .setPositiveButton("OK", null)
                        .create();
                return dialog;
            }
            return null;
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {

                int batteryPercent;
                Bundle bundle = msg.getData();
                float ampereHoursCounter = -1.0f;


                if (bundle.containsKey("ampereHoursCounter")) {
                    ampereHoursCounter = bundle.getFloat("ampereHoursCounter");
                }

                if (bundle.containsKey("stateOfCharge")) {

                    float battery = bundle.getFloat("stateOfCharge");
                    // For example, a charge of 0.142 gives 14%. Values below 0 or above 1 are
                    // clamped to 0 or 100.
                    batteryPercent = ValueRange.clamp(0, 100, Math.round(100.0f * battery));
                    host.rufusBatteryText.setText(batteryPercent + "%");
                    host.rufusBatteryBar.setProgress(batteryPercent);
                    // Each message sets the green drawable, replacing the grey one set in onCreate
                    // for dry runs.
                    host.rufusBatteryBar.setProgressDrawable(ContextCompat.getDrawable(host.getApplicationContext(),R.drawable.battery_progress_color_green));

                    // With the defaults (veryLow 5, low 15), 4% opens the very-low dialog. The
                    // next one needs exactly 3% and no open dialog, so a jump from 4% to 2% shows
                    // nothing new.
                    if (batteryPercent < host.veryLowBatteryThreshold) {
                        // Notify again only after a further drop by 1%
                        final boolean hasChanged = (lastNotifiedLevel == -1) || (batteryPercent == lastNotifiedLevel - 1);
                        // Check whether battery alert dialog is currently shown
                        final boolean notShowing = !(batteryDialog != null && batteryDialog.isShowing());

                        if (notShowing && hasChanged) {
                            batteryDialog = createDialog();
                            batteryDialog.setMessage(host.getResources().getString(R.string.batteryVeryLowMessage, batteryPercent));
                            batteryDialog.show();
                            lastNotifiedLevel = batteryPercent;
                        }
                    } else if ((batteryPercent < host.lowBatteryThreshold) && !lowBatteryWarned) {
                        // Levels from the very-low threshold up to just under the low threshold
                        // land here. For example, 14% opens the low warning once.
                        AlertDialog alertDialog = createDialog();
                        alertDialog.setMessage(host.getResources().getString(R.string.batteryLowMessage));
                        alertDialog.show();
                        lowBatteryWarned = true;
                    }

                    // Only changes are logged. A missing ampere-hour key is written as -1.0.
                    if ((host.batteryChargeLogger != null) && (stateOfCharge != battery)) {
                        host.batteryChargeLogger.writeTimestampedLine(String.valueOf(battery) + " "
                                + String.valueOf(ampereHoursCounter));
                        stateOfCharge = battery;
                    }
                }
            }
        }
    }

    /**
     * Forwards autopilot status, position, distance and time into the shared telemetry object,
     * where the autopilot tab can read them.
     */
    private static class AutopilotHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        AutopilotHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Double currentAutopilotLongitude = bundle.getDouble("currentAutopilotLongitude");
                Double currentAutopilotLatitude = bundle.getDouble("currentAutopilotLatitude");
                Double currentAutopilotDistance = bundle.getDouble("currentAutopilotDistance");
                Double currentAutopilotTime = bundle.getDouble("currentAutopilotTime");
                Integer currentAutopilotStatus = bundle.getInt("currentAutopilotStatus");

                // The Bundle values are passed in the order status, latitude, longitude, distance,
                // time.
                host.connectionSettings.getTelemetry().setAutopilotData(currentAutopilotStatus, currentAutopilotLatitude, currentAutopilotLongitude, currentAutopilotDistance, currentAutopilotTime);
            }
        }
    }

    /**
     * Takes the device's GNSS message, forwards position, accuracy, course and fix into telemetry,
     * and logs all fields in the gnss log's column order.
     */
    private static class GpsHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        GpsHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Double currentGPSLatitude = bundle.getDouble("currentGPSLatitude");
                Double currentGPSLongitude = bundle.getDouble("currentGPSLongitude");
                Double currentGPSAltitude = bundle.getDouble("currentGPSAltitude");
                Double currentGPSHorizontalAccuracy = bundle.getDouble("currentGPSHorizontalAccuracy");
                Double currentGPSVerticalAccuracy = bundle.getDouble("currentGPSVerticalAccuracy");
                Double currentGPSVelocity = bundle.getDouble("currentGPSVelocity");
                Double currentGPSCourse = bundle.getDouble("currentGPSCourse");
                Float currentGPSGeometricDilutionOfPrecision = bundle.getFloat("currentGPSGeometricDilutionOfPrecision");
                Float currentGPSTimeDilutionOfPrecision = bundle.getFloat("currentGPSTimeDilutionOfPrecision");
                Float currentGPSPositionDilutionOfPrecision = bundle.getFloat("currentGPSPositionDilutionOfPrecision");
                Float currentGPSHorizontalDilutionOfPrecision = bundle.getFloat("currentGPSHorizontalDilutionOfPrecision");
                Float currentGPSVerticalDilutionOfPrecision = bundle.getFloat("currentGPSVerticalDilutionOfPrecision");
                Integer currentGPSFix = bundle.getInt("currentGPSFix");
                Boolean currentGPSFixOK = bundle.getBoolean("currentGPSFixOK");
                Integer currentGPSDiff = bundle.getInt("currentGPSDiff");
                Integer currentGPSNumberOfSatellites = bundle.getInt("currentGPSNumberOfSatellites");
                String currentGPSSatelliteInformation = bundle.getString("currentGPSSatelliteInformation");
                String currentGPSRTCMInformation = bundle.getString("currentGPSRTCMInformation");

                // Device GNSS feeds the telemetry the autopilot tab shows; tablet GPS feeds
                // performanceData separately in onLocationChanged.
                host.connectionSettings.getTelemetry().setGnssData(currentGPSLongitude, currentGPSLatitude, currentGPSAltitude,currentGPSHorizontalAccuracy,currentGPSCourse);
                host.connectionSettings.getTelemetry().setGnssFix(currentGPSFix, currentGPSDiff);
                // Missing string keys give null, which concatenation writes as the text null, so
                // the column count stays the same.
                if( host.gnssLogger != null )
                    host.gnssLogger.writeTimestampedLine(
                            currentGPSLatitude.toString() + " " +
                                    currentGPSLongitude.toString() + " " +
                                    currentGPSAltitude.toString() + " " +
                                    currentGPSHorizontalAccuracy.toString() + " " +
                                    currentGPSVerticalAccuracy.toString() + " " +
                                    currentGPSVelocity.toString() + " " +
                                    currentGPSCourse.toString() + " " +
                                    currentGPSGeometricDilutionOfPrecision.toString() + " " +
                                    currentGPSTimeDilutionOfPrecision.toString() + " " +
                                    currentGPSPositionDilutionOfPrecision.toString() + " " +
                                    currentGPSHorizontalDilutionOfPrecision.toString() + " " +
                                    currentGPSVerticalDilutionOfPrecision.toString() + " " +
                                    currentGPSFix.toString() + " " +
                                    currentGPSFixOK.toString() + " " +
                                    currentGPSDiff.toString() + " " +
                                    currentGPSNumberOfSatellites.toString() + " " +
                                    currentGPSSatelliteInformation + " " +
                                    currentGPSRTCMInformation
                    );

            }
        }
    }

    /**
     * Logs the fifteen IMU values in the column order of the imu log header. Nothing is shown on
     * screen.
     */
    private static class ImuHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        ImuHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Float currentIMUOrientationRoll = bundle.getFloat("currentIMUOrientationRoll");
                Float currentIMUOrientationPitch = bundle.getFloat("currentIMUOrientationPitch");
                Float currentIMUOrientationYaw = bundle.getFloat("currentIMUOrientationYaw");
                Float currentIMULinearVelocityX = bundle.getFloat("currentIMULinearVelocityX");
                Float currentIMULinearVelocityY = bundle.getFloat("currentIMULinearVelocityY");
                Float currentIMULinearVelocityZ = bundle.getFloat("currentIMULinearVelocityZ");
                Float currentIMULinearAccelerationX = bundle.getFloat("currentIMULinearAccelerationX");
                Float currentIMULinearAccelerationY = bundle.getFloat("currentIMULinearAccelerationY");
                Float currentIMULinearAccelerationZ = bundle.getFloat("currentIMULinearAccelerationZ");
                Float currentIMUAngularVelocityRoll = bundle.getFloat("currentIMUAngularVelocityRoll");
                Float currentIMUAngularVelocityPitch = bundle.getFloat("currentIMUAngularVelocityPitch");
                Float currentIMUAngularVelocityYaw = bundle.getFloat("currentIMUAngularVelocityYaw");
                Float currentIMUAngularAccelerationRoll = bundle.getFloat("currentIMUAngularAccelerationRoll");
                Float currentIMUAngularAccelerationPitch = bundle.getFloat("currentIMUAngularAccelerationPitch");
                Float currentIMUAngularAccelerationYaw = bundle.getFloat("currentIMUAngularAccelerationYaw");

                // Missing keys are logged as 0.0, since getFloat returns 0.0 for them.
                if( host.imuLogger != null )
                    host.imuLogger.writeTimestampedLine(
                            currentIMUOrientationRoll.toString() + " " +
                                    currentIMUOrientationPitch.toString() + " " +
                                    currentIMUOrientationYaw.toString() + " " +
                                    currentIMULinearVelocityX.toString() + " " +
                                    currentIMULinearVelocityY.toString() + " " +
                                    currentIMULinearVelocityZ.toString() + " " +
                                    currentIMULinearAccelerationX.toString() + " " +
                                    currentIMULinearAccelerationY.toString() + " " +
                                    currentIMULinearAccelerationZ.toString() + " " +
                                    currentIMUAngularVelocityRoll.toString() + " " +
                                    currentIMUAngularVelocityPitch.toString() + " " +
                                    currentIMUAngularVelocityYaw.toString() + " " +
                                    currentIMUAngularAccelerationRoll.toString() + " " +
                                    currentIMUAngularAccelerationPitch.toString() + " " +
                                    currentIMUAngularAccelerationYaw.toString()
                    );

            }
        }
    }

    /**
     * Feeds the device pose into performanceData, where the roll, pitch and yaw end up in the
     * activity CSV. It also logs the pose with the device timestamp first.
     */
    private static class PoseHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        PoseHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Double currentPosePositionX = bundle.getDouble("currentPosePositionX");
                Double currentPosePositionY = bundle.getDouble("currentPosePositionY");
                Double currentPosePositionZ = bundle.getDouble("currentPosePositionZ");
                Float currentPoseOrientationRoll = bundle.getFloat("currentPoseOrientationRoll");
                Float currentPoseOrientationPitch = bundle.getFloat("currentPoseOrientationPitch");
                Float currentPoseOrientationYaw = bundle.getFloat("currentPoseOrientationYaw");
                Long currentPoseTimeStamp = bundle.getLong("currentPoseTimeStamp");


                // Orientation and position are stored before logging, so the next tick's CSV row
                // already uses them.
                host.performanceData.setOrientation(currentPoseOrientationRoll, currentPoseOrientationPitch, currentPoseOrientationYaw);
                host.performanceData.recordLocation(currentPosePositionX, currentPosePositionY, currentPosePositionZ);
                // The device timestamp is written right after the logger's own timestamp, matching
                // the two timestamp columns in the header.
                if( host.poseLogger != null )
                    host.poseLogger.writeTimestampedLine(currentPoseTimeStamp.toString()+ " " +
                            currentPosePositionX.toString() + " " +
                            currentPosePositionY.toString() + " " +
                            currentPosePositionZ.toString() + " " +
                            currentPoseOrientationRoll.toString() + " " +
                            currentPoseOrientationPitch.toString() + " " +
                            currentPoseOrientationYaw.toString() );

            }
        }
    }

    /**
     * Writes each debug string from the device to the debug data log. A missing string is written
     * as the text null.
     */
    private static class DebugLogHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        DebugLogHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle b = msg.getData();

                String message = b.getString("debug_log_data");

                if( host.debugDataLogger!= null )
                    host.debugDataLogger.writeTimestampedLine(message);
            }
        }
    }

    /**
     * Handles one device parameter report: it wraps the key, value and type in a
     * PreferenceTextWatcher, applies the battery thresholds, and logs the parameter when it is new
     * or its value changed.
     */
    private static class ReconfigureHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        ReconfigureHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                app.download.FileLogger.debug(TAG, "Received new dynamic reconfigure update: ");

                final String pKey = bundle.getString("rufusParameterKey");
                final String pValue = bundle.getString("rufusParameterValue");
                final String pType = bundle.getString("rufusParameterType");

                app.download.FileLogger.debug(TAG, "\t\t[ " + pKey + ", " + pValue + ", " + pType + " ]");
                // An unrecognized type string gives null. It is logged and the watcher is still
                // built with it.
                final PreferenceTextWatcher.ValueType valueType = PreferenceTextWatcher.parseValueType(pType);

                if( valueType == null ){
                    app.download.FileLogger.error(TAG, "Received parameter type is invalid!! Setting to null..");
                }

                // The lower-limit string is stored through setUnit and the upper-limit string
                // through setTitle.
                PreferenceTextWatcher textWatcher = new PreferenceTextWatcher(valueType, pKey, pValue);

                // A missing key returns null here, so the limits are read only when present.
                if (bundle.get("rufusParameterLowerLimit") != null) {
                    String lowerLimitString = bundle.getString("rufusParameterLowerLimit");
                    app.download.FileLogger.debug(TAG, "\t\t\twith lower limit = " + lowerLimitString);
                    textWatcher.setUnit(lowerLimitString);
                }

                if (bundle.get("rufusParameterUpperLimit") != null) {
                    String upperLimitString = bundle.getString("rufusParameterUpperLimit");
                    app.download.FileLogger.debug(TAG, "\t\t\twith upper limit = " + upperLimitString);
                    textWatcher.setTitle(upperLimitString);
                }

                // Only values from 0 to 100 replace the threshold. For example, 120 is ignored and
                // the old threshold stays.
                if( pKey.equals("config.battery.thresholds.low")){
                    // A value that is not an integer makes Integer.parseInt throw
                    // NumberFormatException.
                    int value = Integer.parseInt(pValue);
                    if((value >= 0) && (value <=100)) {
                        app.download.FileLogger.info(TAG,"Setting new threshold (low) for battery: " + value);
                        host.lowBatteryThreshold = value;
                    }
                } else if( pKey.equals("config.battery.thresholds.veryLow")){
                    int value = Integer.parseInt(pValue);
                    if((value >= 0) && (value <=100)) {
                        app.download.FileLogger.info(TAG,"Setting new threshold (very low) for battery: " + value);
                        host.veryLowBatteryThreshold = value;
                    }

                }


                // For example, a key first seen with value 5 is logged. A later report with 5 is
                // not logged, while one with 6 is.
                if (parameterList.indexOfName(textWatcher.getKey()) >= 0) {
                    PreferenceTextWatcher preferenceTextWatcher = parameterList.get(parameterList.indexOfName(textWatcher.getKey()));
                    //Parameter already in Parameter-Log
                    if (!preferenceTextWatcher.getValue().equals(textWatcher.getValue())) {
                        //write in Log if Value changed
                        if( host.parameterLogger != null )
                            host.parameterLogger.writeTimestampedLine(textWatcher.getKey() + " " + textWatcher.getValue());
                    }
                } else {
                    //write in Log if new Parameter
                    if( host.parameterLogger != null )
                        host.parameterLogger.writeTimestampedLine(textWatcher.getKey() + " " + textWatcher.getValue());
                }
                // Every report is added, whether or not it was logged.
                parameterList.add(textWatcher);
            }
        }
    }

    /**
     * Displays the heart rate from the device, records it while recording, adds it to the
     * heart-rate history, and logs the commanded value next to the measured one.
     */
    private static class PulseHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        PulseHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                float currentPulse = msg.getData().getFloat("currentPulse");
                // Readings are clamped to 0–300 bpm. For example, 412 is shown and recorded as
                // 300.
                currentPulse = ValueRange.clamp(0.f, 300.f, currentPulse);
                // %3.0f rounds and pads to three characters, and %n appends a line separator. For
                // example, 152.6 becomes "153" plus a newline.
                host.heartRateInfoText.setText(String.format("%3.0f %n",currentPulse));

                // Only the performance statistics depend on recording. The display and the log
                // update whenever a reading arrives.
                if (host.isRecording) {
                    host.performanceData.recordHeartRate((int)currentPulse);
                }

                // Milliseconds on the training chronometer. recordSessionSample compares this time
                // with the history's last reading.
                long newElapseTime = SystemClock.elapsedRealtime() - host.trainingChronometer.getBase();
                float speed = host.motionController.getCurrentPositionMeters();
                host.recordSessionSample(host.hrmSession, newElapseTime, speed, currentPulse);

                // In SPEED_MODE the pulse constraint, or 0 if there is none, is logged as
                // commanded. In PULSE_MODE the current setpoint is logged.
                if (host.pulseLogger != null) {
                    final float commandedHeartRate =(host.controlMode == DeviceConnection.ControlMode.SPEED_MODE ?
                            (host.pulseConstraint > 0 ? host.pulseConstraint : 0f) : host.setpoint);
                    host.pulseLogger.writeTimestampedLine(commandedHeartRate + " " +currentPulse);
                }
            }
        }
    }

    /**
     * Logs module and status codes. With debug output on, it also shows RSSI toasts for module 1
     * status 3 or 4.
     */
    private static class ModuleStatusHandler extends Handler{

        private final WeakReference<TrainingActivity> activityRef;

        ModuleStatusHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Integer currentModuleCode = bundle.getInt("currentModuleCode");
                Integer currentStatusCode = bundle.getInt("currentStatusCode");

                // The RSSI toasts appear only for module 1. The warning text is chosen by status 3
                // or status 4.
                if( currentModuleCode == 1 ) {
                    if( currentStatusCode == 3){
                        if (host.sessionConfig.isDebugOutputEnabled()) {
                            host.rssiToast.setText("RSSI low.");
                            host.rssiToast.show();
                        }
                    }

                    if( currentStatusCode == 4 ){
                        if (host.sessionConfig.isDebugOutputEnabled()) {
                            host.rssiToast.setText("WARNING: RSSI too low!");
                            host.rssiToast.show();
                        }
                    }
                }

                // For example, module 1 and status 3 give 103. Codes of 100 or more would overlap
                // with the next module's range.
                int currentCombinedStatusCode = 100*currentModuleCode + currentStatusCode;

                if( host.moduleStatusLogger != null ) host.moduleStatusLogger.writeTimestampedLine( currentModuleCode + " " + currentStatusCode + " " + currentCombinedStatusCode);


            }
        }
    }

    /**
     * Logs each device error. Error 300, described by its log line as a detached safety rope,
     * pauses recording every time and opens one blocking alert.
     */
    private static class ErrorHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        ErrorHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                // Kept in the field, so lastError holds the most recent error.
                host.lastError = msg.getData().getInt("currentError");
                if (host.errorLogger != null) {
                    host.errorLogger.writeTimestampedLine(String.valueOf(host.lastError));
                }
                // Recording pauses on every 300 message, even while the alert is already open.
                if (host.lastError == 300) {
                    host.onMotionStopped();
                    // The flag also blocks showControlPanel until the alert's OK button clears it.
                    if( !host.safetyRopeAlertShown ) {
                        host.safetyRopeAlertShown = true;

                        app.download.FileLogger.error(TAG, "EMERGENCY: Safety rope has been detached. " + host.lastError + " " + 300);
                        if( RunTabFragment.getStateLog() != null){
                            RunTabFragment.getStateLog().writeTimestampedLine("rufus:core null null SAFETY_SWITCH_OFF");
                            RunTabFragment.getStateLog().flush();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(host);
                        builder.setMessage(Html.fromHtml("<font color='#000000'> " + host.getResources().getString(R.string.safetyRopeReleasedAlertText) + " </font>"))

                                .setCancelable(false)
                                .setPositiveButton(R.string.alertOKText,  new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK asks the device to resume after the safety stop.
                                        // Recording restarts only through onMotionStarted.
                                        host.motionController.resumeAfterSafetyStop();
                                        host.safetyRopeAlertShown = false;
                                    }
                                });
                        builder.create().show();
                    }
                }
            }
        }
    }

    /**
     * Updates the distance text, performanceData and the distance log from the device position.
     * The total is converted from meters to kilometers.
     */
    private static class PositionHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        PositionHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Float currentPosition = bundle.getFloat("currentPosition");
                Float currentLeftPosition = bundle.getFloat("currentLeftPosition");
                Float currentRightPosition = bundle.getFloat("currentRightPosition");
                // For example, 1523 m becomes 1.523 km, shown as "1.52" by the %2.2f format.
                Float currentPosition_km = currentPosition / 1000.0f;

                // The text uses the default locale, so the decimal separator can differ from the
                // log file's Float.toString output.
                host.distanceInfoText.setText(String.format("%2.2f", currentPosition_km));
                host.performanceData.recordDistance(currentPosition_km);

                /* Update the local log. */
                if (host.distanceLogger != null) {
                    host.distanceLogger.writeTimestampedLine(currentPosition_km.toString()
                            + " " + currentLeftPosition.toString() + " " + currentRightPosition.toString());
                }
            }
        }
    }

    /**
     * Handles speed messages: it logs the raw speed, smooths the displayed value, feeds the speed
     * history, updates the speed or pace text, and records the velocity in performanceData. Unlike
     * the other handlers it is an inner class.
     */
    private class SpeedHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        SpeedHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();
                float currentSpeed = bundle.getFloat("currentSpeed");
                float commandedSpeed = 0.0f;
                // Negative speeds are treated as standing still everywhere below.
                if (currentSpeed < 0.0) {
                    currentSpeed = 0.0f;
                }
                float currentAngularVelocity = bundle.getFloat("currentAngularVelocity");
                // Milliseconds on the training chronometer, passed to recordSessionSample.
                long newElapseTime = SystemClock.elapsedRealtime() - host.trainingChronometer.getBase();

                if (host.speedLogger != null) {
                    float setpoint = host.setpoint;
                    // The commanded column is the speed constraint (or 0) in PULSE_MODE, and the
                    // current setpoint otherwise. In the pace display that setpoint is a pace
                    // value.
                    if (host.controlMode == DeviceConnection.ControlMode.PULSE_MODE) {
                        if (host.velocityConstraint > 0f) {
                            commandedSpeed = host.velocityConstraint;
                        }
                    } else {
                        commandedSpeed = setpoint;
                    }
                    host.speedLogger.writeTimestampedLine(commandedSpeed + " " + Float.toString(currentSpeed) + " " + Float.toString(currentAngularVelocity));
                }

                // Left and right wheel values are logged only, not displayed.
                if (host.rpmLogger != null) {
                    float currentLeftSpeed = bundle.getFloat("currentLeftSpeed");
                    float currentRightSpeed = bundle.getFloat("currentRightSpeed");
                    host.rpmLogger.writeTimestampedLine(currentLeftSpeed + " " + currentRightSpeed);
                }

                // Smooth the displayed speed unless debug output is enabled
                if (!host.sessionConfig.isDebugOutputEnabled()) {
                    int smoothingFactor = host.sessionConfig.getPlotParameters().getSpeedSmoothingFactor();
                    // Smoothing applies only for factors 1–100. Any other value is logged as a
                    // warning and the raw speed is shown.
                    if (smoothingFactor > 0 && smoothingFactor <= 100) {
                        // An exponential moving average in percent. For example, smoothed 10.0,
                        // new 12.0 and factor 20 give (10 × 80 + 12 × 20) / 100 = 10.4. A factor
                        // of 100 passes the raw value through.
                        host.smoothedSpeed = (host.smoothedSpeed * (100 - smoothingFactor) + currentSpeed * smoothingFactor) / 100.0f;
                        currentSpeed = host.smoothedSpeed;
                    } else {
                        app.download.FileLogger.warn(TAG, "Invalid speed smoothing factor: " + smoothingFactor);
                    }
                }

                float speed = host.motionController.getCurrentPositionMeters();
                // The history stores the device speed from getCurrentPositionMeters() alongside the displayed
                // value, which may be smoothed.
                host.recordSessionSample(host.speedSession, newElapseTime, speed, currentSpeed);

                switch (host.sessionConfig.getPaceDisplay()) {
                    case VELOCITY:
                        host.speedInfoText.setText(String.format("%3.1f", currentSpeed));
                        break;
                    case PACE:
                        // The counter starts at 0 and increments after the check, so the first
                        // pace text appears on the 7th message and then on every 6th message after
                        // that.
                        if (host.paceDisplayInterval == host.paceDisplayCounter) {
                            host.speedInfoText.setText(TimeFormat.formatClockRounded(PaceMath.invertToMinutesOrZero(PaceMath.roundToOneDecimal(currentSpeed)), true));
                            host.paceDisplayCounter = 0;
                        }
                        host.paceDisplayCounter++;
                        break;
                    default:
                        break;
                }
                // performanceData receives the displayed, possibly smoothed, speed, while
                // speedLogger above got the raw value.
                host.performanceData.recordVelocity(currentSpeed);
            }
        }
    }

    /**
     * Logs the total motor current and the optional left and right currents. Missing side values
     * are logged as 0.0.
     */
    private static class MotorCurrentHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        MotorCurrentHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {

            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Bundle bundle = msg.getData();

                Float currentMotorCurrent = bundle.getFloat("currentMotorCurrent");
                Float currentLeftMotorCurrent = bundle.getFloat("currentLeftMotorCurrent");
                Float currentRightMotorCurrent = bundle.getFloat("currentRightMotorCurrent");

                /* Update the local log. */
                if (host.motorCurrentLogger != null) {
                    host.motorCurrentLogger.writeTimestampedLine(currentMotorCurrent.toString() + " " +
                            currentLeftMotorCurrent.toString() + " " + currentRightMotorCurrent.toString());
                }
            }
        }
    }

    /**
     * Writes each belt voltage reading to handleBarVoltageLogger.
     */
    private static class BeltVoltageHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        BeltVoltageHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Float currentBeltVoltage = msg.getData().getFloat("currentBeltVoltage");
                // A missing key is logged as 0.0.
                if (host.handleBarVoltageLogger != null) {
                    host.handleBarVoltageLogger.writeTimestampedLine(currentBeltVoltage.toString());
                }
            }
        }
    }

    /**
     * Logs the motor temperature only when it changes, using lastMotorTemperature on the activity
     * as the reference.
     */
    private static class MotorTemperatureHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;


        MotorTemperatureHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Float currentMotorTemperature = msg.getData()
                        .getFloat("currentMotorTemperature");
                // The Float is unboxed for the comparison. For example, 41.5 after 41.5 is
                // skipped, while 41.6 is logged.
                if (host.motorTemperatureLogger != null && currentMotorTemperature != host.lastMotorTemperature) {
                    host.motorTemperatureLogger.writeTimestampedLine(currentMotorTemperature.toString());
                    host.lastMotorTemperature = currentMotorTemperature;

                }

            }
        }
    }

    /**
     * Logs each motor voltage reading. A missing key is logged as 0.0.
     */
    private static class MotorVoltageHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        MotorVoltageHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                Float currentMotorVoltage = msg.getData()
                        .getFloat("currentMotorVoltage");
                if (host.motorVoltageLogger != null) {
                    host.motorVoltageLogger.writeTimestampedLine(currentMotorVoltage.toString());
                }
            }
        }
    }

    /**
     * Handles device state changes: it updates the control panel buttons, logs the state, and
     * reacts to state 1000 with a save or discard dialog and to state 1003 with a recording pause.
     */
    private static class StateHandler extends Handler {

        private final WeakReference<TrainingActivity> activityRef;

        StateHandler(TrainingActivity host) {
            this.activityRef = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            final TrainingActivity host = this.activityRef.get();
            if (host != null) {
                // A missing key gives -1, which is rejected before any view or log is touched.
                int currentState = msg.getData().getInt("currentState", -1);
                app.download.FileLogger.debug(TAG, "StateMessage: " + currentState);
                if (currentState == -1) {
                    app.download.FileLogger.error(TAG, "Received invalid currentState " + currentState);
                    return;
                }

                // The panel buttons update whenever the panel fragment exists, even if it is not
                // added.
                if (host.getSupportFragmentManager().findFragmentByTag("Control Panel") != null) {
                    ((ControlPanelFragment)host.getSupportFragmentManager().findFragmentByTag("Control Panel")).updateButtonStates(currentState);
                }

                // The shared state log is mirrored only while stateLogger is open, so after
                // closeLoggers these lines stop.
                if (host.stateLogger != null) {
                    host.stateLogger.writeTimestampedLine(Integer.toString(currentState));
                    if( RunTabFragment.getStateLog() != null ){
                        RunTabFragment.getStateLog().writeTimestampedLine("rufus:core " + StatusCodes.stateName(currentState) + " null null");
                        RunTabFragment.getStateLog().flush();
                    }
                }

                // State 1000 opens the dialog titled by unexpectedCoreRebootDialogTitle. State
                // 1003 pauses recording and, after back was pressed, shows the exit dialog.
                switch( currentState ) {
                    case 1000:
                        // After a USB detach the receiver's own dialog already covers the
                        // situation, so this one is skipped.
                        if (!host.usbDetached) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(host);
                            builder.setCancelable(false)
                                    .setTitle(R.string.unexpectedCoreRebootDialogTitle)
                                    .setMessage(R.string.unexpectedCoreRebootDialogMessage)
                                    .setPositiveButton(R.string.saveActivityDialogPositiveButtonText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            host.markedAsDeleted = false;
                                            host.finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.saveActivityDialogNegativeButtonText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            host.markedAsDeleted = true;
                                            host.finish();
                                        }
                                    }).show();
                        }
                        break;
                    // Clearing usbDetached lets a later state 1000 show the reboot dialog again.
                    case 1003:
                        if (host.usbDetached) {
                            host.usbDetached = false;
                        }
                        host.onMotionStopped();

                        // Completes the back-button sequence started in onBackPressed while in
                        // state 1004.
                        if (host.exitOnBack) {
                            host.showExitDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
		}
	}

    /**
     * The default tick listener. Each tick records the truncated total seconds, refreshes the
     * dashboard tabs, writes the CSV row with rounded seconds and updates the average displays.
     */
    private Chronometer.OnChronometerTickListener timerTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chrono) {

            long newElapseTime = SystemClock.elapsedRealtime() - chrono.getBase();
            // The CSV row uses rounded seconds. For example, 2600 ms gives 3 here, while
            // recordTime stores 2.
            int time = (int) Math.round(newElapseTime / 1000.0);
            this.recordTime(newElapseTime);

            this.updateDashboard();

            logPerformanceSample(time);

            updateSpeedDisplay();
        }

        // The cast happens before the division. For example, 2600 ms becomes 2 s.
        private void recordTime(long timeInMillis) {
            performanceData.recordTotalSeconds((int) timeInMillis / 1000);
        }

        private void updateDashboard() {
            updatePerformanceTab();
        }
    };


    /**
     * Closes and nulls each logger so that later handler messages skip writing.
     * trainingPerformanceLogger is closed separately in saveTrainingPerformance.
     */
    private void closeLoggers() {
        app.download.FileLogger.info(TAG, "Closing all loggers.");
        if (activityDataLogger != null) {
            activityDataLogger.closeWriter();
            activityDataLogger = null;
        }
        if (speedLogger != null) {
            speedLogger.closeWriter();
            speedLogger = null;
        }
        if (rpmLogger != null) {
            rpmLogger.closeWriter();
            rpmLogger = null;
        }
        if (commandedSpeedLogger != null) {
            commandedSpeedLogger.closeWriter();
            commandedSpeedLogger = null;
        }
        if (pulseLogger != null) {
            pulseLogger.closeWriter();
            pulseLogger = null;
        }
        if (errorLogger != null) {
            errorLogger.closeWriter();
            errorLogger = null;
        }
        if (moduleStatusLogger != null) {
            moduleStatusLogger.closeWriter();
            moduleStatusLogger = null;
        }
        if (stateLogger != null) {
            stateLogger.closeWriter();
            stateLogger = null;
        }
        if (motorVoltageLogger != null) {
            motorVoltageLogger.closeWriter();
            motorVoltageLogger = null;
        }
        if (motorTemperatureLogger != null) {
            motorTemperatureLogger.closeWriter();
            motorTemperatureLogger = null;
        }
        if (motorCurrentLogger != null) {
            motorCurrentLogger.closeWriter();
            motorCurrentLogger = null;
        }
        if (handleBarVoltageLogger != null) {
            handleBarVoltageLogger.closeWriter();
            handleBarVoltageLogger = null;
        }
        if (beltVoltageLogger != null) {
            beltVoltageLogger.closeWriter();
            beltVoltageLogger = null;
        }
        if (distanceLogger != null) {
            distanceLogger.closeWriter();
            distanceLogger = null;
        }
        if (rssiLogger != null) {
            rssiLogger.closeWriter();
            rssiLogger = null;
        }
        if (parameterLogger != null) {
            parameterLogger.closeWriter();
            parameterLogger = null;
        }
        if (metaDataLogger != null) {
            metaDataLogger.closeWriter();
            metaDataLogger = null;
        }
        if (gpsLogger != null) {
            gpsLogger.closeWriter();
            gpsLogger = null;
        }
        if (poseLogger != null) {
            poseLogger.closeWriter();
            poseLogger = null;
        }
        if (imuLogger != null) {
            imuLogger.closeWriter();
            imuLogger = null;
        }
        if (gnssLogger != null) {
            gnssLogger.closeWriter();
            gnssLogger = null;
        }
        if (routeLogger != null) {
            routeLogger.closeWriter();
            routeLogger = null;
        }
        if (debugDataLogger != null) {
            debugDataLogger.closeWriter();
            debugDataLogger = null;
        }
        if( batteryChargeLogger != null ){
            batteryChargeLogger.closeWriter();
            batteryChargeLogger = null;
        }
        if( communicationLogger != null ){
            communicationLogger.closeWriter();
            communicationLogger = null;
        }

        // Flushes the shared state log without closing it, since it belongs to RunTabFragment.
        if (RunTabFragment.getStateLog() != null) {
            RunTabFragment.getStateLog().flush();
        }
    }

    /**
     * Asks whether to keep the session. Keeping sets markedAsDeleted to false, discarding sets it
     * to true. Both skip the GPX route, and finish() leads to onPause, where the run and summary
     * are saved with that flag.
     */
    private void showExitDialog() {

        AlertDialog.Builder saveActivityDialog = new AlertDialog.Builder(this);
        saveActivityDialog.setTitle(R.string.saveActivityDialogHeaderText).setCancelable(false)
                .setMessage(R.string.saveActivityDialogText)
                .setPositiveButton(R.string.saveActivityDialogPositiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keep clears the deletion flag and Discard sets it, and onPause writes
                        // that flag into both the summary and the run.
                        markedAsDeleted = false;
                        skipRouteSave = true;
                        if (RunTabFragment.getStateLog() != null) {
                            RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null finish");
                            RunTabFragment.getStateLog().flush();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.saveActivityDialogNegativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markedAsDeleted = true;
                        skipRouteSave = true;
                        if (RunTabFragment.getStateLog() != null) {
                            RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null finish");
                            RunTabFragment.getStateLog().flush();
                        }
                        finish();
                    }
                });

        saveActivityDialog.show();

    }

    /**
     * Connects the heart-rate sensor service. On connect it registers this activity as listener,
     * connects the configured device if not yet connected, and resets the battery display.
     */
    private ServiceConnection bioSensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            final BioSensorService.BioSensorType sensorMode = sessionConfig.getBioSensorConnectionType();
            bioSensorBinder = (BioSensorService.ServiceBinder) service;
            bioSensorBinder.registerListener(TrainingActivity.this);
            // The device name comes from the per-type map. With no entry the error is only logged
            // and no heart-rate data arrives.
            if (!bioSensorBinder.isConnected()) {

                String connectionId = sessionConfig.getDeviceNames().get(sensorMode);
                if (connectionId != null) {
                    bioSensorBinder.connect(connectionId);
                } else {
                    app.download.FileLogger.error(TAG, "Failed to setup BioSensorServiceConnection: no interface configured");
                }
            }

            // The bar turns green on connect. The watchdog greys it again after 10 s without a
            // heart rate.
            heartRateBatteryBar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress_color_green));
            if (sensorMode == BioSensorService.BioSensorType.ANT) {
                heartRateBatteryText.setText("----%");
            }
        }

        // Clearing the binder makes the watchdog grey the display on its next run.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            app.download.FileLogger.error(TAG, "Biosensor service disconnected");
            bioSensorBinder = null;
        }
    };

    /**
     * Converts the tablet battery broadcast to a percentage. For example, level 45 with scale 50
     * gives 90.
     */
    BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // If both extras are missing, -1 × 100 / -1 gives 100.
            int batteryLevel = (int) ((float) (level * 100) / scale);

            onBatteryLevelUpdate(batteryLevel);
        }
    };

    // Tablet battery level updates are currently ignored.
    private void onBatteryLevelUpdate(int batteryLevel) {
    }

    /**
     * Reacts only to accessory detach. It pauses recording and asks whether to continue or quit.
     */
    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Attach broadcasts match the filter too but do nothing here.
            if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {

                // Recording pauses before the dialog, so elapsedTime is already captured if the
                // user quits.
                pauseRecording();
                usbDetached = true;

                new AlertDialog.Builder(context)
                        .setTitle("USB accessory detached!")
                        .setMessage("USB was disconnected or connection is unstable!")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Continue registers the state and error handlers again and, for
                                // USB connections, sends the control mode again.
                                motionController.setStateHandler(stateHandler);
                                motionController.setErrorHandler(errorHandler);
                                // Update control mode:
                                if( connectionSettings.getConnectionType() == DeviceConnection.ConnectionType.USB ){
                                    applyControlMode();
                                }
                            }
                        })
                        .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showExitDialog();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

		}
	};

    /**
     * Handles tablet GPS fixes: it records a position with geoid-corrected altitude, moves the
     * map, and logs the fix when GPS logging is on.
     */
    @Override
    public void onLocationChanged(Location location) {
        app.download.FileLogger.debug(TAG, "Got new location update");

        // Stays 0 for the first fix, because there is no previous location to measure from.
        float distance = 0;
        if (lastLocation != null)
            distance = location.distanceTo(lastLocation);
        lastLocation = location;
        // Undulation at the fix's coordinates, subtracted from the GPS altitude below.
        int geoidHeight = geoidModel.getUndulation(location.getLatitude(), location.getLongitude());

        // The altitude is truncated before the subtraction. For example, 520.4 m with an
        // undulation of 47 records 473, while the GPS log writes 473.4.
        performanceData.recordPosition(location.getLatitude(), location.getLongitude(), (int) location.getAltitude() - geoidHeight, location.getAccuracy());

        // The map fragment is null after onDestroy, so late fixes skip it.
        if (mapFragment != null) {
            mapFragment.updateLocation(location);
        }

        if (gpsLogger != null) {
            gpsLogger.writeTimestampedLine(
                    Double.toString(location.getLongitude()) + " " +
                            Double.toString(location.getLatitude()) + " " +
                            Double.toString(location.getAltitude() - geoidHeight) + " " +
                            Double.toString(geoidHeight) + " " +
                            Float.toString(location.getAccuracy()) + " " +
                            Float.toString(location.getSpeed()) + " " +
                            Float.toString(location.getBearing()) + " " +
                            Float.toString(distance));
        }
    }

    /**
     * Provider status and on/off changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Battery level from the heart-rate sensor. View changes go through the UiThread helpers, and
     * below 20% the bar turns red.
     */
    @Override
    public void onBatteryLevel(int level) {

        // The sensor level is written to beltVoltageLogger as a bare integer.
        if (beltVoltageLogger != null) {
            beltVoltageLogger.writeTimestampedLine(String.valueOf(level));
        }

        setTextOnUiThread(heartRateBatteryText, level + "%");
        setProgressOnUiThread(heartRateBatteryBar, level);

        // For example, 19% shows red and 20% shows green.
        if (level < 20){
            setProgressDrawableOnUiThread(heartRateBatteryBar, ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress_color_red));
        }else{
            setProgressDrawableOnUiThread(heartRateBatteryBar, ContextCompat.getDrawable(getApplicationContext(), R.drawable.battery_progress_color_green));
        }
    }

    /**
     * Only refreshes the watchdog clock. The shown heart rate comes from PulseHandler.
     */
    @Override
    public void onHeartRate(int sampleValue) {
        lastSensorTime = ServerClock.getCurrentTime();
    }

    /**
     * Each sensor RSSI value is written to rssiLogger.
     */
    @Override
    public void onRssi(int rssi) {

        if (rssiLogger != null) {
            rssiLogger.writeTimestampedLine(String.valueOf(rssi));
        }
    }

    // Sets the given progress value for the progressbar on the UIthread
    private void setProgressOnUiThread(final ProgressBar progressbar, final int progvalue) {
        // runOnUiThread only calls run() on the wrapper, and Thread.run() delegates to the
        // Runnable, so no thread is started and the work runs on the UI thread.
        this.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                progressbar.setProgress(progvalue);

            }
        }));
    }

    // Sets the given progress drawable for the progressbar on the UIthread
    private void setProgressDrawableOnUiThread(final ProgressBar progressbar, final Drawable drawable) {
        this.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                progressbar.setProgressDrawable(drawable);

            }
        }));
    }

    // Sets the given text value for the textview on the UIthread
    private void setTextOnUiThread(final TextView textview, final String value) {
        this.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                textview.setText("" + value);

            }
        }));
    }


    /**
     * Called on every tick. Either fragment may be null after onDestroy.
     */
    private void updatePerformanceTab() {
        app.download.FileLogger.debug(TAG, "updatePerformanceTab");

        if (performanceFragment != null) {
            performanceFragment.updateDashboard();
        }

        if (dashboardFragment != null) {
            dashboardFragment.refreshViews();
        }
    }

    /**
     * Stops recording without stopping the chronometer display. Repeat calls return early, so
     * elapsedTime keeps the first captured value until onMotionStarted rebases the chronometer.
     */
    private void pauseRecording() {
        if (!this.isRecording) {
            return;
        }

        isRecording = false;
        // For example, base 100,000 ms and now 190,000 ms give an elapsedTime of 90,000 ms.
        elapsedTime = SystemClock.elapsedRealtime() - trainingChronometer.getBase();
        this.performanceData.setRecording(isRecording);
    }

}
