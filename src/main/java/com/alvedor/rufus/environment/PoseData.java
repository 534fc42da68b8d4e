package com.alvedor.rufus.environment;

import com.alvedor.rufus.common.Coordinates3D;
import com.alvedor.rufus.common.EulerAngles3D;

/**
 * Pairs an x/y/z position and a roll/pitch/yaw orientation with a long time stamp.
 */
public class PoseData {
    public Coordinates3D position;
    public EulerAngles3D orientation;
    public long timeStamp;
}
