package com.alvedor.rufus.environment.module_status;

/**
 * Watchdog states: unknown, no error, or a timeout error.
 */
public enum WatchdogStatus
{
    UNKNOWN,
    NO_ERROR,
    TIMEOUT_ERROR
}
