/*
 * Declares the driver contract a control app programs against. It holds integer codes for errors
 * and device states, and getter/setter pairs through which the app registers an android.os.Handler
 * for each kind of incoming data, such as state, pulse, charge, motor readings, position, training
 * and routes. It also holds the commands for motion, control modes, brakes, parameters, sensor
 * data and transfer of programs and files. The link to the hardware is given as a UsbAccessory
 * through setUsbAccessory.
 */
package com.alvedor.rufus.rufusdriver.api;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;

import com.alvedor.rufus.protocol.RufusProtocol;

public interface IRufus {

    /**
     * Error codes are grouped by hundreds per source: 1xx harness, 2xx motor controller and 3xx
     * safety switch, with 0 meaning no error. State codes start at 1000, so no state value equals
     * any error value, and RufusErrorDescriptions keeps them in separate maps.
     */
    int
        NO_ERROR = 0,
        HARNESS_NO_CONNECTION = 100,
        MOTORCONTROLLER_NO_CONNECTION = 200,
        MOTORCONTROLLER_OVERCURRENT = 201,
        MOTORCONTROLLER_UNDERVOLTAGE = 202,
        MOTORCONTROLLER_MANUAL_STEERING = 203,
        SAFETY_SWITCH_OFF = 300,
        SAFETY_SWITCH_NO_CONNECTION = 301,
        SWITCHED_OFF = 1000,
        SWITCHED_ON = 1001,
        INITIALIZATION = 1002,
        IDLE = 1003,
        MOVING = 1004;

    Handler getStateHandler();
    void setStateHandler(Handler handler);

    /**
     * The result is an int meant to be compared with the SWITCHED_OFF to MOVING codes;
     * RufusErrorDescriptions.getStateDescription turns it into text.
     */
    int getCurrentState();

    Handler getPulseHandler();
    void setPulseHandler(Handler handler);

    Handler getStateOfChargeHandler();
    void setStateOfChargeHandler(Handler handler);

    boolean closeAccessory();

    Handler getMotorCurrentHandler();

    void setMotorCurrentHandler(Handler handler);

    Handler getMotorVoltageHandler();

    void setMotorVoltageHandler(Handler motorVoltageHandler);

    Handler getMotorTemperatureHandler();

    void setMotorTemperatureHandler(Handler handler);

    Handler getBeltVoltageHandler();

    void setBeltVoltageHandler(Handler handler);

    Handler getCommandedMotorSpeedsHandler();

    void setCommandedMotorSpeedsHandler(Handler handler);

    Handler getErrorHandler();

    void initialize();

    /**
     * This method should be called by the control app to let the Rufus driver know that this app
     * is still active.
     */
    void keepCommunicationAlive();

    /**
     * clearClockUpdate, scheduleClockUpdate and isClockUpdateScheduled act as one set, so callers
     * can check isClockUpdateScheduled before scheduling again.
     */
    void clearClockUpdate();

    void scheduleClockUpdate();

    boolean isClockUpdateScheduled();

    Handler getSpeedHandler();

    void setSpeedHandler(Handler handler);

    float getCurrentPositionMeters();

    /**
     * The int can be passed to RufusErrorDescriptions.getErrorDescription for a display string.
     */
    int getLastError();

    void setErrorHandler(Handler errorHandler);

    Handler getTrainingExecutionHandler();

    void setTrainingExecutionHandler(Handler trainingExecutionCallback);

    Handler getTrainingProgramHandler();

    void setTrainingProgramHandler(Handler trainingProgramHandler);

    Handler getPositionHandler();

    void setPositionHandler(Handler positionHandler);

    Handler getRemoteControlHandler();

    void setRemoteControlHandler(Handler remoteControlHandler);

    Handler getAutopilotHandler();

    void setAutopilotHandler(Handler autopilotHandler);

    Handler getGPSHandler();

    void setGPSHandler(Handler gpsHandler);

    Handler getDebugLogDataHandler();

    void setDebugLogDataHandler(Handler debugLogDataHandler);

    Handler getRouteHandler();

    void setRouteHandler(Handler routeHandler);

    Handler getHeartRateSetpointHandler();

    void setHeartRateSetpointHandler(Handler heartRateSetpointHandler);

    Handler getVelocitySetpointHandler();

    void setVelocitySetpointHandler(Handler velocitySetpointHandler);

    Handler getModuleStatusHandler();

    void setModuleStatusHandler(Handler moduleStatusHandler);

    void setImuHandler(Handler imuHandler);

    Handler getDynamicReconfigurationHandler();

    /**
     * Unlike the other setters, the name lacks "Handler", but it takes the same kind of Handler
     * that getDynamicReconfigurationHandler returns.
     */
    void setDynamicReconfiguration(Handler dynamicReconfiguration);

    /**
     * Returns nothing, so the parameter value is not delivered by this call itself.
     */
    void getParameter(String parameterKey);

    void setParameter(String parameterKey, String parameterValue);

    Handler getPoseHandler();

    void setPoseHandler(Handler poseHandler);

    Handler getImuHandler();

    void setUsbAccessory(UsbAccessory accessory);

    /**
     * Each target setter carries its unit in its name: km/h here, beats per minute and radians
     * below.
     */
    void setTargetSpeedKmPerHour(float targetSpeedKmPerHour);

    void setTargetPulseBeatPerMinute(float targetPulseBeatPerMinute);

    void setTargetAngleRad(float targetAngleRad);

    void startMotion();

    void resetPositionToZero();

    void stopMotion();

    void shutdown();

    void activateBrakes();

    void releaseBrakes();

    void setToManualMode();

    void setToTrainingProgramMode();

    void setToSpeedControlMode();

    void setToSpeedControlWithConstraintMode();

    void setToPulseControlMode();

    void setToPulseControlWithConstraintMode();

    void sendRufusBiosensorStatus(int status);

    void sendRufusBiosensorData(float temperature, float humidity);

    void sendRufusCompassData(float x, float y, float z);

    void startAutopilot();

    void stopAutopilot();

    void sendRufusRawTrainingProgram(byte[] data, String name);

    void sendRufusSetRTCTime();

    /**
     * Carries one chunk of a file transfer. The transfer type and crypto type come from the same
     * protocol enums that FirmwareUpdater.getFirmwareSendFileRequest fills in, and chunk together
     * with chunks places this piece within the whole file.
     */
    void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType, RufusProtocol.CryptoType cryptoType,
                            byte[] data, int lowestVersion, String checkSumString, int chunk, int chunks);

}
