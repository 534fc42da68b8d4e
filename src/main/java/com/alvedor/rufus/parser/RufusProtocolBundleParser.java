/*
 * Turns an Android Bundle of robot telemetry into one typed object: a machine state, a module
 * status enum, sensor and pose readings, setpoints, GPS, route, autopilot, battery, remote-control
 * data, a parameter or a parcelled training program series. The public parse method checks for one
 * marker key per message kind in a fixed order and hands the bundle to the matching static helper.
 * Each helper reads its fields under fixed key names and fills a new object. Numeric codes for
 * machine state and module status go through switch tables, with an UNKNOWN fallback for unmatched
 * codes. The class has no fields, so calls share no state and may come in any order.
 */
package com.alvedor.rufus.parser;

import android.os.Bundle;

import com.alvedor.rufus.common.Coordinates3D;
import com.alvedor.rufus.common.EulerAngles3D;
import com.alvedor.rufus.environment.AutopilotData;
import com.alvedor.rufus.environment.BatteryData;
import com.alvedor.rufus.environment.BioSensorData;
import com.alvedor.rufus.environment.DebugLogData;
import com.alvedor.rufus.environment.GpsData;
import com.alvedor.rufus.environment.HandlesData;
import com.alvedor.rufus.environment.ImuData;
import com.alvedor.rufus.environment.MachineState;
import com.alvedor.rufus.environment.MotorControllerData;
import com.alvedor.rufus.environment.Parameter;
import com.alvedor.rufus.environment.PoseData;
import com.alvedor.rufus.environment.RemoteControlData;
import com.alvedor.rufus.environment.RouteData;
import com.alvedor.rufus.environment.SetpointData;
import com.alvedor.rufus.environment.module_status.BatteryStatus;
import com.alvedor.rufus.environment.module_status.BioSensorStatus;
import com.alvedor.rufus.environment.module_status.ConfigurationStatus;
import com.alvedor.rufus.environment.module_status.CryptoStatus;
import com.alvedor.rufus.environment.module_status.FileTransferStatus;
import com.alvedor.rufus.environment.module_status.FirmwareUpdateStatus;
import com.alvedor.rufus.environment.module_status.HandlesStatus;
import com.alvedor.rufus.environment.module_status.HeadingControlStatus;
import com.alvedor.rufus.environment.module_status.MotorControllerStatus;
import com.alvedor.rufus.environment.module_status.PoseEstimationStatus;
import com.alvedor.rufus.environment.module_status.RemoteControlStatus;
import com.alvedor.rufus.environment.module_status.RufusApiStatus;
import com.alvedor.rufus.environment.module_status.SafetySwitchStatus;
import com.alvedor.rufus.environment.module_status.TrainingExecutableStatus;
import com.alvedor.rufus.environment.module_status.TrainingExecutionStatus;
import com.alvedor.rufus.environment.module_status.WatchdogStatus;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import java.util.Optional;

/**
 * Has no instance state, so one instance can serve every caller. Only parse is public, and it
 * returns Object, so callers must check the runtime type (or array type) to know which kind of
 * message arrived.
 */
public class RufusProtocolBundleParser {

    /**
     * Returns the parsed object for the first marker key found, or null when no marker key is
     * present. A null bundle throws NullPointerException at the first containsKey call. The order
     * of the checks is part of the contract. A bundle holding both "currentState" and
     * "currentPulse" comes back as a MachineState, and its pulse is never read.
     */
    public Object parse(Bundle bundle) {
        if (bundle.containsKey("currentState")) {
            return parseMachineState(bundle);
        } else if (bundle.containsKey("currentModuleCode")) {
            return parseModuleStatus(bundle);
        } else if (bundle.containsKey("currentMotorVoltage")) {
            return parseMotorControllerData(bundle);
        } else if (bundle.containsKey("currentPulse")) {
            return parseBioSensorData(bundle);
        } else if (bundle.containsKey("currentHandleSensorValue")) {
            return parseHandlesData(bundle);
        } else if (bundle.containsKey("currentPosePositionX")) {
            return parsePoseData(bundle);
        } else if (bundle.containsKey("debug_log_data")) {
            return parseDebugLogData(bundle);
        } else if (bundle.containsKey("currentHeartRateSetpoint")) {
            // The four single-setpoint branches share parseSetpointData. The marker key is both
            // the trigger and the key the value is read from, so the value and the branch always
            // match.
            return parseSetpointData(bundle, "currentHeartRateSetpoint", SetpointData.Type.PULSE);
        } else if (bundle.containsKey("currentVelocitySetpoint")) {
            return parseSetpointData(bundle, "currentVelocitySetpoint", SetpointData.Type.VELOCITY);
        } else if (bundle.containsKey("currentAngleSetpoint")) {
            return parseSetpointData(bundle, "currentAngleSetpoint", SetpointData.Type.ANGLE);
        } else if (bundle.containsKey("currentAngularVelocitySetpoint")) {
            return parseSetpointData(bundle, "currentAngularVelocitySetpoint", SetpointData.Type.ANGULAR_VELOCITY);
        } else if (bundle.containsKey("currentCommandedVelocitySetpoint")) {
            // The only branch that returns an array. The commanded-velocity marker yields two
            // SetpointData objects, linear then angular. The angular key is not checked, so if it
            // is absent its setpoint reads as 0.0f through Bundle.getFloat.
            return new SetpointData[]{
                    parseSetpointData(bundle, "currentCommandedVelocitySetpoint", SetpointData.Type.MOTOR_CONTROLLER_COMMANDED_VELOCITY),
                    parseSetpointData(bundle, "currentCommandedAngularVelocitySetpoint", SetpointData.Type.MOTOR_CONTROLLER_ANGULAR_VELOCITY)
            };
        } else if (bundle.containsKey("currentVelocityConstraintSetpoint")) {
            return parseSetpointData(bundle, "currentVelocityConstraintSetpoint", SetpointData.Type.VELOCITY_CONSTRAINT);
        } else if (bundle.containsKey("currentIMUOrientationRoll")) {
            return parseImuData(bundle);
        } else if (bundle.containsKey("currentGPSLatitude")) {
            return parseGpsData(bundle);
        } else if (bundle.containsKey("currentRouteLatitude")) {
            return parseRouteData(bundle);
        } else if (bundle.containsKey("currentAutopilotStatus")) {
            return parseAutopilotData(bundle);
        } else if (bundle.containsKey("voltage")) {
            return parseBatteryData(bundle);
        } else if (bundle.containsKey("remoteControlTimeStamp")) {
            return parseRemoteControlData(bundle);
        } else if (bundle.containsKey("rufusParameterKey")) {
            return parseParameter(bundle);
        } else if (bundle.containsKey("trainingProgramSeries")) {
            // Checked last. A bundle that carries a training program series plus any earlier
            // marker key is parsed as that earlier kind instead.
            return parseTrainingProgramSeries(bundle);
        }
        // Null here means no marker key was found. It is separate from the UNKNOWN enum values,
        // which mean a marker was found but its code was not recognised.
        return null;
    }

    /**
     * Maps the integer in "currentState" to a MachineState through the codes 1000 to 1004. For
     * example, 1003 yields IDLE and 1004 yields MOVING. Any other value falls through the switch
     * with no match and keeps the UNKNOWN set up front.
     */
    private static MachineState parseMachineState(Bundle bundle) {
        MachineState currentState = MachineState.UNKNOWN;
        // Bundle.getInt returns 0 when the key is missing or holds a non-int value. parse only
        // calls this after containsKey succeeds, but a value of the wrong type would still read as
        // 0 and give UNKNOWN.
        int machineStateCode = bundle.getInt("currentState");
        switch (machineStateCode) {
            case 1000:
                currentState = MachineState.SWITCHED_OFF;
                break;
            case 1001:
                currentState = MachineState.SWITCHED_ON;
                break;
            case 1002:
                currentState = MachineState.INITIALIZATION;
                break;
            case 1003:
                currentState = MachineState.IDLE;
                break;
            case 1004:
                currentState = MachineState.MOVING;
                break;
        }
        return currentState;
    }

    /**
     * A two-level decode. The module code picks which status enum applies, and the status code
     * picks the value inside it. For example, module 4 with status 3 yields
     * BatteryStatus.UNDERVOLTAGE, and module 2 with status 15 yields
     * MotorControllerStatus.WATCHDOG_TIMEOUT. The Object return type lets the caller receive any
     * of the sixteen enum types.
     */
    private static Object parseModuleStatus(Bundle bundle) {
        int currentModuleCode = bundle.getInt("currentModuleCode");
        // "currentStatusCode" is not checked for presence. When it is absent, getInt gives 0. No
        // mapper below has a case for 0, so the result is that module's UNKNOWN value, not null.
        int currentModuleStatusCode = bundle.getInt("currentStatusCode");
        switch (currentModuleCode) {
            case 1:
                return getBioSensorStatus(currentModuleStatusCode);
            case 2:
                return getMotorControllerStatus(currentModuleStatusCode);
            case 3:
                return getSafetySwitchStatus(currentModuleStatusCode);
            case 4:
                return getBatteryStatus(currentModuleStatusCode);
            case 5:
                return getHandlesStatus(currentModuleStatusCode);
            case 6:
                return getConfigurationStatus(currentModuleStatusCode);
            case 7:
                return getWatchdogStatus(currentModuleStatusCode);
            case 8:
                return getFileTransferStatus(currentModuleStatusCode);
            case 9:
                return getCryptoStatus(currentModuleStatusCode);
            case 10:
                return getFirmwareUpdateStatus(currentModuleStatusCode);
            case 11:
                return getTrainingExecutableStatus(currentModuleStatusCode);
            case 12:
                return getTrainingExecutionStatus(currentModuleStatusCode);
            case 13:
                return getRemoteControlStatus(currentModuleStatusCode);
            case 14:
                return getPoseEstimationStatus(currentModuleStatusCode);
            case 15:
                return getHeadingControlStatus(currentModuleStatusCode);
            case 16:
                return getRufusApiStatus(currentModuleStatusCode);
            // A module code outside 1 to 16 returns null, and the status code is ignored. parse
            // passes this null on, so a caller cannot tell it apart from a bundle that had no
            // marker key.
            default:
                return null;
        }
    }

    /**
     * Each get...Status mapper below has the same shape: a pure switch on the status code with a
     * default of the enum's UNKNOWN, so it never returns null. Here codes 1 to 3 are recognised,
     * and 0, negative values and anything above 3 give UNKNOWN.
     */
    private static BatteryStatus getBatteryStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return BatteryStatus.NO_ERROR;
            case 2:
                return BatteryStatus.NO_CONNECTION;
            case 3:
                return BatteryStatus.UNDERVOLTAGE;
            default:
                return BatteryStatus.UNKNOWN;
        }
    }

    /**
     * Recognises codes 1 to 6. For example, 3 gives RSSI_LOW and 4 gives RSSI_TOO_LOW. Any other
     * code gives UNKNOWN.
     */
    private static BioSensorStatus getBioSensorStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return BioSensorStatus.NO_ERROR;
            case 2:
                return BioSensorStatus.NO_CONNECTION;
            case 3:
                return BioSensorStatus.RSSI_LOW;
            case 4:
                return BioSensorStatus.RSSI_TOO_LOW;
            case 5:
                return BioSensorStatus.INVALID_DATA;
            case 6:
                return BioSensorStatus.OUTDATED_DATA;
            default:
                return BioSensorStatus.UNKNOWN;
        }
    }

    /**
     * Only two codes are defined, so this switch is the smallest status table beside the watchdog
     * one. Codes other than 1 and 2 give UNKNOWN.
     */
    private static ConfigurationStatus getConfigurationStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return ConfigurationStatus.NO_ERROR;
            case 2:
                return ConfigurationStatus.CONFIG_INVALID;
            default:
                return ConfigurationStatus.UNKNOWN;
        }
    }

    /**
     * Codes 1 to 5 cover success plus four crypto failure kinds. For example, 4 gives UNKNOWN_KEY.
     * Anything else gives UNKNOWN.
     */
    private static CryptoStatus getCryptoStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return CryptoStatus.NO_ERROR;
            case 2:
                return CryptoStatus.SIGNATURE_ERROR;
            case 3:
                return CryptoStatus.DECRYPTION_ERROR;
            case 4:
                return CryptoStatus.UNKNOWN_KEY;
            case 5:
                return CryptoStatus.INVALID_HEADER;
            default:
                return CryptoStatus.UNKNOWN;
        }
    }

    /**
     * Codes 1 to 6. Code 2 is the general ERROR value, and codes 3 to 6 name specific transfer
     * failures such as FILE_TOO_LARGE.
     */
    private static FileTransferStatus getFileTransferStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return FileTransferStatus.NO_ERROR;
            case 2:
                return FileTransferStatus.ERROR;
            case 3:
                return FileTransferStatus.FILE_TOO_LARGE;
            case 4:
                return FileTransferStatus.MISSING_SEQUENCE_NUMBER;
            case 5:
                return FileTransferStatus.CANT_WRITE_TO_FILE;
            case 6:
                return FileTransferStatus.NO_SPACE_LEFT_ON_DEVICE;
            default:
                return FileTransferStatus.UNKNOWN;
        }
    }

    /**
     * Uses SUCCESS rather than NO_ERROR for code 1, unlike most of these tables. Callers that
     * compare against a NO_ERROR value must treat this enum on its own.
     */
    private static FirmwareUpdateStatus getFirmwareUpdateStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return FirmwareUpdateStatus.SUCCESS;
            case 2:
                return FirmwareUpdateStatus.FAILED;
            case 3:
                return FirmwareUpdateStatus.NEEDS_REBOOT;
            default:
                return FirmwareUpdateStatus.UNKNOWN;
        }
    }

    /**
     * In this table, code 3 (ARE_ACTIVATED) reports a handle condition rather than a fault, even
     * though it comes through the status channel. parseHandlesData reads the same flag separately
     * from "handlesAreActivated".
     */
    private static HandlesStatus getHandlesStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return HandlesStatus.NO_ERROR;
            case 2:
                return HandlesStatus.NO_CONNECTION;
            case 3:
                return HandlesStatus.ARE_ACTIVATED;
            default:
                return HandlesStatus.UNKNOWN;
        }
    }

    private static HeadingControlStatus getHeadingControlStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return HeadingControlStatus.NO_ERROR;
            case 2:
                return HeadingControlStatus.NO_CONNECTION;
            case 3:
                return HeadingControlStatus.ERROR;
            default:
                return HeadingControlStatus.UNKNOWN;
        }
    }

    /**
     * The largest table, with codes 1 to 18. Code 2 is GENERIC_ERROR and codes 3 to 18 are
     * specific faults. For example, 14 gives COMMUNICATION_CRC_ERROR. Codes from 19 up give
     * UNKNOWN.
     */
    private static MotorControllerStatus getMotorControllerStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return MotorControllerStatus.NO_ERROR;
            case 2:
                return MotorControllerStatus.GENERIC_ERROR;
            case 3:
                return MotorControllerStatus.OVERCURRENT;
            case 4:
                return MotorControllerStatus.UNDERVOLTAGE;
            case 5:
                return MotorControllerStatus.OVERVOLTAGE;
            case 6:
                return MotorControllerStatus.OVERTEMPERATURE;
            case 7:
                return MotorControllerStatus.NO_MOTOR_CONNECTION_ERROR;
            case 8:
                return MotorControllerStatus.WRONG_MOTOR_DIRECTION_ERROR;
            case 9:
                return MotorControllerStatus.NO_ENCODER_CONNECTION_ERROR;
            case 10:
                return MotorControllerStatus.WRONG_ENCODER_DIRECTION_ERROR;
            case 11:
                return MotorControllerStatus.NO_COMMUNICATION_CONNECTION_ERROR;
            case 12:
                return MotorControllerStatus.OUTDATED_DATA_ERROR;
            case 13:
                return MotorControllerStatus.MISSING_DATA_MESSAGES_ERROR;
            case 14:
                return MotorControllerStatus.COMMUNICATION_CRC_ERROR;
            case 15:
                return MotorControllerStatus.WATCHDOG_TIMEOUT;
            case 16:
                return MotorControllerStatus.CONTROL_ERROR;
            case 17:
                return MotorControllerStatus.CONTROL_PARAMETER_MISMATCH;
            case 18:
                return MotorControllerStatus.CONTROL_CONFIGURATION_MISMATCH;
            default:
                return MotorControllerStatus.UNKNOWN;
        }
    }

    /**
     * Codes 1 to 4. Code 4 (NO_CALIBRATION) is separate from the generic ERROR at 3.
     */
    private static PoseEstimationStatus getPoseEstimationStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return PoseEstimationStatus.NO_ERROR;
            case 2:
                return PoseEstimationStatus.NO_CONNECTION;
            case 3:
                return PoseEstimationStatus.ERROR;
            case 4:
                return PoseEstimationStatus.NO_CALIBRATION;
            default:
                return PoseEstimationStatus.UNKNOWN;
        }
    }

    /**
     * The numbering differs from most tables here, because code 1 is NO_CONNECTION and code 2 is
     * NO_ERROR. Codes 6 to 11 yield command values, not fault states, and 12 yields LOW_BATTERY. A
     * caller switching on this enum therefore sees commands and faults in the same stream.
     */
    private static RemoteControlStatus getRemoteControlStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return RemoteControlStatus.NO_CONNECTION;
            case 2:
                return RemoteControlStatus.NO_ERROR;
            case 3:
                return RemoteControlStatus.ERROR;
            case 4:
                return RemoteControlStatus.NOT_SWITCHED_ON_ERROR;
            case 5:
                return RemoteControlStatus.NO_CONFIG_ERROR;
            case 6:
                return RemoteControlStatus.START_COMMAND;
            case 7:
                return RemoteControlStatus.STOP_COMMAND;
            case 8:
                return RemoteControlStatus.INCREMENT_COMMAND;
            case 9:
                return RemoteControlStatus.DECREMENT_COMMAND;
            case 10:
                return RemoteControlStatus.LEFT_COMMAND;
            case 11:
                return RemoteControlStatus.RIGHT_COMMAND;
            case 12:
                return RemoteControlStatus.LOW_BATTERY;
            default:
                return RemoteControlStatus.UNKNOWN;
        }
    }

    /**
     * Every recognised code, from 1 to 15, is either ERROR or a "...COMMANDED" value, so this enum
     * reports which API command was issued. There is no NO_ERROR value in this table.
     */
    private static RufusApiStatus getRufusApiStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return RufusApiStatus.ERROR;
            case 2:
                return RufusApiStatus.INITIALIZE_COMMANDED;
            case 3:
                return RufusApiStatus.SHUTDOWN_COMMANDED;
            case 4:
                return RufusApiStatus.SET_TO_VELOCITY_CTRL_MODE_COMMANDED;
            case 5:
                return RufusApiStatus.SET_TO_PULSE_CTRL_MODE_COMMANDED;
            case 6:
                return RufusApiStatus.SET_TO_MANUAL_MODE_COMMANDED;
            case 7:
                return RufusApiStatus.SET_TO_PROGRAM_MODE_COMMANDED;
            case 8:
                return RufusApiStatus.SET_EXECUTABLE_SEGMENT_COMMANDED;
            case 9:
                return RufusApiStatus.START_MOTION_COMMANDED;
            case 10:
                return RufusApiStatus.STOP_MOTION_COMMANDED;
            case 11:
                return RufusApiStatus.ACTIVATE_BRAKES_COMMANDED;
            case 12:
                return RufusApiStatus.RELAESE_BRAKES_COMMANDED;
            case 13:
                return RufusApiStatus.RESET_ODOMETRY_COMMANDED;
            case 14:
                return RufusApiStatus.SET_TO_VELOCITY_CTRL_WITH_CONSTRAINT_MODE_COMMANDED;
            case 15:
                return RufusApiStatus.SET_TO_PULSE_CTRL_WITH_CONSTRAINT_MODE_COMMANDED;
            default:
                return RufusApiStatus.UNKNOWN;
        }
    }

    /**
     * Codes 1 to 3. Code 3 (TRIGGERED) is separate from the connection fault at 2.
     */
    private static SafetySwitchStatus getSafetySwitchStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return SafetySwitchStatus.NO_ERROR;
            case 2:
                return SafetySwitchStatus.NO_CONNECTION;
            case 3:
                return SafetySwitchStatus.TRIGGERED;
            default:
                return SafetySwitchStatus.UNKNOWN;
        }
    }

    /**
     * Codes 1 to 9. Codes 3 to 9 name specific reasons an executable was rejected, for example 8
     * gives DATA_EXPIRED, and 2 is the generic ERROR.
     */
    private static TrainingExecutableStatus getTrainingExecutableStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return TrainingExecutableStatus.NO_ERROR;
            case 2:
                return TrainingExecutableStatus.ERROR;
            case 3:
                return TrainingExecutableStatus.CRYPTO_ERROR;
            case 4:
                return TrainingExecutableStatus.INVALID_USER;
            case 5:
                return TrainingExecutableStatus.INVALID_SERIAL_NUMBER;
            case 6:
                return TrainingExecutableStatus.INVALID_SUCESS_CRITERIA;
            case 7:
                return TrainingExecutableStatus.INVALID_SETPOINTS;
            case 8:
                return TrainingExecutableStatus.DATA_EXPIRED;
            case 9:
                return TrainingExecutableStatus.VALIDATION_ERROR;
            default:
                return TrainingExecutableStatus.UNKNOWN;
        }
    }

    /**
     * The recognised codes run from 2 to 8. Code 1 has no case, so it yields UNKNOWN like any
     * other unmatched value. For example, 5 gives READY and 8 gives PAUSED.
     */
    private static TrainingExecutionStatus getTrainingExecutionStatus(int statusCode) {
        switch (statusCode) {
            case 2:
                return TrainingExecutionStatus.NO_ERROR;
            case 3:
                return TrainingExecutionStatus.ERROR;
            case 4:
                return TrainingExecutionStatus.INVALID_EXECUTABLE;
            case 5:
                return TrainingExecutionStatus.READY;
            case 6:
                return TrainingExecutionStatus.STARTED;
            case 7:
                return TrainingExecutionStatus.STOPPED;
            case 8:
                return TrainingExecutionStatus.PAUSED;
            default:
                return TrainingExecutionStatus.UNKNOWN;
        }
    }

    /**
     * Only codes 1 and 2 are recognised. Everything else gives UNKNOWN.
     */
    private static WatchdogStatus getWatchdogStatus(int statusCode) {
        switch (statusCode) {
            case 1:
                return WatchdogStatus.NO_ERROR;
            case 2:
                return WatchdogStatus.TIMEOUT_ERROR;
            default:
                return WatchdogStatus.UNKNOWN;
        }
    }

    /**
     * Always fills the six whole-machine fields, and reading a missing key gives 0.0f. The left
     * and right JointData are built only when their own current key is present. Otherwise
     * data.left and data.right are left unassigned on the new object.
     */
    private static MotorControllerData parseMotorControllerData(Bundle bundle) {
        MotorControllerData data = new MotorControllerData();

        data.motorVoltage = bundle.getFloat("currentMotorVoltage");
        data.motorCurrent = bundle.getFloat("currentMotorCurrent");
        data.motorTemperature = bundle.getFloat("currentMotorTemperature");
        data.speed = bundle.getFloat("currentSpeed");
        data.angularVelocity = bundle.getFloat("currentAngularVelocity");
        data.position = bundle.getFloat("currentPosition");

        // Only the current key is used to decide whether a side exists. If that key is present but
        // the side's speed or position key is absent, those fields read as 0.0f.
        if (bundle.containsKey("currentLeftMotorCurrent")) {
            MotorControllerData.JointData left = new MotorControllerData.JointData();
            left.motorCurrent = bundle.getFloat("currentLeftMotorCurrent");
            left.speed = bundle.getFloat("currentLeftSpeed");
            left.position = bundle.getFloat("currentLeftPosition");
            data.left = left;
        }

        if (bundle.containsKey("currentRightMotorCurrent")) {
            MotorControllerData.JointData right = new MotorControllerData.JointData();
            right.motorCurrent = bundle.getFloat("currentRightMotorCurrent");
            right.speed = bundle.getFloat("currentRightSpeed");
            right.position = bundle.getFloat("currentRightPosition");
            data.right = right;
        }

        return data;
    }

    /**
     * Reads the pulse from the marker key and the RSSI from "currentRssi". A missing RSSI key
     * gives 0.0f, not an error.
     */
    private static BioSensorData parseBioSensorData(Bundle bundle) {
        BioSensorData data = new BioSensorData();

        data.pulse = bundle.getFloat("currentPulse");
        data.rssi = bundle.getFloat("currentRssi");

        return data;
    }

    private static HandlesData parseHandlesData(Bundle bundle) {
        HandlesData data = new HandlesData();

        data.sensorValue = bundle.getFloat("currentHandleSensorValue");
        // getBoolean returns false when "handlesAreActivated" is absent, so a missing flag reads
        // the same as not activated.
        data.isActivated = bundle.getBoolean("handlesAreActivated");

        return data;
    }

    /**
     * Combines a timestamp, a double-precision position and a float orientation into one PoseData.
     * Only X was checked by parse, so a missing Y, Z, angle or timestamp key reads as zero.
     */
    private static PoseData parsePoseData(Bundle bundle) {
        PoseData data = new PoseData();

        data.timeStamp = bundle.getLong("currentPoseTimeStamp");

        Coordinates3D position = new Coordinates3D();
        position.x = bundle.getDouble("currentPosePositionX");
        position.y = bundle.getDouble("currentPosePositionY");
        position.z = bundle.getDouble("currentPosePositionZ");
        data.position = position;

        // Roll, pitch and yaw are read as floats and copied without conversion. Whatever angle
        // unit the sender uses passes through unchanged.
        EulerAngles3D orientation = new EulerAngles3D();
        orientation.roll = bundle.getFloat("currentPoseOrientationRoll");
        orientation.pitch = bundle.getFloat("currentPoseOrientationPitch");
        orientation.yaw = bundle.getFloat("currentPoseOrientationYaw");
        data.orientation = orientation;

        return data;
    }

    /**
     * Wraps the raw log string. getString returns null if the value is not a String, so data.data
     * can be null even though the key exists.
     */
    private static DebugLogData parseDebugLogData(Bundle bundle) {
        DebugLogData data = new DebugLogData();

        data.data = bundle.getString("debug_log_data");

        return data;
    }

    /**
     * Shared by every setpoint branch of parse. The caller supplies both the key and the Type, so
     * one method serves six setpoint kinds. It reads a single float and reads nothing else from
     * the bundle.
     */
    private static SetpointData parseSetpointData(Bundle bundle, String key, SetpointData.Type type) {
        SetpointData data = new SetpointData();

        data.type = type;
        data.setpoint = bundle.getFloat(key);

        return data;
    }

    /**
     * Fills five triples: orientation, linear velocity, linear acceleration, angular velocity and
     * angular acceleration. All fifteen values are read with getFloat, and any absent key becomes
     * 0.0f.
     */
    private static ImuData parseImuData(Bundle bundle) {
        ImuData data = new ImuData();

        EulerAngles3D orientation = new EulerAngles3D();
        orientation.roll = bundle.getFloat("currentIMUOrientationRoll");
        orientation.pitch = bundle.getFloat("currentIMUOrientationPitch");
        orientation.yaw = bundle.getFloat("currentIMUOrientationYaw");
        data.orientation = orientation;

        Coordinates3D linearVelocity = new Coordinates3D();
        linearVelocity.x = bundle.getFloat("currentIMULinearVelocityX");
        linearVelocity.y = bundle.getFloat("currentIMULinearVelocityY");
        linearVelocity.z = bundle.getFloat("currentIMULinearVelocityZ");
        data.linearVelocity = linearVelocity;

        Coordinates3D linearAcceleration = new Coordinates3D();
        linearAcceleration.x = bundle.getFloat("currentIMULinearAccelerationX");
        linearAcceleration.y = bundle.getFloat("currentIMULinearAccelerationY");
        linearAcceleration.z = bundle.getFloat("currentIMULinearAccelerationZ");
        data.linearAcceleration = linearAcceleration;

        EulerAngles3D angularVelocity = new EulerAngles3D();
        angularVelocity.roll = bundle.getFloat("currentIMUAngularVelocityRoll");
        angularVelocity.pitch = bundle.getFloat("currentIMUAngularVelocityPitch");
        angularVelocity.yaw = bundle.getFloat("currentIMUAngularVelocityYaw");
        data.angularVelocity = angularVelocity;

        EulerAngles3D angularAcceleration = new EulerAngles3D();
        angularAcceleration.roll = bundle.getFloat("currentIMUAngularAccelerationRoll");
        angularAcceleration.pitch = bundle.getFloat("currentIMUAngularAccelerationPitch");
        angularAcceleration.yaw = bundle.getFloat("currentIMUAngularAccelerationYaw");
        data.angularAcceleration = angularAcceleration;

        return data;
    }

    /**
     * Position, accuracy, velocity and course are read as doubles, and the dilution-of-precision
     * values as floats. The fix fields are ints plus a boolean, and the two information fields are
     * strings that are null when absent.
     */
    private static GpsData parseGpsData(Bundle bundle) {
        GpsData data = new GpsData();

        data.latitude = bundle.getDouble("currentGPSLatitude");
        data.longitude = bundle.getDouble("currentGPSLongitude");
        data.altitude = bundle.getDouble("currentGPSAltitude");
        data.horizontalAccuracy = bundle.getDouble("currentGPSHorizontalAccuracy");
        data.verticalAccuracy = bundle.getDouble("currentGPSVerticalAccuracy");
        data.velocity = bundle.getDouble("currentGPSVelocity");
        data.course = bundle.getDouble("currentGPSCourse");
        data.geometricDilutionOfPrecision = bundle.getFloat("currentGPSGeometricDilutionOfPrecision");
        data.timeDilutionOfPrecision = bundle.getFloat("currentGPSTimeDilutionOfPrecision");
        data.positionDilutionOfPrecision = bundle.getFloat("currentGPSPositionDilutionOfPrecision");
        data.horizontalDilutionOfPrecision = bundle.getFloat("currentGPSHorizontalDilutionOfPrecision");
        data.verticalDilutionOfPrecision = bundle.getFloat("currentGPSVerticalDilutionOfPrecision");
        data.fix = bundle.getInt("currentGPSFix");
        // fixOk comes from its own key rather than being derived from fix, so the two can disagree
        // if the sender sets them independently.
        data.fixOk = bundle.getBoolean("currentGPSFixOK");
        data.diff = bundle.getInt("currentGPSDiff");
        data.numberOfSatellites = bundle.getInt("currentGPSNumberOfSatellites");
        data.information = bundle.getString("currentGPSSatelliteInformation");
        data.rtcmInformation = bundle.getString("currentGPSRTCMInformation");

        return data;
    }

    /**
     * Carries a single route point. Longitude is not checked by parse, so a bundle with only the
     * latitude marker gives longitude 0.0.
     */
    private static RouteData parseRouteData(Bundle bundle) {
        RouteData data = new RouteData();

        data.latitude = bundle.getDouble("currentRouteLatitude");
        data.longitude = bundle.getDouble("currentRouteLongitude");

        return data;
    }

    /**
     * The status field keeps the raw int from the bundle. Unlike module statuses, it is not mapped
     * to an enum here.
     */
    private static AutopilotData parseAutopilotData(Bundle bundle) {
        AutopilotData data = new AutopilotData();

        data.status = bundle.getInt("currentAutopilotStatus");
        data.latitude = bundle.getDouble("currentAutopilotLatitude");
        data.longitude = bundle.getDouble("currentAutopilotLongitude");
        data.distance = bundle.getDouble("currentAutopilotDistance");
        data.time = bundle.getDouble("currentAutopilotTime");

        return data;
    }

    private static BatteryData parseBatteryData(Bundle bundle) {
        BatteryData data = new BatteryData();

        data.voltage = bundle.getFloat("voltage");
        data.stateOfCharge = bundle.getFloat("stateOfCharge");
        // The -1f default separates a missing ampere-hour counter from a real reading of zero.
        // voltage and stateOfCharge use getFloat without a default and read 0.0f when missing.
        data.ampereHours = bundle.getFloat("ampereHoursCounter", -1f);

        return data;
    }

    private static RemoteControlData parseRemoteControlData(Bundle bundle) {
        RemoteControlData data = new RemoteControlData();
        // The timestamp is stored as a long in a field named for milliseconds. The value is copied
        // as is, with no unit conversion.
        data.timeStampInMs = bundle.getLong("remoteControlTimeStamp");
        data.voltage = bundle.getFloat("remoteControlVoltage");
        data.stateOfCharge = bundle.getFloat("remoteControlStateOfCharge");
        return data;
    }

    /**
     * Key and value are always read as strings, and the value is not converted to a number. type
     * is set to UNKNOWN every time, so it never reflects the bundle contents.
     */
    private static Parameter parseParameter(Bundle bundle) {
        Parameter parameter = new Parameter();
        parameter.key = bundle.getString("rufusParameterKey");
        parameter.value = bundle.getString("rufusParameterValue");
        parameter.type = Parameter.Type.UNKNOWN;
        // The limits use Optional rather than null. A missing key gives Optional.empty(). A key
        // that is present but holds a null or non-String value makes getString return null, and
        // Optional.of then throws NullPointerException.
        parameter.lowerLimit = bundle.containsKey("rufusParameterLowerLimit") ? Optional.of(bundle.getString("rufusParameterLowerLimit")) : Optional.empty();
        parameter.upperLimit = bundle.containsKey("rufusParameterUpperLimit") ? Optional.of(bundle.getString("rufusParameterUpperLimit")) : Optional.empty();
        return parameter;
    }

    /**
     * The parcelable is stored under the same key that parse used to pick this branch.
     * Bundle.getParcelable returns null if the stored value is not a Parcelable. The generic
     * return is cast to TrainingProgramSeries at this call, so a different Parcelable type throws
     * ClassCastException.
     */
    private static TrainingProgramSeries parseTrainingProgramSeries(Bundle bundle) {
        return bundle.getParcelable("trainingProgramSeries");
    }

}
