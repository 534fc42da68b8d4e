package com.alvedor.rufus.environment.module_status;

/**
 * Crypto handling outcomes: signature, decryption, unknown key and header errors.
 */
public enum CryptoStatus {
    UNKNOWN,
    NO_ERROR,
    SIGNATURE_ERROR,
    DECRYPTION_ERROR,
    UNKNOWN_KEY,
    INVALID_HEADER
}
