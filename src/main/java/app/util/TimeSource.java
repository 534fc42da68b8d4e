package app.util;

/**
 * Source of the current timestamp in milliseconds.
 */
public interface TimeSource {
    long now();
}
