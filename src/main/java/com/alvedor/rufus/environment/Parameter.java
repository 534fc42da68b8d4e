package com.alvedor.rufus.environment;

import java.util.Optional;

/**
 * Describes a keyed parameter whose value and optional limits are all held as strings, tagged by a
 * Type.
 */
public class Parameter {

    public enum Type {
        UNKNOWN,
        FLOAT,
        INTEGER,
        STRING,
        BOOLEAN
    }

    public String key;
    public String value;
    public Type type;
    /**
     * Both Optional fields start null, not empty, until assigned.
     */
    public Optional<String> lowerLimit;
    public Optional<String> upperLimit;
}
