/*
 * Holds one user's settings and tracks whether any of them changed. createWithDefaults builds a
 * filled-in instance. Each setter compares the old and new value before storing: primitives with
 * != and references with Objects.equals. Only a real difference calls memberChanged, which stamps
 * lastModified with the current time and raises the Observable changed flag. Observers hear
 * nothing until some caller invokes the inherited notifyObservers. The setters for
 * configuredBioSensors, lastModified and lastSaved store their value without any comparison, time
 * stamp or flag.
 */
package com.alvedor.rufus.environment;

import com.alvedor.rufus.common.Optional;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;

/**
 * Model for User Preferences
 * <p>
 * This is a storage model. No business logic included.
 */
public class UserPreferences extends Observable {

    final private static String TAG = UserPreferences.class.getSimpleName();

    // |==============================|
    // |         Developer            |
    // |==============================|
    private boolean isDebugOutputEnabled;
    private boolean areDeveloperSettingsEnabled;
    private boolean isGPSRouteEnabled;
    private boolean isGPSDataCollectionEnabled;
    private boolean isRSSIMeasurementEnabled;

    // |==============================|
    // |         Training             |
    // |==============================|
    private float pulseControlMinSpeed;
    private float pulseControlMaxSpeed;
    /**
     * Starts as VELOCITY in createWithDefaults. The alternative constant is PACE.
     */
    private SpeedDisplayMode speedDisplayMode;
    private HeartRateControlResponseTime heartRateControlResponseTime;
    private RemoteControlResponseTime remoteControlResponseTime;
    private PlotParameters plotParameters;
    /**
     * Starts at 0 in createWithDefaults. Like the other floats here, its setter treats 0.0f and
     * -0.0f as equal, so switching between them marks no change.
     */
    private float avgPaceInMinPerKm;

    // |==============================|
    // |          General             |
    // |==============================|
    private Language language;
    private Units units;
    private DateFormat dateFormat;
    private TimeFormat timeFormat;
    private NightMode nightMode;
    private GoogleMapsAppearance googleMapsAppearance;
    // BioSensor
    private BioSensorService.ConnectionType bioSensorConnectionType;
    /**
     * Starts false. Its setter compares through Objects.equals rather than !=.
     */
    private boolean autoConnectBioSensor;

    // |==============================|
    // |          Constraints         |
    // |==============================|
    private Optional<Float> speedConstraintInKmh;
    /**
     * Both constraints start as an empty Optional instead of null. Whether a change is seen
     * depends on the equals method of that Optional class.
     */
    private Optional<Float> pulseConstraintInBpm;

    // |==============================|
    // |     Hidden / Settings        |
    // |==============================|
    private float speedDefaultSetPointInKmh;
    /**
     * Each set point below is paired with a delta in the same unit, for example a pace of 6.0
     * min/km paired with a delta of 0.1 min/km.
     */
    private float speedDeltaInKmh;
    private float paceDefaultSetPointInMinPerKm;
    private float paceDeltaInMinPerKm;
    private float pulseDefaultSetpointInBpm;
    private float pulseDeltaInBpm;
    private float headingDefaultSetpointInDeg;
    private float headingDeltaInDeg;

    /**
     * Holds at most one string per connection type. Putting a second entry for the same type
     * replaces the first.
     */
    private Map<BioSensorService.ConnectionType, String> configuredBioSensors;

    // |==============================|
    // |     Internal Management      |
    // |==============================|
    private Date lastModified;
    /**
     * Written only by createWithDefaults and setLastSaved. No setter in this class touches it.
     */
    private Date lastSaved;

    // |------------------------------|
    // |        Getters/Setter        |
    // |------------------------------|

    public static UserPreferences createWithDefaults() {
        // The implicit constructor leaves every reference field null and every float at 0. Getters
        // on an instance built directly return null for the enums, the map and both dates until
        // each field is assigned, as this factory does.
        final UserPreferences pref = new UserPreferences();
        pref.isDebugOutputEnabled = false;
        pref.areDeveloperSettingsEnabled = false;
        pref.isGPSRouteEnabled = false;
        pref.isGPSDataCollectionEnabled = false;
        pref.isRSSIMeasurementEnabled = false;

        pref.pulseControlMinSpeed = 0;
        pref.pulseControlMaxSpeed = 0;
        pref.speedDisplayMode = SpeedDisplayMode.VELOCITY;
        pref.heartRateControlResponseTime = HeartRateControlResponseTime.FAST;
        pref.remoteControlResponseTime = RemoteControlResponseTime.FAST;
        // Each instance gets its own PlotParameters object from that class's factory, so two
        // default preferences do not share one.
        pref.plotParameters = PlotParameters.createWithDefaults();
        pref.avgPaceInMinPerKm = 0;

        pref.language = Language.ENGLISH;
        pref.units = Units.METRIC;
        pref.dateFormat = DateFormat.DDMMYYYY;
        pref.timeFormat = TimeFormat.H24;
        pref.nightMode = NightMode.AUTO;
        pref.googleMapsAppearance = GoogleMapsAppearance.AUTO;
        // BT_SMART is the default connection type, and auto-connect stays off.
        pref.bioSensorConnectionType = BioSensorService.ConnectionType.BT_SMART;
        pref.autoConnectBioSensor = false;

        pref.speedConstraintInKmh = Optional.empty();
        pref.pulseConstraintInBpm = Optional.empty();

        // These defaults are the only place in this class where the set points and deltas get
        // non-zero values. A directly constructed object leaves them all at 0.
        pref.speedDefaultSetPointInKmh = 1.0f;
        pref.speedDeltaInKmh = 0.1f;
        pref.paceDefaultSetPointInMinPerKm = 6.0f;
        pref.paceDeltaInMinPerKm = 0.1f;
        pref.pulseDefaultSetpointInBpm = 125.0f;
        pref.pulseDeltaInBpm = 1.0f;
        pref.headingDefaultSetpointInDeg = 0.0f;
        pref.headingDeltaInDeg = 0.1f;

        // A fresh HashMap per instance keeps sensor entries from leaking between objects made by
        // this factory.
        pref.configuredBioSensors = new HashMap<>();

        // Both stamps start at the epoch, so a fresh object has lastModified equal to lastSaved.
        // The first real setter change moves lastModified to the current time, which is later than
        // lastSaved.
        pref.lastModified = new Date(0);
        pref.lastSaved = new Date(0);
        return pref;
    }

    /**
     * The time stamp is set first and then the flag is raised. setChanged only sets the Observable
     * flag, and hasChanged stays true until notifyObservers or clearChanged runs. Calling
     * notifyObservers while the flag is down notifies nobody, so skipping this call silently drops
     * the update.
     */
    private void memberChanged() {
        lastModified = new Date();
        setChanged();
    }

    public boolean isDebugOutputEnabled() {
        return isDebugOutputEnabled;
    }

    public void setDebugOutputEnabled(boolean debugOutputEnabled) {
        // The comparison must be taken before the assignment. Comparing afterwards would always
        // find the values equal, and memberChanged would never run. Setting false when the field
        // is already false therefore leaves lastModified and the flag untouched.
        final boolean changed = this.isDebugOutputEnabled != debugOutputEnabled;
        this.isDebugOutputEnabled = debugOutputEnabled;
        if (changed) {
            memberChanged();
        }
    }

    public boolean isAreDeveloperSettingsEnabled() {
        return areDeveloperSettingsEnabled;
    }

    public void setAreDeveloperSettingsEnabled(boolean areDeveloperSettingsEnabled) {
        final boolean changed = this.areDeveloperSettingsEnabled != areDeveloperSettingsEnabled;
        this.areDeveloperSettingsEnabled = areDeveloperSettingsEnabled;
        if (changed) {
            memberChanged();
        }
    }

    public boolean isGPSRouteEnabled() {
        return isGPSRouteEnabled;
    }

    public void setGPSRouteEnabled(boolean GPSRouteEnabled) {
        final boolean changed = this.isGPSRouteEnabled != GPSRouteEnabled;
        this.isGPSRouteEnabled = GPSRouteEnabled;
        if (changed) {
            memberChanged();
        }
    }

    public boolean isGPSDataCollectionEnabled() {
        return isGPSDataCollectionEnabled;
    }

    public void setGPSDataCollectionEnabled(boolean GPSDataCollectionEnabled) {
        final boolean changed = this.isGPSDataCollectionEnabled != GPSDataCollectionEnabled;
        this.isGPSDataCollectionEnabled = GPSDataCollectionEnabled;
        if (changed) {
            memberChanged();
        }
    }

    public boolean isRSSIMeasurementEnabled() {
        return isRSSIMeasurementEnabled;
    }

    public void setRSSIMeasurementEnabled(boolean RSSIMeasurementEnabled) {
        final boolean changed = this.isRSSIMeasurementEnabled != RSSIMeasurementEnabled;
        this.isRSSIMeasurementEnabled = RSSIMeasurementEnabled;
        if (changed) {
            memberChanged();
        }
    }

    public float getPulseControlMinSpeed() {
        return pulseControlMinSpeed;
    }

    public void setPulseControlMinSpeed(float pulseControlMinSpeed) {
        // Float != is IEEE comparison. Passing NaN always counts as a change, because NaN != NaN
        // is true. Going from 0.0f to -0.0f counts as no change, because they compare equal.
        final boolean changed = this.pulseControlMinSpeed != pulseControlMinSpeed;
        this.pulseControlMinSpeed = pulseControlMinSpeed;
        if (changed) {
            memberChanged();
        }
    }

    public float getPulseControlMaxSpeed() {
        return pulseControlMaxSpeed;
    }

    public void setPulseControlMaxSpeed(float pulseControlMaxSpeed) {
        final boolean changed = this.pulseControlMaxSpeed != pulseControlMaxSpeed;
        this.pulseControlMaxSpeed = pulseControlMaxSpeed;
        if (changed) {
            memberChanged();
        }
    }

    public SpeedDisplayMode getSpeedDisplayMode() {
        return speedDisplayMode;
    }

    public void setSpeedDisplayMode(SpeedDisplayMode speedDisplayMode) {
        // Objects.equals is null-tolerant. Setting null over null marks nothing, and null over
        // VELOCITY marks a change. Enum constants are single instances, so the test is effectively
        // identity.
        final boolean changed = !Objects.equals(this.speedDisplayMode, speedDisplayMode);
        this.speedDisplayMode = speedDisplayMode;
        if (changed) {
            memberChanged();
        }
    }

    public HeartRateControlResponseTime getHeartRateControlResponseTime() {
        return heartRateControlResponseTime;
    }

    public void setHeartRateControlResponseTime(HeartRateControlResponseTime heartRateControlResponseTime) {
        final boolean changed = !Objects.equals(this.heartRateControlResponseTime, heartRateControlResponseTime);
        this.heartRateControlResponseTime = heartRateControlResponseTime;
        if (changed) {
            memberChanged();
        }
    }

    public RemoteControlResponseTime getRemoteControlResponseTime() {
        return remoteControlResponseTime;
    }

    public void setRemoteControlResponseTime(RemoteControlResponseTime remoteControlResponseTime) {
        final boolean changed = !Objects.equals(this.remoteControlResponseTime, remoteControlResponseTime);
        this.remoteControlResponseTime = remoteControlResponseTime;
        if (changed) {
            memberChanged();
        }
    }

    public PlotParameters getPlotParameters() {
        return plotParameters;
    }

    public void setPlotParameters(PlotParameters plotParameters) {
        // Passing the same instance again counts as no change. A different instance with equal
        // content counts as unchanged only if PlotParameters.equals says so. Edits made through
        // the object returned by the getter bypass memberChanged entirely.
        final boolean changed = !Objects.equals(this.plotParameters, plotParameters);
        this.plotParameters = plotParameters;
        if (changed) {
            memberChanged();
        }
    }

    public float getAvgPaceInMinPerKm() {
        return avgPaceInMinPerKm;
    }

    public void setAvgPaceInMinPerKm(float avgPaceInMinPerKm) {
        final boolean changed = this.avgPaceInMinPerKm != avgPaceInMinPerKm;
        this.avgPaceInMinPerKm = avgPaceInMinPerKm;
        if (changed) {
            memberChanged();
        }
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        final boolean changed = !Objects.equals(this.language, language);
        this.language = language;
        if (changed) {
            memberChanged();
        }
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        final boolean changed = !Objects.equals(this.units, units);
        this.units = units;
        if (changed) {
            memberChanged();
        }
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormat dateFormat) {
        final boolean changed = !Objects.equals(this.dateFormat, dateFormat);
        this.dateFormat = dateFormat;
        if (changed) {
            memberChanged();
        }
    }

    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(TimeFormat timeFormat) {
        final boolean changed = !Objects.equals(this.timeFormat, timeFormat);
        this.timeFormat = timeFormat;
        if (changed) {
            memberChanged();
        }
    }

    public NightMode getNightMode() {
        return nightMode;
    }

    public void setNightMode(NightMode nightMode) {
        final boolean changed = !Objects.equals(this.nightMode, nightMode);
        this.nightMode = nightMode;
        if (changed) {
            memberChanged();
        }
    }

    public GoogleMapsAppearance getGoogleMapsAppearance() {
        return googleMapsAppearance;
    }

    public void setGoogleMapsAppearance(GoogleMapsAppearance googleMapsAppearance) {
        final boolean changed = !Objects.equals(this.googleMapsAppearance, googleMapsAppearance);
        this.googleMapsAppearance = googleMapsAppearance;
        if (changed) {
            memberChanged();
        }
    }

    public BioSensorService.ConnectionType getBioSensorConnectionType() {
        return bioSensorConnectionType;
    }

    public void setBioSensorConnectionType(BioSensorService.ConnectionType bioSensorConnectionType) {
        final boolean changed = !Objects.equals(this.bioSensorConnectionType, bioSensorConnectionType);
        this.bioSensorConnectionType = bioSensorConnectionType;
        if (changed) {
            memberChanged();
        }
    }

    public boolean isAutoConnectBioSensor() {
        return autoConnectBioSensor;
    }

    public void setAutoConnectBioSensor(boolean autoConnectBioSensor) {
        // Both booleans are autoboxed for Objects.equals. The outcome is the same as a plain !=
        // test.
        final boolean changed = !Objects.equals(this.autoConnectBioSensor, autoConnectBioSensor);
        this.autoConnectBioSensor = autoConnectBioSensor;
        if (changed) {
            memberChanged();
        }
    }

    public Optional<Float> getSpeedConstraintInKmh() {
        return speedConstraintInKmh;
    }

    public void setSpeedConstraintInKmh(Optional<Float> speedConstraintInKmh) {
        // The Optional object passed in is stored as given, null included. Replacing an empty
        // Optional with another empty one counts as a change only if that class's equals reports
        // them unequal.
        final boolean changed = !Objects.equals(this.speedConstraintInKmh, speedConstraintInKmh);
        this.speedConstraintInKmh = speedConstraintInKmh;
        if (changed) {
            memberChanged();
        }
    }

    public Optional<Float> getPulseConstraintInBpm() {
        return pulseConstraintInBpm;
    }

    public void setPulseConstraintInBpm(Optional<Float> pulseConstraintInBpm) {
        final boolean changed = !Objects.equals(this.pulseConstraintInBpm, pulseConstraintInBpm);
        this.pulseConstraintInBpm = pulseConstraintInBpm;
        if (changed) {
            memberChanged();
        }
    }

    public float getSpeedDefaultSetPointInKmh() {
        return speedDefaultSetPointInKmh;
    }

    public void setSpeedDefaultSetPointInKmh(float speedDefaultSetPointInKmh) {
        final boolean changed = this.speedDefaultSetPointInKmh != speedDefaultSetPointInKmh;
        this.speedDefaultSetPointInKmh = speedDefaultSetPointInKmh;
        if (changed) {
            memberChanged();
        }
    }

    public float getSpeedDeltaInKmh() {
        return speedDeltaInKmh;
    }

    public void setSpeedDeltaInKmh(float speedDeltaInKmh) {
        final boolean changed = this.speedDeltaInKmh != speedDeltaInKmh;
        this.speedDeltaInKmh = speedDeltaInKmh;
        if (changed) {
            memberChanged();
        }
    }

    public float getPaceDefaultSetPointInMinPerKm() {
        return paceDefaultSetPointInMinPerKm;
    }

    public void setPaceDefaultSetPointInMinPerKm(float paceDefaultSetPointInMinPerKm) {
        final boolean changed = this.paceDefaultSetPointInMinPerKm != paceDefaultSetPointInMinPerKm;
        this.paceDefaultSetPointInMinPerKm = paceDefaultSetPointInMinPerKm;
        if (changed) {
            memberChanged();
        }
    }

    public float getPaceDeltaInMinPerKm() {
        return paceDeltaInMinPerKm;
    }

    public void setPaceDeltaInMinPerKm(float paceDeltaInMinPerKm) {
        final boolean changed = this.paceDeltaInMinPerKm != paceDeltaInMinPerKm;
        this.paceDeltaInMinPerKm = paceDeltaInMinPerKm;
        if (changed) {
            memberChanged();
        }
    }

    public float getPulseDefaultSetpointInBpm() {
        return pulseDefaultSetpointInBpm;
    }

    public void setPulseDefaultSetpointInBpm(float pulseDefaultSetpointInBpm) {
        final boolean changed = this.pulseDefaultSetpointInBpm != pulseDefaultSetpointInBpm;
        this.pulseDefaultSetpointInBpm = pulseDefaultSetpointInBpm;
        if (changed) {
            memberChanged();
        }
    }

    public float getPulseDeltaInBpm() {
        return pulseDeltaInBpm;
    }

    public void setPulseDeltaInBpm(float pulseDeltaInBpm) {
        final boolean changed = this.pulseDeltaInBpm != pulseDeltaInBpm;
        this.pulseDeltaInBpm = pulseDeltaInBpm;
        if (changed) {
            memberChanged();
        }
    }

    public float getHeadingDefaultSetpointInDeg() {
        return headingDefaultSetpointInDeg;
    }

    public void setHeadingDefaultSetpointInDeg(float headingDefaultSetpointInDeg) {
        final boolean changed = this.headingDefaultSetpointInDeg != headingDefaultSetpointInDeg;
        this.headingDefaultSetpointInDeg = headingDefaultSetpointInDeg;
        if (changed) {
            memberChanged();
        }
    }

    public float getHeadingDeltaInDeg() {
        return headingDeltaInDeg;
    }

    public void setHeadingDeltaInDeg(float headingDeltaInDeg) {
        final boolean changed = this.headingDeltaInDeg != headingDeltaInDeg;
        this.headingDeltaInDeg = headingDeltaInDeg;
        if (changed) {
            memberChanged();
        }
    }

    /**
     * Returns the stored map itself. Entries added or removed through it change this object's
     * state without updating lastModified or raising the changed flag.
     */
    public Map<BioSensorService.ConnectionType, String> getConfiguredBioSensors() {
        return configuredBioSensors;
    }

    /**
     * Replaces the whole map with no equality test, time stamp or flag, unlike the other setters.
     */
    public void setConfiguredBioSensors(Map<BioSensorService.ConnectionType, String> configuredBioSensors) {
        this.configuredBioSensors = configuredBioSensors;
    }

    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Overwrites the stamp without raising the flag. The next real setter change replaces it again
     * with the current time.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastSaved() {
        return lastSaved;
    }

    /**
     * Stores the given date as is. Nothing in this class compares it with lastModified.
     */
    public void setLastSaved(Date lastSaved) {
        this.lastSaved = lastSaved;
    }

    /**
     * H24 is the default chosen in createWithDefaults.
     */
    public enum TimeFormat {
        H12,
        H24;

        /**
         * Maps each constant to a fixed pattern string: H12 gives "hh:mm aaa", with a two-digit
         * hour and a trailing marker field. H24 gives "HH:mm".
         */
        public String toStringPattern() {
            switch (this) {
                case H12:
                    return "hh:mm aaa";
                case H24:
                    return "HH:mm";
            }
            // Reached only if a constant without a case is added. Java needs a return after a
            // switch statement that has no default. Such a constant would yield its own name, for
            // example "H36", instead of a pattern.
            return this.name();
        }
    }

    /**
     * Only FAST is used as a default here. MODERATE and SLOW get no special handling in this
     * class.
     */
    public enum HeartRateControlResponseTime {FAST, MODERATE, SLOW}

    /**
     * Defaults to FAST in createWithDefaults, the same as the heart-rate response time.
     */
    public enum RemoteControlResponseTime {FAST, MODERATE, SLOW}

    /**
     * ENGLISH is the default language. No text or locale is attached to either constant here.
     */
    public enum Language {ENGLISH, GERMAN}

    /**
     * METRIC is the default. The fields keep their own unit suffixes, such as InKmh or InBpm,
     * whichever system is selected.
     */
    public enum Units {METRIC, IMPERIAL}

    public enum DateFormat {
        DDMMYYYY,
        MMDDYYYY;

        /**
         * DDMMYYYY gives "dd.MM.yyyy", with dots between day, month and four-digit year. MMDDYYYY
         * gives "MM/dd/yyyy" with slashes and the month first.
         */
        public String toStringPattern() {
            switch (this) {
                case DDMMYYYY:
                    return "dd.MM.yyyy";
                case MMDDYYYY:
                    return "MM/dd/yyyy";
            }
            // As in TimeFormat, this fallback returns the constant's name and runs only for a
            // constant without a matching case.
            return this.name();
        }
    }

    /**
     * AUTO is the default in createWithDefaults. YES and NO carry no behaviour in this class.
     */
    public enum NightMode {YES, NO, AUTO}

    /**
     * AUTO is the default. DEFAULT, LIGHT and DARK are stored only through
     * setGoogleMapsAppearance.
     */
    public enum GoogleMapsAppearance {DEFAULT, AUTO, LIGHT, DARK}

    public enum SpeedDisplayMode {VELOCITY, PACE}
}
