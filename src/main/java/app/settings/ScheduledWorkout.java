/*
 * Holds one workout scheduled within a training plan and converts it to and from JSON under the
 * same key names. An instance built from JSON starts with no file, and toJson never writes the
 * file, so setFile is the only way one gets attached. Equality and hashing use userWorkoutId
 * alone, so two instances with the same id but different content are the same entry in sets and
 * maps.
 */
package app.settings;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledWorkout{
	private int userWorkoutId;
	private int trainingPlanId;
	private int sequentialNumber;
	private int revision;
	private String workoutName;
	private double duration;
	private double frequency;
	private String lastModifiedDate;
	private String executionDate;
	private int day;
	private int week;
	private File file;

	public ScheduledWorkout(){}

	/**
	 * All keys except "duration" and "revision" are required and throw JSONException if missing. The file is
	 * never taken from JSON; callers attach it later with setFile.
	 */
	public ScheduledWorkout(JSONObject json) throws JSONException {
		this.userWorkoutId = json.getInt("userWorkoutId");
		this.trainingPlanId = json.getInt("trainingPlanId");
		this.sequentialNumber = json.getInt("sequentialNumber");
		// A missing "revision" takes the sequential number, e.g. sequentialNumber 3 with no
		// revision key gives revision 3.
		this.revision = json.optInt("revision", this.sequentialNumber);
		this.workoutName = json.getString("workoutName");
		this.duration = json.optDouble("duration", 0.0);
		this.frequency = json.getDouble("frequency");
		this.lastModifiedDate = json.getString("lastModifiedDate");
		this.executionDate = json.getString("executionDate");
		this.day = json.getInt("day");
		this.week = json.getInt("week");
		this.file = null;
	}

	public int getUserWorkoutId() {
		return userWorkoutId;
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();

		json.put("userWorkoutId", userWorkoutId);
		json.put("trainingPlanId", trainingPlanId);
		json.put("sequentialNumber", sequentialNumber);
		json.put("revision", revision);
		json.put("workoutName", workoutName);
		json.put("duration", duration);
		json.put("frequency", frequency);
		json.put("lastModifiedDate", lastModifiedDate);
		json.put("executionDate", executionDate);
		json.put("day", day);
		json.put("week", week);

		return json;
	}


	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getWorkoutName() {
		return workoutName;
	}

	public int getTrainingPlanId() {
		return trainingPlanId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScheduledWorkout)) return false;
		ScheduledWorkout other = (ScheduledWorkout) o;

		return this.userWorkoutId == other.userWorkoutId;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Joins plan id, sequential number and workout name with dashes, e.g. plan 12, number 3, name
	 * "Intervals" gives "12-3-Intervals.rte". The workout name goes in unchanged, so whatever
	 * characters it holds end up in the file name.
	 */
	public String getFileName() {
		return trainingPlanId+"-"+sequentialNumber+"-"+workoutName+".rte";
	}

	public int getSequentialNumber() {
		return sequentialNumber;
	}

	@Override
	public int hashCode() {
		return userWorkoutId;
	}

	public int getDay() {
		return day;
	}

	public int getWeek() {
		return week;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
