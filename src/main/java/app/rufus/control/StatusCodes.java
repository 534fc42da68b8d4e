/*
 * Turns numeric error codes and device state codes into readable text through two fixed tables
 * filled once when the class loads.
 */
package app.rufus.control;

import java.util.HashMap;

public class StatusCodes {

    private static final HashMap<Integer, String> errorMessages = new HashMap<Integer, String>() {{
        put(0, "No error.");
        put(100, "No harness");
        put(200, "No motor");
        put(201, "Overcurrent");
        put(202, "Undervoltage");
        put(203, "Manual steering");
        put(300, "No rope");
        put(301, "No safety switch");
    }};


   private static final HashMap<Integer, String> stateNames = new HashMap<Integer, String>() {{
       put(1000, "SWITCHED_OFF");
       put(1001, "SWITCHED_ON");
       put(1002, "INITIALIZATION");
       put(1003, "IDLE");
       put(1004, "MOVING");
   }};


    /**
     * HashMap.get returns null for codes not in the table, so errorMessage(302) gives null.
     */
    public static String errorMessage(int errorCode) {
        return errorMessages.get(errorCode);
    }

    /**
     * Unknown states also give null, for example stateName(999).
     */
    public static String stateName(int state) {
        return stateNames.get(state);
    }
}
