/*
 * Turns the integer error and state codes declared in IRufus into short display strings, using two
 * fixed static maps: one for errors, one for states.
 */
package com.alvedor.rufus.rufusdriver.api;

import java.util.HashMap;

public class RufusErrorDescriptions {

    private static final HashMap<Integer, String> ERROR_DESCRIPTIONS = new HashMap<Integer, String>() {{
        put(IRufus.NO_ERROR, "No error.");
        put(IRufus.HARNESS_NO_CONNECTION, "No harness");
        put(IRufus.MOTORCONTROLLER_NO_CONNECTION, "No motor");
        put(IRufus.MOTORCONTROLLER_OVERCURRENT, "Overcurrent");
        put(IRufus.MOTORCONTROLLER_UNDERVOLTAGE, "Undervoltage");
        put(IRufus.MOTORCONTROLLER_MANUAL_STEERING, "Manual steering");
        put(IRufus.SAFETY_SWITCH_OFF, "No rope");
        put(IRufus.SAFETY_SWITCH_NO_CONNECTION, "No safety switch");
    }};

    private static final HashMap<Integer, String> STATE_DESCRIPTIONS = new HashMap<Integer, String>() {{
        put(IRufus.SWITCHED_OFF, "SWITCHED_OFF");
        put(IRufus.SWITCHED_ON, "SWITCHED_ON");
        put(IRufus.INITIALIZATION, "INITIALIZATION");
        put(IRufus.IDLE, "IDLE");
        put(IRufus.MOVING, "MOVING");
    }};

    /**
     * Returns null for any code not in the map, including the state codes 1000–1004, which live
     * only in STATE_DESCRIPTIONS.
     */
    public static String getErrorDescription(int errorCode) {
        return ERROR_DESCRIPTIONS.get(errorCode);
    }

    /**
     * Gives null for error codes and unknown values; for example, 1003 gives "IDLE".
     */
    public static String getStateDescription(int stateCode) {
        return STATE_DESCRIPTIONS.get(stateCode);
    }
}
