/*
 * Plain mutable holder for roll, pitch and yaw angles as doubles.
 */
package com.alvedor.rufus.common;

public class EulerAngles3D {
    public double roll;
    public double pitch;
    public double yaw;
}
