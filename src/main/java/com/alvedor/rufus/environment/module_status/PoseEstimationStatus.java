package com.alvedor.rufus.environment.module_status;

/**
 * Pose estimation states, including a missing calibration.
 */
public enum PoseEstimationStatus
{
    UNKNOWN,
    NO_ERROR,
    NO_CONNECTION,
    ERROR,
    NO_CALIBRATION
}
