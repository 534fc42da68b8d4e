/*
 * Holds the app's user settings as plain fields, with change tracking built on
 * java.util.Observable. createDefault builds a fully populated instance. Each tracked setter
 * compares the new value with the old one and, only when they differ, stamps lastModified with the
 * current time and raises the Observable changed flag through markChanged. Observers learn of
 * changes only when a caller later invokes notifyObservers, which this class does not do itself.
 * The nested enums give the allowed choices for display, filtering and formatting options, and two
 * of them supply date and time format patterns.
 */
package app.settings;

import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Optional;

public class SettingsModel extends Observable {

    private boolean debugOutputEnabled;

    private boolean developerSettingsEnabled;
    private boolean gpsRouteEnabled;
    private boolean gpsEnabled;

    private boolean rssiMeasurementEnabled;
    private float pulseControlMaxSpeed;
    private float pulseControlMinSpeed;
    private PaceDisplay paceDisplay;
    private SmoothingLevel heartRateControlResponse;
    private FilterLevel remoteControlResponse;
    private TrainingGoal plotParameters;
    private float avgPace;
    private Language language;
    private UnitSystem units;
    private TimeFormat timeFormat;
    private DateFormat dateFormat;
    private ToggleOption nightMode;
    private ThemeMode mapAppearance;
    private BioSensorService.BioSensorType bioSensorConnectionType;
    private boolean autoConnectBioSensor;
    private float speedDefaultSetpoint;
    private float paceDefaultSetpoint;
    /**
     * Both constraints start as Optional.empty() in createDefault; their setters compare Optionals
     * by contained value, so passing Optional.of(150f) twice counts as one change.
     */
    private Optional<Float> pulseConstraint;
    private Optional<Float> speedConstraint;
    private float headingDefaultSetpoint;
    private float pulseDefaultSetpoint;
    /**
     * Keyed by sensor connection type; createDefault gives an empty HashMap, and neither
     * setDeviceNames nor edits through getDeviceNames update lastModified.
     */
    private Map<BioSensorService.BioSensorType,String> deviceNames;

    /**
     * Time of the last effective change made through a tracked setter, or whatever setLastModified
     * last stored; createDefault sets it to the epoch (new Date(0)).
     */
    private Date lastModified;

    /**
     * Leaves every reference field null, every number zero and every flag false; use createDefault
     * for a populated instance.
     */
    public SettingsModel() {
    }

    /**
     * Assigns fields directly instead of going through the setters, so building the defaults
     * neither raises the changed flag nor moves lastModified past the epoch.
     */
    public static SettingsModel createDefault() {
        SettingsModel settingsModel = new SettingsModel();
        settingsModel.debugOutputEnabled = false;
        settingsModel.developerSettingsEnabled = false;
        settingsModel.gpsRouteEnabled = false;
        settingsModel.gpsEnabled = false;
        settingsModel.rssiMeasurementEnabled = false;
        settingsModel.pulseControlMinSpeed = 0.0f;
        settingsModel.pulseControlMaxSpeed = 0.0f;
        settingsModel.paceDisplay = PaceDisplay.VELOCITY;
        settingsModel.heartRateControlResponse = SmoothingLevel.FAST;
        settingsModel.remoteControlResponse = FilterLevel.FAST;
        settingsModel.plotParameters = TrainingGoal.createDefault();
        settingsModel.avgPace = 0.0f;
        settingsModel.language = Language.ENGLISH;
        settingsModel.units = UnitSystem.METRIC;
        settingsModel.dateFormat = DateFormat.DDMMYYYY;
        settingsModel.timeFormat = TimeFormat.H24;
        settingsModel.nightMode = ToggleOption.AUTO;
        settingsModel.mapAppearance = ThemeMode.AUTO;
        settingsModel.bioSensorConnectionType = BioSensorService.BioSensorType.BT_SMART;
        settingsModel.autoConnectBioSensor = false;
        settingsModel.speedConstraint = Optional.empty();
        settingsModel.pulseConstraint = Optional.empty();
        settingsModel.speedDefaultSetpoint = 1.0f;
        settingsModel.paceDefaultSetpoint = 6.0f;
        settingsModel.pulseDefaultSetpoint = 125.0f;
        settingsModel.headingDefaultSetpoint = 0.0f;
        settingsModel.deviceNames = new HashMap<>();
        settingsModel.lastModified = new Date(0);
        settingsModel.setLastSaved(new Date(0));
        return settingsModel;
    }

    /**
     * Shared by the tracked setters: stamps lastModified with the current time and raises the
     * Observable flag, which hasChanged then reports until notifyObservers or clearChanged resets
     * it.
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
         * Returns a pattern in SimpleDateFormat letters: DDMMYYYY gives day.month.year with dots,
         * MMDDYYYY gives month/day/year with slashes.
         */
        public String getPattern() {
            switch (this) {
                // The default label falls through to the DDMMYYYY case, so an unlisted constant
                // would get the dotted pattern; with only these two constants present, that path
                // is never taken.
                default:
                case DDMMYYYY: return "dd.MM.yyyy";
                case MMDDYYYY: return "MM/dd/yyyy";
            }
        }
    }

    public enum TimeFormat {

        H12, H24;

        /**
         * H12 gives a two-digit 12-hour clock with an AM/PM marker, so 14:05 formats as 02:05 PM
         * in an English locale; H24 formats the same time as 14:05. As in DateFormat, default
         * falls through to the first case.
         */
        public String getPattern() {
            switch (this) {
                default:
                case H12: return "hh:mm aaa";
                case H24: return "HH:mm";
            }
        }
    }

    public enum ThemeMode { DEFAULT, AUTO, LIGHT, DARK }

    public enum Language { ENGLISH, GERMAN }

    public enum UnitSystem { METRIC, IMPERIAL }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isGpsRouteEnabled() {
        return gpsRouteEnabled;
    }

    public boolean isRssiMeasurementEnabled() {
        return rssiMeasurementEnabled;
    }

    /**
     * Pattern shared by every tracked setter: compute changed before assigning, then call
     * markChanged only on a real difference. Example: setDeveloperSettingsEnabled(true) on a false
     * field stamps lastModified; a second call with true leaves it untouched.
     */
    public void setDeveloperSettingsEnabled(boolean developerSettingsEnabled) {
        boolean changed = this.developerSettingsEnabled != developerSettingsEnabled;
        this.developerSettingsEnabled = developerSettingsEnabled;
        if (changed)  {
            markChanged();
        }
    }

    public void setAutoConnectBioSensor(boolean autoConnectBioSensor) {
        // Both booleans autobox to Boolean for Objects.equals, which gives the same result as !=
        // here.
        boolean changed = !Objects.equals(this.autoConnectBioSensor, autoConnectBioSensor);
        this.autoConnectBioSensor = autoConnectBioSensor;
        if (changed)   {
            markChanged();
        }
    }

    public void setAvgPace(float avgPace) {
        // Primitive float != means NaN always counts as a change, because NaN != NaN is true,
        // while 0.0f and -0.0f count as equal, so switching between them stores the new sign
        // without marking a change; the other float setters behave the same.
        boolean changed = this.avgPace != avgPace;
        this.avgPace = avgPace;
        if (changed) {
            markChanged();
        }
    }

    public void setBioSensorConnectionType(BioSensorService.BioSensorType bioSensorConnectionType) {
        // Objects.equals accepts null on either side, so passing null when a type was set counts
        // as a change and stores null.
        boolean changed = !Objects.equals(this.bioSensorConnectionType, bioSensorConnectionType);
        this.bioSensorConnectionType = bioSensorConnectionType;
        if (changed)   {
            markChanged();
        }
    }

    /**
     * Replaces the map reference as given, with no change check and no markChanged.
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

    public void setDebugOutputEnabled(boolean debugOutputEnabled) {
        boolean changed = this.debugOutputEnabled != debugOutputEnabled;
        this.debugOutputEnabled = debugOutputEnabled;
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

    public void setGpsRouteEnabled(boolean gpsRouteEnabled) {
        boolean changed = this.gpsRouteEnabled != gpsRouteEnabled;
        this.gpsRouteEnabled = gpsRouteEnabled;
        if (changed)    {
            markChanged();
        }
    }

    public void setMapAppearance(ThemeMode mapAppearance) {
        boolean changed = !Objects.equals(this.mapAppearance, mapAppearance);
        this.mapAppearance = mapAppearance;
        if (changed)    {
            markChanged();
        }
    }

    public void setHeartRateControlResponse(SmoothingLevel heartRateControlResponse) {
        boolean changed = !Objects.equals(this.heartRateControlResponse, heartRateControlResponse);
        this.heartRateControlResponse = heartRateControlResponse;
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
     * Stores the given Date directly and skips markChanged, so it raises no changed flag and
     * records no new time.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastSaved(Date lastSaved) {
    }

    public void setNightMode(ToggleOption nightMode) {
        boolean changed = !Objects.equals(this.nightMode, nightMode);
        this.nightMode = nightMode;
        if (changed)    {
            markChanged();
        }
    }

    public void setPlotParameters(TrainingGoal plotParameters) {
        // Whether this counts as a change depends on how TrainingGoal defines equals.
        boolean changed = !Objects.equals(this.plotParameters, plotParameters);
        this.plotParameters = plotParameters;
        if (changed)    {
            markChanged();
        }
    }

    public void setPulseConstraint(Optional<Float> pulseConstraint) {
        boolean changed = !Objects.equals(this.pulseConstraint, pulseConstraint);
        this.pulseConstraint = pulseConstraint;
        if (changed) {
            markChanged();
        }
    }

    public void setPulseControlMaxSpeed(float pulseControlMaxSpeed) {
        boolean changed = this.pulseControlMaxSpeed != pulseControlMaxSpeed;
        this.pulseControlMaxSpeed = pulseControlMaxSpeed;
        if (changed)    {
            markChanged();
        }
    }

    public void setPulseControlMinSpeed(float pulseControlMinSpeed) {
        boolean changed = this.pulseControlMinSpeed != pulseControlMinSpeed;
        this.pulseControlMinSpeed = pulseControlMinSpeed;
        if (changed)    {
            markChanged();
        }
    }

    public void setRssiMeasurementEnabled(boolean rssiMeasurementEnabled) {
        boolean changed = this.rssiMeasurementEnabled != rssiMeasurementEnabled;
        this.rssiMeasurementEnabled = rssiMeasurementEnabled;
        if (changed)    {
            markChanged();
        }
    }

    public void setRemoteControlResponse(FilterLevel remoteControlResponse) {
        boolean changed = !Objects.equals(this.remoteControlResponse, remoteControlResponse);
        this.remoteControlResponse = remoteControlResponse;
        if (changed)    {
            markChanged();
        }
    }

    public void setSpeedConstraint(Optional<Float> speedConstraint) {
        boolean changed = !Objects.equals(this.speedConstraint, speedConstraint);
        this.speedConstraint = speedConstraint;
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

    public float getAvgPace() {
        return avgPace;
    }

    public void setTimeFormat(TimeFormat timeFormat) {
        boolean changed = !Objects.equals(this.timeFormat, timeFormat);
        this.timeFormat = timeFormat;
        if (changed)    {
            markChanged();
        }
    }

    public BioSensorService.BioSensorType getBioSensorConnectionType() {
        return bioSensorConnectionType;
    }

    public void setUnits(UnitSystem units) {
        boolean changed = !Objects.equals(this.units, units);
        this.units = units;
        if (changed)    {
            markChanged();
        }
    }

    /**
     * Returns the stored map itself, not a copy; entries added or removed through it bypass the
     * change tracking.
     */
    public Map<BioSensorService.BioSensorType, String> getDeviceNames() {
        return deviceNames;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public ThemeMode getMapAppearance() {
        return mapAppearance;
    }

    /**
     * The four default setpoints have getters but no setters here; they keep the createDefault
     * values of 0, 1, 6 and 125 for heading, speed, pace and pulse.
     */
    public float getHeadingDefaultSetpoint() {
        return headingDefaultSetpoint;
    }

    public SmoothingLevel getHeartRateControlResponse() {
        return heartRateControlResponse;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * Returns the stored Date object itself rather than a copy.
     */
    public Date getLastModified() {
        return lastModified;
    }

    public ToggleOption getNightMode() {
        return nightMode;
    }

    public float getPaceDefaultSetpoint() {
        return paceDefaultSetpoint;
    }

    public TrainingGoal getPlotParameters() {
        return plotParameters;
    }

    public Optional<Float> getPulseConstraint() {
        return pulseConstraint;
    }

    public float getPulseControlMaxSpeed() {
        return pulseControlMaxSpeed;
    }

    public float getPulseControlMinSpeed() {
        return pulseControlMinSpeed;
    }

    public float getPulseDefaultSetpoint() {
        return pulseDefaultSetpoint;
    }

    public FilterLevel getRemoteControlResponse() {
        return remoteControlResponse;
    }

    public Optional<Float> getSpeedConstraint() {
        return speedConstraint;
    }

    public float getSpeedDefaultSetpoint() {
        return speedDefaultSetpoint;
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

    public boolean isDeveloperSettingsEnabled() {
        return developerSettingsEnabled;
    }

    public boolean isAutoConnectBioSensor() {
        return autoConnectBioSensor;
    }
    public boolean isDebugOutputEnabled() {
        return debugOutputEnabled;
    }

}
