/*
 * Formats numbers, durations, clock times and dates as strings using the default locale, so
 * separators and digits follow the device settings. The duration helpers truncate partial units
 * rather than rounding them. The one exception is the optional six-minute rounding in
 * formatClockRounded.
 */
package app.timing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.SettingsModel;

public class TimeFormat {

    public static String formatFloat2(double value) {
        return String.format(Locale.getDefault(), "%.2f", (float) value);
    }

    public static String formatDouble2(double value) {
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    public static String formatMinutesSeconds(double diffHours) {
        // Multiplying and then dividing by 3600 leaves the whole hours, and the remaining fraction
        // becomes minutes, so 1.5 prints as 01:30.
        int hours = (int) (diffHours * 3600 / 3600);
        int minutes = (int) ((diffHours * 3600 - hours * 3600.0) / 60);

        return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
    }

    public static String formatHoursMinutesSeconds(double diffHours) {
        // The input is multiplied by 60 and truncated to whole seconds, so 90 gives 5400 seconds
        // and prints 1:30:00.
        int diffInSec = (int) (diffHours * 60);

        int hours = diffInSec / 3600;
        int minutes = (diffInSec - (hours * 3600)) / 60;
        int seconds = diffInSec - (minutes * 60) - (hours * 3600);

        return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatPaddedHms(double diff) {
        // Takes seconds: 3725 splits into 1 hour, 2 minutes and 5 seconds, and prints 01:02:05.
        int hours = (int) (diff / 3600);
        int minutes = (int) ((diff - hours * 3600.0) / 60);
        int seconds = (int) ((diff - hours * 3600.0) - (minutes * 60.0));
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatCount(double value) {
        return String.format(Locale.getDefault(), "%d", (int) value);
    }

    public static String formatSteps(double value) {
        return String.format(Locale.getDefault(), "%d", (int) value);
    }

    public static String formatRepeats(double value) {
        return String.format(Locale.getDefault(), "%d", (int) value);
    }

    public static String formatClockRounded(double diffHours, boolean roundToClosest6) {
        // The fractional hour becomes minutes and is truncated, so 2.25 gives 15.
        int roundedMinutes = (int) ((diffHours - Math.floor(diffHours)) * 60);
        int finalHour = (int) Math.floor(diffHours);

        if (roundToClosest6 && roundedMinutes % 6 != 0) {
            // Rounds up to the next multiple of 6: 15 + 5 = 20, and 20 / 6 * 6 = 18.
            roundedMinutes = roundedMinutes + 6 - 1;
            roundedMinutes = (roundedMinutes / 6) * 6;

            // A minute total of 60 carries into the hour: 2.9375 gives 56 minutes, which rounds to
            // 60 and prints 3:00.
            if (roundedMinutes >= 60) {
                roundedMinutes = 0;
                ++finalHour;
            }
        }

        String output = "--:--";
        // Values at or below zero, or above 100, print the placeholder instead.
        if (diffHours > 0 && diffHours <= 100) {
            output = Integer.toString(finalHour) + ":";
            if (roundedMinutes < 10) {
                output += "0";
            }
            output += Integer.toString(roundedMinutes);
        }

        return output;
    }

    public static String formatDateTime(SettingsModel.TimeFormat timeFormat, SettingsModel.DateFormat dateFormat, Date date) {
        // The time pattern comes before the date pattern, separated by a space, and
        // SimpleDateFormat uses the default locale.
        SimpleDateFormat dateNTim = new SimpleDateFormat(timeFormat.getPattern() + " " + dateFormat.getPattern());
        return dateNTim.format(date);
    }

    public static String formatDate(SettingsModel.DateFormat dateFormat, Date date) {
        SimpleDateFormat dateNTim = new SimpleDateFormat(dateFormat.getPattern());
        return dateNTim.format(date);
    }
}
