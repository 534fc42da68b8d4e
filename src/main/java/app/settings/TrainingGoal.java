package app.settings;

import java.util.Objects;

public class TrainingGoal
{
    public enum GoalType
    {
        TIME, DISTANCE
    }

    /**
     * One shared instance built at class load. Setters called on it change it for every holder, so
     * take createDefault() for a copy to edit.
     */
    public static final TrainingGoal DEFAULT = createDefault();

    public static TrainingGoal createDefault()
    {
        TrainingGoal result = new TrainingGoal();
        result.setType(GoalType.TIME);
        result.setIntervals(10);
        result.setStart(110);
        result.setEnd(180);
        result.setSpeed(60.0);
        result.setDistance(1000);
        result.setMinRate(6.0);
        result.setMaxRate(12.0);
        return result;
    }

    private GoalType type;
    private int intervals;
    private double start;
    private double end;
    private double speed;
    private double distance;
    private double minRate;
    private double maxRate;

    /**
     * One fifth of the target distance: 1000 gives 200.
     */
    public double splitDistance()
    {
        return this.distance / 5.0;
    }

    /**
     * A quarter of the distance, truncated and capped at 1000. So 1000 gives 250, and the cap
     * takes over from 4000 up.
     */
    public int cappedDistance()
    {
        return Math.min((int)(0.25 * this.distance), 1000);
    }

    /**
     * 15 per unit of speed, capped at 60. Speed 2 gives 30; any speed of 4 or more, including the
     * default 60, gives 60.
     */
    public int cappedDuration()
    {
        return Math.min((int)(60.0 * 0.25 * this.speed), (int)60.0);
    }

    public double getEnd()
    {
        return end;
    }

    public double getStart()
    {
        return start;
    }

    /**
     * Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0. This matches how
     * Objects.hash boxes the doubles.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || TrainingGoal.class != o.getClass()) return false;

        TrainingGoal goal = (TrainingGoal) o;
        return !(getType() != goal.getType() || getIntervals() != goal.getIntervals() ||
                Double.compare(goal.getStart(), getStart()) != 0 ||
                Double.compare(goal.getEnd(), getEnd()) != 0 ||
                Double.compare(goal.getSpeed(), getSpeed()) != 0 ||
                Double.compare(goal.getDistance(), getDistance()) != 0 ||
                Double.compare(goal.getMinRate(), getMinRate()) != 0 ||
                Double.compare(goal.getMaxRate(), getMaxRate()) != 0);
    }

    /**
     * The default 110 to 180 spans 70, giving 10. A span of 100 or more gives 20.
     */
    public double defaultInterval()
    {
        if (this.end - this.start < 100.0)
            return 10.0;
        else
            return 20.0;
    }

    /**
     * Speeds up to 60 give 1.0, so the default 60 does too. Above 60 gives 0.5, and above 180
     * gives 0.2.
     */
    public float speedFactor()
    {
        if (this.speed <= 10.0)
            return 1.0f;
        if (this.speed > 180.0)
            return 0.2f;
        if (this.speed > 60.0)
            return 0.5f;
        return 1.0f;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getType(), getIntervals(), getStart(), getEnd(), getSpeed(), getDistance(), getMinRate(), getMaxRate());
    }

    public double getDistance()
    {
        return distance;
    }

    public double getSpeed()
    {
        return speed;
    }

    public GoalType getType()
    {
        return type;
    }

    public double getMaxRate()
    {
        return maxRate;
    }

    public double getMinRate()
    {
        return minRate;
    }

    public int getIntervals()
    {
        return intervals;
    }

    /**
     * The default 6 to 12 spans 6, giving 1.0. A span of 10 or more gives 2.0.
     */
    public double rangeFactor()
    {
        if (this.maxRate - this.minRate < 10.0)
            return 1.0;
        else
            return 2.0;
    }

    /**
     * Each band includes its upper bound. Exactly 60, the default, gives 5.0; 60.1 gives 10.0.
     */
    public double stepSize()
    {
        if (this.speed <= 1.0)
            return 0.1;
        if (this.speed <= 10.0)
            return 1.0;
        if (this.speed <= 60.0)
            return 5.0;
        if (this.speed <= 180.0)
            return 10.0;
        else
            return 15.0;
    }

    public void setEnd(double end)
    {
        this.end = end;
    }

    public void setStart(double start)
    {
        this.start = start;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setType(GoalType type)
    {
        this.type = type;
    }

    public void setMaxRate(double maxRate)
    {
        this.maxRate = maxRate;
    }

    public void setMinRate(double minRate)
    {
        this.minRate = minRate;
    }

    public void setIntervals(int intervals)
    {
        this.intervals = intervals;
    }
}
