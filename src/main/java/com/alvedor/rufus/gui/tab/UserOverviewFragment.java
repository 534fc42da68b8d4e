/*
 * Shows the active user's workout statistics for six periods (latest run, this and last week, this
 * and last month, last six months), plus one up or down arrow per metric for the trend.
 * onCreateView inflates the layout, stores each period's text views and the trend image views in
 * small holder objects, and fetches the shared system object from the registry. onResume fills
 * every view from the active user's performance history and then registers with the hosting
 * MainActivity as a user status listener. onPause unregisters it again. While registered, each
 * onUserDataSynced callback repeats the same refresh through updateValues.
 */
package com.alvedor.rufus.gui.tab;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvedor.rufus.R;
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserPerformance;
import com.alvedor.rufus.environment.UserPerformanceHistory;
import com.alvedor.rufus.gui.helper.Formatter;
import com.alvedor.rufus.gui.screen.MainActivity;

public class UserOverviewFragment extends Fragment implements IUserStatusListener {
    private static final String TAG = UserOverviewFragment.class.getSimpleName();

    /**
     * Hosting activity, set in onActivityCreated. It is used only to add and remove this fragment
     * as a user status listener, so it must be set before onResume runs.
     */
    private MainActivity mainActivity;

    /**
     * Registry-provided system, assigned in onCreateView alongside mRootView. updateValues reads
     * the active user from it.
     */
    private com.alvedor.rufus.environment.System system;

    // Root view for this screen
    private View mRootView;

    /**
     * Groups all views that updateValues writes to. It is rebuilt on every onCreateView, so it
     * always points at the views of the current layout.
     */
    private UserPerformanceHistoryView userPerformanceHistoryView;

    /**
     * Runs before onResume, so the holders and system are ready by the first updateValues call
     * from onResume. Values are not filled here; the views keep their layout defaults until
     * resume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.mainscreen_tab_useroverview, container, false);

        // User performance history view
        userPerformanceHistoryView = new UserPerformanceHistoryView();

        // Each of the six period blocks binds the same nine metric views to one
        // UserPerformanceView. The IDs differ only by period suffix, so a new metric must be added
        // to every block and to setPerformanceValues.
        UserPerformanceView latestRun = new UserPerformanceView();
        latestRun.numWorkoutsView = (TextView) mRootView.findViewById(R.id.workOutsLatest);
        latestRun.durationView = (TextView) mRootView.findViewById(R.id.durationLatest);
        latestRun.distanceView = (TextView) mRootView.findViewById(R.id.distanceLatest);
        latestRun.caloriesBurnedView = (TextView) mRootView.findViewById(R.id.caloriesLatest);
        latestRun.avgExertedPowerView = (TextView) mRootView.findViewById(R.id.powerExertedLatest);
        latestRun.avgPaceView = (TextView) mRootView.findViewById(R.id.paceLatest);
        latestRun.avgSpeedView = (TextView) mRootView.findViewById(R.id.speedLatest);
        latestRun.avgHeartRateView = (TextView) mRootView.findViewById(R.id.heartRateLatest);
        latestRun.heartBeatsPerKmView = (TextView) mRootView.findViewById(R.id.heartbeatsKMLatest);
        userPerformanceHistoryView.latestRun = latestRun;

        UserPerformanceView thisWeekRun = new UserPerformanceView();
        thisWeekRun.numWorkoutsView = (TextView) mRootView.findViewById(R.id.workoutsThisWeek);
        thisWeekRun.durationView = (TextView) mRootView.findViewById(R.id.durationThisWeek);
        thisWeekRun.distanceView = (TextView) mRootView.findViewById(R.id.distanceThisWeek);
        thisWeekRun.caloriesBurnedView = (TextView) mRootView.findViewById(R.id.caloriesThisWeek);
        thisWeekRun.avgExertedPowerView = (TextView) mRootView.findViewById(
                R.id.powerExertedThisWeek);
        thisWeekRun.avgPaceView = (TextView) mRootView.findViewById(R.id.paceThisWeek);
        thisWeekRun.avgSpeedView = (TextView) mRootView.findViewById(R.id.speedThisWeek);
        thisWeekRun.avgHeartRateView = (TextView) mRootView.findViewById(R.id.heartRateThisWeek);
        thisWeekRun.heartBeatsPerKmView = (TextView) mRootView.findViewById(
                R.id.heartbeatsKMThisWeek);
        userPerformanceHistoryView.thisWeekRun = thisWeekRun;

        UserPerformanceView lastWeekRun = new UserPerformanceView();
        lastWeekRun.numWorkoutsView = (TextView) mRootView.findViewById(R.id.workoutsLastWeek);
        lastWeekRun.durationView = (TextView) mRootView.findViewById(R.id.durationLastWeek);
        lastWeekRun.distanceView = (TextView) mRootView.findViewById(R.id.distanceLastWeek);
        lastWeekRun.caloriesBurnedView = (TextView) mRootView.findViewById(R.id.caloriesLastWeek);
        lastWeekRun.avgExertedPowerView = (TextView) mRootView.findViewById(
                R.id.powerExertedLastWeek);
        lastWeekRun.avgPaceView = (TextView) mRootView.findViewById(R.id.paceLastWeek);
        lastWeekRun.avgSpeedView = (TextView) mRootView.findViewById(R.id.speedLastWeek);
        lastWeekRun.avgHeartRateView = (TextView) mRootView.findViewById(R.id.heartRateLastWeek);
        lastWeekRun.heartBeatsPerKmView = (TextView) mRootView.findViewById(
                R.id.heartbeatsKMLastWeek);
        userPerformanceHistoryView.lastWeekRun = lastWeekRun;

        UserPerformanceView thisMonthRun = new UserPerformanceView();
        thisMonthRun.numWorkoutsView = (TextView) mRootView.findViewById(R.id.workoutsThisMonth);
        thisMonthRun.durationView = (TextView) mRootView.findViewById(R.id.durationThisMonth);
        thisMonthRun.distanceView = (TextView) mRootView.findViewById(R.id.distanceThisMonth);
        thisMonthRun.caloriesBurnedView = (TextView) mRootView.findViewById(R.id.caloriesThisMonth);
        thisMonthRun.avgExertedPowerView = (TextView) mRootView.findViewById(
                R.id.powerExertedhisMonth);
        thisMonthRun.avgPaceView = (TextView) mRootView.findViewById(R.id.paceThisMonth);
        thisMonthRun.avgSpeedView = (TextView) mRootView.findViewById(R.id.speedThisMonth);
        thisMonthRun.avgHeartRateView = (TextView) mRootView.findViewById(R.id.heartRatehisMonth);
        thisMonthRun.heartBeatsPerKmView = (TextView) mRootView.findViewById(
                R.id.heartbeatsKMThisMonth);
        userPerformanceHistoryView.thisMonthRun = thisMonthRun;

        UserPerformanceView lastMonthRun = new UserPerformanceView();
        lastMonthRun.numWorkoutsView = (TextView) mRootView.findViewById(R.id.workoutsLastMonth);
        lastMonthRun.durationView = (TextView) mRootView.findViewById(R.id.durationLastMonth);
        lastMonthRun.distanceView = (TextView) mRootView.findViewById(R.id.distanceLastMonth);
        lastMonthRun.caloriesBurnedView = (TextView) mRootView.findViewById(R.id.caloriesLastMonth);
        lastMonthRun.avgExertedPowerView = (TextView) mRootView.findViewById(
                R.id.powerExertedLastMonth);
        lastMonthRun.avgPaceView = (TextView) mRootView.findViewById(R.id.paceLastMonth);
        lastMonthRun.avgSpeedView = (TextView) mRootView.findViewById(R.id.speedLastMonth);
        lastMonthRun.avgHeartRateView = (TextView) mRootView.findViewById(R.id.heartRateLastMonth);
        lastMonthRun.heartBeatsPerKmView = (TextView) mRootView.findViewById(
                R.id.heartbeatsKMLastMonth);
        userPerformanceHistoryView.lastMonthRun = lastMonthRun;

        UserPerformanceView lastSixMonths = new UserPerformanceView();
        lastSixMonths.numWorkoutsView = (TextView) mRootView.findViewById(R.id.workoutsLastHalfYear);
        lastSixMonths.durationView = (TextView) mRootView.findViewById(R.id.durationLastHalfYear);
        lastSixMonths.distanceView = (TextView) mRootView.findViewById(R.id.distanceLastHalfYear);
        lastSixMonths.caloriesBurnedView = (TextView) mRootView.findViewById(
                R.id.caloriesLastHalfYear);
        lastSixMonths.avgExertedPowerView = (TextView) mRootView.findViewById(
                R.id.powerExertedLastHalfYear);
        lastSixMonths.avgPaceView = (TextView) mRootView.findViewById(R.id.paceLastHalfYear);
        lastSixMonths.avgSpeedView = (TextView) mRootView.findViewById(R.id.speedLastHalfYear);
        lastSixMonths.avgHeartRateView = (TextView) mRootView.findViewById(
                R.id.heartRateLastHalfYear);
        lastSixMonths.heartBeatsPerKmView = (TextView) mRootView.findViewById(
                R.id.heartbeatsKMLastHalfYear);
        userPerformanceHistoryView.lastSixMonthsRun = lastSixMonths;

        // The trend holder uses ImageViews instead of text. Each one later shows an up or down
        // arrow chosen by setTrendValues.
        UserPerformanceTrendView trend = new UserPerformanceTrendView();
        trend.numWorkoutsTrendView = (ImageView) mRootView.findViewById(R.id.workoutsTrend);
        trend.durationTrendView = (ImageView) mRootView.findViewById(R.id.durationTrend);
        trend.distanceTrendView = (ImageView) mRootView.findViewById(R.id.distanceTrend);
        trend.caloriesBurnedTrendView = (ImageView) mRootView.findViewById(R.id.caloriesTrend);
        trend.avgExertedPowerTrendView = (ImageView) mRootView.findViewById(
                R.id.powerExertedTrend);
        trend.avgPaceTrendView = (ImageView) mRootView.findViewById(R.id.paceTrend);
        trend.avgSpeedTrendView = (ImageView) mRootView.findViewById(R.id.speedTrend);
        trend.avgHeartRateTrendView = (ImageView) mRootView.findViewById(R.id.heartRateTrend);
        trend.heartBeatsPerKmTrendView = (ImageView) mRootView.findViewById(R.id.heartbeatsKMTrend);
        userPerformanceHistoryView.trend = trend;

        // Fetched here rather than in a field initializer, so the registry is queried each time
        // the view is created.
        system = RufusRegistry.getInstance().getSystem();

        return mRootView;
    }

    /**
     * The cast requires the hosting activity to be a MainActivity; any other host throws
     * ClassCastException here. Android calls this before onResume, so registerListeners never sees
     * a null mainActivity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
    }

    /**
     * The refresh comes before registering. The screen then shows the current history at once, and
     * later syncs arrive through onUserDataSynced.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateValues();
        registerListeners();
    }

    /**
     * Unregistering here pairs with the registration in onResume. A paused fragment therefore gets
     * no sync callbacks, and repeated resume/pause cycles do not add the same listener more than
     * once.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterListeners();
    }

    /**
     * Callback from MainActivity while this fragment is registered. It redraws all periods and
     * trends from the latest history.
     */
    @Override
    public void onUserDataSynced() {
        updateValues();
    }

    /**
     * Relies on mainActivity having been set in onActivityCreated.
     */
    private void registerListeners() {
        mainActivity.addUserStatusListener(this);
    }

    private void unregisterListeners() {
        mainActivity.removeUserStatusListener(this);
    }

    /**
     * Copies one period's metrics into its nine text views. Calories and workout count are shown
     * with String.valueOf. The other seven go through Formatter, with pace formatted as minutes
     * per kilometre and the extra false argument passed through unchanged.
     */
    private void setPerformanceValues(UserPerformance userPerformance,
                                      UserPerformanceView userPerformanceView) {
        userPerformanceView.avgExertedPowerView.setText(
                Formatter.formatExertedPower(userPerformance.getAvgExertedPower()));
        userPerformanceView.avgHeartRateView.setText(
                Formatter.formatHr(userPerformance.getAvgHeartRate()));
        userPerformanceView.avgPaceView.setText(
                Formatter.formatNumericPaceInMinPerKm(userPerformance.getAvgPace(), false));
        userPerformanceView.avgSpeedView.setText(
                Formatter.formatSpeed(userPerformance.getAvgSpeed()));
        userPerformanceView.caloriesBurnedView.setText(
                String.valueOf(userPerformance.getCaloriesBurned()));
        userPerformanceView.distanceView.setText(
                Formatter.formatDistance(userPerformance.getDistanceInKm()));
        userPerformanceView.durationView.setText(
                Formatter.formatDuration(userPerformance.getDuration()));
        userPerformanceView.heartBeatsPerKmView.setText(
                Formatter.formatHrPerKm(userPerformance.getHeartbeatsPerKm()));
        userPerformanceView.numWorkoutsView.setText(
                String.valueOf(userPerformance.getNumWorkouts()));
    }

    /**
     * A true flag shows the up-arrow drawable and false shows the down-arrow drawable. Nothing
     * else changes on the view.
     */
    private void setTrendImage(ImageView imageView, boolean isTrendUp) {
        imageView.setImageResource(isTrendUp ? R.drawable.ic_up_arrow : R.drawable.ic_down_arrow);
    }

    /**
     * Reads the trend object as signed values per metric. Zero or more shows an up arrow, and a
     * negative value shows a down arrow. For example, a trend with getNumWorkouts() of 0 and
     * getAvgSpeed() of -1.5 shows up for workouts and down for speed. The same rule is used for
     * every metric, including pace and heart rate.
     */
    private void setTrendValues(UserPerformance userPerformance,
                                UserPerformanceTrendView userPerformanceTrendView) {
        setTrendImage(userPerformanceTrendView.numWorkoutsTrendView,
                userPerformance.getNumWorkouts() >= 0);
        setTrendImage(userPerformanceTrendView.durationTrendView,
                userPerformance.getDuration() >= 0);
        setTrendImage(userPerformanceTrendView.distanceTrendView,
                userPerformance.getDistanceInKm() >= 0);
        setTrendImage(userPerformanceTrendView.caloriesBurnedTrendView,
                userPerformance.getCaloriesBurned() >= 0);
        setTrendImage(userPerformanceTrendView.avgExertedPowerTrendView,
                userPerformance.getAvgExertedPower() >= 0);
        setTrendImage(userPerformanceTrendView.avgPaceTrendView,
                userPerformance.getAvgPace() >= 0);
        setTrendImage(userPerformanceTrendView.avgSpeedTrendView,
                userPerformance.getAvgSpeed() >= 0);
        setTrendImage(userPerformanceTrendView.avgHeartRateTrendView,
                userPerformance.getAvgHeartRate() >= 0);
        setTrendImage(userPerformanceTrendView.heartBeatsPerKmTrendView,
                userPerformance.getHeartbeatsPerKm() >= 0);

    }

    /**
     * Public so it can be called from outside and from the sync callback. The mRootView check
     * skips the refresh until onCreateView has inflated the layout, because the holders and system
     * are only assigned there. An active user must exist when this runs, since the history is read
     * from it without a null check. The six periods and the trend are written in one pass, so they
     * always come from the same history object.
     */
    public void updateValues() {
        if (mRootView != null) {
            User user = system.getActiveUser();
            UserPerformanceHistory userPerformanceHistory = user.getUserPerformanceHistory();
            setPerformanceValues(userPerformanceHistory.getLatestRun(),
                    userPerformanceHistoryView.latestRun);
            setPerformanceValues(userPerformanceHistory.getThisWeekRun(),
                    userPerformanceHistoryView.thisWeekRun);
            setPerformanceValues(userPerformanceHistory.getLastWeekRun(),
                    userPerformanceHistoryView.lastWeekRun);
            setPerformanceValues(userPerformanceHistory.getThisMonthRun(),
                    userPerformanceHistoryView.thisMonthRun);
            setPerformanceValues(userPerformanceHistory.getLastMonthRun(),
                    userPerformanceHistoryView.lastMonthRun);
            setPerformanceValues(userPerformanceHistory.getLastSixMonthsRun(),
                    userPerformanceHistoryView.lastSixMonthsRun);

            setTrendValues(userPerformanceHistory.getTrend(), userPerformanceHistoryView.trend);
        }
    }

    /**
     * Plain holder for one screen's worth of views, one UserPerformanceView per period plus the
     * trend arrows. Its fields are filled in onCreateView and read in updateValues.
     */
    class UserPerformanceHistoryView {
        UserPerformanceView latestRun;
        UserPerformanceView thisWeekRun;
        UserPerformanceView lastWeekRun;
        UserPerformanceView thisMonthRun;
        UserPerformanceView lastMonthRun;
        UserPerformanceView lastSixMonthsRun;
        UserPerformanceTrendView trend;
    }

    /**
     * Text views for one period's metrics, filled by setPerformanceValues. fitnessLevelView is
     * declared here but is not bound or written by the code shown.
     */
    class UserPerformanceView {
        TextView numWorkoutsView;
        TextView fitnessLevelView;
        TextView durationView;
        TextView distanceView;
        TextView caloriesBurnedView;
        TextView avgExertedPowerView;
        TextView avgPaceView;
        TextView avgSpeedView;
        TextView avgHeartRateView;
        TextView heartBeatsPerKmView;
    }

    /**
     * Arrow image views, one per metric, filled by setTrendValues. fitnessLevelTrendView is
     * declared but is not bound or written by the code shown.
     */
    class UserPerformanceTrendView {
        ImageView numWorkoutsTrendView;
        ImageView fitnessLevelTrendView;
        ImageView durationTrendView;
        ImageView distanceTrendView;
        ImageView caloriesBurnedTrendView;
        ImageView avgExertedPowerTrendView;
        ImageView avgPaceTrendView;
        ImageView avgSpeedTrendView;
        ImageView avgHeartRateTrendView;
        ImageView heartBeatsPerKmTrendView;
    }
}
