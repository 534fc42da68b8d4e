package com.alvedor.rufus.gui.helper;

/**
 * Helper class for converting different types of numbers
 */
public class Converter {

    /**
     * Converts a speed in km/h to a pace in min/km
     * @param speedInKmPerHr speed in km/h
     * @return speed converted to pace in min/km
     */
    public static double convertSpeedInKmPerHrToPaceInMinPerKm(double speedInKmPerHr){

        double pace = 0;

        if (speedInKmPerHr > 1/1000.0) {  // for small Speed below 1 m/hr -> no pace calculation
            // Pace is 60 divided by the speed, so 12 km/h gives 5.0 min/km; speeds of 1/1000 km/h
            // or less leave the pace at 0.
            pace = 1/(speedInKmPerHr/(60.0));
            if(pace < 1/10000.0)
                pace = 0;  // for very high speeds do not show any value
        }
        return pace;
    }

    /**
     * Rounds a speed in km/h to one decimal place
     * @param speedInKmPerHr speed in km/h
     * @return rounded speed to display
     */
    public static double roundSpeedInKmPerHr(double speedInKmPerHr){

        // Adding 0.5 before truncating rounds half up for positive speeds, so 7.46 becomes 75
        // tenths, which is 7.5.
        int intValue = (int) (speedInKmPerHr*10+ 0.5);
        return (new Float(intValue/10.0F).floatValue());

    }

    public static double convertPaceInMinPerKmToSpeedInKmPerHr(double paceInMinPerKm){

        // This is the inverse of the pace conversion, so 5 min/km gives 12 km/h. A pace of 0 gives
        // Infinity.
        return 1/paceInMinPerKm * 60.0;

    }


}
