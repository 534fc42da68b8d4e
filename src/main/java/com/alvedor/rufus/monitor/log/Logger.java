/*
 * Writes text lines to a log file opened in append mode, each line optionally prefixed by a
 * timestamp or by "# " for comments. A caller runs open to choose the directory and create the
 * writer, then the log methods, then flush or close; before open succeeds and after close, every
 * write method silently drops its input because the writer is null. copyToFolder moves logging to
 * a new folder by copying the current file there and reopening on the copy.
 */
package com.alvedor.rufus.monitor.log;

import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.SystemPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

public class Logger {

    private final static String TAG = Logger.class.getSimpleName();

    private File logDirectory;
    private File logFile;
    private String logFileName = "test_log.txt";
    private OutputStreamWriter writer = null;

    private static final String commentPrefix = "# ";

    private Logger() {
    }

    public Logger(String fileName) {
        this.logFileName = fileName;
    }

    public void open(String path, boolean createStampedFolder) {

        // With createStampedFolder the file goes one level deeper, so "/logs" becomes "/logs/"
        // plus the stamped directory name; copyToFolder passes false when reopening so the suffix
        // is not added twice.
        if (createStampedFolder) {
            path += "/" + SystemPaths.getAppStartStampedDir();
        }

        logDirectory = new File(path);
        // A failed mkdirs is only logged; the FileOutputStream below then throws
        // FileNotFoundException and the writer stays null.
        if (!logDirectory.exists()) {
            if (logDirectory.mkdirs()) {
                Log.i(TAG, "Created: " + logDirectory.toString());
            } else {
                Log.e(TAG, "Failed to create: " + logDirectory.toString());
            }
        }

        try {
            logFile = new File(logDirectory, logFileName);
            // Append mode keeps earlier content, so opening the same name again continues the
            // existing file.
            FileOutputStream fOut = new FileOutputStream(logFile, true);
            writer = new OutputStreamWriter(fOut);
        } catch (Exception e) {
            Log.w(TAG, "No log files will be created!");
            e.printStackTrace();
        }
        Log.i(TAG, "Logging to " + logFile.toString());
    }

    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
        }
    }

    public void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void logValues(String dataToLog) {
        if (writer != null) {
            try {
                // Each line reads "<now> <data>": with Clock.now() at 12345 and data "speed 3" the
                // file gets "12345 speed 3" and a newline. A failed append drops the line without
                // retrying.
                Long timeStamp = Clock.now();
                writer.append(timeStamp.toString()).append(" ");
                writer.append(dataToLog);
                writer.append("\n");
            } catch (Exception e) {
                Log.e(TAG, "Skipping log statement!");
            }
        }
    }

    public void logValuesNoTimeStamp(String dataToLog) {
        if (writer != null) {
            try {
                writer.append(dataToLog);
                writer.append("\n");
            } catch (Exception e) {
                Log.e(TAG, "Skipping log statement!");
            }
        }
    }

    public void logComment(String comment) {
        if (writer != null) {
            try {
                writer.append(commentPrefix);
                writer.append(comment);
                writer.append("\n");
            } catch (Exception e) {
                Log.e(TAG, "Skipping comment statement!", e);
            }
        }
    }

    /**
     * The comment is written before closing so it is flushed into the old file and therefore
     * appears in the copy.
     */
    public void copyToFolder(String folder) {
        logComment("User logged in, copying this log file to " + folder + "/"
                + SystemPaths.getAppStartStampedDir());
        boolean reopen = false;
        if (writer != null) {
            reopen = true;
            this.close();
        }
        FileChannel src = null;
        FileChannel dst = null;
        File oldLogFile = logFile;
        // Opening on the target creates the stamped folder and repoints logDirectory and logFile
        // there; closing at once leaves an empty file for the channel copy to fill.
        this.open(folder, true);
        this.close();
        try {
            src = new FileInputStream(oldLogFile).getChannel();
            // This stream is not in append mode, so the target is truncated and then filled with
            // the old file's bytes.
            dst = new FileOutputStream(logFile).getChannel();
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            Log.e(TAG, "Error copying logger to user folder.", e);
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error copying logger to user folder.", e);
            }
        }
        if (reopen) {
            // logDirectory now points at the copy's folder, so later lines go to the copied file
            // rather than the original; if no writer was open before the call, logging stays
            // closed.
            this.open(logDirectory.getAbsolutePath(), false);
        }
    }

    public String getFolderName() {
        return logDirectory.toString();
    }

    public String getLogFileName() {
        return logFileName;
    }
}
