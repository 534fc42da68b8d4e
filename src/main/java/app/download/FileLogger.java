package app.download;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Mirrors android.util.Log. Messages at INFO and above are also appended to logcat.txt while a
 * file is open.
 */
public final class FileLogger {

    private static final String TAG = "e";
    private static final Object lock = new Object();

    private static Writer writer;
    private static File logFile;
    private static StringBuilder buffer;
    /**
     * Every field below is guarded by lock and reset together by close().
     */
    private static boolean opened = false;

    public static void close() {
        Log.i(TAG, "Closing logfile " + logFile);
        // obtain lock
        synchronized (lock) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            // These are cleared even if closing fails, so a later open can start again.
            writer = null;
            logFile = null;
            buffer = null;
            opened = false;
        }
    }

    public static int debug(String tag, String msg) {
        return log(3, tag, msg, null);
    }

    public static int debug(String tag, String msg, Throwable t) {
        return log(3, tag, msg, t);
    }

    public static int error(String tag, String msg) {
        return log(6, tag, msg, null);
    }

    public static int error(String tag, String msg, Throwable t) {
        return log(6, tag, msg, t);
    }

    /**
     * Flushes this logger
     */
    public static void flush() {
        // The field is copied to a local so that the null check and the call use the same writer
        // even if close runs meanwhile.
        Writer currentWriter = writer;
        if (currentWriter != null) {
            try {
                currentWriter.flush();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    private static File logFileFor(File folder) {
        return new File(folder, "logcat.txt");
    }

    public static String getLogFilePath() {
        File currentLogFile = logFile;
        // An empty path is returned instead of null when no file is open.
        return currentLogFile == null ? "" : currentLogFile.getPath();
    }

    /**
     * <p>
     * Print an informational message.
     * </p>
     *
     * @param tag the logging tag
     * @param msg the logging message
     * @return int
     */
    public static int info(String tag, String msg) {
        return log(4, tag, msg, null);
    }

    /**
     * <p>
     * Print an informational message.
     * </p>
     *
     * @param tag the logging tag
     * @param msg the logging message
     * @param t   a thrown error
     * @return int
     */
    public static int info(String tag, String msg, Throwable t) {
        return log(4, tag, msg, t);
    }

    /**
     * Returns whether this file logger was opened, i.e., whether it
     * is currently logging to a file.
     *
     * @return boolean
     */
    public static boolean isOpen() {
        synchronized (lock) {
            return opened;
        }
    }

    /**
     * Logs a message with the given level, tag, detail and throwable.
     *
     * @param level  the logging level
     * @param tag    the logging tag
     * @param msg    the message to log
     * @param tr     optional throwable (may be <code>null</code>)
     * @return int
     */
    private static int log(int level, String tag, String msg, Throwable tr) {

        // The numeric levels follow android.util.Log, from VERBOSE 2 to ASSERT 7. VERBOSE and
        // DEBUG never reach the file.
        if (level >= Log.INFO) {

            // obtain lock
            synchronized (lock) {
                // isOpen takes the same lock again, which reentrancy allows.
                if (isOpen()) {
                    try {
                        long time = ServerClock.getCurrentTime();
                        // Each line looks like "<server time> tag(I): message". The time comes
                        // from ServerClock, so file entries use the server-adjusted clock.
                        buffer.append(time).append(" ").append(tag).append("(").append(levelName(level))
                                .append("):").append(" ").append(msg);

                        if (tr != null) {
                            buffer.append(" [").append(tr.toString()).append("]");
                        }
                        buffer.append("\n");

                        // log info to file
                        writer.append(buffer.toString());
                        // The shared builder is emptied for reuse. Output stays in the
                        // BufferedWriter until flush or close.
                        buffer.delete(0, buffer.length());
                    } catch (IOException exception) {
                        buffer.delete(0, buffer.length());
                        exception.printStackTrace();
                    }
                }
            }
        }

        // Every message, whether or not it was written to the file, also goes to logcat. The
        // return value is Log's result, or -1 for an unknown level.
        switch (level) {
            case Log.ASSERT:
                return msg == null ? Log.wtf(tag, tr) : tr == null ? Log.wtf(tag, msg) : Log.wtf(tag, msg, tr);
            case Log.INFO:
                return tr == null ? Log.i(tag, msg) : Log.i(tag, msg, tr);
            case Log.VERBOSE:
                return tr == null ? Log.v(tag, msg) : Log.v(tag, msg, tr);
            case Log.WARN:
                return msg == null ? Log.w(tag, tr) : tr == null ? Log.w(tag, msg) : Log.w(tag, msg, tr);
            case Log.DEBUG:
                return tr == null ? Log.d(tag, msg) : Log.d(tag, msg, tr);
            case Log.ERROR:
                return tr == null ? Log.e(tag, msg) : Log.e(tag, msg, tr);
        }
        return -1;
    }

    /**
     * Returns the name of the given level, such as "V" or "E".
     *
     * @param level the level code, such as {@link Log#INFO}
     * @return a name such as "I" or "D"
     */
    private static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                // Unknown levels are written as their number.
                return Integer.toString(level);
        }
    }

    /**
     * Creates the given folder if it doesn't exist.
     *
     * @param folder the folder to create
     * @return true if the folder exists on return
     */
    private static boolean ensureDirectory(File folder) {
        if (folder.exists()) {
            return true;
        }
        // This is false when the folder cannot be created. It is also false if another thread
        // created it first, because mkdirs only reports its own creation.
        return folder.mkdirs();
    }

    /**
     * Moves the current log to a new parent folder.
     *
     * @param newParentFolder the new folder to move to
     */
    public static void move(String newParentFolder) {
        synchronized (lock) {
            if (isOpen()) {
                Log.i(TAG, "Moving logfile " + logFile + " to " + newParentFolder);
                // The old file is captured first because close() clears logFile.
                File oldLogFile = logFile;

                // Note: close() sets logFile to null
                close();

                File newParent = new File(newParentFolder);
                // On failure the logger stays closed and the old file stays where it was.
                if (!ensureDirectory(newParent)) {
                    Log.e(TAG, "Failed to create: " + newParent.toString() + " during move()");
                    return;
                }
                File newLogFile = logFileFor(newParent);
                boolean success = oldLogFile.renameTo(newLogFile);
                // A failed rename leaves the old log in place. The reopen below then starts or
                // appends to the file in the new folder.
                if (!success) {
                    Log.e(TAG, "Failed to move " + oldLogFile.getAbsolutePath() + " to " +
                            newLogFile.getAbsolutePath());
                }
                open(newParentFolder);
            } else {
                Log.e(TAG, "Unable to move logfile to new folder: not opened");
            }
        }
    }

    /**
     * Opens the given file as the logger output.
     *
     * @param parentFolder a folder to write the logcat.txt to
     */
    public static void open(String parentFolder) {

        synchronized (lock) {

            // Opening an already open logger does nothing, even when a different folder is given.
            if (isOpen()) {
                return;
            }

            File parent = new File(parentFolder);
            if (!ensureDirectory(parent)) {
                Log.e(TAG, "Failed to create: " + parent.toString() + " during open()");
                return;
            }

            try {
                logFile = logFileFor(parent);
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(logFile, true)));
                buffer = new StringBuilder(2048);
            } catch (Exception exception) {
                // opened is still false here, so this warning goes to logcat only.
                warn(TAG, "No log files will be created!", exception);
                return;
            }
            // This is set only after the writer and buffer both exist, so log never sees a
            // half-opened state.
            opened = true;
        }

        Log.i(TAG, "Logging to " + logFile);
    }

    /**
     * <p>
     * Print an detailed message.
     * </p>
     *
     * @param tag the logging tag
     * @param msg the logging message
     * @return int
     */
    public static int verbose(String tag, String msg) {
        return log(2, tag, msg, null);
    }

    /**
     * <p>
     * Log a warning message.
     * </p>
     *
     * @param tag the logging tag
     * @param msg the logging message
     * @return int
     */
    public static int warn(String tag, String msg) {
        return log(5, tag, msg, null);
    }

    /**
     * <p>
     * Log a warning message.
     * </p>
     *
     * @param tag the logging tag
     * @param msg the logging message
     * @param t   a thrown error
     * @return int
     */
    public static int warn(String tag, String msg, Throwable t) {
        return log(5, tag, msg, t);
    }
}
