/*
 * Reads and writes one user's plot settings, each stored as a string in that user's preferences
 * file. The static loadValue and putValue each turn one key into a PlotParameters field or back,
 * parsing or formatting the number. The instance load and save go through the keys in a fixed
 * order and turn the first false result into a DaoException. save stages every value in the shared
 * editor and commits only after all puts succeed. The distance range is never stored; load fixes
 * it at 0 to 10.
 */
package com.alvedor.rufus.dao.shared_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.environment.PlotParameters;

/**
 * Data Access Object for accessing and storing PlotParameters data in shared preferences
 */
public class PlotParametersDao extends BaseUserDao<PlotParameters> {

    private static final String TAG = PlotParametersDao.class.getSimpleName();

    /**
     * Every value is kept as a string under these keys, so a value stored under one of them with
     * another type makes getString throw ClassCastException inside loadValue.
     */
    public static final class PreferenceKeys {
        public static final String SPEED_SMOOTHING_FACTOR = "prefSpeedSmoothingFactor";
        public static final String PLOT_DISTANCE_RANGE = "prefPlotDistanceRange";
        public static final String PLOT_TIME_RANGE = "prefPlotTimeRange";
        public static final String HEART_RATE_PLOT_MIN = "prefHeartRatePlotMin";
        public static final String HEART_RATE_PLOT_MAX = "prefHeartRatePlotMax";
        public static final String SPEED_PLOT_MIN = "prefSpeedPlotMin";
        public static final String SPEED_PLOT_MAX = "prefSpeedPlotMax";
    }

    /**
     * Load a single stored value for a given preference key into a PlotParameters instance
     */
    public static boolean loadValue(SharedPreferences sharedPreferences, String prefKey, PlotParameters plotParameters){
        // Stays false unless the key is known, present and parses cleanly.
        boolean result = false;
        if(null!=sharedPreferences && null!=prefKey && null!=plotParameters) {
            // A missing key is logged and reported as false rather than thrown, so the caller
            // decides whether it is fatal.
            if(sharedPreferences.contains(prefKey)) {
                Log.d(TAG, "Loading key " + prefKey + "=" + sharedPreferences.getAll().get(prefKey));
                try {
                    switch (prefKey) {
                        case PreferenceKeys.SPEED_SMOOTHING_FACTOR:
                            // Parsed as an integer, so a stored "2.5" throws NumberFormatException
                            // and the method returns false.
                            plotParameters.setSpeedSmoothingFactor(Integer.parseInt(
                                    sharedPreferences.getString(PreferenceKeys.SPEED_SMOOTHING_FACTOR, null)
                            ));
                            break;
                        case PlotParametersDao.PreferenceKeys.PLOT_DISTANCE_RANGE:
                            //TODO Load distance range parameter
                            break;
                        case PlotParametersDao.PreferenceKeys.PLOT_TIME_RANGE:
                            // Only the span is stored, so the minimum is reset to 0 and the span
                            // becomes the maximum; for example, a stored "30.0" gives a range of 0
                            // to 30 minutes.
                            plotParameters.setTimePlotMinInMinutes(0);
                            plotParameters.setTimePlotMaxInMinutes(Double.parseDouble(
                                    sharedPreferences.getString(PreferenceKeys.PLOT_TIME_RANGE, null)
                            ));
                            break;
                        case PlotParametersDao.PreferenceKeys.HEART_RATE_PLOT_MIN:
                            plotParameters.setHeartRatePlotMinInBpm(Double.parseDouble(
                                    sharedPreferences.getString(PreferenceKeys.HEART_RATE_PLOT_MIN, null)
                            ));
                            break;
                        case PlotParametersDao.PreferenceKeys.HEART_RATE_PLOT_MAX:
                            plotParameters.setHeartRatePlotMaxInBpm(Double.parseDouble(
                                    sharedPreferences.getString(PreferenceKeys.HEART_RATE_PLOT_MAX, null)
                            ));
                            break;
                        case PlotParametersDao.PreferenceKeys.SPEED_PLOT_MIN:
                            plotParameters.setSpeedPlotMinInKmh(Double.parseDouble(
                                    sharedPreferences.getString(PreferenceKeys.SPEED_PLOT_MIN, null)
                            ));
                            break;
                        case PlotParametersDao.PreferenceKeys.SPEED_PLOT_MAX:
                            plotParameters.setSpeedPlotMaxInKmh(Double.parseDouble(
                                    sharedPreferences.getString(PreferenceKeys.SPEED_PLOT_MAX, null)
                            ));
                            break;
                        // Returns at once, so result is never set to true for an unrecognised key.
                        default:
                            Log.e(TAG, "Unknown key " + prefKey);
                            return false;
                    }
                    result = true;
                } catch (ClassCastException e) {
                    Log.e(TAG, "Wrong data type for " + prefKey + ": " + e.getMessage());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Could not parse " + prefKey + ": " + e.getMessage());
                }

            } else {
                Log.e(TAG, "Key not in shared preferences: " + prefKey);
            }
        }
        return result;
    }

    /**
     * Put a single value of a PlotParameters instance to a SharedPreferences editor
     */
    public static boolean putValue(PlotParameters plotParameters, SharedPreferences.Editor editor, String prefKey){
        boolean result = false;
        if(null!=plotParameters && null!=editor && null!=prefKey) {
            Log.d(TAG, "Putting key " + prefKey);
            // Every value is written with putString so that loadValue can read it back with
            // getString. PLOT_DISTANCE_RANGE has no case here and falls to default, returning
            // false. Puts only change the editor; nothing is stored until commit or apply.
            switch (prefKey) {
                case PreferenceKeys.SPEED_SMOOTHING_FACTOR:
                    editor.putString(PreferenceKeys.SPEED_SMOOTHING_FACTOR, Integer.toString(plotParameters.getSpeedSmoothingFactor()));
                    break;
                case PlotParametersDao.PreferenceKeys.PLOT_TIME_RANGE:
                    // Stores the span rather than the two ends; for example, min 5 and max 35
                    // store "30.0", which loadValue reads back as 0 to 30. Because of Math.abs,
                    // min 35 and max 5 also store "30.0".
                    editor.putString(PreferenceKeys.PLOT_TIME_RANGE, Double.toString(Math.abs(plotParameters.getTimePlotMaxInMinutes() - plotParameters.getTimePlotMinInMinutes())));
                    break;
                case PlotParametersDao.PreferenceKeys.HEART_RATE_PLOT_MIN:
                    editor.putString(PreferenceKeys.HEART_RATE_PLOT_MIN, Double.toString(plotParameters.getHeartRatePlotMinInBpm()));
                    break;
                case PlotParametersDao.PreferenceKeys.HEART_RATE_PLOT_MAX:
                    editor.putString(PreferenceKeys.HEART_RATE_PLOT_MAX, Double.toString(plotParameters.getHeartRatePlotMaxInBpm()));
                    break;
                case PlotParametersDao.PreferenceKeys.SPEED_PLOT_MIN:
                    editor.putString(PreferenceKeys.SPEED_PLOT_MIN, Double.toString(plotParameters.getSpeedPlotMinInKmh()));
                    break;
                case PlotParametersDao.PreferenceKeys.SPEED_PLOT_MAX:
                    editor.putString(PreferenceKeys.SPEED_PLOT_MAX, Double.toString(plotParameters.getSpeedPlotMaxInKmh()));
                    break;
                default:
                    Log.e(TAG, "Unknown key " + prefKey);
                    return false;
            }
            result=true;
        }
        return result;
    }

    public PlotParametersDao(Context context, int userId){
        super(context, userId);
    }

    @Override
    public boolean doesPreferencesExist() {
        // The time range key alone serves as the marker that settings were saved; the other keys
        // are not checked.
        return prefs.contains(PlotParametersDao.PreferenceKeys.PLOT_TIME_RANGE);
    }

    /**
     * Load a single value from the main SharedPreferences instance into the given PlotParameters
     */
    private boolean loadValue(String prefKey, PlotParameters plotParameters){
        // Reads from the preferences file opened for this object's user.
        return loadValue(prefs, prefKey, plotParameters);
    }

    /**
     * Put a single value of the given PlotParameters to the main SharedPreferences editor
     */
    private boolean putValue(PlotParameters plotParameters, String prefKey){
        // Writes into the editor shared with commit and apply, so the value waits there until one
        // of them runs.
        return putValue(plotParameters, editor, prefKey);
    }

    @Override
    public PlotParameters load(boolean isRecursive) throws DaoException {
        Log.d(TAG, "Loading " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
        PlotParameters plotParameters = new PlotParameters();
        // Load Data
        if (!loadValue(PreferenceKeys.SPEED_SMOOTHING_FACTOR, plotParameters)) {
            throw new DaoException("Unable to load SPEED_SMOOTHING_FACTOR");
        }
        // PlotDistanceRange is not set by user action
        plotParameters.setDistancePlotMinInKm(0);
        // Fixed at 0 to 10 km because no stored value exists for the distance range.
        plotParameters.setDistancePlotMaxInKm(10);
        if (!loadValue(PreferenceKeys.PLOT_TIME_RANGE, plotParameters)) {
            throw new DaoException("Unable to load PLOT_TIME_RANGE");
        }
        if (!loadValue(PreferenceKeys.HEART_RATE_PLOT_MIN, plotParameters)) {
            throw new DaoException("Unable to load HEART_RATE_PLOT_MIN");
        }
        if (!loadValue(PreferenceKeys.HEART_RATE_PLOT_MAX, plotParameters)) {
            throw new DaoException("Unable to load HEART_RATE_PLOT_MAX");
        }
        if (!loadValue(PreferenceKeys.SPEED_PLOT_MIN, plotParameters)) {
            throw new DaoException("Unable to load SPEED_PLOT_MIN");
        }
        if (!loadValue(PreferenceKeys.SPEED_PLOT_MAX, plotParameters)) {
            throw new DaoException("Unable to load SPEED_PLOT_MAX");
        }
        return plotParameters;
    }

    @Override
    public void save(PlotParameters plotParameters, boolean isRecursive) throws DaoException {
        Log.d(TAG, "Saving " + (isRecursive ? "recursive" : "non recursive") + " data for userId " + userId);
        if(!putValue(plotParameters, PreferenceKeys.SPEED_SMOOTHING_FACTOR)){
            throw new DaoException("Unable to save SPEED_SMOOTHING_FACTOR");
        }
        // PlotDistanceRange is not set by user action
        if(!putValue(plotParameters, PreferenceKeys.PLOT_TIME_RANGE)){
            throw new DaoException("Unable to save PLOT_TIME_RANGE");
        }
        if(!putValue(plotParameters, PreferenceKeys.HEART_RATE_PLOT_MIN)){
            throw new DaoException("Unable to save HEART_RATE_PLOT_MIN");
        }
        if(!putValue(plotParameters, PreferenceKeys.HEART_RATE_PLOT_MAX)) {
            throw new DaoException("Unable to save HEART_RATE_PLOT_MAX");
        }
        if(!putValue(plotParameters, PreferenceKeys.SPEED_PLOT_MIN)){
            throw new DaoException("Unable to save SPEED_PLOT_MIN");
        }
        if(!putValue(plotParameters, PreferenceKeys.SPEED_PLOT_MAX)){
            throw new DaoException("Unable to save SPEED_PLOT_MAX");
        }
        // A false result from commit means the write to storage failed; it is turned into a
        // DaoException.
        if(!commit()){
            throw new DaoException("Commit failed");
        }
    }
}
