package app.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

import app.download.ServerClock;

import app.settings.DeviceConnection;

/**
 * Appends text lines to one file; every write is skipped silently while no writer is open.
 */
public class FileLogger {

    private static final String TAG = "a";

    private String fileName = "test_log.txt";

    private OutputStreamWriter writer = null;

    private File logDirectory;

    private File logFile;

    /**
     * Creates logger for the provided file name.
     * Note that only file name should be given, the directory is set by openLogFile.
     */
    public FileLogger(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Closes current log writer
     */
    public void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null writer marks the logger as closed, and the write methods check for this.
        writer = null;
    }

    /**
     * Copies open file to a given destination & reopens logger for it.
     */
    public void exportLog(String destination) {
        // This line goes into the old file before it is closed, and only if a writer is open.
        writeComment("User logged in, copying this log file to " + destination + "/" + DeviceConnection.StoragePaths.getSessionStamp());
        // Logging resumes after the copy only if it was active before.
        boolean areWeWriting = false;
        if (writer != null) {
            closeWriter();
            areWeWriting = true;
        }

        // openLogFile replaces logFile and logDirectory, so the source file must be kept first.
        File oldLogFile = logFile;
        // The destination is opened only to create destination/stamp and point logFile at it. It
        // is closed again so the copy can write through its own stream.
        openLogFile(destination, true);
        closeWriter();

        FileChannel oldChannel = null;
        FileChannel newChannel = null;
        try {
            oldChannel = new FileInputStream(oldLogFile).getChannel();
            // This stream truncates, so the copy replaces anything the destination file already
            // held.
            newChannel = new FileOutputStream(logFile).getChannel();
            newChannel.transferFrom(oldChannel, 0, oldChannel.size());
        } catch (IOException e) {
            app.download.FileLogger.error(TAG, "Error copying logger to user folder.", e);
        } finally {
            try {
                if (oldChannel != null) {
                    oldChannel.close();
                }
                if (newChannel != null) {
                    newChannel.close();
                }
            } catch (IOException e) {
                app.download.FileLogger.error(TAG, "Error copying logger to user folder.", e);
            }
        }
        if (areWeWriting) {
            // logDirectory now names the stamped destination folder, so no second stamp is added
            // and later lines go to the copy.
            openLogFile(logDirectory.getAbsolutePath(), false);
        }
    }

    /**
     * Flushes underlying writer to write through the buffered data.
     */
    public void flush() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns log file name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Writes a line to the log file, prefixing it with a comment character "#"
     */
    public void writeComment(String comment) {
        if (writer != null) {
            try {
                writer.append("# ");
                writer.append(comment);
                writer.append("\n");
            } catch (Exception e) {
                app.download.FileLogger.error(TAG, "Skipping comment statement!", e);
            }
        }
    }

    /**
     * Writes a line to the log, prefixing it with the current timestamp.
     */
    public void writeTimestampedLine(String status) {
        if (writer != null) {
            try {
                Long timestamp = ServerClock.getCurrentTime();
                writer.append(timestamp.toString()).append(" ");
                writer.append(status);
                writer.append("\n");
            } catch (Exception e) {
                app.download.FileLogger.error(TAG, "Skipping log statement!");
            }
        }
    }

    /**
     * Writes a line to the log file. No timestamp.
     */
    public void writeRaw(String statistic) {
        if (writer != null) {
            try {
                writer.append(statistic);
                writer.append("\n");
            } catch (Exception e) {
                app.download.FileLogger.error(TAG, "Skipping log statement!");
            }
        }
    }

    /**
     * Creates logging file/directory for the given parent directory; if appendStamp
     * is true, a stamp sub-folder is appended and used as the file directory.
     */
    public void openLogFile(String parentDir, boolean appendStamp) {
        String logDir;
        if (appendStamp) {
            // With a stamp the file lands in parentDir/<session stamp>/fileName.
            logDir = parentDir + "/" + DeviceConnection.StoragePaths.getSessionStamp();
        } else {
            logDir = parentDir;
        }

        logDirectory = new File(logDir);
        // A mkdirs failure is only logged. Opening the file below then fails and is caught.
        if (!logDirectory.exists()) {
            boolean ok = logDirectory.mkdirs();
            if (ok) {
                app.download.FileLogger.info(TAG, "Created: " + logDirectory.toString());
            } else {
                app.download.FileLogger.error(TAG, "Failed to create: " + logDirectory.toString());
            }
        }

        try {
            logFile = new File(logDirectory, fileName);
            // Append mode, so reopening an existing log keeps its earlier lines.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            writer = new OutputStreamWriter(fos);

        } catch(Exception e) {
            app.download.FileLogger.warn(TAG, "No log files will be created!");
            e.printStackTrace();
        }

        app.download.FileLogger.info(TAG, "Logging to " + logFile.toString());
    }
}
