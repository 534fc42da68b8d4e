/*
 * Uploads one or more files in fixed-size chunks through the registry's Rufus handle. After each
 * chunk it waits for an acknowledgment before sending the next. It reports percent progress, the
 * final result or cancellation to attached observers. The background loop and setACK share the ack
 * flag under this task's monitor: each send is followed by a timed wait that setACK(true) ends
 * early. A partial wake lock is taken in onPreExecute and released in whichever of onPostExecute
 * or onCancelled runs; a null result means no error stopped the task, even if some files were
 * skipped.
 */
package com.alvedor.rufus.common;

import android.os.AsyncTask;
import android.os.PowerManager;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SendFileTask extends AsyncTask<SendFileRequest, Integer, String> {
    public static final String TAG = "SendFileTask";
    private static final String CANCELLED_MSG = "SendFileTask cancelled";

    private PowerManager pm;
    private PowerManager.WakeLock wakeLock;
    private List<IProgressObserver> observers;
    /**
     * Reset to false before each chunk's first send and set true by setACK; read through the
     * monitor by getACK and the wait block.
     */
    private boolean ack;
    /**
     * Last averaged percent from onProgressUpdate, 0 to 100.
     */
    private int progress;
    /**
     * Stays null unless doInBackground returned a failure or cancel message.
     */
    private String result;
    private boolean shouldAbortOnError;

    private static final int CHUNKSIZE = 8192; /* bytes per chunk */

    public static int getChunksize() {
        return CHUNKSIZE;
    }

    public SendFileTask(PowerManager pm) {
        super();
        this.pm = pm;
        this.observers = new ArrayList<IProgressObserver>();
        this.progress = 0;
        this.ack = false;
        this.shouldAbortOnError = false;
    }

    public void attach(IProgressObserver pd) {
        this.observers.add(pd);
    }

    public boolean detach(IProgressObserver pd) {
        return this.observers.remove(pd);
    }

    /**
     * Meant to be called off the background thread when a chunk is confirmed; notify wakes the
     * wait in doInBackground so the next chunk goes out without sitting out the full timeout.
     */
    public synchronized void setACK(boolean ack) {
        this.ack = ack;
        notify();
    }

    public synchronized boolean getACK() {
        return this.ack;
    }

    public void setAbortOnError(boolean abort) {
        this.shouldAbortOnError = abort;
    }

    public boolean getAbortOnError() {
        return this.shouldAbortOnError;
    }

    @Override
    protected String doInBackground(SendFileRequest... sendFileRequests) {
        String returnString = null;
        InputStream is = null;
        try {
            for (SendFileRequest sfr : sendFileRequests) {
                File file = sfr.getFile();
                try {
                    if (file == null) {
                        // With abort on, break leaves the loop over requests and the task ends
                        // with this message; otherwise the null entry is logged and skipped.
                        if (shouldAbortOnError) {
                            returnString = "File was null";
                            break;
                        }
                        Log.e(TAG, "Skipping null File");
                        continue;
                    }
                    Log.i(TAG, "Sending file " + file.getName());
                    is = new FileInputStream(file);
                    RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType = sfr.getFileTransferType();
                    RufusProtocol.CryptoType cryptoType = sfr.getCryptoType();
                    int fileSize = is.available(); // Read number of bytes
                    Log.d(TAG, "File size to read: " + fileSize + " bytes");
                    // Rounds up: 20000 bytes gives 2 full chunks plus a partial one, so 3. An
                    // empty file gives 0, and its first read returns -1 at once.
                    int numChunks = (fileSize / CHUNKSIZE) + ((fileSize % CHUNKSIZE) > 0 ? 1 : 0);
                    Log.d(TAG, "Sending file in " + numChunks + " chunks with " + CHUNKSIZE + " bytes each");
                    byte[] chunk = new byte[CHUNKSIZE];
                    int chunknum = 1;
                    int localprogress = 0;
                    int oldprogress = -1;
                    chunks:
                    while (true) {
                        // The buffer is reused, and the last chunk may be shorter, so numBytesRead
                        // is passed along with it.
                        int numBytesRead = is.read(chunk, 0, CHUNKSIZE);
                        if (numBytesRead == -1) {
                            // EOF
                            break;
                        }
                        if (isCancelled()) {
                            return CANCELLED_MSG;
                        }
                        int tries = 1;
                        // The final chunk gets 10000 ms per attempt, the others 2000 ms.
                        int maxtimeout = (chunknum == numChunks) ? 10000 : 2000;
                        final long MAX_TRIES = 3;
                        this.ack = false;
                        while (true) {
                            if (isCancelled()) {
                                return CANCELLED_MSG;
                            }
                            RufusRegistry.getInstance().getRufusHandle().sendRufusFileChunk(fileTransferType, cryptoType, chunk, numBytesRead, file.getName(), chunknum, numChunks);
                            synchronized (this) {
                                try {
                                    // Checking ack first covers a setACK that ran before this
                                    // thread took the monitor; if interrupted, the error is logged
                                    // and the loop goes on to the checks below.
                                    if (!this.ack) {
                                        wait(maxtimeout);
                                    }
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Failed to sleep in thread while waiting for ACK");
                                }
                            }
                            // Gives up on this chunk after its third send is not acknowledged.
                            if (tries++ >= MAX_TRIES && !getACK()) {
                                // Without shouldAbortOnError the rest of this file is skipped
                                if (shouldAbortOnError) {
                                    return "Reached MAX_TRIES for " + file.getName();
                                } else {
                                    // Go on with the next file
                                    break chunks;
                                }
                            }
                            // Confirm if chunk was received
                            if (getACK()) {
                                // With 3 chunks this gives 33, 66, 100; with 300 chunks, chunks 1
                                // and 2 both give 0, so only the first is published.
                                localprogress = (chunknum * 100 / numChunks);
                                if (oldprogress != localprogress) {
                                    publishProgress(localprogress);
                                    oldprogress = localprogress;
                                }
                                // We received ACK, so continue with next chunk
                                break;
                            }
                        }
                        chunknum++;
                    }
                    // Done with this file, release its stream before opening the next one
                    try {
                        // The stream is then set to null so the finally block does not close it a
                        // second time.
                        is.close();
                    } catch (IOException e) {
                        // ignored
                    }
                    is = null;
                } catch (FileNotFoundException e) {
                    return e.toString();
                } catch (IOException e) {
                    return e.toString();
                }
            }
        } finally {
            // Closes a stream left open by an early return or an exception.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e2) {
                // ignored
            }
        }
        // Still null when every request was sent or skipped.
        return returnString;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; the partial lock keeps the CPU running
        // while the screen is off during the transfer.
        this.wakeLock = this.pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        this.wakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... params) {
        // Averages the values; publishProgress here passes one value, so the result is that
        // percent.
        int lprogress = 0;
        for (Integer p : params) {
            lprogress += p;
        }
        setProgress(lprogress / params.length);
        // Progress is stored before observers are told, so updateProgress can read it through
        // getProgress.
        for (IProgressObserver observer : observers) {
            observer.updateProgress();
        }
    }

    public int getProgress() {
        return this.progress;
    }

    private void setProgress(int progress) {
        this.progress = progress;
    }


    public String getResult() {
        return this.result;
    }

    private void setResult(String result) {
        // A non-null value is a failure or cancel message.
        if (result != null) {
            Log.e(TAG, "Send file failed: " + result);
        }
        this.result = result;
    }

    @Override
    protected void onPostExecute(String result) {
        // AsyncTask calls this or onCancelled, not both, so the wake lock is released once.
        this.wakeLock.release();
        setResult(result);
        for (IProgressObserver observer : observers) {
            observer.updateResult();
        }
    }

    @Override
    protected void onCancelled(String result) {
        // Runs instead of onPostExecute after cancel; result is whatever doInBackground returned,
        // such as CANCELLED_MSG, and observers get updateCancelled instead of updateResult.
        this.wakeLock.release();
        setResult(result);
        for (IProgressObserver observer : observers) {
            observer.updateCancelled();
        }
    }

}
