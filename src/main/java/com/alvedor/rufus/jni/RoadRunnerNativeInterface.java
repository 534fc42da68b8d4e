package com.alvedor.rufus.jni;

import android.os.Handler;

import java.util.HashMap;

/**
 * Facilitates JNI communication to and from RoadRunner native code. <p>
 */
@Deprecated
public class RoadRunnerNativeInterface {
    /**
     * Static, so one handler is shared by every caller; a later setErrorHandler replaces the
     * earlier one.
     */
    private static Handler errorHandler;

    private static Handler stateHandler;


    /**
     * Error codes are grouped by hundreds; get returns null for any code not listed here.
     */
    public static HashMap<Integer, String> errorMessages = new HashMap();
    /**
     * State codes run from 1000 to 1004; get returns null for any other code.
     */
    public static HashMap<Integer, String> stateMessages = new HashMap();

    static {

        // Known errors:
        errorMessages.put(0, "No error.");
        errorMessages.put(100, "No harness");
        errorMessages.put(200, "No motor");
        errorMessages.put(201, "Overcurrent");
        errorMessages.put(202, "Undervoltage");
        errorMessages.put(203, "Manual steering");
        errorMessages.put(300, "No rope");
        errorMessages.put(301, "No safety switch");

        // Known states:
        stateMessages.put(1000/*STATE_OFF*/, "Off");
        stateMessages.put(1001/*STATE_ON*/, "On");
        stateMessages.put(1002/*STATE_INIT*/, "Init");
        stateMessages.put(1003/*STATE_IDLE*/, "Idle");
        stateMessages.put(1004/*STATE_MOVING*/, "Moving");

        // Both handlers start unset, so the getters return null until the matching setter runs.
        errorHandler = null;
        stateHandler = null;
    }


    public static Handler getErrorHandler() {
        return errorHandler;
    }

    public static Handler getStateHandler() {
        return stateHandler;
    }


    /**************** SET HANDLER methods ****************/

    // Only the error and state handlers are kept; the other setters ignore their argument.

    public static void setMotionHandler(Handler motionHandler) {
    }

    public static void setSpeedHandler(Handler speedHandler) {
    }

    public static void setPositionHandler(Handler positionHandler) {
    }

    public static void setBrakeHandler(Handler brakeHandler) {
    }

    public static void setStatusHandler(Handler statusHandler) {
    }

    public static void setCalibrationHandler(Handler calibrationHandler) {
    }

    public static void setPulseHandler(Handler pulseHandler) {
    }

    public static void setMotorVoltageHandler(Handler motorVoltageHandler) {
    }

    public static void setMotorCurrentHandler(Handler motorCurrentHandler) {
    }

    public static void setBeltVoltageHandler(Handler beltVoltageHandler) {
    }

    public static void setErrorHandler(Handler errorHandler) {
        RoadRunnerNativeInterface.errorHandler = errorHandler;
    }

    public static void setStateHandler(Handler stateHandler) {
        RoadRunnerNativeInterface.stateHandler = stateHandler;
    }


     /*
     **************** JNI related methods ****************
     */


    /**
     * Tries to initialize motor controller board
     *
     * @return true on success or false on failure
     */
    public static native boolean initialize();

    /**
     * Look the result up in stateMessages to get a display name.
     */
    public static native int getCurrentState();

    public static native float getCurrentPositionMeters();

    /**
     * Look the result up in errorMessages; 0 is listed there as "No error."
     */
    public static native int getLastError();

    /**
     * Tries to set RoadRunner to speed control mode
     *
     * @return true on success or false on failure
     */
    public static native boolean setToSpeedControlMode();

    public static native boolean setToPulseControlMode();

    /**
     * Tries to release brakes
     *
     * @return true on success or false on failure
     */
    public static native boolean releaseBrakes();

    /**
     * Tries to activate brakes
     *
     * @return true on success or false on failure
     */
    public static native boolean activateBrakes();

    /**
     * Sets controller target speed
     *
     * @return true on success or false on failure
     */
    public static native boolean setTargetSpeedKmPerHour(float speedKmPerHour);

    public static native boolean setTargetPulseBitPerMinute(float pulseBitPerMinute);

    public static native boolean setTargetAngleRad(float angleRad);

    /**
     * Sets initial internal position to zero
     */
    public static native void resetPositionToZero();

    /**
     * Tries to start motion started by either a call to {@link RoadRunnerNativeInterface#setTargetAngleRad(float)}
     * or {@link #setTargetSpeedKmPerHour(float)} before.
     *
     * @return true on success, false on failure
     */
    public static native boolean startMotion();

    /**
     * Stops the motor controller
     *
     * @return true on success or false on error.
     */
    public static native boolean stopMotion();

    /**
     * Disconnects from controller board and does shutdown cleanup
     *
     * @return true on success or false on failure
     */
    public static native boolean shutdown();

}
