package com.alvedor.rufus.environment.module_status;

/**
 * Validation outcomes for a training executable, covering crypto, user, serial number, success
 * criteria, setpoints and expiry.
 */
public enum TrainingExecutableStatus
{
    UNKNOWN,
    NO_ERROR,
    ERROR,
    CRYPTO_ERROR,
    INVALID_USER,
    INVALID_SERIAL_NUMBER,
    INVALID_SUCESS_CRITERIA,
    INVALID_SETPOINTS,
    DATA_EXPIRED,
    VALIDATION_ERROR

}
