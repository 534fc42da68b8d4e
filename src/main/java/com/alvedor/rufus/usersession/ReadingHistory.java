package com.alvedor.rufus.usersession;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.download.FileLogger;
import app.download.SamplePoint;

/**
 * Sliding-window plot series over time or distance. When a reading reaches limit, both limit and
 * cutoff advance by step, and readings below the new cutoff are dropped.
 */
public class ReadingHistory implements XYSeries {

    private static final String TAG = "a";

    public enum ReadingAxis {TIME, DISTANCE}

    private String title;
    private List<SamplePoint> readings;
    private long step;
    private long limit;
    private ReadingAxis baseAxis;
    /**
     * Starting at 0 makes the first window span 0 to windowSize.
     */
    private long cutoff = 0;

    public ReadingHistory(String title, long windowStep, long windowSize, ReadingAxis baseAxis) {
        readings = new ArrayList<>();
        FileLogger.debug(TAG, "History created for " + title);
        this.title = title;
        this.step = windowStep;
        this.limit =  windowSize;
        this.baseAxis = baseAxis;
    }

    private boolean isOlderThanTime(SamplePoint rd) {
        return rd.getTimestamp() < cutoff;
    }

    private boolean isOlderThanDistance(SamplePoint rd) {
        return rd.getFirst() < cutoff;
    }

    /**
     * Example: with step 10, limit 60 and cutoff 0, a reading at 60 moves the window to cutoff 10
     * and limit 70, and drops readings below 10. The window moves one step per call, even when a
     * reading lies several steps past limit.
     */
    private void shiftWindow() {
        limit += step;
        cutoff += step;
        Predicate<SamplePoint> extinguish;
        switch (baseAxis) {
            case TIME:
                extinguish = (SamplePoint p) -> isOlderThanTime(p);
                break;
            case DISTANCE:
                extinguish = (SamplePoint p) -> isOlderThanDistance(p);
                break;
            default:
                FileLogger.error(TAG, "Failed to shift readings: unknown baseX");
                return;
        }
        if (readings.removeIf(extinguish)) {
            FileLogger.debug(TAG, "Cleared readings in " + title + " history");
        }
    }

    /**
     * A reading repeats only when the last two stored readings share its second value. With fewer
     * than two stored, nothing repeats.
     */
    private boolean isRepeatedReading(SamplePoint measurement) {
        if (readings.size() < 2) {
            return false;
        }

        for (int i = readings.size()-1; i >= readings.size()-2; i--) {
            if (readings.get(i).getSecond() != measurement.getSecond()) {
                return false;
            }
        }

        return true;
    }

    private boolean hasReachedLimit(SamplePoint measurement) {
        switch (baseAxis) {
            case TIME:
                return (measurement.getTimestamp() >= limit) ? true : false;
            case DISTANCE:
                return (measurement.getFirst() >= limit) ? true : false;
            default:
                return false;
        }
    }

    public void addReading(SamplePoint measurement) {
        // Replacing the last reading keeps a flat run to its first and newest points. Example:
        // four readings of value 5 leave two entries, so the run still draws as a line up to the
        // newest x.
        if (isRepeatedReading(measurement)) {
            // Repeated value: replace the last reading
            readings.set(readings.size()-1, measurement);
        } else {
            readings.add(measurement);
        }
        // The limit is checked against the new reading even when it replaced the previous one.
        if (hasReachedLimit(measurement)) {
            shiftWindow();
        }
    }

    /**
     * This always returns the timestamp, whatever the base axis. It returns -1 when there are no
     * readings.
     */
    public long getLastTime() {
        if (readings.isEmpty())
            return -1;
        return readings.get(readings.size()-1).getTimestamp();
    }

    public long getLimit() {
        return limit;
    }

    public long getStep() {
        return step;
    }

    public long getCutoff() {
        return cutoff;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Number getX(int index) {
        if (index >= readings.size()) {
            return -1;
        }
        SamplePoint rd = readings.get(index);
        switch (baseAxis) {
            case TIME:
                return rd.getTimestamp();
            case DISTANCE:
                return rd.getFirst();
            default:
                return -1;
        }
    }

    @Override
    public Number getY(int index) {
        if (index >= readings.size()) {
            return -1;
        }
        return readings.get(index).getSecond();
    }

    @Override
    public int size() {
        return readings.size();
    }

}
