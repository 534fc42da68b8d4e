/*
 * Shows the autopilot's live state in a tab: GNSS position, course, fix quality, goal coordinates
 * and goal distance, all read from the system's autopilot object. It also turns one button into a
 * start/stop control that acts through the driver handle. onCreate takes the driver handle and
 * onCreateView binds the views and refreshes them. onActivityCreated then fetches the system
 * object. Because onCreateView runs before onActivityCreated in the fragment lifecycle, the first
 * refresh meets a null system, and the catch in updateStatus logs that. updateStatus ends by
 * calling autopilotStatusUpdate, which onClick also calls after starting or stopping.
 */
package com.alvedor.rufus.gui.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.rufusdriver.api.IRufus;

import java.util.Locale;

public class TrainingAutopilotFragment extends TrainingScreenBaseTabFragment
        implements View.OnClickListener {
    private static final String TAG = TrainingAutopilotFragment.class.getSimpleName();
    private TextView mGoalLatitude;
    private TextView mGoalLongitude;
    private TextView mGoalDistance;
    private TextView mCourse;
    private TextView mPositionLatitude;
    private TextView mPositionLongitude;
    private Button mButton;
    private TextView mStatus;
    /**
     * Null until onActivityCreated, and every read of autopilot data goes through it.
     */
    private com.alvedor.rufus.environment.System system;

    private boolean autopilotActive;

    /**
     * Taken from the registry in onCreate; onClick uses it to start or stop the autopilot.
     */
    private IRufus mRufusHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRufusHandler = RufusRegistry.getInstance().getRufusHandle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.trainingscreen_tab_autopilot, container, false);
        mGoalLatitude = rootView.findViewById(R.id.autopilot_goal_latitude_text);
        mGoalLongitude = rootView.findViewById(R.id.autopilot_goal_longitude_text);
        mPositionLatitude = rootView.findViewById(R.id.autopilot_position_latitude_text);
        mPositionLongitude = rootView.findViewById(R.id.autopilot_position_longitude_text);
        mButton = rootView.findViewById(R.id.autopilot_button);
        mButton.setOnClickListener(this);
        mStatus = rootView.findViewById(R.id.autopilot_status_text);
        mGoalDistance = rootView.findViewById(R.id.autopilot_goal_distance_text);
        mCourse = rootView.findViewById(R.id.autopilot_course_text);
        updateStatus();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        system = RufusRegistry.getInstance().getSystem();
    }

    public void updateStatus(){
        try {
            // %f prints six decimals in the default locale, so the decimal separator may be a
            // comma.
            mPositionLatitude.setText(String.format(Locale.getDefault(), "%f", system.getAutoPilot().getGnssLatitude()));
            mPositionLongitude.setText(String.format(Locale.getDefault(), "%f", system.getAutoPilot().getGnssLongitude()));
            mCourse.setText(String.format(Locale.getDefault(), "%f", system.getAutoPilot().getGnssCourse()));

            // The status is the fix label followed by a differential suffix: fix 3 with diff 2
            // gives "3D-DGNSS", and fix 1 with diff 0 gives "No Fix".
            StringBuilder sb = new StringBuilder("");

            switch (system.getAutoPilot().getGnssFix()) {
                case 0:
                    sb.append("Unknown");
                    break;
                case 1:
                    sb.append("No Fix");
                    break;
                case 2:
                    sb.append("2D");
                    break;
                case 3:
                    sb.append("3D");
                    break;
                default:
                    sb.append("Undefined!");
            }

            // Diff codes 0 and 1, and any code outside 0 to 4, add no suffix.
            switch (system.getAutoPilot().getGnssDiff()) {
                case 0:
                    sb.append("");
                    break;
                case 1:
                    sb.append("");
                    break;
                case 2:
                    sb.append("-DGNSS");
                    break;
                case 3:
                    sb.append("-FIX");
                    break;
                case 4:
                    sb.append("-FLOAT");
                    break;
                default:
                    sb.append("");
            }

            mStatus.setText(sb.toString());

            // Any NullPointerException it throws is also caught here, but not when onClick calls
            // it directly.
            autopilotStatusUpdate();
        } catch (NullPointerException e) {
            Log.w(TAG, "TextView called before initialized.", e);
        }
    }

    /**
     * The button label names the action a tap will take, plus the current state: codes 1 and 3
     * read "Stop", and 0 and 2 read "Start". Any other code leaves the previous label unchanged,
     * and the goal fields are refreshed in every case.
     */
    public void autopilotStatusUpdate() {
        switch (system.getAutoPilot().getAutopilotStatus()) {
            case 0:
                mButton.setText("Start: Unknown");
                break;
            case 1:
                mButton.setText("Stop: Running");
                break;
            case 2:
                mButton.setText("Start: Inactive");
                break;
            case 3:
                mButton.setText("Stop: Waiting");
                break;
        }

        mGoalLatitude.setText(String.format(Locale.getDefault(), "%f", system.getAutoPilot().getAutopilotLatitude()));
        mGoalLongitude.setText(String.format(Locale.getDefault(), "%f", system.getAutoPilot().getAutopilotLongitude()));
        mGoalDistance.setText(String.format(Locale.getDefault(), "%f", system.getAutoPilot().getAutopilotDistance()));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.autopilot_button:
                // These are the same codes that label the button "Stop", so a click does what the
                // label says; any other code, including 0, starts the autopilot.
                if (system.getAutoPilot().getAutopilotStatus() == 1 || system.getAutoPilot().getAutopilotStatus() == 3) {
                    mRufusHandler.stopAutopilot();
                } else {
                    mRufusHandler.startAutopilot();
                }
                // The status is read straight after the start or stop call, so the label shows
                // whatever state the autopilot reports at that moment.
                autopilotStatusUpdate();
                break;
        }
    }
}
