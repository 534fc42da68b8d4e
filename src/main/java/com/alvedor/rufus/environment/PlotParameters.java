/*
 * Stores axis ranges for heart-rate, time, distance and speed plots plus a speed smoothing factor,
 * and derives tick spacing, plotting rate and an end time shift from those ranges. The constructor
 * leaves every field at zero, while createWithDefaults fills in a usable set. The derived getters
 * read the current fields on every call, so a setter change shows up in the next tick or rate
 * query. equals and hashCode cover the same nine fields, so two instances compare by value.
 */
package com.alvedor.rufus.environment;

import java.util.Objects;

public class PlotParameters {
    private int speedSmoothingFactor;
    private double heartRatePlotMinInBpm;
    private double heartRatePlotMaxInBpm;
    private double timePlotMinInMinutes;
    private double timePlotMaxInMinutes;
    private double distancePlotMinInKm;
    private double distancePlotMaxInKm;
    private double speedPlotMinInKmh;
    private double speedPlotMaxInKmh;

    /**
     * Only the maximum is read, and each bound is inclusive: a maximum of 60 gives 5-minute ticks,
     * 61 gives 10, 180 gives 10 and 181 gives 15.
     */
    public double getTimeStepPerTickInMinutes() {
        double timeStepPerTickInMinutes;
        if (timePlotMaxInMinutes <= 1) {
            timeStepPerTickInMinutes = 0.1;
        } else if (timePlotMaxInMinutes <= 10) {
            timeStepPerTickInMinutes = 1;
        } else if (timePlotMaxInMinutes <= 60) {
            timeStepPerTickInMinutes = 5;
        } else if (timePlotMaxInMinutes <= 180) {
            timeStepPerTickInMinutes = 10;
        } else {
            timeStepPerTickInMinutes = 15;
        }
        return timeStepPerTickInMinutes;
    }

    /**
     * Uses the span rather than the bounds; the defaults 180 - 110 = 70 give 10 bpm ticks, and a
     * span of exactly 100 already gives 20.
     */
    public double getHeartRateStepPerTickInBpm() {
        double heartRateStepPerTickInBpm;
        if (heartRatePlotMaxInBpm - heartRatePlotMinInBpm < 100) {
            heartRateStepPerTickInBpm = 10;
        } else {
            heartRateStepPerTickInBpm = 20;
        }
        return heartRateStepPerTickInBpm;
    }

    /**
     * The default span 12 - 6 = 6 gives 1 km/h steps; a span of exactly 10 switches to 2.
     */
    public double getSpeedStepValueInKmh() {
        double speedStepValueInKmh;
        if (speedPlotMaxInKmh - speedPlotMinInKmh < 10) {
            speedStepValueInKmh = 1;
        } else {
            speedStepValueInKmh = 2;
        }
        return speedStepValueInKmh;
    }

    public int getEndOfPlotTimeShift() {
        // Takes a quarter of the maximum, multiplies by 60 and caps the result at 60: the default
        // maximum of 60 gives 900, capped to 60, while a maximum of 2 gives 30. The int cast
        // truncates, so a maximum of 0.1 gives 1.5 and then 1.
        return (int) Math.min(timePlotMaxInMinutes * 0.25 * 60.0, 60);
    }

    public float getMaxPlottingFrequencyInHz() {
        // Maximum 1Hz up to 60 minutes
        float maxPlottingFrequency = 1.0f;
        // Checks the larger threshold first so that 200 gives 0.2 Hz, 120 gives 0.5 Hz, and
        // exactly 60 stays at 1 Hz.
        if (timePlotMaxInMinutes > 180) {
            maxPlottingFrequency = 0.2f;
        } else if (timePlotMaxInMinutes > 60) {
            maxPlottingFrequency = 0.5f;
        }
        return maxPlottingFrequency;
    }

    public double getHeartRatePlotMinInBpm() {
        return heartRatePlotMinInBpm;
    }

    public void setHeartRatePlotMinInBpm(double heartRatePlotMinInBpm) {
        this.heartRatePlotMinInBpm = heartRatePlotMinInBpm;
    }

    public double getHeartRatePlotMaxInBpm() {
        return heartRatePlotMaxInBpm;
    }

    public void setHeartRatePlotMaxInBpm(double heartRatePlotMaxInBpm) {
        this.heartRatePlotMaxInBpm = heartRatePlotMaxInBpm;
    }

    public double getTimePlotMinInMinutes() {
        return timePlotMinInMinutes;
    }

    public void setTimePlotMinInMinutes(double timePlotMinInMinutes) {
        this.timePlotMinInMinutes = timePlotMinInMinutes;
    }

    public double getTimePlotMaxInMinutes() {
        return timePlotMaxInMinutes;
    }

    public void setTimePlotMaxInMinutes(double timePlotMaxInMinutes) {
        this.timePlotMaxInMinutes = timePlotMaxInMinutes;
    }

    public double getDistancePlotMinInKm() {
        return distancePlotMinInKm;
    }

    public void setDistancePlotMinInKm(double distancePlotMinInKm) {
        this.distancePlotMinInKm = distancePlotMinInKm;
    }

    public double getDistancePlotMaxInKm() {
        return distancePlotMaxInKm;
    }

    public void setDistancePlotMaxInKm(double distancePlotMaxInKm) {
        this.distancePlotMaxInKm = distancePlotMaxInKm;
    }

    public double getSpeedPlotMinInKmh() {
        return speedPlotMinInKmh;
    }

    public void setSpeedPlotMinInKmh(double speedPlotMinInKmh) {
        this.speedPlotMinInKmh = speedPlotMinInKmh;
    }

    public double getSpeedPlotMaxInKmh() {
        return speedPlotMaxInKmh;
    }

    public void setSpeedPlotMaxInKmh(double speedPlotMaxInKmh) {
        this.speedPlotMaxInKmh = speedPlotMaxInKmh;
    }

    /**
     * Assigns the fields directly. With these values the derived getters yield 5-minute ticks, 10
     * bpm ticks, 1 km/h speed steps, a time shift of 60 and 1 Hz plotting.
     */
    public static PlotParameters createWithDefaults() {
        PlotParameters parameters = new PlotParameters();
        parameters.speedSmoothingFactor = 10;
        parameters.heartRatePlotMinInBpm = 110.0;
        parameters.heartRatePlotMaxInBpm = 180.0;
        parameters.timePlotMinInMinutes = 0.0;
        parameters.timePlotMaxInMinutes = 60.0;
        parameters.distancePlotMinInKm = 0.0;
        parameters.distancePlotMaxInKm = 10.0;
        parameters.speedPlotMinInKmh = 6.0;
        parameters.speedPlotMaxInKmh = 12.0;
        return parameters;
    }

    public int getSpeedSmoothingFactor() {
        return speedSmoothingFactor;
    }

    public void setSpeedSmoothingFactor(int speedSmoothingFactor) {
        this.speedSmoothingFactor = speedSmoothingFactor;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        PlotParameters that = (PlotParameters) object;
        // Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, unlike ==, which
        // keeps equals consistent with the boxed doubles hashed in hashCode.
        return getSpeedSmoothingFactor() == that.getSpeedSmoothingFactor()
                && Double.compare(that.getHeartRatePlotMinInBpm(), getHeartRatePlotMinInBpm()) == 0
                && Double.compare(that.getHeartRatePlotMaxInBpm(), getHeartRatePlotMaxInBpm()) == 0
                && Double.compare(that.getTimePlotMinInMinutes(), getTimePlotMinInMinutes()) == 0
                && Double.compare(that.getTimePlotMaxInMinutes(), getTimePlotMaxInMinutes()) == 0
                && Double.compare(that.getDistancePlotMinInKm(), getDistancePlotMinInKm()) == 0
                && Double.compare(that.getDistancePlotMaxInKm(), getDistancePlotMaxInKm()) == 0
                && Double.compare(that.getSpeedPlotMinInKmh(), getSpeedPlotMinInKmh()) == 0
                && Double.compare(that.getSpeedPlotMaxInKmh(), getSpeedPlotMaxInKmh()) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances give equal hashes.
        return Objects.hash(getSpeedSmoothingFactor(), getHeartRatePlotMinInBpm(), getHeartRatePlotMaxInBpm(),
                getTimePlotMinInMinutes(), getTimePlotMaxInMinutes(), getDistancePlotMinInKm(),
                getDistancePlotMaxInKm(), getSpeedPlotMinInKmh(), getSpeedPlotMaxInKmh());
    }
}
