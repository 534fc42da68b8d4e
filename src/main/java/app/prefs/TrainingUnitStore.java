package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.DeviceConnection;
import app.settings.ScheduledWorkout;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrainingUnitStore extends UserPrefsStore<List<ScheduledWorkout>> {

    private static final String TAG = "g";

    public TrainingUnitStore(Context context, int userId) {
        super(context, userId);
    }

    private void assignUnitFile(ScheduledWorkout unit) {
        String fileName = DeviceConnection.StoragePaths.userDir(userId) + "/training_programs/"
                + unit.getFileName();
        File programFile = new File(fileName);
        unit.setFile(programFile);
    }

    /**
     * Routine to read TrainingUnit stored in shared preferences as a
     * string. Remaps the string to object lists.
     *
     * @param recursive not used for TrainingUnit
     * @return the list of TrainingUnit, possibly empty
     * @throws PreferencesException when there isn't a list of TrainingUnits or it couldn't be parsed
     */
    public List<ScheduledWorkout> loadTrainingUnits(boolean recursive)
            throws PreferencesException {
        String jsonString = prefs.getString("trainingunits", null);
        if (jsonString == null) {
            throw new PreferencesException("trainingWorkoutsStr null");
        }
        FileLogger.debug(TAG, "Loading " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        List<ScheduledWorkout> trainingUnits = Collections.synchronizedList(new LinkedList<>());
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            FileLogger.debug(TAG, "Found " + jsonArray.length() + " local TrainingUnits");
            for (int i = 0; i < jsonArray.length(); i++) {
                ScheduledWorkout trainingUnit = new ScheduledWorkout(jsonArray.getJSONObject(i));
                // annotate with storage location
                assignUnitFile(trainingUnit);
                trainingUnits.add(trainingUnit);
            }
        } catch (JSONException e) {
            throw new PreferencesException("Failed to parse trainingUnits: " + e.getMessage());
        }
        return trainingUnits;
    }

    /**
     * Routine to store TrainingUnitList in shared preferences as
     * a serialized string.
     *
     * @param trainingUnits the list of TrainingUnits
     * @param recursive not relevant in this context
     * @throws PreferencesException the list is null or couldn't be converted or saved
     */
    @Override
    public void write(List<ScheduledWorkout> trainingUnits, boolean recursive)
            throws PreferencesException {
        if (trainingUnits == null) {
            throw new PreferencesException("trainingUnits null");
        }

        FileLogger.debug(TAG, "Saving " + (recursive ? "recursive" : "non recursive") + " data for userId " + userId);

        JSONArray jsonArray = new JSONArray();
        synchronized (trainingUnits) {
            for (ScheduledWorkout trainingUnit : trainingUnits) {
                try {
                    jsonArray.put(trainingUnit.toJson());
                } catch (JSONException e) {
                    throw new PreferencesException("Failed to save trainingUnits: " + e.getMessage());
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("trainingunits", jsonArray.toString());
        if (!editor.commit()) {
            throw new PreferencesException("Commit failed");
        }
    }
}
