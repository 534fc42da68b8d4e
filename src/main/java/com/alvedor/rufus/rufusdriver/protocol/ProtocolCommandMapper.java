/*
 * Converts between the protocol's protobuf messages and the length-framed byte arrays exchanged
 * with the peer, in both directions. For outgoing data, each getMessage method fills a
 * RufusMessage builder with a command id, a timestamp and any payload, logs it, and passes the
 * serialized bytes to prepareMessage, which prepends a four-byte big-endian length. For incoming
 * data, processCommands splits a received buffer on those same prefixes, parses each payload and
 * hands it to parseMessage. parseMessage flattens the recognised fields into a Bundle and posts it
 * to the caller's Handler. The only field is the static log tag, so calls carry nothing over
 * between them and need no particular order.
 */
package com.alvedor.rufus.rufusdriver.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProtocolCommandMapper {
	private static final String TAG = ProtocolCommandMapper.class
			.getSimpleName();
	/**
	 * Returns the constant 8 on every call; no message built in this class places it on the wire,
	 * so nothing here ties the frames to this number.
	 */
	public static int getProtocolVersion() {
		return 8;
	}

	/**
	 * Frames one serialized message: the result is the payload preceded by its length as a
	 * four-byte big-endian int, so a 10-byte payload yields 14 bytes starting 00 00 00 0A.
	 * processCommands reads exactly this layout, so the two must change together. A null data
	 * array throws NullPointerException on the first line, and an empty one yields just four zero
	 * bytes.
	 */
	public static byte[] prepareMessage(byte[] data) {
		byte[] dataPrefixed = new byte[data.length + 4];
		
		// add the length information
		ByteBuffer bbuf = ByteBuffer.allocate(4);
    	// ByteBuffer writes big-endian by default, so a length of 300 becomes 00 00 01 2C; the
    	// reader's getInt uses the same default order.
    	bbuf.putInt(data.length);
    	byte[] msgSize = bbuf.array();
    	for (int i = 0; i < msgSize.length; i++)
    		dataPrefixed[i] = msgSize[i];
    	
    	// copy our data
    	int offset = msgSize.length;
    	// Payload bytes start right after the four prefix bytes, so data[i] lands at index i + 4.
    	for (int i = 0; i < data.length; i++)
    		dataPrefixed[i + offset] = data[i];
    	
		return dataPrefixed;
	}

	/**
	 * Builds the keep-alive frame: a message with only a command id and the current timestamp, and
	 * no payload.
	 */
	public byte[] getMessageKeepCommunicationAlive() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.COMM_KEEP_ALIVE);
		// generateCurrentTimeStamp makes a fresh builder on every call, so no two messages share a
		// stamp object.
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		// build() throws if a required field is still unset, so the isInitialized flag printed
		// below reads true whenever logging is reached.
		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageKeepCommunicationAlive " + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		// The serialized bytes carry no length of their own; prepareMessage adds the prefix that
		// the receiving side splits on.
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the initialize command; like the other mode and motion commands, it has nothing
	 * beyond the id and the timestamp.
	 */
	public byte[] getMessageInitialize() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_INITIALIZE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageInitialize " + " (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the shutdown frame, identical in shape to getMessageInitialize except for the command
	 * id.
	 */
	public byte[] getMessageShutdown() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SHUTDOWN);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageShutdown " + " (" + msg.isInitialized() + ") = "
				+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Selects velocity control through RUFUS_SET_TO_VELOCITY_CTRL_MODE, although the method name
	 * says speed.
	 */
	public byte[] getMessageSetToSpeedControlMode() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TO_VELOCITY_CTRL_MODE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetToSpeedControlMode " + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Selects pulse control; the target pulse is not part of this frame and travels in the
	 * separate message from getMessageSetTargetPulseBeatPerMinute.
	 */
	public byte[] getMessageSetToPulseControlMode() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TO_PULSE_CTRL_MODE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetToPulseControlMode " + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Selects velocity control with constraint; the log text spells it VelocityControl although
	 * the method says Speed, so search the logs for that spelling.
	 */
	public byte[] getMessageSetToSpeedControlWithConstraintMode() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder
				.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TO_VELOCITY_CTRL_WITH_CONSTRAINT_MODE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetToVelocityControlWithConstraintMode" + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Selects pulse control with constraint; like the other mode switches, it carries no
	 * constraint value itself.
	 */
	public byte[] getMessageSetToPulseControlWithConstraintMode() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder
				.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TO_PULSE_CTRL_WITH_CONSTRAINT_MODE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetToPulseControlWithConstraintMode" + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the manual-mode command, which again holds only the id and the timestamp.
	 */
	public byte[] getMessageSetToManualMode() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TO_MANUAL_MODE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetToManualMode " + " (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the program-mode command; the program itself is sent separately, for example through
	 * getMessageSendRufusTrainingRawProgramm.
	 */
	public byte[] getMessageSetToTrainingProgramMode() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TO_PROGRAM_MODE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetToTrainingProgramMode " + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds a parameter read request holding one RufusParameter with the given key, STRING type,
	 * an empty value and no limits. A null key makes the generated setter throw
	 * NullPointerException before anything is framed.
	 */
	public byte[] getMessageGetParameter(String key) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_GET_PARAMETER);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		// The command doesn't provide any infos about the lower limit and
		// upper limit.
		RufusProtocol.RufusParameter.Builder parameter = RufusProtocol.RufusParameter
				.newBuilder();
		parameter
				.setType(RufusProtocol.RufusParameter.ParameterType.STRING);
		parameter.setKey(key);
		String emptValue = "";
		parameter.setValue(emptValue);

		// addParameter appends to a repeated field, so exactly one entry is sent on each call.
		msgBuilder.addParameter(parameter);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageGetParameter" + " (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds a parameter write request with the key and value as strings; the type is always
	 * STRING, so numbers must already be formatted as text by the caller. A null key or value
	 * throws NullPointerException in the generated setters.
	 */
	public byte[] getMessageSetParameter(String key, String value) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_PARAMETER);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		// The command doesn't provide any infos about the lower limit and
		// upper limit.
		RufusProtocol.RufusParameter.Builder parameter = RufusProtocol.RufusParameter
				.newBuilder();
		parameter
				.setType(RufusProtocol.RufusParameter.ParameterType.STRING);
		parameter.setKey(key);
		parameter.setValue(value);

		msgBuilder.addParameter(parameter);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetParameter" + " (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the target velocity command; the float is sent unchanged with no range check, so the
	 * unit is the one the command id names.
	 */
	public byte[] getMessageSetTargetSpeedKmPerHour(float speed) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder
				.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		msgBuilder.setTargetVelocity(speed);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetTargetSpeedKmPerHour (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the target pulse command; the value goes into targetPulse unchecked, so zero or
	 * negative values are sent as given.
	 */
	public byte[] getMessageSetTargetPulseBeatPerMinute(float pulse) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder
				.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TARGET_PULSE_BEAT_PER_MINUTE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		msgBuilder.setTargetPulse(pulse);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageSetTargetPulseBeatPerMinute ("
						+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the target angle command; the float passes through without conversion, so callers
	 * must supply radians as the command id states.
	 */
	public byte[] getMessageSetTargetAngleRad(float angle) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_TARGET_ANGLE_RAD);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		msgBuilder.setTargetAngle(angle);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetTargetAngleRad (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the start-motion command, which has no payload.
	 */
	public byte[] getMessageStartMotion() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_START_MOTION);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageStartMotion (" + msg.isInitialized() + ") = "
				+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the stop-motion command, the same shape as getMessageStartMotion with the other id.
	 */
	public byte[] getMessageStopMotion() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_STOP_MOTION);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageStopMotion (" + msg.isInitialized() + ") = "
						+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the brake release command with only the id and the timestamp;
	 * getMessageActivateBrakes sends the opposite command.
	 */
	public byte[] getMessageReleaseBrakes() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_RELAESE_BREAKS);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageReleaseBrakes (" + msg.isInitialized() + ") = "
						+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	public byte[] getMessageActivateBrakes() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_ACTIVATE_BREAKS);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageActivateBrakes (" + msg.isInitialized() + ") = "
						+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Sends RUFUS_RESET_ODOMETRY; nothing here changes local state, and later position values
	 * arrive through parseMessage as usual.
	 */
	public byte[] getMessageResetPositionToZero() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_RESET_ODOMETRY);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageResetPositionToZero (" + msg.isInitialized()
						+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the autopilot start command, which has no payload; incoming autopilot state is read
	 * in parseMessage under AUTOPILOT_DATA.
	 */
	public byte[] getMessageStartAutopilot() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_AUTOPILOT_START);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageStartAutopilot (" + msg.isInitialized() + ") = "
						+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Builds the autopilot stop command, the same shape as the start message.
	 */
	public byte[] getMessageStopAutopilot() {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_AUTOPILOT_STOP);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageStopAutopilot (" + msg.isInitialized() + ") = "
						+ msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Sends a heart-rate reading as sensor input. The outer message carries RUFUS_SENSOR_INPUT,
	 * and the nested RufusSensorData is typed BIO_SENSOR_DATA and holds a BiosensorData with the
	 * pulse and the signal strength.
	 */
	public byte[] getMessageSendRufusBiosensorData(float pulseInBeatPerMinute,
			float rssi) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SENSOR_INPUT);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusSensorData.Builder sensorDataBuilder = RufusProtocol.RufusSensorData
				.newBuilder();
		sensorDataBuilder
				.setType(RufusProtocol.RufusSensorData.RufusSensorDataType.BIO_SENSOR_DATA);
		RufusProtocol.BiosensorData.Builder bioSensorDataBuilder = RufusProtocol.BiosensorData
				.newBuilder();
		bioSensorDataBuilder.setHeartBeat(pulseInBeatPerMinute);
		bioSensorDataBuilder.setRssi(rssi);
		// The inner data gets its own timestamp from a second clock read, so it can differ
		// slightly from the message timestamp set above.
		bioSensorDataBuilder.setTimeStamp(generateCurrentTimeStamp());
		// Passing the builder rather than a built message lets protobuf build the nested value
		// when the outer message is built.
		sensorDataBuilder.setBioSensorData(bioSensorDataBuilder);

		msgBuilder.setSensorDataInput(sensorDataBuilder);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSendRufusBiosensorData (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Reports the local biosensor state in a RUFUS_STATUS_UPDATE message. statusCode uses the same
	 * 0 and 100 values that convertToErrorCodes(BiosensorStatus) produces when reading, so the
	 * mapping works in both directions.
	 */
	public byte[] getMessageSendRufusBiosensorStatus(int statusCode) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_STATUS_UPDATE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusStatusUpdate.Builder rufusStatusUpdateBuilder = RufusProtocol.RufusStatusUpdate
				.newBuilder();
		rufusStatusUpdateBuilder
				.setType(RufusProtocol.RufusStatusUpdate.StatusType.STATUS_TYPE);
		RufusProtocol.ModuleStatus.Builder moduleStatusBuilder = RufusProtocol.ModuleStatus
				.newBuilder();
		moduleStatusBuilder
				.setType(RufusProtocol.ModuleStatus.StatusType.BIO_SENSOR_STATUS_TYPE);
		// 0 = no error, 100 = no connection
		switch (statusCode) {
		case 0:
			moduleStatusBuilder
					.setBioSensor(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_ERROR);
			break;
		case 100:
			moduleStatusBuilder
					.setBioSensor(RufusProtocol.BiosensorStatus.BIOSENSOR_NO_CONNECTION);
			break;
		// Any other code is only logged: the bio sensor field stays unset and the method goes on
		// to build the message without it.
		default:
			Log.d(TAG,
					"getMessageSendRufusBiosensorStatus : unrecognized error code. "
							+ "Should be HARNESS_NO_CONNECTION or NO_ERROR but it is"
							+ statusCode);
		}
		rufusStatusUpdateBuilder.setStatus(moduleStatusBuilder);
		msgBuilder.setStatusUpdate(rufusStatusUpdateBuilder);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG,
				"getMessageSendRufusBiosensorStatus (" + msg.isInitialized()
						+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Sends orientation angles as COMPASS_DATA sensor input; roll, pitch and yaw are packed into a
	 * Vector3D as x, y and z, so a reader must map the axes back in that order.
	 */
	public byte[] getMessageSendRufusCompassData(float roll, float pitch,
			float yaw) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SENSOR_INPUT);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusSensorData.Builder sensorDataBuilder = RufusProtocol.RufusSensorData
				.newBuilder();
		sensorDataBuilder
				.setType(RufusProtocol.RufusSensorData.RufusSensorDataType.COMPASS_DATA);
		RufusProtocol.CompassData.Builder compassDataBuilder = RufusProtocol.CompassData
				.newBuilder();
		compassDataBuilder.setTimeStamp(generateCurrentTimeStamp());
		RufusProtocol.UUID.Builder uuidBuilder = RufusProtocol.UUID
				.newBuilder();
		// The sensor id is a fixed string, so every compass frame from this method reports the
		// same source.
		uuidBuilder.setUuid("TabletCompass");
		compassDataBuilder.setSensorId(uuidBuilder);

		RufusProtocol.Vector3D.Builder headingBuilder = RufusProtocol.Vector3D
				.newBuilder();
		headingBuilder.setX(roll);
		headingBuilder.setY(pitch);
		headingBuilder.setZ(yaw);
		compassDataBuilder.setHeading(headingBuilder);

		sensorDataBuilder.setCompassData(compassDataBuilder);

		msgBuilder.setSensorDataInput(sensorDataBuilder);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSendRufusCompassData (" + msg.isInitialized()
				+ ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Wraps a training program as RAW training data with a name. The whole program goes into one
	 * frame, unlike getMessageSendRufusFile, which is called once per chunk.
	 */
	public byte[] getMessageSendRufusTrainingRawProgramm(byte[] trainingProgram,
			String name) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_TRAINING_EXECUTABLE);
		msgBuilder.setTimeStamp(generateCurrentTimeStamp());

		RufusProtocol.RufusTrainingData.Builder trainingDataBuilder = RufusProtocol.RufusTrainingData
				.newBuilder();
		trainingDataBuilder
				.setType(RufusProtocol.RufusTrainingData.TrainingDataType.RAW);
		trainingDataBuilder.setName(name);
		// copyFrom copies the array, so changing trainingProgram after this call does not alter
		// the message.
		ByteString rawData = ByteString.copyFrom(trainingProgram);
		trainingDataBuilder.setRawExecutable(rawData);

		msgBuilder.setTrainingData(trainingDataBuilder);

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		// Programs of up to 512 bytes are logged in full; larger ones log only their byte count,
		// so a 2048-byte program prints just that number.
		if (trainingProgram.length <= 512) {
			Log.d(TAG, "getMessageSendRufusTrainingRawProgramm ("
					+ msg.isInitialized() + ") = " + msg.toString());
		} else {
			Log.d(TAG, "getMessageSendRufusTrainingRawProgramm ("
					+ msg.isInitialized()
					+ ") = NOTE: Message is too large to display here, "
					+ "as the training programm has " + trainingProgram.length
					+ " bytes.");
		}
		return prepareMessage(msg.toByteArray());
	}

	// message is too long for logging -> only the current chunk and number of total chunks are shown
	
	public byte[] getMessageSendRufusFile(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType, RufusProtocol.CryptoType cryptoType, byte[] fileData, int size, 
			String name, int currentChunk, int numChunks) {
		
		// Builds the transfer record for one chunk. Only the first size bytes of fileData are
		// copied, so a reused buffer larger than the chunk works, while a size above
		// fileData.length throws IndexOutOfBoundsException. currentChunk and numChunks go into the
		// sequence fields unchanged, so the caller sets their numbering base.
		RufusProtocol.RufusFileTransfer.Builder fileTransferBuilder =
				RufusProtocol.RufusFileTransfer.newBuilder()
				.setType(fileTransferType)
				.setCryptoType(cryptoType)
				.setFile(ByteString.copyFrom(fileData,
						0, size)).setName(name)
				.setSequenceNumber(currentChunk)
				.setLastSequenceNumber(numChunks);
		
		// begin building message
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder()
				.setCommandId(
						RufusProtocol.CommandID.RUFUS_FILE_TRANSFER)
				.setTimeStamp(generateCurrentTimeStamp())
				.setFile(fileTransferBuilder);
		RufusProtocol.RufusMessage msg = msgBuilder.build();
		// The byte count logged is fileData.length, the buffer length, which can be larger than
		// the size actually copied into the chunk.
		Log.d(TAG, "getMessageSendRufusFile (" + msg.isInitialized() + ", "
				+ currentChunk + "/" + numChunks + ")"
				+ " " + fileData.length
				+ " bytes.");
		return prepareMessage(msg.toByteArray());
	}
	
	/**
	 * Sets the real-time clock from System.currentTimeMillis rather than from the Clock used for
	 * the other messages' timestamps.
	 */
	public byte[] getMessageSetRTCTime() {
		return getMessageSetRTCTime(System.currentTimeMillis());
	}
	
	/**
	 * The time to set travels in the message's own timestamp field, with no separate payload;
	 * generateTimeStamp splits the milliseconds into seconds and nanoseconds.
	 */
	public byte[] getMessageSetRTCTime(long timestamp) {
		RufusProtocol.RufusMessage.Builder msgBuilder = RufusProtocol.RufusMessage
				.newBuilder();
		msgBuilder.setCommandId(RufusProtocol.CommandID.RUFUS_SET_RTC_TIME);
		msgBuilder.setTimeStamp(generateTimeStamp(timestamp));

		RufusProtocol.RufusMessage msg = msgBuilder.build();
		Log.d(TAG, "getMessageSetRTCTime " + " ("
				+ msg.isInitialized() + ") = " + msg.toString());
		return prepareMessage(msg.toByteArray());
	}

	/**
	 * Splits a received buffer into length-prefixed frames and dispatches each one. Given the
	 * bytes 00 00 00 03 a b c 00 00 00 02 d e, it reads a 3-byte payload (position becomes 7),
	 * then a 2-byte payload (position 13, the end). No bytes are kept between calls, so data must
	 * hold whole frames; a trailing partial frame ends the loop through an exception and its bytes
	 * are dropped. Frames before a bad one have already been dispatched.
	 */
	public void processCommands(byte[] data, Handler commandHandler) {
		// Checked only when Java assertions are enabled; otherwise a null handler is not caught
		// here.
		assert commandHandler != null;
		try {
			int dataProcessed = 0;
			while (dataProcessed < data.length) {
				// Read message length
				ByteBuffer wrapped = ByteBuffer.wrap(data, dataProcessed, 4);
				int payloadLength = wrapped.getInt();
				Log.d(TAG, "payloadLength=" + payloadLength);
				// A length below 1 or beyond the remaining bytes gives no usable frame boundary,
				// so the rest of the buffer is abandoned by throwing to the outer catch.
				if (payloadLength < 1) {
					throw new RuntimeException("payloadLength < 1");
				} else if (payloadLength > data.length - dataProcessed - 4) {
					throw new RuntimeException("payloadLength > dataLength!");
				}
				// Skips the prefix so that payloadStart points at the first payload byte.
				dataProcessed += 4;

				// Read message
				int payloadStart = dataProcessed;
				int payloadEnd = payloadStart + payloadLength;
				// The payload is copied into its own array because parseFrom on a byte array reads
				// through to the end of that array.
				byte[] payload = Arrays.copyOfRange(data, payloadStart,
						payloadEnd);

				// A payload that fails to parse is skipped on its own; the length prefix still
				// gives the start of the next frame, so later frames are processed.
				try {
					RufusProtocol.RufusMessage msg = RufusProtocol.RufusMessage
							.parseFrom(payload);
					parseMessage(msg, commandHandler);
				} catch (InvalidProtocolBufferException e) {
					Log.e(TAG,
							"Received InvalidProtocolBufferException. Ignoring message.");
					e.printStackTrace();
				}

				// Prepare for next run
				dataProcessed += payloadEnd - payloadStart;
			}
		} catch (Exception e) {
			// Any exception, including one thrown inside parseMessage, stops the loop and is only
			// logged; the caller gets no signal that part of the buffer was lost.
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Turns one parsed message into Android Messages for commandHandler. Every value goes into
	 * Bundle b, which already holds rufusSystemTimeInMs. No what code is set, so the handler must
	 * tell message kinds apart by which keys are present. Most branches send at most one Message;
	 * the parameter branch sends one per parameter, and unhandled types are only logged.
	 */
	private void parseMessage(RufusProtocol.RufusMessage msg,
			Handler commandHandler) {
		Bundle b = new Bundle();
		// Only whole seconds are used, so a stamp of 12 s and 750,000,000 ns gives 12000, not
		// 12750; the pose and remote-control branches below do merge the nanoseconds.
		b.putLong("rufusSystemTimeInMs", msg.getTimeStamp().getSeconds() * 1000);

		// Status updates come first; their type selects between the machine state, module status
		// and sensor data sub-messages.
		if (msg.getCommandId() == RufusProtocol.CommandID.RUFUS_STATUS_UPDATE) {
			Log.d(TAG, "Received a status update.");
			if (msg.hasStatusUpdate()) {
				RufusProtocol.RufusStatusUpdate update = msg.getStatusUpdate();
				switch (update.getType()) {
				case MACHINE_STATE_TYPE:
					if (update.hasState()) {
						Log.d(TAG, "Received a new machine state: "
								+ convertToErrorCodes(update.getState()));
						// currentState holds the translated code, 1000 to 1004 or -1, not the raw
						// enum number.
						b.putInt("currentState",
								convertToErrorCodes(update.getState()));
						Message m = Message.obtain();
						m.setData(b);
						m.setTarget(commandHandler);
						m.sendToTarget();
					} else
						Log.e(TAG, "Machine state values are missing.");
					break;
				case STATUS_TYPE:
					if (update.hasStatus()) {
						// Each module status puts a fixed currentModuleCode and the raw enum
						// number as currentStatusCode into the bundle. Only the motor controller,
						// safety switch, bio sensor and handles cases also add a translated
						// currentError.
						switch (update.getStatus().getType()) {
						case MOTOR_CONTROLLER_STATUS_TYPE:
							if (update.getStatus().hasMotorController()) {
								Log.d(TAG,
										"Received a new motor controller status: "
												+ convertToErrorCodes(update
														.getStatus()
														.getMotorController()));
								b.putInt(
										"currentError",
										convertToErrorCodes(update.getStatus()
												.getMotorController()));
								b.putInt(
										"currentModuleCode", 2);
								// getNumber is the enum's wire value, so a handler comparing
								// currentStatusCode must use protocol numbers, not the translated
								// codes in currentError.
								b.putInt("currentStatusCode", update
												.getStatus().getMotorController()
												.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Motor controller status value is missing.");
							}
							break;
						case SAFETY_SWITCH_STATUS_TYPE:
							if (update.getStatus().hasSafetySwitch()) {
								b.putInt(
										"currentError",
										convertToErrorCodes(update.getStatus()
												.getSafetySwitch()));
								b.putInt("currentModuleCode", 3);
								b.putInt("currentStatusCode", update
												.getStatus().getSafetySwitch()
												.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Safety switch status value is missing.");
							}
							break;
						case BIO_SENSOR_STATUS_TYPE:
							if (update.getStatus().hasBioSensor()) {
								b.putInt(
										"currentError",
										convertToErrorCodes(update.getStatus()
												.getBioSensor()));
								b.putInt("currentModuleCode", 1);
								b.putInt("currentStatusCode", update
												.getStatus().getBioSensor()
												.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Bio sensor status value is missing.");
							}
							break;
						case HANDLES_STATUS_TYPE:
							if (update.getStatus().hasHandles()) {
								b.putInt(
										"currentError",
										convertToErrorCodes(update.getStatus()
												.getHandles()));
								b.putInt("currentModuleCode", 5);
								b.putInt("currentStatusCode", update
										.getStatus().getHandles().getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Handle bar status value is missing.");
							}
							break;
						// No currentError here; the handler gets only the module code 7 and the
						// raw watchdog number.
						case WATCHDOG_STATUS_TYPE:
							if (update.getStatus().hasWatchdog()) {
								b.putInt("currentModuleCode", 7);
								b.putInt("currentStatusCode", update
										.getStatus().getWatchdog().getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG, "Watch dog status value is missing.");
							}
							break;
						case FILE_TRANSFER_STATUS_TYPE:
							if (update.getStatus().hasFileTransfer()) {
								Log.d(TAG,
										"Received a new file transfer status: "
												+ update.getStatus()
														.getFileTransfer());
								b.putInt(
										"currentModuleCode", 8);
								b.putInt("currentStatusCode", update
										.getStatus().getFileTransfer()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"File transfer status value is missing.");
							}
							break;
						case CRYPTO_STATUS_TYPE:
							if (update.getStatus().hasCryptoStatus()) {
								Log.d(TAG,
										"Received a new crypto  status: "
												+ update.getStatus()
														.getCryptoStatus());
								b.putInt("currentModuleCode", 9);
								b.putInt("currentStatusCode", update
										.getStatus().getCryptoStatus()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG, "Crypto status value is missing.");
							}
							break;
						case FIRMWARE_UPDATE_STATUS_TYPE:
							if (update.getStatus().hasFirmwareUpdate()) {
								Log.d(TAG,
										"Received a new firmware update status: "
												+ update.getStatus()
														.getFirmwareUpdate());
								b.putInt(
										"currentModuleCode", 10);
								b.putInt("currentStatusCode", update
										.getStatus().getFirmwareUpdate()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Firmware update status value is missing.");
							}
							break;
						case TRAINING_EXECUTABLE_STATUS_TYPE:
							if (update.getStatus().hasTrainingExecutable()) {
								Log.d(TAG,
										"Received a new training program  status: "
												+ update.getStatus()
														.getTrainingExecutable());
								b.putInt(
										"currentModuleCode", 11);
								b.putInt("currentStatusCode", update
										.getStatus().getTrainingExecutable()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Training program status value is missing.");
							}
							break;
						case TRAINING_EXECUTION_STATUS_TYPE:
							if (update.getStatus().hasTrainingExecution()) {
								Log.d(TAG,
										"Received a new training execution status: "
												+ update.getStatus()
														.getTrainingExecution());
								b.putInt("currentModuleCode", 12);
								b.putInt("currentStatusCode", update
										.getStatus().getTrainingExecution()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Training execution status value is missing.");
							}
							break;
						case HEADING_CONTROL_STATUS_TYPE:
							if (update.getStatus().hasHeadingControl()) {
								b.putInt("currentModuleCode", 15);
								b.putInt("currentStatusCode", update
										.getStatus().getHeadingControl()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Heading control status value is missing.");
							}
							break;
						case POSE_ESTIMATION_STATUS_TYPE:
							if (update.getStatus().hasPoseEstimation()) {
								Log.d(TAG,
										"Received a new pose estimation status: "
												+ update.getStatus()
														.getPoseEstimation());
								b.putInt(
										"currentModuleCode", 14);
								b.putInt("currentStatusCode", update
										.getStatus().getPoseEstimation()
										.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else {
								Log.e(TAG,
										"Pose estimation status value is missing.");
							}
							break;
					    // From this case on, a missing status value sends nothing and logs
					    // nothing, unlike the cases above, which log an error.
					    case BATTERY_STATUS_TYPE:
							if (update.getStatus().hasBattery()) {
								Log.d(TAG, "Received a new battery status: "
										+ update.getStatus().getBattery());
								b.putInt("currentModuleCode", 4);
								b.putInt("currentStatusCode",
										update.getStatus().getBattery()
												.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							}
							break;
					    case CONFIG_STATUS_TYPE:
							if (update.getStatus().hasConfigurations()) {
								Log.d(TAG,
										"Received a new configuration status: "
												+ update.getStatus()
														.getConfigurations());
								b.putInt("currentModuleCode", 6);
								b.putInt("currentStatusCode", update.getStatus().getConfigurations().getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							}
							break;
					    case REMOTE_CONTROL_STATUS_TYPE:
							if (update.getStatus().hasRemoteControl()) {
								Log.d(TAG,
										"Received a new remote control status: "
												+ update.getStatus()
														.getRemoteControl());
								b.putInt(
										"currentModuleCode", 13);
								b.putInt(
										"currentStatusCode",
										update.getStatus().getRemoteControl()
												.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							}
							break;
					    case RUFUS_API_STATUS_TYPE:
							if (update.getStatus().hasRufusApi()) {
								Log.d(TAG, "Received a new RUFUS API status: "
										+ update.getStatus().getRufusApi());
								b.putInt("currentModuleCode", 16);
								b.putInt("currentStatusCode",
										update.getStatus().getRufusApi()
												.getNumber());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							}
							break;
						// UNKNOWN_STATUS_TYPE only produces a warning; default catches any enum
						// value not listed here.
						case UNKNOWN_STATUS_TYPE:
							Log.w(TAG, "Received an unknown status!");
							break;
						default:
							Log.e(TAG,
									"Invalid error/module status type identifier.");
						}
					} else
						Log.e(TAG, "Error/module status values are missing.");
					break;
				case DATA_TYPE:
					if (update.hasData()) {
						switch (update.getData().getType()) {
						// For motor data, the six combined values are always written. The left and
						// right wheel keys appear only when those sub-messages exist, so the
						// handler should check containsKey before reading them.
						case MOTOR_CONTROLLER_DATA:
							if (update.getData().hasMotorControllerData()) {
								b.putFloat(
										"currentMotorVoltage",
										update.getData()
												.getMotorControllerData()
												.getVoltage());
								b.putFloat(
										"currentMotorCurrent",
										update.getData()
												.getMotorControllerData()
												.getCurrent());
								b.putFloat(
										"currentMotorTemperature",
										update.getData()
												.getMotorControllerData()
												.getTemperature());
								b.putFloat(
										"currentSpeed",
										update.getData()
												.getMotorControllerData()
												.getVelocity());
								b.putFloat(
										"currentAngularVelocity",
										update.getData()
												.getMotorControllerData()
												.getAngularVelocity());
								b.putFloat(
										"currentPosition",
										update.getData()
												.getMotorControllerData()
												.getTraveledDistance());
								if (update.getData().getMotorControllerData()
										.hasLeft()) {
									b.putFloat(
											"currentLeftMotorCurrent",
											update.getData()
													.getMotorControllerData()
													.getLeft().getCurrent());
									b.putFloat(
											"currentLeftSpeed",
											update.getData()
													.getMotorControllerData()
													.getLeft().getVelocity());
									b.putFloat(
											"currentLeftPosition",
											update.getData()
													.getMotorControllerData()
													.getLeft().getPosition());
								}

								if (update.getData().getMotorControllerData()
										.hasRight()) {
									b.putFloat(
											"currentRightMotorCurrent",
											update.getData()
													.getMotorControllerData()
													.getRight().getCurrent());
									b.putFloat(
											"currentRightSpeed",
											update.getData()
													.getMotorControllerData()
													.getRight().getVelocity());
									b.putFloat(
											"currentRightPosition",
											update.getData()
													.getMotorControllerData()
													.getRight().getPosition());
								}
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG,
										"Motor controller data values are missing.");
							break;
						case BIO_SENSOR_DATA:
							if (update.getData().hasBioSensorData()) {
								b.putFloat("currentPulse", update.getData()
										.getBioSensorData().getHeartBeat());
								b.putFloat("currentRssi", update.getData()
										.getBioSensorData().getRssi());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG, "Bio sensor data values are missing.");
							break;
						case HANDLES_DATA:
							if (update.getData().hasHandlesData()) {
								// currentBeltVoltage and currentHandleSensorValue both receive the
								// same getSensorValue reading.
								b.putFloat("currentBeltVoltage", update
										.getData().getHandlesData()
										.getSensorValue());
								b.putFloat("currentHandleSensorValue", update
										.getData().getHandlesData()
										.getSensorValue());
								b.putBoolean("handlesAreActivated", update
										.getData().getHandlesData()
										.getHandlesAreActivated());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG, "Handle bar data values are missing.");
							break;
						case SAFETY_SWITCH_DATA:
							// Safety switch data is only logged; no Message is sent for it in
							// either case.
							if (update.getData().hasSafetySwitchData()) {
								Log.e(TAG,
										"SAFETY_SWITCH_DATA is not yet supported.");
							} else
								Log.e(TAG,
										"Safety switch data values are missing.");
							break;
						// Executable segments are logged and dropped without the sub-message being
						// checked.
						case EXECUTABLE_SEGMENT:
							Log.e(TAG,
									"EXECUTABLE_SEGMENT is not yet supported.");
							break;
						case POSE_DATA:
							if (update.getData().hasPoseData()) {
								Log.d(TAG,
										"Received new pose data: "
												+ update.getData().getPoseData()
														.getOrientation());
								// The sec and nanosec have to be merged
								Long poseStampMillis = (long) (update
										.getData().getPoseData()
										.getTimeStamp().getSeconds() * 1000.0 + update
										.getData().getPoseData()
										.getTimeStamp().getNanoseconds() * 1e-6);

								// Position is stored as doubles and orientation as floats, so the
								// handler must use getDouble and getFloat to match; a mismatched
								// Bundle getter returns the default value.
								b.putDouble(
										"currentPosePositionX",
										update.getData().getPoseData()
												.getPosition().getX());
								b.putDouble(
										"currentPosePositionY",
										update.getData().getPoseData()
												.getPosition().getY());
								b.putDouble(
										"currentPosePositionZ",
										update.getData().getPoseData()
												.getPosition().getZ());

								b.putFloat(
										"currentPoseOrientationRoll",
										update.getData().getPoseData()
												.getOrientation().getRoll());
								b.putFloat(
										"currentPoseOrientationPitch",
										update.getData().getPoseData()
												.getOrientation().getPitch());
								b.putFloat(
										"currentPoseOrientationYaw",
										update.getData().getPoseData()
												.getOrientation().getYaw());
								// currentPoseTimeStamp is the merged value: 12 s and 500,000,000
								// ns give 12000 + 500 = 12500 ms, and the cast drops fractions of
								// a millisecond.
								b.putLong("currentPoseTimeStamp", poseStampMillis);
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG, "Pose data values are missing.");
							break;
						case DEBUG_LOG_DATA:
							if (update.getData().hasDebugLogData()) {
								// The debug text is passed through under debug_log_data, the only
								// snake_case key in this method.
								b.putString("debug_log_data", update
										.getData().getDebugLogData());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG,
										"Motor controller data values are missing.");
							break;
						case SETPOINT_DATA:
							// Only the key matching the setpoint type is written; an unlisted type
							// still sends a Message that carries just the base timestamp.
							if (update.getData().hasSetpointData()) {
								switch (update.getData().getSetpointData()
										.getType()) {
								case PULSE:
									b.putFloat(
											"currentHeartRateSetpoint",
											update.getData().getSetpointData()
													.getTargetPulse());
									break;
								case VELOCITY:
									b.putFloat(
												"currentVelocitySetpoint",
												update.getData().getSetpointData()
														.getTargetVelocity());
									break;
								case ANGLE:
									b.putFloat(
											"currentAngleSetpoint",
											update.getData().getSetpointData()
													.getTargetAngle());
									break;
								case ANGULAR_VELOCITY:
									b.putFloat(
											"currentAngularVelocitySetpoint",
											update.getData().getSetpointData()
													.getTargetAngularVelocity());
									break;
								// Commanded velocities arrive as a pair, so this case writes two
								// keys at once.
								case MOTOR_CONTOLLER_VELOCITIES:
									b.putFloat(
											"currentCommandedVelocitySetpoint",
											update.getData().getSetpointData()
													.getCommandedVelocities()
													.getVelocity());
									b.putFloat(
											"currentCommandedAngularVelocitySetpoint",
											update.getData().getSetpointData()
													.getCommandedVelocities()
													.getAngularVelocity());
									break;
								case VELOCITY_CONSTRAINT:
									b.putFloat(
											"currentVelocityConstraintSetpoint",
											update.getData().getSetpointData()
													.getVelocityConstraint());
									break;
								default:
									break;
								}
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG,
										"Motor controller data values are missing.");
							break;
						case IMU_DATA:
							// IMU data yields fifteen float keys: orientation, linear velocity,
							// linear acceleration, angular velocity and angular acceleration,
							// three of each.
							if (update.getData().hasImuData()) {
								Log.d(TAG,
										"Recieved new imu data");
								b.putFloat(
										"currentIMUOrientationRoll",
										update.getData()
												.getImuData()
												.getOrientation()
												.getRoll());
								b.putFloat(
										"currentIMUOrientationPitch",
										update.getData()
												.getImuData()
												.getOrientation()
												.getPitch());
								b.putFloat(
										"currentIMUOrientationYaw",
										update.getData()
												.getImuData()
												.getOrientation().getYaw());
								
								b.putFloat(
										"currentIMULinearVelocityX",
										update.getData()
												.getImuData()
												.getLinearVelocity().getX());
								b.putFloat(
										"currentIMULinearVelocityY",
										update.getData()
												.getImuData()
												.getLinearVelocity().getY());
								b.putFloat(
										"currentIMULinearVelocityZ",
										update.getData()
												.getImuData()
												.getLinearVelocity().getZ());
								
								b.putFloat(
										"currentIMULinearAccelerationX",
										update.getData()
												.getImuData()
												.getLinearAccelration().getX());
								b.putFloat(
										"currentIMULinearAccelerationY",
										update.getData()
												.getImuData()
												.getLinearAccelration().getY());
								b.putFloat(
										"currentIMULinearAccelerationZ",
										update.getData()
												.getImuData()
												.getLinearAccelration().getZ());
								
								b.putFloat(
										"currentIMUAngularVelocityRoll",
										update.getData()
												.getImuData()
												.getAngularVelocity().getRoll());
								b.putFloat(
										"currentIMUAngularVelocityPitch",
										update.getData()
												.getImuData()
												.getAngularVelocity().getPitch());
								b.putFloat(
										"currentIMUAngularVelocityYaw",
										update.getData()
												.getImuData()
												.getAngularVelocity().getYaw());
								b.putFloat(
										"currentIMUAngularAccelerationRoll",
										update.getData()
												.getImuData()
												.getAngularAcceleration().getRoll());
								b.putFloat(
										"currentIMUAngularAccelerationPitch",
										update.getData()
												.getImuData()
												.getAngularAcceleration().getPitch());
								b.putFloat(
										"currentIMUAngularAccelerationYaw",
										update.getData()
												.getImuData()
												.getAngularAcceleration().getYaw());
								
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG,
										"Raw IMU data values are missing.");
							break;
						case GPS_DATA:
							// GPS positions and accuracies are doubles, dilution values are
							// floats, fix and diff are enum wire numbers, and the satellite and
							// RTCM details are strings, so each key needs its matching Bundle
							// getter.
							if (update.getData().hasGpsData()) {
								Log.d(TAG, "Reveived new GPS data.");
								b.putDouble(
										"currentGPSLatitude",
										update.getData().getGpsData()
												.getLatitude());
								b.putDouble(
										"currentGPSLongitude",
										update.getData().getGpsData()
												.getLongitude());
								b.putDouble(
										"currentGPSAltitude",
										update.getData().getGpsData()
												.getAltitude());
								b.putDouble(
										"currentGPSHorizontalAccuracy",
										update.getData().getGpsData()
												.getHAccuracy());
								b.putDouble(
											"currentGPSVerticalAccuracy",
											update.getData().getGpsData()
													.getVAccuracy());
								b.putDouble(
										"currentGPSVelocity",
										update.getData().getGpsData()
												.getVelocity());
								b.putDouble(
										"currentGPSCourse",
										update.getData().getGpsData()
												.getCourse());
								b.putFloat(
										"currentGPSGeometricDilutionOfPrecision",
										update.getData().getGpsData()
												.getGdop());
								b.putFloat(
										"currentGPSTimeDilutionOfPrecision",
										update.getData().getGpsData()
												.getTdop());
								b.putFloat(
										"currentGPSPositionDilutionOfPrecision",
										update.getData().getGpsData()
												.getPdop());
								b.putFloat(
										"currentGPSHorizontalDilutionOfPrecision",
										update.getData().getGpsData()
												.getHdop());
								b.putFloat(
										"currentGPSVerticalDilutionOfPrecision",
										update.getData().getGpsData()
												.getVdop());
								b.putInt(
										"currentGPSFix",
										update.getData().getGpsData().getFix()
												.getNumber());
								b.putBoolean(
										"currentGPSFixOK",
										update.getData().getGpsData().getFixOK());
								b.putInt(
										"currentGPSDiff",
										update.getData().getGpsData().getDiff()
												.getNumber());
								b.putInt(
										"currentGPSNumberOfSatellites",
										update.getData().getGpsData().getNumberOfSatellites());
								b.putString(
										"currentGPSSatelliteInformation",
										update.getData().getGpsData().getSatelliteInformation());
								b.putString(
										"currentGPSRTCMInformation",
										update.getData().getGpsData().getRtcmInformation());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG, "GPS data values are missing.");
							break;
						case ROUTE_DATA:
							// Each route message carries a single point, under
							// currentRouteLatitude and currentRouteLongitude.
							if (update.getData().hasRouteData()) {
								Log.d(TAG, "Received new Route data.");
								double latitude = update.getData()
										.getRouteData().getLatitude();
								double longitude = update.getData()
										.getRouteData().getLongitude();
								b.putDouble("currentRouteLatitude", latitude);
								b.putDouble("currentRouteLongitude", longitude);
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG, "Route data values are missing.");
							break;
						case AUTOPILOT_DATA:
							if (update.getData().hasAutopilotData()) {
								Log.d(TAG, "Received new Autopilot data.");
								// The autopilot status is sent as its enum wire number; the way
								// point, distance and time follow as doubles.
								b.putInt("currentAutopilotStatus",
										update.getData().getAutopilotData().getAutopilotStatus().getNumber());
								b.putDouble("currentAutopilotLatitude",
										update.getData().getAutopilotData().getWayLatitude());
								b.putDouble("currentAutopilotLongitude",
										update.getData().getAutopilotData().getWayLongitude());
								b.putDouble("currentAutopilotDistance",
										update.getData().getAutopilotData().getWayDistance());
								b.putDouble("currentAutopilotTime",
										update.getData().getAutopilotData().getWayTime());
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							} else
								Log.e(TAG, "Autopilot data values are missing.");
							break;
						case BATTERY_DATA:
							// Each battery value is optional and added only when present, so a
							// Message can reach the handler with none of the three keys and only
							// rufusSystemTimeInMs.
							if (update.getData().hasBatteryData()) {
								RufusProtocol.BatteryData batteryData = update.getData().getBatteryData();
								if (batteryData.hasAmpereHoursCounter()) {
									b.putFloat("ampereHoursCounter", batteryData.getAmpereHoursCounter());
								}
								if (batteryData.hasStateOfCharge()) {
									b.putFloat("stateOfCharge", batteryData.getStateOfCharge());
								}
								if (batteryData.hasVoltage()) {
									b.putFloat("voltage", batteryData.getVoltage());
								}
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							}
							break;
						case REMOTE_CONTROL_DATA:
							if (update.getData().hasRemoteControlData()) {
								RufusProtocol.RemoteControlData remoteControlData = update.getData().getRemoteControlData();
								// Merged in the same way as the pose stamp: 3 s and 250,000,000 ns
								// give 3000 + 250 = 3250 ms.
								if (remoteControlData.hasTimeStamp()) {
									// The sec and nanosec have to be merged
									long timeStampMillis = (long) (update.getData().getRemoteControlData().getTimeStamp().getSeconds() * 1000.0 + 
											                       update.getData().getRemoteControlData().getTimeStamp().getNanoseconds() * 1e-6);
									b.putLong("remoteControlTimeStamp", timeStampMillis);
								}
								if (remoteControlData.hasVoltage()) {
									b.putFloat("remoteControlVoltage", remoteControlData.getVoltage());
								}
								if (remoteControlData.hasStateOfCharge()) {
									b.putFloat("remoteControlStateOfCharge", remoteControlData.getStateOfCharge());
								}								
								Message m = Message.obtain();
								m.setData(b);
								m.setTarget(commandHandler);
								m.sendToTarget();
							}
							break;
						// Unlisted data types are logged at info level and dropped.
						default:
							Log.i(TAG, "Invalid data type identifier.");
						}
					} else
						Log.e(TAG, "Data values are missing.");
					break;
				default:
					Log.e(TAG, "Invalid status update type.");
				}
			} else
				Log.e(TAG, "StatusUpdate values are missing.");
		} else if (msg.getCommandId() == RufusProtocol.CommandID.RUFUS_SET_PARAMETER) {
			Log.d(TAG, "Received a dynamic configuration update.");
			// Each parameter in the list becomes its own handler Message; an empty list sends
			// nothing.
			List<RufusProtocol.RufusParameter> parameterList = msg.getParameterList();
			for (Iterator<RufusProtocol.RufusParameter> iterator = parameterList.iterator(); iterator.hasNext();) {
				RufusProtocol.RufusParameter rufusParameter = iterator.next();
				String key = rufusParameter.getKey();
				String value = rufusParameter.getValue();
				Log.d(TAG, "Parameter = ( " + key + ", " + value + " )");
				b.putString("rufusParameterKey", key);
				b.putString("rufusParameterValue", value);
				b.putString("rufusParameterType", rufusParameter.getType().toString());
				// b is reused across iterations, so the limits are removed when absent, which
				// keeps one parameter's limits from showing up on the next.
				if (rufusParameter.hasLowerLimit()) {
					b.putString("rufusParameterLowerLimit", rufusParameter.getLowerLimit());
				} else
					b.remove("rufusParameterLowerLimit");
				if (rufusParameter.hasUpperLimit()) {
					 b.putString("rufusParameterUpperLimit", rufusParameter.getUpperLimit());
				} else
					b.remove("rufusParameterUpperLimit");
				
				Message m = Message.obtain();
				// The clone gives each queued Message its own Bundle; sending b itself would let
				// the next iteration overwrite values the handler has not read yet.
				m.setData((Bundle) b.clone());
				m.setTarget(commandHandler);
				m.sendToTarget();
			}
		} else if(msg.getCommandId() == RufusProtocol.CommandID.RUFUS_TRAINING_EXECUTABLE) {
			Log.d(TAG, "Received a training executable.");
			// Only EXECUTABLE training data is converted; RAW or any other type is logged, and a
			// message without training data is dropped without a log line.
			if (msg.hasTrainingData()) {
				RufusProtocol.RufusTrainingData trainingData = msg.getTrainingData();
				switch (trainingData.getType()) {
				case EXECUTABLE:
					Log.e(TAG, "Received executable");
					RufusProtocol.TrainingExecutable trainingExecutable = trainingData.getExecutable();
					int intervalMultiplicator = 1;
					// Pulse mode is the default and stays in place for unsupported setpoint types,
					// which are only logged.
					com.alvedor.rufus.environment.System.ControlMode controlMode = com.alvedor.rufus.environment.System.ControlMode.PULSE_MODE;
					switch (trainingExecutable.getSetpointType()) {
					case PULSE:
						controlMode = com.alvedor.rufus.environment.System.ControlMode.PULSE_MODE;
						break;
					case VELOCITY:
						controlMode = com.alvedor.rufus.environment.System.ControlMode.SPEED_MODE;
						break;
					default:
						Log.e(TAG, "Unsupported training program setpoint type!");
						break;
					}
					// Minutes are turned into seconds through the multiplicator, so both time
					// types produce ELAPSED_TIME_IN_SECONDS series; distance keeps a multiplicator
					// of 1.
					TrainingProgramSeries.IntervalType intervalType = TrainingProgramSeries.IntervalType.ELAPSED_TIME_IN_SECONDS;
					switch (trainingExecutable.getIntervalType()) {
					case ELAPSED_TIME_IN_S:
						intervalType = TrainingProgramSeries.IntervalType.ELAPSED_TIME_IN_SECONDS;
						break;
					case ELAPSED_TIME_IN_MIN:
						intervalType = TrainingProgramSeries.IntervalType.ELAPSED_TIME_IN_SECONDS;
						intervalMultiplicator = 60;
						break;
					case TRAVELED_DISTANCE:
						intervalType = TrainingProgramSeries.IntervalType.TRAVELED_DISTANCE_IN_METERS;
						break;
					default:
						intervalMultiplicator = 0;
						Log.e(TAG, "Unsupported intervalType received!");
						break;
					}
					TrainingProgramSeries programSeries = new TrainingProgramSeries(
							trainingExecutable.getName(), 
							intervalType, 
							controlMode);
					// Set points are added in list order; those without an interval value are
					// skipped, so the series can end up shorter than the list, or empty.
					for (Iterator iterator = trainingExecutable.getSetPointsList().iterator(); iterator.hasNext();) {
						RufusProtocol.TrainingExecutableSetPoint setPoint = (RufusProtocol.TrainingExecutableSetPoint) iterator.next();
						if (setPoint.hasIntervalValue()) {
							// The interval value is scaled before the cast, so a 2.5 minute
							// interval becomes 2.5 * 60 = 150 seconds. With an unsupported
							// interval type the multiplicator is 0, so every interval in the
							// series becomes 0.
							programSeries.addProgramValue((int) (setPoint.getIntervalValue() * intervalMultiplicator),
									setPoint.getSetpointValue());
						} else {
							Log.e(TAG, "setPoint has no getIntervalValue. GPS_WAYPOINTS are not yet suppoerted ");
						}
					}	
					// The series is passed as a Parcelable under trainingProgramSeries, alongside
					// rufusSystemTimeInMs.
					b.putParcelable("trainingProgramSeries", programSeries);
					Message m = Message.obtain();
					m.setData(b);
					m.setTarget(commandHandler);
					m.sendToTarget();
					break;
				default:
					Log.e(TAG, "Unsupported RufusTrainingData received!");
				}
			}
		} else {
			// Any other command id is only logged, with both its wire number and its enum name.
			Log.w(TAG, "Received an unsupported command: "
					+ msg.getCommandId().getNumber() + " ("
					+ msg.getCommandId() + ")");
		}
	}

	/**
	 * Machine states map into the 1000 range used for currentState; any state not listed logs an
	 * error and yields -1, so the handler should treat negative values as unknown.
	 */
	private int convertToErrorCodes(RufusProtocol.MachineState state) {
		int error;
		switch (state) {
		case SWITCHED_OFF:
			error = 1000;
			break;
		case INITIALIZATION:
			error = 1002;
			break;
		case IDLE:
			error = 1003;
			break;
		case MOVING:
			error = 1004;
			break;
		default:
			Log.e(TAG, "Invalid machine state type.");
			error = -1;
		}
		return error;
	}

	/**
	 * Several distinct controller faults collapse to 200, so currentError cannot tell them apart.
	 * Only overcurrent (201) and undervoltage (202) keep their own codes, and the raw enum number
	 * in currentStatusCode is what distinguishes the rest.
	 */
	private int convertToErrorCodes(RufusProtocol.MotorControllerStatus motorController) {
		int error;
		switch (motorController) {
		case CTL_NO_ERROR:
			error = 0;
			break;
		case CTL_COMMUNICATION_CRC_ERROR:
			error = 200;
			break;
		case CTL_OVERCURRENT:
			error = 201;
			break;
		case CTL_NO_ENCODER_CONNECTION_ERROR:
			error = 200;
			break;
		case CTL_WATCHDOG_TIMEOUT:
			error = 200;
			break;
		case CTL_OVERTEMPERATURE:
			error = 200;
			break;
		case CTL_OVERVOLTAGE:
			error = 200;
			break;
		case CTL_UNDERVOLTAGE:
			error = 202;
			break;
		case CTL_NO_COMMUNICATION_CONNECTION_ERROR:
			error = 200;
			break;
		default:
			Log.e(TAG, "Invalid motor controller state type.");
			error = -1;
		}
		return error;
	}

	/**
	 * Safety switch codes sit in the 300 range: off gives 300 and a lost connection 301, no error
	 * gives 0, and an unknown value gives -1 with a log line.
	 */
	private int convertToErrorCodes(RufusProtocol.SafetySwitchStatus safetySwitch) {
		int error;
		switch (safetySwitch) {
		case SWITCH_NO_ERROR:
			error = 0;
			break;
		case SWITCH_NO_CONNECTION:
			error = 301;
			break;
		case SWITCH_OFF:
			error = 300;
			break;
		default:
			Log.e(TAG, "Invalid safety switch state type.");
			error = -1;
		}
		return error;
	}

	/**
	 * Inverse of the statusCode mapping in getMessageSendRufusBiosensorStatus; unlike the machine
	 * and motor mappings, an unknown value returns -1 without logging.
	 */
	private int convertToErrorCodes(RufusProtocol.BiosensorStatus bioSensor) {
		int error;
		switch (bioSensor) {
		case BIOSENSOR_NO_ERROR:
			error = 0;
			break;
		case BIOSENSOR_NO_CONNECTION:
			error = 100;
			break;
		default:
			error = -1;
		}
		return error;
	}

	/**
	 * Handles map to 0 or 203, sharing the 200 range with the motor controller codes; other values
	 * give -1 without logging.
	 */
	private int convertToErrorCodes(RufusProtocol.HandlesStatus handles) {
		int error;
		switch (handles) {
		case HANDLES_NO_ERROR:
			error = 0;
			break;
		case HANDLES_ARE_ACTIVATED:
			error = 203;
			break;
		default:
			error = -1;
		}
		return error;
	}

	/**
	 * Stamps outgoing messages with the project's Clock value, which generateTimeStamp reads as
	 * milliseconds.
	 */
	private RufusProtocol.TimeStamp.Builder generateCurrentTimeStamp() {
		return generateTimeStamp(Clock.now());
	}
	
	/**
	 * Same stamp built from the system wall clock instead of Clock.
	 */
	private RufusProtocol.TimeStamp.Builder generateSystemTimeStamp() {
		return generateTimeStamp(System.currentTimeMillis());
	}

	/**
	 * Splits a millisecond count into seconds and nanoseconds: 1234567 gives 1234 s and 567 *
	 * 1,000,000 = 567,000,000 ns. Java division truncates toward zero, so a negative input such as
	 * -1500 gives -1 s and -500,000,000 ns, with both parts negative.
	 */
	private RufusProtocol.TimeStamp.Builder generateTimeStamp(long t) {
		RufusProtocol.TimeStamp.Builder stamp = RufusProtocol.TimeStamp
				.newBuilder();
		long seconds = t / 1000;
		stamp.setSeconds(seconds);
		long milliSeconds = t % 1000;
		stamp.setNanoseconds(milliSeconds * 1000 * 1000);
		return stamp;
	}

	/**
	 * Writes the serialized message, without the length prefix that prepareMessage adds, to a file
	 * in a fixed directory on external storage; failures are printed and not passed to the caller.
	 */
	private void writeMessageToFile(RufusProtocol.RufusMessage msg, String fileName) {
		try {
			msg.writeTo(new FileOutputStream(new File(
					"/mnt/sdcard/roadrunner",
					fileName)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
