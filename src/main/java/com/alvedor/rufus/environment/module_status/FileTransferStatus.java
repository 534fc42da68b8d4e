package com.alvedor.rufus.environment.module_status;

/**
 * File transfer outcomes, covering size, sequence, write and space errors.
 */
public enum  FileTransferStatus
{
    UNKNOWN,
    NO_ERROR,
    ERROR,
    FILE_TOO_LARGE,
    MISSING_SEQUENCE_NUMBER,
    CANT_WRITE_TO_FILE,
    NO_SPACE_LEFT_ON_DEVICE
}
