package com.alvedor.rufus.environment.module_status;

/**
 * Training execution states: errors, invalid executable, ready, started, stopped or paused.
 */
public enum TrainingExecutionStatus
{
    UNKNOWN,
    NO_ERROR,
    ERROR,
    INVALID_EXECUTABLE,
    READY,
    STARTED,
    STOPPED,
    PAUSED
}
