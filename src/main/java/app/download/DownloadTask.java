/*
 * Downloads each request's URL into its file on a background thread while a partial wake lock
 * keeps the CPU running. onPreExecute acquires the lock, doInBackground streams the bytes and
 * publishes whole-percent progress, and onPostExecute or onCancelled releases the lock, records
 * the result as the error message and notifies every listener. The result string is null on
 * success and otherwise describes the failure, so getErrorMessage reads null after a clean run.
 * Listeners are told through onProgress, onFinished and onCancelled, and then read getProgress or
 * getErrorMessage.
 */
package app.download;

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

    private PowerManager.WakeLock wakeLock;
    private String errorMessage;
    private PowerManager powerManager;
    /**
     * Last averaged percentage from onProgressUpdate, 0 until the first update.
     */
    private int progress;
    
    private List<TaskListener> listeners;

    public DownloadTask(PowerManager pm) {
        this.powerManager = pm;
        this.listeners = new ArrayList<TaskListener>();
        this.progress = 0;
    }

    private void setProgress(int p) {
        this.progress = p;
    }

    /**
     * A non-null error is also written to FileLogger. Null clears the previous message.
     */
    private void setErrorMessage(String error) {
        if (error != null) {
            FileLogger.error(DownloadTask.class.getSimpleName(), "Download failed: " + error);
        }
        this.errorMessage = error;
    }

    public void addListener(TaskListener l) {
        this.listeners.add(l);
    }

    public boolean removeListener(TaskListener l) {
        return this.listeners.remove(l);
    }

    @Override
    protected String doInBackground(DownloadRequest... downloadRequests) {

        // Declared outside the loop so the finally block can close whatever the current request
        // left open.
        InputStream input = null;
        OutputStream output = null;

        HttpURLConnection connection = null;
        try {
            // Requests run in order. Any failure below returns at once, so later requests are not
            // attempted.
            for (DownloadRequest request : downloadRequests) {

                URL url = request.getUrl();
                if (url == null) {
                    FileLogger.error(DownloadTask.class.getSimpleName(), "Skipping null URL");
                    continue;
                }

                File file = request.getFile();
                if (file == null) {
                    FileLogger.error(DownloadTask.class.getSimpleName(), "Skipping null File");
                    continue;
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned unexpected HTTP response code " + connection.getResponseCode() +
                            ": " + connection.getResponseMessage();
                }

                // getContentLength gives -1 when the length is unknown. That case is still
                // downloaded, just without progress.
                int contentLength = connection.getContentLength();
                if (contentLength == 0) {
                    return "Server tried to send us an empty file.";
                }

                File directory = new File(request.getFile().getParent());
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                FileLogger.info(DownloadTask.class.getSimpleName(), "Downloading " + url.toString() + " to " + request.getFile().toString());

                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                // Starts at -1 so the first computed percentage, even 0, differs and is published.
                int oldPercentage = -1;
                int percentage = -1;
                int bytesOut = -1;
                // Cancellation is checked once per chunk read, so a cancel takes effect after the
                // current read returns.
                while ((bytesOut = input.read(data)) != -1) {

                    // Allow canceling via cancel()
                    if (isCancelled()) {
                        try {
                            output.close();
                            input.close();
                        } catch (IOException ignored) {
                        }
                        connection.disconnect();
                        return "DownloadTask cancelled";
                    }

                    total += bytesOut;

                    // update progress in percent
                    if (contentLength > 0) {
                        // total is a long, so 100 * total cannot overflow an int. With
                        // contentLength 10000 and total 4096, this gives 40.
                        percentage = (int) (100 * total / contentLength);
                        // Publishing only on change limits updates to one per percentage step.
                        if (oldPercentage != percentage) {
                            publishProgress(percentage);
                            oldPercentage = percentage;
                        }
                    }

                    output.write(data, 0, bytesOut);
                }

                // Closed and nulled per request so the finally block does not close them again.
                output.close();
                output = null;
                input.close();
                input = null;
                connection.disconnect();
                connection = null;
            }
        } catch (FileNotFoundException fnfException) {
            return fnfException.toString();
        } catch (IOException ioException) {
            return ioException.toString();
        } finally {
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

        // A null result means every request was either downloaded or skipped for a null URL or
        // file.
        return null;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    protected void onCancelled(String message) {
        // AsyncTask calls this instead of onPostExecute after cancel(). message is the string
        // doInBackground returned.
        this.wakeLock.release();
        this.setErrorMessage(message);
        // Iterates a copy so a listener may remove itself during the callback.
        for (TaskListener l : new ArrayList<TaskListener>(this.listeners)) {
            l.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(String message) {
        this.wakeLock.release();
        this.setErrorMessage(message);
        for (TaskListener l : new ArrayList<TaskListener>(this.listeners)) {
            l.onFinished();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... percentages) {
        int sumPercentages = 0;
        for (Integer percentage : percentages) {
            sumPercentages += percentage;
        }
        // Several queued values are averaged. For 40 and 60, the stored progress becomes 50.
        setProgress(sumPercentages / percentages.length);
        for (TaskListener l : this.listeners) {
            l.onProgress();
        }
    }

    @Override
    protected void onPreExecute() {
        // keep the CPU running while the download is in progress
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                DownloadTask.class.getName());
        this.wakeLock.acquire();
    }
}
