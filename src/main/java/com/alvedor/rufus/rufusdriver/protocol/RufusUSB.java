/*
 * Links the app to the RUFUS device over a USB accessory connection, in both directions. Each
 * command method asks ProtocolCommandMapper for an encoded byte message and writes it to the
 * current ICommunicationPort. setupConnection picks that port from the connection type and
 * rebuilds it whenever the observed System reports a different type. Once setUsbAccessory opens
 * the port, a worker thread executes run(), reads raw bytes and hands them to the mapper together
 * with the inner CommandHandler. CommandHandler checks the keys of each incoming Bundle and
 * forwards it to every registered listener Handler whose key is present and, for most numeric
 * readings, not -1; it caches the latest error, state and position for the getters and applies a
 * clock correction from the device's timestamp while one is scheduled.
 */
package com.alvedor.rufus.rufusdriver.protocol;

import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.CoreConnectionType;
import com.alvedor.rufus.environment.System.SystemPaths;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.gui.tab.RunFragment;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.rufusdriver.api.IRufus;
import com.alvedor.rufus.rufusdriver.usb.EncodedCommunicationPort;
import com.alvedor.rufus.rufusdriver.usb.FTDIAccessory;
import com.alvedor.rufus.rufusdriver.usb.ICommunicationPort;
import com.alvedor.rufus.rufusdriver.usb.USBAccessory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays three roles at once: the IRufus command API, the Runnable body of its own receive thread,
 * and an Observer of System that reacts to connection-type changes.
 */
public class RufusUSB implements IRufus, Runnable, Observer {
    private final String TAG = RufusUSB.class.getSimpleName();

    /**
     * Listener Handlers registered from outside through the setters below. Each stays null until
     * set, and CommandHandler skips any category whose Handler is null, so incoming data of that
     * kind is dropped rather than kept for later.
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
    private Handler dynamicReconfigurationHandler = null;
    private Handler debugLogDataHandler = null;
    private Handler moduleStatusHandler = null;
    private Handler fileTransferProgressHandler = null;
    private Handler poseHandler = null;
    private Handler imuHandler = null;
    private Handler gpsHandler = null;
    private Handler routeHandler = null;
    private Handler autopilotHandler = null;
    private Handler trainingProgramHandler = null;
    private Handler heartRateSetpointHandler = null;
    private Handler velocitySetpointHandler = null;
    private Handler trainingExecutionHandler = null;
    private Handler commandedMotorSpeedsHandler = null;
    private Handler stateOfChargeHandler = null;
    private Handler remoteControlHandler = null;

    /**
     * Compared with System's value in update(); only a real change leads to a port rebuild.
     */
    private CoreConnectionType connectionType;
    /**
     * Cached values for getCurrentState, getLastError and getCurrentPositionMeters. They are
     * written only by CommandHandler, and only while the matching listener Handler is registered,
     * so with no state handler set getCurrentState keeps returning the initial 1000.
     */
    private int lastRecievedState = 1000;
    private int lastRecievedError = 0;
    private float lastRecievedPositionMeters = 0f;

    /**
     * Starts true so that the first bundle carrying rufusSystemTimeInMs after construction is used
     * to set the clock offset. CommandHandler clears it once the offset is applied or when the
     * link is not FTDI.
     */
    private boolean isClockUpdateScheduled_ = true;

    private Thread receivingThread;
    /**
     * Set true when a worker starts and false by closeAccessory, by a null port or by an
     * IOException. It is volatile because it is written on the caller's thread and polled by the
     * receiving thread, which leaves its loop once it reads false.
     */
    private volatile boolean isReceivingThreadActive;

    /**
     * Serves both directions: it encodes every outgoing command and decodes incoming bytes,
     * passing the results on to commandHandler.
     */
    private ProtocolCommandMapper mapper;

    private Handler commandHandler; // This handler interprets the incoming USB data.

    public RufusUSB(CoreConnectionType connectionType) {
        mapper = new ProtocolCommandMapper();

        this.connectionType = connectionType;
        // Runs before anything touches port; a connection type other than USB or FTDI leaves port
        // null from the start.
        setupConnection();

        // Created with Handler's no-argument constructor, so it binds to the Looper of the thread
        // that constructs RufusUSB, and handleMessage runs on that thread. The constructing thread
        // therefore needs a Looper.
        this.commandHandler = new CommandHandler(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications from System are acted on; any other Observable is ignored.
        if (observable instanceof com.alvedor.rufus.environment.System) {
            com.alvedor.rufus.environment.System system = (com.alvedor.rufus.environment.System)observable;
            // An unchanged type does nothing, so repeated notifications do not tear down a working
            // port. The replacement port is created but not opened, and setUsbAccessory has to be
            // called again before it can send or receive.
            if (system.getCoreConnectionType() != this.connectionType) {
                Log.i(TAG, "ConnectionType change detected");

                this.connectionType = system.getCoreConnectionType();
                setupConnection();
            }
        }
    }

    /**
     * synchronized because it is entered both from the constructor and from update(), which runs
     * on whichever thread System notifies from. Closing and clearing the old port first means the
     * two transports are never open side by side.
     */
    private synchronized void setupConnection() {
        if (this.port != null) {
            Log.i(TAG, "Connection type changed: closing port");
            this.port.close();
            this.port = null;
        }
        // Only USB and FTDI produce a port. FTDI wraps FTDIAccessory in EncodedCommunicationPort;
        // any other type leaves port null, which run() treats as a signal to stop reading.
        switch (this.connectionType) {
            case USB:
                this.port = new USBAccessory();
                Log.i(TAG, "Using USBAccessory connection type.");
                break;
            case FTDI:
                this.port = new EncodedCommunicationPort(new FTDIAccessory());
                Log.i(TAG, "Using FTDIAccessory connection type.");
                break;
            default:
                break;
        }
    }

    @Override
    public void keepCommunicationAlive() {
        // Like every command method below, it builds the bytes with the mapper and hands them
        // straight to port.sendMessage on the caller's thread. Nothing is queued and no reply is
        // awaited here; answers come back through the receive loop and CommandHandler.
        Log.d(TAG, "keepCommunicationAlive()");
        byte [] msg = mapper.getMessageKeepCommunicationAlive();
        port.sendMessage(msg);
    }

    @Override
    public void initialize() {
        Log.d(TAG, "initialize()");
        byte [] msg = mapper.getMessageInitialize();
        port.sendMessage(msg);
    }

    @Override
    public void setUsbAccessory(UsbAccessory accessory) {
        // The accessory must be set before open is attempted. Only a successful open starts a
        // worker, so after a failure nothing is read until this method is called again and
        // succeeds.
        port.setAccessory(accessory);
        if (port.open()) {
            // Each successful call starts a new thread running this object's run(), named
            // RufusUsbRecieverWorker.
            receivingThread = new Thread(null, this, "RufusUsbRecieverWorker");
            receivingThread.start();
            // run() sets the flag too on entry; setting it here as well makes it read true as soon
            // as this method returns, even before the new thread is scheduled.
            isReceivingThreadActive = true;
        } else {
            Log.e(TAG, "Failed to open port!");
        }
    }

    @Override
    public boolean closeAccessory() {
        try {
            // Interrupting and clearing the flag make the loop end once its current receive call
            // returns. The reference is dropped without joining, so the old thread may still be
            // finishing when the port is closed below.
            if (receivingThread != null) {
                receivingThread.interrupt();
                receivingThread = null;
                isReceivingThreadActive = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing read thread", e);
        }

        // Returns whatever the port reports for close. The log text says shutdown(), but this only
        // closes the port; shutdown() below is the method that sends a shutdown message.
        boolean state = port.close();
        Log.d(TAG, "shutdown() state = " + state);
        return state;
    }

    @Override
    public boolean isClockUpdateScheduled() {
        return isClockUpdateScheduled_;
    }

    /**
     * Arms the clock correction again, so the next bundle with rufusSystemTimeInMs received over
     * FTDI resets Clock's offset.
     */
    @Override
    public void scheduleClockUpdate() {
        isClockUpdateScheduled_ = true;
    }

    @Override
    public void clearClockUpdate() {
        isClockUpdateScheduled_ = false;
    }

    @Override
    public void sendRufusSetRTCTime() {
        Log.d(TAG, "sendRufusSetRTCTime()");
        byte [] msg = mapper.getMessageSetRTCTime();
        port.sendMessage(msg);
    }

    @Override
    public void shutdown() {
        Log.d(TAG, "shutdown()");
        byte [] msg = mapper.getMessageShutdown();
        port.sendMessage(msg);
    }

    @Override
    public void setToSpeedControlMode() {
        Log.d(TAG, "setToSpeedControlMode()");
        byte [] msg = mapper.getMessageSetToSpeedControlMode();
        port.sendMessage(msg);
    }

    @Override
    public void setToPulseControlMode() {
        Log.d(TAG, "setToPulseControlMode()");
        byte [] msg = mapper.getMessageSetToPulseControlMode();
        port.sendMessage(msg);
    }

    @Override
    public void setToSpeedControlWithConstraintMode() {
        Log.d(TAG, "setToSpeedControlWithConstraintMode()");
        byte [] msg = mapper.getMessageSetToSpeedControlWithConstraintMode();
        port.sendMessage(msg);
    }

    @Override
    public void setToPulseControlWithConstraintMode() {
        Log.d(TAG, "setToPulseControlWithConstraintMode()");
        byte [] msg = mapper.getMessageSetToPulseControlWithConstraintMode();
        port.sendMessage(msg);
    }

    @Override
    public void setToManualMode() {
        Log.d(TAG, "setToManualMode()");
        byte [] msg = mapper.getMessageSetToManualMode();
        port.sendMessage(msg);
    }

    @Override
    public void setToTrainingProgramMode() {
        Log.d(TAG, "setToTrainingProgramMode()");
        byte [] msg = mapper.getMessageSetToTrainingProgramMode();
        port.sendMessage(msg);
    }

    @Override
    public void getParameter(String key) {
        Log.d(TAG, "getParameter()");
        // Nothing is returned here. Incoming bundles that carry rufusParameterKey are routed by
        // CommandHandler to dynamicReconfigurationHandler.
        byte [] msg = mapper.getMessageGetParameter(key);
        port.sendMessage(msg);
    }

    @Override
    public void setParameter(String key, String value) {
        Log.d(TAG, "setParameter()");
        byte [] msg = mapper.getMessageSetParameter(key, value);
        port.sendMessage(msg);
    }

    @Override
    public void setTargetSpeedKmPerHour(float speedKmPerHour) {
        Log.d(TAG, "setTargetSpeedKmPerHour()");
        byte [] msg = mapper.getMessageSetTargetSpeedKmPerHour(speedKmPerHour);
        port.sendMessage(msg);
    }

    @Override
    public void setTargetPulseBeatPerMinute(float pulseBeatPerMinute) {
        Log.d(TAG, "setTargetPulseBeatPerMinute()");
        byte [] msg = mapper.getMessageSetTargetPulseBeatPerMinute(pulseBeatPerMinute);
        port.sendMessage(msg);
    }

    @Override
    public void setTargetAngleRad(float angleRad) {
        Log.d(TAG, "setTargetAngleRad()");
        byte [] msg = mapper.getMessageSetTargetAngleRad(angleRad);
        port.sendMessage(msg);
    }

    @Override
    public void startMotion() {
        Log.d(TAG, "startMotion()");
        byte [] msg = mapper.getMessageStartMotion();
        port.sendMessage(msg);
    }

    @Override
    public void stopMotion() {
        Log.d(TAG, "stopMotion()");
        byte [] msg = mapper.getMessageStopMotion();
        port.sendMessage(msg);
    }

    @Override
    public void releaseBrakes() {
        Log.d(TAG, "releaseBrakes()");
        byte [] msg = mapper.getMessageReleaseBrakes();
        port.sendMessage(msg);
    }

    @Override
    public void activateBrakes() {
        Log.d(TAG, "activateBrakes()");
        byte [] msg = mapper.getMessageActivateBrakes();
        port.sendMessage(msg);
    }

    @Override
    public void resetPositionToZero() {
        Log.d(TAG, "resetPositionToZero()");
        byte [] msg = mapper.getMessageResetPositionToZero();
        port.sendMessage(msg);
    }

    @Override
    public void startAutopilot() {
        Log.d(TAG, "startAutopilot()");
        byte [] msg = mapper.getMessageStartAutopilot();
        port.sendMessage(msg);
    }

    @Override
    public void stopAutopilot() {
        Log.d(TAG, "stopAutopilot()");
        byte [] msg = mapper.getMessageStopAutopilot();
        port.sendMessage(msg);
    }

    @Override
    public float getCurrentPositionMeters() {
        // Returns the last cached value rather than a fresh reading. Readings of -1.0f are never
        // cached, so the previous position survives them.
        return lastRecievedPositionMeters;
    }

    @Override
    public int getLastError() {
        return lastRecievedError;
    }

    @Override
    public int getCurrentState() {
        return lastRecievedState;
    }

    @Override
    public void sendRufusBiosensorData(float pulseInBeatPerMinute, float rssi) {
        Log.d(TAG, "sendRufusBiosensorData()");
        byte [] msg = mapper.getMessageSendRufusBiosensorData(pulseInBeatPerMinute, rssi);
        port.sendMessage(msg);
    }

    @Override
    public void sendRufusBiosensorStatus(int status) {
        Log.d(TAG, "sendRufusBiosensorStatus()");
        byte [] msg = mapper.getMessageSendRufusBiosensorStatus(status);
        port.sendMessage(msg);
    }

    @Override
    public void sendRufusCompassData(float roll, float pitch, float yaw) {
        Log.d(TAG, "sendRufusOrientationSensorData()");
        byte [] msg = mapper.getMessageSendRufusCompassData(roll, pitch, yaw);
        port.sendMessage(msg);
    }

    @Override
    public void sendRufusRawTrainingProgram(byte [] rawProgram, String trainingPlanUniqueId) {
        Log.d(TAG, "sendRufusRawTrainingProgram()");
        // This is the only sender wrapped in try/catch. If the mapper or the port throws, the
        // error is logged and the program is not sent, and the caller gets no signal of the
        // failure.
        try {
            byte [] msg = mapper.getMessageSendRufusTrainingRawProgramm(rawProgram, trainingPlanUniqueId);
            port.sendMessage(msg);
        } catch (Exception e) {
            Log.e(TAG, "sendRufusRawTrainingProgram() failed: ");
            e.printStackTrace();
        }
    }

    @Override
    public void sendRufusFileChunk(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType,
                                   RufusProtocol.CryptoType cryptoType,
                                   byte [] data, int length, String fileName,
                                   int curChunk, int numChunks) {
        // Each call sends a single chunk. Splitting the file and stepping curChunk through
        // numChunks are left to the caller.
        Log.d(TAG, "sendRufusFileChunk()");
        byte [] msg = mapper.getMessageSendRufusFile(fileTransferType, cryptoType, data, length, fileName, curChunk, numChunks);
        port.sendMessage(msg);
    }

    public void recieveMessage(byte [] msg) {
        // Feeds bytes obtained elsewhere through the same decode path that run() uses, so they
        // reach listeners exactly like bytes read by the worker thread.
        mapper.processCommands(msg, this.commandHandler);
    }

    @Override
    public Handler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setErrorHandler(Handler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public Handler getPulseHandler() {
        return pulseHandler;
    }

    @Override
    public void setPulseHandler(Handler pulseHandler) {
        this.pulseHandler = pulseHandler;
    }

    @Override
    public Handler getSpeedHandler() {
        return speedHandler;
    }

    @Override
    public void setSpeedHandler(Handler speedHandler) {
        this.speedHandler = speedHandler;
    }

    @Override
    public Handler getStateHandler() {
        return stateHandler;
    }

    @Override
    public void setStateHandler(Handler stateHandler) {
        this.stateHandler = stateHandler;
    }

    @Override
    public Handler getPositionHandler() {
        return positionHandler;
    }

    @Override
    public void setPositionHandler(Handler positionHandler) {
        this.positionHandler = positionHandler;
    }

    @Override
    public Handler getMotorVoltageHandler() {
        return motorVoltageHandler;
    }

    @Override
    public void setMotorVoltageHandler(Handler motorVoltageHandler) {
        this.motorVoltageHandler = motorVoltageHandler;
    }

    @Override
    public Handler getMotorTemperatureHandler() {
        return motorTemperatureHandler;
    }

    @Override
    public void setMotorTemperatureHandler(Handler motorTemperatureHandler) {
        this.motorTemperatureHandler = motorTemperatureHandler;
    }

    @Override
    public Handler getMotorCurrentHandler() {
        return motorCurrentHandler;
    }

    @Override
    public void setMotorCurrentHandler(Handler motorCurrentHandler) {
        this.motorCurrentHandler = motorCurrentHandler;
    }

    @Override
    public Handler getBeltVoltageHandler() {
        return beltVoltageHandler;
    }

    @Override
    public void setBeltVoltageHandler(Handler beltVoltageHandler) {
        this.beltVoltageHandler = beltVoltageHandler;
    }

    @Override
    public Handler getDynamicReconfigurationHandler() {
        return dynamicReconfigurationHandler;
    }

    @Override
    public void setDynamicReconfiguration(Handler dynamicReconfigurationHandler_) {
        dynamicReconfigurationHandler = dynamicReconfigurationHandler_;
    }

    @Override
    public Handler getDebugLogDataHandler() {
        return debugLogDataHandler;
    }

    @Override
    public void setDebugLogDataHandler(Handler debugLogDataHandler_) {
        debugLogDataHandler = debugLogDataHandler_;
    }

    @Override
    public Handler getModuleStatusHandler() {
        return moduleStatusHandler;
    }

    @Override
    public void setModuleStatusHandler(Handler moduleStatusHandler_) {
        moduleStatusHandler = moduleStatusHandler_;
    }

    public Handler getFileTransferProgressHandler() {
        return fileTransferProgressHandler;
    }

    public void setFileTransferProgressHandler(Handler fileTransferProgressHandler_) {
        fileTransferProgressHandler = fileTransferProgressHandler_;
    }

    @Override
    public Handler getPoseHandler() {
        return poseHandler;
    }

    @Override
    public void setPoseHandler(Handler poseHandler_) {
        poseHandler = poseHandler_;
    }

    @Override
    public Handler getImuHandler() {
        return imuHandler;
    }

    @Override
    public void setImuHandler(Handler imuHandler) {
        this.imuHandler = imuHandler;
    }

    @Override
    public Handler getGPSHandler() {
        return gpsHandler;
    }

    @Override
    public void setGPSHandler(Handler gpsHandler) {
        this.gpsHandler = gpsHandler;
    }

    @Override
    public Handler getRouteHandler() {
        return routeHandler;
    }

    @Override
    public void setRouteHandler(Handler routeHandler) {
        this.routeHandler = routeHandler;
    }

    @Override
    public Handler getAutopilotHandler() {
        return autopilotHandler;
    }

    @Override
    public void setAutopilotHandler(Handler autopilotHandler) {
        this.autopilotHandler = autopilotHandler;
    }

    @Override
    public Handler getTrainingProgramHandler() {
        return trainingProgramHandler;
    }

    @Override
    public void setTrainingProgramHandler(Handler trainingProgramHandler) {
        this.trainingProgramHandler = trainingProgramHandler;
    }

    @Override
    public Handler getHeartRateSetpointHandler() {
        return heartRateSetpointHandler;
    }

    @Override
    public void setHeartRateSetpointHandler(Handler heartRateSetpointHandler) {
        this.heartRateSetpointHandler = heartRateSetpointHandler;
    }

    @Override
    public Handler getVelocitySetpointHandler() {
        return velocitySetpointHandler;
    }

    @Override
    public void setVelocitySetpointHandler(Handler velocitySetpointHandler) {
        this.velocitySetpointHandler = velocitySetpointHandler;
    }

    @Override
    public Handler getTrainingExecutionHandler() {
        return trainingExecutionHandler;
    }

    @Override
    public void setTrainingExecutionHandler(Handler trainingExecutionHandler_) {
        trainingExecutionHandler = trainingExecutionHandler_;
    }

    @Override
    public Handler getCommandedMotorSpeedsHandler() {
        return commandedMotorSpeedsHandler;
    }

    @Override
    public void setCommandedMotorSpeedsHandler(Handler commandedMotorSpeedsHandler) {
        this.commandedMotorSpeedsHandler = commandedMotorSpeedsHandler;
    }

    @Override
    public Handler getStateOfChargeHandler() {
        return stateOfChargeHandler;
    }

    @Override
    public void setStateOfChargeHandler(Handler stateOfChargeHandler_) {
        this.stateOfChargeHandler = stateOfChargeHandler_;
    }

    @Override
    public Handler getRemoteControlHandler() {
        return remoteControlHandler;
    }

    @Override
    public void setRemoteControlHandler(Handler remoteControlHandler_) {
        this.remoteControlHandler = remoteControlHandler_;
    }

    /**
     * Current transport, replaced by setupConnection and read by every sender and by run(). It is
     * null when the connection type is neither USB nor FTDI.
     */
    private ICommunicationPort port;

    @Override
    public void run() {

        // Declared outside the try so that the catch block can log the size of the last successful
        // read.
        int ret = 0;
        // One buffer is reused for every read; receiveMesssage fills it and returns the byte
        // count.
        byte[] buffer = new byte[16384];

        isReceivingThreadActive = true;

        while (isReceivingThreadActive) {
            try {
                // port is read again on each pass, so a port swapped in by setupConnection is
                // picked up on the next read, while a null port ends the loop.
                if(port != null) {
                    ret = port.receiveMesssage(buffer);
                    Log.d("RufusUSB listener", "received: " + ret + "bytes");
                } else {
                    Log.e(TAG,"port is null, disabling receiving thread");
                    ret = 0;
                    isReceivingThreadActive = false;
                }
            } catch (IOException e) {
                // Any read failure stops this thread for good; reading resumes only when
                // setUsbAccessory starts a new worker.
                Log.e(TAG,"buffer response size is: " + ret,e);
                ret = 0;
                isReceivingThreadActive = false;
            }
            // A count of zero or below means nothing to decode, and the loop simply reads again.
            // Example: a read returning 40 copies buffer[0..39] into a fresh 40-byte array. The
            // mapper then sees only the new bytes, and the next read can overwrite buffer without
            // touching them.
            if (ret > 0) {
                byte[] buf = new byte[ret];
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = buffer[i];
                }
                mapper.processCommands(buf, commandHandler);
            }
        }
        // Leaves the flag false however the loop ended.
        isReceivingThreadActive = false;
    }

    /**
     * Handling of all messages received over USB.
     */
    private static class CommandHandler extends Handler {

        /**
         * Held weakly so that the Handler does not keep RufusUSB alive. If the instance has been
         * collected, incoming messages are dropped silently.
         */
        private final WeakReference<RufusUSB> mRufusUSB;

        CommandHandler(RufusUSB rufusUSB) {
            mRufusUSB = new WeakReference<RufusUSB>(rufusUSB);
        }

        @Override
        public void handleMessage(Message msg) {
            RufusUSB rufusUSB = mRufusUSB.get();
            if (rufusUSB != null) {

                Log.d(rufusUSB.TAG, "commandHandler hangles message: " + msg);
                                    
                // One Bundle may carry several keys, so the checks below are independent ifs
                // rather than else-ifs. A single message can reach several listeners, each getting
                // a new Message built around the same inputBundle.
                Bundle inputBundle = msg.getData();

                //TODO: would be better to have a global clock handler..
                if (inputBundle.containsKey("rufusSystemTimeInMs") && rufusUSB.isClockUpdateScheduled())
                {
                    // The clock is only corrected over FTDI. On any other link the schedule is
                    // cleared without touching the offset, so the timestamp is not tried again.
                    boolean isFTDI = RufusRegistry.getInstance().getSystem().getCoreConnectionType() == CoreConnectionType.FTDI;
                    if(isFTDI)
                    {
                        Log.i(rufusUSB.TAG, "Updating time offset from RUFUS");
                        long rufusTimeInMs = inputBundle.getLong("rufusSystemTimeInMs");
                        // A negative timestamp is rejected and the schedule stays armed, so the
                        // next bundle with rufusSystemTimeInMs is tried instead.
                        if(rufusTimeInMs >= 0)
                        {
                            Log.i(rufusUSB.TAG, "RUFUS time: " + new Date(rufusTimeInMs));
                            Log.i(rufusUSB.TAG, "Tablet time: " + new Date(System.currentTimeMillis()));
                            // The offset is captured before and after the update so that the size
                            // and direction of the jump can be judged.
                            long offsetBefore = Clock.getTimeOffsetInMs();
                            Log.i(rufusUSB.TAG, "Old time from Clock: " + new Date(Clock.now())
                                    + " (offset " + offsetBefore/1000 + " s)");
                            Clock.setTimeOffsetFromTimeInMs(rufusTimeInMs);
                            long offsetAfter = Clock.getTimeOffsetInMs();
                            Log.i(rufusUSB.TAG, "New time from Clock: " + new Date(Clock.now())
                                    + " (offset " + offsetAfter/1000 + " s)");
                            if (offsetBefore != offsetAfter) {
                                Log.d(rufusUSB.TAG, "Offset changed!");
                                // Example: if the offset moves from 120000 ms to 30000 ms, the
                                // difference is 90000, which is above 60000, so the stamped
                                // directory and the state logger are reset. A move of 30000 ms, or
                                // any move that raises the offset, leaves them alone.
                                if (offsetBefore - offsetAfter > 60000) {
                                    // Did we travel back in time more than one minute?
                                    // If yes, the folders stamped at app start likely
                                    // carry a wrong time, so reset the app start stamp.
                                    Log.d(rufusUSB.TAG, "Resetting app start stamped folder name");
                                    SystemPaths.resetAppStartStampedDir();
                                    Log.d(rufusUSB.TAG, "Resetting USB state logger");
                                    // The state logger file needs to be reset as well
                                    RunFragment.resetUSBStateLogger();
                                }
                            }
                            // Cleared after any valid timestamp has been applied, whether or not
                            // the offset actually changed.
                            rufusUSB.clearClockUpdate();
                        }
                        else
                        {
                            Log.e(rufusUSB.TAG,"Unable to update time offset: RUFUS time invalid");
                        }
                    }
                    else
                    {
                        Log.i(rufusUSB.TAG, "Not using time from daemon: connection type is not FTDI");
                        rufusUSB.clearClockUpdate();
                    }
                }

                // lastRecievedError is updated only inside this branch, so errors that arrive
                // while errorHandler is null are not cached for getLastError.
                if (inputBundle.get("currentError") != null && rufusUSB.errorHandler != null ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.errorHandler);
                    m.sendToTarget();
                    rufusUSB.lastRecievedError = inputBundle.getInt("currentError");
                }

                // Forwarded whenever a module code is present, with no sentinel check. Bundles
                // with module code 12 also go to trainingExecutionHandler further down.
                if (inputBundle.get("currentModuleCode") != null && rufusUSB.moduleStatusHandler != null ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.moduleStatusHandler);
                    m.sendToTarget();
                }

                // -1.0f marks a reading that is not forwarded. An absent key fails the null check
                // first, so the getFloat comparison only ever sees values that exist. The same
                // pattern repeats for speed, position, motor and belt values.
                if (inputBundle.get("currentPulse") != null && rufusUSB.pulseHandler != null && inputBundle.getFloat("currentPulse") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.pulseHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("currentSpeed") != null && rufusUSB.speedHandler != null && inputBundle.getFloat("currentSpeed") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.speedHandler);
                    m.sendToTarget();
                }

                // State has no -1 filter. It is cached only when stateHandler is registered, which
                // is what getCurrentState returns.
                if (inputBundle.get("currentState") != null && rufusUSB.stateHandler != null ) {
                    Log.d(rufusUSB.TAG, "commandHandler is firing state handler.");
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.stateHandler);
                    m.sendToTarget();
                    rufusUSB.lastRecievedState = inputBundle.getInt("currentState");
                }

                // Position is forwarded and cached only when it is not -1.0f. A -1.0f reading
                // therefore leaves getCurrentPositionMeters at its previous value.
                if (inputBundle.get("currentPosition") != null && rufusUSB.positionHandler != null  && inputBundle.getFloat("currentPosition") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.positionHandler);
                    m.sendToTarget();
                    rufusUSB.lastRecievedPositionMeters = inputBundle.getFloat("currentPosition");
                }

                if (inputBundle.get("currentMotorVoltage") != null && rufusUSB.motorVoltageHandler != null && inputBundle.getFloat("currentMotorVoltage") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.motorVoltageHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("currentMotorCurrent") != null  && rufusUSB.motorCurrentHandler != null && inputBundle.getFloat("currentMotorCurrent") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.motorCurrentHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("currentMotorTemperature") != null && rufusUSB.motorTemperatureHandler != null && inputBundle.getFloat("currentMotorTemperature") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.motorTemperatureHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("currentBeltVoltage") != null  && rufusUSB.beltVoltageHandler != null && inputBundle.getFloat("currentBeltVoltage") != -1.0f) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.beltVoltageHandler);
                    m.sendToTarget();
                }

                // Any bundle that carries a parameter key goes to the reconfiguration listener,
                // whether it was requested by getParameter or not.
                if (inputBundle.get("rufusParameterKey") != null  && rufusUSB.dynamicReconfigurationHandler != null ) {
                    Log.d(rufusUSB.TAG, "commandHandler is firing dynamicReconfigurationHandler.");
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.dynamicReconfigurationHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("debug_log_data") != null  && rufusUSB.debugLogDataHandler != null ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.debugLogDataHandler);
                    m.sendToTarget();
                }

                // Only the X coordinate is checked; the whole bundle, with whatever other pose
                // fields it holds, is forwarded.
                if (inputBundle.get("currentPosePositionX") != null  && rufusUSB.poseHandler != null ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.poseHandler);
                    m.sendToTarget();
                }

                // Presence is tested on the roll key, while the -1 filter looks at two other
                // fields. The bundle is dropped only when linear acceleration X and angular
                // velocity roll are both -1.0f. An absent one reads as 0.0f from Bundle.getFloat
                // and counts as a real value.
                if (inputBundle.get("currentIMUOrientationRoll") != null  && rufusUSB.imuHandler != null
                        && (inputBundle.getFloat("currentIMULinearAccelerationX") != -1.0f
                            || inputBundle.getFloat("currentIMUAngularVelocityRoll") != -1.0f ) ){
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.imuHandler);
                    m.sendToTarget();
                }

                // GPS and route use a double sentinel of -1.0, unlike the float readings above.
                if (inputBundle.get("currentGPSLatitude") != null  && rufusUSB.gpsHandler != null
                        && inputBundle.getDouble("currentGPSLatitude") != -1.0 ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.gpsHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("currentRouteLatitude") != null  && rufusUSB.routeHandler != null
                        && inputBundle.getDouble("currentRouteLatitude") != -1.0 ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.routeHandler);
                    m.sendToTarget();
                }

                // Autopilot status is an int, so its sentinel is -1 rather than -1.0f.
                if (inputBundle.get("currentAutopilotStatus") != null  && rufusUSB.autopilotHandler != null
                        && inputBundle.getInt("currentAutopilotStatus") != -1 ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.autopilotHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("trainingProgramSeries") != null  && rufusUSB.trainingProgramHandler != null) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.trainingProgramHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("currentHeartRateSetpoint") != null  && rufusUSB.heartRateSetpointHandler != null) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.heartRateSetpointHandler);
                    m.sendToTarget();
                }

                // The active user decides whether plain or constraint velocity setpoints are forwarded
                com.alvedor.rufus.environment.System system = RufusRegistry.getInstance().getSystem();
                // Looked up once per message and shared by both velocity checks below. A null
                // System or no active user leaves user null, and then neither kind of velocity
                // setpoint is forwarded.
                User user = null;
                if (system != null) {
                    user = system.getActiveUser();
                }
                // Plain setpoints pass only when the user has no pulse constraint, while the
                // constraint variant below needs one. For a given user at most one of the two
                // kinds reaches velocitySetpointHandler, which both share.
                if (inputBundle.get("currentVelocitySetpoint") != null  && rufusUSB.velocitySetpointHandler != null) {
                    if (user != null) {
                        if (!user.getUserPreferences().getPulseConstraintInBpm().isPresent()) {
                            Message m = Message.obtain();
                            m.setData(inputBundle);
                            m.setTarget(rufusUSB.velocitySetpointHandler);
                            m.sendToTarget();
                        } else {
                            Log.d(rufusUSB.TAG,"Ignoring currentVelocitySetpoint: pulse constraint set");
                        }
                    } else {
                        Log.w(rufusUSB.TAG,"Could not forward currentVelocitySetpoint: user null, unable to determine if pulse constraint is set");
                    }

                }
                if (inputBundle.get("currentVelocityConstraintSetpoint") != null  && rufusUSB.velocitySetpointHandler != null) {
                    if (user != null) {
                        if (user.getUserPreferences().getPulseConstraintInBpm().isPresent()) {
                            Message m = Message.obtain();
                            m.setData(inputBundle);
                            m.setTarget(rufusUSB.velocitySetpointHandler);
                            m.sendToTarget();
                        } else {
                            Log.d(rufusUSB.TAG,"Ignoring currentVelocityConstraintSetpoint: no pulse constraint set");
                        }
                    } else {
                        Log.e(rufusUSB.TAG,"Could not forward currentVelocityConstraintSetpoint: user null, unable to determine if pulse constraint is set");
                    }

                }

                // getInt returns 0 for a missing key, so only bundles whose module code is exactly
                // 12 reach trainingExecutionHandler. Such a bundle has also been passed to
                // moduleStatusHandler above.
                if (inputBundle.getInt("currentModuleCode") == 12 && rufusUSB.trainingExecutionHandler != null ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.trainingExecutionHandler);
                    m.sendToTarget();
                }

                // Commanded speeds, state of charge and remote control voltage carry no sentinel
                // check. The key being present and a handler being registered are enough to
                // forward them.
                if (inputBundle.get("currentCommandedVelocitySetpoint") != null && rufusUSB.commandedMotorSpeedsHandler != null ) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.commandedMotorSpeedsHandler);
                    m.sendToTarget();
                }

                if (inputBundle.get("stateOfCharge") != null && rufusUSB.stateOfChargeHandler != null) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.stateOfChargeHandler);
                    m.sendToTarget();
                }

                // This is the last dispatch. A key that matches none of the checks above leaves
                // the message unforwarded, and nothing is logged.
                if (inputBundle.get("remoteControlVoltage") != null && rufusUSB.remoteControlHandler != null) {
                    Message m = Message.obtain();
                    m.setData(inputBundle);
                    m.setTarget(rufusUSB.remoteControlHandler);
                    m.sendToTarget();
                }
            }
        }
    }
}
