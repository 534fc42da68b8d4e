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
    public void setStatusHandler(Handler mStatusHandler) {

    }

    @Override
    public void setErrorHandler(Handler mErrorHandler) {

    }

    @Override
    public void setMotorHandler(Handler mMotorHandler) {

    }

    @Override
    public void attachAccessory(UsbAccessory receivedAccessory) {

    }

    @Override
    public void setSteeringHandler(Handler mSteeringHandler) {
        RoadRunnerNativeInterface.setStateHandler(mSteeringHandler);
    }

    @Override
    public void setRopeHandler(Handler mRopeHandler) {
        RoadRunnerNativeInterface.setStatusHandler(mRopeHandler);
    }

    @Override
    public void setSpeed(float newSpeed) {
        RoadRunnerNativeInterface.setTargetAngleRad(newSpeed);
    }

    @Override
    public void reset() {

    }

    @Override
    public void setTransferHandler(Handler mTransferHandler) {

    }

    @Override
    public Handler getTransferHandler() {
        // The returned handler comes from the native interface, not from any setter of this class.
        return RoadRunnerNativeInterface.getErrorHandler();
    }

    @Override
    public void stop() {
        RoadRunnerNativeInterface.setToPulseControlMode();
    }

    @Override
    public void setHarnessHandler(Handler mHarnessHandler) {

    }

    @Override
    public void setSafetyHandler(Handler mSafetyHandler) {

    }

    @Override
    public float getSpeed() {
        return RoadRunnerNativeInterface.getCurrentPositionMeters();
    }

    @Override
    public void setPositionHandler(Handler mPositionHandler) {

    }

    @Override
    public void start2() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void setSpeedHandler(Handler mSpeedHandler) {
        RoadRunnerNativeInterface.setSpeedHandler(mSpeedHandler);
    }

    @Override
    public void close() {
        RoadRunnerNativeInterface.releaseBrakes();
    }

    @Override
    public Handler getLogHandler() {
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
    public void setFeatureNotAvailableHandler(Handler featureNotAvailableHandler) {

    }

    @Override
    public void setRouteHandler(Handler routeHandler) {

    }

    @Override
    public void sendFile(RufusProtocol.RufusFileTransfer.FileTransferType fileType, RufusProtocol.CryptoType cryptoType,
            byte[] hash, int crc, String fileName, int fileLength,
            int numFiles) {

    }

    @Override
    public void disconnect() {
        // isConnected still reports true after this call.
        RoadRunnerNativeInterface.stopMotion();
    }

    @Override
    public void setAcceleration(float acceleration) {
        RoadRunnerNativeInterface.setTargetPulseBitPerMinute(acceleration);
    }

    @Override
    public void setConfigHandler(Handler mConfigHandler) {

    }

    @Override
    public void setMode(int mode) {

    }

    @Override
    public void setCommandHandler(Handler mCommandHandler) {
        RoadRunnerNativeInterface.setMotionHandler(mCommandHandler);
    }

    @Override
    public int getState() {
        return RoadRunnerNativeInterface.getLastError();
    }

    @Override
    public void setTarget(float currentSpeed, float direction, float turn) {

    }

    @Override
    public void setConnectionHandler(Handler connectionHandler) {

    }

    @Override
    public void setProgressHandler(Handler progressHandler) {

    }

    @Override
    public void calibrate() {
        RoadRunnerNativeInterface.initialize();
    }

    @Override
    public void zero() {
        RoadRunnerNativeInterface.resetPositionToZero();
    }

    @Override
    public void release() {

    }

    @Override
    public void setDoneHandler(Handler doneHandler) {
        RoadRunnerNativeInterface.setPositionHandler(doneHandler);
    }

    @Override
    public void enable() {

    }

    @Override
    public void disable() {

    }

    @Override
    public Handler getConfigHandler() {
        // This always returns null, so callers must handle a missing handler.
        return null;
    }

    @Override
    public void writeFile(byte[] data, String fileName) {

    }

    @Override
    public void initialize2() {

    }

    @Override
    public void resumeAfterSafetyStop() {
        initialize2();
    }

    @Override
    public void unlock() {
        RoadRunnerNativeInterface.setToSpeedControlMode();
    }

    @Override
    public void halt() {

    }

    @Override
    public void setInitHandler(Handler initHandler) {
        RoadRunnerNativeInterface.setBrakeHandler(initHandler);
    }

    @Override
    public void flush() {
        RoadRunnerNativeInterface.shutdown();
    }

    @Override
    public void rewind() {

    }

    @Override
    public int getErrorCode() {
        return RoadRunnerNativeInterface.getCurrentState();
    }

    @Override
    public void setCommandAckHandler(Handler commandAckHandler) {

    }

    @Override
    public void sync() {
        RoadRunnerNativeInterface.startMotion();
    }

    @Override
    public void setTimeoutHandler(Handler mTimeoutHandler) {
        RoadRunnerNativeInterface.setErrorHandler(mTimeoutHandler);
    }

    @Override
    public boolean isConnected() {
        // This always returns true. No connection state is tracked here, and the result ignores
        // attachAccessory, disconnect and any native error.
        return true;
    }

    @Override
    public void authenticate(String mUid, String mPw) {

    }

    @Override
    public void setRetryHandler(Handler mRetryHandler) {
        RoadRunnerNativeInterface.setCalibrationHandler(mRetryHandler);
    }

    @Override
    public void shutdown2() {

    }

    @Override
    public void setResultHandler(Handler resultHandler) {

    }

    @Override
    public void setPosition(float position, float order) {

    }

    @Override
    public Handler getCommandHandler() {
        return null;
    }

	@Override
	public void setDataHandler(Handler dataHandler) {

	}

	@Override
	public void setName(String speed) {

	}

	@Override
	public void setLimit(float speed) {
		// The value is handed to the native call unchanged, with no range check or unit
		// conversion.
		RoadRunnerNativeInterface.setTargetSpeedKmPerHour(speed);
	}

	@Override
	public void setEventHandler(Handler eventHandler) {

	}
}
