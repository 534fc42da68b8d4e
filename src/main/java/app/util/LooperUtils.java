package app.util;

import android.os.Looper;

/**
 * Class which contains utility methods for dealing with {@link android.os.Looper}s.
 */
public final class LooperUtils {

    /**
     * Checks if the current thread is the main thread.
     */
    public static boolean isMainThread() {
        // myLooper() is null on threads without a looper, so those return false.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
