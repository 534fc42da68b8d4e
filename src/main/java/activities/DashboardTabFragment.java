package activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.TrainingActivity;

import java.util.Locale;

import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.TrainingSession;
import app.timing.PaceMath;
import app.timing.TimeFormat;

public class DashboardTabFragment extends BaseFragment {

    private static final String TAG = DashboardTabFragment.class.getSimpleName();

    // UI elements
    private TextView hrUnitView;
    // shows the heart rate in beats per minute, i. e. "80"
    private TextView hrView;
    private TextView sideHrView;

    private TextView paceUnitView;
    // shows current pace in minutes per kilometer, i. e. "6.30"
    // ("minute seconds")
    private TextView paceView;
    private TextView sidePaceView;
    private TextView speedUnitView;
    // shows current speed in kilometer per hour, i. e. "10.3"
    // ("kilometers per hour")
    private TextView speedView;
    private TextView sideSpeedView;
    private TextView distanceUnitView;
    // shows distance in kilometers i. e. "14.03"
    private TextView distanceView;
    // shows session time, i. e. 1:05:04
    private TextView durationView;
    private TextView caloriesUnitView;
    // shows energy spending for session, i. e. 330
    private TextView caloriesView;
    private TextView powerUnitView;
    // shows metabolic power output for session, i. e. 1000
    private TextView powerView;

    // hosting activity
    private TrainingActivity activity;
    private TrainingSession performance; // contains model of performance data to be visualized

    /**
     * Rounds to one decimal place.
     */
    public double roundToTenth(double i) {

        // Adds 0.5 and truncates toward zero, e.g. 10.26 gives 103 / 10 = 10.3. Negatives differ:
        // -1.26 gives -12 and so -1.2. The division is in float, so the double result carries
        // float precision.
        return (int) ((i * 10) + 0.5) / 10.0f;

    }


    /**
     * Updates the Status of the Dashboard elements
     */
    public void updateDashboard() {
        // performance is set in onActivityCreated; until then nothing is updated.
        if (performance == null) {
            FileLogger.error(TAG, "Unable to update status: performance data null");
            return;
        }

        // update heart rate dashboard elements
        hrView.setText(String.format(Locale.getDefault(), "%d", performance.getCurrentHeartRate()));
        sideHrView.setText(String.format(Locale.getDefault(), "%d / ", performance.getAvgHeartRate()));

        // update speed and pace dashboard elements

        // invert speed to get pace for showing pace numbers in minutes per kilometer

        paceView.setText(TimeFormat.formatClockRounded(PaceMath.invertToMinutesOrZero(roundToTenth(performance.getVelocity())), true));
        // Speed is rounded to a tenth before it is inverted, so the pace is derived from the same
        // tenth-rounded value the speed view shows.
        sidePaceView.setText(TimeFormat.formatClockRounded(PaceMath.invertToMinutesOrZero(roundToTenth(performance.getAvgVelocity())), false) + " / ");
        // "%3.1f" sets a minimum width of three, e.g. 5.0 gives "5.0" and 10.26 gives "10.3".
        speedView.setText(String.format(Locale.getDefault(), "%3.1f", performance.getVelocity()));
        sideSpeedView.setText(String.format(Locale.getDefault(), "%3.1f / ", performance.getAvgVelocity()));

        // update distance
        distanceView.setText(String.format(Locale.getDefault(), "%2.2f", performance.getDistance()));

        // update duration dashboard element
        durationView.setText(TimeFormat.formatPaddedHms(performance.getElapsedSeconds()));

        // update calories dashboard element
        caloriesView.setText(String.format(Locale.getDefault(), "%d", (int) (performance.getCalories())));

        // update power output dashboard element
        powerView.setText(String.format(Locale.getDefault(), "%d", (int) performance.estimateMetabolicPower()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a TrainingActivity, or this cast throws. activity is set here, before
        // onResume and onPause use it.
        activity = (TrainingActivity) getActivity();
        performance = activity.getPerformanceData();
    }

    /**
     * Inflates the dashboard, looks up its views and sets the unit labels.
     *
     * @param li inflater for the layout
     * @param vg parent view group
     * @param b saved state
     * @return the created (inflated) View
     */
    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        // get a reference to the session
        DeviceConnection device = RufusRegistry.getInstance().getConnection();

        // Initialize UI element handling and return created view
        View rootView = li.inflate(R.layout.trainingscreen__dashboard, vg, false);
        LinearLayout layout = rootView.findViewById(R.id.layout_dashboard);
        // the activity handles clicks on the dashboard
        layout.setOnClickListener((TrainingActivity) this.getActivity());
        // get access to needed UI elements by using findViewById()

        TextView clockView = rootView.findViewById(R.id.dashboard_clock_text);

        hrUnitView = rootView.findViewById(R.id.dashboard_hr_view_unit);
        // shows the heart rate in beats per minute, i. e. "80"
        hrView = rootView.findViewById(R.id.dashboard_hr_text);
        sideHrView = rootView.findViewById(R.id.dashboard_side_hr_text);
        paceUnitView = rootView.findViewById(R.id.dashboard_pace_view_unit);

        // shows current pace in minutes per kilometer, i. e. "6.30" ("minute seconds")
        paceView = rootView.findViewById(R.id.dashboard_pace_text);
        sidePaceView = rootView.findViewById(R.id.dashboard_pacee_side_text);
        speedUnitView = rootView.findViewById(R.id.dashboard_speed_view_unit);

        // shows current speed in kilometer per hour, i. e. "10.3" ("kilometers per hour")
        speedView = rootView.findViewById(R.id.dashboard_speed_text);
        sideSpeedView = rootView.findViewById(R.id.dashboard_side_speed_text);

        distanceUnitView = rootView.findViewById(R.id.dashboard_distance_view_unit);
        // shows distance in kilometers i. e. "14.03"
        distanceView = rootView.findViewById(R.id.dashboard_distance_text);
        TextView durationUnitView = rootView.findViewById(R.id.dashboard_duration_view_unit);
        // shows session time, i. e. 1:05:04
        durationView = rootView.findViewById(R.id.dashboard_duration_text);
        caloriesUnitView = rootView.findViewById(R.id.dashboard_calories_view_unit);

        // shows energy spending for session, i. e. 330
        caloriesView = rootView.findViewById(R.id.dashboard_calories_text);
        powerUnitView = rootView.findViewById(R.id.dashboard_power_view_unit);
        // shows metabolic power output for session, i. e. 1000
        powerView = rootView.findViewById(R.id.dashboard_power_text);

        // initialize name of units according to locale (AKA 'internationalization')

        hrUnitView.setText("(" + getString(R.string.heartRateUnit) + ")");
        paceUnitView.setText("(" + getString(R.string.paceUnit) + ")");
        speedUnitView.setText("(" + getString(R.string.speedUnit) + ")");
        distanceUnitView.setText("(" + getString(R.string.distanceUnit) + ")");
        caloriesUnitView.setText("(" + getString(R.string.caloriesUnit) + ")");
        powerUnitView.setText("(" + getString(R.string.powerUnit) + ")");

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // make lower side panel visible again if it has been hidden
        activity.showLowerSidePanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the views right away instead of waiting for the next update.
        updateDashboard();
        // hide lower side panel so that the Dashboard fills the landscape screen entirely
        activity.hideLowerSidePanel();
    }
}
