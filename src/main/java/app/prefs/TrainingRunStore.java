package app.prefs;

import android.content.Context;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.TrainingRun;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrainingRunStore extends UserPrefsStore<List<TrainingRun>> {

    private static final String TAG = "f";

    public TrainingRunStore(final Context context, final int userId) {
        super(context, userId);
    }

    /**
     * Routine to read TrainingRuns stored in shared preferences as a
     * string. Maps the string as JSON objects.
     *
     * @param recursive is not used for this TrainingRuns
     * @return the list of TrainingRuns for this user
     * @throws PreferencesException no list is stored or it couldn't be parsed
     */
    public List<TrainingRun> loadTrainingRuns(boolean recursive)
            throws PreferencesException {
        String jsonString = prefs.getString("trainingruns", null);
        if (jsonString == null) {
            throw new PreferencesException("Unable to load: TRAINING_RUNS null");
        }
        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        List<TrainingRun> trainingRuns = Collections.synchronizedList(new LinkedList<>());
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            FileLogger.debug(TAG, "Found " + jsonArray.length() + " local TrainingRuns");
            for (int i = 0; i < jsonArray.length(); i++) {
                TrainingRun trainingRun = new TrainingRun(jsonArray.getJSONObject(i));
                FileLogger.debug(TAG, "Adding TrainingRun with id " + trainingRun.getActivityId());
                if (!trainingRun.isValid()) {
                    FileLogger.debug(TAG, "This run needs syncing");
                }
                trainingRuns.add(trainingRun);
            }
        } catch (JSONException | ParseException e) {
            throw new PreferencesException("Failed to parse trainingRuns: " + e.getMessage());
        }
        return trainingRuns;
    }

    /**
     * Routine to store TrainingRuns in shared preferences as a
     * string.
     *
     * @param trainingRuns the list of TrainingRuns
     * @param recursive is not used for this TrainingRuns
     * @throws PreferencesException couldn't convert or save the data
     */
    @Override
    public void write(List<TrainingRun> trainingRuns, boolean recursive)
            throws PreferencesException {
        if (trainingRuns == null) {
            throw new PreferencesException("trainingRuns null");
        }

        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        JSONArray jsonArray = new JSONArray();
        synchronized (trainingRuns) {
            for (TrainingRun trainingRun : trainingRuns) {
                try {
                    jsonArray.put(trainingRun.toJson());
                } catch (JSONException e) {
                    throw new PreferencesException("Failed to save trainingRuns: " + e.getMessage());
                }
            }
        }

        editor.putString("trainingruns", jsonArray.toString());
        if (!super.commit()) {
            throw new PreferencesException("Commit failed");
        }
    }
}
