/*
 * Implements the device interface by forwarding part of its calls straight to static methods of
 * the native interface class, keeping no state of its own. The constructor loads the library named
 * roadrunner-jni, which the forwarded calls go through. Methods with an empty body do nothing, and
 * the module status and dynamic reconfiguration getters return null. Several handler setters
 * register through a native setter with a different name, so the method bodies decide which native
 * channel receives each handler.
 */
package app.roadrunner;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;

import com.alvedor.rufus.jni.RoadRunnerNativeInterface;
import com.alvedor.rufus.protocol.RufusProtocol;

import app.download.FileLogger;
import app.rufus.control.RufusDevice;

/**
 * RufusDevice implementation that forwards to the RoadRunner native library.
 */
@Deprecated
public class RoadRunnerJni implements RufusDevice {

    /**
     * System.loadLibrary throws UnsatisfiedLinkError when the library cannot be loaded, so
     * construction fails outright instead of yielding an instance; the log line is written before
     * that attempt.
     */
    public RoadRunnerJni() {
        // Load JNI library
        FileLogger.info("RufusJNI", "Loading C++ library.");
        System.loadLibrary("roadrunner-jni");
    }

    @Override
    public void setDynamicReconfiguration(Handler handler) {

    }

    @Override
    public void setHeartRateSetpointHandler(Handler handler) {

    }

    @Override
    public void setCommandedMotorSpeedsHandler(Handler mMotorHandler) {

    }

    @Override
    public void attachAccessory(UsbAccessory receivedAccessory) {

    }

    @Override
    public void setStateHandler(Handler handler) {
        RoadRunnerNativeInterface.setStateHandler(handler);
    }

    @Override
    public void setBeltVoltageHandler(Handler handler) {
        // The belt voltage handler is registered through the native status setter, not a
        // voltage-specific one.
        RoadRunnerNativeInterface.setStatusHandler(handler);
    }

    @Override
    public void setTargetAngleRad(float targetAngleRad) {
        RoadRunnerNativeInterface.setTargetAngleRad(targetAngleRad);
    }

    @Override
    public void scheduleClockUpdate() {

    }

    @Override
    public void setModuleStatusHandler(Handler handler) {

    }

    @Override
    public Handler getErrorHandler() {
        // Returns whatever handler the native side currently holds, which is set through
        // setErrorHandler below.
        return RoadRunnerNativeInterface.getErrorHandler();
    }

    @Override
    public void setToPulseControlMode() {
        RoadRunnerNativeInterface.setToPulseControlMode();
    }

    @Override
    public void setMotorTemperatureHandler(Handler handler) {

    }

    @Override
    public void setImuHandler(Handler handler) {

    }

    @Override
    public float getCurrentPositionMeters() {
        // The position is read from the native side on each call; nothing is cached here.
        return RoadRunnerNativeInterface.getCurrentPositionMeters();
    }

    @Override
    public void setGPSHandler(Handler handler) {

    }

    @Override
    public void startAutopilot() {

    }

    @Override
    public void setToPulseControlWithConstraintMode() {

    }

    @Override
    public void setSpeedHandler(Handler mSpeedHandler) {
        RoadRunnerNativeInterface.setSpeedHandler(mSpeedHandler);
    }

    @Override
    public void releaseBrakes() {
        RoadRunnerNativeInterface.releaseBrakes();
    }

    @Override
    public Handler getStateHandler() {
        // Returns the handler held by the native state channel, which setStateHandler and
        // setLogHandler both write to.
        return RoadRunnerNativeInterface.getStateHandler();
    }

    @Override
    public void setLogHandler(Handler logHandler) {
        // This goes through the same native setter as setStateHandler, so state and log handlers
        // share one native registration.
        RoadRunnerNativeInterface.setStateHandler(logHandler);
    }

    @Override
    public void setPulseHandler(Handler pulseHandler) {

    }

    @Override
    public void setTrainingExecutionHandler(Handler handler) {

    }

    @Override
    public void setRouteHandler(Handler routeHandler) {

    }

    @Override
    public void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType, RufusProtocol.CryptoType cryptoType,
            byte[] chunk, int length, String path, int fileSequenceNumber,
            int lastFileSequenceNumber) {

    }

    @Override
    public void stopMotion() {
        // closeAccessory still reports true after this call.
        RoadRunnerNativeInterface.stopMotion();
    }

    @Override
    public void setTargetPulseBeatPerMinute(float targetPulseBeatPerMinute) {
        // The value is passed on unchanged as beats per minute.
        RoadRunnerNativeInterface.setTargetPulseBitPerMinute(targetPulseBeatPerMinute);
    }

    @Override
    public void setAutopilotHandler(Handler handler) {

    }

    @Override
    public void sendRufusBiosensorStatus(int status) {

    }

    @Override
    public void setMotorCurrentHandler(Handler handler) {
        // The motor current handler is registered through the native motion setter.
        RoadRunnerNativeInterface.setMotionHandler(handler);
    }

    @Override
    public int getLastError() {
        return RoadRunnerNativeInterface.getLastError();
    }

    @Override
    public void sendRufusCompassData(float x, float y, float z) {

    }

    @Override
    public void setTrainingProgramHandler(Handler handler) {

    }

    @Override
    public void setDebugLogDataHandler(Handler handler) {

    }

    @Override
    public void initialize() {
        RoadRunnerNativeInterface.initialize();
    }

    @Override
    public void resetPositionToZero() {
        RoadRunnerNativeInterface.resetPositionToZero();
    }

    @Override
    public void stopAutopilot() {

    }

    @Override
    public void setDoneHandler(Handler doneHandler) {
        // The done handler is registered through the native position setter, while
        // setPositionHandler below goes to the native brake setter; the two names do not line up.
        RoadRunnerNativeInterface.setPositionHandler(doneHandler);
    }

    @Override
    public void setToManualMode() {

    }

    @Override
    public void setToTrainingProgramMode() {

    }

    @Override
    public Handler getModuleStatusHandler() {
        // Always null here, so callers must check before posting to the result.
        return null;
    }

    @Override
    public void sendRufusRawTrainingProgram(byte[] data, String fileName) {

    }

    @Override
    public void confirmOperation() {

    }

    @Override
    public void resumeAfterSafetyStop() {
        // Delegates to confirmOperation, whose body is empty, so resuming after a safety stop has
        // no effect in this class; changing confirmOperation changes this too.
        confirmOperation();
    }

    @Override
    public void setToSpeedControlMode() {
        RoadRunnerNativeInterface.setToSpeedControlMode();
    }

    @Override
    public void sendRufusSetRTCTime() {

    }

    @Override
    public void setPositionHandler(Handler handler) {
        RoadRunnerNativeInterface.setBrakeHandler(handler);
    }

    @Override
    public void shutdown() {
        RoadRunnerNativeInterface.shutdown();
    }

    @Override
    public void keepCommunicationAlive() {

    }

    @Override
    public int getCurrentState() {
        // The state is returned as the raw int from the native side, with no mapping applied here.
        return RoadRunnerNativeInterface.getCurrentState();
    }

    @Override
    public void setVelocitySetpointHandler(Handler handler) {

    }

    @Override
    public void startMotion() {
        RoadRunnerNativeInterface.startMotion();
    }

    @Override
    public void setErrorHandler(Handler handler) {
        RoadRunnerNativeInterface.setErrorHandler(handler);
    }

    @Override
    public boolean closeAccessory() {
        // This always returns true. No connection state is tracked here, and the result ignores
        // attachAccessory, stopMotion and any native error.
        return true;
    }

    @Override
    public void setParameter(String key, String value) {

    }

    @Override
    public void setMotorVoltageHandler(Handler handler) {
        // The motor voltage handler is registered through the native calibration setter.
        RoadRunnerNativeInterface.setCalibrationHandler(handler);
    }

    @Override
    public void setToSpeedControlWithConstraintMode() {

    }

    @Override
    public void setPoseHandler(Handler handler) {

    }

    @Override
    public void sendRufusBiosensorData(float pulse, float rssi) {

    }

    @Override
    public Handler getDynamicReconfigurationHandler() {
        // Always null, like getModuleStatusHandler.
        return null;
    }

	@Override
	public void setStateOfChargeHandler(Handler handler) {

	}

	@Override
	public void getParameter(String key) {

	}

	@Override
	public void setTargetSpeedKmPerHour(float targetSpeedKmPerHour) {
		// The speed is passed in km/h without conversion.
		RoadRunnerNativeInterface.setTargetSpeedKmPerHour(targetSpeedKmPerHour);
	}

	@Override
	public void setRemoteControlHandler(Handler handler) {

	}
}
