package com.alvedor.rufus.gui.helper;

import com.alvedor.rufus.environment.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class for formatting different types of numbers
 */
public class Formatter {

    /**
     * Formats a pace in min/km to a string in the format mm:ss
     *
     * @param paceInMinPerKm pace in min/km
     * @return pace as String in the format mm:ss
     */
    public static String formatNumericPaceInMinPerKm(double paceInMinPerKm, boolean shouldRound) {

        // The fractional minute becomes whole seconds, truncated, so 5.75 min/km gives main 5 and
        // fraction 45.
        int fraction = (int) ((paceInMinPerKm - Math.floor(paceInMinPerKm)) * 60);
        int main = (int) Math.floor(paceInMinPerKm);
        
        if (shouldRound) {
            int paceIncrementDeltaInSecPerKm = 6;

            if (fraction % paceIncrementDeltaInSecPerKm != 0) {
                // Seconds round up to the next multiple of 6, so 45 becomes 48 and 55 becomes 60.
                fraction = ((fraction + paceIncrementDeltaInSecPerKm - 1) / paceIncrementDeltaInSecPerKm) * paceIncrementDeltaInSecPerKm;

                // A full minute carries into the minutes part, so 4:55 displays as 5:00.
                if (fraction >= 60) {
                    fraction = 0;
                    main++;
                }
            }
        }

        String pace = "--:--";

        // Anything up to 100 min/km is displayed
        if (paceInMinPerKm > 0 && paceInMinPerKm <= 100) {

            pace = "";
            pace += Integer.toString(main) + ":";

            // Seconds are padded to two digits, so 5 seconds shows as "05".
            if (fraction < 10) {
                pace += "0";
            }
            pace += Integer.toString(fraction);
        }

        return pace;

    }

    /**
     * Formats a date as a string according to user's date preference
     * @param dateFormat format of the date user wants to see
     * @param date date to format
     * @return date as string
     */
    public static String formatDate(UserPreferences.DateFormat dateFormat, Date date){
        // A new SimpleDateFormat is built on every call because instances of that class are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.toStringPattern());
        return sdf.format(date);
    }

    /**
     * Formats the date and time as a string according to user's date/time preference
     * @param timeFormat format of the time user wants to see
     * @param dateFormat format of the date user wants to see
     * @param date date to format
     * @return date as string
     */
    public static String formatDateAndTime(UserPreferences.TimeFormat timeFormat,
                                           UserPreferences.DateFormat dateFormat,
                                           Date date){
        // The time pattern comes first, then the date pattern, separated by one space.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat.toStringPattern()
                + " " + dateFormat.toStringPattern());
        return sdf.format(date);
    }

    /**
     * Formats the duration in seconds to a String in the format HH:MM:SS
     * @param durationInSeconds
     * @return duration as String in the format HH:MM:SS
     */
    public static String formatDurationInSeconds(double durationInSeconds) {

        // For example, 3725 s gives 01:02:05. Hours do not wrap at 24, and values above 99 print
        // with more digits.
        int hr = (int)(durationInSeconds/3600);
        int min = (int)((durationInSeconds - (3600.0*hr))/60);
        int sec = (int)(durationInSeconds - 3600.0*hr - 60.0*min);

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hr, min, sec);
    }

    /**
     * Formats the duration in hours to a String in the format HH:MM
     * @param durationInHrs
     * @return duration as String in the format HH:MM
     */
    public static String formatDurationInHrs(double durationInHrs) {

        // The hours are converted to seconds so they can be split the same way. Minutes are
        // truncated, so 1.51 h (5436 s) shows 01:30.
        final double durationInSeconds = durationInHrs * 3600;

        int hr = (int)(durationInSeconds/3600);
        int min = (int)((durationInSeconds - (3600.0*hr))/60);
        int sec = (int)(durationInSeconds - 3600.0*hr - 60.0*min);

        return String.format(Locale.getDefault(), "%02d:%02d", hr, min);
    }

    public static String formatHr(double hr){
        // The cast truncates toward zero, so 72.9 shows as "72".
        return String.format(Locale.getDefault(),"%d", (int)hr);
    }

    public static String formatExertedPower(double exPower){
        return String.format(Locale.getDefault(),"%d",(int)exPower);
    }

    public static String formatDistance(double distance){
        float distanceKm = (float)distance;
        return String.format(Locale.getDefault(), "%.2f",distanceKm);
    }

    public static String formatDuration(double duration){
        // The input is in minutes, so 75.5 becomes 4530 s, which prints as "1:15:30" with the
        // hours unpadded.
        double dSeconds = duration * 60;
        int iseconds = (int) dSeconds;
        int hrs = iseconds / 3600;
        iseconds -= (hrs * 3600);
        int mins = iseconds / 60;
        iseconds -= (mins * 60);
        return String.format(Locale.getDefault(), "%d:%02d:%02d", hrs, mins, iseconds);
    }

    public static String formatSpeed(double avgSpeed){
        return String.format(Locale.getDefault(), "%.2f", avgSpeed);
    }

    public static String formatHrPerKm(double hrPerKm){
        return String.format(Locale.getDefault(),"%d", (int)hrPerKm);
    }
}
