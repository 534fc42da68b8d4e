/*
 * Stores one user's training plans as a single JSON array string under one key in that user's
 * preference store, which the base class chooses from userId. load parses the string element by
 * element into TrainingPlan objects. save serializes each plan's JSON and commits. Any parse or
 * serialization error aborts the whole call with a DaoException.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.TrainingPlan;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlansDao
    extends BaseUserDao<List<TrainingPlan>>
{

    // User preferences
    public static final class PreferenceKeys {
        public static final String TRAINING_PLANS = "trainingplans";
    }

    private static final String TAG = TrainingPlansDao.class.getSimpleName();


    public TrainingPlansDao(Context context, int userId) {
        super(context, userId);
    }


    /**
     * Plans count as saved once the key exists, even when it holds an empty array "[]".
     */
    @Override
    public boolean doesPreferencesExist() {
        return prefs.contains(PreferenceKeys.TRAINING_PLANS);
    }

    @Override
    public List<TrainingPlan> load(boolean isRecursive)
        throws DaoException
    {
        Log.d(TAG, "Loading " + (isRecursive?"recursive":"non recursive") + " data for userId " + userId);

        String trainingplansString = prefs.getString(PreferenceKeys.TRAINING_PLANS, null);

        // A missing key is an error rather than an empty list, so callers can check
        // doesPreferencesExist first.
        if (trainingplansString == null)
            throw new DaoException("TRAINING_PLANS null");

        // The returned list is synchronized so it can be shared across threads, and save locks on
        // it while iterating.
        List<TrainingPlan> trainingplanList = Collections.synchronizedList(new LinkedList<TrainingPlan>());

        try {
            JSONArray trainingplanArray = new JSONArray(trainingplansString);
            Log.d(TAG, "Found "+trainingplanArray.length()+" local TrainingPlans");
            for (int j = 0; j < trainingplanArray.length(); j++) {
                JSONObject trainingplanJSON = trainingplanArray.getJSONObject(j);
                // One malformed element throws JSONException and discards every plan parsed so
                // far.
                TrainingPlan plan = new TrainingPlan(trainingplanJSON);
                trainingplanList.add(plan);
            }
        } catch (JSONException e) {
            throw new DaoException("Failed to parse TRAINING_PLANS: " + e.getMessage());
        }

        return trainingplanList;
    }

    @Override
    public void save(List<TrainingPlan> plans, boolean isRecursive)
        throws DaoException
    {
        if (plans == null)
            throw new DaoException("trainingPlans null");

        Log.d(TAG, "Saving " + (isRecursive?"recursive":"non recursive") + " data for userId " + userId);

        JSONArray jsonArray = new JSONArray();
        // Iterating a Collections.synchronizedList requires holding the list's own lock, which
        // this block does for lists that came from load; an empty list is saved as "[]".
        synchronized (plans) {
            for (TrainingPlan plan : plans) {
                try {
                    JSONObject jsonObject = plan.getJSON();
                    jsonArray.put(jsonObject);
                } catch (JSONException e ) {
                    throw new DaoException("Failed to save trainingPlans: " + e.getMessage());
                }
            }
        }
        editor.putString(PreferenceKeys.TRAINING_PLANS, jsonArray.toString());

        if (! commit()) {
            throw new DaoException("Commit failed");
        }
    }
}
