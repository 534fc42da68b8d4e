package app.util;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Preconditions;

/**
 * Class which contains methods for reporting exceptions.
 */

public final class CrashReporter {

    /**
     * Reports an exception for debug purposes.
     *
     * @param context the context in which the exception occurred
     * @param exception the exception to log
     * @return true only when addToDropBox does
     */
    public static boolean reportException(Context context, Throwable exception) {
        return addToDropBox(context, exception, 536870912);
    }

    /**
     * Checks the context and the exception; failures are logged.
     *
     * @param context the current application context
     * @param t the exception to log
     * @param flag to indicate priority level
     * @return always false
     */
    private static boolean addToDropBox(Context context, Throwable t, int flag) {
        boolean reported = false;
        // Exceptions from the checks are logged and swallowed, so reporting never throws to the
        // caller.
        try {
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(t);
        } catch (Exception e) {
            Log.e("CrashUtils", "Error adding exception to DropBox!", e);
        }
        return reported;
    }
}
