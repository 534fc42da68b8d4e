/*
 * Converts between the robot's length-framed protobuf messages and values the app can use. For
 * outgoing commands, each build method fills a RufusMessage with a command id and a time stamp
 * (from ServerClock in most methods, or from a given or system time for the RTC commands). It
 * serializes the message and passes the bytes to frameMessage, which adds a 4-byte big-endian
 * length header. For incoming data, parseMessages cuts a buffer into length-prefixed payloads,
 * parses each one and hands it to dispatchMessage. dispatchMessage copies the chosen fields into a
 * Bundle under fixed string keys and posts it to an Android Handler. The codec keeps no
 * per-instance state, so calls on one instance need no particular order.
 */
package app.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.protocol.RufusProtocol.BatteryData;
import com.alvedor.rufus.protocol.RufusProtocol.BiosensorData;
import com.alvedor.rufus.protocol.RufusProtocol.BiosensorStatus;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.CompassData;
import com.alvedor.rufus.protocol.RufusProtocol.CryptoType;
import com.alvedor.rufus.protocol.RufusProtocol.HandlesStatus;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.ModuleStatus;
import com.alvedor.rufus.protocol.RufusProtocol.MotorControllerStatus;
import com.alvedor.rufus.protocol.RufusProtocol.RemoteControlData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusParameter;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;
import com.alvedor.rufus.protocol.RufusProtocol.RufusTrainingData;
import com.alvedor.rufus.protocol.RufusProtocol.SafetySwitchStatus;
import com.alvedor.rufus.protocol.RufusProtocol.TimeStamp;
import com.alvedor.rufus.protocol.RufusProtocol.UUID;
import com.alvedor.rufus.protocol.RufusProtocol.Vector3D;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.download.FileLogger;
import app.download.ServerClock;

import app.settings.DeviceConnection;

/**
 * Encodes and decodes Rufus' protocol buffer messages.
 */
public class RufusMessageCodec
{
    /** Log tag used for logging. */
    private static final String LOG_TAG = "a";

    /**
     * Returns current protocol version.
     * @return The current communication protocol version.
     */
    public static int getProtocolVersion()
    {
        // This is a fixed constant. None of the build methods in this class write it into a
        // message, so changing it does not change any bytes the codec produces.
        return 9;
    }

    /**
     * This method distributes all known messages depending on their content. This method also takes
     * care of forwarding them to the given handler.
     * @param message - message that should be dispatched.
     * @param context - handler the extracted values are forwarded to.
     */
    private void dispatchMessage(RufusMessage message, Handler context)
    {

        /*
         * The values extracted from the message are collected here and forwarded to the handler.
         */
        Bundle data = new Bundle();

        /* Add time stamp to the log. */
        data.putLong("rufusSystemTimeInMs", message.getTimeStamp().getSeconds() * 1000);

        // Only three command ids are handled: status updates, parameter updates and training
        // executables. Status updates and training executables that survive their checks fall
        // through to the single send at the end of the method. Parameter updates send their own
        // messages and return early. Any other command is logged and dropped. The
        // rufusSystemTimeInMs entry put above keeps only whole seconds. For example, 12 s and
        // 750,000,000 ns become 12000, because the nanoseconds are ignored.
        if (message.getCommandId() == RufusProtocol.CommandID.RUFUS_STATUS_UPDATE)
        {
            FileLogger.debug(LOG_TAG, "Received a status update.");

            // Every early return in this branch drops the whole update. The handler then receives
            // no message at all, not even the time stamp already put into the bundle.
            if (!message.hasStatusUpdate())
            {
                FileLogger.error(LOG_TAG, "StatusUpdate values are missing.");
                return;
            }

            RufusStatusUpdate update = message.getStatusUpdate();
            // The update type chooses which fields are read. A break in any inner case leads to
            // the send at the end of the method, and a return in any inner case discards the
            // bundle.
            switch (update.getType())
            {
                case MACHINE_STATE_TYPE:
                    if (update.hasState())
                    {
                        FileLogger.debug(LOG_TAG, "Received a new machine state: " + machineStateToCode(update.getState()));
                        // The state is passed through machineStateToCode, so IDLE arrives as 1003.
                        // A state the helper does not know is logged there and sent as -1; this
                        // case does not reject it.
                        data.putInt("currentState", machineStateToCode(update.getState()));
                    }
                    else
                    {
                        FileLogger.error(LOG_TAG, "Machine state values are missing.");
                        return;
                    }
                    break;

                case STATUS_TYPE:
                    if (update.hasStatus())
                    {
                        // The value starts at 0, but each inner case that reaches a break first
                        // replaces it with the raw protobuf enum number of that module's status.
                        // That raw number is stored under currentStatusCode after the switch, next
                        // to any translated currentError code.
                        int statusCode = 0;
                        switch(update.getStatus().getType())
                        {
                            // Module codes are assigned by case, from 1 for the bio sensor up to
                            // 16 for the API status. Only the bio sensor, motor controller, safety
                            // switch and handles cases also set currentError. For every other
                            // module the receiver gets only the module code and the raw status
                            // code.
                            case BIO_SENSOR_STATUS_TYPE:
                                if (update.getStatus().hasBioSensor())
                                {
                                    data.putInt("currentError", biosensorStatusToCode(update.getStatus().getBioSensor()));
                                    data.putInt("currentModuleCode", 1);
                                    // Two values are kept for the same status.
                                    // BIOSENSOR_NO_CONNECTION, for example, puts 100 under
                                    // currentError through biosensorStatusToCode, and its protobuf
                                    // enum number under currentStatusCode.
                                    statusCode = update.getStatus().getBioSensor().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Bio sensor status value is missing.");
                                    return;
                                }
                                break;

                            case MOTOR_CONTROLLER_STATUS_TYPE:
                                if (update.getStatus().hasMotorController())
                                {
                                    // The translation helper is called twice here, once for the
                                    // log and once for the bundle. For an unknown status it
                                    // therefore logs its own error twice before -1 is stored.
                                    FileLogger.debug(LOG_TAG, "Received a new motor controller status: " + motorControllerStatusToCode(update.getStatus().getMotorController()));
                                    data.putInt("currentError", motorControllerStatusToCode(update.getStatus().getMotorController()));
                                    data.putInt("currentModuleCode", 2);
                                    statusCode = update.getStatus().getMotorController().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Motor controller status value is missing.");
                                    return;
                                }
                                break;

                            case SAFETY_SWITCH_STATUS_TYPE:
                                if (update.getStatus().hasSafetySwitch())
                                {
                                    data.putInt("currentError", safetySwitchStatusToCode(update.getStatus().getSafetySwitch()));
                                    data.putInt("currentModuleCode", 3);
                                    statusCode =update.getStatus().getSafetySwitch().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Safety switch status value is missing.");
                                    return;
                                }
                                break;

                            case BATTERY_STATUS_TYPE:
                                if (update.getStatus().hasBattery())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new battery status: " + update.getStatus().getBattery());
                                    // The battery status is logged and forwarded only as module
                                    // code 4 plus its raw number. It is not translated into a
                                    // currentError code.
                                    data.putInt("currentModuleCode", 4);
                                    statusCode = update.getStatus().getBattery().getNumber();
                                }
                                else
                                {
                                    // When the battery value is missing, the update is dropped
                                    // without any log entry. The config, remote control and API
                                    // cases below behave the same way.
                                    return;
                                }
                                break;


                            case HANDLES_STATUS_TYPE:
                                if (update.getStatus().hasHandles())
                                {
                                    data.putInt("currentError", handlesStatusToCode(update.getStatus().getHandles()));
                                    data.putInt("currentModuleCode", 5);
                                    statusCode = update.getStatus().getHandles().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Handle bar status value is missing.");
                                    return;
                                }
                                break;

                            case CONFIG_STATUS_TYPE:
                                if (update.getStatus().hasConfigurations())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new configuration status: " + update.getStatus().getConfigurations());
                                    data.putInt("currentModuleCode", 6);
                                    statusCode = update.getStatus().getConfigurations().getNumber();
                                }
                                else
                                {
                                    return;
                                }
                                break;

                            case WATCHDOG_STATUS_TYPE:
                                if (update.getStatus().hasWatchdog())
                                {
                                    data.putInt("currentModuleCode", 7);
                                    // The watchdog status is forwarded without a debug log line,
                                    // as module code 7 with only its raw enum number.
                                    statusCode = update.getStatus().getWatchdog().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Watch dog status value is missing.");
                                    return;
                                }
                                break;

                            case FILE_TRANSFER_STATUS_TYPE:
                                if (update.getStatus().hasFileTransfer())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new file transfer status: " + update.getStatus().getFileTransfer());
                                    data.putInt("currentModuleCode", 8);
                                    statusCode = update.getStatus().getFileTransfer().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "File transfer status value is missing.");
                                    return;
                                }
                                break;

                            case CRYPTO_STATUS_TYPE:
                                if (update.getStatus().hasCryptoStatus())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new crypto  status: " + update.getStatus().getCryptoStatus());
                                    data.putInt("currentModuleCode", 9);
                                    statusCode = update.getStatus().getCryptoStatus().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Crypto status value is missing.");
                                    return;
                                }
                                break;

                            case FIRMWARE_UPDATE_STATUS_TYPE:
                                if (update.getStatus().hasFirmwareUpdate())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new firmware update status: " + update.getStatus().getFirmwareUpdate());
                                    data.putInt("currentModuleCode", 10);
                                    statusCode = update.getStatus().getFirmwareUpdate().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Firmware update status value is missing.");
                                    return;
                                }
                                break;

                            case TRAINING_EXECUTABLE_STATUS_TYPE:
                                if (update.getStatus().hasTrainingExecutable())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new training program  status: " + update.getStatus().getTrainingExecutable());
                                    data.putInt("currentModuleCode", 11);
                                    statusCode = update.getStatus().getTrainingExecutable().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Training program status value is missing.");
                                    return;
                                }
                                break;

                            case TRAINING_EXECUTION_STATUS_TYPE:
                                if (update.getStatus().hasTrainingExecution())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new training execution status: " + update.getStatus().getTrainingExecution());
                                    data.putInt("currentModuleCode", 12);
                                    statusCode = update.getStatus().getTrainingExecution().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Training execution status value is missing.");
                                    return;
                                }
                                break;


                            case REMOTE_CONTROL_STATUS_TYPE:
                                if (update.getStatus().hasRemoteControl())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new remote control status: " + update.getStatus().getRemoteControl());
                                    data.putInt("currentModuleCode", 13);
                                    statusCode = update.getStatus().getRemoteControl().getNumber();
                                }
                                else
                                {
                                    return;
                                }
                                break;

                            case POSE_ESTIMATION_STATUS_TYPE:
                                if (update.getStatus().hasPoseEstimation())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new pose estimation status: " + update.getStatus().getPoseEstimation());
                                    data.putInt("currentModuleCode", 14);
                                    statusCode = update.getStatus().getPoseEstimation().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Pose estimation status value is missing.");
                                    return;
                                }
                                break;

                            case HEADING_CONTROL_STATUS_TYPE:
                                if (update.getStatus().hasHeadingControl())
                                {
                                    // Heading control is forwarded in the same way, as module code
                                    // 15 with only its raw number and no debug log line.
                                    data.putInt("currentModuleCode", 15);
                                    statusCode =update.getStatus().getHeadingControl().getNumber();
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Heading control status value is missing.");
                                    return;
                                }
                                break;

                            case RUFUS_API_STATUS_TYPE:
                                if (update.getStatus().hasRufusApi())
                                {
                                    FileLogger.debug(LOG_TAG, "Received a new RUFUS API status: " + update.getStatus().getRufusApi());
                                    data.putInt("currentModuleCode", 16);
                                    statusCode = update.getStatus().getRufusApi().getNumber();
                                }
                                else
                                {
                                    return;
                                }
                                break;

                            // An explicitly unknown status type is logged as a warning, not an
                            // error, and is then dropped like the other failures.
                            case UNKNOWN_STATUS_TYPE:
                                FileLogger.warn(LOG_TAG, "Received an unknown status!");
                                return;

                            // This catches enum values not listed above, such as new values added
                            // to the protocol. These are rejected instead of being sent with the
                            // starting status code of 0.
                            default:
                                FileLogger.error(LOG_TAG, "Invalid error/module status type identifier.");
                                return;
                        }

                        // This line is reached only after an inner case has stored a module code,
                        // so currentModuleCode and currentStatusCode always arrive together.
                        data.putInt("currentStatusCode", statusCode);
                    }
                    else
                    {
                        FileLogger.error(LOG_TAG, "Error/module status values are missing.");
                        return;
                    }
                    break;

                case DATA_TYPE:
                    if (update.hasData())
                    {
                        // Each data type writes its own set of keys into the same bundle. A
                        // receiver can therefore tell which kind of data arrived by checking which
                        // keys are present.
                        switch (update.getData().getType())
                        {
                            case BIO_SENSOR_DATA:
                                if (update.getData().hasBioSensorData())
                                {
                                    // Pulse and signal strength are forwarded as floats, exactly
                                    // as the robot reports them, with no unit conversion.
                                    data.putFloat("currentPulse", update.getData().getBioSensorData().getHeartBeat());
                                    data.putFloat("currentRssi", update.getData().getBioSensorData().getRssi());
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Bio sensor data values are missing.");
                                    return;
                                }
                                break;

                            case MOTOR_CONTROLLER_DATA:
                                if (update.getData().hasMotorControllerData())
                                {
                                    // The combined motor values are always written when motor data
                                    // is present. The per-side values below depend on their own
                                    // optional submessages.
                                    data.putFloat("currentMotorVoltage", update.getData().getMotorControllerData().getVoltage());
                                    data.putFloat("currentMotorCurrent", update.getData().getMotorControllerData().getCurrent());
                                    data.putFloat("currentMotorTemperature", update.getData().getMotorControllerData().getTemperature());
                                    data.putFloat("currentSpeed", update.getData().getMotorControllerData().getVelocity());
                                    data.putFloat("currentAngularVelocity", update.getData().getMotorControllerData().getAngularVelocity());
                                    data.putFloat("currentPosition", update.getData().getMotorControllerData().getTraveledDistance());
                                    // The left and right keys are written only when their
                                    // submessage is present. A receiver has to check that the key
                                    // exists, or it will read the Bundle default for a missing
                                    // float.
                                    if(update.getData().getMotorControllerData().hasLeft())
                                    {
                                        data.putFloat("currentLeftMotorCurrent", update.getData().getMotorControllerData().getLeft().getCurrent());
                                        data.putFloat("currentLeftSpeed", update.getData().getMotorControllerData().getLeft().getVelocity());
                                        data.putFloat("currentLeftPosition", update.getData().getMotorControllerData().getLeft().getPosition());
                                    }
                                    if(update.getData().getMotorControllerData().hasRight())
                                    {
                                        data.putFloat("currentRightMotorCurrent", update.getData().getMotorControllerData().getRight().getCurrent());
                                        data.putFloat("currentRightSpeed", update.getData().getMotorControllerData().getRight().getVelocity());
                                        data.putFloat("currentRightPosition", update.getData().getMotorControllerData().getRight().getPosition());
                                    }
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Motor controller data values are missing.");
                                    return;
                                }
                                break;

                            case HANDLES_DATA:
                                if (update.getData().hasHandlesData())
                                {
                                    // Both keys are filled from the same sensor value, so they
                                    // hold identical numbers. handlesAreActivated comes from a
                                    // separate flag.
                                    data.putFloat("currentBeltVoltage", update.getData().getHandlesData().getSensorValue());
                                    data.putFloat("currentHandleSensorValue", update.getData().getHandlesData().getSensorValue());
                                    data.putBoolean("handlesAreActivated", update.getData().getHandlesData().getHandlesAreActivated());
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Handle bar data values are missing.");
                                    return;
                                }
                                break;

                            // Safety switch data is never forwarded. Both branches log an error
                            // and return, so a present payload is dropped just like a missing one.
                            case SAFETY_SWITCH_DATA:
                                if (update.getData().hasSafetySwitchData())
                                {
                                    FileLogger.error(LOG_TAG, "SAFETY_SWITCH_DATA is not yet supported.");
                                    return;
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Safety switch data values are missing.");
                                    return;
                                }

                            case POSE_DATA:
                                if (update.getData().hasPoseData())
                                {
                                    FileLogger.debug(LOG_TAG, "Received new pose data: " + update.getData().getPoseData().getOrientation());
                                    // This converts seconds plus nanoseconds into milliseconds and
                                    // truncates the result. For example, 5 s and 250,000,000 ns
                                    // become 5000 + 250 = 5250. A remainder below one millisecond
                                    // is cut off, so 5 s and 999,999 ns become 5000.
                                    Long timeStamp = (long)(update.getData().getPoseData().getTimeStamp().getSeconds()*1000.0 + update.getData().getPoseData().getTimeStamp().getNanoseconds()*1e-06);
                                    // Position is stored as doubles and orientation as floats,
                                    // matching the types the getters return.
                                    data.putDouble("currentPosePositionX", update.getData().getPoseData().getPosition().getX());
                                    data.putDouble("currentPosePositionY", update.getData().getPoseData().getPosition().getY());
                                    data.putDouble("currentPosePositionZ", update.getData().getPoseData().getPosition().getZ());
                                    data.putFloat("currentPoseOrientationRoll", update.getData().getPoseData().getOrientation().getRoll());
                                    data.putFloat("currentPoseOrientationPitch", update.getData().getPoseData().getOrientation().getPitch());
                                    data.putFloat("currentPoseOrientationYaw", update.getData().getPoseData().getOrientation().getYaw());
                                    data.putLong("currentPoseTimeStamp", timeStamp);
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Pose data values are missing.");
                                    return;
                                }
                                break;

                            case DEBUG_LOG_DATA:
                                if (update.getData().hasDebugLogData())
                                {
                                    // The debug text is forwarded unchanged as a string under its
                                    // own key.
                                    data.putString("debug_log_data", update.getData().getDebugLogData());
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Motor controller data values are missing.");
                                    return;
                                }
                                break;

                            case SETPOINT_DATA:
                                if (update.getData().hasSetpointData())
                                {
                                    // Each setpoint type writes exactly one key, except the motor
                                    // controller velocities, which write two. An unlisted type
                                    // adds nothing, but the bundle is still sent with only the
                                    // time stamp, because the default case falls through to the
                                    // break.
                                    switch(update.getData().getSetpointData().getType())
                                    {
                                        case PULSE:
                                            data.putFloat("currentHeartRateSetpoint",update.getData().getSetpointData().getTargetPulse());
                                            break;

                                        case VELOCITY:
                                            data.putFloat("currentVelocitySetpoint",update.getData().getSetpointData().getTargetVelocity());
                                            break;

                                        case ANGLE:
                                            data.putFloat("currentAngleSetpoint",update.getData().getSetpointData().getTargetAngle());
                                            break;

                                        case ANGULAR_VELOCITY:
                                            data.putFloat("currentAngularVelocitySetpoint",update.getData().getSetpointData().getTargetAngularVelocity());
                                            break;

                                        case VELOCITY_CONSTRAINT:
                                            data.putFloat("currentVelocityConstraintSetpoint",update.getData().getSetpointData().getVelocityConstraint());
                                            break;

                                        case MOTOR_CONTOLLER_VELOCITIES:
                                            data.putFloat("currentCommandedVelocitySetpoint",update.getData().getSetpointData().getCommandedVelocities().getVelocity());
                                            data.putFloat("currentCommandedAngularVelocitySetpoint",update.getData().getSetpointData().getCommandedVelocities().getAngularVelocity());
                                            break;

                                        default:;
                                    }
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Motor controller data values are missing.");
                                    return;
                                }
                                break;


                            case IMU_DATA:
                                if (update.getData().hasImuData())
                                {
                                    FileLogger.debug(LOG_TAG, "Recieved new imu data");
                                    // None of the nested IMU submessages are checked with has
                                    // methods. Protobuf getters return default instances for unset
                                    // submessages, so a missing vector arrives as zeros, not as an
                                    // absent key.
                                    data.putFloat("currentIMUOrientationRoll", update.getData().getImuData().getOrientation().getRoll());
                                    data.putFloat("currentIMUOrientationPitch", update.getData().getImuData().getOrientation().getPitch());
                                    data.putFloat("currentIMUOrientationYaw", update.getData().getImuData().getOrientation().getYaw());
                                    data.putFloat("currentIMULinearVelocityX", update.getData().getImuData().getLinearVelocity().getX());
                                    data.putFloat("currentIMULinearVelocityY", update.getData().getImuData().getLinearVelocity().getY());
                                    data.putFloat("currentIMULinearVelocityZ", update.getData().getImuData().getLinearVelocity().getZ());
                                    data.putFloat("currentIMULinearAccelerationX", update.getData().getImuData().getLinearAccelration().getX());
                                    data.putFloat("currentIMULinearAccelerationY", update.getData().getImuData().getLinearAccelration().getY());
                                    data.putFloat("currentIMULinearAccelerationZ", update.getData().getImuData().getLinearAccelration().getZ());
                                    data.putFloat("currentIMUAngularVelocityRoll", update.getData().getImuData().getAngularVelocity().getRoll());
                                    data.putFloat("currentIMUAngularVelocityPitch", update.getData().getImuData().getAngularVelocity().getPitch());
                                    data.putFloat("currentIMUAngularVelocityYaw", update.getData().getImuData().getAngularVelocity().getYaw());
                                    data.putFloat("currentIMUAngularAccelerationRoll", update.getData().getImuData().getAngularAcceleration().getRoll());
                                    data.putFloat("currentIMUAngularAccelerationPitch", update.getData().getImuData().getAngularAcceleration().getPitch());
                                    data.putFloat("currentIMUAngularAccelerationYaw", update.getData().getImuData().getAngularAcceleration().getYaw());
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Raw IMU data values are missing.");
                                    return;
                                }
                                break;

                            case GPS_DATA:
                                if (update.getData().hasGpsData())
                                {
                                    FileLogger.debug(LOG_TAG, "Reveived new GPS data.");

                                    // GPS position, accuracies, velocity and course are stored as
                                    // doubles, and the dilution-of-precision values as floats.
                                    data.putDouble("currentGPSLatitude", update.getData().getGpsData().getLatitude());
                                    data.putDouble("currentGPSLongitude", update.getData().getGpsData().getLongitude());
                                    data.putDouble("currentGPSAltitude", update.getData().getGpsData().getAltitude());
                                    data.putDouble("currentGPSHorizontalAccuracy", update.getData().getGpsData().getHAccuracy());
                                    data.putDouble("currentGPSVerticalAccuracy", update.getData().getGpsData().getVAccuracy());
                                    data.putDouble("currentGPSVelocity", update.getData().getGpsData().getVelocity());
                                    data.putDouble("currentGPSCourse", update.getData().getGpsData().getCourse());
                                    data.putFloat("currentGPSGeometricDilutionOfPrecision", update.getData().getGpsData().getGdop());
                                    data.putFloat("currentGPSTimeDilutionOfPrecision", update.getData().getGpsData().getTdop());
                                    data.putFloat("currentGPSPositionDilutionOfPrecision", update.getData().getGpsData().getPdop());
                                    data.putFloat("currentGPSHorizontalDilutionOfPrecision", update.getData().getGpsData().getHdop());
                                    data.putFloat("currentGPSVerticalDilutionOfPrecision", update.getData().getGpsData().getVdop());
                                    // The fix and diff enums are forwarded as their numeric
                                    // protobuf values, so a receiver compares against numbers, not
                                    // enum names.
                                    data.putInt("currentGPSFix", update.getData().getGpsData().getFix().getNumber());
                                    data.putBoolean("currentGPSFixOK", update.getData().getGpsData().getFixOK());
                                    data.putInt("currentGPSDiff", update.getData().getGpsData().getDiff().getNumber());
                                    data.putInt("currentGPSNumberOfSatellites", update.getData().getGpsData().getNumberOfSatellites());
                                    data.putString("currentGPSSatelliteInformation", update.getData().getGpsData().getSatelliteInformation());
                                    data.putString("currentGPSRTCMInformation", update.getData().getGpsData().getRtcmInformation());
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "GPS data values are missing.");
                                    return;
                                }
                                break;



                            case ROUTE_DATA:
                                if (update.getData().hasRouteData())
                                {
                                    FileLogger.debug(LOG_TAG, "Received new Route data.");
                                    // Only latitude and longitude are taken from the route data.
                                    double routeLatitude= update.getData().getRouteData().getLatitude();
                                    double routeLongitude = update.getData().getRouteData().getLongitude();
                                    data.putDouble("currentRouteLatitude",routeLatitude);
                                    data.putDouble("currentRouteLongitude",routeLongitude);

                                } else
                                {
                                    FileLogger.error(LOG_TAG, "Route data values are missing.");
                                    return;
                                }
                                break;

                            case AUTOPILOT_DATA:
                                if (update.getData().hasAutopilotData())
                                {
                                    FileLogger.debug(LOG_TAG, "Received new Autopilot data.");
                                    // The autopilot status enum is forwarded as its number, and
                                    // the waypoint values as doubles.
                                    data.putInt("currentAutopilotStatus", update.getData().getAutopilotData().getAutopilotStatus().getNumber());
                                    data.putDouble("currentAutopilotLatitude", update.getData().getAutopilotData().getWayLatitude());
                                    data.putDouble("currentAutopilotLongitude", update.getData().getAutopilotData().getWayLongitude());
                                    data.putDouble("currentAutopilotDistance", update.getData().getAutopilotData().getWayDistance());
                                    data.putDouble("currentAutopilotTime", update.getData().getAutopilotData().getWayTime());
                                }
                                else
                                {
                                    FileLogger.error(LOG_TAG, "Autopilot data values are missing.");
                                    return;
                                }
                                break;

                            case BATTERY_DATA:
                                if(update.getData().hasBatteryData()){
                                    BatteryData batteryData = update.getData().getBatteryData();
                                    // Each battery field is optional and written only when
                                    // present. An update can therefore carry any subset of the
                                    // three keys, including none.
                                    if (batteryData.hasAmpereHoursCounter()) {
                                        data.putFloat("ampereHoursCounter", batteryData.getAmpereHoursCounter());
                                    }
                                    if (batteryData.hasStateOfCharge()) {
                                        data.putFloat("stateOfCharge", batteryData.getStateOfCharge());
                                    }
                                    if (batteryData.hasVoltage()) {
                                        data.putFloat("voltage", batteryData.getVoltage());
                                    }
                                }
                                else
                                {
                                    return;
                                }
                                break;
                            case REMOTE_CONTROL_DATA:
                                if(update.getData().hasRemoteControlData()){
                                    /* Adds every value the remote control data contains. */
                                    RemoteControlData remoteControlData = update.getData().getRemoteControlData();
                                    if(remoteControlData.hasTimeStamp()){
                                        // This uses the same seconds-plus-nanoseconds conversion
                                        // as the pose time stamp, truncated to whole milliseconds.
                                        data.putLong("remoteControlTimeStamp", (long)  (update.getData().getRemoteControlData().getTimeStamp().getSeconds()*1000.0 + update.getData().getRemoteControlData().getTimeStamp().getNanoseconds()*1e-06)) ;
                                    }
                                    if(remoteControlData.hasVoltage()){
                                        data.putFloat("remoteControlVoltage",update.getData().getRemoteControlData().getVoltage());
                                    }
                                    if(remoteControlData.hasStateOfCharge()){
                                        data.putFloat("remoteControlStateOfCharge",update.getData().getRemoteControlData().getStateOfCharge());
                                    }
                                }
                                else
                                {
                                    return;
                                }
                                break;
                            // Executable segments are logged and dropped without being read.
                            case EXECUTABLE_SEGMENT:
                                FileLogger.error(LOG_TAG, "EXECUTABLE_SEGMENT is not yet supported.");
                                return;

                            default:
                                // Unknown data types are logged at info level, not error level,
                                // and dropped.
                                FileLogger.info(LOG_TAG, "Invalid data type identifier.");
                                return;
                        }
                    }
                    else
                    {
                        FileLogger.error(LOG_TAG, "Data values are missing.");
                        return;
                    }
                    break;

                default:
                    FileLogger.error(LOG_TAG, "Invalid status update type.");
                    return;
            }
        }
        else if(message.getCommandId() == RufusProtocol.CommandID.RUFUS_SET_PARAMETER)
        {
            FileLogger.debug(LOG_TAG, "Received a dynamic configuration update.");

            // All parameters share one bundle. Each pass overwrites key, value and type. With an
            // empty parameter list nothing is sent, and the method still returns without reaching
            // the final send.
            for (RufusParameter param: message.getParameterList())
            {
                String parameterKey = param.getKey();
                String parameterValue = param.getValue();

                FileLogger.debug(LOG_TAG, "Parameter = ( " + parameterKey + ", " +
                        parameterValue + " )");

                data.putString("rufusParameterKey", parameterKey);
                data.putString("rufusParameterValue", parameterValue);
                data.putString("rufusParameterType", param.getType().toString());
                if(param.hasLowerLimit())
                {
                    data.putString("rufusParameterLowerLimit", param.getLowerLimit());
                }
                else
                {
                    // The limit has to be removed here. Otherwise a limit from the previous
                    // parameter in the same list would stay in the shared bundle and be sent with
                    // this one.
                    data.remove("rufusParameterLowerLimit");
                }

                if(param.hasUpperLimit())
                {
                    data.putString("rufusParameterUpperLimit", param.getUpperLimit());
                }
                else
                {
                    data.remove("rufusParameterUpperLimit");
                }

                Message msg = Message.obtain();
                // Each message gets its own copy because the loop goes on changing the shared
                // bundle after the send. Without the clone, a handler running later could see the
                // next parameter's values.
                msg.setData((Bundle)data.clone());
                msg.setTarget(context);
                msg.sendToTarget();
            }
            // Currently, we are splitting the list of commands into a set of single commands.
            return;
        }
        else if(message.getCommandId() == RufusProtocol.CommandID.RUFUS_TRAINING_EXECUTABLE){
            FileLogger.debug(LOG_TAG, "Received a training executable.");
            // A training executable command without training data is dropped without a log entry.
            if( !message.hasTrainingData() ) return;
            RufusTrainingData trainingData = message.getTrainingData();
            switch (trainingData.getType()) {
                case EXECUTABLE:
                    FileLogger.error(LOG_TAG, "Received executable") ;
                    RufusProtocol.TrainingExecutable trainingExecutable = trainingData.getExecutable();

                    // Pulse mode is the starting value. An unsupported setpoint type is logged and
                    // then keeps pulse mode; it does not stop the series from being built.
                    DeviceConnection.ControlMode controlMode = DeviceConnection.ControlMode.PULSE_MODE;
                    switch (trainingExecutable.getSetpointType()) {
                        case PULSE:
                            controlMode = DeviceConnection.ControlMode.PULSE_MODE;
                            break;
                        case VELOCITY:
                            controlMode = DeviceConnection.ControlMode.SPEED_MODE;
                            break;
                        default:
                            FileLogger.error(LOG_TAG, "Unsupported training program setpoint type!");
                            break;
                    }

                    TrainingProgramSeries.XAxisUnit xAxisUnit = TrainingProgramSeries.XAxisUnit.ELAPSED_TIME_IN_SECONDS;
                    // timeFactor turns the interval values into the series' x unit. It stays 0 for
                    // an unsupported interval type. In that case every sample is added at x = 0,
                    // because the product below is then 0.
                    int timeFactor= 0;
                    switch (trainingExecutable.getIntervalType()){
                        case ELAPSED_TIME_IN_S:{
                            timeFactor=1;
                            break;
                        }
                        case ELAPSED_TIME_IN_MIN:{
                            timeFactor=60;
                            break;
                        }
                        // For distance intervals, the values are used unchanged (factor 1) and the
                        // x axis switches to meters. Time intervals keep the seconds axis set
                        // above.
                        case TRAVELED_DISTANCE:{
                            timeFactor=1;
                            xAxisUnit = TrainingProgramSeries.XAxisUnit.TRAVELED_DISTANCE_IN_METERS;
                            break;
                        }
                        default:
                            FileLogger.error(LOG_TAG, "Unsupported intervalType received!");
                            break;
                    }

                    TrainingProgramSeries trainingProgramSeries = new TrainingProgramSeries(trainingExecutable.getName(),xAxisUnit,controlMode);
                    // Samples are added in the order the message lists them. The int cast cuts off
                    // fractions, so an interval of 1.7 seconds becomes x = 1.
                    for (RufusProtocol.TrainingExecutableSetPoint setPoint : trainingExecutable.getSetPointsList()) {
                        if(setPoint.hasIntervalValue()){
                            // The cast applies after the multiplication. Example: an interval of
                            // 2.5 minutes becomes 2.5 * 60 = 150 seconds.
                            trainingProgramSeries.addSample((int)(setPoint.getIntervalValue()*timeFactor), setPoint.getSetpointValue());
                        }else{
                            // Set points without an interval value are skipped after a log line,
                            // so the series can end up with fewer samples than the message has set
                            // points.
                            FileLogger.error(LOG_TAG, "setPoint has no getIntervalValue. GPS_WAYPOINTS are not yet suppoerted ");
                        }
                    }
                    // The finished series goes into the bundle as a Parcelable under its own key.
                    // It is then sent by the shared send at the end of the method.
                    data.putParcelable("trainingProgramSeries", trainingProgramSeries);
                    break;
                // Any other training data type is logged and dropped without sending anything.
                default:
                    FileLogger.error(LOG_TAG, "Unsupported RufusTrainingData received!");
                    return;
            }
        }
        else
        {
            // The log shows both the numeric id and the enum name of the unsupported command.
            FileLogger.warn(LOG_TAG, "Received an unsupported command: " +
                    message.getCommandId().getNumber() + " (" + message.getCommandId() + ")");
            return;
        }

        // Message.obtain takes a message from Android's pool. sendToTarget queues it on the
        // handler, so the handler reads the bundle later on its own thread. That is safe here
        // because this bundle is not changed after the send.
        Message msg = Message.obtain();
        msg.setData(data);
        msg.setTarget(context);
        msg.sendToTarget();
    }

    /**
     * Wraps a message into a frame.
     * @param messageData A single message without a frame header.
     * @return The new frame, including the frame header.
     */
    public static byte[] frameMessage(final byte[] messageData) {

        // The frame is a 4-byte length header followed by the payload. ByteBuffer writes
        // big-endian by default, so a 300-byte payload gets the header bytes 00 00 01 2C and a
        // total length of 304. An empty payload would get a header of 0, which parseMessages
        // rejects.
        int result_length = messageData.length + 4;
        byte[] result = new byte[result_length];

        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(messageData.length);
        byte[] size_bytes = bb.array();
        int i;
        for(i=0; i < size_bytes.length; ++i) {
            result[i] = size_bytes[i];
        }
        // After the copy loop, i equals 4, the header size, so the payload starts right after the
        // header.
        int offset = i;

        for(i=0; i < messageData.length; ++i) {
            result[i + offset] = messageData[i];
        }
        return result;
    }

    /**
     * Only two bio sensor statuses have codes: 0 for no error and 100 for no connection. Any other
     * status maps to -1 without a log line, unlike the machine state, motor controller and safety
     * switch helpers.
     */
    private int biosensorStatusToCode(BiosensorStatus status)
    {
        switch(status)
        {
            case BIOSENSOR_NO_ERROR:            return 0;
            case BIOSENSOR_NO_CONNECTION:       return 100;
            default:                            return -1;
        }
    }

    /**
     * The handles status maps to 0 or 203. Every other value returns -1 without logging.
     */
    private int handlesStatusToCode(HandlesStatus status)
    {
        switch(status)
        {
            case HANDLES_NO_ERROR:          return 0;
            case HANDLES_ARE_ACTIVATED:     return 203;
            default:                        return -1;
        }
    }

    /**
     * Machine states map to codes from 1000 to 1004; no state here maps to 1001. Any other state
     * is logged and returned as -1, and the caller still forwards that -1.
     */
    private int machineStateToCode(MachineState state)
    {
        switch(state)
        {
            case SWITCHED_OFF:      return 1000;
            case INITIALIZATION:    return 1002;
            case IDLE:              return 1003;
            case MOVING:            return 1004;
            default:
                FileLogger.error(LOG_TAG, "Invalid machine state type.");
                return -1;
        }
    }

    /**
     * Overcurrent (201) and undervoltage (202) get their own codes, while six other faults all map
     * to 200. A receiver therefore cannot tell those six apart from currentError alone. Their raw
     * enum numbers travel separately under currentStatusCode.
     */
    private int motorControllerStatusToCode(MotorControllerStatus status)
    {
        switch(status)
        {
            case CTL_NO_ERROR:                          return 0;
            case CTL_OVERCURRENT:                       return 201;
            case CTL_UNDERVOLTAGE:                      return 202;
            case CTL_WATCHDOG_TIMEOUT:                  return 200;
            case CTL_OVERTEMPERATURE:                   return 200;
            case CTL_OVERVOLTAGE:                       return 200;
            case CTL_NO_ENCODER_CONNECTION_ERROR:       return 200;
            case CTL_NO_COMMUNICATION_CONNECTION_ERROR: return 200;
            case CTL_COMMUNICATION_CRC_ERROR:           return 200;
            default:
                FileLogger.error(LOG_TAG, "Invalid motor controller state type.");
                return -1;
        }
    }

    /**
     * The safety switch maps to 0, 300 or 301. Anything else is logged and returned as -1.
     */
    private int safetySwitchStatusToCode(SafetySwitchStatus status)
    {
        switch(status)
        {
            case SWITCH_NO_ERROR:       return 0;
            case SWITCH_OFF:            return 300;
            case SWITCH_NO_CONNECTION:  return 301;
            default:
                FileLogger.error(LOG_TAG, "Invalid safety switch state type.");
                return -1;
        }
    }

    /**
     * Creates a time stamp for the current time, split into seconds and nanoseconds.
     * @return Returns a RUFUS compatible timeStamp.
     */
    private TimeStamp.Builder createCurrentTimeStamp()
    {
        // The time comes from ServerClock, not from the device clock. Messages built through this
        // helper therefore carry the server-aligned time.
        return createTimeStamp(ServerClock.getCurrentTime());
    }

    private TimeStamp.Builder createTimeStamp(long currentTimeInMillis)
    {
        // The milliseconds are split into whole seconds and a nanosecond remainder. For example,
        // 1234 ms becomes 1 s and 234 * 1,000,000 = 234,000,000 ns. Java's remainder keeps the
        // sign, so a negative input gives a negative nanosecond part.
        TimeStamp.Builder timeStamp = TimeStamp.newBuilder();
        /** division by 1000 to get seconds from ms */
        timeStamp.setSeconds((currentTimeInMillis / 1000));
        /** extract the remainder ms (<=999) and convert it to ns */
        timeStamp.setNanoseconds((currentTimeInMillis % 1000)*1000*1000);
        return timeStamp;
    }

    public byte[] buildSetToPulseControlWithConstraintMode()
    {
        // Mode-switch commands like this one carry only a command id and a time stamp, so the
        // robot reads the whole request from the id.
        RufusMessage.Builder setMessageToPulseControlWithContstraintMode = RufusMessage.newBuilder();
        setMessageToPulseControlWithContstraintMode.setCommandId(CommandID.RUFUS_SET_TO_PULSE_CTRL_WITH_CONSTRAINT_MODE);
        setMessageToPulseControlWithContstraintMode.setTimeStamp(createCurrentTimeStamp());

        // build() on a protobuf builder throws when required fields are unset. The isInitialized
        // value in the log is therefore true whenever this line is reached.
        RufusMessage message = setMessageToPulseControlWithContstraintMode.build();;
        FileLogger.debug(LOG_TAG, "getMessageSetToPulseControlWithConstraintMode (" +
                message.isInitialized() + ") = " + message.toString());

        return frameMessage(message.toByteArray());
    }

    public byte[] buildSetToSpeedControlMode(){
        // Switches to velocity control. Like the other mode commands, it carries no target value;
        // targets are sent separately by the set-target methods.
        RufusMessage.Builder setMessageToSpeedControlMode =  RufusMessage.newBuilder();
        setMessageToSpeedControlMode.setCommandId(CommandID.RUFUS_SET_TO_VELOCITY_CTRL_MODE);
        setMessageToSpeedControlMode.setTimeStamp(createCurrentTimeStamp());
        
        RufusMessage message = setMessageToSpeedControlMode.build();
        FileLogger.debug(LOG_TAG, "getMessageSetToSpeedControlMode  (" +
            message.isInitialized() + ") = " + message.toString());
        return frameMessage(message.toByteArray());
    }

    public byte[] buildSetToVelocityControlWithConstraintMode(){
        // Switches to velocity control with a constraint. It holds only the id and the time stamp.
        RufusMessage.Builder setToVelocityControlWithConstraintMode = RufusMessage.newBuilder();
        setToVelocityControlWithConstraintMode.setCommandId(CommandID.RUFUS_SET_TO_VELOCITY_CTRL_WITH_CONSTRAINT_MODE);
        setToVelocityControlWithConstraintMode.setTimeStamp(createCurrentTimeStamp());

        RufusMessage message = setToVelocityControlWithConstraintMode.build();;
        FileLogger.debug(LOG_TAG, "getMessageSetToVelocityControlWithConstraintMode (" +
                message.isInitialized() + ") = " + message.toString());

        return frameMessage(message.toByteArray());
    }

    public byte[] buildSetToTrainingProgramMode(){
        // Requests training program mode. The program itself is sent separately, by
        // buildTrainingExecutable.
        RufusMessage.Builder setMessageToTrainingProgramMode =  RufusMessage.newBuilder();
        setMessageToTrainingProgramMode.setCommandId(CommandID.RUFUS_SET_TO_PROGRAM_MODE);
        setMessageToTrainingProgramMode.setTimeStamp(createCurrentTimeStamp());

        RufusMessage message = setMessageToTrainingProgramMode.build();
        FileLogger.debug(LOG_TAG, "getMessageSetToTrainingProgramMode  (" +
                message.isInitialized() + ") = " + message.toString());
        return frameMessage(message.toByteArray());
    }

    public byte[] buildShutdown()
    {
        // The shutdown command has no payload besides the time stamp.
        RufusMessage.Builder setShutdown =  RufusMessage.newBuilder();
        setShutdown.setCommandId(CommandID.RUFUS_SHUTDOWN);
        setShutdown.setTimeStamp(createCurrentTimeStamp());

        RufusMessage message = setShutdown.build();
        FileLogger.debug(LOG_TAG, "getMessageShutdown  (" +
                message.isInitialized() + ") = " + message.toString());
        return frameMessage(message.toByteArray());

    }

    public byte[] buildStartAutopilot()
    {
        // Autopilot start holds no waypoint data. Autopilot progress comes back through the
        // AUTOPILOT_DATA status updates handled in dispatchMessage.
        RufusMessage.Builder startAutopilot =  RufusMessage.newBuilder();
        startAutopilot.setCommandId(CommandID.RUFUS_AUTOPILOT_START);
        startAutopilot.setTimeStamp(createCurrentTimeStamp());

        RufusMessage message = startAutopilot.build();

        FileLogger.debug(LOG_TAG, "getMessageStartAutopilot (" +
                message.isInitialized() + ") = " + message.toString());
        return frameMessage(message.toByteArray());
    }

    public byte[] buildStartMotion(){
        // Start and stop motion carry only the id and the time stamp.
        RufusMessage.Builder message = RufusMessage.newBuilder();

        message.setCommandId(CommandID.RUFUS_START_MOTION);
        message.setTimeStamp(createCurrentTimeStamp());

        RufusMessage rufusMessage = message.build();

        FileLogger.debug(LOG_TAG, "getMessageStartMotion (" +
                rufusMessage.isInitialized() + ") = " + rufusMessage.toString());
        return frameMessage(rufusMessage.toByteArray());
    }

    public byte[] buildStopAutopilot()
    {
        // Autopilot stop mirrors the start command, with no payload besides the time stamp.
        RufusMessage.Builder stopAutopilot =  RufusMessage.newBuilder();
        stopAutopilot.setCommandId(CommandID.RUFUS_AUTOPILOT_STOP);
        stopAutopilot.setTimeStamp(createCurrentTimeStamp());
        RufusMessage msg = stopAutopilot.build();

        FileLogger.debug(LOG_TAG, "getMessageStopAutopilot (" +
                msg.isInitialized() + ") = " + msg.toString());

        return frameMessage(msg.toByteArray());
    }

    public byte[] buildStopMotion(){
        // Stop motion holds only the id and the time stamp, the same as start motion.
        RufusMessage.Builder message = RufusMessage.newBuilder();

        message.setCommandId(CommandID.RUFUS_STOP_MOTION);
        message.setTimeStamp(createCurrentTimeStamp());

        RufusMessage rufusMessage = message.build();

        FileLogger.debug(LOG_TAG, "getMessageStopMotion (" +
                rufusMessage.isInitialized() + ") = " + rufusMessage.toString());
        return frameMessage(rufusMessage.toByteArray());
    }

    /**
     * Parses one or multiple messages from the provided data frame and forwards the information to
     * the provided handler.
     * @param data Received data; every message in it has to begin with its length.
     * @param context - handler to which the parsed message should be forwarded.
     */
    public void parseMessages(byte[] data, Handler context) {
        try {
            // The loop reads one header and one payload per pass. For example, a 24-byte buffer
            // made of a header for 10 bytes, 10 payload bytes, a header for 6 bytes and 6 payload
            // bytes gives two dispatched messages. A null buffer fails right here and is caught by
            // the outer catch.
            int dataLength = data.length;
            int offset = 0;
            int payloadLength = 0;
            int big_endian_integer = 0;
            while(offset < dataLength) {
                big_endian_integer = 0;
                // wrap throws when fewer than 4 bytes remain at the offset. A trailing partial
                // header therefore ends the loop through the outer catch. Messages dispatched
                // before that point have already been sent.
                ByteBuffer bb = ByteBuffer.wrap(data, offset, 4);
                big_endian_integer = bb.getInt();
                payloadLength = big_endian_integer;
                FileLogger.debug(LOG_TAG, "payloadLength=" + payloadLength);
                // A length of zero or less is rejected. A negative length would make the copy
                // range invalid, so the rest of the buffer is abandoned rather than read out of
                // step.
                if(payloadLength < 1) {
                    throw new RuntimeException("payloadLength < 1");
                }
                // A length larger than the bytes remaining after the header is rejected the same
                // way and stops the loop.
                if(payloadLength > dataLength - offset - 4) {
                    throw new RuntimeException("payloadLength > dataLength!");
                }
                offset += 4;
                byte[] messageByteArray = Arrays.copyOfRange(data, offset,
                        offset+payloadLength);
                // A payload that is not a valid RufusMessage is skipped on its own. Because the
                // offset still moves past it below, parsing continues with the next frame.
                try {
                    RufusMessage receivedMessage = RufusMessage.parseFrom(messageByteArray);
                    dispatchMessage(receivedMessage, context);
                }
                catch(InvalidProtocolBufferException e) {
                    FileLogger.error(LOG_TAG, "Received InvalidProtocolBufferException. Ignoring message.");
                    e.printStackTrace();
                }
                // This advances past the payload so the next pass reads the following header. The
                // offset lands exactly on dataLength after the last complete frame.
                offset += payloadLength;
            }
        } catch (Exception e) {
            FileLogger.error(LOG_TAG, e.toString());
        }
    }

    public byte[] buildConfirmOperation(){
        // The confirmation command holds only the id and the time stamp.
        RufusMessage.Builder confirmOperation = RufusMessage.newBuilder();
        confirmOperation.setCommandId(CommandID.RUFUS_USER_CONFIRM_OPERATION);
        confirmOperation.setTimeStamp(createCurrentTimeStamp());
        RufusMessage msg = confirmOperation.build();

        FileLogger.debug(LOG_TAG, "getMessageConfirmOperation (" +
                msg.isInitialized() + ") = " + msg.toString());

        return frameMessage(msg.toByteArray());
    }

    public byte[] buildGetParameter(String key)
    {
        RufusMessage.Builder message = RufusMessage.newBuilder();
        message.setCommandId(CommandID.RUFUS_GET_PARAMETER);
        message.setTimeStamp(createCurrentTimeStamp());

        // The request reuses the parameter structure with type STRING and an empty value, so the
        // key is the only meaningful field. The answer arrives as a RUFUS_SET_PARAMETER message,
        // which dispatchMessage handles.
        RufusParameter.Builder param = RufusParameter.newBuilder();
        param.setType(RufusParameter.ParameterType.STRING);
        param.setKey(key);
        param.setValue("");
        message.addParameter(param);

        RufusMessage msg = message.build();
        FileLogger.debug(LOG_TAG, "getMessageGetParameter (" + msg.isInitialized() + ") = " + msg.toString());

        return frameMessage(msg.toByteArray());
    }

    public byte[] buildInitialize(){
        // The initialize command holds only the id and the time stamp.
        RufusMessage.Builder initialize =  RufusMessage.newBuilder();
        initialize.setCommandId(CommandID.RUFUS_INITIALIZE);
        initialize.setTimeStamp(createCurrentTimeStamp());


        RufusMessage message = initialize.build();

        FileLogger.debug(LOG_TAG, "getMessageInitialize  (" +
                message.isInitialized()+") = "+message.toString());

        return frameMessage(message.toByteArray());
    }

    public byte[] buildKeepAlive(){
        // Keep-alive messages hold nothing but the time stamp, so they are cheap to send
        // repeatedly.
        RufusMessage.Builder keepAlive = RufusMessage.newBuilder();
        keepAlive.setCommandId(CommandID.COMM_KEEP_ALIVE);
        keepAlive.setTimeStamp(createCurrentTimeStamp());

        RufusMessage message = keepAlive.build();

        FileLogger.debug(LOG_TAG, "getMessageKeepCommunicationAlive  (" +
                message.isInitialized()+") = "+message.toString());

        return frameMessage(message.toByteArray());
    }

    public byte[] buildReleaseBrakes(){
        RufusMessage.Builder message = RufusMessage.newBuilder();

        // The enum constant is used with its spelling as defined in the protocol.
        message.setCommandId(CommandID.RUFUS_RELAESE_BREAKS);
        message.setTimeStamp(createCurrentTimeStamp());

        RufusMessage rufusMessage = message.build();

        FileLogger.debug(LOG_TAG, "getMessageReleaseBrakes (" +
                rufusMessage.isInitialized() + ") = " + rufusMessage.toString());
        return frameMessage(rufusMessage.toByteArray());
    }

    public byte[] buildResetOdometry()
    {
        // The odometry reset holds no values. It relies on the command id alone.
        RufusMessage.Builder message = RufusMessage.newBuilder();
        message.setCommandId(CommandID.RUFUS_RESET_ODOMETRY);
        message.setTimeStamp(createCurrentTimeStamp());

        RufusMessage rufusZeroPositioinMessage = message.build();
        FileLogger.debug(LOG_TAG, "getMessageResetPositionToZero (" + rufusZeroPositioinMessage.isInitialized() +
                ") = "+rufusZeroPositioinMessage.toString());

        return frameMessage(rufusZeroPositioinMessage.toByteArray());
    }

    /**
     * Builds a framed message carrying bio sensor data.
     * @param pulse     - last measured pulse.
     * @param rssi      - received signal strength indication.
     * @return          -  frame header with appended protobuf message.
     */
    public byte[] buildBioSensorData(float pulse, float rssi){
        // Two time stamps are taken here, one for the message and one for the sensor data. Because
        // they come from separate clock reads, they can differ slightly.
        RufusMessage.Builder sendBiosensorData = RufusMessage.newBuilder();
        sendBiosensorData.setCommandId(CommandID.RUFUS_SENSOR_INPUT);
        sendBiosensorData.setTimeStamp(createCurrentTimeStamp());

        RufusSensorData.Builder rufusSensorDataInput = RufusSensorData.newBuilder();
        rufusSensorDataInput.setType(RufusSensorData.RufusSensorDataType.BIO_SENSOR_DATA);

        BiosensorData.Builder biosensorData = BiosensorData.newBuilder();
        biosensorData.setHeartBeat(pulse);
        biosensorData.setRssi(rssi);
        biosensorData.setTimeStamp(createCurrentTimeStamp());

        rufusSensorDataInput.setBioSensorData(biosensorData);
        sendBiosensorData.setSensorDataInput(rufusSensorDataInput);

        RufusMessage sendBiosensorDataMessage = sendBiosensorData.build();

        FileLogger.debug(LOG_TAG, "getMessageSendRufusBiosensorData (" +
                sendBiosensorDataMessage.isInitialized() + ") = " + sendBiosensorDataMessage.toString());
        return frameMessage(sendBiosensorDataMessage.toByteArray());
    }


    /**
     * Builds a framed message carrying the bio sensor status.
     * @param errorCode -   error code representing the biosensor state, either 0 (no error) or
     *                      100 (no connection). Other codes leave the status unset.
     * @return          -  frame header with appended protobuf message.
     */
    public byte[] buildBioSensorStatus(int errorCode){
        RufusMessage.Builder sendModuleStatus = RufusMessage.newBuilder();
        sendModuleStatus.setCommandId(CommandID.RUFUS_STATUS_UPDATE);
        sendModuleStatus.setTimeStamp(createCurrentTimeStamp());

        RufusStatusUpdate.Builder statusUpdate = RufusStatusUpdate.newBuilder();
        statusUpdate.setType(RufusProtocol.RufusStatusUpdate.StatusType.STATUS_TYPE);

        ModuleStatus.Builder moduleStatus = ModuleStatus.newBuilder();
        moduleStatus.setType(ModuleStatus.StatusType.BIO_SENSOR_STATUS_TYPE);

        // The switch translates the app's error codes back into protocol enums, the reverse of
        // biosensorStatusToCode. With an unknown code the bio sensor field stays unset, but the
        // message is still built, framed and returned.
        switch(errorCode) {
            case 0: {
                moduleStatus.setBioSensor(BiosensorStatus.BIOSENSOR_NO_ERROR);
                break;
            }
            case 100: {
                moduleStatus.setBioSensor(BiosensorStatus.BIOSENSOR_NO_CONNECTION);
                break;
            }
            default: {
                FileLogger.debug(LOG_TAG, "getMessageSendRufusBiosensorStatus : unrecognized error code. Should be HARNESS_NO_CONNECTION or NO_ERROR but it is" + errorCode );
            }
        }
        statusUpdate.setStatus(moduleStatus);
        sendModuleStatus.setStatusUpdate(statusUpdate);
        RufusMessage sendModuleStatusMessage = sendModuleStatus.build();

        FileLogger.debug(LOG_TAG, "getMessageSendRufusBiosensorStatus (" +
                sendModuleStatusMessage.isInitialized() + ") = " + sendModuleStatusMessage.toString());
        return frameMessage(sendModuleStatusMessage.toByteArray());
    }


    public byte[] buildCompassData(float x,float y  ,float z){
        // Compass readings are sent as sensor input with a fixed sensor id string. The x, y and z
        // values go unchanged into the heading vector.
        RufusMessage.Builder sendCompassData = RufusMessage.newBuilder();
        sendCompassData.setCommandId(CommandID.RUFUS_SENSOR_INPUT);
        sendCompassData.setTimeStamp(createCurrentTimeStamp());

        RufusSensorData.Builder rufusSensorDataInput = RufusSensorData.newBuilder();
        rufusSensorDataInput.setType(RufusSensorData.RufusSensorDataType.COMPASS_DATA);

        CompassData.Builder compassData = CompassData.newBuilder();
        compassData.setTimeStamp(createCurrentTimeStamp());
        UUID.Builder uuid = UUID.newBuilder();
        uuid.setUuid("TabletCompass");
        compassData.setSensorId(uuid);
        Vector3D.Builder vector3D = Vector3D.newBuilder();
        vector3D.setX(x);
        vector3D.setY(y);
        vector3D.setZ(z);
        compassData.setHeading(vector3D);

        rufusSensorDataInput.setCompassData(compassData);
        sendCompassData.setSensorDataInput(rufusSensorDataInput);

        RufusMessage sendCompassDataMessage = sendCompassData.build();

        FileLogger.debug(LOG_TAG, "getMessageSendRufusCompassData (" +
                sendCompassDataMessage.isInitialized() + ") = " + sendCompassDataMessage.toString());
        return frameMessage(sendCompassDataMessage.toByteArray());
    }

    public byte[] buildFileTransfer(RufusFileTransfer.FileTransferType type, CryptoType cryptoType, byte[] chunk, int length, String path, int file_sequence_number, int last_file_sequence_number) {
        // Only the first length bytes of chunk are copied, so a reused buffer can be larger than
        // the data it holds. A length greater than chunk.length makes copyFrom throw. The log line
        // below reports chunk.length, not length.
        RufusFileTransfer.Builder fileTransfer = RufusFileTransfer.newBuilder().setType(type).setCryptoType(cryptoType)
                .setFile(ByteString.copyFrom(chunk, 0, length)).setName(path)
                .setSequenceNumber(file_sequence_number)
                .setLastSequenceNumber(last_file_sequence_number);
        RufusMessage rufusTransfer = RufusMessage.newBuilder()
                .setCommandId(CommandID.RUFUS_FILE_TRANSFER)
                .setTimeStamp(createCurrentTimeStamp())
                .setFile(fileTransfer).build();
        FileLogger.debug(LOG_TAG, "getMessageSendRufusFile (" + rufusTransfer.isInitialized() + ", " + file_sequence_number + "/" + last_file_sequence_number + ") "+ chunk.length + " bytes.");
        return frameMessage(rufusTransfer.toByteArray());
    }

    public byte[] buildTrainingExecutable(byte[] programm, String name){
        // The program goes out as RAW training data with its name. This is a different shape from
        // the EXECUTABLE training data that dispatchMessage decodes.
        RufusMessage.Builder sendTrainingProgram = RufusMessage.newBuilder();

        sendTrainingProgram.setCommandId(CommandID.RUFUS_TRAINING_EXECUTABLE);
        sendTrainingProgram.setTimeStamp(createCurrentTimeStamp());

        RufusTrainingData.Builder trainingData = RufusTrainingData.newBuilder();

        trainingData.setType(RufusTrainingData.TrainingDataType.RAW);
        trainingData.setName(name);
        trainingData.setRawExecutable(ByteString.copyFrom(programm));
        sendTrainingProgram.setTrainingData(trainingData);

        RufusMessage rufusMessage = sendTrainingProgram.build();

        // Only programs up to 512 bytes are logged in full. For larger ones the log gives just the
        // byte count, which keeps big binary dumps out of the log.
        if(programm.length <= 512)
        {
            FileLogger.debug(LOG_TAG, "getMessageSendRufusTrainingRawProgramm (" +
                    rufusMessage.isInitialized() + ") = " + rufusMessage.toString());
        }
        else
        {
            FileLogger.debug(LOG_TAG, "getMessageSendRufusTrainingRawProgramm (" +
                    rufusMessage.isInitialized() + ") = NOTE: Message is too large to " +
                    "display here, as the training programm has " + programm.length + " bytes.");
        }

        return frameMessage(rufusMessage.toByteArray());
    }


    /**
     * This method generates a message that informs Rufus of changing a parameter value.
     * @return Builds up a parameter update command to inform Rufus of changed settings.
     */
    public byte[] buildSetParameter(String key, String value){

        // Parameters are always sent with type STRING, whatever kind of value they hold, and one
        // parameter goes out per message.
        RufusMessage.Builder setParameter = RufusMessage.newBuilder();

        setParameter.setCommandId(CommandID.RUFUS_SET_PARAMETER);
        setParameter.setTimeStamp(createCurrentTimeStamp());

        RufusParameter.Builder parameter = RufusParameter.newBuilder();

        parameter.setType(RufusParameter.ParameterType.STRING);
        parameter.setKey(key);
        parameter.setValue(value);

        setParameter.addParameter(parameter);

        RufusMessage message = setParameter.build();

        FileLogger.debug(LOG_TAG, "getMessageSetParameter (" +
                message.isInitialized() + ") = " + message.toString());

        return frameMessage(message.toByteArray());
    }

    public byte[] buildSetRtcTimeToNow() {
        // This uses the device's wall clock, not ServerClock, unlike the other build methods.
        long time = System.currentTimeMillis();
        return buildSetRtcTime(time);
    }

    public byte[] buildSetRtcTime(long time) {

        // The time to set travels in the message's own time stamp field; there is no separate
        // payload. For example, an input of 1234 ms becomes 1 s and 234,000,000 ns.
        RufusMessage.Builder message = RufusMessage.newBuilder();
        message.setCommandId(CommandID.RUFUS_SET_RTC_TIME);
        message.setTimeStamp(createTimeStamp(time));
        RufusMessage rufusSetRTCTime = message.build();
        FileLogger.debug(LOG_TAG, "getMessageSetRTCTime  (" + rufusSetRTCTime.isInitialized() +
                ") = " + rufusSetRTCTime.toString());
        return frameMessage(rufusSetRTCTime.toByteArray());
    }


    /**
     * Builds a framed message that sets the target angle.
     * @param angleSetPointRad  - The new target angle in radians.
     * @return          -  frame header with appended protobuf message.
     */
    public byte[] buildSetTargetAngle(float angleSetPointRad)
    {

        // The angle is passed through in radians without conversion.
        RufusMessage.Builder message = RufusMessage.newBuilder();

        message.setCommandId(CommandID.RUFUS_SET_TARGET_ANGLE_RAD);
        message.setTimeStamp(createCurrentTimeStamp());
        message.setTargetAngle(angleSetPointRad);

        RufusMessage rufusSetTargetAngleRadMessage = message.build();

        FileLogger.debug(LOG_TAG, "getMessageSetTargetAngleRad (" +
                rufusSetTargetAngleRadMessage.isInitialized() + ") = " + rufusSetTargetAngleRadMessage.toString());

        return frameMessage(rufusSetTargetAngleRadMessage.toByteArray());
    }

    public byte[] buildSetTargetPulse(float heartRateSetPoint)
    {
        // The pulse setpoint is passed through unchanged in beats per minute, as the command id
        // states.
        RufusMessage.Builder message = RufusMessage.newBuilder();

        message.setCommandId(CommandID.RUFUS_SET_TARGET_PULSE_BEAT_PER_MINUTE);
        message.setTimeStamp(createCurrentTimeStamp());
        message.setTargetPulse(heartRateSetPoint);

        RufusMessage rufusMessageSetTargetPulse = message.build();

        FileLogger.debug(LOG_TAG, "getMessageSetTargetPulseBeatPerMinute (" +
                rufusMessageSetTargetPulse.isInitialized() + ") = " + rufusMessageSetTargetPulse.toString());

        return frameMessage(rufusMessageSetTargetPulse.toByteArray());
    }

    /**
     * Builds a framed message that sets the target velocity.
     * @param speedSetPointKmPerHour  - The new target speed of the wheels in km/h.
     * @return          -  frame header with appended protobuf message.
     */
    public byte[] buildSetTargetVelocity(float speedSetPointKmPerHour){

        // The velocity is passed through in km/h without conversion.
        RufusMessage.Builder message = RufusMessage.newBuilder();

        message.setCommandId(CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR);
        message.setTimeStamp(createCurrentTimeStamp());
        message.setTargetVelocity(speedSetPointKmPerHour);

        RufusMessage rufusMessageSetTargetSpeedKmPerHour = message.build();

        FileLogger.debug(LOG_TAG, "getMessageSetTargetSpeedKmPerHour (" +
                rufusMessageSetTargetSpeedKmPerHour.isInitialized() + ") = " + rufusMessageSetTargetSpeedKmPerHour.toString());

        return frameMessage(rufusMessageSetTargetSpeedKmPerHour.toByteArray());
    }

    public byte[] buildSetToManualMode() {
        // Manual mode has no payload besides the time stamp.
        RufusMessage.Builder setManualModeMessage = RufusMessage.newBuilder();
        setManualModeMessage.setCommandId(CommandID.RUFUS_SET_TO_MANUAL_MODE);
        setManualModeMessage.setTimeStamp(createCurrentTimeStamp());
        RufusMessage message = setManualModeMessage.build();
        FileLogger.debug(LOG_TAG, "getMessageSetToManualMode  (" + message.isInitialized() +
                ") = " + message.toString());
        return frameMessage(message.toByteArray());
    }

    public byte[] buildSetToPulseControlMode(){
        // Plain pulse control holds only the id and the time stamp.
        // buildSetToPulseControlWithConstraintMode sends the constrained variant.
        RufusMessage.Builder setMessageToPulseControlMode = RufusMessage.newBuilder();
        setMessageToPulseControlMode.setCommandId(CommandID.RUFUS_SET_TO_PULSE_CTRL_MODE);
        setMessageToPulseControlMode.setTimeStamp(createCurrentTimeStamp());
        RufusMessage message = setMessageToPulseControlMode.build();
        FileLogger.debug(LOG_TAG, "getMessageSetToPulseControlMode  (" + message.isInitialized()  +
                ") = " + message.toString());
        return frameMessage(message.toByteArray());
    }
}

/* EOF */
