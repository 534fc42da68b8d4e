/*
 * Builds a TrainingProgramSeries from a file whose first line holds one JSON object with an
 * interval type, a setpoint type and a setPoints array of [interval, setpoint] pairs. The interval
 * type decides how each interval is scaled, the setpoint type sets the control mode, and each
 * in-range pair is appended in file order. Any open, read, parse, range or close failure yields
 * null rather than a partly filled program, so callers must check for null.
 */
package com.alvedor.rufus.usersession;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.ControlMode;
import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingExecutable.IntervalType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class TrainingFileReader {

	private static final String TAG = TrainingFileReader.class.getSimpleName();

	private static final String FILE_KEYWORD_SEPARATOR = "=";
	private static final String FILE_KEYWORD_DATA_SEPARATOR = ",";
	/**
	 * Setpoint and interval bounds are exclusive at both ends, so a zero setpoint or an interval
	 * of exactly 86400 is rejected.
	 */
	private static final float FILE_MIN_SETPOINT_VALUE = 0;
	private static final float FILE_MAX_SETPOINT_VALUE = 300;
	private static final float FILE_MIN_INTERVAL_VALUE = 0;
	private static final float FILE_MAX_INTERVAL_VALUE = 1440 * 60;// 24 hours
	private static final String FILE_KEYWORD_SETPOINT_TYPE = "setpointType";
	private static final String FILE_KEYWORD_SETPOINT_TYPE_SPEED = "speed_in_km/h";
	private static final String FILE_KEYWORD_SETPOINT_TYPE_PULSE = "pulse_in_bpm";
	private static final String FILE_KEYWORD_INTERVAL_TYPE = "intervalType";
	private static final String FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_MINUTES = "elapsed_time_in_minutes";
	private static final String FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_SECONDS = "elapsed_time_in_seconds";
	private static final String FILE_KEYWORD_INTERVAL_TYPE_TRAVELED_DISTANCE = "traveled_distance_in_meters";
	private static final String FILE_KEYWORD_SETPOINTS = "setPoints";

	public static TrainingProgramSeries loadProgramFromFile(String fileName) {

		// These defaults apply when the file leaves a choice open: speed mode and intervals
		// counted in seconds.
		RufusProtocol.TrainingExecutable.IntervalType intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S;
		ControlMode trainingType = ControlMode.SPEED_MODE;
		TrainingProgramSeries trainingProgram = null;
		InputStream fileIn;
		BufferedReader reader;
		String currentLine;
		boolean syntaxError = false;

		Log.e(TAG, "Trying to load training program file " + fileName);
		try {
			fileIn = new FileInputStream(fileName);
			reader = new BufferedReader(new InputStreamReader(fileIn));
		} catch (IOException e) {
			Log.e(TAG, "Cannot open file " + fileName);
			return null;
		}
		try {
			// Only the first line is read, so the whole JSON object must sit on one line; any
			// later lines are ignored.
			currentLine = reader.readLine();

			JSONObject program = new JSONObject(currentLine);
			String JSONIntervalType = program.getString(FILE_KEYWORD_INTERVAL_TYPE);

			if (JSONIntervalType.equals(FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_MINUTES)) {
				intervalType = IntervalType.ELAPSED_TIME_IN_MIN;
			} else if (JSONIntervalType.equals(FILE_KEYWORD_INTERVAL_TYPE_ELAPSED_TIME_SECONDS)) {
				intervalType = IntervalType.ELAPSED_TIME_IN_S;
			} else if (JSONIntervalType.equals(FILE_KEYWORD_INTERVAL_TYPE_TRAVELED_DISTANCE)) {
				intervalType = IntervalType.TRAVELED_DISTANCE;
			} else {
				// An unrecognised interval type string falls back to seconds instead of failing.
				intervalType = IntervalType.ELAPSED_TIME_IN_S;
			}

			trainingProgram = new TrainingProgramSeries(fileName, intervalType, trainingType);
			String JSONTrainingMode = program.getString(FILE_KEYWORD_SETPOINT_TYPE);

			// An unknown setpoint type string leaves the mode passed to the constructor, which is
			// speed mode.
			if (JSONTrainingMode.equals(FILE_KEYWORD_SETPOINT_TYPE_SPEED)) {
				trainingProgram.setTrainingMode(ControlMode.SPEED_MODE);
			} else if (JSONTrainingMode.equals(FILE_KEYWORD_SETPOINT_TYPE_PULSE)) {
				trainingProgram.setTrainingMode(ControlMode.PULSE_MODE);
			}

			JSONArray setpoints = program.getJSONArray(FILE_KEYWORD_SETPOINTS);

			for (int i = 0; i < setpoints.length(); i++) {

				// Each entry must itself be an array with the interval at index 0 and the setpoint
				// at index 1; a missing or non-numeric value throws and is caught below.
				JSONArray values = setpoints.getJSONArray(i);

				float interval = (float) values.getDouble(0);
				float setPoint = (float) values.getDouble(1);

				Log.e(TAG, "interval: " + interval + " setPoint: " + setPoint);

				// A pair out of range is not added, but the loop keeps going so every bad pair is
				// logged before the whole program is discarded.
				if (FILE_MIN_INTERVAL_VALUE < interval && interval < FILE_MAX_INTERVAL_VALUE && FILE_MIN_SETPOINT_VALUE < setPoint
						&& setPoint < FILE_MAX_SETPOINT_VALUE) {
					if (intervalType == IntervalType.ELAPSED_TIME_IN_S) {
					} else if (intervalType == IntervalType.ELAPSED_TIME_IN_MIN) {
						// Minutes are stored as seconds, e.g. 2.5 becomes 150; seconds and
						// distances pass through unchanged.
						interval = interval * 60;
					}
					// The cast truncates toward zero, so an interval of 1.9 is stored as 1.
					trainingProgram.addProgramValue((int) interval, setPoint);
					Log.i(TAG, "Adding (" + interval + ", " + setPoint + ") to the sequence.");

				} else {
					Log.e(TAG, "Syntax error for allowed data range.");
					syntaxError = true;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read file " + fileName);
			syntaxError = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			syntaxError = true;
		}
		try {
			// The reader is closed on every path once the file was opened, and a failed close also
			// discards the result.
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Cannot close file " + fileName);
			trainingProgram = null;
		}

		if (syntaxError) {
			trainingProgram = null;
		}

		return trainingProgram;
	}
}
