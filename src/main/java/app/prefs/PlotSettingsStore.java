/*
 * Reads and writes one user's plot settings (a TrainingGoal) as strings in that user's
 * SharedPreferences, one key at a time. The static loadSetting and saveSetting convert a single
 * key and report failure by returning false instead of throwing. load and write walk the same
 * eight keys in a fixed order. load uses TrainingGoal.DEFAULT values for plot type and distance
 * range when those keys fail, and throws PreferencesException for the other six. write requires
 * all eight keys to be staged on the shared editor before committing once.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.settings.TrainingGoal;

/**
 * Loading/Saving of Plot settings
 * It is user specific
 */
public class PlotSettingsStore extends UserPrefsStore<app.settings.TrainingGoal> {
    private final static String TAG = "c";

    public PlotSettingsStore(Context context, int userId) {
        super(context,userId);
    }

    /**
     * Returns true only when the key is recognised and its stored value is parsed and applied to
     * plotSettings. A null argument returns false without logging; a missing key, an unknown key
     * or a bad value is logged first.
     */
    public static boolean loadSetting(SharedPreferences prefs,String key, TrainingGoal plotSettings) {
        boolean isOK = false;
        if (prefs == null) {
            return isOK;
        }
        if (key == null) {
            return isOK;
        }
        if (plotSettings == null) {
            return isOK;
        }
        // Keeps an absent key apart from a stored but unparsable value, so the parsing below never
        // sees a null from a missing entry.
        if (!prefs.contains(key)) {
            FileLogger.error(TAG,"Key not in shared preferences: " + key);
            return isOK;
        }
        FileLogger.debug(TAG,"Loading key " + key + "=" + prefs.getAll().get(key));
        // ClassCastException is caught for a value stored under the key with a non-String type.
        // IllegalArgumentException also covers NumberFormatException and unknown enum names. For
        // example, a stored "abc" for prefPlotTimeRange makes parseDouble throw, and the method
        // logs it and returns false.
        try {
            switch (key) {
                case "prefPlotType":
                    String serialized = prefs.getString(
                            "prefPlotType",
                            null
                    );
                    // valueOf needs the exact constant name, which is what saveSetting writes with
                    // name().
                    plotSettings.setType(TrainingGoal.GoalType.valueOf(serialized));
                    isOK = true;
                    break;
                case "prefSpeedSmoothingFactor":
                    String speedSmoothingFactor = prefs.getString(
                            "prefSpeedSmoothingFactor",
                            null
                    );
                    // The text must be a whole number: "3" loads, while "2.5" fails the parse and
                    // returns false.
                    plotSettings.setSpeedSmoothingFactor(Integer.parseInt(speedSmoothingFactor));
                    isOK = true;
                    break;
                case "prefPlotTimeRange":
                    String timeRange = prefs.getString(
                            "prefPlotTimeRange",
                            null
                    );
                    // The doubles read back the Double.toString form that saveSetting writes, e.g.
                    // "30.0" gives 30.0.
                    plotSettings.setTimeRange(Double.parseDouble(timeRange));
                    isOK = true;
                    break;
                case "prefPlotDistanceRange":
                    String distanceRange = prefs.getString(
                            "prefPlotDistanceRange",
                            null
                    );
                    plotSettings.setDistance(Double.parseDouble(distanceRange));
                    isOK = true;
                    break;
                case "prefHeartRatePlotMin":
                    String heartRateMin = prefs.getString(
                            "prefHeartRatePlotMin",
                            null
                    );
                    plotSettings.setMinHeartRate(Double.parseDouble(heartRateMin));
                    isOK = true;
                    break;
                case "prefHeartRatePlotMax":
                    String heartRateMax = prefs.getString(
                            "prefHeartRatePlotMax",
                            null
                    );
                    plotSettings.setMaxHeartRate(Double.parseDouble(heartRateMax));
                    isOK = true;
                    break;
                case "prefSpeedPlotMin":
                    String speedMin = prefs.getString(
                            "prefSpeedPlotMin",
                            null
                    );
                    plotSettings.setMinSpeed(Double.parseDouble(speedMin));
                    isOK = true;
                    break;
                case "prefSpeedPlotMax":
                    String speedMax = prefs.getString(
                            "prefSpeedPlotMax",
                            null
                    );
                    plotSettings.setMaxSpeed(Double.parseDouble(speedMax));
                    isOK = true;
                    break;

                default:
                    FileLogger.error(TAG, "Unknown key " + key);
                    break;
            }
        } catch (ClassCastException e) {
            FileLogger.error(TAG,"Wrong data type for " + key + ": " + e.getMessage());
        } catch (IllegalArgumentException e) {
            FileLogger.error(TAG,"Could not parse " + key + ": " + e.getMessage());
        }
        return isOK;
    }

    /**
     * Binds the static loader to this store's prefs.
     */
    private boolean loadSettingFromPrefs(String key, TrainingGoal plotSettings) {
        return loadSetting(prefs,key,plotSettings);
    }


    /**
     * Only stages values on the editor; nothing reaches storage until the editor is committed.
     * Returns false for null arguments, an unknown key or a null plot type.
     */
    public static boolean saveSetting(TrainingGoal plotSettings,SharedPreferences.Editor editor,String key) {
        // makes sure data to save is not null
        // not null:  if null below, will cause a null pointer exception which is not caught
        boolean isOK = false;
        if (plotSettings == null) {
            return isOK;
        }
        if (editor == null) {
            return isOK;
        }
        if (key == null) {
            return isOK;
        }
        FileLogger.debug(TAG,"Putting key " + key);
        switch(key) {
            case "prefPlotType":
                TrainingGoal.GoalType goaltype = plotSettings.getType();
                // Refusing a null type makes write throw before anything is committed.
                if (goaltype == null) {
                    return isOK;
                }
                editor.putString("prefPlotType",goaltype.name());
                isOK =true;
                break;
            case "prefSpeedSmoothingFactor":
                // Stored as text, e.g. 3 becomes "3", so loadSetting reads it back with parseInt.
                editor.putString(
                        "prefSpeedSmoothingFactor",
                        Integer.toString(plotSettings.getSpeedSmoothingFactor())
                );
                isOK = true;
                break;
            case "prefPlotTimeRange":
                // Double.toString writes 30 as "30.0", which parseDouble reads back unchanged.
                editor.putString(
                        "prefPlotTimeRange",
                        Double.toString(plotSettings.getTimeRange())
                );
                isOK = true;
                break;
            case "prefPlotDistanceRange":
                editor.putString(
                        "prefPlotDistanceRange",
                        Double.toString(plotSettings.getDistance())
                );
                isOK = true;
                break;
            case "prefHeartRatePlotMin":
                editor.putString(
                        "prefHeartRatePlotMin",
                        Double.toString(plotSettings.getMinHeartRate())
                );
                isOK = true;
                break;
            case "prefHeartRatePlotMax":
                editor.putString(
                        "prefHeartRatePlotMax",
                        Double.toString(plotSettings.getMaxHeartRate())
                );
                isOK = true;
                break;
            case "prefSpeedPlotMin":
                editor.putString(
                        "prefSpeedPlotMin",
                        Double.toString(plotSettings.getMinSpeed())
                );
                isOK = true;
                break;
            case "prefSpeedPlotMax":
                editor.putString(
                        "prefSpeedPlotMax",
                        Double.toString(plotSettings.getMaxSpeed())
                );
                isOK = true;
                break;
            default:
                FileLogger.error(TAG, "Unknown key " + key);
                break;
        }
        return isOK;
    }

    /**
     * Stages values on the single editor shared by every write through this store.
     */
    private boolean saveSettingToEditor(TrainingGoal plotSettings,String key) {
        return saveSetting(plotSettings,editor,key);
    }

    /**
     * The recursive flag only changes the log text. Keys are read in the same order as write saves
     * them. With empty prefs, the plot type falls back to the default and the call then throws at
     * the speed smoothing factor.
     */
    public TrainingGoal load(boolean recursive) throws PreferencesException {
        // ignore boolean recursive for non-hierarchical object
        FileLogger.debug(TAG,"Loading " +  (recursive?"recursive":"non recursive") + " data for userId " + userId);
        TrainingGoal result = null;

        TrainingGoal plotSettings = new TrainingGoal();
        result = plotSettings;

        // Plot type and distance range are the only two keys with defaults; every other failure
        // aborts the load.
        if (!loadSettingFromPrefs("prefPlotType", plotSettings)) {
            plotSettings.setType(TrainingGoal.DEFAULT.getType());
        }
        if (!loadSettingFromPrefs("prefSpeedSmoothingFactor", plotSettings)) {
            throw new PreferencesException("Unable to load SPEED_SMOOTHING_FACTOR");
        }
        if (!loadSettingFromPrefs("prefPlotTimeRange", plotSettings)) {
            throw new PreferencesException("Unable to load PLOT_TIME_RANGE");
        }
        if (!loadSettingFromPrefs("prefPlotDistanceRange", plotSettings)) {
            plotSettings.setDistance(TrainingGoal.DEFAULT.getDistance());
        }
        if (!loadSettingFromPrefs("prefHeartRatePlotMin", plotSettings)) {
            throw new PreferencesException("Unable to load HEART_RATE_PLOT_MIN");
        }
        if (!loadSettingFromPrefs("prefHeartRatePlotMax", plotSettings)) {
            throw new PreferencesException("Unable to load HEART_RATE_PLOT_MAX");
        }
        if (!loadSettingFromPrefs("prefSpeedPlotMin", plotSettings)) {
            throw new PreferencesException("Unable to load SPEED_PLOT_MIN");
        }
        if (!loadSettingFromPrefs("prefSpeedPlotMax", plotSettings)) {
            throw new PreferencesException("Unable to load SPEED_PLOT_MAX");
        }
        return result;
    }

    /**
     * Each key is staged in turn and the first failure throws before commit. The entries staged so
     * far stay on the shared editor and are written by any later commit on this store.
     */
    @Override
    public void write(TrainingGoal plotSettings, boolean recursive) throws PreferencesException {
        // ignore boolean recursive for non-hierarchical object
        FileLogger.debug(TAG,"Saving " +  (recursive?"recursive":"non recursive") + " data for userId " + userId);
        if (!saveSettingToEditor(plotSettings,"prefPlotType")) {
            throw new PreferencesException("Unable to save PLOT_TYPE");
        }
        if (!saveSettingToEditor(plotSettings,"prefSpeedSmoothingFactor")) {
            throw new PreferencesException("Unable to save SPEED_SMOOTHING_FACTOR");
        }
        if (!saveSettingToEditor(plotSettings,"prefPlotTimeRange")) {
            throw new PreferencesException("Unable to save PLOT_TIME_RANGE");
        }
        if (!saveSettingToEditor(plotSettings,"prefPlotDistanceRange")) {
            throw new PreferencesException("Unable to save PLOT_DISTANCE_RANGE");
        }
        if (!saveSettingToEditor(plotSettings,"prefHeartRatePlotMin")) {
            throw new PreferencesException("Unable to save HEART_RATE_PLOT_MIN");
        }
        if (!saveSettingToEditor(plotSettings,"prefHeartRatePlotMax")) {
            throw new PreferencesException("Unable to save HEART_RATE_PLOT_MAX");
        }
        if (!saveSettingToEditor(plotSettings,"prefSpeedPlotMin")) {
            throw new PreferencesException("Unable to save SPEED_PLOT_MIN");
        }
        if (!saveSettingToEditor(plotSettings,"prefSpeedPlotMax")) {
            throw new PreferencesException("Unable to save SPEED_PLOT_MAX");
        }

        // now commit
        if (!commit()) {
            // commit returns false when the write to storage did not succeed.
            throw new PreferencesException("Commit failed");
        }
    }
}
