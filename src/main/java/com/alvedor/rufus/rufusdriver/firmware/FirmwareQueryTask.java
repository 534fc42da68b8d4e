/*
 * Fetches firmware metadata from a server off the main thread as an android.os.AsyncTask. Each
 * FirmwareQueryRequest is read over HTTP and parsed as a JSON object. Its "branches" strings or
 * "updates" objects are appended to the lists exposed by the two getters. A partial wake lock is
 * held from onPreExecute until onPostExecute or onCancelled, which store the outcome (null on
 * success, exception text on failure) and then notify every attached observer.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import android.os.AsyncTask;
import android.os.PowerManager;

import com.alvedor.rufus.common.IProgressObserver;
import com.alvedor.rufus.common.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareQueryTask extends AsyncTask<FirmwareQueryRequest, Void, String> {

    public static final String TAG = "FirmwareQueryTask";
    private static final String CANCELLED_MSG = "FirmwareQueryTask cancelled";

    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;

    /**
     * Filled inside doInBackground and returned directly by the getters, so readers should wait
     * for the observer callback. Entries from all requests of one execution build up here.
     */
    private ArrayList<RemoteFirmwareUpdate> remoteFirmwareUpdates;
    private ArrayList<String> remoteFirmwareBranches;

    private List<IProgressObserver> observers;

    /**
     * Null means success; otherwise it holds the toString of the exception that ended the query.
     */
    private String result;

    /**
     * Reads the whole stream as UTF-8 lines, appending "\n" after each line including the last.
     * The stream is closed even if reading fails.
     */
    private static String convertStreamToString(InputStream is)
            throws IOException
    {
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) { }
            }
        }
        return sb.toString();
    }

    public FirmwareQueryTask(PowerManager pm) {
        this.pm = pm;
        observers = new ArrayList<>();
        remoteFirmwareUpdates = new ArrayList<>();
        remoteFirmwareBranches = new ArrayList<>();
    }

    public ArrayList<RemoteFirmwareUpdate> getRemoteFirmwareUpdates() {
        return remoteFirmwareUpdates;
    }

    public ArrayList<String> getRemoteFirmwareBranches() {
        return remoteFirmwareBranches;
    }

    /**
     * Observers are notified once at the end, so one attached after completion gets no callback.
     */
    public void attach(IProgressObserver observer) {
        observers.add(observer);
    }

    public boolean detach(IProgressObserver observer) {
        return observers.remove(observer);
    }

    /**
     * Requests run in order. The first IOException or JSONException ends the loop and returns its
     * text, so later requests are skipped while the lists keep what earlier ones added. For
     * example, a reply {"branches":["a","b"]} adds two strings.
     */
    @Override
    protected String doInBackground(FirmwareQueryRequest... requests) {

        for (FirmwareQueryRequest request : requests) {
            URL url = request.getQueryFrom();
            FirmwareQueryRequest.QUERY_TYPE queryType = request.getQueryType();

            Log.i(TAG, "Querying " + url.toString());

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                // For HTTP error statuses, HttpURLConnection.getInputStream throws, which lands in
                // the IOException branch.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String s = convertStreamToString(in);
                JSONObject json = new JSONObject(s);

                switch (queryType) {

                    case QUERY_BRANCHES:

                        final JSONArray branches = json.getJSONArray("branches");
                        Log.i(TAG, "Got " + branches.length() + " branches");

                        for (int i = 0; i < branches.length(); i++) {
                            remoteFirmwareBranches.add(branches.getString(i));
                        }

                        break;

                    case QUERY_UPDATES:
                        final JSONArray updates = json.getJSONArray("updates");
                        Log.i(TAG, "Got " + updates.length() + " updates");

                        for (int i = 0; i < updates.length(); i++) {
                            JSONObject update = updates.getJSONObject(i);
                            RemoteFirmwareUpdate remoteFirmwareUpdate = new RemoteFirmwareUpdate();
                            // Each update object needs "version", "updateFileURI" and
                            // "hashFileURI" strings. A missing key throws JSONException, and a bad
                            // URL throws MalformedURLException, an IOException; either ends the
                            // task with an error string.
                            remoteFirmwareUpdate.setVersion(new Version(update.getString("version")));
                            remoteFirmwareUpdate.setUpdateFileURL(new URL(update.getString("updateFileURI")));
                            remoteFirmwareUpdate.setHashFileURL(new URL(update.getString("hashFileURI")));
                            remoteFirmwareUpdates.add(remoteFirmwareUpdate);
                        }

                }
            } catch (IOException e) {
                return e.toString();
            } catch (JSONException e) {
                return e.toString();
            } finally {
                // Runs on the success path and on both early error returns, so the connection is
                // released either way.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground; the partial wake lock keeps the CPU
        // running during the network work.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    public String getResult() {
        return result;
    }

    /**
     * Only a non-null result is logged, since null marks success.
     */
    private void setResult(String result) {
        if (null != result) {
            Log.e(TAG, "Firmware query failed: " + result);
        }
        this.result = result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The lock is released first, so it is freed even if an observer throws.
        wakeLock.release();
        setResult(result);
        for(IProgressObserver observer : observers) {
            observer.updateResult();
        }
    }

    @Override
    protected void onCancelled(String cancelResult) {
        wakeLock.release();
        setResult(cancelResult);
        for(IProgressObserver observer : observers) {
            observer.updateCancelled();
        }
    }
}
