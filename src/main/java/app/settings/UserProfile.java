package app.settings;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

/**
 * Observable user profile. Setters only mark the object changed; observers hear of it only when a
 * caller invokes notifyObservers().
 */
public class UserProfile extends Observable{
	public static enum Gender{MALE, FEMALE};


	/**
	 * The shared guest profile has userId 0, so isGuest() is true. Because 0 > -1, isRegistered()
	 * is also true.
	 */
	public static final UserProfile GUEST = create(0);
	static{
		GUEST.email = "guest@guest.com";
		GUEST.firstName = "Guest";
		GUEST.lastName = "Guest";
		GUEST.active = false;
	}

	/**
	 * These lists are synchronized wrappers, and getters return them live. Iterating over one
	 * needs a synchronized block on the list, as getLastActivityDate does.
	 */
	private final List<TrainingRun> activities = Collections.synchronizedList(new LinkedList<TrainingRun>());
	private final List<TrainingPlan> goals = Collections.synchronizedList(new LinkedList<TrainingPlan>());
	private final List<ScheduledWorkout> scheduledWorkouts = Collections.synchronizedList(new LinkedList<ScheduledWorkout>());
	private final List<Object> tags = Collections.synchronizedList(new LinkedList<>());

	private int userId;
	private String username;
	private String email;
	private String firstName;
	private String lastName;
	private Gender gender;
	private Date birthDate;
	private String country;
	private String language;
	private int age;
	private int height;
	private float bodyFat;
	private float targetWeight;
	private float weight;
	private int sessionsPerWeek;
	private int sessionsPerMonth;
	private MediaInfo currentGoal;
	private MediaInfo previousGoal;
	private boolean active;
	private SettingsModel preferences;
	private StatsSummary stats;
	private Date lastSynced;

	/**
	 * Each scalar field change stamps lastSynced with the current time as well as marking the
	 * object changed.
	 */
	private void touch(){
		this.lastSynced = new Date();
		setChanged();
	}

	/**
	 * Unset numbers use -1, or NEGATIVE_INFINITY for the float fields. Unset dates use the epoch,
	 * so callers can tell missing values from real ones.
	 */
	public static UserProfile create(int userId){
		UserProfile profile = new UserProfile();

		profile.userId = userId;
		profile.username = "";
		profile.email = "";
		profile.firstName = "";
		profile.lastName = "";
		profile.gender = Gender.MALE;
		profile.birthDate = new Date(0);
		profile.country = "";
		profile.language = "";
		profile.age = -1;
		profile.height = -1;
		profile.bodyFat = Float.NEGATIVE_INFINITY;
		profile.targetWeight = Float.NEGATIVE_INFINITY;
		profile.weight = Float.NEGATIVE_INFINITY;
		profile.sessionsPerWeek = -1;
		profile.sessionsPerMonth = -1;
		profile.currentGoal = new MediaInfo();
		profile.previousGoal = new MediaInfo();
		profile.active = false;
		profile.preferences = SettingsModel.createDefault();
		profile.stats = StatsSummary.empty();
		profile.lastSynced = new Date(0);

		Date lastActivityDate = new Date(0);
		return profile;
	}
	public boolean isRegistered(){
		return this.userId > -1;
	}
	public boolean isGuest(){
		return this.userId == 0;
	}

	/**
	 * Because NaN != NaN, setting NaN always counts as a change and calls touch(), even when the
	 * value is already NaN.
	 */
	public void setWeight(float weight){
		boolean changed = this.weight != weight;
		this.weight = weight;
		if(changed) touch();
	}

	public void setHeight(int height){
		boolean changed = this.height != height;
		this.height = height;
		if(changed) touch();
	}

	public void setBirthDate(Date birthDate){
		boolean changed = !Objects.equals(this.birthDate, birthDate);
		this.birthDate = birthDate;
		if(changed) touch();
	}

	public void setEmail(String email){
		boolean changed = !Objects.equals(this.email, email);
		this. email = email;
		if(changed) touch();
	}

	public void setFirstName(String firstName){
		boolean changed = !Objects.equals(this.firstName, firstName);
		this.firstName = firstName;
		if(changed) touch();
	}

	public void setAge(int age){
		boolean changed = this.age != age;
		this.age = age;
		if(changed) touch();
	}

	public void setGender(Gender gender){
		boolean changed = !Objects.equals(this.gender, gender);
		this.gender = gender;
		if(changed) touch();
	}

	public void setActive(boolean active){
		boolean changed = this.active != active;
		this.active = active;
		if(changed) touch();
	}

	public void setTargetWeight(float targetWeight){
		boolean changed = this.targetWeight != targetWeight;
		this.targetWeight = targetWeight;
		if(changed) touch();
	}

	public void setCurrentGoal(MediaInfo goal){
		boolean changed = !Objects.equals(this.currentGoal, goal);
		this.currentGoal = goal;
		if(changed) touch();
	}

	/**
	 * Sets the stamp directly and does not mark the object changed.
	 */
	public void setLastSynced(Date lastSynced){
		this.lastSynced = lastSynced;
	}

	public void setLastName(String lastName){
		boolean changed = !Objects.equals(this.lastName, lastName);
		this.lastName = lastName;
		if(changed) touch();
	}

	public void clearBirthDate(Date birthDate){

	}

	public void setSessionsPerMonth(int sessionsPerMonth){
		boolean changed = this.sessionsPerMonth != sessionsPerMonth;
		this.sessionsPerMonth = sessionsPerMonth;
		if(changed) touch();
	}

	public void setSessionsPerWeek(int sessionsPerWeek){
		boolean changed = this.sessionsPerWeek != sessionsPerWeek;
		this.sessionsPerWeek = sessionsPerWeek;
		if(changed) touch();
	}

	public void setLanguage(String language){
		boolean changed = !Objects.equals(this.language, language);
		this.language = language;
		if(changed) touch();
	}

	public void setPreviousGoal(MediaInfo previousGoal){
		boolean changed = !Objects.equals(this.previousGoal, previousGoal);
		this.previousGoal = previousGoal;
		if(changed) touch();
	}

	public void setCountry(String country){
		boolean changed = !Objects.equals(this.country, country);
		this.country = country;
		if(changed) touch();
	}

	/**
	 * The comparison runs before clear(), against the old contents. List replacements call
	 * setChanged() but leave lastSynced as it is.
	 */
	public void setGoals(List<TrainingPlan> goals){
		boolean changed = !Objects.equals(this.goals, goals);
		List<TrainingPlan> copy = new LinkedList<>(goals);
		this.goals.clear();
		this.goals.addAll(copy);
		if(changed) setChanged();
	}

	public void setActivities(List<TrainingRun> newActivities){
		boolean changed = !Objects.equals(this.activities, newActivities);
		List<TrainingRun> copy = new LinkedList<>(newActivities);
		this.activities.clear();
		this.activities.addAll(copy);
		if(changed) setChanged();
	}
	public void setScheduledWorkouts(List<ScheduledWorkout> scheduledWorkouts){
		boolean changed = !Objects.equals(this.scheduledWorkouts, scheduledWorkouts);
		List<ScheduledWorkout> copy = new LinkedList<>(scheduledWorkouts);
		this.scheduledWorkouts.clear();
		this.scheduledWorkouts.addAll(copy);
		if(changed) setChanged();
	}
	public void setUserId(int userId){
		boolean changed = this.userId != userId;
		this.userId = userId;
		if(changed) touch();
	}

	public void setStats(StatsSummary stats){
		boolean changed = !Objects.equals(this.stats, stats);
		this.stats = stats;
		if(changed) setChanged();
	}

	public void setPreferences(SettingsModel preferences){
		boolean changed = !Objects.equals(this.preferences, preferences);
		this.preferences = preferences;
		if(changed) setChanged();
	}

	public float getWeight(){
		return weight;
	}

	public void setUsername(String username){
		boolean changed = !Objects.equals(this.username, username);
		this.username = username;
		if(changed) touch();
	}

	public int getHeight(){
		return height;
	}

	public void setBodyFat(float bodyFat){
		boolean changed = this.bodyFat != bodyFat;
		this.bodyFat = bodyFat;
		if(changed) touch();
	}

	public Date getBirthDate(){
		return birthDate;
	}

	public String getEmail(){
		return email;
	}

	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof UserProfile)) return false;
		final UserProfile other = (UserProfile) o;
		return this.getUserId() == other.getUserId();
	}

	public String getFirstName(){
		return firstName;
	}

	public int getAge(){
		return age;
	}

	public Gender getGender(){
		return gender;
	}

	public int hashCode() {
		return this.getUserId();
	}

	public float getTargetWeight(){
		return targetWeight;
	}

	public MediaInfo getCurrentGoal(){
		return currentGoal;
	}

	/**
	 * Returns the epoch when there are no activities. Every activity must have a non-null
	 * timeStart, or this throws NullPointerException.
	 */
	public Date getLastActivityDate(){
		Date lastActivityDate = new Date(0);
		synchronized(activities){
			for(TrainingRun activity : activities){
				if(activity.getTimeStart().after(lastActivityDate)) lastActivityDate = activity.getTimeStart();
			}
		}
		return lastActivityDate;
	}

	public Date getLastSynced(){
		return lastSynced;
	}

	public String getLastName(){
		return lastName;
	}

	public int getSessionsPerMonth(){
		return sessionsPerMonth;
	}

	public int getSessionsPerWeek(){
		return sessionsPerWeek;
	}

	public String getLanguage(){
		return language;
	}

	public MediaInfo getPreviousGoal(){
		return previousGoal;
	}

	public String getCountry(){
		return country;
	}

	public List<TrainingPlan> getGoals() {
		return goals;
	}

	public List<TrainingRun> getActivities() {
		return activities;
	}

	public List<ScheduledWorkout> getScheduledWorkouts() {
		return scheduledWorkouts;
	}

	public int getUserId() {
		return userId;
	}

	public StatsSummary getStats() {
		return stats;
	}

	public SettingsModel getPreferences() {
		return preferences;
	}

	public String getUsername() {
		return username;
	}

	public float getBodyFat(){
		return bodyFat;
	}
}
