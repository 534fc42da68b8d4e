/*
 * Shows live training figures in a dashboard tab: heart rate, pace, speed, distance, duration,
 * calories and power, some with averages. All of them come from the TrainingPerformanceData object
 * held by the hosting TrainingActivity. onCreateView binds the views and writes the unit labels,
 * and onActivityCreated caches the activity and its performance data. onResume refreshes the
 * values and hides the activity's lower side panel, and onPause shows that panel again.
 * updateStatus is public so it can be called repeatedly to repaint the values, and it only logs
 * while the data reference is null.
 */
package com.alvedor.rufus.gui.tab;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.TrainingPerformanceData;
import com.alvedor.rufus.gui.helper.Converter;
import com.alvedor.rufus.gui.helper.Formatter;
import com.alvedor.rufus.gui.screen.TrainingActivity;

import java.util.Locale;

/**
 * A {@link Fragment} subclass.
 */
public class TrainingDashboardFragment extends TrainingScreenBaseTabFragment {
    private static final String TAG = TrainingDashboardFragment.class.getSimpleName();
    private TextView mClockView;
    private TextView mHeartRateUnitView;
    private TextView mHeartRateView;
    private TextView mHeartRateAvgView;
    private TextView mPaceUnitView;
    private TextView mPaceView;
    private TextView mPaceAvgView;
    private TextView mSpeedUnitView;
    private TextView mSpeedView;
    private TextView mSpeedAvgView;
    private TextView mDistanceUnitView;
    private TextView mDistanceView;
    private TextView mDurationUnitView;
    private TextView mDurationView;
    private TextView mCaloriesUnitView;
    private TextView mCaloriesView;
    private TextView mPowerUnitView;
    private TextView mPowerView;
    private TrainingPerformanceData trainingPerformanceData;
    /**
     * Set in onActivityCreated; onResume and onPause call the side-panel methods on it.
     */
    TrainingActivity trainingActivity;
    private com.alvedor.rufus.environment.System system;

    boolean isVisibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed in updateStatus for the active user's weight, which the calorie figure takes as
        // input.
        system = RufusRegistry.getInstance().getSystem();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.trainingscreen__dashboard, container, false);
        LinearLayout layoutPerformanceTable = rootView.findViewById(R.id.layout_dashboard);
        // A tap anywhere on the dashboard goes to TrainingActivity's click handler, so the host
        // activity must be a TrainingActivity or this cast fails.
        layoutPerformanceTable.setOnClickListener((TrainingActivity) getActivity());

        mClockView = rootView.findViewById(R.id.dashboard_clock_text);

        mHeartRateUnitView = rootView.findViewById(R.id.dashboard_hr_view_unit);
        mHeartRateView = rootView.findViewById(R.id.dashboard_hr_text);
        mHeartRateAvgView = rootView.findViewById(R.id.dashboard_side_hr_text);

        mPaceUnitView = rootView.findViewById(R.id.dashboard_pace_view_unit);
        mPaceView = rootView.findViewById(R.id.dashboard_pace_text);
        mPaceAvgView = rootView.findViewById(R.id.dashboard_pacee_side_text);

        mSpeedUnitView = rootView.findViewById(R.id.dashboard_speed_view_unit);
        mSpeedView = rootView.findViewById(R.id.dashboard_speed_text);
        mSpeedAvgView = rootView.findViewById(R.id.dashboard_side_speed_text);

        mDistanceUnitView = rootView.findViewById(R.id.dashboard_distance_view_unit);
        mDistanceView = rootView.findViewById(R.id.dashboard_distance_text);

        mDurationUnitView = rootView.findViewById(R.id.dashboard_duration_view_unit);
        mDurationView = rootView.findViewById(R.id.dashboard_duration_text);

        mCaloriesUnitView = rootView.findViewById(R.id.dashboard_calories_view_unit);
        mCaloriesView = rootView.findViewById(R.id.dashboard_calories_text);

        mPowerUnitView = rootView.findViewById(R.id.dashboard_power_view_unit);
        mPowerView = rootView.findViewById(R.id.dashboard_power_text);

        // Set dynamic units unit
        mHeartRateUnitView.setText("(" + getString(R.string.heartRateUnit) + ")");
        mPaceUnitView.setText("(" + getString(R.string.paceUnit) + ")");
        mSpeedUnitView.setText("(" + getString(R.string.speedUnit) + ")");
        mDistanceUnitView.setText("(" + getString(R.string.distanceUnit) + ")");
        mCaloriesUnitView.setText("(" + getString(R.string.caloriesUnit) + ")");
        mPowerUnitView.setText("(" + getString(R.string.powerUnit) + ")");

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trainingActivity = (TrainingActivity) getActivity();
        // The object is cached once, so updateStatus shows whatever this same object holds at call
        // time; if the activity later swaps in a new object, this fragment keeps the old one.
        trainingPerformanceData = trainingActivity.getTrainingPerformanceData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values may have changed while the tab was hidden, so they are repainted as soon as it
        // shows.
        updateStatus();
        // Paired with showLowerSidePanel in onPause, so the panel is hidden only while this tab is
        // resumed.
        trainingActivity.hideLowerSidePanel();
    }

    @Override
    public void onPause() {
        super.onPause();
        trainingActivity.showLowerSidePanel();
    }

    /**
     * The average texts carry a trailing " / ". Speed uses %3.1f, so 12.34 becomes "12.3", and
     * distance uses %2.2f, so 5.0 becomes "5.00". All formats follow the default locale.
     */
    public void updateStatus() {
        if (trainingPerformanceData == null) {
            Log.e(TAG, "Unable to update status: performance data null");
        } else {
            mHeartRateView.setText(String.format(Locale.getDefault(), "%d", trainingPerformanceData.getHeartRate()));
            mHeartRateAvgView.setText(String.format(Locale.getDefault(), "%d / ", trainingPerformanceData.getAvgHeartRate()));
            // Pace is computed from the speed rounded to one decimal, so it matches the shown
            // speed; 11.96 km/h becomes 12.0 before conversion, the same value "%3.1f" displays.
            mPaceView.setText(Formatter.formatNumericPaceInMinPerKm(
                    Converter.convertSpeedInKmPerHrToPaceInMinPerKm(
                            roundSpeed(trainingPerformanceData.getSpeed())), true));
            mPaceAvgView.setText(Formatter.formatNumericPaceInMinPerKm(
                    Converter.convertSpeedInKmPerHrToPaceInMinPerKm(
                            roundSpeed(trainingPerformanceData.getAvgVelocityKmH())), false) + " / ");
            mSpeedView.setText(String.format(Locale.getDefault(), "%3.1f", trainingPerformanceData.getSpeed()));
            mSpeedAvgView.setText(String.format(Locale.getDefault(), "%3.1f / ", trainingPerformanceData.getAvgVelocityKmH()));
            mDistanceView.setText(String.format(Locale.getDefault(), "%2.2f", trainingPerformanceData.getDistanceKm()));
            mDurationView.setText(Formatter.formatDurationInSeconds(trainingPerformanceData.getDurationSeconds()));
            mCaloriesView.setText(String.format(Locale.getDefault(), "%d", trainingPerformanceData.getBurnedCalories(system.getActiveUser().getWeightInKg())));
            mPowerView.setText(String.format(Locale.getDefault(), "%d", trainingPerformanceData.getPowerExerted()));
        }
    }

    /**
     * Rounds the speed to one decimal.
     * @param speed input which gets rounded to one decimal
     * @return one decimal rounded input
     */
    public double roundSpeed(double speed){
        int tmpSpeed;
        // The code adds 0.5 and then truncates in the int cast, so positive speeds round half up:
        // 8.25 gives 82.5 + 0.5 = 83, which becomes 8.3. Negative values truncate toward zero, so
        // -1.26 gives -12.1, then -12, then -1.2.
        tmpSpeed = (int)(speed * 10 + 0.5);
        // The division runs in float and is then widened to double, so 83 comes back as
        // 8.300000190734863 rather than exactly 8.3.
        return (float) tmpSpeed/10;
    }
}
