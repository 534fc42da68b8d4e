package app.prefs;

import android.content.Context;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.StatsSummary;
import app.settings.WorkoutStats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the user's StatsSummary (the server's summary columns) in the user's preferences, one
 * JSON string per period.
 */
public class ActivityStore extends UserPrefsStore<StatsSummary> {

    private static final String TAG = ActivityStore.class.getSimpleName();

    public ActivityStore(Context context, int userId) {
        super(context, userId);
    }

    /**
     * @param recursive not used for StatsSummary
     * @throws PreferencesException a period is not stored or could not be parsed
     */
    public StatsSummary loadActivities(boolean recursive) throws PreferencesException {
        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);
        StatsSummary stats = new StatsSummary();
        stats.setLatest(loadStats("latestRun"));
        stats.setThisWeek(loadStats("thisWeekRun"));
        stats.setLastWeek(loadStats("lastWeekRun"));
        stats.setThisMonth(loadStats("thisMonthRun"));
        stats.setLastMonth(loadStats("lastMonthRun"));
        stats.setLastSixMonths(loadStats("last6MonthRun"));
        stats.setTrend(loadStats("runTrend"));
        return stats;
    }

    private WorkoutStats loadStats(String key) throws PreferencesException {
        String jsonString = prefs.getString(key, null);
        if (jsonString == null) {
            throw new PreferencesException(key + " null");
        }
        try {
            return new WorkoutStats(new JSONObject(jsonString));
        } catch (JSONException e) {
            throw new PreferencesException("Failed to parse " + key + ": " + e.getMessage());
        }
    }

    @Override
    public void write(StatsSummary stats, boolean recursive) throws PreferencesException {
        if (stats == null) {
            throw new PreferencesException("stats null");
        }
        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);
        putStats("latestRun", stats.getLatest());
        putStats("thisWeekRun", stats.getThisWeek());
        putStats("lastWeekRun", stats.getLastWeek());
        putStats("thisMonthRun", stats.getThisMonth());
        putStats("lastMonthRun", stats.getLastMonth());
        putStats("last6MonthRun", stats.getLastSixMonths());
        putStats("runTrend", stats.getTrend());
        if (!commit()) {
            throw new PreferencesException("Commit failed");
        }
    }

    private void putStats(String key, WorkoutStats workoutStats) throws PreferencesException {
        if (workoutStats == null) {
            throw new PreferencesException(key + " null");
        }
        try {
            editor.putString(key, workoutStats.toJson().toString());
        } catch (JSONException e) {
            throw new PreferencesException("Failed to save " + key + ": " + e.getMessage());
        }
    }
}
