package com.alvedor.rufus.environment;

/**
 * The left and right JointData references are null until assigned. Scalar fields default to 0.0f.
 */
public class MotorControllerData {

    /**
     * Joint related data
     */
    public static class JointData {
        public float position;
        public float speed;
        public float motorCurrent;
    }

    public float speed;

    public float position;

    /**
     * Data of the left joint
     */
    public JointData left;

    /**
     * Data of the right joint
     */
    public JointData right;

    public float angularVelocity;
    public float motorCurrent;
    public float motorVoltage;
    public float motorTemperature;
}
