/*
 * Aggregate figures for a group of workouts: count, duration, distance, energy, power, pace,
 * speed, heart rate and a fitness-level string. They are read from and written to JSON under
 * matching keys, with the count stored under "nWorkouts". empty() supplies the zeroed value that
 * StatsSummary.empty puts into each period.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutStats{
	private int workoutCount;
	private double duration;
	private double distance;
	private double caloriesBurned;
	private double avgExertedPower;
	private double avgPace;
	private double avgSpeed;
	private double avgHeartRate;
	private double heartbeatsPerKm;
	private String fitnessLevel;

	public WorkoutStats(){}
	/**
	 * Every key is required: getInt, getDouble and getString throw JSONException on a missing key
	 * or an unconvertible value, so a partial object fails as a whole.
	 */
	public WorkoutStats(JSONObject json) throws JSONException {
		this.workoutCount = json.getInt("nWorkouts");
		this.duration = json.getDouble("duration");
		this.distance = json.getDouble("distance");
		this.caloriesBurned = json.getDouble("caloriesBurned");
		this.avgExertedPower = json.getDouble("avgExertedPower");
		this.avgPace = json.getDouble("avgPace");
		this.avgSpeed = json.getDouble("avgSpeed");
		this.avgHeartRate = json.getDouble("avgHeartRate");
		this.heartbeatsPerKm = json.getDouble("heartbeatsPerKm");
		this.fitnessLevel = json.getString("fitnessLevel");
	}

	/**
	 * Duration relies on the field's default of 0.0, so the result is all zeros with an empty
	 * fitnessLevel; the no-argument constructor alone would leave fitnessLevel null.
	 */
	public static WorkoutStats empty(){
		final WorkoutStats summary = new WorkoutStats();
		summary.setWorkoutCount(0);
		summary.setDistance(0);
		summary.setCaloriesBurned(0);
		summary.setAvgExertedPower(0);
		summary.setAvgPace(0);
		summary.setAvgSpeed(0);
		summary.setAvgHeartRate(0);
		summary.setHeartbeatsPerKm(0);
		summary.setFitnessLevel("");
		return summary;
	}

	public double getAvgExertedPower() {
		return avgExertedPower;
	}

	public double getAvgHeartRate() {
		return avgHeartRate;
	}

	public double getAvgPace() {
		return avgPace;
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}

	public double getCaloriesBurned() {
		return caloriesBurned;
	}

	public double getDistance() {
		return distance;
	}

	public double getDuration() {
		return duration;
	}

	public double getHeartbeatsPerKm() {
		return heartbeatsPerKm;
	}

	/**
	 * Writes exactly the keys the JSON constructor reads, so the output of an instance with
	 * fitnessLevel set can be passed straight back into that constructor.
	 */
	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();

		json.put("nWorkouts", workoutCount);
		json.put("duration", duration);
		json.put("distance", distance);
		json.put("caloriesBurned", caloriesBurned);
		json.put("avgExertedPower", avgExertedPower);
		json.put("avgPace", avgPace);
		json.put("avgSpeed", avgSpeed);
		json.put("avgHeartRate", avgHeartRate);
		json.put("heartbeatsPerKm", heartbeatsPerKm);
		json.put("fitnessLevel", fitnessLevel);

		return json;
	}

	public int getWorkoutCount() {
		return workoutCount;
	}

	public void setAvgExertedPower(double avgExertedPower) {
		this.avgExertedPower = avgExertedPower;
	}

	public void setAvgHeartRate(double avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	public void setAvgPace(double avgPace) {
		this.avgPace = avgPace;
	}

	public void setAvgSpeed(double avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setCaloriesBurned(double caloriesBurned) {
		this.caloriesBurned = caloriesBurned;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setFitnessLevel(String fitnessLevel) {
		this.fitnessLevel = fitnessLevel;
	}

	public void setHeartbeatsPerKm(double heartbeatsPerKm) {
		this.heartbeatsPerKm = heartbeatsPerKm;
	}

	public void setWorkoutCount(int workoutCount) {
		this.workoutCount = workoutCount;
	}
}
