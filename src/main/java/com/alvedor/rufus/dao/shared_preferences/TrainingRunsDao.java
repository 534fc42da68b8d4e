/*
 * Stores one user's training runs as a JSON array string in that user's preference store, always
 * read and written as a whole. load rebuilds TrainingRun objects, logs any not yet synced, and
 * returns a synchronized list. save serializes the runs under that list's lock and commits through
 * the base class. A missing key and any JSON or text parsing error surface as a DaoException.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.TrainingRun;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingRunsDao
    extends BaseUserDao<List<TrainingRun>>
{

    // User preferences
    public static final class PreferenceKeys {
        public static final String TRAINING_RUNS = "trainingruns";
        public static final String CURRENT_TRAINING_RUNS = "current_trainingRun";
        public static final String TRAINING_RUNS_FOR_UPLOAD = "trainingruns_forupload";
        public static final String TRAINING_RUNS_UPLOADED = "trainingruns_uploaded";
        public static final String DELETED_TRAINING_RUNS_FOR_UPLOAD = "deleted_trainingruns_forupload";
    }

    private static final String TAG = TrainingRunsDao.class.getSimpleName();


    public TrainingRunsDao(Context context, int userId) {
        super(context, userId);
    }

    @Override
    public boolean doesPreferencesExist() {
        return prefs.contains(PreferenceKeys.TRAINING_RUNS);
    }

    @Override
    public List<TrainingRun> load(boolean isRecursive)
        throws DaoException
    {

        String trainingrunsString = prefs.getString(PreferenceKeys.TRAINING_RUNS, null);

        // A missing key throws rather than yielding an empty list.
        if (trainingrunsString == null)
            throw new DaoException("Unable to load: TRAINING_RUNS null");

        Log.d(TAG, "Loading " + (isRecursive?"recursive":"non recursive") + " data for userId " + userId);

        List<TrainingRun> trainingRunList = Collections.synchronizedList(new LinkedList<TrainingRun>());

        try {
            JSONArray trainingRunArray = new JSONArray(trainingrunsString);
            Log.d(TAG, "Found " + trainingRunArray.length() + " local TrainingRuns");
            for (int j = 0; j < trainingRunArray.length(); j++) {
                JSONObject trainingRunJSON = trainingRunArray.getJSONObject(j);
                // The TrainingRun constructor can throw ParseException as well as JSONException;
                // both are caught below and reported the same way, so one bad run fails the whole
                // load.
                TrainingRun run = new TrainingRun(trainingRunJSON);
                Log.d(TAG, "Adding TrainingRun with id " + run.getId());
                // The sync flag is only logged here; unsynced runs are kept in the list like any
                // other.
                if (!run.isRunSynced()) Log.d(TAG, "This run needs syncing");
                trainingRunList.add(run);
            }
        } catch (JSONException|ParseException e) {
            throw new DaoException("Failed to parse trainingRuns: " + e.getMessage());
        }

        return trainingRunList;
    }

    @Override
    public void save(List<TrainingRun> runs, boolean isRecursive)
        throws DaoException
    {
        if (runs == null)
            throw new DaoException("trainingRuns null");

        Log.d(TAG, "Saving " + (isRecursive?"recursive":"non recursive") + " data for userId " + userId);

        JSONArray jsonArray = new JSONArray();
        // Holds the list's own lock, as iterating a synchronized list requires, so another thread
        // using the list from load cannot change it in the middle of the loop.
        synchronized (runs) {
            for (TrainingRun run : runs) {
                try {
                    JSONObject jsonObject = run.getJSON();
                    jsonArray.put(jsonObject);
                } catch (JSONException e ) {
                    throw new DaoException("Failed to save trainingRuns: " + e.getMessage());
                }
            }
        }
        editor.putString(PreferenceKeys.TRAINING_RUNS, jsonArray.toString());

        if (! commit()) {
            throw new DaoException("Commit failed");
        }
    }
}
