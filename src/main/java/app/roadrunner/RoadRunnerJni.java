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

    public RoadRunnerJni() {
        // Load JNI library
        FileLogger.info("RufusJNI", "Loading C++ library.");
        // The native methods link only after this library is loaded, so a RoadRunnerJni must be
        // constructed before any RoadRunnerNativeInterface call. Loading the same library again
        // from the same class loader has no further effect, so extra instances add only the log
        // line.
        System.loadLibrary("roadrunner-jni");
    }

    /**
     * The handler is neither stored nor forwarded, so nothing is ever posted to it from here.
     */
    @Override
    public void setDynamicReconfiguration(Handler mStatusHandler) {

    }

    @Override
    public void setHeartRateSetpointHandler(Handler mErrorHandler) {

    }

    @Override
    public void setCommandedMotorSpeedsHandler(Handler mMotorHandler) {

    }

    @Override
    public void attachAccessory(UsbAccessory receivedAccessory) {

    }

    @Override
    public void setStateHandler(Handler mSteeringHandler) {
        RoadRunnerNativeInterface.setStateHandler(mSteeringHandler);
    }

    @Override
    public void setBeltVoltageHandler(Handler mRopeHandler) {
        RoadRunnerNativeInterface.setStatusHandler(mRopeHandler);
    }

    @Override
    public void setTargetAngleRad(float newSpeed) {
        RoadRunnerNativeInterface.setTargetAngleRad(newSpeed);
    }

    @Override
    public void scheduleClockUpdate() {

    }

    @Override
    public void setModuleStatusHandler(Handler mTransferHandler) {

    }

    @Override
    public Handler getErrorHandler() {
        // The returned handler comes from the native interface, not from any setter of this class.
        return RoadRunnerNativeInterface.getErrorHandler();
    }

    @Override
    public void setToPulseControlMode() {
        RoadRunnerNativeInterface.setToPulseControlMode();
    }

    @Override
    public void setMotorTemperatureHandler(Handler mHarnessHandler) {

    }

    @Override
    public void setImuHandler(Handler mSafetyHandler) {

    }

    @Override
    public float getCurrentPositionMeters() {
        return RoadRunnerNativeInterface.getCurrentPositionMeters();
    }

    @Override
    public void setGPSHandler(Handler mPositionHandler) {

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
        return RoadRunnerNativeInterface.getStateHandler();
    }

    @Override
    public void setLogHandler(Handler logHandler) {
        RoadRunnerNativeInterface.setStateHandler(logHandler);
    }

    @Override
    public void setPulseHandler(Handler pulseHandler) {

    }

    @Override
    public void setTrainingExecutionHandler(Handler featureNotAvailableHandler) {

    }

    @Override
    public void setRouteHandler(Handler routeHandler) {

    }

    @Override
    public void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileType, RufusProtocol.CryptoType cryptoType,
            byte[] hash, int crc, String fileName, int fileLength,
            int numFiles) {

    }

    @Override
    public void stopMotion() {
        // isConnected still reports true after this call.
        RoadRunnerNativeInterface.stopMotion();
    }

    @Override
    public void setTargetPulseBeatPerMinute(float acceleration) {
        RoadRunnerNativeInterface.setTargetPulseBitPerMinute(acceleration);
    }

    @Override
    public void setAutopilotHandler(Handler mConfigHandler) {

    }

    @Override
    public void sendRufusBiosensorStatus(int mode) {

    }

    @Override
    public void setMotorCurrentHandler(Handler mCommandHandler) {
        RoadRunnerNativeInterface.setMotionHandler(mCommandHandler);
    }

    @Override
    public int getLastError() {
        return RoadRunnerNativeInterface.getLastError();
    }

    @Override
    public void sendRufusCompassData(float currentSpeed, float direction, float turn) {

    }

    @Override
    public void setTrainingProgramHandler(Handler connectionHandler) {

    }

    @Override
    public void setDebugLogDataHandler(Handler progressHandler) {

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
        // This always returns null, so callers must handle a missing handler.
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
    public void setPositionHandler(Handler initHandler) {
        RoadRunnerNativeInterface.setBrakeHandler(initHandler);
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
        return RoadRunnerNativeInterface.getCurrentState();
    }

    @Override
    public void setVelocitySetpointHandler(Handler commandAckHandler) {

    }

    @Override
    public void startMotion() {
        RoadRunnerNativeInterface.startMotion();
    }

    @Override
    public void setErrorHandler(Handler mTimeoutHandler) {
        RoadRunnerNativeInterface.setErrorHandler(mTimeoutHandler);
    }

    @Override
    public boolean closeAccessory() {
        // This always returns true. No connection state is tracked here, and the result ignores
        // attachAccessory, disconnect and any native error.
        return true;
    }

    @Override
    public void setParameter(String mUid, String mPw) {

    }

    @Override
    public void setMotorVoltageHandler(Handler mRetryHandler) {
        RoadRunnerNativeInterface.setCalibrationHandler(mRetryHandler);
    }

    @Override
    public void setToSpeedControlWithConstraintMode() {

    }

    @Override
    public void setPoseHandler(Handler resultHandler) {

    }

    @Override
    public void sendRufusBiosensorData(float position, float order) {

    }

    @Override
    public Handler getDynamicReconfigurationHandler() {
        return null;
    }

	@Override
	public void setStateOfChargeHandler(Handler dataHandler) {

	}

	@Override
	public void getParameter(String speed) {

	}

	@Override
	public void setTargetSpeedKmPerHour(float speed) {
		// The value is handed to the native call unchanged, with no range check or unit
		// conversion.
		RoadRunnerNativeInterface.setTargetSpeedKmPerHour(speed);
	}

	@Override
	public void setRemoteControlHandler(Handler eventHandler) {

	}
}
