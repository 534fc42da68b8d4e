package com.alvedor.rufus.environment.module_status;

/**
 * Mixes remote control error states with command values such as start, stop, increment, decrement,
 * left and right, plus low battery.
 */
public enum RemoteControlStatus
{
    UNKNOWN,
    NO_CONNECTION,
    NO_ERROR,
    ERROR,
    NOT_SWITCHED_ON_ERROR,
    NO_CONFIG_ERROR,
    START_COMMAND,
    STOP_COMMAND,
    INCREMENT_COMMAND,
    DECREMENT_COMMAND,
    LEFT_COMMAND,
    RIGHT_COMMAND,
    LOW_BATTERY
}
