/*
 * Keeps an adjustable clock as a millisecond offset added to the device time. All access goes
 * through class-level synchronized methods, so the offset and now() read one consistent value.
 */
package com.alvedor.rufus.common;

public class Clock {

    private static long timeOffsetInMs_ = 0;

    public synchronized static void setTimeOffsetFromTimeInMs(long timeInMs) {
        // Stores the offset that makes now() return the given time at this moment: reference
        // 10,000 and device 9,000 give offset 1,000, so later now() equals device time plus 1,000.
        timeOffsetInMs_ = timeInMs - java.lang.System.currentTimeMillis();
    }

    public synchronized static void setTimeOffsetInMs(long timeOffsetInMs) {
        timeOffsetInMs_ = timeOffsetInMs;
    }

    public synchronized static long getTimeOffsetInMs() {
        return timeOffsetInMs_;
    }

    public synchronized static long now() {
        return java.lang.System.currentTimeMillis() + timeOffsetInMs_;
    }

}
