/*
 * Stores one user's training routes as a JSON array string under a single key in that user's
 * preference store. load rebuilds a TrainingRoute from each array element. save turns each route's
 * JSON back into one array string. Both fail with a DaoException on a missing key or any JSON
 * error.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.TrainingRoute;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingRoutesDao
    extends BaseUserDao<List<TrainingRoute>>
{

    // User preferences
    public static final class PreferenceKeys {
        public static final String TRAINING_ROUTES = "trainingroutes";
    }

    private static final String TAG = TrainingRoutesDao.class.getSimpleName();


    public TrainingRoutesDao(Context context, int userId) {
        super(context, userId);
    }


    /**
     * Routes count as saved once the key exists, including when it holds an empty array.
     */
    @Override
    public boolean doesPreferencesExist() {
        return prefs.contains(PreferenceKeys.TRAINING_ROUTES);
    }

    @Override
    public List<TrainingRoute> load(boolean isRecursive)
        throws DaoException
    {

        String trainingRoutesString = prefs.getString(PreferenceKeys.TRAINING_ROUTES, null);

        // A missing key throws instead of returning an empty list.
        if (trainingRoutesString == null)
            throw new DaoException("trainingRoutesStr null");

        Log.d(TAG, "Loading " + (isRecursive?"recursive":"non recursive") + " data for userId " + userId);

        // Unlike the plan and run lists, this list is a plain LinkedList, and save iterates the
        // routes without taking a lock.
        List<TrainingRoute> trainingRouteList = new LinkedList<>();

        try {
            JSONArray trainingRouteJsonList = new JSONArray(trainingRoutesString);
            Log.d(TAG, "Found " + trainingRouteJsonList.length() + " local TrainingRoutes");

            for (int i = 0; i < trainingRouteJsonList.length(); i++) {
                JSONObject routeJSON = trainingRouteJsonList.getJSONObject(i);
                // Parsing stops at the first bad element, and the whole load fails with nothing
                // returned.
                TrainingRoute route = new TrainingRoute(routeJSON);
                trainingRouteList.add(route);
            }
        } catch (JSONException e) {
            throw new DaoException("Failed to parse TrainingRoutes: " + e.getMessage());
        }

        return trainingRouteList;
    }

    @Override
    public void save(List<TrainingRoute> trainingRoutes, boolean isRecursive)
        throws DaoException
    {
        if (trainingRoutes == null)
            throw new DaoException("trainingRoutes null");

        Log.d(TAG, "Saving " + (isRecursive?"recursive":"non recursive") + " data for userId " + userId);

        JSONArray jsonArray = new JSONArray();
        for (TrainingRoute route : trainingRoutes) {
            try {
                JSONObject jsonObject = route.getJSON();
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                throw new DaoException("Failed to save routeItems: " + e.getMessage());
            }
        }

        // A fresh editor from prefs.edit() is staged and committed here, separate from the
        // inherited editor field and commit() helper used by the other DAOs, so edits staged on
        // that field are not written by this save.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PreferenceKeys.TRAINING_ROUTES, jsonArray.toString());

        if (! editor.commit()) {
            throw new DaoException("Commit failed");
        }
    }
}
