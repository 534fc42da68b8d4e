package activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;

import app.registry.RufusRegistry;
import app.settings.StatsSummary;
import app.settings.WorkoutStats;
import app.timing.TimeFormat;

/**
 * Tab 0: the active user's workout figures for six periods plus a trend column, refreshed when
 * MainActivity reports a finished data sync.
 */
public class DefaultTabFragment extends Fragment implements Refreshable {
    /**
     * Columns: latest run, this week, last week, this month, last month, last six months. Each
     * column holds one view per figure with the ids in FIELD_IDS.
     */
    private static final int[] PERIOD_IDS = {R.id.overviewLatest, R.id.overviewThisWeek,
            R.id.overviewLastWeek, R.id.overviewThisMonth, R.id.overviewLastMonth,
            R.id.overviewLastSixMonths};

    private static final int[] FIELD_IDS = {R.id.overviewWorkouts, R.id.overviewDuration,
            R.id.overviewDistance, R.id.overviewCalories, R.id.overviewPower, R.id.overviewPace,
            R.id.overviewSpeed, R.id.overviewHeartRate, R.id.overviewHeartbeatsKm};

    private View rootView;
    private TextView[][] periodViews;
    private ImageView[] trendViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mainscreen_tab_useroverview, container, false);

        periodViews = new TextView[PERIOD_IDS.length][FIELD_IDS.length];
        for (int period = 0; period < PERIOD_IDS.length; period++) {
            View column = rootView.findViewById(PERIOD_IDS[period]);
            for (int field = 0; field < FIELD_IDS.length; field++) {
                periodViews[period][field] = column.findViewById(FIELD_IDS[field]);
            }
        }

        // The trend column uses image views, filled by setTrendValues instead of setPerformanceValues.
        View trendColumn = rootView.findViewById(R.id.overviewTrend);
        trendViews = new ImageView[FIELD_IDS.length];
        for (int field = 0; field < FIELD_IDS.length; field++) {
            trendViews[field] = trendColumn.findViewById(FIELD_IDS[field]);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Values are refreshed before the listener is added, so changes synced while the fragment
        // was paused are still shown on return.
        updateValues();
        ((MainActivity) requireActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity) requireActivity()).removeListener(this);
    }

    /**
     * Called by MainActivity when user data has synced, only while registered.
     */
    @Override
    public void refresh() {
        updateValues();
    }

    /**
     * Fills one column of text fields from one period's figures, in the order of FIELD_IDS.
     */
    private void setPerformanceValues(WorkoutStats stats, TextView[] views) {
        views[0].setText(String.valueOf(stats.getWorkoutCount()));
        views[1].setText(TimeFormat.formatHoursMinutesSeconds(stats.getDuration()));
        views[2].setText(TimeFormat.formatFloat2(stats.getDistance()));
        views[3].setText(String.valueOf(stats.getCaloriesBurned()));
        views[4].setText(TimeFormat.formatSteps(stats.getAvgExertedPower()));
        views[5].setText(TimeFormat.formatClockRounded(stats.getAvgPace(), false));
        views[6].setText(TimeFormat.formatDouble2(stats.getAvgSpeed()));
        views[7].setText(TimeFormat.formatCount(stats.getAvgHeartRate()));
        views[8].setText(TimeFormat.formatRepeats(stats.getHeartbeatsPerKm()));
    }

    private void setTrendImage(ImageView imageView, boolean isTrendUp) {
        imageView.setImageResource(isTrendUp ? R.drawable.ic_up_arrow : R.drawable.ic_down_arrow);
    }

    /**
     * Each trend entry is read as a signed change: zero or more shows the up arrow, a negative
     * value the down arrow.
     */
    private void setTrendValues(WorkoutStats trend, ImageView[] views) {
        setTrendImage(views[0], trend.getWorkoutCount() >= 0);
        setTrendImage(views[1], trend.getDuration() >= 0);
        setTrendImage(views[2], trend.getDistance() >= 0);
        setTrendImage(views[3], trend.getCaloriesBurned() >= 0);
        setTrendImage(views[4], trend.getAvgExertedPower() >= 0);
        setTrendImage(views[5], trend.getAvgPace() >= 0);
        setTrendImage(views[6], trend.getAvgSpeed() >= 0);
        setTrendImage(views[7], trend.getAvgHeartRate() >= 0);
        setTrendImage(views[8], trend.getHeartbeatsPerKm() >= 0);
    }

    /**
     * Refreshes the six period columns and the trend column from the active user's stats
     * (latest run, last six months and trend are stored as thisYear, lastYear and allTime).
     */
    public void updateValues() {
        // Nothing to fill before the layout exists.
        if (rootView != null) {
            StatsSummary stats = RufusRegistry.getInstance().getConnection().getUser().getStats();
            WorkoutStats[] periods = {stats.getLatest(), stats.getThisWeek(), stats.getLastWeek(),
                    stats.getThisMonth(), stats.getLastMonth(), stats.getLastSixMonths()};
            for (int period = 0; period < periods.length; period++) {
                setPerformanceValues(periods[period], periodViews[period]);
            }

            setTrendValues(stats.getTrend(), trendViews);
        }
    }
}
