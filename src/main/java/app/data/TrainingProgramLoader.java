/*
 * Builds a TrainingProgramSeries from a JSON training program file. loadTrainingProgram opens the
 * file, parses its first line and maps the interval and setpoint type names to protocol and
 * control-mode values. It then adds each in-range setpoint pair as a sample, converting minutes to
 * seconds. A failure leaves null as the result, and once opening has succeeded the reader is
 * closed.
 */
package app.data;

import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

import app.download.FileLogger;

import app.settings.DeviceConnection;

@Deprecated
public class TrainingProgramLoader {
    private static final String TAG = "f";

    /**
     * Reads only the first line as one JSON object: {"setpointType": "speed_in_km/h" | "pulse_in_bpm",
     * "intervalType": "elapsed_time_in_seconds" | "elapsed_time_in_minutes" | "traveled_distance_in_meters",
     * "setPoints": [[interval, setpoint], ...]}. Returns null if the file cannot be read, does not
     * parse, or holds a setpoint pair out of range; failures are logged, not thrown.
     */
    public static TrainingProgramSeries loadTrainingProgram(String path) {

        // Defaults used when a type name matches none of the known strings: an unknown
        // intervalType is read as seconds and an unknown setpointType as speed.
        RufusProtocol.TrainingExecutable.IntervalType intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S;
        DeviceConnection.ControlMode setpointType = DeviceConnection.ControlMode.SPEED_MODE;
        TrainingProgramSeries series = null;

        BufferedReader reader = null;

        // Logged at error level even though this is the normal path.
        FileLogger.error(TAG, "Trying to load training program file " + path);
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(path)));
        } catch (IOException ex) {
            FileLogger.error(TAG, "Cannot open file " + path);
            // Returning here keeps the later close from running on a null reader.
            return null;
        }

        // do reading
        try {

            // An empty file makes this null, and the parse then throws into the generic catch
            // below.
            String data = reader.readLine();

            JSONObject dataObject = new JSONObject(data);

            String intervalTypeName = dataObject.getString("intervalType");
            if (intervalTypeName.equals("elapsed_time_in_minutes")) {
                intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN;
            } else if (intervalTypeName.equals("elapsed_time_in_seconds")) {
                intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S;
            } else if (intervalTypeName.equals("traveled_distance_in_meters")) {
                intervalType = RufusProtocol.TrainingExecutable.IntervalType.TRAVELED_DISTANCE;
            }

            String setpointTypeName = dataObject.getString("setpointType");
            if (setpointTypeName.equals("speed_in_km/h")) {
                setpointType = DeviceConnection.ControlMode.SPEED_MODE;
            }
            else if (setpointTypeName.equals("pulse_in_bpm")) {
                setpointType = DeviceConnection.ControlMode.PULSE_MODE;
            }
            // The series is named after the file name without its directory; minutes share the
            // elapsed-seconds axis because they are converted to seconds before being added.
            series = new TrainingProgramSeries(new File(path).getName(), intervalType == RufusProtocol.TrainingExecutable.IntervalType.TRAVELED_DISTANCE
                    ? TrainingProgramSeries.XAxisUnit.TRAVELED_DISTANCE_IN_METERS : TrainingProgramSeries.XAxisUnit.ELAPSED_TIME_IN_SECONDS, setpointType);

            JSONArray TrainingProgramData = dataObject.getJSONArray("setPoints");
            for (int i=0; i<TrainingProgramData.length(); i++){

                JSONArray setpoint = TrainingProgramData.getJSONArray(i);
                float setpointTime =  (float) setpoint.getDouble(0);
                float setpointData =  (float) setpoint.getDouble(1);
                FileLogger.error(TAG, "interval: "+setpointTime+" setPoint: "+setpointData );

                // Check for valid boundaries
                if (0 < setpointData && setpointData < 300 && 0 < setpointTime && setpointTime < 86400 ){
                    // The bounds are tested before the minute conversion, so 10 minutes passes and
                    // is stored as 600; distances are held to the same limits.
                    if (intervalType == RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S) {
                    } else if (intervalType == RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN){
                        setpointTime = setpointTime * 60;
                    }
                    // The cast drops fractional seconds (or metres).
                    series.addSample((int) setpointTime, setpointData);
                } else {
                    // Reached when either value falls outside its exclusive bounds, e.g. setpoint
                    // 300 or time 0; the whole program is discarded.
                    FileLogger.error(TAG, "Syntax error for allowed data range.");
                    series = null;
                    break;
                }
            }

        } catch (IOException e) {
            FileLogger.error(TAG, "Cannot read file " + path);
            // A failure discards the series even if some samples were already added.
            series = null;
        } catch (Exception e) {
            // Logs JSON errors, e.g. a file that is not a plain program.
            FileLogger.error(TAG, e.toString());
            series = null;
        }

        // Reached whether parsing succeeded or threw an Exception, so the reader opened above is
        // closed in both cases.
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.error(TAG, "Cannot close file " + path);
        }

        return series;
    }

}
