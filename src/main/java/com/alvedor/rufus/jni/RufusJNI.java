/*
 * Adapts the IRufus driver interface to the static native bridge RoadRunnerNativeInterface, after
 * loading the roadrunner-jni library in its constructor. Lifecycle, speed and pulse mode, target,
 * motion, brake and position-reset commands are forwarded unchanged, and position, last error and
 * current state are read back from the bridge. Six callback handlers are both cached in static
 * fields here and handed to the bridge, while the error and state handlers are held only by the
 * bridge. Every other interface member does nothing or returns a fixed null, false or true.
 */
package com.alvedor.rufus.jni;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.rufusdriver.api.IRufus;

/**
 * Implements the rufus driver interface in order to use the native roadrunner version. It loads
 * the native roadrunner-jni library.
 */
@Deprecated
public class RufusJNI implements IRufus {
    /**
     * These handlers are static, so a handler set through one instance is returned by every
     * instance, and volatile makes a handler set on one thread visible to getters on another. Each
     * getter returns this cached copy rather than asking the bridge, so cache and bridge agree
     * only because each setter writes both.
     */
    private static volatile android.os.Handler pulseHandler;
    private static volatile android.os.Handler speedHandler;
    private static volatile android.os.Handler positionHandler;
    private static volatile android.os.Handler motorVoltageHandler;
    private static volatile android.os.Handler motorCurrentHandler;
    private static volatile android.os.Handler beltVoltageHandler;

    /**
     * Unlike the six cached handlers, the error handler is never stored in this class, so the
     * getter reads it back from the native bridge.
     */
    @Override
    public android.os.Handler getErrorHandler() {
        return RoadRunnerNativeInterface.getErrorHandler();
    }

    @Override
    public void setErrorHandler(android.os.Handler errorHandler) {
        RoadRunnerNativeInterface.setErrorHandler(errorHandler);
    }

    @Override
    public android.os.Handler getPulseHandler() {
        return pulseHandler;
    }

    @Override
    public void setPulseHandler(android.os.Handler pulseHandler) {
        // The static cache is overwritten even when the argument is null, so the getter always
        // returns exactly what was last passed here.
        RufusJNI.pulseHandler = pulseHandler;
        RoadRunnerNativeInterface.setPulseHandler(pulseHandler);
    }

    @Override
    public android.os.Handler getSpeedHandler() {
        return speedHandler;
    }

    @Override
    public void setSpeedHandler(android.os.Handler speedHandler) {
        RufusJNI.speedHandler = speedHandler;
        RoadRunnerNativeInterface.setSpeedHandler(speedHandler);
    }

    /**
     * Like the error handler, the state handler is not cached in Java; both getter and setter go
     * straight to the bridge.
     */
    @Override
    public android.os.Handler getStateHandler() {
        return RoadRunnerNativeInterface.getStateHandler();
    }

    @Override
    public void setStateHandler(android.os.Handler stateHandler) {
        RoadRunnerNativeInterface.setStateHandler(stateHandler);
    }

    @Override
    public android.os.Handler getPositionHandler() {
        return positionHandler;
    }

    @Override
    public void setPositionHandler(android.os.Handler positionHandler) {
        RufusJNI.positionHandler = positionHandler;
        RoadRunnerNativeInterface.setPositionHandler(positionHandler);
    }

    @Override
    public android.os.Handler getMotorVoltageHandler() {
        return motorVoltageHandler;
    }

    @Override
    public void setMotorVoltageHandler(android.os.Handler motorVoltageHandler) {
        RufusJNI.motorVoltageHandler = motorVoltageHandler;
        RoadRunnerNativeInterface.setMotorVoltageHandler(motorVoltageHandler);
    }

    /**
     * Motor temperature is not forwarded: the getter always returns null and the setter below
     * discards its argument, so registering a handler has no effect and reading it back gives
     * null.
     */
    @Override
    public android.os.Handler getMotorTemperatureHandler() {
        return null;
    }

    @Override
    public void setMotorTemperatureHandler(android.os.Handler motorTemperatureHandler) {

    }

    @Override
    public android.os.Handler getMotorCurrentHandler() {
        return motorCurrentHandler;
    }

    @Override
    public void setMotorCurrentHandler(android.os.Handler motorCurrentHandler) {
        RufusJNI.motorCurrentHandler = motorCurrentHandler;
        RoadRunnerNativeInterface.setMotorCurrentHandler(motorCurrentHandler);
    }

    @Override
    public android.os.Handler getBeltVoltageHandler() {
        return beltVoltageHandler;
    }

    @Override
    public void setBeltVoltageHandler(android.os.Handler beltVoltageHandler) {
        RufusJNI.beltVoltageHandler = beltVoltageHandler;
        RoadRunnerNativeInterface.setBeltVoltageHandler(beltVoltageHandler);
    }

    /**
     * The same pattern of a null getter and an empty setter holds for every handler pair from here
     * down to the commanded motor speeds, and for the state-of-charge and remote-control pairs at
     * the end.
     */
    @Override
    public android.os.Handler getDynamicReconfigurationHandler() {
        return null;
    }

    @Override
    public void setDynamicReconfiguration(android.os.Handler dynamicReconfigurationHandler) {

    }

    @Override
    public android.os.Handler getDebugLogDataHandler() {
        return null;
    }

    @Override
    public void setDebugLogDataHandler(android.os.Handler debugLogDataHandler) {

    }

    @Override
    public android.os.Handler getModuleStatusHandler() {
        return null;
    }

    @Override
    public void setModuleStatusHandler(android.os.Handler moduleStatusHandler) {

    }

    @Override
    public android.os.Handler getPoseHandler() {
        return null;
    }

    @Override
    public void setPoseHandler(android.os.Handler poseHandler) {

    }

    @Override
    public android.os.Handler getImuHandler() {
        return null;
    }

    @Override
    public void setImuHandler(android.os.Handler imuHandler) {

    }

    @Override
    public android.os.Handler getGPSHandler() {
        return null;
    }

    @Override
    public void setGPSHandler(android.os.Handler gpsHandler) {

    }

    @Override
    public android.os.Handler getRouteHandler() {
        return null;
    }

    @Override
    public void setRouteHandler(android.os.Handler routeHandler) {

    }

    @Override
    public android.os.Handler getAutopilotHandler() {
        return null;
    }

    @Override
    public void setAutopilotHandler(android.os.Handler autopilotHandler) {

    }

    @Override
    public android.os.Handler getTrainingProgramHandler() {
        return null;
    }

    @Override
    public void setTrainingProgramHandler(android.os.Handler trainingProgramHandler) {

    }

    @Override
    public android.os.Handler getHeartRateSetpointHandler() {
        return null;
    }

    @Override
    public void setHeartRateSetpointHandler(android.os.Handler heartRateSetpointHandler) {

    }

    @Override
    public android.os.Handler getVelocitySetpointHandler() {
        return null;
    }

    @Override
    public void setVelocitySetpointHandler(android.os.Handler velocitySetpointHandler) {

    }

    @Override
    public android.os.Handler getTrainingExecutionHandler() {
        return null;
    }

    @Override
    public void setTrainingExecutionHandler(android.os.Handler trainingExecutionHandler) {

    }

    @Override
    public android.os.Handler getCommandedMotorSpeedsHandler() {
        return null;
    }

    @Override
    public void setCommandedMotorSpeedsHandler(android.os.Handler commandedMotorSpeedsHandler) {

    }

    /**
     * Sends nothing, so a caller relying on this call to keep a link active gets no effect from
     * this driver.
     */
    @Override
    public void keepCommunicationAlive() {

    }

    /**
     * The library is loaded when the instance is built, before any forwarding method can reach
     * native code; if roadrunner-jni cannot be found, System.loadLibrary throws
     * UnsatisfiedLinkError and construction fails.
     */
    public RufusJNI() {
        Log.i("RufusJNI", "Loading C++ library.");
        System.loadLibrary("roadrunner-jni");
    }

    /**
     * Calls below pass straight through with no state kept or checked here, so any required order
     * of calls is not enforced in Java.
     */
    @Override
    public void initialize() {
        RoadRunnerNativeInterface.initialize();
    }

    @Override
    public void shutdown() {
        RoadRunnerNativeInterface.shutdown();
    }

    @Override
    public void setToSpeedControlMode() {
        RoadRunnerNativeInterface.setToSpeedControlMode();
    }

    @Override
    public void setToPulseControlMode() {
        RoadRunnerNativeInterface.setToPulseControlMode();
    }

    /**
     * Only the plain speed and pulse modes above reach the bridge; the constraint, manual and
     * training-program modes are accepted and ignored.
     */
    @Override
    public void setToSpeedControlWithConstraintMode() {

    }

    @Override
    public void setToPulseControlWithConstraintMode() {

    }

    @Override
    public void setToManualMode() {

    }

    @Override
    public void setToTrainingProgramMode() {

    }

    /**
     * Both parameter calls do nothing, and getParameter returns void, so no value comes back in
     * any case.
     */
    @Override
    public void setParameter(String parameter, String value) {

    }

    @Override
    public void getParameter(String parameter) {

    }

    @Override
    public void setTargetSpeedKmPerHour(float kmPerHour) {
        RoadRunnerNativeInterface.setTargetSpeedKmPerHour(kmPerHour);
    }

    @Override
    public void setTargetPulseBeatPerMinute(float pulseBeatPerMinute) {
        // The beats-per-minute value is passed unchanged to the bridge method named
        // setTargetPulseBitPerMinute.
        RoadRunnerNativeInterface.setTargetPulseBitPerMinute(pulseBeatPerMinute);
    }

    @Override
    public void setTargetAngleRad(float rad) {
        RoadRunnerNativeInterface.setTargetAngleRad(rad);
    }

    @Override
    public void startMotion() {
        RoadRunnerNativeInterface.startMotion();
    }

    @Override
    public void stopMotion() {
        RoadRunnerNativeInterface.stopMotion();
    }

    @Override
    public void releaseBrakes() {
        RoadRunnerNativeInterface.releaseBrakes();
    }

    @Override
    public void activateBrakes() {
        RoadRunnerNativeInterface.activateBrakes();
    }

    @Override
    public void resetPositionToZero() {
        RoadRunnerNativeInterface.resetPositionToZero();
    }

    @Override
    public void startAutopilot() {

    }

    @Override
    public void stopAutopilot() {

    }

    /**
     * These three readers return whatever the bridge reports, with no caching or conversion in
     * Java.
     */
    @Override
    public float getCurrentPositionMeters() {
        return RoadRunnerNativeInterface.getCurrentPositionMeters();
    }

    @Override
    public int getLastError() {
        return RoadRunnerNativeInterface.getLastError();
    }

    @Override
    public int getCurrentState() {
        return RoadRunnerNativeInterface.getCurrentState();
    }

    /**
     * All outgoing senders, from biosensor data through file chunks, discard their arguments, so
     * this driver sends none of these messages.
     */
    @Override
    public void sendRufusBiosensorData(float pulseInBeatPerMinute, float beltVoltage) {

    }

    @Override
    public void sendRufusBiosensorStatus(int containedDevices) {

    }

    @Override
    public void sendRufusCompassData(float roll, float pitch, float yaw) {

    }

    @Override
    public void sendRufusRawTrainingProgram(byte[] byteArray, String trainingType) {

    }

    @Override
    public void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType, RufusProtocol.CryptoType cryptoType, byte[] fileData, int dataLength, String filename, int chunkIndex, int numberOfChunks) {

    }

    @Override
    public void setUsbAccessory(android.hardware.usb.UsbAccessory accessory) {

    }

    /**
     * Returns true without closing anything; setUsbAccessory stores no accessory.
     */
    @Override
    public boolean closeAccessory() {
        return true;
    }

    @Override
    public void scheduleClockUpdate() {

    }

    @Override
    public void clearClockUpdate() {

    }

    @Override
    public void sendRufusSetRTCTime() {

    }

    /**
     * Always false, matching scheduleClockUpdate, which does nothing.
     */
    @Override
    public boolean isClockUpdateScheduled() {
        return false;
    }

    @Override
    public android.os.Handler getStateOfChargeHandler() {
        return null;
    }

    @Override
    public void setStateOfChargeHandler(android.os.Handler handler) {

    }

    @Override
    public Handler getRemoteControlHandler() {
        return null;
    }

    @Override
    public void setRemoteControlHandler(Handler remoteControlHandler) {

    }
}
