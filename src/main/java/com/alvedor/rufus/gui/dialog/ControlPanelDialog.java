/*
 * Shows a pop-up control panel for a Rufus session: start, stop, home and brake buttons, up/down
 * arrows for the speed or pulse set point, and left/right arrows for the heading set point. The
 * host builds it with newInstance, onCreate reads those Bundle values back, and onCreateDialog
 * wires every button to this object's click, long-click and touch handlers. Each tap changes a set
 * point by one step, redraws the text and sends the value to the IRufus handle and to the host
 * activity's listener. Holding an arrow starts a RepeatUpdater chain that only redraws every 50
 * ms, and the value is sent once when the finger lifts. Which buttons are enabled follows the
 * numeric state read from the handle.
 */
package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.ControlMode;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.gui.helper.Converter;
import com.alvedor.rufus.gui.helper.Formatter;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.gui.tab.RunFragment;
import com.alvedor.rufus.rufusdriver.api.IRufus;

import java.util.Locale;

/**
 * Acts as its own listener for all three event kinds, so onClick, onLongClick and onTouch each
 * switch on the view id.
 */
public class ControlPanelDialog extends DialogFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
    private final String TAG = ControlPanelDialog.class.getSimpleName();

    private Button buttonStart, buttonStop, buttonHome, buttonBrake;
    private ImageButton buttonLeft, buttonRight, buttonUp, buttonDown;

    private TextView setPointInfoText;

    private User user;
    private IRufus mRufusHandler;
    /**
     * Step per arrow press for the speed or pulse set point. It stays 0 until onCreateDialog picks
     * 0.1 or 1 from the control mode, so a step taken before then changes nothing.
     */
    private float mSetPointDelta;
    private float mHeadingSetPointDelta;

    /**
     * Tab indices of the host's tab bar; onClick uses DASHBOARD to jump back to that tab after
     * starting.
     */
    public static final class TabNum
    {
        private TabNum()
        {
        }

        public static final int DASHBOARD = 0;
        public static int PLOTS = 1;
        public static int STATISTICS = 2;
        public static int GPS = 3;
        public static int AUTOPILOT = 4;

    }

    /**
     * Repeat flags: onLongClick sets one, RepeatUpdater keeps stepping while it is true, and
     * onTouch clears it on release.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    private float mCurrentSetPoint;
    private float mCurrentHeadingSetPoint = 0;
    private boolean mAutoLeftAdjustment = false;
    private boolean mAutoRightAdjustment = false;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment, and the RepeatUpdater chain runs there.
     */
    private Handler repeatUpdateHandler = new Handler();
    private ControlMode mCurrentControlMode;
    private boolean mIsTrainingProgramMode = false;
    private boolean mInitPaceSetPoint = true;

    /**
     * Set by onAttach from the host activity; every button handler and onDismiss call it, so it
     * must be in place before the dialog can be used.
     */
    private IControlPanelDialogListener mDialogListener;

    /**
     * Callbacks to the host activity: button actions, dismissal, and each set point value that is
     * actually sent to Rufus.
     */
    public interface IControlPanelDialogListener
    {
        void onStartButtonClicked();
        void onStopButtonClicked();
        void onHomeButtonClicked();
        void onDismissControlPanel();
        void onNewSetPoint(float setPoint);
        void onNewHeadingSetPoint(float headingSetPoint);
    }


    /**
     * Packs the starting mode, set points and training flag into the fragment arguments, which
     * survive re-creation of the fragment. onCreate reads them back under the same key strings, so
     * both sides must use the same keys.
     */
    public static ControlPanelDialog newInstance(ControlMode currentControlMode, float currentSetPoint, float currentHeadingSetPoint, boolean isTrainingProgramMode)
    {
        ControlPanelDialog dialog = new ControlPanelDialog();
        Bundle args = new Bundle();
        args.putSerializable("currentControlMode", currentControlMode);
        args.putFloat("currentSetPoint", currentSetPoint);
        args.putFloat("currentHeadingSetPoint", currentHeadingSetPoint);
        args.putBoolean("isTrainingProgramMode", isTrainingProgramMode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Looks up the active user, whose preferences give the speed display mode, and the shared
        // IRufus handle from the registry singleton.
        this.user = RufusRegistry.getInstance().getSystem().getActiveUser();
        mRufusHandler = RufusRegistry.getInstance().getRufusHandle();
        mCurrentControlMode = (ControlMode) getArguments().get("currentControlMode");
        mCurrentSetPoint = getArguments().getFloat("currentSetPoint");
        mCurrentHeadingSetPoint = getArguments().getFloat("currentHeadingSetPoint");
        mIsTrainingProgramMode = getArguments().getBoolean("isTrainingProgramMode");
        // mSetPointDelta is used for speed or pulse set points
        // mHeadingSetPointDelta is used for heading adjustment
        mHeadingSetPointDelta = 0.1f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // By this point getDialog() returns the dialog built in onCreateDialog, which also sets
        // the same outside-touch option on it.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog builder supplies the container through
        // setView.
        View panelView = inflater.inflate(R.layout.dialog_control_panel, null);
        builder.setView(panelView);

        buttonStart = (Button) panelView.findViewById(R.id.buttonStart);
        buttonStop = (Button) panelView.findViewById(R.id.buttonStop);
        buttonHome = (Button) panelView.findViewById(R.id.buttonHome);
        buttonBrake = (Button) panelView.findViewById(R.id.buttonBrake);
        buttonUp = (ImageButton) panelView.findViewById(R.id.buttonUp);
        buttonDown = (ImageButton) panelView.findViewById(R.id.buttonDown);
        buttonLeft = (ImageButton) panelView.findViewById(R.id.buttonLeft);
        buttonRight = (ImageButton) panelView.findViewById(R.id.buttonRight);
        setPointInfoText = (TextView) panelView.findViewById(R.id.setPointInfoText);

        // All eight buttons share onClick; the four arrows also get long-click and touch handling
        // for hold-to-repeat.
        buttonStart.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonHome.setOnClickListener(this);
        buttonBrake.setOnClickListener(this);
        buttonUp.setOnClickListener(this);
        buttonDown.setOnClickListener(this);
        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);
        
        buttonUp.setOnLongClickListener(this);
        buttonDown.setOnLongClickListener(this);
        buttonUp.setOnTouchListener(this);
        buttonDown.setOnTouchListener(this);
        buttonLeft.setOnLongClickListener(this);
        buttonRight.setOnLongClickListener(this);
        buttonLeft.setOnTouchListener(this);
        buttonRight.setOnTouchListener(this);

        // Chooses the step size and first set point text by mode. Any other mode leaves
        // mSetPointDelta at 0 and the text unchanged, and the text written here is replaced by
        // updateSetPoint below.
        switch (mCurrentControlMode)  {
            case SPEED_MODE:
                // mSetPointDelta is used for speed or pulse set points
                // mHeadingSetPointDelta is used for heading adjustment
                mSetPointDelta = 0.1f;
                switch (user.getUserPreferences().getSpeedDisplayMode())    {
                    case VELOCITY:
                        setPointInfoText.setText(mCurrentSetPoint + " " + getString(R.string.speedUnit));
                        break;
                    case PACE:
                        setPointInfoText.setText(Formatter.formatNumericPaceInMinPerKm(mCurrentSetPoint, true) + " " + getString(R.string.paceUnit));
                        break;

                }
                break;
            case PULSE_MODE:
                // mSetPointDelta is used for speed or pulse set points
                // mHeadingSetPointDelta is used for heading adjustment
                mSetPointDelta = 1;
                setPointInfoText.setText(mCurrentSetPoint + " " + getString(R.string.heartRateUnit));
                break;
        }


        // Enables the buttons that fit the handle's current state before the dialog is shown.
        updateState(mRufusHandler.getCurrentState());

        updateSetPoint();

        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Lets the host push a set point changed elsewhere. It redraws through updateSetPoint, which
     * writes to setPointInfoText, so onCreateDialog must have run first.
     */
    public void setCurrentSetPoint(float currentSetPoint) {
        mCurrentSetPoint = currentSetPoint;
        updateSetPoint();
    }

    public void setCurrentHeadingSetPoint(float currentHeadingSetPoint)     {
        mCurrentHeadingSetPoint = currentHeadingSetPoint;
        updateSetPoint();
    }

    /**
     * Rebuilds the two-line text: the mode-specific set point, then the heading on its own line.
     * For speed 8.5 shown as VELOCITY with heading -0.1, the text is 8.5 and the speed unit, a
     * line break, then -0.1 and the heading unit; the decimal sign follows the default locale.
     */
    private void updateSetPoint()    {
        String setpointText = "";
        String headingIndication = "";



        // %n gives the platform line separator, which puts the heading on the second line; it
        // shows one decimal even though the value is kept to three.
        headingIndication = String.format(Locale.getDefault(), "%n%.1f%s", mCurrentHeadingSetPoint, getString(R.string.headingCalibrationUnit));

        switch (mCurrentControlMode)  {
            case SPEED_MODE:
                switch (user.getUserPreferences().getSpeedDisplayMode())    {
                    case VELOCITY:
                        setpointText = String.format(Locale.getDefault(), "%.1f %s", mCurrentSetPoint, getString(R.string.speedUnit));
                        setPointInfoText.setText(setpointText.concat(headingIndication));
                        break;
                    case PACE:
                        // In PACE mode the stored value is still a speed; it is converted to pace
                        // only for display.
                        setpointText = Formatter.formatNumericPaceInMinPerKm(Converter.convertSpeedInKmPerHrToPaceInMinPerKm(mCurrentSetPoint), true) + " " + getString(R.string.paceUnit);
                        setPointInfoText.setText(setpointText.concat(headingIndication));
                        break;
                    default:
                        setPointInfoText.setText(setpointText.concat(headingIndication));
                        break;
                }
                break;
            // Pulse shows no decimals, so 120.0 appears as 120, and falls through to the default
            // branch, which writes the text; any other mode shows only the heading line.
            case PULSE_MODE:
                setpointText = String.format(Locale.getDefault(), "%.0f %s", mCurrentSetPoint, getString(R.string.heartRateUnit));
            default:
                setPointInfoText.setText(setpointText.concat(headingIndication));
                break;
        }
    }

    /**
     * Maps the numeric device state to which buttons are usable; any state besides the three
     * listed leaves the buttons as they were. A non-null setPointInfoText serves as the sign that
     * the views exist, since this public method can be called before onCreateDialog.
     */
    public void updateState(int state)
    {
        if (setPointInfoText != null)   {
            switch (state)  {
                case 1000: // SWITCHED_OFF
                    buttonStart.setEnabled(false);
                    buttonBrake.setEnabled(false);
                    buttonStop.setEnabled(false);
                    buttonHome.setEnabled(true);
                    break;
                case 1003: // IDLE
                    buttonStart.setEnabled(true);
                    buttonBrake.setEnabled(true);
                    buttonStop.setEnabled(false);
                    buttonHome.setEnabled(true);
                    break;
                case 1004: // MOVING
                    buttonStart.setEnabled(false);
                    buttonBrake.setEnabled(false);
                    buttonStop.setEnabled(true);
                    buttonHome.setEnabled(false);
                    break;
            }
        }
        else
        {
            Log.e(TAG, "GUI elements not initialized yet!");
        }

    }

    /**
     * Binds the host activity as the listener; a host that does not implement
     * IControlPanelDialogListener fails here with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            mDialogListener = (IControlPanelDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IControlPanelListener");
        }
    }

    @Override
    public void onResume() {
        // The window size is set again on every resume; on a 1080 x 1920 pixel screen this gives
        // 756 x 1344.
        DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
        // Set the width of the dialog proportional to 70% of the screen width
        int width = (int) (display.widthPixels *.7f);
        // Set the height of the dialog proportional to 70% of the screen height
        int height = (int) (display.heightPixels *.7f);
        getDialog().getWindow().setLayout(width, height);

        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Tells the host before the superclass handles the dismissal, both for dismiss() after
        // Start and for taps outside the dialog.
        mDialogListener.onDismissControlPanel();
        super.onDismiss(dialog);
    }

    /**
     * Adds one step times factor (+1 or -1), then rounds to one decimal so float error from
     * repeated 0.1 steps does not build up: 10.2 + 0.1 gives 10.3. It clamps at 0, so 0.0 - 0.1
     * stays 0. It only redraws; sending is left to the caller.
     */
    private void setPointModify(float factor)   {
        mCurrentSetPoint += (mSetPointDelta * factor);
        mCurrentSetPoint = Math.round(mCurrentSetPoint * 10) / 10.0f;
        if (mCurrentSetPoint < 0) {
            mCurrentSetPoint = 0;
        }
        updateSetPoint();
    }

    /**
     * Same stepping for the heading, but rounded to three decimals and with no lower bound, so 0.0
     * minus one step of 0.1 gives -0.1.
     */
    private void headingSetPointModify(float factor)   {
        mCurrentHeadingSetPoint += (mHeadingSetPointDelta * factor);
        mCurrentHeadingSetPoint = Math.round(mCurrentHeadingSetPoint * 1000) / 1000.0f;
        updateSetPoint();
    }

    /**
     * Sends the set point by mode and reports it to the listener; in any other mode nothing is
     * sent or reported.
     */
    private void sendSetPointToRufus()  {
        switch (mCurrentControlMode)  {
            case SPEED_MODE:
                mRufusHandler.setTargetSpeedKmPerHour(mCurrentSetPoint);
                mDialogListener.onNewSetPoint(mCurrentSetPoint);
                break;
            case PULSE_MODE:
                mRufusHandler.setTargetPulseBeatPerMinute(mCurrentSetPoint);
                mDialogListener.onNewSetPoint(mCurrentSetPoint);
                break;
        }
    }

    /**
     * The heading value goes to setTargetAngleRad as it is, and the listener hears of it after the
     * handle.
     */
    private void sendHeadingSetPointToRufus()  {
        mRufusHandler.setTargetAngleRad(mCurrentHeadingSetPoint);
        mDialogListener.onNewHeadingSetPoint(mCurrentHeadingSetPoint);
    }

    /**
     * Acts on the state read from the handle at click time. SWITCHED_OFF sends the user home. IDLE
     * first sends the target for the mode, then starts motion, logs the IDLE to MOVING step and
     * notifies the listener. Any other state is only logged.
     */
    private void startTraining() {
        switch (mRufusHandler.getCurrentState())   {
            case 1000: // SWITCHED_OFF
                Log.e(TAG, "Rufus status = SWITCHED_OFF... exiting manualControl");
                returnToMainMenu();
                break;
            case 1003: // IDLE
                switch (mCurrentControlMode)  {
                    case SPEED_MODE:
                        Log.d(TAG, "Starting manualSpeedControl");
                        mRufusHandler.setTargetSpeedKmPerHour(mCurrentSetPoint);
                        mDialogListener.onNewSetPoint(mCurrentSetPoint);
                        break;
                    case PULSE_MODE:
                        Log.d(TAG, "Starting manualPulseControl");
                        setPointInfoText.setText(mCurrentSetPoint + " " + getString(R.string.heartRateUnit));
                        mRufusHandler.setTargetPulseBeatPerMinute(mCurrentSetPoint);
                        mDialogListener.onNewSetPoint(mCurrentSetPoint);
                        break;
                }


                Log.d(TAG, "Sending RufusHandler.startMotion and resetPositionToZero");
                // The target was sent above, so motion starts with the set point already in place.
                mRufusHandler.startMotion();
                // Log manual start
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("rufus:core " + "IDLE " + "MOVING " + "start_motion");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
                mDialogListener.onStartButtonClicked();
                break;
            default:
                Log.e(TAG, "Cannot resolve current state. Value is: " + mRufusHandler.getCurrentState());
        }
    }

    /**
     * Stop acts only while MOVING; otherwise nothing is sent and the listener is not told.
     */
    private void stopTraining() {
        // 1004 = MOVING
        if (mRufusHandler.getCurrentState() == 1004)   {
            Log.d(TAG, "Sending RufusHandler.stopMotion");
            mRufusHandler.stopMotion();
            // Log manual stop
            if (RunFragment.getUsbAndRufusStateLogger() != null) {
                RunFragment.getUsbAndRufusStateLogger().logValues("rufus:core " + "MOVING " + "IDLE " + "stop_motion");
                RunFragment.getUsbAndRufusStateLogger().flush();
            }
            mDialogListener.onStopButtonClicked();
        }
        else
        {
            Log.i(TAG, "Rufus current state is different then MOVING. Value is: " + mRufusHandler.getCurrentState());
        }
    }

    /**
     * Brakes are released only in IDLE; the brake button is then disabled until a later
     * updateState call re-enables it.
     */
    private void releaseBrakes() {
        // 1003 = IDLE
        if (mRufusHandler.getCurrentState() == 1003)   {
            Log.d(TAG, "Sending RufusHandler.releaseBrakes");
            mRufusHandler.releaseBrakes();
            buttonBrake.setEnabled(false);
        }
        else
        {
            Log.i(TAG, "Rufus current state is different then IDLE. Value is: " + mRufusHandler.getCurrentState());
        }
    }

    private void returnToMainMenu() {
        mDialogListener.onHomeButtonClicked();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonStart:
                Log.d(TAG, "Button: buttonStart clicked");
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui " + "TRAINING_ACTIVITY " + "null " + "start_button_clicked");
                }
                // After startTraining, the host is cast to TrainingActivity to select the
                // dashboard tab, so this dialog must be shown from that activity. The dialog then
                // closes, whatever state startTraining found.
                startTraining();
                final TabLayout mTabLayout =
                        (TabLayout) ((TrainingActivity) getContext()).findViewById(R.id.tabsBar);
                mTabLayout.getTabAt(TabNum.DASHBOARD).select();
                ControlPanelDialog.this.dismiss();
                break;
            case R.id.buttonBrake:
                Log.d(TAG, "Button: buttonBrake clicked");
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui " + "TRAINING_ACTIVITY " + "null " + "release_brake_clicked");
                }
                releaseBrakes();
                break;
            case R.id.buttonHome:
                Log.d(TAG, "Button: buttonMenu clicked");
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui " + "TRAINING_ACTIVITY " + "null " + "home_button_clicked");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
                returnToMainMenu();
                break;
            case R.id.buttonStop:
                Log.d(TAG, "Button: buttonStop clicked");
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui " + "TRAINING_ACTIVITY " + "null " + "stop_button_clicked");
                }
                stopTraining();
                break;
            // Right lowers the heading value and left raises it. Each tap redraws and sends at
            // once, unlike a hold, which sends only on release.
            case R.id.buttonRight:
                Log.d(TAG, "Button: buttonRight clicked");
                headingSetPointModify(-1);
                sendHeadingSetPointToRufus();
                break;
            case R.id.buttonUp:
                Log.d(TAG, "Button: buttonUp clicked");
                setPointModify(1);
                sendSetPointToRufus();
                break;
            case R.id.buttonDown:
                Log.d(TAG, "Button: buttonDown clicked");
                setPointModify(-1);
                sendSetPointToRufus();
                break;
            case R.id.buttonLeft:
                Log.d(TAG, "Button: buttonLeft clicked");
                headingSetPointModify(+1);
                sendHeadingSetPointToRufus();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRight:
                Log.i(TAG, "Button: buttonRight long click");
                mAutoRightAdjustment = true;
                repeatUpdateHandler.post(new ControlPanelDialog.RepeatUpdater());
                break;
            case R.id.buttonUp:
                Log.i(TAG, "Button: buttonUp long click");
                mAutoIncrement = true;
                repeatUpdateHandler.post(new ControlPanelDialog.RepeatUpdater());
                break;
            case R.id.buttonDown:
                Log.i(TAG, "Button: buttonDown long click");
                mAutoDecrement = true;
                repeatUpdateHandler.post( new ControlPanelDialog.RepeatUpdater() );
                break;
            case R.id.buttonLeft:
                Log.i(TAG, "Button: buttonLeft long click");
                mAutoLeftAdjustment = true;
                repeatUpdateHandler.post( new ControlPanelDialog.RepeatUpdater() );
                break;
        }
        return true;
    }

    /**
     * Each run applies one step for the first flag that is set, in the order increment, decrement,
     * left, right, and schedules a fresh instance 50 ms later. That is about 20 steps per second:
     * 2.0 per second in speed mode, 20 in pulse mode, 2.0 for the heading. Nothing is sent while
     * repeating; once onTouch clears the flag, the next run does nothing and the chain ends.
     */
    private class RepeatUpdater implements Runnable {
        public void run() {
            if( mAutoIncrement ){
                setPointModify(1);
                repeatUpdateHandler.postDelayed( new ControlPanelDialog.RepeatUpdater(), 50 );
            } else if( mAutoDecrement ){
                setPointModify(-1);
                repeatUpdateHandler.postDelayed( new ControlPanelDialog.RepeatUpdater(), 50 );
            }  else if( mAutoLeftAdjustment ){
                headingSetPointModify(+1);
                repeatUpdateHandler.postDelayed( new ControlPanelDialog.RepeatUpdater(), 50 );
            } else if( mAutoRightAdjustment ){
                headingSetPointModify(-1);
                repeatUpdateHandler.postDelayed( new ControlPanelDialog.RepeatUpdater(), 50 );
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // On release or cancel, the active flag is cleared and the final value is sent once. A
        // short tap sets no flag, so nothing is sent here and onClick handles it.
        if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) ){
            if (mAutoIncrement) {
                mAutoIncrement = false;
                sendSetPointToRufus();
            } else if (mAutoDecrement) {
                mAutoDecrement = false;
                sendSetPointToRufus();
            }  else if (mAutoLeftAdjustment) {
                mAutoLeftAdjustment = false;
                sendHeadingSetPointToRufus();
            } else if (mAutoRightAdjustment) {
            mAutoRightAdjustment = false;
            sendHeadingSetPointToRufus();
            }
        }
        // Returns false so the touch still reaches the click and long-click handling.
        return false;
    }
}
