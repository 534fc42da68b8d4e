package app.prefs;

import android.content.Context;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.TrainingPlan;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrainingPlanStore extends UserPrefsStore<List<TrainingPlan>> {

    private static final String TAG = "e";

    public TrainingPlanStore(final Context context,  final int userId) {
        super(context, userId);
    }

    /**
     * Routine to read TrainingPlans stored in shared preferences as a
     * string. Remaps the string to objects using JSON and returns the list.
     *
     * @param recursive not used for TrainingPlan
     * @return training plans, possibly empty
     * @throws PreferencesException no list is stored or it could not be parsed
     */
    public List<TrainingPlan> loadTrainingPlans(boolean recursive)
            throws PreferencesException {

        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        String jsonString = prefs.getString("trainingplans", null);
        if (jsonString == null) {
            throw new PreferencesException("TRAINING_PLANS null");
        }
        List<TrainingPlan> trainingPlans = Collections.synchronizedList(new LinkedList<>());
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            FileLogger.debug(TAG, "Found " + jsonArray.length() + " local TrainingPlans");
            for (int i = 0; i < jsonArray.length(); i++) {
                TrainingPlan trainingPlan = new TrainingPlan(jsonArray.getJSONObject(i));
                trainingPlans.add(trainingPlan);
            }
        } catch (JSONException e) {
            throw new PreferencesException("Failed to parse TRAINING_PLANS: " + e.getMessage());
        }
        return trainingPlans;
    }

    /**
     * Routine to store TrainingPlans in shared preferences as
     * a serialized JSON string.
     *
     * @param trainingPlans the list of TrainingPlans
     * @param recursive not used for TrainingPlan
     * @throws PreferencesException - information is null or could not be converted
     */
    @Override
    public void write(List<TrainingPlan> trainingPlans, boolean recursive)
            throws PreferencesException {
        if (trainingPlans == null) {
            throw new PreferencesException("trainingPlans null");
        }

        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        JSONArray jsonArray = new JSONArray();
        synchronized (trainingPlans) {
            for (TrainingPlan trainingPlan: trainingPlans) {
                try {
                    jsonArray.put(trainingPlan.toJson());
                } catch (JSONException e) {
                    throw new PreferencesException("Failed to save trainingPlans: " + e.getMessage());
                }
            }
        }

        // save the serialized object string to shared preferences
        editor.putString("trainingplans", jsonArray.toString());
        if (!super.commit()) {
            throw new PreferencesException("Commit failed");
        }
    }
}
