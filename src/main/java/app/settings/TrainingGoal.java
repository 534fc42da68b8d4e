/*
 * Holds the settings for a training target: goal type (time or distance), heart-rate and speed
 * bands, a time range, a distance and a speed smoothing factor. Helper methods turn these values
 * into split distances, caps, intervals, step sizes and factors. Setters store values without
 * checks, and the helpers read the fields at call time, so their results follow the latest setter
 * calls.
 */
package app.settings;

import java.util.Objects;

public class TrainingGoal
{
    public enum GoalType
    {
        TIME, DISTANCE
    }

    /**
     * One shared instance whose setters are public. createDefault() returns a fresh, separate copy
     * on each call.
     */
    public static final TrainingGoal DEFAULT = createDefault();

    /**
     * Defaults are a time goal of 60, heart rate 110 to 180, speed 6.0 to 12.0, distance 1000 and
     * smoothing factor 10.
     */
    public static TrainingGoal createDefault()
    {
        TrainingGoal result = new TrainingGoal();
        result.setType(GoalType.TIME);
        result.setSpeedSmoothingFactor(10);
        result.setMinHeartRate(110);
        result.setMaxHeartRate(180);
        result.setTimeRange(60.0);
        result.setDistance(1000);
        result.setMinSpeed(6.0);
        result.setMaxSpeed(12.0);
        return result;
    }

    private GoalType type;
    private int speedSmoothingFactor;
    private double minHeartRate;
    private double maxHeartRate;
    private double timeRange;
    private double distance;
    private double minSpeed;
    private double maxSpeed;

    /**
     * A fifth of the distance. The default 1000 gives 200.0.
     */
    public double splitDistance()
    {
        return this.distance / 5.0;
    }

    /**
     * A quarter of the distance, truncated to an int and capped at 1000. The default 1000 gives
     * 250, and 5000 gives 1000 rather than 1250.
     */
    public int cappedDistance()
    {
        return Math.min((int)(0.25 * this.distance), 1000);
    }

    /**
     * 15 per unit of timeRange, capped at 60. A timeRange of 2 gives 30; any of 4 or more,
     * including the default 60, gives 60.
     */
    public int cappedDuration()
    {
        return Math.min((int)(60.0 * 0.25 * this.timeRange), (int)60.0);
    }

    public double getMaxHeartRate()
    {
        return maxHeartRate;
    }

    public double getMinHeartRate()
    {
        return minHeartRate;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The class must match exactly, so a subclass instance is never equal to a TrainingGoal.
        if (o == null || TrainingGoal.class != o.getClass()) return false;

        TrainingGoal goal = (TrainingGoal) o;
        // Double.compare counts two NaN values as equal and 0.0 and -0.0 as different, which
        // matches how the boxed doubles hash in hashCode.
        return !(getType() != goal.getType() || getSpeedSmoothingFactor() != goal.getSpeedSmoothingFactor() ||
                Double.compare(goal.getMinHeartRate(), getMinHeartRate()) != 0 ||
                Double.compare(goal.getMaxHeartRate(), getMaxHeartRate()) != 0 ||
                Double.compare(goal.getTimeRange(), getTimeRange()) != 0 ||
                Double.compare(goal.getDistance(), getDistance()) != 0 ||
                Double.compare(goal.getMinSpeed(), getMinSpeed()) != 0 ||
                Double.compare(goal.getMaxSpeed(), getMaxSpeed()) != 0);
    }

    /**
     * Looks only at the heart-rate span. The default 180 - 110 = 70 is below 100, giving 10.0; a
     * band of 60 to 180 (span 120) gives 20.0.
     */
    public double defaultInterval()
    {
        if (this.maxHeartRate - this.minHeartRate < 100.0)
            return 10.0;
        else
            return 20.0;
    }

    /**
     * The tests run in order. Up to 10 gives 1.0; above 180 gives 0.2; above 60 up to 180 gives
     * 0.5; the rest, from above 10 up to 60, gives 1.0. The default 60 gives 1.0, and 90 gives
     * 0.5.
     */
    public float speedFactor()
    {
        if (this.timeRange <= 10.0)
            return 1.0f;
        if (this.timeRange > 180.0)
            return 0.2f;
        if (this.timeRange > 60.0)
            return 0.5f;
        return 1.0f;
    }

    @Override
    public int hashCode()
    {
        // Uses the same eight values as equals, so equal goals hash equally.
        return Objects.hash(getType(), getSpeedSmoothingFactor(), getMinHeartRate(), getMaxHeartRate(), getTimeRange(), getDistance(), getMinSpeed(), getMaxSpeed());
    }

    public double getDistance()
    {
        return distance;
    }

    public double getTimeRange()
    {
        return timeRange;
    }

    public GoalType getType()
    {
        return type;
    }

    public double getMaxSpeed()
    {
        return maxSpeed;
    }

    public double getMinSpeed()
    {
        return minSpeed;
    }

    public int getSpeedSmoothingFactor()
    {
        return speedSmoothingFactor;
    }

    /**
     * The default speed band 12.0 - 6.0 = 6.0 is below 10, giving 1.0. A band of 5 to 20 gives
     * 2.0.
     */
    public double rangeFactor()
    {
        if (this.maxSpeed - this.minSpeed < 10.0)
            return 1.0;
        else
            return 2.0;
    }

    /**
     * Tiers use inclusive upper bounds. 1.0 gives 0.1, 10.0 gives 1.0, the default 60.0 gives 5.0,
     * 120 gives 10.0, and anything above 180 gives 15.0.
     */
    public double stepSize()
    {
        if (this.timeRange <= 1.0)
            return 0.1;
        if (this.timeRange <= 10.0)
            return 1.0;
        if (this.timeRange <= 60.0)
            return 5.0;
        if (this.timeRange <= 180.0)
            return 10.0;
        else
            return 15.0;
    }

    public void setMaxHeartRate(double maxHeartRate)
    {
        this.maxHeartRate = maxHeartRate;
    }

    public void setMinHeartRate(double minHeartRate)
    {
        this.minHeartRate = minHeartRate;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public void setTimeRange(double timeRange)
    {
        this.timeRange = timeRange;
    }

    public void setType(GoalType type)
    {
        this.type = type;
    }

    public void setMaxSpeed(double maxSpeed)
    {
        this.maxSpeed = maxSpeed;
    }

    public void setMinSpeed(double minSpeed)
    {
        this.minSpeed = minSpeed;
    }

    public void setSpeedSmoothingFactor(int speedSmoothingFactor)
    {
        this.speedSmoothingFactor = speedSmoothingFactor;
    }
}
