/*
 * Counts how often each integer position in a fixed range is hit and exposes the counts as an XY
 * series, with x as the position and y as its count. The constructor builds the x list and a
 * zeroed y list in step. addReading increments a matching bucket, tracks the highest count and
 * keeps the reading, and the XYSeries getters read the two lists by index.
 */
package app.data;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;

import app.download.FileLogger;

public class HistorySeries implements XYSeries {
    private static final String TAG = "c";
    private int maxCount = 0;
    private ArrayList<Integer> yValues = new ArrayList<Integer>();
    private ArrayList<Integer> xValues = new ArrayList<Integer>();
    private ArrayList<Integer> readings = new ArrayList<Integer>();
    private String title;

    /**
     * Makes one bucket per integer from min to max inclusive, e.g. 40 to 42 gives three; a min
     * above max leaves the series empty.
     */
    public HistorySeries(String title, int min, int max) {
        FileLogger.debug(TAG, "Creating history for " + title);
        this.title = title;
        while( min <= max ) {
            xValues.add(min);
            yValues.add(0);
            min++;
        }
    }

    /**
     * A pos outside the range matches no bucket, so nothing is counted or stored and
     * getLastReading is unaffected.
     */
    public void addReading(int pos, int reading) {

        FileLogger.debug(TAG, "Adding sensor reading " + pos + " to " + title);

        for( int i=0; i < xValues.size(); i++) {
            if( xValues.get(i) == pos ) {
                int count = yValues.get(i) + 1;
                if( count > maxCount ) {
                    maxCount = count;
                }
                yValues.set(i, count);
                readings.add(reading);
                break;
            }
        }
    }

    public int getLastReading() {
        if( readings.size() == 0 ) {
            return -1;
        }
        return readings.get( readings.size()-1 );
    }

    public int getMaxCount() {
        return maxCount;
    }

    @Override
    public int size() {
        return yValues.size();
    }

    @Override
    public Integer getX(int index) {
        // Past-the-end indexes return -1 rather than throwing.
        if( index < yValues.size() ) {
            return xValues.get(index);
        } else {
            return -1;
        }
    }

    @Override
    public Integer getY(int index) {
        if( index < yValues.size() ) {
            return yValues.get(index);
        } else {
            return -1;
        }
    }

    @Override
    public String getTitle() {
        return title;
    }
}
