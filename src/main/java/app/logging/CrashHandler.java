package app.logging;

import activities.RunTabFragment;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.registry.RufusRegistry;

import app.settings.DeviceConnection;

/**
 * This class dumps uncaught exceptions to a file to be read later.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Every dump goes to the same file in the user's stamped app folder. The file is opened in
     * append mode, so repeated crashes in one session accumulate there.
     */
    private static final String TAG = CrashHandler.class.getSimpleName();
    /**
     * The handler that was installed before this one, which crashes are passed on to.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler handler) {
        previousHandler = handler;
    }

    /**
     * Dump the crash exception to a file.
     */
    private void dumpCrash(Thread thread, Throwable exc) {
        // Open a new log:
        FileLogger crashDumper = new FileLogger("uncaught_exception_dump.txt");
        String appDir = DeviceConnection.StoragePaths.applicationDir(RufusRegistry.getInstance().getConnection().getUser());
        crashDumper.openLogFile(appDir, true);
        crashDumper.writeTimestampedLine(thread.getName());

        // Write the stack trace:
        StringWriter errors = new StringWriter();
        exc.printStackTrace(new PrintWriter(errors));

        app.download.FileLogger.error(TAG, "error values: "+errors.toString());
        // The whole multi-line trace is one entry, so only its first line carries the timestamp.
        crashDumper.writeTimestampedLine(errors.toString());

        // Close logger:
        crashDumper.closeWriter();

        if (RunTabFragment.getStateLog() != null)
        {
            RunTabFragment.getStateLog().writeTimestampedLine("gui" + " null " + "null" + " " + "uncaught_exception");
            // The flush puts the entry on disk before the previous handler runs.
            RunTabFragment.getStateLog().flush();
        }
    }

    /**
     * Catches an uncaught exception, writes it to file. If previous exception handler was CrashHandler,
     * we only log an error, else pass to the default (previous) handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The listener is stopped before anything is written.
        RufusRegistry.getInstance().getConnection().stop();
        dumpCrash(thread, throwable);

        // Handing the crash to another CrashHandler would dump it a second time, so in that case
        // the crash is only logged.
        if (previousHandler instanceof CrashHandler) {
            app.download.FileLogger.error(TAG, "Error sending the exception forward!: " + thread.getName());
        } else {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
