/*
 * Holds one training plan record that is read from JSON and written back with the same keys, so a
 * plan survives a round trip. The JSON constructor requires every key and throws JSONException if
 * one is missing or has the wrong type. getJSON writes all fields back, with the subscription flag
 * as a 0/1 integer. Equality and hashing depend only on the plan id.
 */
package com.alvedor.rufus.environment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO class for JSON parsing the training plan.
 */

public class TrainingPlan {

    private int id;
    private int userid;
    private String name;
    private String primaryGoal;
    private String secondaryGoal;
    /**
     * Read from and written to the "numberOfWorkouts" key.
     */
    private int numUnits;
    private int status;
    private String lastModifiedDate;
    /**
     * Read from and written to the "duration" key.
     */
    private int durationInWeeks;
    private int frequency;
    private boolean isSubscriptionPlan;

    /**
     * Leaves the string fields null and the numeric fields zero until the setters fill them.
     */
    public TrainingPlan() {
    }

    public TrainingPlan(JSONObject planJSONObj) throws JSONException {
        this.id = planJSONObj.getInt("trainingPlanId");
        this.userid = planJSONObj.getInt("userId");
        this.name = planJSONObj.getString("name");
        this.numUnits = planJSONObj.getInt("numberOfWorkouts");
        this.status = planJSONObj.getInt("status");
        this.lastModifiedDate = planJSONObj.getString("lastModifiedDate");
        this.primaryGoal = planJSONObj.getString("primaryGoal");
        this.secondaryGoal = planJSONObj.getString("secondaryGoal");
        this.durationInWeeks = planJSONObj.getInt("duration");
        this.frequency = planJSONObj.getInt("frequency");
        // Only the value 1 means a subscription plan; any other integer reads as false.
        this.isSubscriptionPlan = (1 == planJSONObj.getInt("isSubscriptionPlan")) ? true : false;
    }

    public JSONObject getJSON() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("trainingPlanId", id);
        jsonObj.put("userId", userid);
        jsonObj.put("name", name);
        jsonObj.put("numberOfWorkouts", numUnits);
        jsonObj.put("status", status);
        jsonObj.put("lastModifiedDate", lastModifiedDate);
        jsonObj.put("primaryGoal", primaryGoal);
        jsonObj.put("secondaryGoal", secondaryGoal);
        jsonObj.put("duration", durationInWeeks);
        jsonObj.put("frequency", frequency);
        // Written back as 1 or 0, matching what the constructor expects.
        if (isSubscriptionPlan) {
            jsonObj.put("isSubscriptionPlan", 1);
        } else {
            jsonObj.put("isSubscriptionPlan", 0);
        }
        return jsonObj;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrainingPlan && id == ((TrainingPlan)o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryGoal() {
        return primaryGoal;
    }

    public void setPrimaryGoal(String primaryGoal) {
        this.primaryGoal = primaryGoal;
    }

    public String getSecondaryGoal() {
        return secondaryGoal;
    }

    public void setSecondaryGoal(String secondaryGoal) {
        this.secondaryGoal = secondaryGoal;
    }

    public int getNumUnits() {
        return numUnits;
    }

    public void setNumUnits(int numUnits) {
        this.numUnits = numUnits;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public int getDurationInWeeks() {
        return durationInWeeks;
    }

    public void setDurationInWeeks(int durationInWeeks) {
        this.durationInWeeks = durationInWeeks;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public boolean isSubscriptionPlan() {
        return isSubscriptionPlan;
    }

    public void setSubscriptionPlan(boolean subscriptionPlan) {
        isSubscriptionPlan = subscriptionPlan;
    }

}
