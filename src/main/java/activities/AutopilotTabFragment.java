/*
 * Shows the autopilot's state and the vehicle's GNSS position, course and fix quality as text, and
 * lets one button start or stop the autopilot. onCreate takes the autopilot control from the
 * registry, and onCreateView binds the views and does a first refresh. onActivityCreated then
 * takes the telemetry connection that every update reads. refreshViews fills the position fields
 * and then calls updateAutopilotStatus for the goal fields. A click on the button chooses start or
 * stop from the same telemetry status that sets the button text.
 */
package activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvedor.rufus.R;

import java.util.Locale;

import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.rufus.control.RufusDevice;
import app.settings.DeviceConnection;

public class AutopilotTabFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AutopilotTabFragment.class.getSimpleName(); // Name for logging

    // UI elements
    private Button autopilotButton;
    private TextView statusView;
    private TextView goalLatitudeView;
    private TextView goalLongitudeView;
    private TextView positionLatitudeView;
    private TextView positionLongitudeView;
    private TextView courseView;
    private TextView goalDistanceView;
    // autopilot control
    private RufusDevice autopilot;
    // source of the telemetry
    private DeviceConnection session;

    /**
     * Updates the autopilot button text and the goal views from the current telemetry.
     */
    public void updateAutopilotStatus() {
        // Status 1 and 3 give a "Stop" label, matching the values onClick treats as running. Any
        // status outside 0 to 3 leaves the button text as it was.
        int val = session.getTelemetry().getAutopilotStatus();
        switch (val) {
            case 0:
                autopilotButton.setText("Start: Unknown");
                break;
            case 1:
                autopilotButton.setText("Stop: Running");
                break;
            case 2:
                autopilotButton.setText("Start: Inactive");
                break;
            case 3:
                autopilotButton.setText("Stop: Waiting");
                break;
        }
        // "%f" prints six decimals, for example 48.137154, and Locale.getDefault() decides whether
        // the separator is a point or a comma.
        goalLatitudeView.setText(String.format(Locale.getDefault(), "%f", session.getTelemetry().getAutopilotLatitude()));
        goalLongitudeView.setText(String.format(Locale.getDefault(), "%f", session.getTelemetry().getAutopilotLongitude()));
        goalDistanceView.setText(String.format(Locale.getDefault(), "%f", session.getTelemetry().getAutopilotDistance()));
    }



    /**
     * Refresh all fragment views to reflect latest state
     */
    public void refreshViews() {
        // The catch covers calls made before session or the views are set. This includes the call
        // from onCreateView, which runs before onActivityCreated assigns session.
        try {
            positionLatitudeView.setText(String.format(Locale.getDefault(), "%f", session.getTelemetry().getGnssLatitude()));
            positionLongitudeView.setText(String.format(Locale.getDefault(), "%f", session.getTelemetry().getGnssLongitude()));
            courseView.setText(String.format(Locale.getDefault(), "%f", session.getTelemetry().getGnssCourse()));

            StringBuilder positionStatus = new StringBuilder();
            // The builder joins the fix text and a correction suffix, for example fix 3 with diff
            // 2 gives "3D-DGNSS". Fix values outside 0 to 3 show "Undefined!".
            positionStatus.append("");
            switch (session.getTelemetry().getGnssFix()) {
                case 0:
                    positionStatus.append("Unknown");
                    break;
                case 1:
                    positionStatus.append("No Fix");
                    break;
                case 2:
                    positionStatus.append("2D");
                    break;
                case 3:
                    positionStatus.append("3D");
                    break;
                default:
                    positionStatus.append("Undefined!");
            }
            // Diff values 0, 1 and any value above 4 add no suffix, so fix 2 with diff 1 shows
            // just "2D".
            switch (session.getTelemetry().getGnssDiff()) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    positionStatus.append("-DGNSS");
                    break;
                case 3:
                    positionStatus.append("-FIX");
                    break;
                case 4:
                    positionStatus.append("-FLOAT");
                    break;
                default:
            }
            statusView.setText(positionStatus.toString());
            // The goal views and the button are refreshed together with the position, so one
            // refreshViews call updates the whole tab.
            updateAutopilotStatus();
        } catch (NullPointerException t) {
            FileLogger.warn(TAG, "TextView called before initialized.", t);
        }
    }
    /**
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // session is assigned only here, after onCreateView, so every telemetry read before this
        // point meets a null session.
        session = RufusRegistry.getInstance().getConnection();
    }



    /**
     * Start/Stop autopilot by clicking on "Start/Stop" button.
     *
     * @param view view clicked by the user.
     */
    @Override
    public void onClick(View view) {
        // Only the autopilot button is handled, because no other view in this fragment registers
        // this listener.
        if (view.getId() == R.id.autopilot_button) {
            // Task of button depends on autopilot status
            if ((session.getTelemetry().getAutopilotStatus() == 1) ||
                    (session.getTelemetry().getAutopilotStatus() == 3)) {
                // Status 1 or 3 stops the autopilot; every other value, including 0 and 2, starts
                // it.
                autopilot.stopAutopilot();
            } else {
                autopilot.startAutopilot();
            }
            // The label is re-read from telemetry rather than set from the command just sent.
            updateAutopilotStatus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The autopilot control comes from the registry's getSession, not from the connection that
        // supplies telemetry.
        autopilot = (RufusRegistry.getInstance().getSession());
    }

    /**
     * Initialize the fragment's user interface and setup defaults.
     *
     * @param inflater the inflater for the layout
     * @param container the activity's container
     * @param savedInstanceState the state of the activity when it was saved before being stopped.
     * @return the view to be used as the user interface for this fragment.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View parentView = inflater.inflate(R.layout.trainingscreen_tab_autopilot, container, false);
        goalLatitudeView = parentView.findViewById(R.id.autopilot_goal_latitude_text);
        goalLongitudeView = parentView.findViewById(R.id.autopilot_goal_longitude_text);
        positionLatitudeView = parentView.findViewById(R.id.autopilot_position_latitude_text);
        positionLongitudeView = parentView.findViewById(R.id.autopilot_position_longitude_text);
        autopilotButton = parentView.findViewById(R.id.autopilot_button);
        // The fragment is the button's click listener, so taps land in onClick.
        autopilotButton.setOnClickListener(this);
        statusView = parentView.findViewById(R.id.autopilot_status_text);
        goalDistanceView = parentView.findViewById(R.id.autopilot_goal_distance_text);
        courseView = parentView.findViewById(R.id.autopilot_course_text);
        // This first refresh runs before onActivityCreated, so it ends in the logged
        // NullPointerException and leaves the views as inflated.
        refreshViews();
        return parentView;
    }
}
