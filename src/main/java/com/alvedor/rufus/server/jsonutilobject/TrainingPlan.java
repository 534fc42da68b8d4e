/*
 * Mirrors a training-plan record as public fields and converts between that JSON shape and Java
 * values. The constructor reads each key with an opt* default, so a missing key never throws, and
 * getJSON writes the same keys back. Some field names differ from their keys: id is
 * trainingPlanId, numUnits is numberOfWorkouts and durationInWeeks is duration.
 */
package com.alvedor.rufus.server.jsonutilobject;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlan {

    public int id;
    public int userid;
    public String name;
    public int numUnits;
    public String lastModifiedDate;
    public String primaryGoal;
    public String secondaryGoal;
    public int status;
    public int durationInWeeks;
    public int frequency;
    public boolean isSubscriptionPlan = false;

    public TrainingPlan(JSONObject jtu) throws JSONException {
        this.id = jtu.optInt("trainingPlanId", 0);
        this.userid = jtu.optInt("userId", 0);
        this.name = jtu.optString("name", "");
        this.numUnits = jtu.optInt("numberOfWorkouts", 0);
        this.status = jtu.optInt("status", 0);
        this.lastModifiedDate = jtu.optString("lastModifiedDate", "1990-01-01 01:00:00");
        this.primaryGoal = jtu.optString("primaryGoal", "HM");
        this.secondaryGoal = jtu.optString("secondaryGoal", "0");
        this.durationInWeeks = jtu.optInt("duration", 0);
        this.frequency = jtu.optInt("frequency", 0);
        // The flag is carried as an integer. Only exactly 1 sets true, so 0, 2 or a missing key
        // leave the initializer's false.
        if (jtu.optInt("isSubscriptionPlan", 0) == 1) {
            this.isSubscriptionPlan = true;
        }
    }
    public JSONObject getJSON() {
        JSONObject jtu = new JSONObject();
        // Every key is a non-null literal and no value is a double, so put has nothing to reject
        // here and the empty catch is not reached in practice.
        try {
            jtu.put("trainingPlanId", id);
            jtu.put("userId", userid);
            jtu.put("name", name);
            jtu.put("numberOfWorkouts", numUnits);
            jtu.put("status", status);
            jtu.put("lastModifiedDate", lastModifiedDate);
            jtu.put("primaryGoal", primaryGoal);
            jtu.put("secondaryGoal", secondaryGoal);
            jtu.put("duration", durationInWeeks);
            jtu.put("frequency", frequency);
            // Written back as 1 or 0 so the output passes the constructor's integer check on a
            // round trip.
            if (this.isSubscriptionPlan) {
                jtu.put("isSubscriptionPlan", 1);
            } else {
                jtu.put("isSubscriptionPlan", 0);
            }
        } catch (JSONException e) {

        }
        return jtu;
    }
}
