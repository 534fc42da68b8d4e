package com.alvedor.rufus.environment.module_status;

/**
 * Outcomes of a firmware update: success, failure or a needed reboot.
 */
public enum FirmwareUpdateStatus
{
    UNKNOWN,
    SUCCESS,
    FAILED,
    NEEDS_REBOOT
}
