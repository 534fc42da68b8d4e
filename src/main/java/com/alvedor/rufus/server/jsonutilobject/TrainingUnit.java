/*
 * Represents one scheduled workout of a plan, converting between its JSON record and public fields
 * and deriving a program file name. The constructor reads each key with an opt* default, and
 * getJSON writes the same eleven keys back. Any JSONException raised while building the output is
 * logged rather than thrown, and the partly filled object is still returned.
 */
package com.alvedor.rufus.server.jsonutilobject;

import com.alvedor.rufus.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingUnit {

    public int id;
    public int planId;
    public int step;
    public int revision;
    public String name;
    public String lastModifiedDate;
    public double duration;
    public double frequency;
    public String executionDate;
    public int weekDayNumber;
    public int weekNumber;

    public TrainingUnit(JSONObject jtu) throws JSONException {
        this.id = jtu.optInt("userWorkoutId", 0);
        this.planId = jtu.optInt("trainingPlanId", 0);
        this.step = jtu.optInt("sequentialNumber", 0);
        this.revision = jtu.optInt("revision", 0);
        this.name = jtu.optString("workoutName", "");
        // duration and frequency are doubles here, unlike the integer duration and frequency
        // fields in TrainingPlan.
        this.duration = jtu.optDouble("duration", 0);
        this.frequency = jtu.optDouble("frequency", 0);
        this.lastModifiedDate = jtu.optString("lastModifiedDate", "1990-01-01 01:00:00");
        this.executionDate = jtu.optString("executionDate", "1990-01-01");
        this.weekDayNumber = jtu.optInt("day", 0);
        this.weekNumber = jtu.optInt("week", 0);
    }

    public JSONObject getJSON() {
        JSONObject jtu = new JSONObject();
        try {
            jtu.put("userWorkoutId", id);
            jtu.put("trainingPlanId", planId);
            jtu.put("sequentialNumber", step);
            jtu.put("revision", revision);
            jtu.put("workoutName", name);
            jtu.put("duration", duration);
            jtu.put("frequency", frequency);
            jtu.put("lastModifiedDate", lastModifiedDate);
            jtu.put("executionDate", executionDate);
            jtu.put("day", weekDayNumber);
            jtu.put("week", weekNumber);
        } catch (JSONException e) {
            Log.e("JSON", "error get json: " + e.toString());
        }
        return jtu;
    }

    // Program file name: planId-step-name.rte
    public String getProgramName() {
        // Example: planId 12, step 3 and name "Tempo" give "12-3-Tempo.rte". The name is inserted
        // unchanged, so any characters it holds, including hyphens, end up in the file name.
        return Integer.toString(this.planId) + "-" + this.step + "-" + this.name + ".rte";
    }

}
