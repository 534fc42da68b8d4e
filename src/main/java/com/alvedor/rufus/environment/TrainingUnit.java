/*
 * Describes one scheduled workout of a training plan and converts it to and from a JSON object
 * with matching key names on both sides. programFile lives only in memory: the JSON constructor
 * sets it to null and getJSON leaves it out, so it must be attached with setProgramFile after
 * loading. Identity is the id alone, and getProgramName derives a file name from planId, step and
 * name.
 */
package com.alvedor.rufus.environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingUnit {

    private int id;
    private int planId;
    private int step;
    private int revision;
    private String name;
    private double duration;
    private double frequency;
    private String lastModifiedDate;
    private String executionDate;
    private int weekDayNumber;
    private int weekNumber;
    private File programFile;

    /**
     * Leaves every number at 0 and every reference, programFile included, at null until the
     * setters run.
     */
    public TrainingUnit() {
    }

    /**
     * All keys except duration and revision are required and throw JSONException when absent.
     * Duration falls back to 0, revision to the step.
     */
    public TrainingUnit(JSONObject o) throws JSONException {
        id = o.getInt("userWorkoutId");
        planId = o.getInt("trainingPlanId");
        step = o.getInt("sequentialNumber");
        // For example, with no revision key and sequentialNumber 4, revision becomes 4.
        revision = o.optInt("revision", step);
        name = o.getString("workoutName");
        duration = o.optDouble("duration", 0);
        frequency = o.getDouble("frequency");
        // Both dates are kept as raw strings and never parsed, so their format passes through
        // getJSON unchanged.
        lastModifiedDate = o.getString("lastModifiedDate");
        executionDate = o.getString("executionDate");
        weekDayNumber = o.getInt("day");
        weekNumber = o.getInt("week");
        programFile = null;
    }

    /**
     * Writes every field except programFile, under the same keys the JSON constructor reads.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("userWorkoutId", id);
        o.put("trainingPlanId", planId);
        o.put("sequentialNumber", step);
        o.put("revision", revision);
        o.put("workoutName", name);
        o.put("duration", duration);
        o.put("frequency", frequency);
        o.put("lastModifiedDate", lastModifiedDate);
        o.put("executionDate", executionDate);
        o.put("day", weekDayNumber);
        o.put("week", weekNumber);
        return o;
    }

    /**
     * Units match on id alone, so two units with different names or revisions but the same id are
     * equal.
     */
    @Override
    public boolean equals(Object other){
        boolean isEqual = false;
        if (other instanceof TrainingUnit) {
            TrainingUnit otherTrainingUnit = (TrainingUnit) other;
            if (this.id == otherTrainingUnit.id) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Built from planId, step and name with hyphens and an .rte suffix; planId 12, step 3 and name
     * Intervals give "12-3-Intervals.rte". Revision is not part of it, so revisions of the same
     * step share one name.
     */
    public String getProgramName() {
        return planId + "-" + step + "-" + name + ".rte";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getFrequency() {
        return frequency;
    }

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(String executionDate) {
        this.executionDate = executionDate;
    }

    public int getWeekDayNumber() {
        return weekDayNumber;
    }

    public void setWeekDayNumber(int weekDayNumber) {
        this.weekDayNumber = weekDayNumber;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(int weekNumber) {
        this.weekNumber = weekNumber;
    }

    public File getProgramFile() {
        return programFile;
    }

    public void setProgramFile(File programFile) {
        this.programFile = programFile;
    }

}
