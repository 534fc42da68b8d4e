/*
 * Serializable pair of a time-or-distance point and the set point that applies there.
 */
package com.alvedor.rufus.usersession;

import java.io.Serializable;

public class ProgramValue implements Serializable {
    private int timeOrDistancePoint;
    private float setPoint;

    public ProgramValue(int timeOrDistancePoint, float setPoint) {
        this.timeOrDistancePoint = timeOrDistancePoint;
        this.setPoint = setPoint;
    }

    /**
     * The int point is widened to float on return, so a stored 30 comes back as 30.0.
     */
    public float getTimeOrDistancePoint() {
        return timeOrDistancePoint;
    }

    public void setTimeOrDistancePoint(int timeOrDistancePoint) {
        this.timeOrDistancePoint = timeOrDistancePoint;
    }

    public float getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(float setPoint) {
        this.setPoint = setPoint;
    }
}
