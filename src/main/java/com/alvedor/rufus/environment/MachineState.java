package com.alvedor.rufus.environment;

/**
 * Lists the machine's possible states, with UNKNOWN as the first constant.
 */
public enum MachineState
{
    UNKNOWN,
    SWITCHED_OFF,
    SWITCHED_ON,
    INITIALIZATION,
    IDLE,
    MOVING
}
