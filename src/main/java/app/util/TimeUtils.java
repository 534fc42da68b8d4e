package app.util;

/**
 * Class which contains utility methods for dealing with time.
 */

public final class TimeUtils {

    /**
     * Returns the number of seconds in the specified number of milliseconds.
     *
     * @param durationInMillis the number of milliseconds
     * @return the number of seconds
     */
    public static int toSeconds(int durationInMillis) {
        // -1 passes through unchanged; other values truncate toward zero, so 1999 gives 1.
        if (durationInMillis == -1) {
            return -1;
        }
        return durationInMillis / 1000;
    }
}
