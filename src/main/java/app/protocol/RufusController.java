/*
 * Connects the app to a RUFUS device over a USB port. Command methods encode a request with
 * RufusMessageCodec and write the bytes to the port. A reader thread, started by
 * attachAccessory(), reads raw bytes in run() and passes them, together with CommandHandler, to
 * the codec's parser. CommandHandler applies a pending clock sync, then re-sends the received
 * Bundle to every registered handler whose key it carries, and caches the latest state, error and
 * position. The port type follows the connection type, which is set in the constructor and
 * replaced by update() when the observed DeviceConnection changes type.
 */
package app.protocol;

import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alvedor.rufus.protocol.RufusProtocol;

import activities.RunTabFragment;

import usb.comm.EncodedPort;
import usb.comm.Port;
import usb.comm.UsbAccessoryPort;
import usb.comm.UsbStreamPort;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import app.download.FileLogger;
import app.download.ServerClock;

import app.registry.RufusRegistry;

import app.rufus.control.RufusDevice;

import app.settings.DeviceConnection;
import app.settings.UserProfile;

/**
 * This class handles all interaction with the USB port and observes the connection settings. It can send messages to
 * and receive messages from the device and forwards the received data to the registered handlers.
 *
 * When the connection type changes, the port is closed and recreated for the new connection type.
 */

public class RufusController implements RufusDevice, Runnable, Observer {
    /**
     * Holds the simple class name, used as the log tag here and by CommandHandler through its
     * controller reference.
     */
    private final String tag = RufusController.class.getSimpleName();
    /**
     * Replaced by reconfigurePort() on each connection type change. It stays null when the
     * connection type is neither USB nor FTDI.
     */
    private Port port;
    private DeviceConnection.ConnectionType connectionType;
    /**
     * Set by attachAccessory(), run() and closeAccessory(). run() keeps looping while it is true.
     */
    private volatile boolean receiving;
    /**
     * Null until attachAccessory() opens the port. closeAccessory() interrupts it and sets it back
     * to null.
     */
    private Thread receiverThread;

    /**
     * Each handler below stays null until its setter is called. CommandHandler skips forwarding to
     * any null handler, so unregistered data is dropped.
     */
    private Handler errorHandler = null;
    private Handler pulseHandler = null;
    private Handler speedHandler = null;
    private Handler stateHandler = null;
    private Handler positionHandler = null;
    private Handler motorVoltageHandler = null;
    private Handler motorCurrentHandler = null;
    private Handler motorTemperatureHandler = null;
    private Handler beltVoltageHandler = null;
    private Handler parameterHandler = null;
    private Handler debugLogHandler = null;
    private Handler moduleStatusHandler = null;

    private Handler posePositionHandler = null;
    private Handler imuHandler = null;
    private Handler gpsLatitudeHandler = null;
    private Handler routeLatitudeHandler = null;
    private Handler autopilotStatusHandler = null;
    private Handler trainingProgramHandler = null;
    private Handler heartRateHandler = null;

    private Handler velocitySetpointHandler = null;
    private Handler trainingExecutionHandler = null;
    private Handler commandedVelocityHandler = null;
    private Handler batteryHandler = null;
    private Handler remoteControlHandler = null;


    /**
     * Holds the last state reported by the device; getCurrentState() returns 1000 until a state
     * message is forwarded. Like currentError and currentPosition, it is written only on the
     * reader's handling path and only while the matching handler is registered.
     */
    private int currentState = 1000;
    private int currentError = 0;
    private float currentPosition = 0;
    /**
     * Starts true, so the first incoming bundle carrying rufusSystemTimeInMs can set the clock
     * offset without any call to scheduleClockUpdate().
     */
    private boolean awaitingTimeSync = true;
    /**
     * Receives every bundle parsed from the device and fans it out to the handlers in the fields
     * above.
     */
    private Handler commandHandler;

    /**
     * A single codec instance both builds outgoing frames for the command methods and parses
     * incoming bytes on the reader thread.
     */
    private RufusMessageCodec commandEncoder = new RufusMessageCodec();

    /**
     * Creation of the RufusController that wraps the RUFUS communication.
     *
     * @param connection Connection type e.g USB Accessory.
     */
    public RufusController(DeviceConnection.ConnectionType connection) {
        this.connectionType = connection;
        // The port must exist before attachAccessory() is called, because that method calls
        // setAccessory() on it without a null check.
        reconfigurePort();
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // parsed messages are handled on that thread, not on the reader thread.
        this.commandHandler = new CommandHandler(this);
    }

    /**
     * Creates a new instance of the configured connection type {@link Port} for this handler.
     */
    private synchronized void reconfigurePort() {
        // Closes the old port before it is replaced, so a connection type switch never leaves two
        // ports open.
        if (this.port != null) {
            FileLogger.info(tag, "Connection type changed: closing port");
            this.port.close();
            this.port = null;
        }
        // USB uses a stream port. FTDI wraps an accessory port in EncodedPort, which sits between
        // this class and the raw accessory. Any other value leaves port null, and run() then stops
        // receiving on its next pass.
        switch (this.connectionType) {
            case USB:
                this.port = new UsbStreamPort();
                FileLogger.info(this.tag, "Using USBAccessory connection type.");
                break;
            case FTDI:
                this.port = new EncodedPort(new UsbAccessoryPort());
                FileLogger.info(this.tag, "Using FTDIAccessory connection type.");
                break;
            default:
                break;
        }
    }

    @Override
    public void setDynamicReconfiguration(Handler handler){
        this.parameterHandler = handler;
    }

    @Override
    public void setHeartRateSetpointHandler(Handler handler){
        this.heartRateHandler = handler;
    }

    @Override
    public void setCommandedMotorSpeedsHandler(Handler motor_handler){ commandedVelocityHandler = motor_handler; }

    @Override
    public void attachAccessory(UsbAccessory accessory) {
        // The accessory is handed to whichever port reconfigurePort() created for the current
        // connection type.
        this.port.setAccessory(accessory);
        // The reader thread starts only if open() succeeds.
        if (this.port.open()) {
            // The thread runs this object's run(). It is given a fixed name so that it is easy to
            // find in thread dumps.
            this.receiverThread = new Thread(null, this, "RufusUsbRecieverWorker");
            this.receiverThread.start();
            // run() also sets this flag when it starts, so the loop begins whether or not this
            // line runs first.
            this.receiving = true;
        } else {
            // With no reader thread, nothing from the device is parsed and no handler fires until
            // the accessory is attached again.
            FileLogger.error(this.tag, "Failed to open port!");
        }
    }




    @Override
    public void setStateHandler(Handler handler){
        this.stateHandler = handler;
    }

    @Override
    public void setBeltVoltageHandler(Handler handler){
        this.beltVoltageHandler = handler;
    }


    @Override
    public void setTargetAngleRad(float targetAngleRad){
        FileLogger.debug(this.tag, "setTargetAngleRad()");
        byte[] data = commandEncoder.buildSetTargetAngle(targetAngleRad);
        this.port.write(data);
    }

    @Override
    public void scheduleClockUpdate(){ awaitingTimeSync = true; }

    @Override
    public void setModuleStatusHandler(Handler handler){
        this.moduleStatusHandler = handler;
    }

    @Override
    public Handler getErrorHandler(){
        return errorHandler;
    }


    /**
     * Called by CommandHandler once a sync attempt has finished. It is not cleared when the
     * reported time is negative.
     */
    public void clearAwaitingTimeSync() {
        this.awaitingTimeSync = false;
    }


    @Override
    public void setToPulseControlMode(){
        FileLogger.debug(this.tag, "setToPulseControlMode()");
        byte[] data = commandEncoder.buildSetToPulseControlMode();
        this.port.write(data);
    }

    public boolean getAwaitingTimeSync() {
        return this.awaitingTimeSync;
    }


    @Override
    public void setMotorTemperatureHandler(Handler handler){
        this.motorTemperatureHandler = handler;
    }

    @Override
    public void setImuHandler(Handler handler){
        this.imuHandler = handler;
    }


    @Override
    public float getCurrentPositionMeters(){
        return currentPosition;
    }


    @Override
    public void setGPSHandler(Handler handler){
        this.gpsLatitudeHandler = handler;
    }

    @Override
    public void startAutopilot(){
        FileLogger.debug(this.tag, "startAutopilot()");
        byte[] data = commandEncoder.buildStartAutopilot();
        this.port.write(data);
    }

    @Override
    public void setToPulseControlWithConstraintMode(){
        FileLogger.debug(this.tag, "setToPulseControlWithConstraintMode()");
        byte[] data = commandEncoder.buildSetToPulseControlWithConstraintMode();
        this.port.write(data);
    }

    @Override
    public void setPulseHandler(Handler pulse_handler){
        this.pulseHandler = pulse_handler;
    }


    @Override
    public void releaseBrakes(){
        FileLogger.debug(this.tag, "releaseBrakes()");
        byte[] data = commandEncoder.buildReleaseBrakes();
        this.port.write(data);
    }


    @Override
    public Handler getStateHandler(){ return stateHandler; }

    @Override
    public void setLogHandler(Handler log_handler){ this.stateHandler = log_handler; }

    @Override
    public void setSpeedHandler(Handler speed_handler){ this.speedHandler = speed_handler; }

    @Override
    public void setTrainingExecutionHandler(Handler handler){ this.trainingExecutionHandler = handler; }

    @Override
    public void setRouteHandler(Handler route_handler){ this.routeLatitudeHandler = route_handler; }




    @Override
    public void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType,
                         RufusProtocol.CryptoType cryptoType,
                         byte[] chunk,
                         int length,
                         String path,
                         int fileSequenceNumber,
                         int lastFileSequenceNumber) {
        FileLogger.debug(this.tag, "sendRufusFileChunk()");
        // The length and both sequence numbers travel together in one message per chunk.
        final byte[] msg = commandEncoder.buildFileTransfer(fileTransferType, cryptoType, chunk, length, path, fileSequenceNumber, lastFileSequenceNumber);
        this.port.write(msg);
    }



    @Override
    public void stopMotion(){
        FileLogger.debug(this.tag, "stopMotion()");
        byte[] data = commandEncoder.buildStopMotion();
        this.port.write(data);
    }


    @Override
    public void setTargetPulseBeatPerMinute(float targetPulseBeatPerMinute){
        FileLogger.debug(this.tag, "setTargetPulseBeatPerMinute()");
        byte[] data = commandEncoder.buildSetTargetPulse(targetPulseBeatPerMinute);
        this.port.write(data);
    }


    @Override
    public void setAutopilotHandler(Handler handler){
        this.autopilotStatusHandler = handler;
    }


    @Override
    public void sendRufusBiosensorStatus(int status){
        FileLogger.debug(this.tag, "sendRufusBiosensorStatus()");
        byte[] msg = commandEncoder.buildBioSensorStatus(status);
        this.port.write(msg);
    }


    @Override
    public void setMotorCurrentHandler(Handler handler){
        this.motorCurrentHandler = handler;
    }


    @Override
    public int getLastError(){
        return currentError;
    }


    @Override
    public void sendRufusCompassData(float x, float y, float z){
        FileLogger.debug(this.tag, "sendRufusOrientationSensorData()");
        final byte[] msg = commandEncoder.buildCompassData(x, y, z);
        this.port.write(msg);
    }


    @Override
    public void setTrainingProgramHandler(Handler handler){
        this.trainingProgramHandler = handler;
    }

    @Override
    public void setDebugLogDataHandler(Handler handler){
        this.debugLogHandler = handler;
    }

    @Override
    public void initialize(){
        FileLogger.debug(this.tag, "initialize()");
        byte[] data = commandEncoder.buildInitialize();
        this.port.write(data);
    }


    @Override
    public void resetPositionToZero(){
        FileLogger.debug(this.tag, "resetPositionToZero()");
        byte[] data = commandEncoder.buildResetOdometry();
        this.port.write(data);
    }


    @Override
    public void stopAutopilot(){
        FileLogger.debug(this.tag, "stopAutopilot()");
        byte[] data = commandEncoder.buildStopAutopilot();
        this.port.write(data);
    }

    @Override
    public void setDoneHandler(Handler done_handler){
        this.speedHandler = done_handler;
    }


    @Override
    public void setToManualMode(){
        FileLogger.debug(this.tag, "setToManualMode()");
        byte[] data = commandEncoder.buildSetToManualMode();
        this.port.write(data);
    }


    @Override
    public void setToTrainingProgramMode(){
        FileLogger.debug(this.tag, "setToTrainingProgramMode()");
        byte[] data = commandEncoder.buildSetToTrainingProgramMode();
        this.port.write(data);
    }


    @Override
    public Handler getModuleStatusHandler(){
        return moduleStatusHandler;
    }


    @Override
    public void sendRufusRawTrainingProgram(byte[] file, String path){
        FileLogger.debug(this.tag, "sendRufusRawTrainingProgram()");
        // Unlike the other senders, this one catches any exception from encoding or writing. It
        // logs the failure, and the caller gets no signal.
        try {
            final byte[] msg = commandEncoder.buildTrainingExecutable(file, path);
            this.port.write(msg);
        } catch (Exception e) {
            FileLogger.error(this.tag, "sendRufusRawTrainingProgram() failed: ");
            e.printStackTrace();
        }
    }


    @Override
    public void confirmOperation(){
        FileLogger.debug(this.tag, "confirmOperation()");
        byte[] data = commandEncoder.buildConfirmOperation();
        this.port.write(data);
    }

    @Override
    public void resumeAfterSafetyStop(){
        confirmOperation();
    }


    @Override
    public void setToSpeedControlMode(){
        FileLogger.debug(this.tag, "setToSpeedControlMode()");
        byte[] data = commandEncoder.buildSetToSpeedControlMode();
        this.port.write(data);
    }


    @Override
    public void sendRufusSetRTCTime(){
        FileLogger.debug(this.tag, "sendRufusSetRTCTime()");
        byte[] data = commandEncoder.buildSetRtcTimeToNow();
        this.port.write(data);
    }

    @Override
    public void setPositionHandler(Handler handler){
        this.positionHandler = handler;
    }

    @Override
    public void shutdown(){
        FileLogger.debug(this.tag, "shutdown()");
        byte[] data = commandEncoder.buildShutdown();
        this.port.write(data);
    }


    @Override
    public void keepCommunicationAlive(){
        FileLogger.debug(this.tag, "keepCommunicationAlive()");
        byte[] msg = commandEncoder.buildKeepAlive();
        this.port.write(msg);
    }


    @Override
    public int getCurrentState(){
        return currentState;
    }


    @Override
    public void setVelocitySetpointHandler(Handler handler){
        this.velocitySetpointHandler = handler;
    }


    @Override
    public void startMotion() {
        FileLogger.debug(this.tag, "startMotion()");
        byte[] msg = commandEncoder.buildStartMotion();
        port.write(msg);
    }



    @Override
    public void setErrorHandler(Handler handler) {
        this.errorHandler = handler;
    }



    @Override
    public boolean closeAccessory() {
        boolean state;
        // Stop receiver thread
        try {
            // Stops the reader only if one is running. Clearing receiving makes run() exit once
            // its current read returns. The interrupt alone does not stop the loop.
            if (this.receiverThread != null) {
                this.receiverThread.interrupt();
                this.receiverThread = null;
                this.receiving = false;
            }
        } catch (Exception e) {
            FileLogger.error(this.tag, "Error closing read thread", e);
        }
        // The port is closed even when no reader thread exists. The return value is passed
        // straight through from Port.close().
        state = this.port.close();
        FileLogger.debug(this.tag, "shutdown() state = " + state);
        return state;
    }


    @Override
    public void setParameter(String key, String value){
        FileLogger.debug(this.tag, "setParameter()");
        byte[] data = commandEncoder.buildSetParameter(key, value);
        this.port.write(data);
    }

    @Override
    public void setMotorVoltageHandler(Handler handler){
        this.motorVoltageHandler = handler;
    }


    @Override
    public void run() {
        // A single 16 KiB buffer is reused for every read. Each chunk is copied out before
        // parsing, so the next read cannot overwrite bytes the parser still holds.
        final byte[] receiveBuffer = new byte[16 * 1024];
        int len = 0;
        this.receiving = true;
        while (this.receiving) {
            try {
                // this.port is read on every pass, so a port replaced by update() is used from the
                // next read onward without restarting the thread.
                Port currentPort = this.port;
                if (currentPort != null) {
                    // A returned length of 0 or less means nothing is parsed on this pass, and the
                    // loop tries again.
                    len = currentPort.read(receiveBuffer);
                    FileLogger.debug("RufusUSB listener", "received: " + len + "bytes");
                } else {
                    FileLogger.error(this.tag, "port is null, disabling receiving thread");
                    this.receiving = false;
                    len = 0;
                }
            } catch (IOException e) {
                FileLogger.error(this.tag, "buffer response size is: " + len, e);
                this.receiving = false;
                len = 0;
            }

            if (len > 0) {
                // Copies exactly len bytes. For example, a 40-byte read gives the parser a 40-byte
                // array and not the whole 16 KiB buffer.
                final byte[] readBuffer = new byte[len];
                for (int idx = 0; idx < len; idx++) {
                    readBuffer[idx] = receiveBuffer[idx];
                }

                // The codec splits the bytes into messages and hands them to commandHandler, which
                // processes them on its own Looper thread.
                commandEncoder.parseMessages(readBuffer, commandHandler);
            }
        }
        this.receiving = false;
    }


    @Override
    public void setToSpeedControlWithConstraintMode(){
        FileLogger.debug(this.tag, "setToSpeedControlWithConstraintMode()");
        byte[] data = commandEncoder.buildSetToVelocityControlWithConstraintMode();
        this.port.write(data);
    }

    @Override
    public void setPoseHandler(Handler handler){
        this.posePositionHandler = handler;
    }


    @Override
    public void sendRufusBiosensorData(float pulse, float rssi){
        FileLogger.debug(this.tag, "sendRufusBiosensorData()");
        final byte[] msg = commandEncoder.buildBioSensorData(pulse, rssi);
        this.port.write(msg);
    }


    @Override
    public Handler getDynamicReconfigurationHandler(){
        return parameterHandler;
    }


    @Override
    public void setStateOfChargeHandler(Handler handler){
        this.batteryHandler = handler;
    }

    @Override
    public void setRemoteControlHandler(Handler handler){
        this.remoteControlHandler = handler;
    }


    @Override
    public void setTargetSpeedKmPerHour(float targetSpeedKmPerHour){
        FileLogger.debug(this.tag, "setTargetSpeedKmPerHour()");
        byte[] data = commandEncoder.buildSetTargetVelocity(targetSpeedKmPerHour);
        this.port.write(data);
    }


    @Override
    public void getParameter(String key){
        FileLogger.debug(this.tag, "getParameter()");
        byte[] data = commandEncoder.buildGetParameter(key);
        this.port.write(data);
    }


    @Override
    public void update(Observable transport, Object settings) {
        // Notifications from any other Observable are ignored.
        if (transport instanceof DeviceConnection) {
            DeviceConnection conn = (DeviceConnection) transport;
            if (conn.getConnectionType() != this.connectionType) {
                FileLogger.info(tag, "ConnectionType change detected");
                this.connectionType = conn.getConnectionType();
                // This does not reopen the new port or reattach the accessory. attachAccessory()
                // must be called again before the new port can read.
                reconfigurePort();
            }
        }
    }


    /**
     * Handles the messages parsed from the device. While a time sync is pending, the RUFUS system time is used to
     * update the clock offset (FTDI connections only). Afterwards each piece of information is forwarded to the
     * registered handlers.
     */
    private static class CommandHandler extends Handler {
        /**
         * A weak reference lets the controller be garbage-collected while messages are still
         * queued. Once it is gone, handleMessage() does nothing.
         */
        private final WeakReference<RufusController> controller;

        CommandHandler(RufusController ctrl) {
            this.controller = new WeakReference<>(ctrl);
        }

        @Override
        public void handleMessage(Message msg) {
            RufusController ctrl = this.controller.get();
            if (ctrl != null) {
                FileLogger.debug(ctrl.tag, "commandHandler hangles message: " + msg);

                // The same Bundle is attached to every forwarded Message, so all receiving
                // handlers share one object, and one bundle can reach several handlers if it
                // carries several keys.
                Bundle bundle = msg.getData();

                // Time sync runs once per scheduleClockUpdate(): the flag is cleared after a valid FTDI
                // time has been applied, or right away on other connection types. scheduleClockUpdate()
                // arms it again, so the next message carrying rufusSystemTimeInMs updates the clock
                // offset.
                if (bundle.containsKey("rufusSystemTimeInMs") && ctrl.getAwaitingTimeSync()) {
                    // The connection type comes from the registry's current connection, not from
                    // the controller's own connectionType field.
                    boolean useRufusTime = RufusRegistry.getInstance().getConnection().getConnectionType() ==
                            DeviceConnection.ConnectionType.FTDI;
                    if (useRufusTime) {
                        FileLogger.info(ctrl.tag, "Updating time offset from RUFUS");
                        long rufusTimeInMs = bundle.getLong("rufusSystemTimeInMs");
                        // A negative time is logged and the flag is left set, so the next bundle
                        // carrying a system time triggers another attempt.
                        if (rufusTimeInMs < 0) {
                            FileLogger.error(ctrl.tag, "Unable to update time offset: RUFUS time invalid");
                        } else {
                            FileLogger.info(ctrl.tag, "RUFUS time: " + new Date(rufusTimeInMs));
                            FileLogger.info(ctrl.tag, "Tablet time: " + new Date(System.currentTimeMillis()));

                            // The offset is read before and after setOffset() so the two values
                            // can be compared below.
                            long oldAppStartTimePOSIX = ServerClock.getOffset();
                            FileLogger.info(ctrl.tag, "Old time from Clock: " + new Date(ServerClock.getCurrentTime()) + " (offset " + oldAppStartTimePOSIX / 1000 + " s)");

                            ServerClock.setOffset(rufusTimeInMs);

                            long newAppStartTimePOSIX = ServerClock.getOffset();
                            FileLogger.info(ctrl.tag, "New time from Clock: " + new Date(ServerClock.getCurrentTime()) + " (offset " + newAppStartTimePOSIX / 1000 + " s)");
                            if (oldAppStartTimePOSIX != newAppStartTimePOSIX) {
                                FileLogger.debug(ctrl.tag, "Offset changed!");
                                // Acts only when the offset drops by more than 60000 ms. For
                                // example, old 200000 and new 100000 give 100000, so the session
                                // stamp and state log are reset. Old 100000 and new 200000 give
                                // -100000, and nothing is reset.
                                if (oldAppStartTimePOSIX - newAppStartTimePOSIX > 60000) {
                                    FileLogger.debug(ctrl.tag, "Resetting app start stamped folder name");
                                    DeviceConnection.StoragePaths.refreshSessionStamp();

                                    FileLogger.debug(ctrl.tag, "Resetting USB state logger");
                                    RunTabFragment.restartStateLog();
                                }
                            }
                            ctrl.clearAwaitingTimeSync();
                        }
                    } else {
                        // On non-FTDI connections the clock is left alone, and the flag is cleared
                        // so this branch runs only once per scheduleClockUpdate().
                        FileLogger.info(ctrl.tag, "Not using time from daemon: connection type is not FTDI");
                        // The flag is cleared even though no time is applied. Otherwise this
                        // branch would run for every bundle carrying rufusSystemTimeInMs.
                        ctrl.clearAwaitingTimeSync();
                    }
                }

                // Forward data as appropriate
                if ((bundle.get("currentError") != null) && ctrl.errorHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.errorHandler);
                    newMsg.sendToTarget();
                    // The cached error updates only on this branch, so it stays unchanged while
                    // errorHandler is null.
                    ctrl.currentError = bundle.getInt("currentError");
                }
                if (bundle.get("currentModuleCode") != null && ctrl.moduleStatusHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.moduleStatusHandler);
                    newMsg.sendToTarget();
                }

                if ((bundle.get("currentPulse") != null) && ctrl.pulseHandler != null) {
                    // -1 marks a value as unavailable, and such bundles are not forwarded.
                    // Bundle.getFloat() returns 0 when the value under the key is not a float, so
                    // that case is forwarded as usual.
                    if (bundle.getFloat("currentPulse") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.pulseHandler);
                        newMsg.sendToTarget();
                    }
                }

                if ((bundle.get("currentSpeed") != null) && ctrl.speedHandler != null) {
                    if (bundle.getFloat("currentSpeed") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.speedHandler);
                        newMsg.sendToTarget();
                    }
                }

                if ((bundle.get("currentState") != null) && ctrl.stateHandler != null) {
                    FileLogger.debug(ctrl.tag, "commandHandler is firing state handler.");
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.stateHandler);
                    newMsg.sendToTarget();
                    // The cached state is written after the message is queued. Target handlers run
                    // later, on their own Loopers.
                    ctrl.currentState = bundle.getInt("currentState");
                }

                if ((bundle.get("currentPosition") != null) && ctrl.positionHandler != null) {
                    // The cached position advances only for values other than -1, so
                    // getCurrentPositionMeters() keeps the last real reading.
                    if (bundle.getFloat("currentPosition") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.positionHandler);
                        newMsg.sendToTarget();
                        ctrl.currentPosition = bundle.getFloat("currentPosition");
                    }
                }

                if (bundle.get("currentMotorVoltage") != null && ctrl.motorVoltageHandler != null) {
                    if (bundle.getFloat("currentMotorVoltage") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.motorVoltageHandler);
                        newMsg.sendToTarget();
                    }
                }

                if (bundle.get("currentMotorCurrent") != null && ctrl.motorCurrentHandler != null) {
                    if (bundle.getFloat("currentMotorCurrent") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.motorCurrentHandler);
                        newMsg.sendToTarget();
                    }
                }

                if (bundle.get("currentMotorTemperature") != null && ctrl.motorTemperatureHandler != null) {
                    if (bundle.getFloat("currentMotorTemperature") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.motorTemperatureHandler);
                        newMsg.sendToTarget();
                    }
                }

                if (bundle.get("currentBeltVoltage") != null && ctrl.beltVoltageHandler != null) {
                    if (bundle.getFloat("currentBeltVoltage") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.beltVoltageHandler);
                        newMsg.sendToTarget();
                    }
                }

                if ((bundle.get("rufusParameterKey") != null) && ctrl.parameterHandler != null) {
                    FileLogger.debug(ctrl.tag, "commandHandler is firing dynamicReconfigurationHandler.");
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.parameterHandler);
                    newMsg.sendToTarget();
                }

                if ((bundle.get("debug_log_data") != null) && ctrl.debugLogHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.debugLogHandler);
                    newMsg.sendToTarget();
                }

                if (bundle.get("currentPosePositionX") != null && ctrl.posePositionHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.posePositionHandler);
                    newMsg.sendToTarget();
                }

                if (bundle.get("currentIMUOrientationRoll") != null && ctrl.imuHandler != null) {
                    // Forwarded if either field differs from -1. A missing key reads as 0 and so
                    // counts as differing: a bundle with only roll and linear acceleration X = -1
                    // is still forwarded when angular velocity roll is absent.
                    if (bundle.getFloat("currentIMULinearAccelerationX") != -1f || bundle.getFloat("currentIMUAngularVelocityRoll") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.imuHandler);
                        newMsg.sendToTarget();
                    }
                }

                if (bundle.get("currentGPSLatitude") != null && ctrl.gpsLatitudeHandler != null) {
                    // The float literal -1f widens to exactly -1.0, so only a latitude of exactly
                    // -1.0 is skipped.
                    if (bundle.getDouble("currentGPSLatitude") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.gpsLatitudeHandler);
                        newMsg.sendToTarget();
                    }
                }

                if (bundle.get("currentRouteLatitude") != null && ctrl.routeLatitudeHandler != null) {
                    if (bundle.getDouble("currentRouteLatitude") != -1f) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.routeLatitudeHandler);
                        newMsg.sendToTarget();
                    }
                }

                if (bundle.get("currentAutopilotStatus") != null && ctrl.autopilotStatusHandler != null) {
                    // getInt() returns 0 for a missing or non-int value, so only an explicit -1
                    // blocks forwarding.
                    if (bundle.getInt("currentAutopilotStatus") != -1) {
                        Message newMsg = Message.obtain();
                        newMsg.setData(bundle);
                        newMsg.setTarget(ctrl.autopilotStatusHandler);
                        newMsg.sendToTarget();
                    }
                }

                if(bundle.get("trainingProgramSeries") != null && ctrl.trainingProgramHandler != null){
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.trainingProgramHandler);
                    newMsg.sendToTarget();
                }

                if (bundle.get("currentHeartRateSetpoint") != null && ctrl.heartRateHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.heartRateHandler);
                    newMsg.sendToTarget();
                }

                // The user profile is looked up once per bundle and shared by both velocity
                // setpoint checks below.
                DeviceConnection conn = RufusRegistry.getInstance().getConnection();
                UserProfile user = null;
                if (conn != null) {
                    user = conn.getUser();
                }

                // A plain velocity setpoint is forwarded only when the user has no pulse
                // constraint. The constraint variant below is forwarded only when one is present.
                // Both use the same handler, so it receives just one of the two kinds for a given
                // profile.
                if (bundle.get("currentVelocitySetpoint") != null && ctrl.velocitySetpointHandler != null) {
                    if (user != null) {
                        if (!user.getPreferences().getPulseConstraint().isPresent()) {
                            Message newMsg = Message.obtain();
                            newMsg.setData(bundle);
                            newMsg.setTarget(ctrl.velocitySetpointHandler);
                            newMsg.sendToTarget();
                        }else {
                            FileLogger.debug(ctrl.tag, "Ignoring currentVelocitySetpoint: " +
                                    "pulse constraint set");
                        }
                    } else {
                        // Without a user profile the setpoint is dropped, because the code cannot
                        // decide which variant applies.
                        FileLogger.warn(ctrl.tag, "Could not forward currentVelocitySetpoint: " +
                                "user null, unable to determine if pulse constraint is set");
                    }
                }

                if (bundle.get("currentVelocityConstraintSetpoint") != null && ctrl.velocitySetpointHandler != null) {
                    if (user != null) {
                        if(user.getPreferences().getPulseConstraint().isPresent()) {
                            Message newMsg = Message.obtain();
                            newMsg.setData(bundle);
                            newMsg.setTarget(ctrl.velocitySetpointHandler);
                            newMsg.sendToTarget();
                        }else {
                            FileLogger.debug(ctrl.tag, "Ignoring currentVelocityConstraintSetpoint: " +
                                    "no pulse constraint set");
                        }
                    } else {
                        FileLogger.error(ctrl.tag, "Could not forward currentVelocityConstraintSetpoint: " +
                                "user null, unable to determine if pulse constraint is set");
                    }
                }

                // getInt() returns 0 when currentModuleCode is absent, so bundles without the key
                // never match 12. A matching bundle also reaches moduleStatusHandler through the
                // earlier check.
                if(bundle.getInt("currentModuleCode") == 12 && ctrl.trainingExecutionHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.trainingExecutionHandler);
                    newMsg.sendToTarget();
                }

                // Commanded speeds, state of charge and remote control voltage are forwarded
                // unfiltered, with no -1 check.
                if (bundle.get("currentCommandedVelocitySetpoint") != null && ctrl.commandedVelocityHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.commandedVelocityHandler);
                    newMsg.sendToTarget();
                }

                if (bundle.get("stateOfCharge") != null && ctrl.batteryHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.batteryHandler);
                    newMsg.sendToTarget();
                }
                if (bundle.get("remoteControlVoltage") != null && ctrl.remoteControlHandler != null) {
                    Message newMsg = Message.obtain();
                    newMsg.setData(bundle);
                    newMsg.setTarget(ctrl.remoteControlHandler);
                    newMsg.sendToTarget();
                }
            }
        }
    }


}
