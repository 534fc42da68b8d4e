/*
 * Stores one user's performance history as seven JSON object strings, one per period key: latest
 * run, this week, last week, this month, last month, last six months and trend. They live in the
 * user's preferences inherited from BaseUserDao. load reads every key and builds a UserPerformance
 * from each. save serializes each period into the inherited editor, then calls the inherited
 * commit. Any missing or unparsable key in load, or any null period in save, throws DaoException
 * before a result is returned or commit is reached.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.UserPerformance;
import com.alvedor.rufus.environment.UserPerformanceHistory;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPerformanceHistoryDao extends BaseUserDao<UserPerformanceHistory> {

        private static final String TAG = UserPerformanceHistoryDao.class.getSimpleName();

        public UserPerformanceHistoryDao(Context context, int userId) {
            super(context, userId);
        }

        @Override
        public boolean doesPreferencesExist() {
            // Only the latest-run key is checked, so true does not guarantee that the other six
            // keys exist, and load can still throw.
            return  prefs.contains(PreferenceKeys.LATEST_RUN);
        }

        @Override
        public UserPerformanceHistory load(boolean isRecursive) throws DaoException {
            Log.d(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
            UserPerformanceHistory userPerformanceHistory = new UserPerformanceHistory();
            // The first missing or invalid key aborts the whole load, so no partially filled
            // history is returned.
            userPerformanceHistory.setLatestRun(getUserPerformance(PreferenceKeys.LATEST_RUN));
            userPerformanceHistory.setThisWeekRun(getUserPerformance(PreferenceKeys.THIS_WEEK_RUN));
            userPerformanceHistory.setLastWeekRun(getUserPerformance(PreferenceKeys.LAST_WEEK_RUN));
            userPerformanceHistory.setThisMonthRun(getUserPerformance(PreferenceKeys.THIS_MONTH_RUN));
            userPerformanceHistory.setLastMonthRun(getUserPerformance(PreferenceKeys.LAST_MONTH_RUN));
            userPerformanceHistory.setLastSixMonthsRun(getUserPerformance(PreferenceKeys.LAST_SIX_MONTHS_RUN));
            userPerformanceHistory.setTrend(getUserPerformance(PreferenceKeys.TREND));
            return userPerformanceHistory;
        }

        private UserPerformance getUserPerformance(String key) throws DaoException {
            String userPerformanceStr = prefs.getString(key, null);
            // An absent key is treated as an error, not as a default or empty UserPerformance.
            if (userPerformanceStr == null) throw new DaoException("userPerformanceStr null");
            try {
                return new UserPerformance(new JSONObject(userPerformanceStr));
            } catch (JSONException e) {
                // The key is included in the message so the failing period can be identified.
                throw new DaoException("Failed to parse " + key + ": " + e.getMessage());
            }
        }

        @Override
        public void save(UserPerformanceHistory userPerformanceHistory, boolean isRecursive) throws DaoException {
            if (userPerformanceHistory == null) throw new DaoException("userPerformanceHistory null");
            Log.d(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
            // editor is the inherited field, passed in explicitly; all seven puts are staged on it
            // and written together by the single commit below.
            saveUserPerformance(editor, PreferenceKeys.LATEST_RUN, userPerformanceHistory.getLatestRun());
            saveUserPerformance(editor, PreferenceKeys.THIS_WEEK_RUN, userPerformanceHistory.getThisWeekRun());
            saveUserPerformance(editor, PreferenceKeys.LAST_WEEK_RUN, userPerformanceHistory.getLastWeekRun());
            saveUserPerformance(editor, PreferenceKeys.THIS_MONTH_RUN, userPerformanceHistory.getThisMonthRun());
            saveUserPerformance(editor, PreferenceKeys.LAST_MONTH_RUN, userPerformanceHistory.getLastMonthRun());
            saveUserPerformance(editor, PreferenceKeys.LAST_SIX_MONTHS_RUN, userPerformanceHistory.getLastSixMonthsRun());
            saveUserPerformance(editor, PreferenceKeys.TREND, userPerformanceHistory.getTrend());
            // commit() is inherited from BaseUserDao; a false result becomes a DaoException.
            if (!commit()) throw new DaoException("Commit failed");
        }

        private void saveUserPerformance(SharedPreferences.Editor editor, String key, UserPerformance userPerformance) throws DaoException {
            // A null period aborts the save before commit() is called, so this call writes nothing
            // to storage.
            if (userPerformance == null) throw new DaoException("userPerformance null");
            try {
                JSONObject json = userPerformance.getJSON();
                editor.putString(key, json.toString());
            } catch (JSONException e) {
                throw new DaoException("Failed to save userPerformance: " + e.getMessage());
            }
        }

        public static final class PreferenceKeys {
            public static final String LATEST_RUN = "latestRun";
            public static final String THIS_WEEK_RUN = "thisWeekRun";
            public static final String LAST_WEEK_RUN = "lastWeekRun";
            public static final String THIS_MONTH_RUN = "thisMonthRun";
            public static final String LAST_MONTH_RUN = "lastMonthRun";
            /**
             * The stored string is "last6MonthRun"; changing any of these values would orphan
             * previously saved periods and make load throw.
             */
            public static final String LAST_SIX_MONTHS_RUN = "last6MonthRun";
            public static final String TREND = "runTrend";
        }
}
