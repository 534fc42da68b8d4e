/*
 * Observable user profile. Each scalar setter compares the old and new value and, only on a real
 * change, calls touch, which stamps lastModified and marks the object changed. The list, stats and
 * preferences setters mark the profile changed without a new timestamp. No method here calls
 * notifyObservers, so callers must call it themselves for observers to hear of changes. The
 * activity, goal, workout and tag lists are final synchronized wrappers that setters refill in
 * place. Identity is the user id alone.
 */
package app.settings;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

public class UserProfile extends Observable{
	public static enum Gender{MALE, FEMALE};


	/**
	 * GUEST is created with id 0, which isGuest checks. The static block then fills its fields
	 * directly rather than through the setters, so lastModified stays at the epoch and the object
	 * is not marked changed.
	 */
	public static final UserProfile GUEST = create(0);
	static{
		GUEST.email = "guest@guest.com";
		GUEST.firstName = "Guest";
		GUEST.lastName = "Guest";
		GUEST.trainingPlanSubscription = false;
	}

	/**
	 * Each list is wrapped by Collections.synchronizedList, so any caller iterating one must hold
	 * that list's lock, as getLastActivityDate does.
	 */
	private final List<TrainingRun> activities = Collections.synchronizedList(new LinkedList<TrainingRun>());
	private final List<TrainingPlan> goals = Collections.synchronizedList(new LinkedList<TrainingPlan>());
	private final List<ScheduledWorkout> scheduledWorkouts = Collections.synchronizedList(new LinkedList<ScheduledWorkout>());
	private final List<Object> tags = Collections.synchronizedList(new LinkedList<>());

	private int userId;
	private String userType;
	private String email;
	private String firstName;
	private String lastName;
	private Gender gender;
	private Date birthDate;
	private String skypeId;
	private String phoneNumber;
	private int fitnessLevel;
	private int bodyMassIndex;
	private float weight;
	private float height;
	private float avgCadence;
	private int restingHeartRate;
	private int maxHeartRate;
	private MediaInfo invoiceAddress;
	private MediaInfo shippingAddress;
	private boolean trainingPlanSubscription;
	private SettingsModel preferences;
	private StatsSummary stats;
	private Date lastModified;

	/**
	 * Each scalar field change stamps lastModified with the current time as well as marking the
	 * object changed.
	 */
	private void touch(){
		this.lastModified = new Date();
		setChanged();
	}

	/**
	 * Unset counts use -1, unset measurements use negative infinity and unset dates use the epoch,
	 * e.g. create(5) gives a non-guest profile with fitnessLevel -1 and weight -Infinity.
	 */
	public static UserProfile create(int userId){
		UserProfile profile = new UserProfile();

		profile.userId = userId;
		profile.userType = "";
		profile.email = "";
		profile.firstName = "";
		profile.lastName = "";
		profile.gender = Gender.MALE;
		profile.birthDate = new Date(0);
		profile.skypeId = "";
		profile.phoneNumber = "";
		profile.fitnessLevel = -1;
		profile.bodyMassIndex = -1;
		profile.weight = Float.NEGATIVE_INFINITY;
		profile.height = Float.NEGATIVE_INFINITY;
		profile.avgCadence = Float.NEGATIVE_INFINITY;
		profile.restingHeartRate = -1;
		profile.maxHeartRate = -1;
		profile.invoiceAddress = new MediaInfo();
		profile.shippingAddress = new MediaInfo();
		profile.trainingPlanSubscription = false;
		profile.preferences = SettingsModel.createDefault();
		profile.stats = StatsSummary.empty();
		profile.lastModified = new Date(0);

		Date lastActivityDate = new Date(0);
		return profile;
	}
	/**
	 * Any id from 0 upward counts as registered, so the guest (id 0) is both registered and a
	 * guest; only negative ids return false.
	 */
	public boolean isRegistered(){
		return this.userId > -1;
	}
	public boolean isGuest(){
		return this.userId == 0;
	}

	public void setAvgCadence(float avgCadence){
		// Floats are compared with !=. Setting negative infinity again counts as no change, but
		// NaN never equals itself, so setting NaN always touches.
		boolean changed = this.avgCadence != avgCadence;
		this.avgCadence = avgCadence;
		if(changed) touch();
	}

	public void setBodyMassIndex(int bodyMassIndex){
		boolean changed = this.bodyMassIndex != bodyMassIndex;
		this.bodyMassIndex = bodyMassIndex;
		if(changed) touch();
	}

	public void setBirthDate(Date birthDate){
		// Objects.equals allows null on either side: null over null is no change, and null over a
		// date is a change.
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

	public void setFitnessLevel(int fitnessLevel){
		boolean changed = this.fitnessLevel != fitnessLevel;
		this.fitnessLevel = fitnessLevel;
		if(changed) touch();
	}

	public void setGender(Gender gender){
		boolean changed = !Objects.equals(this.gender, gender);
		this.gender = gender;
		if(changed) touch();
	}

	public void setTrainingPlanSubscription(boolean trainingPlanSubscription){
		boolean changed = this.trainingPlanSubscription != trainingPlanSubscription;
		this.trainingPlanSubscription = trainingPlanSubscription;
		if(changed) touch();
	}

	public void setHeight(float height){
		boolean changed = this.height != height;
		this.height = height;
		if(changed) touch();
	}

	public void setInvoiceAddress(MediaInfo invoiceAddress){
		boolean changed = !Objects.equals(this.invoiceAddress, invoiceAddress);
		this.invoiceAddress = invoiceAddress;
		if(changed) touch();
	}

	/**
	 * Assigns the timestamp without touch, so restoring a saved time neither re-stamps it nor
	 * marks the profile changed.
	 */
	public void setLastModified(Date lastModified){
		this.lastModified = lastModified;
	}

	public void setLastName(String lastName){
		boolean changed = !Objects.equals(this.lastName, lastName);
		this.lastName = lastName;
		if(changed) touch();
	}

	public void setLastSaved(Date lastSaved){

	}

	public void setMaxHeartRate(int maxHeartRate){
		boolean changed = this.maxHeartRate != maxHeartRate;
		this.maxHeartRate = maxHeartRate;
		if(changed) touch();
	}

	public void setRestingHeartRate(int restingHeartRate){
		boolean changed = this.restingHeartRate != restingHeartRate;
		this.restingHeartRate = restingHeartRate;
		if(changed) touch();
	}

	public void setPhoneNumber(String phoneNumber){
		boolean changed = !Objects.equals(this.phoneNumber, phoneNumber);
		this.phoneNumber = phoneNumber;
		if(changed) touch();
	}

	public void setShippingAddress(MediaInfo shippingAddress){
		boolean changed = !Objects.equals(this.shippingAddress, shippingAddress);
		this.shippingAddress = shippingAddress;
		if(changed) touch();
	}

	public void setSkypeId(String skypeId){
		boolean changed = !Objects.equals(this.skypeId, skypeId);
		this.skypeId = skypeId;
		if(changed) touch();
	}

	/**
	 * The comparison runs before clear(), against the old contents. List replacements call
	 * setChanged() but leave lastModified as it is.
	 */
	public void setGoals(List<TrainingPlan> goals){
		boolean changed = !Objects.equals(this.goals, goals);
		// The copy is taken before clear so that passing this profile's own list, as returned by
		// getGoals, refills it instead of leaving it empty.
		List<TrainingPlan> copy = new LinkedList<>(goals);
		this.goals.clear();
		this.goals.addAll(copy);
		if(changed) setChanged();
	}

	public void setActivities(List<TrainingRun> newActivities){
		// List equality is element by element, and TrainingRun equality uses activityId, so the
		// same ids in the same order count as unchanged even when other run fields differ.
		boolean changed = !Objects.equals(this.activities, newActivities);
		List<TrainingRun> copy = new LinkedList<>(newActivities);
		this.activities.clear();
		this.activities.addAll(copy);
		if(changed) setChanged();
	}
	public void setScheduledWorkouts(List<ScheduledWorkout> scheduledWorkouts){
		// ScheduledWorkout equality uses userWorkoutId, so only a change in ids or in their order
		// marks the profile changed.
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
		// StatsSummary does not override equals, so any different instance counts as a change and
		// the same instance never does.
		boolean changed = !Objects.equals(this.stats, stats);
		this.stats = stats;
		if(changed) setChanged();
	}

	public void setPreferences(SettingsModel preferences){
		boolean changed = !Objects.equals(this.preferences, preferences);
		this.preferences = preferences;
		if(changed) setChanged();
	}

	public float getAvgCadence(){
		return avgCadence;
	}

	public void setUserType(String userType){
		boolean changed = !Objects.equals(this.userType, userType);
		this.userType = userType;
		if(changed) touch();
	}

	public int getBodyMassIndex(){
		return bodyMassIndex;
	}

	public void setWeight(float weight){
		boolean changed = this.weight != weight;
		this.weight = weight;
		if(changed) touch();
	}

	public Date getBirthDate(){
		return birthDate;
	}

	public String getEmail(){
		return email;
	}

	/**
	 * Because equality and hash depend on userId, which setUserId can change, the id must not
	 * change while the profile sits in a hash-based collection.
	 */
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof UserProfile)) return false;
		final UserProfile other = (UserProfile) o;
		return this.getUserId() == other.getUserId();
	}

	public String getFirstName(){
		return firstName;
	}

	public int getFitnessLevel(){
		return fitnessLevel;
	}

	public Gender getGender(){
		return gender;
	}

	public int hashCode() {
		return this.getUserId();
	}

	public float getHeight(){
		return height;
	}

	public MediaInfo getInvoiceAddress(){
		return invoiceAddress;
	}

	public Date getLastActivityDate(){
		// Starts at the epoch and keeps the latest timeStart it finds, so an empty list returns
		// the epoch. Every activity must have a timeStart, and the lock stops other threads from
		// changing the list mid-loop.
		Date lastActivityDate = new Date(0);
		synchronized(activities){
			for(TrainingRun activity : activities){
				if(activity.getTimeStart().after(lastActivityDate)) lastActivityDate = activity.getTimeStart();
			}
		}
		return lastActivityDate;
	}

	public Date getLastModified(){
		return lastModified;
	}

	public String getLastName(){
		return lastName;
	}

	public int getMaxHeartRate(){
		return maxHeartRate;
	}

	public int getRestingHeartRate(){
		return restingHeartRate;
	}

	public String getPhoneNumber(){
		return phoneNumber;
	}

	public MediaInfo getShippingAddress(){
		return shippingAddress;
	}

	public String getSkypeId(){
		return skypeId;
	}

	/**
	 * Returns the live synchronized list rather than a copy; edits made through it do not call
	 * setChanged.
	 */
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

	public String getUserType() {
		return userType;
	}

	public float getWeight(){
		return weight;
	}
}
