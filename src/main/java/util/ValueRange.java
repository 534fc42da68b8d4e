package util;

/**
 * Limits a value to a closed range.
 */
public final class ValueRange {

    private ValueRange() {
    }

    /**
     * Returns value limited to min..max. Example: clamp(0, 100, 120) gives 100.
     */
    public static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float min, float max, float value) {
        return Math.max(min, Math.min(max, value));
    }
}
