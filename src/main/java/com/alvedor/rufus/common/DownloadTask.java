/*
 * Downloads each DownloadRequest over HTTP into its file on a background thread and holds a
 * partial wake lock from onPreExecute until onPostExecute or onCancelled. Build it with a
 * PowerManager, attach observers, then execute. Percent progress goes to getProgress and observers
 * get updateProgress. At the end the string result (null means success, otherwise an error or
 * cancel message) is stored, and observers get updateResult, or updateCancelled if the task was
 * cancelled.
 */
package com.alvedor.rufus.common;

import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask extends AsyncTask<DownloadRequest, Integer, String> {

    public static final String TAG = "DownloadTask";
    private static final String CANCELLED_MSG = "DownloadTask cancelled";

    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;
    private List<IProgressObserver> observers;
    private int progress;
    private String result;

    public DownloadTask(PowerManager pm) {
        this.pm = pm;
        this.observers = new ArrayList<>();
        this.progress = 0;
    }

    public void attach(IProgressObserver observer) {
        observers.add(observer);
    }

    public boolean detach(IProgressObserver observer) {
        return observers.remove(observer);
    }

    @Override
    protected String doInBackground(DownloadRequest... downloadRequests) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            for (DownloadRequest downloadRequest : downloadRequests) {
                URL url = downloadRequest.getDownloadFrom();
                if (url == null) {
                    Log.e(TAG, "Skipping null URL");
                    continue;
                }
                File downloadTo = downloadRequest.getDownloadTo();
                if (downloadTo == null) {
                    Log.e(TAG, "Skipping null File");
                    continue;
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returning here leaves the connection non-null, so the finally block still
                    // disconnects it.
                    return "Server returned unexpected HTTP response code "
                            + connection.getResponseCode() + ": "
                            + connection.getResponseMessage();
                }

                // used to compute the download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // A length of -1 (unknown) is allowed through and only disables percent reporting;
                // an explicit 0 aborts.
                if (fileLength == 0) {
                    return "Server tried to send us an empty file.";
                }

                // make sure parent directory of downloadTo exists ...
                File downloadToDirectory = new File(downloadRequest.getDownloadTo().getParent());
                if (!downloadToDirectory.exists()) {
                    downloadToDirectory.mkdirs();
                }

                Log.i(TAG, "Downloading " + url.toString() + " to " +
                        downloadRequest.getDownloadTo().toString());

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(downloadTo);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reset for each request, so the percentage starts again from 0 for every file.
                int progressOld = -1; // progress in percent, -1 before the first update
                while ((count = input.read(data)) != -1) {
                    // Checked after each read and before writing, so a cancelled task stops within
                    // one 4096-byte chunk. AsyncTask then delivers this message to onCancelled
                    // instead of onPostExecute.
                    if (isCancelled()) {
                        return DownloadTask.CANCELLED_MSG;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // Computed in long so total * 100 cannot overflow int: 2,048 of 8,192
                        // bytes gives 25. It is published only when the integer percent changes,
                        // so each file gives at most about 101 updates.
                        int progressNew = (int) (total * 100 / fileLength);
                        if (progressOld != progressNew) {
                            publishProgress(progressNew);
                            progressOld = progressNew;
                        }
                    }
                    output.write(data, 0, count);
                }
                output.close();
                // Nulling each closed resource keeps the finally block from closing or
                // disconnecting it a second time.
                output = null;
                input.close();
                input = null;
                connection.disconnect();
                connection = null;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; both
            // return the exception text as the result.
            return e.toString();
        } catch (IOException e) {
            return e.toString();
        } finally {
            // Closes whatever an early return or exception left open; close errors are ignored so
            // they cannot replace the result.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // keep the CPU running during the download
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Averages all values in one callback; publishProgress here always passes a single
        // percent, so the average equals that value.
        int progressParts = 0;
        for (int currentProgressProcent : progress) {
            progressParts += currentProgressProcent;
        }
        setProgress(progressParts / progress.length);
        // Observers are expected to read the new value through getProgress.
        for (IProgressObserver observer : observers) {
            observer.updateProgress();
        }
    }

    public int getProgress() {
        return progress;
    }

    private void setProgress(int progress) {
        this.progress = progress;
    }

    public String getResult() {
        return result;
    }

    private void setResult(String result) {
        // Any non-null result is logged as a failure, including the cancel message.
        if (result != null) {
            Log.e(DownloadTask.TAG, "Download failed: " + result);
        }
        this.result = result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The lock from onPreExecute is released first. The result is stored before observers are
        // told, so getResult already holds it when they are called.
        wakeLock.release();
        setResult(result);
        for (IProgressObserver observer : observers) {
            observer.updateResult();
        }
    }

    @Override
    protected void onCancelled(String result) {
        // Receives whatever doInBackground returned, which may be the cancel message, an error, or
        // null if cancellation came after the last request.
        wakeLock.release();
        setResult(result);
        for (IProgressObserver observer : observers) {
            observer.updateCancelled();
        }
    }

}
