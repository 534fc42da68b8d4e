package com.alvedor.rufus.environment;

/**
 * Holds one float setpoint together with a Type telling which quantity it applies to.
 */
public class SetpointData {
    public enum Type {
        UNKNOWN,
        PULSE,
        VELOCITY,
        ANGLE,
        ANGULAR_VELOCITY,
        MOTOR_CONTROLLER_COMMANDED_VELOCITY,
        MOTOR_CONTROLLER_ANGULAR_VELOCITY,
        VELOCITY_CONSTRAINT
    }

    /**
     * Starts null until assigned.
     */
    public Type type;
    public float setpoint;
}
