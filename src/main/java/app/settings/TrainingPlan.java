/*
 * Holds training plan metadata exchanged as JSON. One constructor reads every key from a
 * JSONObject, and toJson writes the same keys back. Identity for equals and hashCode is the plan
 * id alone.
 */
package app.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlan
{
    private int trainingPlanId;
    private int userId;
    private String name;
    private int numberOfWorkouts;
    private int status;
    private String lastModifiedDate;
    private String primaryGoal;
    private String secondaryGoal;
    private int duration;
    private int frequency;
    private boolean subscriptionPlan;

    /**
     * Leaves the ints at 0, the strings null and the subscription flag false.
     */
    public TrainingPlan()
    {
    }

    /**
     * Every key is required. getInt and getString throw JSONException when a key is missing or has
     * an unusable type, so no plan is built from partial data.
     */
    public TrainingPlan(JSONObject json) throws JSONException
    {
        trainingPlanId      = json.getInt("trainingPlanId");
        userId              = json.getInt("userId");
        name                = json.getString("name");
        numberOfWorkouts    = json.getInt("numberOfWorkouts");
        status              = json.getInt("status");
        lastModifiedDate    = json.getString("lastModifiedDate");
        primaryGoal         = json.getString("primaryGoal");
        secondaryGoal       = json.getString("secondaryGoal");
        duration            = json.getInt("duration");
        frequency           = json.getInt("frequency");
        // Only the value 1 means true. A value of 0, 2 or any other number gives false.
        subscriptionPlan    = 1 == json.getInt("isSubscriptionPlan");
    }

    public int getDuration()
    {
        return duration;
    }

    public int getTrainingPlanId()
    {
        return trainingPlanId;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("trainingPlanId", trainingPlanId);
        json.put("userId", userId);
        json.put("name", name);
        json.put("numberOfWorkouts", numberOfWorkouts);
        json.put("status", status);
        json.put("lastModifiedDate", lastModifiedDate);
        json.put("primaryGoal", primaryGoal);
        json.put("secondaryGoal", secondaryGoal);
        json.put("duration", duration);
        json.put("frequency", frequency);
        // The flag is written back as 1 or 0, so a plan read with isSubscriptionPlan 2 is written
        // with 0.
        json.put("isSubscriptionPlan", subscriptionPlan ? 1 : 0);
        return json;
    }

    public String getName()
    {
        return name;
    }

    public String getPrimaryGoal()
    {
        return primaryGoal;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof rejects null. Two plans with the same id but different names or goals are
        // equal.
        if (!(obj instanceof TrainingPlan)) return false;
        TrainingPlan plan = (TrainingPlan) obj;
        return this.trainingPlanId == plan.trainingPlanId;
    }

    @Override
    public int hashCode()
    {
        // The id itself is the hash, which is consistent with equals comparing only the id.
        return this.trainingPlanId;
    }
}
