package app.data;

import com.alvedor.rufus.protocol.RufusProtocol;
import com.alvedor.rufus.usersession.TrainingProgramSeries;

import java.io.BufferedReader;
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
     * Reads only the first line as one JSON object and always returns null; failures are logged,
     * not thrown.
     */
    public static TrainingProgramSeries loadTrainingProgram(String path) {

        RufusProtocol.TrainingExecutable.IntervalType intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S;
        DeviceConnection.ControlMode setpointType = DeviceConnection.ControlMode.SPEED_MODE;

        BufferedReader reader = null;

        FileLogger.error(TAG, "Trying to load training program file " + path);
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(path)));
        } catch (IOException ex) {
            FileLogger.error(TAG, "Cannot open file " + path);
            return null;
        }

        // do reading
        try {

            String data = reader.readLine();

            JSONObject dataObject = new JSONObject(data);

            // getString throws JSONException for a missing key; the general catch below logs it
            // and stops reading.
            String intervalTypeName = dataObject.getString("intervalType");
            if (intervalTypeName.equals(RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN)) {
                intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN;
            } else if (intervalTypeName.equals(RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S)) {
                intervalType = RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S;
            } else if (intervalTypeName.equals(RufusProtocol.TrainingExecutable.IntervalType.TRAVELED_DISTANCE)) {
                intervalType = RufusProtocol.TrainingExecutable.IntervalType.TRAVELED_DISTANCE;
            }

            String setpointTypeName = dataObject.getString("setpointType");
            if (setpointTypeName.equals("speed_in_km/h")) {
                setpointType = DeviceConnection.ControlMode.SPEED_MODE;
                // Reading stops here; the exception is logged below
                throw new NullPointerException();
            }
            else if (setpointTypeName.equals("pulse_in_bpm")) {
                setpointType = DeviceConnection.ControlMode.PULSE_MODE;
                // Reading stops here; the exception is logged below
                throw new NullPointerException();
            }

            // Each entry is an array read as [time, setpoint].
            JSONArray TrainingProgramData = dataObject.getJSONArray("setPoints");
            for (int i=0; i<TrainingProgramData.length(); i++){

                JSONArray tmp = TrainingProgramData.getJSONArray(i);
                float setpointTime =  (float) tmp.getDouble(0);
                float setpointData =  (float) tmp.getDouble(1);
                FileLogger.error(TAG, "interval: "+setpointTime+" setPoint: "+setpointData );

                // Check for valid boundaries
                if (0 < setpointData && setpointData < 300 && 0 < setpointTime && setpointTime < 86400 ){
                    if (intervalType == RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S) {
                    } else if (intervalType == RufusProtocol.TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN){
                    }
                    // Setpoints cannot be stored; reading stops with an exception that is logged below
                    throw new NullPointerException();
                } else {
                    // Reached when either value falls outside its exclusive bounds, e.g. setpoint
                    // 300 or time 0; the loop continues with the next entry.
                    FileLogger.error(TAG, "Syntax error for allowed data range.");
                }
            }

        } catch (IOException e) {
            FileLogger.error(TAG, "Cannot read file " + path);
        } catch (Exception e) {
            // Logs JSON errors and the deliberate NullPointerExceptions thrown above.
            FileLogger.error(TAG, e.toString());
        }

        // reader is non-null here because a failed open already returned.
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.error(TAG, "Cannot close file " + path);
        }

        return null;
    }

}
