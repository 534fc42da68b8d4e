package com.alvedor.rufus.common;

import androidx.annotation.NonNull;

import app.download.ServerClock;

public class StampedDataItem<T> {

    private T data;
    private long maxAgeInMs;
    private long timeStampInMs;

    public StampedDataItem(@NonNull T data) {
        maxAgeInMs = -1;
        // The age is counted from construction until setData or updateTimeStamp resets it.
        timeStampInMs = ServerClock.getCurrentTime();
        this.data = data;
    }

    public long getMaxAgeInMs() {
        return maxAgeInMs;
    }

    /**
     * Sets the maximum age of the item.
     * @param maxAgeInMs Maximum age in ms for the item, -1 = unlimited. Initialized to -1.
     */
    public void setMaxAgeInMs(long maxAgeInMs) {
        this.maxAgeInMs = maxAgeInMs;
    }

    public long getTimeStampInMs() {
        return timeStampInMs;
    }

    /**
     * Updates the value. The time stamp of the item is updated, too.
     * @param data T item
     */
    public void setData(@NonNull T data) {
        this.data = data;
        this.timeStampInMs = ServerClock.getCurrentTime();
    }

    public T getData() {
        return data;
    }

    public void updateTimeStamp() {
        // Refreshes the age without replacing the data.
        timeStampInMs = ServerClock.getCurrentTime();
    }

    /**
     * Age of the item since the last update in ms
     * @return Age in ms
     */
    public long getAgeInMs() {
        return ServerClock.getCurrentTime() - timeStampInMs;
    }

    /**
     * Checks, if the current item is out dated based on the max age and the current time
     * @return boolean true if out dated, else false
     */
    public boolean isOutDated() {
        // Any negative max age, not just -1, disables expiry. An age exactly equal to the max is
        // not yet outdated.
        return maxAgeInMs >= 0 && this.getAgeInMs() > maxAgeInMs;
    }
}
