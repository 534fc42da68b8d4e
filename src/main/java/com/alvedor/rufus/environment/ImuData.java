package com.alvedor.rufus.environment;

import com.alvedor.rufus.common.Coordinates3D;
import com.alvedor.rufus.common.EulerAngles3D;

/**
 * Groups IMU readings: linear values as x/y/z triples, angular values and orientation as
 * roll/pitch/yaw.
 */
public class ImuData {
    /**
     * All five references start null until assigned.
     */
    public Coordinates3D linearAcceleration;
    public Coordinates3D linearVelocity;
    public EulerAngles3D angularAcceleration;
    public EulerAngles3D angularVelocity;
    public EulerAngles3D orientation;
}
