/*
 * Persists one user's list of TrainingUnit objects as a single JSON array string under one
 * SharedPreferences key, using the prefs and userId inherited from BaseUserDao. load parses that
 * array back into a synchronized linked list and gives each unit a File under the user's base path
 * named after its program. save serializes the list while holding the list's own lock, then
 * commits synchronously. doesPreferencesExist only checks that the key is present, not that its
 * value parses.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.TrainingUnit;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrainingUnitsDao extends BaseUserDao<List<TrainingUnit>> {

    private static final String TAG = TrainingUnitsDao.class.getSimpleName();

    public TrainingUnitsDao(Context context, int userId) {
        super(context, userId);
    }

    @Override
    public boolean doesPreferencesExist() {
        return  prefs.contains(PreferenceKeys.TRAINING_WORKOUTS);
    }

    private void setProgramFile(TrainingUnit trainingUnit) {
        // The path is only composed, never checked or created; for a program name "base" the file
        // is <userBasePath>/training_programs/base.
        String programPath = com.alvedor.rufus.environment.System.SystemPaths.getUserBasePath(userId) + "/training_programs/" + trainingUnit.getProgramName();
        File programFile = new File(programPath);
        trainingUnit.setProgramFile(programFile);
    }

    @Override
    public List<TrainingUnit> load(boolean isRecursive) throws DaoException {
        String trainingWorkoutsStr = prefs.getString(PreferenceKeys.TRAINING_WORKOUTS, null);
        // A missing key is an error rather than an empty list; callers can use
        // doesPreferencesExist beforehand to tell the two apart.
        if (trainingWorkoutsStr == null) throw new DaoException("trainingWorkoutsStr null");
        Log.d(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
        // A synchronized wrapper lets other threads mutate the returned list, and save locks on
        // this same wrapper while iterating it.
        List<TrainingUnit> trainingUnits = Collections.synchronizedList(new LinkedList<TrainingUnit>());
        try {
            JSONArray json = new JSONArray(trainingWorkoutsStr);
            Log.d(TAG, "Found " + json.length() + " local TrainingUnits");
            for(int i = 0; i < json.length(); i++) {
                TrainingUnit trainingUnit = new TrainingUnit(json.getJSONObject(i));
                setProgramFile(trainingUnit);
                trainingUnits.add(trainingUnit);
            }
        } catch (JSONException e) {
            // One malformed element aborts the whole load, so no partial list is ever returned.
            throw new DaoException("Failed to parse trainingUnits: " + e.getMessage());
        }
        return trainingUnits;
    }

    @Override
    public void save(List<TrainingUnit> trainingUnits, boolean isRecursive) throws DaoException {
        if (trainingUnits == null) throw new DaoException("trainingUnits null");
        Log.d(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
        JSONArray json = new JSONArray();
        // Iterating a synchronizedList requires manually holding its monitor; this blocks adds and
        // removes made through the wrapper during serialization.
        synchronized (trainingUnits){
            for (TrainingUnit trainingUnit: trainingUnits) {
                try {
                    json.put(trainingUnit.getJSON());
                } catch (JSONException e) {
                    throw new DaoException("Failed to save trainingUnits: " + e.getMessage());
                }
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PreferenceKeys.TRAINING_WORKOUTS, json.toString());
        // commit writes synchronously and reports failure as false, which is turned into a
        // DaoException here.
        if (!editor.commit()) throw new DaoException("Commit failed");
    }

    /**
     * The stored key string must stay unchanged, or previously saved units can no longer be found
     * by load.
     */
    public static final class PreferenceKeys {
        public static final String TRAINING_WORKOUTS = "trainingunits";
    }
}
