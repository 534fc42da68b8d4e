/*
 * Holds one recorded run's timing, distance, pace, heart-rate and sync-state values and converts
 * it to and from a JSON object. The JSON constructor and getJSON use the same key names and format
 * dates through the shared sdfTime pattern, but plan and unit are written without being read back,
 * and isActive and isDeletedSynced are never written. Identity is the numeric id alone: equals and
 * hashCode use only it, and the sync checks at the end combine the id with the file and deletion
 * flags.
 */
package com.alvedor.rufus.environment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingRun {

    /**
     * Marks a run that has no assigned id yet; the no-argument constructor starts with it, and
     * both hasValidId and isRunSynced reject it.
     */
    public static final int INVALID_ID = -1;
    private int id;
    private int userId;
    private Date timeStart;
    private Date timeEnd;
    private double effectiveDuration;
    private double distance;
    private int numFiles;
    private int unit;
    private String folder;
    private String fileName;
    private int positiveAltitude;
    private double avgPace;
    private double avgVelocity;
    private double maxVelocity;
    private int hr;
    private int maxHR;
    private int caloriesBurned;
    private int hrMonitorActive;
    private double hrPerKm;
    private boolean isDeleted;
    private boolean isActive;
    private boolean isComplete;
    private boolean isDeletedSynced;
    private boolean areFilesSynced;
    private String controlMode;
    private double bestPace;
    private String serialNumber;
    private int plan;

    /**
     * One static instance serves both parsing in the JSON constructor and formatting in getJSON,
     * so the two sides always agree on the pattern; it has second resolution, so milliseconds in a
     * Date are dropped on output.
     */
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A new run gets INVALID_ID, while timeStart, timeEnd, folder and fileName stay null and the
     * numeric fields not listed here stay 0; the dates must be set before getJSON is called.
     */
    public TrainingRun() {
        id = INVALID_ID;
        positiveAltitude = 0;
        avgPace = 0;
        avgVelocity = 0;
        maxVelocity = 0;
        hr = 0;
        maxHR = 0;
        caloriesBurned = 0;
        hrMonitorActive = 0;
        hrPerKm = 0;
        controlMode = "";
        bestPace = 0;
        serialNumber = "undefined";
        isActive = false;
        isComplete = false;
        isDeleted = false;
        isDeletedSynced = false;
        areFilesSynced = false;
    }

    /**
     * Every key read with a get method is required and throws JSONException when absent or not
     * convertible; date text that does not match sdfTime throws ParseException.
     */
    public TrainingRun(JSONObject o) throws JSONException, ParseException {
        id = o.getInt("activityId");
        userId = o.getInt("userId");
        // These defaults are overwritten below, except plan and unit, which stay 0 because the
        // object is never read for them.
        positiveAltitude = 0;
        avgPace = 0;
        avgVelocity = 0;
        maxVelocity = 0;
        hr = 0;
        maxHR = 0;
        caloriesBurned = 0;
        hrMonitorActive = 0;
        hrPerKm = 0;
        controlMode = "";
        bestPace = 0;
        serialNumber = "undefined";
        plan = 0;
        unit = 0;

        timeStart = sdfTime.parse(o.getString("timeStart"));
        timeEnd = sdfTime.parse(o.getString("timeEnd"));
        effectiveDuration = o.getDouble("duration");
        distance = o.getDouble("distance");
        folder = o.getString("folder");
        // optString yields an empty string, not null, when fileName is absent.
        fileName = o.optString("fileName");
        numFiles = o.getInt("numberOfFiles");
        isActive = false;
        // A missing isComplete key counts as true, unlike the required keys around it.
        isComplete = o.optBoolean("isComplete", true);
        // The integer flag is true only for exactly 1; 0, 2 or any other value gives false.
        areFilesSynced = o.getInt("complete") == 1;
        isDeleted = o.getInt("deleted") == 1;
        // A run loaded from JSON always counts its deletion state as already synced, whatever the
        // deleted flag says.
        isDeletedSynced = true;
        positiveAltitude = o.getInt("elevationGain");
        avgPace = o.getDouble("avgPace");
        avgVelocity = o.getDouble("avgSpeed");
        maxVelocity = o.getDouble("maxSpeed");
        hr = o.getInt("avgHeartRate");
        maxHR = o.getInt("maxHeartRate");
        caloriesBurned = o.getInt("consummedEnergy");
        hrMonitorActive = o.getInt("hrMonitorActive");
        hrPerKm = o.getDouble("heartbeatsPerKm");
        bestPace = o.getDouble("bestPace");
        controlMode = o.getString("controlMode");
        // When serialNumber is absent, optString replaces the "undefined" set above with an empty
        // string.
        serialNumber = o.optString("serialNumber");
    }

    /**
     * timeStart and timeEnd must be non-null, since formatting a null Date throws.
     */
    public JSONObject getJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("activityId", id);
        o.put("userId", userId);
        o.put("plan", plan);
        o.put("unit", unit);
        o.put("timeStart", sdfTime.format(timeStart));
        o.put("timeEnd", sdfTime.format(timeEnd));
        o.put("duration", effectiveDuration);
        o.put("distance", distance);
        o.put("folder", folder);
        o.put("fileName", fileName);
        o.put("numberOfFiles", numFiles);
        // isComplete goes out as a boolean while areFilesSynced goes out as the integer key
        // complete; they are separate flags.
        o.put("isComplete", isComplete);
        o.put("complete", areFilesSynced ? 1 : 0);
        o.put("deleted", isDeleted ? 1 : 0);
        o.put("elevationGain", positiveAltitude);
        o.put("avgPace", avgPace);
        o.put("avgSpeed", avgVelocity);
        o.put("maxSpeed", maxVelocity);
        o.put("avgHeartRate", hr);
        o.put("maxHeartRate", maxHR);
        o.put("consummedEnergy", caloriesBurned);
        o.put("hrMonitorActive", hrMonitorActive);
        o.put("heartbeatsPerKm", hrPerKm);
        o.put("controlMode", controlMode);
        o.put("bestPace", bestPace);
        o.put("serialNumber", serialNumber);
        return o;
    }

    /**
     * Runs match on id alone, so any two runs still holding INVALID_ID compare equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (other instanceof TrainingRun) {
            TrainingRun otherTrainingRun = (TrainingRun) other;
            if (this.id == otherTrainingRun.id) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Returning the id keeps hashCode consistent with equals, which compares only the id.
     */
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

    /**
     * Only INVALID_ID fails here; an id of 0 passes, though isRunSynced rejects it.
     */
    public boolean hasValidId() {
        return id != INVALID_ID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPlan() {
        return plan;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public Date getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(Date timeStart) {
        this.timeStart = timeStart;
    }

    public Date getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd) {
        this.timeEnd = timeEnd;
    }

    public double getEffectiveDuration() {
        return effectiveDuration;
    }

    public void setEffectiveDuration(double effectiveDuration) {
        this.effectiveDuration = effectiveDuration;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public int getPositiveAltitude() {
        return positiveAltitude;
    }

    public void setPositiveAltitude(int positiveAltitude) {
        this.positiveAltitude = positiveAltitude;
    }

    public double getAvgPace() {
        return avgPace;
    }

    public void setAvgPace(double avgPace) {
        this.avgPace = avgPace;
    }

    public double getAvgVelocity() {
        return avgVelocity;
    }

    public void setAvgVelocity(double avgVelocity) {
        this.avgVelocity = avgVelocity;
    }

    public double getMaxVelocity() {
        return maxVelocity;
    }

    public void setMaxVelocity(double maxVelocity) {
        this.maxVelocity = maxVelocity;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public int getMaxHR() {
        return maxHR;
    }

    public void setMaxHR(int maxHR) {
        this.maxHR = maxHR;
    }

    public int getCaloriesBurned() {
        return caloriesBurned;
    }

    public void setCaloriesBurned(int caloriesBurned) {
        this.caloriesBurned = caloriesBurned;
    }

    public int getHrMonitorActive() {
        return hrMonitorActive;
    }

    public void setHrMonitorActive(int hrMonitorActive) {
        this.hrMonitorActive = hrMonitorActive;
    }

    public double getHrPerKm() {
        return hrPerKm;
    }

    public void setHrPerKm(double hrPerKm) {
        this.hrPerKm = hrPerKm;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public double getBestPace() {
        return bestPace;
    }

    public void setBestPace(double bestPace) {
        this.bestPace = bestPace;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public boolean isAreFilesSynced() {
        return areFilesSynced;
    }

    public void setAreFilesSynced(boolean areFilesSynced) {
        this.areFilesSynced = areFilesSynced;
    }

    public boolean isDeletedSynced() {
        return isDeletedSynced;
    }

    public void setDeletedSynced(boolean deletedSynced) {
        isDeletedSynced = deletedSynced;
    }

    /**
     * Both 0 and INVALID_ID mean the run has no stored id; for example id 0 gives false here while
     * hasValidId gives true.
     */
    public boolean isRunSynced() {
        return this.id != 0 && this.id != TrainingRun.INVALID_ID;
    }

    /**
     * All three must hold: with id 5 and files synced but deletion not yet synced, the result is
     * false.
     */
    public boolean isSynced() {
        return isRunSynced() && isAreFilesSynced() && isDeletedSynced();
    }
}
