/*
 * Serves as a thread's uncaught-exception handler wrapping an earlier handler: it stops the
 * communication keep-alive thread, appends the thread name and stack trace to a dump file in the
 * active user's log folder, marks the event in the run-state log, and then passes the exception on
 * to the wrapped handler.
 */
package com.alvedor.rufus.monitor.log;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.SystemPaths;
import com.alvedor.rufus.gui.tab.RunFragment;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    private final static String TAG = UncaughtExceptionLogger.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    public UncaughtExceptionLogger(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        mDefaultExceptionHandler = pDefaultExceptionHandler;
    }

    // This method is called automatically if a thread dies because of an uncaught exception
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Stopped before any file work, so keep-alive messages end even if the logging below
        // throws.
        RufusRegistry.getInstance().getSystem().stopCommunicationKeepAliveThread();
        logException(t, e);
        // A wrapped handler of this same class is not called, so a chain of these loggers does not
        // dump the exception again; only an error line is written.
        if (mDefaultExceptionHandler instanceof UncaughtExceptionLogger) {
            Log.e(TAG, "Error sending the exception forward!: " + t.getName());
        } else {
            mDefaultExceptionHandler.uncaughtException(t, e);
        }
    }

    // Write the thread name and stack trace to an uncaught exception log file
    private void logException(Thread t, Throwable e) {
        // A fresh Logger opened in append mode, so repeated crashes in the same stamped folder add
        // to one dump file.
        Logger uncaughtExceptionLogger = new Logger("uncaught_exception_dump.txt");

        uncaughtExceptionLogger.open(SystemPaths
                        .getUserApplicationLogsPath(RufusRegistry.getInstance().getSystem().getActiveUser()),
                true);

        uncaughtExceptionLogger.logValues(t.getName());

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        Log.e(TAG, "error values: " + result.toString());
        // Only the first line of the multi-line trace gets a timestamp, since logValues prefixes
        // just the start of the string.
        uncaughtExceptionLogger.logValues(result.toString());
        uncaughtExceptionLogger.close();

        if (RunFragment.getUsbAndRufusStateLogger() != null) {
            // Flushed at once because the wrapped handler called next may end the process.
            RunFragment.getUsbAndRufusStateLogger().logValues("gui null null uncaught_exception");
            RunFragment.getUsbAndRufusStateLogger().flush();
        }
    }
}
