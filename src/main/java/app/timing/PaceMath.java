/*
 * Converts a value to 60 divided by that value, and rounds numbers to one decimal place.
 */
package app.timing;

public class PaceMath {

    public static double invertToMinutesOrZero(double value) {
        // For example, 12 gives 60 / 12 = 5, while inputs at or below 0.001 give 0.
        if (value > 0.001d) {
            double invertedValue = 1.0 / (value / 60);
            return invertedValue < 0.0001d ? 0 : invertedValue;
        }
        return 0;
    }

    public static double invertToMinutes(double value) {
        return 1.0 / value * 60;
    }

    public static double roundToOneDecimal(double roundThis) {
        roundThis = roundThis * 10.0;
        // Adds 0.5 and then truncates: 4.56 becomes 45.6, then 46.1, then 46, and finally 4.6.
        int rounded = (int) (roundThis + 0.5);
        return rounded / 10.0f;
    }
}
