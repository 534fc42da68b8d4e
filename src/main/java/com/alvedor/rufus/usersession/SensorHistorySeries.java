package com.alvedor.rufus.usersession;

import com.androidplot.xy.XYSeries;
import com.alvedor.rufus.common.Log;

import java.util.ArrayList;

/**
 * Sensor history for the XYPlot of the Android Plot library. Stores readings with their time
 * stamps and, once a reading reaches the maximum time stamp, drops the readings older than the
 * shifted time and advances the maximum time stamp by the shift time.
 */
public class SensorHistorySeries implements XYSeries {
    private static final String TAG = SensorHistorySeries.class.getSimpleName();

    private ArrayList<Float> sensorReadings;
    private ArrayList<Integer> timeStamps;
    private String mTitle;
    // Maximum time in seconds for the readings
    private int maxTimeStamp;
    private int maxSamples;
    private int shiftTime;
    private int totalShiftedTime = 0;


    /**
     * Creates a new SensorHistorySeries and sets the shiftTime in seconds.
     * @param shiftTime
     */
    public SensorHistorySeries(int shiftTime, int timeScale, String title) {
        Log.d(TAG, "History created for " + title);
        sensorReadings = new ArrayList<>();
        timeStamps = new ArrayList<>();
        mTitle = title;
        maxTimeStamp = timeScale;
        this.shiftTime = shiftTime;
    }

    public void addReading(float reading, int s){
        Log.d(TAG, "Adding sensor reading " + reading + " to " + mTitle);
        // When the last two readings equal the new one, the last time stamp is moved to s instead
        // of adding a point. A flat stretch therefore keeps only its first and last points. The
        // float == compares exact values.
        if (sensorReadings.size() > 1 && sensorReadings.get(sensorReadings.size() - 2) == reading
                && sensorReadings.get(sensorReadings.size() - 1) == reading) {

            timeStamps.set(timeStamps.size() - 1, s);
        } else {
            sensorReadings.add(reading);
            timeStamps.add(s);
        }
        // Scroll back in time
        if (s >= maxTimeStamp) {
            shiftReadings();
        }
    }

    private void resample() {

    }

    private void shiftReadings() {
        // Finds the first reading at or after the new window start, totalShiftedTime + shiftTime.
        // The search relies on time stamps being ascending.
        int timeShiftIndex = timeStamps.indexOf(totalShiftedTime + shiftTime);
        if (timeShiftIndex == -1) {
            // Dichotomic search index greater or equal than shiftTime
            int iMin = 0;
            int iMax = timeStamps.size();
            while (iMax > iMin) {
                timeShiftIndex = iMin + (iMax - iMin) / 2;
                if (timeStamps.get(timeShiftIndex) < totalShiftedTime + shiftTime) {
                    iMin = timeShiftIndex + 1;
                } else {
                    iMax = timeShiftIndex;
                }
            }
            timeShiftIndex = iMin;
        }
        // Clears indices 0 to timeShiftIndex - 2, keeping the reading just before the cut.
        // Example: timeShiftIndex 5 removes 4 entries. An index of 1 or less clears nothing.
        if (timeShiftIndex > 1) {
            Log.d(TAG, "Clearing readings from index 0 to " + timeShiftIndex + " in " + mTitle + " history");
            timeStamps.subList(0, timeShiftIndex-1).clear();
            sensorReadings.subList(0, timeShiftIndex-1).clear();
        }
        // The window advances by shiftTime even when nothing was cleared.
        maxTimeStamp += this.shiftTime;
        totalShiftedTime += this.shiftTime;

    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int size() {
        return sensorReadings.size();
    }

    @Override
    public Number getX(int index) {
        //TODO: return an adapted value, currently converting to minutes (dividing by 60)
        if(index < sensorReadings.size()) {
            // Seconds are converted to minutes as a float, so 90 s plots at 1.5.
            return (float)timeStamps.get(index)/60;
        }
        else{
            return -1;
        }
    }

    @Override
    public Number getY(int index) {
        if(index < sensorReadings.size()) {
            return sensorReadings.get(index);
        }
        else{
            return -1;
        }
    }

    public int getShiftTime() {
        return shiftTime;
    }

    public int getMaxTimeStamp() {
        return maxTimeStamp;
    }

    public int getMaxTimeStampInMin() {
        // Rounded to whole minutes: 630 s gives 11, since 10.5 rounds up.
        return Math.round(maxTimeStamp/60f);
    }

    public int getTotalShiftedTimeInMin() {
        return Math.round(totalShiftedTime/60f);
    }

    public int getLastTimeStamp() {
        if (timeStamps.size() != 0)
            return timeStamps.get(timeStamps.size() - 1);
        else
            return -1;
    }
}
