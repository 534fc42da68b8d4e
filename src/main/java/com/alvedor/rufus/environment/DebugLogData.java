package com.alvedor.rufus.environment;

/**
 * Carries a single string of debug log data in one field.
 */
public class DebugLogData {
    public String data;
}
