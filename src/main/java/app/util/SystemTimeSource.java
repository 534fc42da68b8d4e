package app.util;

/**
 * Class which provides access to the current system timestamp.
 */
public class SystemTimeSource implements TimeSource {

    /**
     * One shared instance; the private constructor keeps it the only one.
     */
    private static final SystemTimeSource instance = new SystemTimeSource();

    private SystemTimeSource() {
    }

    public static TimeSource getInstance() {
        return instance;
    }

    /**
     * Returns the current timestamp.
     */
    @Override
    public long now() {
        // Wall-clock time, which moves if the system clock is changed.
        return System.currentTimeMillis();
    }
}
