package firmware;

import android.os.AsyncTask;
import android.os.PowerManager;

import app.download.FileLogger;
import app.download.TaskListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs firmware queries off the UI thread while holding a partial wake lock. The result is null on
 * success or the error text on failure. Listeners are notified on the UI thread.
 */
public class FirmwareQueryTask extends AsyncTask<FirmwareQuery, Void, String> {

    public static final String TAG = "FirmwareQueryTask";

    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;

    private ArrayList<FirmwareRelease> releases;
    private ArrayList<String> branches;

    private List<TaskListener> listeners;

    /**
     * Reads the whole stream as UTF-8, ending every line with "\n". The stream is closed even when
     * reading fails.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) { }
        }
        return sb.toString();
    }

    public FirmwareQueryTask(PowerManager pm) {
        this.pm = pm;
        listeners = new ArrayList<>();
        releases = new ArrayList<>();
        branches = new ArrayList<>();
    }

    /**
     * Filled on the background thread: read them only after the listeners receive onFinished.
     */
    public ArrayList<String> getBranches() {
        return branches;
    }

    /**
     * The releases of the queried branch, sorted by version (oldest first).
     */
    public ArrayList<FirmwareRelease> getResults() {
        return releases;
    }

    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(TaskListener listener) {
        return listeners.remove(listener);
    }

    @Override
    protected String doInBackground(FirmwareQuery... queries) {

        // All queries of one run append to the same lists. The first failure returns at once and
        // skips the remaining queries.
        for (FirmwareQuery query : queries) {
            URL url = query.getUrl();
            if (url == null) {
                return "No firmware server: not logged in online";
            }

            FileLogger.info(TAG, "Querying " + url.toString());

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                JSONObject json = new JSONObject(convertStreamToString(in));

                switch (query.getType()) {

                    case BRANCHES:
                        final JSONArray branchList = json.getJSONArray("branches");
                        FileLogger.info(TAG, "Got " + branchList.length() + " branches");

                        for (int i = 0; i < branchList.length(); i++) {
                            branches.add(branchList.getString(i));
                        }
                        break;

                    case UPDATES:
                        final JSONArray updates = json.getJSONArray("updates");
                        FileLogger.info(TAG, "Got " + updates.length() + " updates");

                        for (int i = 0; i < updates.length(); i++) {
                            JSONObject update = updates.getJSONObject(i);
                            // A missing key throws JSONException and a malformed URL an
                            // IOException: either ends the run.
                            releases.add(new FirmwareRelease(
                                    new FirmwareVersion(update.getString("version")),
                                    new URL(update.getString("updateFileURI")),
                                    new URL(update.getString("hashFileURI"))));
                        }
                        Collections.sort(releases);
                        break;
                }
            } catch (IOException | JSONException e) {
                return e.toString();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return null;
    }

    /**
     * A new lock is taken for each run and released in onPostExecute or onCancelled.
     */
    @Override
    protected void onPreExecute() {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    private void logResult(String result) {
        if (result != null) {
            FileLogger.error(TAG, "Firmware query failed: " + result);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        wakeLock.release();
        logResult(result);
        for (TaskListener listener : new ArrayList<>(listeners)) {
            listener.onFinished();
        }
    }

    @Override
    protected void onCancelled(String result) {
        wakeLock.release();
        logResult(result);
        for (TaskListener listener : new ArrayList<>(listeners)) {
            listener.onCancelled();
        }
    }
}
