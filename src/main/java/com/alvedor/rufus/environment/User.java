/*
 * Holds one user's account, personal, training and server-session data as an Observable model.
 * Each field setter compares the new value with the old one and acts only on a real difference.
 * Most scalar setters then stamp lastModified through memberChanged; the preferences,
 * performance-history and list setters call setChanged only. No method here calls notifyObservers,
 * so observers hear of a marked change only when that is called on the user. The four training
 * lists are final synchronized lists whose setters replace contents in place, so list references
 * handed out by the getters see later updates.
 */
package com.alvedor.rufus.environment;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

public class User extends Observable {

    public enum Gender {
        MALE,
        FEMALE
    }

    public static final String TAG = User.class.getSimpleName();
    /**
     * A bare new User() has userId 0 and so counts as a guest; hasValidUserId accepts any id above
     * -1, which includes the guest id 0 and excludes every negative id.
     */
    public static final int GUEST_USER_ID = 0;
    public static final int BAD_USER_ID = -1;

    // AUTHENTICATION
    private int userId;
    private String userType;
    private String password;

    // PERSONAL DATA
    private String email;
    private String firstName;
    private String lastName;
    private Gender gender;
    private Date dateOfBirth;
    private String skypeId;
    private String phoneNum;
    private Address invoiceAddress;
    private Address shippingAddress;

    // PERSONAL TRAINING DATA
    private int fitnessLevel;
    private int bodyMassIndex;
    private float weightInKg;
    private float heightInCm;
    private float avgCadence;
    private int minHRInBpm;
    private int maxHRInBpm;

    // USER PREFERENCES
    private UserPreferences userPreferences;

    // TRAINING RUNS
    private final List<TrainingRun> trainingRuns;

    // TRAINING PLAN DATA
    private boolean hasTrainingPlanSubscription;
    private final List<TrainingPlan> trainingPlans;
    private final List<TrainingUnit> trainingUnits;
    private final List<TrainingRoute> trainingRoutes;

    private Date lastModified;
    private Date lastSaved;

    // PERFORMANCE DATA
    private UserPerformanceHistory userPerformanceHistory;

    // SERVER DATA
    private String previousServerSession;
    private String previousServerURL;

    /**
     * Only the four lists are created here; every other field keeps its Java default (null, 0,
     * false) until createWithDefaults or the setters fill it.
     */
    public User() {
        this.trainingRuns = Collections.synchronizedList(new LinkedList<TrainingRun>());
        this.trainingPlans = Collections.synchronizedList(new LinkedList<TrainingPlan>());
        this.trainingUnits = Collections.synchronizedList(new LinkedList<TrainingUnit>());
        this.trainingRoutes = Collections.synchronizedList(new LinkedList<TrainingRoute>());
    }

    /**
     * Starts from the full defaults with id 0, then overwrites only the email and names; the
     * subscription flag is already false from createWithDefaults, so its assignment here restates
     * that value.
     */
    public static User createGuest() {
        User user = createWithDefaults(GUEST_USER_ID);
        user.email = "guest@guest.com";
        user.firstName = "Guest";
        user.lastName = "Guest";
        user.hasTrainingPlanSubscription = false;
        return user;
    }

    /**
     * Gives most fields a non-null value: empty strings, MALE, the epoch for dates, fresh Address,
     * preferences and performance-history objects, and -1 or negative infinity for the numeric
     * training data; the two server fields stay null. Fields are written directly rather than
     * through the setters, so lastModified ends at the epoch and the object is not marked changed.
     */
    public static User createWithDefaults(int userId) {
        User user = new User();
        // AUTHENTICATION
        user.userId = userId;
        user.userType = "";
        user.password = "";
        // PERSONAL DATA
        user.email = "";
        user.firstName = "";
        user.lastName = "";
        user.gender = Gender.MALE;
        user.dateOfBirth = new Date(0);
        user.skypeId = "";
        user.phoneNum = "";
        // PERSONAL TRAINING DATA
        user.fitnessLevel = -1;
        user.bodyMassIndex = -1;
        user.weightInKg = Float.NEGATIVE_INFINITY;
        user.heightInCm = Float.NEGATIVE_INFINITY;
        user.avgCadence = Float.NEGATIVE_INFINITY;
        user.minHRInBpm = -1;
        user.maxHRInBpm = -1;
        // OTHER ADDRESSES
        user.invoiceAddress = new Address();
        user.shippingAddress = new Address();
        // TRAINING PLAN SUBSCRIPTION
        user.hasTrainingPlanSubscription = false;
        // USER PREFERENCES
        user.userPreferences = UserPreferences.createWithDefaults();
        // PERFORMANCE HISTORY
        user.userPerformanceHistory = UserPerformanceHistory.createWithDefaults();
        // STATE
        user.lastModified = new Date(0);
        user.lastSaved = new Date(0);
        return user;
    }

    // Users are considered equal when their user ids match.
    @Override
    public boolean equals(Object obj) {

        if (obj == this)
            return true;

        if (!(obj instanceof User))
            return false;

        User u = (User) obj;

         return this.getUserId() == u.getUserId();
    }

    /**
     * Returns the id itself, so users that are equal under equals always share a hash; two
     * profiles with the same id collapse into one entry in a HashSet or HashMap key.
     */
    @Override
    public int hashCode() {
        return getUserId();
    }

    /**
     * Stamps lastModified with the current time and sets Observable's changed flag; it does not
     * notify observers.
     */
    private void memberChanged() {
        this.lastModified = new Date();
        this.setChanged();
    }

    public boolean isGuestUser() {
        return (userId == GUEST_USER_ID);
    }

    public boolean hasValidUserId() {
        return (userId > BAD_USER_ID);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        // Every setter computes the difference before assigning, because afterwards old and new
        // would match and no change would ever be recorded.
        boolean changed = (this.userId != userId);
        this.userId = userId;
        if(changed) memberChanged();
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        // Objects.equals treats two nulls as equal and null against a value as a difference, so
        // setting a field to null from a value is recorded as a change.
        boolean changed = (!Objects.equals(this.userType, userType));
        this.userType = userType;
        if(changed) memberChanged();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        boolean changed = (!Objects.equals(this.password, password));
        this.password = password;
        if(changed) memberChanged();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        boolean changed = (!Objects.equals(this.email, email));
        this.email = email;
        if(changed) memberChanged();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        boolean changed = (!Objects.equals(this.firstName, firstName));
        this.firstName = firstName;
        if(changed) memberChanged();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        boolean changed = (!Objects.equals(this.lastName, lastName));
        this.lastName = lastName;
        if(changed) memberChanged();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        boolean changed = (!Objects.equals(this.gender, gender));
        this.gender = gender;
        if(changed) memberChanged();
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        boolean changed = (!Objects.equals(this.dateOfBirth, dateOfBirth));
        this.dateOfBirth = dateOfBirth;
        if(changed) memberChanged();
    }

    /**
     * Counts whole elapsed days and divides by 365, ignoring leap days: 10,000 days since birth
     * gives 10000 / 365 = 27. A null or future birth date returns -1; with the default epoch birth
     * date the result is the years elapsed since 1970.
     */
    public int getUserAge() {

        int age = -1;
        if (dateOfBirth == null)
            return age;

        Date now = new Date();
        long diffInMs = now.getTime() - dateOfBirth.getTime();
        if (diffInMs >= 0) {
            // convert truncates, so 36 hours counts as one day before the integer division by 365.
            age = (int) (TimeUnit.DAYS.convert(diffInMs, TimeUnit.MILLISECONDS) / 365);
        }

        return age;
    }

    public String getSkypeId() {
        return skypeId;
    }

    public void setSkypeId(String skypeId) {
        boolean changed = (!Objects.equals(this.skypeId, skypeId));
        this.skypeId = skypeId;
        if(changed) memberChanged();
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        boolean changed = (!Objects.equals(this.phoneNum, phoneNum));
        this.phoneNum = phoneNum;
        if(changed) memberChanged();
    }

    public int getFitnessLevel() {
        return fitnessLevel;
    }

    public void setFitnessLevel(int fitnessLevel) {
        boolean changed = (this.fitnessLevel != fitnessLevel);
        this.fitnessLevel = fitnessLevel;
        if(changed) memberChanged();
    }

    public int getBodyMassIndex() {
        return bodyMassIndex;
    }

    public void setBodyMassIndex(int bodyMassIndex) {
        boolean changed = (this.bodyMassIndex != bodyMassIndex);
        this.bodyMassIndex = bodyMassIndex;
        if(changed) memberChanged();
    }

    public float getWeightInKg() {
        return weightInKg;
    }

    public void setWeightInKg(float weightInKg) {
        // The float setters compare with !=, so storing NaN always counts as a change, because NaN
        // never equals itself.
        boolean changed = (this.weightInKg != weightInKg);
        this.weightInKg = weightInKg;
        if(changed) memberChanged();
    }

    public float getHeightInCm() {
        return heightInCm;
    }

    public void setHeightInCm(float heightInCm) {
        boolean changed = (this.heightInCm != heightInCm);
        this.heightInCm = heightInCm;
        if(changed) memberChanged();
    }

    public float getAvgCadence() {
        return avgCadence;
    }

    public void setAvgCadence(float avgCadence) {
        boolean changed = (this.avgCadence != avgCadence);
        this.avgCadence = avgCadence;
        if(changed) memberChanged();
    }

    public int getMinHRInBpm() {
        return minHRInBpm;
    }

    public void setMinHRInBpm(int minHRInBpm) {
        boolean changed = (this.minHRInBpm != minHRInBpm);
        this.minHRInBpm = minHRInBpm;
        if(changed) memberChanged();
    }

    public int getMaxHRInBpm() {
        return maxHRInBpm;
    }

    public void setMaxHRInBpm(int maxHRInBpm) {
        boolean changed = (this.maxHRInBpm != maxHRInBpm);
        this.maxHRInBpm = maxHRInBpm;
        if(changed) memberChanged();
    }

    public Address getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress(Address invoiceAddress) {
        boolean changed = (!Objects.equals(this.invoiceAddress, invoiceAddress));
        this.invoiceAddress = invoiceAddress;
        if(changed) memberChanged();
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        boolean changed = (!Objects.equals(this.shippingAddress, shippingAddress));
        this.shippingAddress = shippingAddress;
        if(changed) memberChanged();
    }

    public String getPreviousServerSession() {
        return previousServerSession;
    }

    public void setPreviousServerSession(String previousServerSession) {
        boolean changed = (!Objects.equals(this.previousServerSession, previousServerSession));
        this.previousServerSession = previousServerSession;
        if(changed) memberChanged();
    }

    public String getPreviousServerURL() {
        return previousServerURL;
    }

    public void setPreviousServerURL(String previousServerURL) {
        boolean changed = (!Objects.equals(this.previousServerURL, previousServerURL));
        this.previousServerURL = previousServerURL;
        if(changed) memberChanged();
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    /**
     * Marks the object changed without going through memberChanged, so lastModified keeps its old
     * value; the list and performance-history setters behave the same way.
     */
    public void setUserPreferences(UserPreferences userPreferences) {
        boolean changed = (!Objects.equals(this.userPreferences, userPreferences));
        this.userPreferences = userPreferences;
        if (changed) setChanged();
    }

    public List<TrainingRun> getTrainingRuns() {
        return this.trainingRuns;
    }

    public void setTrainingRuns(List<TrainingRun> trainingRuns) {
        // The comparison is element by element, so passing a list with the same items in the same
        // order records no change.
        boolean changed = (!Objects.equals(this.trainingRuns, trainingRuns));
        // Copying before clear keeps this correct when the caller passes this very list, as
        // returned by getTrainingRuns: clearing first would empty the source and leave nothing to
        // add. A null argument throws NullPointerException here, before anything is cleared.
        List<TrainingRun> newRuns = new LinkedList<TrainingRun>(trainingRuns);
        this.trainingRuns.clear();
        this.trainingRuns.addAll(newRuns);
        if (changed) setChanged();
    }

    /**
     * Returns the latest start time among the runs, or the epoch when there are none; because
     * after is strict, a run starting at or before the epoch never replaces it.
     */
    public Date getLastActivity() {
        Date last = new Date(0);
        // Iterating a synchronized list needs an explicit lock on the list itself; without it a
        // concurrent add could throw ConcurrentModificationException mid-loop.
        synchronized(this.trainingRuns) {
            for (TrainingRun r : this.trainingRuns) {
                if (r.getTimeStart().after(last)) {
                    last = r.getTimeStart();
                }
            }
        }
        return last;
    }

    public boolean isHasTrainingPlanSubscription() {
        return hasTrainingPlanSubscription;
    }

    public void setHasTrainingPlanSubscription(boolean hasTrainingPlanSubscription) {
        boolean changed = (this.hasTrainingPlanSubscription != hasTrainingPlanSubscription);
        this.hasTrainingPlanSubscription = hasTrainingPlanSubscription;
        if (changed) memberChanged();
    }

    public List<TrainingPlan> getTrainingPlans() {
        return this.trainingPlans;
    }

    public void setTrainingPlans(List<TrainingPlan> trainingPlans) {
        boolean changed = (!Objects.equals(this.trainingPlans, trainingPlans));
        // Same copy, clear and addAll order as setTrainingRuns, for the same reason: the argument
        // may be this list itself.
        List<TrainingPlan> newPlans = new LinkedList<TrainingPlan>(trainingPlans);
        this.trainingPlans.clear();
        this.trainingPlans.addAll(newPlans);
        if (changed) setChanged();
    }

    public List<TrainingUnit> getTrainingUnits() {
        return this.trainingUnits;
    }

    public void setTrainingUnits(List<TrainingUnit> trainingUnits) {
        boolean changed = (!Objects.equals(this.trainingUnits, trainingUnits));
        List<TrainingUnit> newUnits = new LinkedList<TrainingUnit>(trainingUnits);
        this.trainingUnits.clear();
        this.trainingUnits.addAll(newUnits);
        if (changed) setChanged();
    }

    public List<TrainingRoute> getTrainingRoutes() {
        return this.trainingRoutes;
    }

    public void setTrainingRoutes(List<TrainingRoute> trainingRoutes) {
        boolean changed = (!Objects.equals(this.trainingRoutes, trainingRoutes));
        List<TrainingRoute> newRoutes = new LinkedList<TrainingRoute>(trainingRoutes);
        this.trainingRoutes.clear();
        this.trainingRoutes.addAll(newRoutes);
        if (changed) setChanged();
    }

    public UserPerformanceHistory getUserPerformanceHistory() {
        return userPerformanceHistory;
    }

    public void setUserPerformanceHistory(UserPerformanceHistory userPerformanceHistory) {
        boolean changed = (!Objects.equals(this.userPerformanceHistory, userPerformanceHistory));
        this.userPerformanceHistory = userPerformanceHistory;
        if (changed) setChanged();
    }

    public Date getLastModified() {
        return lastModified;
    }

    /**
     * Assigns directly without marking the object changed; a later effective setter call that goes
     * through memberChanged replaces this value with the current time.
     */
    public void setLastModified(Date profileLastModifiedDate) {
        lastModified = profileLastModifiedDate;
    }

    public Date getLastSaved() {
        return lastSaved;
    }

    /**
     * Plain assignment with no change flag; nothing in this class compares lastSaved with
     * lastModified.
     */
    public void setLastSaved(Date lastSaved) {
        this.lastSaved = lastSaved;
    }
}
