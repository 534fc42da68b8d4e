/*
 * Represents one recorded training activity with its times, distance, pace, speed, heart rate and
 * energy figures, converted to and from JSON with one shared date pattern. The JSON constructor
 * requires most keys and marks the run enabled. The no-argument constructor leaves activityId at
 * -1 and every flag false, so isValid and isReady report false until setters fill the run in.
 * toJson also writes "plan" and "unit", which the JSON constructor does not read back. equals and
 * hashCode rest on activityId only.
 */
package app.settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingRun{
	private int userId;
	private int activityId;
	private int plan;
	private int unit;
	private boolean selected;
	private boolean complete;
	private boolean deleted;
	private boolean enabled;

	private Date timeStart;
	private Date timeEnd;
	private double duration;
	private double distance;
	private String folder;
	private String fileName;
	private int numberOfFiles;
	private boolean finished;

	private int elevationGain = 0;
	private double avgPace = 0;
	private double avgSpeed = 0;
	private double maxSpeed = 0;
	private int avgHeartRate = 0;
	private int maxHeartRate = 0;
	private int caloriesBurned = 0;
	private int hrMonitorActive = 0;
	private double heartbeatsPerKm = 0;

	private String controlMode = "";
	private double bestPace = 0;
	private String serialNumber = "undefined";

	/**
	 * One pattern both parses timeStart and timeEnd and formats them back, so times that make the
	 * round trip keep whole seconds and lose milliseconds.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The activityId of -1 marks the run as not yet assigned, which both hasActivityId and isValid
	 * check; timeStart and timeEnd stay null here.
	 */
	public TrainingRun(){
		this.activityId = -1;
		this.selected = false;
		this.complete = false;
		this.deleted = false;
		this.enabled = false;
		this.finished = false;
	}
	public TrainingRun(JSONObject json) throws ParseException, JSONException{
		this.activityId = json.getInt("activityId");
		this.userId = json.getInt("userId");
		// A timestamp that does not match the pattern throws ParseException, and the whole
		// construction fails.
		this.timeStart = DATE_FORMAT.parse(json.getString("timeStart"));
		this.timeEnd = DATE_FORMAT.parse(json.getString("timeEnd"));
		this.duration = json.getDouble("duration");
		this.distance = json.getDouble("distance");
		this.folder = json.getString("folder");
		// fileName and serialNumber are optional keys. optString replaces the field defaults even
		// when the key is missing, so serialNumber does not keep "undefined".
		this.fileName = json.optString("fileName");
		this.numberOfFiles = json.getInt("numberOfFiles");
		this.selected = false;
		// "isComplete" feeds finished and defaults to true when absent. It is separate from the
		// integer "complete" read next, which is true only for the value 1; any other number gives
		// false.
		this.finished = json.optBoolean("isComplete", true);
		this.complete = json.getInt("complete") == 1;
		this.deleted = json.getInt("deleted") == 1;
		// Runs loaded from JSON start enabled, while a run from the no-argument constructor stays
		// disabled until setEnabled(true).
		this.enabled = true;
		this.elevationGain = json.getInt("elevationGain");
		this.avgPace = json.getDouble("avgPace");
		this.avgSpeed = json.getDouble("avgSpeed");
		this.maxSpeed = json.getDouble("maxSpeed");
		this.avgHeartRate = json.getInt("avgHeartRate");
		this.maxHeartRate = json.getInt("maxHeartRate");
		// The key "consummedEnergy" fills caloriesBurned, and toJson writes it back under the same
		// spelling, so both sides must change together.
		this.caloriesBurned = json.getInt("consummedEnergy");
		this.hrMonitorActive = json.getInt("hrMonitorActive");
		this.heartbeatsPerKm = json.getDouble("heartbeatsPerKm");
		this.bestPace = json.getDouble("bestPace");
		this.controlMode = json.getString("controlMode");
		this.serialNumber = json.optString("serialNumber");
	}
	public boolean isEnabled(){
		return enabled;
	}
	/**
	 * Both 0 and -1 count as no id, e.g. activityId 0 gives false and 57 gives true. hasActivityId
	 * rejects only -1, so an id of 0 passes that check but fails this one.
	 */
	public boolean isValid(){
		return activityId != 0 && activityId != -1;
	}
	/**
	 * Requires a real id, the complete flag (not finished) and enabled together; a run from the
	 * no-argument constructor fails all three.
	 */
	public boolean isReady() {
		return isValid() && isComplete() && isEnabled();
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setAvgPace(double avgPace) {
		this.avgPace = avgPace;
	}

	public void setAvgSpeed(double avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setBestPace(double bestPace) {
		this.bestPace = bestPace;
	}

	public void setCaloriesBurned(int caloriesBurned) {
		this.caloriesBurned = caloriesBurned;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setControlMode(String controlMode) {
		this.controlMode = controlMode;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	public void setHrMonitorActive(int hrMonitorActive) {
		this.hrMonitorActive = hrMonitorActive;
	}

	public void setHeartbeatsPerKm(double heartbeatsPerKm) {
		this.heartbeatsPerKm = heartbeatsPerKm;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setNumberOfFiles(int numberOfFiles) {
		this.numberOfFiles = numberOfFiles;
	}

	public void setPlan(int plan) {
		this.plan = plan;
	}

	public void setElevationGain(int elevationGain) {
		this.elevationGain = elevationGain;
	}

	public double getAvgPace() {
		return avgPace;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}

	public void setTimeEnd(Date timeEnd) {
		this.timeEnd = timeEnd;
	}

	public double getBestPace() {
		return bestPace;
	}

	public void setTimeStart(Date timeStart) {
		this.timeStart = timeStart;
	}

	public int getCaloriesBurned() {
		return caloriesBurned;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public String getControlMode() {
		return controlMode;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Only activityId is compared, e.g. two runs that were never assigned an id both hold -1 and
	 * count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TrainingRun)) return false;
		TrainingRun other = (TrainingRun) o;
		return this.activityId == other.activityId;
	}

	public double getDistance() {
		return distance;
	}

	public double getDuration() {
		return duration;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public int hashCode() {
		return activityId;
	}

	public String getFolder() {
		return folder;
	}

	public int getAvgHeartRate() {
		return avgHeartRate;
	}

	public int getHrMonitorActive() {
		return hrMonitorActive;
	}

	public double getHeartbeatsPerKm() {
		return heartbeatsPerKm;
	}

	public int getActivityId() {
		return activityId;
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();

		json.put("activityId", activityId);
		json.put("userId", userId);
		json.put("plan", plan);
		json.put("unit", unit);
		// timeStart and timeEnd must both be set before calling, because each one is passed
		// straight to the formatter.
		json.put("timeStart", DATE_FORMAT.format(timeStart));
		json.put("timeEnd", DATE_FORMAT.format(timeEnd));
		json.put("duration", duration);
		json.put("distance", distance);
		json.put("folder", folder);
		json.put("fileName", fileName);
		json.put("numberOfFiles", numberOfFiles);
		// Booleans go out in two forms: finished as a JSON boolean under "isComplete", and
		// complete and deleted as 1 or 0, matching what the JSON constructor reads back.
		json.put("isComplete", finished);
		json.put("complete", complete ? 1 : 0);
		json.put("deleted", deleted ? 1 : 0);
		json.put("elevationGain", elevationGain);
		json.put("avgPace", avgPace);
		json.put("avgSpeed", avgSpeed);
		json.put("maxSpeed", maxSpeed);
		json.put("avgHeartRate", avgHeartRate);
		json.put("maxHeartRate", maxHeartRate);
		json.put("consummedEnergy", caloriesBurned);
		json.put("hrMonitorActive", hrMonitorActive);
		json.put("heartbeatsPerKm", heartbeatsPerKm);
		json.put("controlMode", controlMode);
		json.put("bestPace", bestPace);
		json.put("serialNumber", serialNumber);

		return json;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public int getNumberOfFiles() {
		return numberOfFiles;
	}

	public int getElevationGain() {
		return elevationGain;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Date getTimeEnd() {
		return timeEnd;
	}

	public Date getTimeStart() {
		return timeStart;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Only -1 counts as missing here, unlike isValid, which also rejects 0.
	 */
	public boolean hasActivityId() {
		return this.activityId != -1;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
