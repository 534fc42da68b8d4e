package com.alvedor.rufus.common;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class PlotTimeFormatter extends Format {

    private String timeUnit;
    private long maxTimeStampInMs;
    private long incrementPerTickInMs;

    public PlotTimeFormatter(String timeUnitMinutes, long maxTimeStampInMs, long incrementPerTickInMs) {
        timeUnit = timeUnitMinutes;
        this.maxTimeStampInMs = maxTimeStampInMs;
        this.incrementPerTickInMs = incrementPerTickInMs;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo,
                               FieldPosition pos) {
        long timeStampInMs = ((Number)obj).longValue();
        if (timeStampInMs >= maxTimeStampInMs) {
            toAppendTo.append(timeUnit);
        } else {
            float timeStampInMin = (float)timeStampInMs / (1000f * 60f);
            int intValue = (int)timeStampInMin;
            toAppendTo.append(intValue);
        }
        return toAppendTo;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // XXX we use only for output
        return null;
    }

    public long getMaxTimeStampInMs() {
        return maxTimeStampInMs;
    }

    public void setMaxTimeStampInMs(long maxTimeStampInMs) {
        this.maxTimeStampInMs = maxTimeStampInMs;
    }

    public long getIncrementPerTickInMs() {
        return incrementPerTickInMs;
    }

    public void setIncrementPerTickInMs(long incrementPerTickInMs) {
        this.incrementPerTickInMs = incrementPerTickInMs;
    }
}
