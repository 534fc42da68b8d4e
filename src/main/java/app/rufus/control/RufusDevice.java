/*
 * Declares what a controller for a device attached as a USB accessory offers: commands that change
 * mode, motion and targets; calls that push sensor readings, files, training programs and
 * parameters to the device; and registration of Android Handlers, one for each kind of incoming
 * report. Getters expose the current state code, the last error code and some of the registered
 * Handlers.
 */
package app.rufus.control;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;

import com.alvedor.rufus.protocol.RufusProtocol;

public interface RufusDevice {

    void sendRufusCompassData(float x, float y, float z);

    /**
     * Units are carried in the names: km per hour here, radians for the target angle and meters
     * for the current position.
     */
    void setTargetSpeedKmPerHour(float targetSpeedKmPerHour);

    void setTargetAngleRad(float targetAngleRad);

    float getCurrentPositionMeters();

    void setTargetPulseBeatPerMinute(float targetPulseBeatPerMinute);

    void sendRufusBiosensorData(float pulse, float rssi);

    void sendRufusBiosensorStatus(int status);

    void confirmOperation();

    /**
     * Acknowledges the safety rope stop (error 300) at the device, the same confirmation as confirmOperation.
     */
    void resumeAfterSafetyStop();

    void initialize();

    void startAutopilot();

    void setToPulseControlMode();

    void setToPulseControlWithConstraintMode();

    void keepCommunicationAlive();

    void resetPositionToZero();

    void sendRufusSetRTCTime();

    void scheduleClockUpdate();

    void setToSpeedControlWithConstraintMode();

    void setToManualMode();

    void setToTrainingProgramMode();

    void stopAutopilot();

    void setToSpeedControlMode();

    void shutdown();

    void startMotion();

    /**
     * Takes the byte array with a separate length count, the current and last sequence numbers for
     * the given path, and the transfer and crypto types from RufusProtocol.
     */
    void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType, RufusProtocol.CryptoType cryptoType,
                  final byte[] chunk, final int length, final String path, final int fileSequenceNumber,
                  final int lastFileSequenceNumber);

    void setParameter(String key, String value);

    void getParameter(String key);

    void stopMotion();
    void releaseBrakes();

    /**
     * Each set...Handler method takes an android.os.Handler for the kind of report its name gives.
     */
    void setPositionHandler(Handler handler);

    void setPoseHandler(Handler handler);

    void setModuleStatusHandler(Handler handler);

    void setDebugLogDataHandler(Handler handler);

    /**
     * Unlike the other setters, this one has no Handler suffix; its getter is
     * getDynamicReconfigurationHandler.
     */
    void setDynamicReconfiguration(Handler handler);

    void setRemoteControlHandler(Handler handler);

    void setAutopilotHandler(Handler handler);

    void setMotorCurrentHandler(Handler handler);

    void setStateOfChargeHandler(Handler handler);

    void setTrainingProgramHandler(Handler handler);

    void setCommandedMotorSpeedsHandler(Handler handler);

    void setStateHandler(Handler handler);

    void setMotorTemperatureHandler(Handler handler);

    void setImuHandler(Handler handler);

    void setGPSHandler(Handler handler);

    void setHeartRateSetpointHandler(Handler handler);

    void setDoneHandler(Handler handler);

    void setMotorVoltageHandler(Handler handler);

    void setErrorHandler(Handler handler);

    void setVelocitySetpointHandler(Handler handler);

    void setBeltVoltageHandler(Handler handler);

    void setPulseHandler(Handler handler);

    void setSpeedHandler(Handler handler);

    /**
     * Receives the training execution status (module code 12).
     */
    void setTrainingExecutionHandler(Handler handler);

    /**
     * Receives the current route position from the autopilot.
     */
    void setRouteHandler(Handler handler);

    Handler getErrorHandler();

    Handler getDynamicReconfigurationHandler();

    Handler getModuleStatusHandler();

    /**
     * StatusCodes.stateName turns state codes 1000 to 1004 into names, for example 1003 into IDLE.
     */
    int getCurrentState();

    /**
     * StatusCodes.errorMessage maps 0 to "No error." and, for example, 201 to "Overcurrent".
     */
    int getLastError();

    boolean closeAccessory();

    void setLogHandler(Handler handler);

    Handler getStateHandler();

    void sendRufusRawTrainingProgram(byte[] bytes, String path);

    void attachAccessory(UsbAccessory accessory);
}
