package com.alvedor.rufus.usersession;

import com.androidplot.xy.XYSeries;
import com.alvedor.rufus.common.Log;

import java.util.ArrayList;

/**
 * Sensor history for the XYPlot of the Android Plot library.
 */
public class SensorHRHistogramHistorySeries implements XYSeries {

    private static final String TAG = SensorHRHistogramHistorySeries.class.getSimpleName();

    private ArrayList<Integer> hrReadings;
    private ArrayList<Integer> histXvalues;
    private ArrayList<Integer> histYvalues;
    private ArrayList<Integer> timeStamps;
    private String mTitle;
    private int minX;
    private int maxX;
    private int max = 0;

    /**
     * Creates a new SensorHRHistogramHistorySeries taking as input the minimum and maximum range
     * which should match those of the XYPlot
     * @param minX
     * @param maxX
     */
    public SensorHRHistogramHistorySeries(String title, int minX, int maxX) {
        Log.d(TAG, "Creating history for " + title);
        this.minX = minX;
        this.maxX = maxX;
        hrReadings = new ArrayList<>();
        histXvalues = new ArrayList<>();
        histYvalues = new ArrayList<>();
        timeStamps = new ArrayList<>();
        mTitle = title;
        // One bucket per integer from minX to maxX inclusive, each starting at 0. Example: minX 60
        // and maxX 200 give 141 buckets.
        for (int i = minX; i <= maxX; i++) {
            histXvalues.add(i);
            histYvalues.add(0);
        }
    }

    /**
     * Adds a new reading to the histogram if it lies within the histogram range.
     * @param reading new reading
     * @param s new reading timeStampInSeconds
     */
    public void addReading(int reading, int s){
        Log.d(TAG, "Adding sensor reading " + reading + " to " + mTitle);
        int i = 0;
        // Linear scan for the bucket equal to the reading. Readings outside minX..maxX are dropped
        // and get no time stamp.
        while (i< histXvalues.size()) {
            if (histXvalues.get(i) == reading) {
                int val = histYvalues.get(i);
                // max is taken from the count after this increment, so after the first reading in
                // an empty series it is 1.
                if (val + 1 > max)
                    max = val + 1;
                histYvalues.set(i,val+1);
                timeStamps.add(s);
                break;
            }
            i++;
        }
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int size() {
        return histYvalues.size();
    }

    @Override
    public Integer getX(int index) {
        // Indices at or past size return -1 instead of throwing.
        if(index < histYvalues.size()) {
            return histXvalues.get(index);
        }
        else{
            return -1;
        }
    }

    @Override
    public Integer getY(int index) {
        if(index < histYvalues.size()) {
            return histYvalues.get(index);
        }
        else{
            return -1;
        }
    }

    /**
     * -1 when no reading has been counted yet.
     */
    public int getLastTimeStamp() {
        if (timeStamps.size() != 0)
            return timeStamps.get(timeStamps.size() - 1);
        else
            return -1;
    }

    public int getMaxValue() {
        return max;
    }

}
