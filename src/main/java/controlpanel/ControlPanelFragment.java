/*
 * Shows a dialog that starts and stops the robot session, releases brakes, goes home, and adjusts
 * the speed or pulse set point and the heading. onCreate reads the mode and starting values from
 * the arguments newInstance wrote, and takes the profile and device from RufusRegistry.
 * onCreateDialog then binds the views that the text and button updates need. Clicks reach helpers
 * that check the state code (1003 idle, 1004 moving, 1000 switched off) before calling the device,
 * then notify the host activity through ControlPanelListener. A long press sets a held flag that
 * drives a 50 ms repeating task changing only the local value; onTouch clears the flag on release
 * and sends the value once.
 */
package controlpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.TrainingActivity;

import activities.RunTabFragment;
import app.rufus.control.RufusDevice;
import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;
import app.timing.PaceMath;
import app.timing.TimeFormat;

import java.util.Locale;

public class ControlPanelFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private final String tag = ControlPanelFragment.class.getSimpleName();

    private UserProfile config;
    private RufusDevice robot;

    private DeviceConnection.ControlMode controlMode;

    /**
     * The unit follows controlMode: km per hour in SPEED_MODE and beats per minute in PULSE_MODE.
     * adjustSetPoint keeps it rounded to one decimal and never below 0, with no upper bound.
     */
    private float setPoint;
    /**
     * Sent unchanged to setTargetAngleRad and rounded to three decimals by adjustHeading. It has
     * no bounds in either direction.
     */
    private float headingSetPoint = 0f; // Default heading position is 0 (no direction)
    /**
     * Fixed at 0.1 in onCreate, so each tap or repeat tick moves the heading by 0.1.
     */
    private float headingStep; // Step value for heading adjustments
    /**
     * Assigned only in onCreateDialog: 0.1 for SPEED_MODE and 1 for PULSE_MODE. In any other mode
     * it stays 0, so the up and down buttons leave the set point unchanged.
     */
    private float setPointStep;

    private ImageButton upButton;

    private ImageButton downButton;

    private ImageButton leftButton;
    private ImageButton rightButton;

    private TextView setPointText;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and
     * RepeatingRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * The held flags are set by onLongClick and cleared by onTouch on ACTION_UP or ACTION_CANCEL.
     * While one of them is true, the repeating task keeps going.
     */
    private boolean upHeld = false;
    private boolean downHeld = false;

    private ControlPanelListener listener;

    private boolean leftHeld = false;
    private boolean rightHeld = false;

    // Repeats the adjustment every 50 ms while a button is held
    private class RepeatingRunnable implements Runnable {
        @Override
        public void run() {
            // The flags are checked in the order up, down, left, right, so only the first flag
            // that is set acts. Each tick posts a new runnable 50 ms later, and once no flag is
            // set nothing is posted and the chain ends. For example, holding up for about one
            // second in SPEED_MODE gives roughly 20 ticks of 0.1, so about +2.0 km per hour. The
            // device only hears the final value, when onTouch fires.
            if (upHeld) {
                adjustSetPoint(1);
                handler.postDelayed(new RepeatingRunnable(), 50);
            } else if (downHeld) {
                adjustSetPoint(-1);
                handler.postDelayed(new RepeatingRunnable(), 50);
            } else if (leftHeld) {
                adjustHeading(1);
                handler.postDelayed(new RepeatingRunnable(), 50);
            } else if (rightHeld) {
                adjustHeading(-1);
                handler.postDelayed(new RepeatingRunnable(), 50);
            }
        }
    }

    /**
     * direction is +1 for the left button and -1 for the right one. The result is shown on screen
     * but is sent only by the caller, through sendHeadingSetPoint.
     */
    private void adjustHeading(float direction) {
        // Adjust the heading set point
        headingSetPoint += direction * headingStep;

        // Rounding to three decimals removes float drift. For example, three steps of 0.1 can sum
        // to 0.3000001; 300.0001 rounds to 300, which gives 0.3.
        headingSetPoint = Math.round((headingSetPoint) * 1000) / 1000f;

        // Update UI with the new heading set point
        updateSetPointText();
    }

    /**
     * Brakes are released only from state 1003. The brake button is then disabled until
     * updateButtonStates sees 1003 again and re-enables it.
     */
    private void releaseBrakes() {
        // Handle logic to release brakes
        if(robot.getCurrentState() == 1003) { // IDLE
            FileLogger.debug(tag, "Sending RufusHandler.releaseBrakes");
            robot.releaseBrakes();
            brakeButton.setEnabled(false);
        } else FileLogger.info(tag, "Rufus current state is different then IDLE. Value is: " + robot.getCurrentState());
    }

    /**
     * Only notifies the listener; no command is sent to the device here.
     */
    private void goHome() {
        listener.onHomeRequested();

    }

    /**
     * Sends the heading whatever the robot state is, then reports it to the listener.
     */
    private void sendHeadingSetPoint() {
        robot.setTargetAngleRad(headingSetPoint);
        listener.onHeadingChanged(headingSetPoint);
    }

    /**
     * In SPEED_MODE the value goes to setTargetSpeedKmPerHour and in PULSE_MODE to
     * setTargetPulseBeatPerMinute.
     */
    private void sendSetPoint() {
        // Send the updated setpoint to the robot
        switch(controlMode) {
            case SPEED_MODE:
                robot.setTargetSpeedKmPerHour(setPoint);
                break;
            case PULSE_MODE:
                robot.setTargetPulseBeatPerMinute(setPoint);
                break;
            // Any other mode returns before notifying the listener, so nothing is reported.
            default:
                return;
        }
        listener.onSetPointChanged(setPoint);
    }

    /**
     * i is +1 for up and -1 for down and is scaled by setPointStep. For example, 0.0 minus 0.1
     * gives -0.1, which the floor below resets to 0.0. Only the on-screen text is updated here;
     * sending is left to the caller.
     */
    private void adjustSetPoint(float i) {
        setPoint += i * setPointStep;

        // Rounding to prevent floating-point precision issues
        setPoint = Math.round((setPoint) * 10) / 10f;

        // Ustaw minimalne ograniczenie wartości PACE
        if (setPoint < 0f) setPoint = 0f;
        updateSetPointText();
    }

    private void startMotion() {
        // Only code 1003 starts motion. The set point for the current mode is sent first, then
        // confirmOperation and startMotion are called, the transition is logged and the listener is told. Code
        // 1000 sends the user home; any other code is only logged.
        switch(robot.getCurrentState()) {
            case 1003: // IDLE
                switch(controlMode) {
                    case SPEED_MODE:
                        FileLogger.debug(tag, "Starting manualSpeedControl");
                        robot.setTargetSpeedKmPerHour(setPoint);
                        listener.onSetPointChanged(setPoint);

                        break;
                    case PULSE_MODE:
                        FileLogger.debug(tag, "Starting manualPulseControl");
                        // Replaces the text with the set point and unit only, without the heading
                        // line that updateSetPointText adds.
                        setPointText.setText(setPoint + " " + getString(R.string.heartRateUnit));
                        robot.setTargetPulseBeatPerMinute(setPoint);
                        listener.onSetPointChanged(setPoint);
                        break;
                    default:
                }
                // These calls run after the mode-specific set point is sent, and they run for any
                // mode, including modes that send no set point.
                FileLogger.debug(tag, "Sending confirm operation and start motion");
                robot.confirmOperation();
                robot.startMotion();

                // The state log is optional; when getStateLog returns null, the transition is
                // simply not recorded. flush writes the line out at once.
                if(RunTabFragment.getStateLog() != null) {
                    RunTabFragment.getStateLog().writeTimestampedLine("rufus:core IDLE MOVING start_motion");
                    RunTabFragment.getStateLog().flush();
                }

                listener.onMotionStarted();
                break;
            case 1000: // SWITCHED_OFF
                FileLogger.error(tag, "Rufus status = SWITCHED_OFF... exiting manualControl");
                goHome();
                break;
            default:
                FileLogger.error(tag, "Cannot resolve current state. Value is: " + robot.getCurrentState());
        }
    }

    /**
     * Stopping is sent only from state 1004. In any other state the call is only logged and the
     * listener is not told.
     */
    private void stopMotion() {
        if(robot.getCurrentState() == 1004) { // MOVING
            FileLogger.debug(tag, "Sending RufusHandler.stopMotion");
            robot.stopMotion();

            if(RunTabFragment.getStateLog() != null) {
                RunTabFragment.getStateLog().writeTimestampedLine("rufus:core MOVING IDLE stop_motion");
                RunTabFragment.getStateLog().flush();
            }

            listener.onMotionStopped();
        } else FileLogger.info(tag, "Rufus current state is different then MOVING. Value is: " + robot.getCurrentState());
    }

    /**
     * Builds two lines: the set point in the current mode's format, then a line break and the
     * heading with one decimal. Because it writes to setPointText and reads config and
     * controlMode, it needs onCreate and onCreateDialog to have run.
     */
    private void updateSetPointText() {
        // %n inserts the platform line separator, so the heading always appears on its own line
        // below the set point.
        String headingText = String.format(Locale.getDefault(), "%n%.1f%s", headingSetPoint, getString(R.string.headingCalibrationUnit));
        String baseText = "";
        switch(controlMode) {
            case SPEED_MODE:
                switch (config.getPreferences().getPaceDisplay()) {
                    case PACE:
                        // In PACE display, the set point is passed through
                        // PaceMath.invertToMinutesOrZero and then formatted with
                        // TimeFormat.formatClockRounded. If the pace display is neither PACE nor
                        // VELOCITY, baseText stays empty.
                        baseText = TimeFormat.formatClockRounded(PaceMath.invertToMinutesOrZero(setPoint), true) + " " + getString(R.string.paceUnit);
                        break;
                    case VELOCITY:
                        baseText = String.format(Locale.getDefault(), "%.1f %s", setPoint, getString(R.string.speedUnit));
                        break;
                }
                setPointText.setText(baseText + headingText);
                break;
            case PULSE_MODE:
                baseText = String.format(Locale.getDefault(), "%.0f %s", setPoint, getString(R.string.heartRateUnit));
                setPointText.setText(baseText + headingText);
                break;
            default:
                // Modes other than speed and pulse show only the heading line.
                setPointText.setText(baseText + headingText);
        }
    }

    /**
     * Lets the host push a new value from outside. Like every caller of updateSetPointText, it
     * needs the dialog views to be bound already.
     */
    public void setSetPoint(float setPoint) {
        this.setPoint = setPoint;
        updateSetPointText();
    }

    public void updateButtonStates(int status) {
        // setPointText is assigned only in onCreateDialog(), so null here means the dialog views are not built
        // yet. A status other than 1004, 1000 or 1003 leaves the buttons unchanged.
        if (setPointText != null) {
            switch(status) {
                case 1004: // MOVING
                    startButton.setEnabled(false);
                    brakeButton.setEnabled(false);
                    stopButton.setEnabled(true);
                    homeButton.setEnabled(false);
                    break;
                case 1000: // SWITCHED_OFF
                    startButton.setEnabled(false);
                    brakeButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    homeButton.setEnabled(true);
                    break;
                // Only the idle state enables Start and brake release.
                case 1003: // IDLE
                    startButton.setEnabled(true);
                    brakeButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    homeButton.setEnabled(true);
            }
        } else FileLogger.error(tag,"GUI elements not initialized yet!");
    }

    /**
     * Assigned in onCreateDialog and still null before it runs; updateButtonStates and
     * releaseBrakes rely on them.
     */
    private Button startButton, stopButton, homeButton, brakeButton;

    /**
     * The argument keys must match the ones onCreate reads back. The Bundle keeps these values
     * when the fragment is recreated.
     */
    public static ControlPanelFragment newInstance(DeviceConnection.ControlMode controlMode, float setPoint,
                                                   float headingSetPoint, boolean isTrainingProgramMode) {
        ControlPanelFragment fragment = new ControlPanelFragment();
        Bundle args = new Bundle();
        args.putSerializable("currentControlMode", controlMode);
        args.putFloat("currentSetPoint", setPoint);
        args.putFloat("currentHeadingSetPoint", headingSetPoint);
        args.putBoolean("isTrainingProgramMode", isTrainingProgramMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host Activity must implement ControlPanelListener. If it does not, the cast fails and is
     * rethrown with a message naming the context.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (ControlPanelListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IControlPanelListener");
        }
    }

    /**
     * Reads the user profile and the device session from the RufusRegistry singleton. All later
     * calls in this class use these two fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = RufusRegistry.getInstance().getConnection().getUser();
        robot = RufusRegistry.getInstance().getSession();

        controlMode = (DeviceConnection.ControlMode)getArguments().get("currentControlMode");
        setPoint = getArguments().getFloat("currentSetPoint");
        headingSetPoint = getArguments().getFloat("currentHeadingSetPoint");
        getArguments().getBoolean("isTrainingProgramMode");

        // Step for heading adjustments
        headingStep = 0.1f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates the dialog before onCreateView, so requireDialog finds the one
        // built in onCreateDialog.
        requireDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is told before the base class finishes the dismissal.
        this.listener.onDismissed();
        super.onDismiss(dialog);
    }

    /**
     * Dispatches by view id. Start, stop, home and brake release go through the state-checking
     * helpers. The arrow buttons change the value and send it at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonStart:
                FileLogger.debug(tag, "Button: buttonStart clicked");
                if(RunTabFragment.getStateLog() != null) RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null start_button_clicked");

                // startMotion may only log or send the user home, but the code below runs either
                // way and the dialog closes.
                startMotion();

                // Switch to the first tab
                TrainingActivity trainingActivity = (TrainingActivity) getContext();
                // getContext must be a TrainingActivity that contains a TabLayout with at least
                // one tab. Otherwise the cast or getTabAt(0).select() throws.
                TabLayout tabLayout = trainingActivity.findViewById(R.id.tabsBar);

                tabLayout.getTabAt(0).select();
                dismiss();


                break;
            case R.id.buttonStop:
                FileLogger.debug(tag, "Button: buttonStop clicked");
                if(RunTabFragment.getStateLog() != null) RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null stop_button_clicked");

                stopMotion();

                break;
            case R.id.buttonHome:
                FileLogger.debug(tag, "Button: buttonMenu clicked");
                if(RunTabFragment.getStateLog() != null) {
                    RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null home_button_clicked");
                    RunTabFragment.getStateLog().flush();
                }

                goHome();

                break;
            // A single tap sends right away, while a long press sends only when the finger is
            // released in onTouch.
            case R.id.buttonUp:
                FileLogger.debug(tag, "Button: buttonUp clicked");
                adjustSetPoint(1);
                sendSetPoint();
                break;
            case R.id.buttonDown:
                FileLogger.debug(tag, "Button: buttonDown clicked");
                adjustSetPoint(-1);
                sendSetPoint();
                break;
            case R.id.buttonLeft:
                FileLogger.debug(tag, "Button: buttonLeft clicked");
                adjustHeading(1);
                sendHeadingSetPoint();
                break;
            case R.id.buttonRight:
                FileLogger.debug(tag, "Button: buttonRight clicked");
                adjustHeading(-1);
                sendHeadingSetPoint();
                break;
            case R.id.buttonBrake:
                FileLogger.debug(tag, "Button: buttonBrake clicked");
                if(RunTabFragment.getStateLog() != null) RunTabFragment.getStateLog().writeTimestampedLine("gui TRAINING_ACTIVITY null release_brake_clicked");

                releaseBrakes();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.buttonUp:
                FileLogger.info(tag, "Button: buttonUp long click");
                upHeld = true;
                // The first runnable runs as soon as possible, and each run after that reposts
                // itself every 50 ms.
                handler.post(new RepeatingRunnable());
                break;
            case R.id.buttonDown:
                FileLogger.info(tag, "Button: buttonDown long click");
                downHeld = true;
                handler.post(new RepeatingRunnable());
                break;
            case R.id.buttonLeft:
                FileLogger.info(tag, "Button: buttonLeft long click");
                leftHeld = true;
                handler.post(new RepeatingRunnable());
                break;
            case R.id.buttonRight:
                FileLogger.info(tag, "Button: buttonRight long click");
                rightHeld = true;
                handler.post(new RepeatingRunnable());
                break;
        }
        // Returning true consumes the long press, so Android does not deliver onClick when the
        // finger lifts. onTouch sends the held value on release.
        return true;
    }



    /**
     * Resizes the window on each resume so that it follows the current screen metrics.
     */
    @Override
    public void onResume() {
        // Calculate the desired width and height
        DisplayMetrics displayMetrics = requireActivity().getResources().getDisplayMetrics();
        // For example, a 1080×1920 screen gives a dialog of 756×1344 pixels, because the cast
        // truncates 1080×0.7 and 1920×0.7.
        int width = (int) (displayMetrics.widthPixels * 0.7f); // 70% of screen width
        int height = (int) (displayMetrics.heightPixels * 0.7f); // 70% of screen height

        // Set the dialog dimensions
        getDialog().getWindow().setLayout(width, height);

        super.onResume();
    }

    /**
     * Attached to all four arrow buttons, so a release after a long press sends the accumulated
     * value exactly once.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reset the holding flag and send the final value
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Only the first flag that is set, in the same order the runnable uses, is cleared and
            // sent on each release.
            if(upHeld) {
                upHeld = false;
                sendSetPoint();
            } else if(downHeld) {
                downHeld = false;
                sendSetPoint();
            } else if(leftHeld) {
                leftHeld = false;
                sendHeadingSetPoint();
            } else if(rightHeld) {
                rightHeld = false;
                sendHeadingSetPoint();
            }
        }
        // Returning false leaves the event to the view, so its click and long-click handling still
        // run.
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        final LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View v = inflater.inflate(R.layout.dialog_control_panel, null);
        // All views are looked up on the inflated layout before the dialog exists, so the button
        // and text fields are set once this method returns.
        builder.setView(v);

        startButton = v.findViewById(R.id.buttonStart);
        stopButton = v.findViewById(R.id.buttonStop);
        homeButton = v.findViewById(R.id.buttonHome);
        brakeButton = v.findViewById(R.id.buttonBrake);
        upButton = v.findViewById(R.id.buttonUp);
        downButton = v.findViewById(R.id.buttonDown);
        leftButton = v.findViewById(R.id.buttonLeft);
        rightButton = v.findViewById(R.id.buttonRight);
        setPointText = v.findViewById(R.id.setPointInfoText);

        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        brakeButton.setOnClickListener(this);
        upButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        upButton.setOnLongClickListener(this);
        downButton.setOnLongClickListener(this);
        upButton.setOnTouchListener(this);
        downButton.setOnTouchListener(this);
        leftButton.setOnLongClickListener(this);
        rightButton.setOnLongClickListener(this);
        leftButton.setOnTouchListener(this);
        rightButton.setOnTouchListener(this);

        // The texts written in this switch are overwritten by updateSetPointText at the end. Its
        // lasting effect is to pick setPointStep for the mode.
        switch(controlMode) {
            case SPEED_MODE:

                setPointStep = 0.1f;

                switch (config.getPreferences().getPaceDisplay()) {
                    case VELOCITY:
                        setPointText.setText(String.format("%s %s", setPoint, getString(R.string.speedUnit)));
                        break;
                    case PACE:
                        setPointText.setText(String.format("%s %s", TimeFormat.formatClockRounded(setPoint, true), getString(R.string.paceUnit)));
                        break;
                }
                break;
            case PULSE_MODE:
                setPointStep = 1;
                setPointText.setText(String.format("%s %s", setPoint, getString(R.string.heartRateUnit)));
                break;
        }

        // setPointText was just assigned, so the null guard in updateButtonStates passes and the
        // buttons reflect the current device state.
        updateButtonStates(robot.getCurrentState());
        updateSetPointText();

        Dialog dialog = builder.create();

        // Together with onCreateView, this makes a tap outside the dialog dismiss it, which goes
        // through onDismiss to the listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Implemented by the host activity and checked in onAttach. The dialog reports motion changes,
     * value changes, home requests and its own dismissal through it.
     */
    public interface ControlPanelListener {
        void onMotionStarted();
        void onDismissed();
        void onHomeRequested();

        void onSetPointChanged(float value);
        void onHeadingChanged(float value);

        void onMotionStopped();
    }
}
