/*
 * Streams each requested file to the registry's session in chunks of up to 8192 bytes on a
 * background thread, resending a chunk up to three times until another thread confirms it through
 * setAckReceived. The worker thread and the acknowledging thread share the ackReceived flag: the
 * worker clears it, sends, and waits on this object's monitor, and setAckReceived sets it and
 * wakes the worker. onPreExecute acquires a partial wake lock that onPostExecute or onCancelled
 * releases, and those callbacks store the returned message as the result and notify listeners.
 * Progress percentages are published per acknowledged chunk and stored for listeners to read.
 */
package app.download;

import android.os.AsyncTask;
import android.os.PowerManager;

import app.registry.RufusRegistry;

import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSendTask extends AsyncTask<FileTransferRequest, Integer, String> {
    private static final String TAG = "SendFileTask";
    /**
     * Last percentage delivered through onProgressUpdate, read by listeners via getProgress; stays
     * 0 until the first chunk is acknowledged.
     */
    private int progress;
    private String result;
    private List<TaskListener> listeners;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Set by setAckReceived from another thread and cleared by the sending thread before each
     * chunk.
     */
    private boolean ackReceived;
    /**
     * When true, a null file or an unacknowledged chunk ends the whole task with an error message;
     * when false, the null file or the rest of that file is skipped and sending goes on with the
     * next request.
     */
    private boolean stopOnMissingFile;

    public FileSendTask(PowerManager powerManager) {
        this.powerManager = powerManager;
        this.listeners = new ArrayList<TaskListener>();
        this.progress = 0;
        this.ackReceived = false;
        this.stopOnMissingFile = false;
    }

    private void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * A non-null result is an error message from doInBackground, so it is logged before it is
     * stored.
     */
    private void setResult(String result) {
        if (result != null) {
            FileLogger.error(TAG, String.format("Send file failed: %s", result));
        }
        this.result = result;
    }

    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(TaskListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Sends the given files chunk by chunk and waits for an ACK after each chunk.
     *
     * @param requests files to send
     * @return null indicates that sending of all files succeeded;
     *         non-null indicates that an error occurred and provides error message
     */
    @Override
    protected String doInBackground(FileTransferRequest... requests) {
        // Declared outside the loop so the finally block can close a stream left open by an early
        // return or exception.
        FileInputStream fis = null;
        try {
            for (FileTransferRequest request : requests) {
                File file = request.getFile();
                if (file != null) {
                    FileLogger.info(TAG, String.format("Sending file %s", file.getName()));
                    fis = new FileInputStream(file);
                } else {
                    if (stopOnMissingFile) {
                        return "File was null";
                    } else {
                        FileLogger.error(TAG, "Skipping null File");
                        continue;
                    }
                }

                RufusProtocol.RufusFileTransfer.FileTransferType ft = request.getTransferType();
                RufusProtocol.CryptoType ct = request.getCryptoType();

                int fileSize = fis.available();
                FileLogger.debug(TAG, "File size to read: " + fileSize + " bytes");
                int FILE_BUFFER_SIZE = 8192;
                // Rounds up: a 20000-byte file gives 2 full chunks plus one of 3616 bytes, so 3
                // chunks.
                int numChunks = (fileSize / FILE_BUFFER_SIZE) + ((fileSize % FILE_BUFFER_SIZE) > 0 ? 1 : 0);
                FileLogger.debug(TAG, "Sending file in " + numChunks + " chunks with " + FILE_BUFFER_SIZE + " bytes each");
                byte[] buffer = new byte[FILE_BUFFER_SIZE]; // buffer to read file chunks
                final int MAX_TRIES = 3;
                final int ACK_WAIT_TIME = 2000; // millis
                final int ACK_WAIT_TIME_FINAL = 10000; // millis, used for the last chunk
                int bytes, tries = 1, numChunk = 1, reportedProgress = -1;

                while ((bytes = fis.read(buffer, 0, FILE_BUFFER_SIZE)) != -1) {
                    // Check if sendFile task has early exit condition
                    if (isCancelled()) {
                        return "SendFileTask cancelled";
                    }
                    // reset ack received flag for blocking loop below
                    ackReceived = false;
                    // The last chunk gets the longer wait; with 3 chunks, chunk 3 waits up to
                    // 10000 ms and the others 2000 ms.
                    int ackWaitTime = numChunk == numChunks ? ACK_WAIT_TIME_FINAL : ACK_WAIT_TIME;
                    while (true) {
                        if (isCancelled()) {
                            return "SendFileTask cancelled";
                        }
                        // send the current chunk
                        RufusRegistry.getInstance().getSession().sendRufusFileChunk(ft, ct, buffer, bytes, file.getName(), numChunk, numChunks);
                        // wait for ack
                        synchronized (this) {
                            try {
                                // Checking the flag under the same monitor that setAckReceived
                                // uses means an ACK arriving between the send and this point is
                                // not lost; the wait returns early on notify or after the timeout.
                                if (!ackReceived) {
                                    this.wait(ackWaitTime);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop still checks the flag and
                                // counts a try.
                                FileLogger.error(TAG, "Failed to sleep in thread while waiting for ACK");
                            }
                        }
                        if (isAckReceived()) {
                            break;
                        }
                        // Post-increment: the chunk is sent at most three times, and giving up
                        // leaves tries at 4, which the check below detects; an ACK on any try
                        // breaks with tries still at most 3.
                        if (tries++ >= MAX_TRIES) {
                            break;
                        }
                    } // retry loop for the current chunk
                    if (tries > MAX_TRIES) {
                        if (stopOnMissingFile) {
                            return "Reached MAX_TRIES for " + file.getName();
                        }
                        // Without stopOnMissingFile, the rest of this file is skipped and the
                        // outer loop moves to the next request.
                        break;
                    }
                    // ack received, continue with next chunk
                    tries = 1; // reset try count
                    // Integer percent of acknowledged chunks; with 300 chunks, chunks 1 and 2 both
                    // give 0, so the check below publishes each value once.
                    final int prog = 100 * numChunk / numChunks;
                    if (reportedProgress != prog) {
                        publishProgress(prog);
                        reportedProgress = prog;
                    }
                    numChunk++;
                } // loop while reading file

                try {
                    fis.close();
                } catch (IOException e) {
                }
                // Cleared so the finally block does not close this stream a second time.
                fis = null;

            } // outer loop for multiple files

            // Null signals that every request was processed; onPostExecute stores it as the
            // result.
            return null;
        } catch (FileNotFoundException e) {
            return e.toString();
        } catch (IOException e) {
            return e.toString();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    public synchronized boolean isAckReceived() {
        return ackReceived;
    }

    public int getProgress() {
        return progress;
    }

    public String getResult() {
        return result;
    }

    @Override
    protected void onCancelled(String result) {
        // Releases the lock taken in onPreExecute.
        wakeLock.release();
        setResult(result);
        // Iterates over a copy so a listener may remove itself during the callback without
        // disturbing the loop.
        for (TaskListener listener : new ArrayList<TaskListener>(listeners)) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        wakeLock.release();
        setResult(result);
        for (TaskListener listener : new ArrayList<TaskListener>(listeners)) {
            listener.onFinished();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Averages the published values; doInBackground publishes one value per call, so this is
        // just that percentage.
        int prog = 0;
        for (Integer integer : progress) {
            prog += integer.intValue();
        }
        setProgress(prog / progress.length);
        for (TaskListener listener : listeners) {
            listener.onProgress();
        }
    }

    public synchronized void setAckReceived(boolean ackReceived) {
        this.ackReceived = ackReceived;
        // Wakes the sending thread blocked in wait so it sees the ACK before its timeout.
        this.notify();
    }

    public void setStopOnMissingFile(boolean stopOnMissingFile) {
        this.stopOnMissingFile = stopOnMissingFile;
    }

    @Override
    protected void onPreExecute() {
        // don't let phone go to sleep during transfer
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileSendTask.class.getName());
        // A partial wake lock keeps the CPU running while the screen may turn off; it is released
        // in onPostExecute or onCancelled.
        wakeLock.acquire();
    }
}
