package app.io;

/**
 * Writes data, recursively or not.
 * @param <T> type of data to write
 */
public abstract class Saver<T> {

    /**
     * Implementations decide what recursive means; save always passes false.
     */
    public abstract void write(T t, boolean recursive) throws PreferencesException;

    /**
     * Non-recursively write
     * @param t data to write
     * @throws PreferencesException if one occurred
     */
    public void save(T t) throws PreferencesException {
        write(t,false);
    }


}
