package app.settings;

import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Optional;

/**
 * Observable settings state. Setters that compare only record a change when the new value differs.
 * Recording stamps lastModified and calls setChanged, but observers hear of it only when a caller
 * then invokes notifyObservers.
 */
public class SettingsModel extends Observable {

    private boolean keepScreenOn;

    private boolean soundEnabled;
    private boolean notificationsEnabled;
    private boolean hapticEnabled;

    private boolean gpsEnabled;
    private float paceValue;
    private float targetPace;
    private PaceDisplay paceDisplay;
    private SmoothingLevel smoothing;
    private FilterLevel filter;
    private TrainingGoal preferences;
    private float bodyWeight;
    private Language language;
    private UnitSystem units;
    private TimeFormat timeFormat;
    private DateFormat dateFormat;
    private ToggleOption toggleOption;
    private ThemeMode theme;
    private BioSensorService.BioSensorType sensorMode;
    private boolean dataLogging;
    private float scaleFactor;
    private float targetSpeed;
    private Optional<Float> upperLimit;
    private Optional<Float> lowerLimit;
    private float calibrationOffset;
    private float heartRateLimit;
    private Map<BioSensorService.BioSensorType,String> deviceNames;

    private Date lastModified;

    /**
     * Leaves every field at the Java default: null objects, 0 and false. Use createDefault for a
     * populated instance.
     */
    public SettingsModel() {
    }

    /**
     * Builds the default settings. lastModified starts at the epoch, so the stamp of any later
     * markChanged is newer than a default instance.
     */
    public static SettingsModel createDefault() {
        SettingsModel settingsModel = new SettingsModel();
        settingsModel.keepScreenOn = false;
        settingsModel.soundEnabled = false;
        settingsModel.notificationsEnabled = false;
        settingsModel.hapticEnabled = false;
        settingsModel.gpsEnabled = false;
        settingsModel.targetPace = 0.0f;
        settingsModel.paceValue = 0.0f;
        settingsModel.paceDisplay = PaceDisplay.VELOCITY;
        settingsModel.smoothing = SmoothingLevel.FAST;
        settingsModel.filter = FilterLevel.FAST;
        settingsModel.preferences = TrainingGoal.createDefault();
        settingsModel.bodyWeight = 0.0f;
        settingsModel.language = Language.ENGLISH;
        settingsModel.units = UnitSystem.METRIC;
        settingsModel.dateFormat = DateFormat.DDMMYYYY;
        settingsModel.timeFormat = TimeFormat.H24;
        settingsModel.toggleOption = ToggleOption.AUTO;
        settingsModel.theme = ThemeMode.AUTO;
        settingsModel.sensorMode = BioSensorService.BioSensorType.BT_SMART;
        settingsModel.dataLogging = false;
        // The limits start as empty Optionals rather than null, so their getters return a usable
        // Optional on a default instance.
        settingsModel.lowerLimit = Optional.empty();
        settingsModel.upperLimit = Optional.empty();
        // These four fields have no setter in this class; createDefault is the only place in it
        // that assigns them.
        settingsModel.scaleFactor = 1.0f;
        settingsModel.targetSpeed = 6.0f;
        settingsModel.heartRateLimit = 125.0f;
        settingsModel.calibrationOffset = 0.0f;
        // A mutable map returned as-is by getDeviceNames. Edits made through it do not touch
        // lastModified or the changed flag.
        settingsModel.deviceNames = new HashMap<>();
        settingsModel.lastModified = new Date(0);
        settingsModel.setModifiedDate(new Date(0));
        return settingsModel;
    }

    /**
     * Stamps the time first, then flags the Observable as changed. setChanged alone sends no
     * notification.
     */
    private void markChanged() {
        this.lastModified = new Date();
        setChanged();
    }


    public enum PaceDisplay { VELOCITY, PACE }

    public enum SmoothingLevel { FAST, MODERATE, SLOW }

    public enum FilterLevel { FAST, MODERATE, SLOW }

    public enum ToggleOption { YES, NO, AUTO }

    public enum DateFormat {

        DDMMYYYY, MMDDYYYY;

        /**
         * The default label shares the DDMMYYYY branch so every path returns and the switch needs
         * no trailing return.
         */
        public String getPattern() {
            switch (this) {
                default:
                case DDMMYYYY: return "dd.MM.yyyy";
                case MMDDYYYY: return "MM/dd/yyyy";
            }
        }
    }

    public enum TimeFormat {

        H12, H24;

        public String getPattern() {
            switch (this) {
                default:
                // hh is the hour 01-12 with an am/pm marker from aaa. HH in H24 is the hour 00-23.
                case H12: return "hh:mm aaa";
                case H24: return "HH:mm";
            }
        }
    }

    public enum ThemeMode { DEFAULT, AUTO, LIGHT, DARK }

    public enum Language { ENGLISH, GERMAN }

    public enum UnitSystem { METRIC, IMPERIAL }

    public boolean isHapticEnabled() {
        return hapticEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        // The comparison runs before the assignment. The assignment is unconditional, but only a
        // real difference marks a change.
        boolean changed = this.soundEnabled != soundEnabled;
        this.soundEnabled = soundEnabled;
        if (changed)  {
            markChanged();
        }
    }

    public void setDataLogging(boolean dataLogging) {
        // Objects.equals boxes both booleans. The result is the same as comparing with !=.
        boolean changed = !Objects.equals(this.dataLogging, dataLogging);
        this.dataLogging = dataLogging;
        if (changed)   {
            markChanged();
        }
    }

    public void setBodyWeight(float bodyWeight) {
        // Float comparison with != has two edge cases. NaN never equals itself, so setting NaN
        // over NaN still marks a change. 0.0f and -0.0f compare equal, so switching between them
        // does not.
        boolean changed = this.bodyWeight != bodyWeight;
        this.bodyWeight = bodyWeight;
        if (changed) {
            markChanged();
        }
    }

    public void setSensorMode(BioSensorService.BioSensorType sensorMode) {
        // Objects.equals is null-safe. Setting null over null is not a change, while null over a
        // value is.
        boolean changed = !Objects.equals(this.sensorMode, sensorMode);
        this.sensorMode = sensorMode;
        if (changed)   {
            markChanged();
        }
    }

    /**
     * Stores the given map reference. Neither lastModified nor the changed flag is updated.
     */
    public void setDeviceNames(Map<BioSensorService.BioSensorType, String> deviceNames) {
        this.deviceNames = deviceNames;
    }


    public void setDateFormat(DateFormat dateFormat) {
        boolean changed = !Objects.equals(this.dateFormat, dateFormat);
        this.dateFormat = dateFormat;
        if (changed)    {
            markChanged();
        }
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        boolean changed = this.keepScreenOn != keepScreenOn;
        this.keepScreenOn = keepScreenOn;
        if (changed)    {
            markChanged();
        }
    }

    public void setHapticEnabled(boolean hapticEnabled) {
        boolean changed = this.hapticEnabled != hapticEnabled;
        this.hapticEnabled = hapticEnabled;
        if (changed)    {
            markChanged();
        }
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        boolean changed = this.notificationsEnabled != notificationsEnabled;
        this.notificationsEnabled = notificationsEnabled;
        if (changed)    {
            markChanged();
        }
    }

    public void setTheme(ThemeMode theme) {
        boolean changed = !Objects.equals(this.theme, theme);
        this.theme = theme;
        if (changed)    {
            markChanged();
        }
    }

    public void setSmoothing(SmoothingLevel smoothing) {
        boolean changed = !Objects.equals(this.smoothing, smoothing);
        this.smoothing = smoothing;
        if (changed)    {
            markChanged();
        }
    }

    public void setLanguage(Language language) {
        boolean changed = !Objects.equals(this.language, language);
        this.language = language;
        if (changed)    {
            markChanged();
        }
    }

    /**
     * Overwrites the stamp directly without flagging a change.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setModifiedDate(Date lastModified) {
    }

    public void setToggleOption(ToggleOption toggleOption) {
        boolean changed = !Objects.equals(this.toggleOption, toggleOption);
        this.toggleOption = toggleOption;
        if (changed)    {
            markChanged();
        }
    }

    public void setPreferences(TrainingGoal preferences) {
        // Compared with TrainingGoal.equals, so an instance equal to the current one marks no
        // change.
        boolean changed = !Objects.equals(this.preferences, preferences);
        this.preferences = preferences;
        if (changed)    {
            markChanged();
        }
    }

    public void setUpperLimit(Optional<Float> upperLimit) {
        // Optional.equals compares contents. Optional.of(5f) equals another Optional.of(5f), and
        // empty equals empty. A null argument differs from empty and marks a change.
        boolean changed = !Objects.equals(this.upperLimit, upperLimit);
        this.upperLimit = upperLimit;
        if (changed) {
            markChanged();
        }
    }

    public void setPaceValue(float paceValue) {
        boolean changed = this.paceValue != paceValue;
        this.paceValue = paceValue;
        if (changed)    {
            markChanged();
        }
    }

    public void setTargetPace(float targetPace) {
        boolean changed = this.targetPace != targetPace;
        this.targetPace = targetPace;
        if (changed)    {
            markChanged();
        }
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        boolean changed = this.gpsEnabled != gpsEnabled;
        this.gpsEnabled = gpsEnabled;
        if (changed)    {
            markChanged();
        }
    }

    public void setFilter(FilterLevel filter) {
        boolean changed = !Objects.equals(this.filter, filter);
        this.filter = filter;
        if (changed)    {
            markChanged();
        }
    }

    public void setLowerLimit(Optional<Float> lowerLimit) {
        boolean changed = !Objects.equals(this.lowerLimit, lowerLimit);
        this.lowerLimit = lowerLimit;
        if (changed) {
            markChanged();
        }
    }

    public void setPaceDisplay(PaceDisplay paceDisplay) {
        boolean changed = !Objects.equals(this.paceDisplay, paceDisplay);
        this.paceDisplay = paceDisplay;
        if (changed)    {
            markChanged();
        }
    }

    public float getBodyWeight() {
        return bodyWeight;
    }

    public void setTimeFormat(TimeFormat timeFormat) {
        boolean changed = !Objects.equals(this.timeFormat, timeFormat);
        this.timeFormat = timeFormat;
        if (changed)    {
            markChanged();
        }
    }

    public BioSensorService.BioSensorType getSensorMode() {
        return sensorMode;
    }

    public void setUnits(UnitSystem units) {
        boolean changed = !Objects.equals(this.units, units);
        this.units = units;
        if (changed)    {
            markChanged();
        }
    }

    public Map<BioSensorService.BioSensorType, String> getDeviceNames() {
        return deviceNames;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public ThemeMode getTheme() {
        return theme;
    }

    public float getCalibrationOffset() {
        return calibrationOffset;
    }

    public SmoothingLevel getSmoothing() {
        return smoothing;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * Returns the stored Date object itself, not a copy.
     */
    public Date getLastModified() {
        return lastModified;
    }

    public ToggleOption getToggleOption() {
        return toggleOption;
    }

    public float getTargetSpeed() {
        return targetSpeed;
    }

    public TrainingGoal getPreferences() {
        return preferences;
    }

    public Optional<Float> getUpperLimit() {
        return upperLimit;
    }

    public float getPaceValue() {
        return paceValue;
    }

    public float getTargetPace() {
        return targetPace;
    }

    public float getHeartRateLimit() {
        return heartRateLimit;
    }

    public FilterLevel getFilter() {
        return filter;
    }

    public Optional<Float> getLowerLimit() {
        return lowerLimit;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public PaceDisplay getPaceDisplay() {
        return paceDisplay;
    }


    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    public UnitSystem getUnits() {
        return units;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isDataLogging() {
        return dataLogging;
    }
    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

}
