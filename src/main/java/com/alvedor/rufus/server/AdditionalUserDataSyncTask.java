/*
 * Synchronizes a user's extra data with a server on a background thread and reports the outcome to
 * a listener on the main thread. After the user and the two string parameters are checked, one
 * server connection is opened and the steps run in a fixed order: upload log files, pull then push
 * training runs, fetch training units with their program files, fetch training plans, save routes
 * as GPX files, and fetch the performance history. A failing step is logged and marks the whole
 * sync as failed, but the later steps still run, and cancellation is checked between steps. The
 * steps share the connection and the session, and most requests send an encoded query and then
 * read one JSON reply with a boolean "result" and a "data" field, so each send must be followed by
 * its receive before the next request.
 */
package com.alvedor.rufus.server;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.environment.System.SystemPaths;
import com.alvedor.rufus.environment.TrainingPlan;
import com.alvedor.rufus.environment.TrainingRoute;
import com.alvedor.rufus.environment.TrainingRun;
import com.alvedor.rufus.environment.TrainingUnit;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.environment.UserPerformance;
import com.alvedor.rufus.environment.UserPerformanceHistory;
import com.alvedor.rufus.usersession.WaypointRoute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the callback URL as params[0] and the session as params[1]; the String result is null on
 * success and otherwise an error message, which onPostExecute turns into a SyncTaskResult.
 */
public class AdditionalUserDataSyncTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = AdditionalUserDataSyncTask.class.getSimpleName();

    private final IAdditionalUserDataSyncResultListener syncListener;
    private final User user;
    /**
     * Set in doInBackground and read by getPreparedUriBuilder, so no request can be built before
     * the parameters have been checked.
     */
    private String session;
    String callbackURL;
    /**
     * Created in doInBackground and closed in its finally block; every sync step depends on this
     * one connection being open.
     */
    private ServerConnection server;
    /**
     * Formats the run start and end times for addActivity; it is only used from doInBackground's
     * thread, which matters because SimpleDateFormat keeps mutable state.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public AdditionalUserDataSyncTask(User user, IAdditionalUserDataSyncResultListener syncListener) {
        this.user = user;
        this.server = null;
        this.syncListener = syncListener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Each check returns a message instead of throwing, so an invalid call still reaches
        // onPostExecute and the listener hears of the failure.
        if (user == null) {
            return "Invalid user: null";
        }

        if (params.length < 2) {
            return "Invalid length: " + params.length;
        }

        if (!user.hasValidUserId()) {
            return "Invalid user id: " + user.getUserId();
        }

        this.callbackURL = params[0];
        this.session = params[1];

        if (callbackURL == null) {
            return "callbackURL null";
        }
        if (session == null) {
            return "session null";
        }

        String errorMsg = null;
        boolean wasSyncOK = true;

        Log.i(TAG, "Synchronizing additional user data with " + callbackURL);
        try {
            // The inner catches handle every step, so a MalformedURLException can only come from
            // this constructor, and in that case no step runs.
            server = new ServerConnection(callbackURL);

            try {
                uploadAppLogsFolder();
            } catch (Exception e) {
                Log.e(TAG, "Failed to upload app logs folder", e);
                wasSyncOK = false;
            }

            // Returning after cancellation makes AsyncTask call onCancelled instead of
            // onPostExecute, so the listener is not notified of a cancelled sync.
            if (isCancelled()) return null;
            try {
                syncTrainingRuns();
            } catch (Exception e) {
                Log.e(TAG, "Failed to sync training runs", e);
                wasSyncOK = false;
            }

            if (isCancelled()) {
                return null;
            }
            try {
                syncTrainingUnits();
            } catch (Exception e) {
                Log.e(TAG, "Failed to sync training units", e);
                wasSyncOK = false;
            }

            if (isCancelled()) {
                return null;
            }
            try {
                syncTrainingPlans();
            } catch (Exception e) {
                Log.e(TAG, "Failed to sync training plans", e);
                wasSyncOK = false;
            }

            if (isCancelled()) {
                return null;
            }
            try {
                downloadTrainingRoutes();
            } catch (Exception e) {
                Log.e(TAG, "Failed to download training runs", e);
                wasSyncOK = false;
            }

            if (isCancelled()) {
                return null;
            }
            try {
                downloadUserPerformanceData();
            } catch (Exception e) {
                Log.e(TAG, "Failed to download user performance data", e);
                wasSyncOK = false;
            }
        } catch (MalformedURLException e) {
            errorMsg = "Unable to open URL: " + e;
        } finally {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to close server connection", e);
            }
        }
        // A failed step takes priority over errorMsg. If the log upload throws, the result is the
        // generic step message; if nothing failed, the result is errorMsg, which is null on
        // success or the URL message.
        return !wasSyncOK ? "At least one sync step failed" : errorMsg;
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        super.onPostExecute(errorMsg);
        boolean wasSyncSuccessful = errorMsg == null;

        if (!wasSyncSuccessful) {
            Log.e(TAG, "Failed to sync additional user data: " + errorMsg);
        }

        if (syncListener != null) {
            SyncTaskResult.Builder builder = new SyncTaskResult.Builder();
            builder.withUser(user)
                    .withSyncSuccess(wasSyncSuccessful)
                    .withErrorMsg(errorMsg);

            syncListener.onAdditionalUserDataSyncTaskResult(builder.build());
        }
    }

    @Override
    protected void onCancelled(String errorMsg) {
        super.onCancelled(errorMsg);
        Log.w(TAG, "Sync cancelled");
    }

    /**
     * Returns a new builder each time, so callers can append their own action without affecting
     * each other. Both "login" and "userId" carry the user id; with id 42 the query starts with
     * the session followed by login=42&userId=42. Only the encoded query is sent, and the
     * connection supplies the target URL.
     */
    private Uri.Builder getPreparedUriBuilder() {
        return new Uri.Builder()
                .appendQueryParameter("session", session)
                .appendQueryParameter("login", Integer.toString(user.getUserId()))
                .appendQueryParameter("userId", Integer.toString(user.getUserId()));
    }

    /**
     * Uploads the files of the app logs folder that the server does not yet list with the same
     * folder, name and length.
     */
    private void uploadAppLogsFolder() throws IOException, JSONException {
        Log.d(TAG, "Uploading app logs folder");

        Uri.Builder requestAppLogsFolderFilesBuilder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getApplicationFolderFiles");
        server.send(requestAppLogsFolderFilesBuilder.build().getEncodedQuery());
        JSONObject serverResponseJson = new JSONObject(server.receive());

        // getBoolean throws if "result" is missing, which ends this step through doInBackground's
        // catch; an explicit false returns quietly without marking the sync as failed.
        if (!serverResponseJson.getBoolean("result")) {
            Log.e(TAG, "Unable to upload App logs folder: could not query server state");
            return;
        }

        JSONArray uploadedFilesJson = serverResponseJson.getJSONArray("data");
        Log.d(TAG, "Server has " + uploadedFilesJson.length() + " files in application folder for "
                + "user " + user.getUserId());

        Log.flush();

        File appLogsDir = new File(SystemPaths.getUserApplicationLogsPath(user));
        // Only subdirectories are scanned, so files placed directly in the logs folder are never
        // uploaded.
        File appLogsSubdirs[] = appLogsDir.listFiles(File::isDirectory);
        if (appLogsSubdirs == null) {
            Log.e(TAG, "Unable to list subfolders in app logs folder");
            return;
        }

        Log.d(TAG, "Checking upload state for " + appLogsSubdirs.length + " app log subdirs");
        for (File appLogsSubdir : appLogsSubdirs) {
            String folderName = appLogsSubdir.getName();

            File[] files = appLogsSubdir.listFiles();
            if (files == null) {
                Log.w(TAG, "Unable to list files in app logs subfolder "
                        + appLogsSubdir.getAbsolutePath());
                // The subfolder is skipped, and the subfolders after it are still checked.
                continue;
            }

            Log.d(TAG, "Checking upload state for " + files.length + " files in "
                    + appLogsSubdir.getAbsolutePath());
            for (File file: files) {
                String fileName = file.getName();
                long fileLength = file.length();
                boolean wasUploaded = false;
                // Linear scan of the server list for each local file. A match needs the same
                // folder, name and length, so a log that grew from 100 to 120 bytes since its last
                // upload is sent again with overwrite set.
                for (int i = 0; i < uploadedFilesJson.length(); i++) {
                    JSONObject json = uploadedFilesJson.getJSONObject(i);
                    // The length arrives as a string; a value that is not a number throws
                    // NumberFormatException, which aborts the rest of this step.
                    long remoteFileLength = Long.parseLong(json.getString("fileLength"));
                    if (folderName.equals(json.getString("folder"))
                            && fileName.equals(json.getString("file"))
                            && remoteFileLength == fileLength) {
                        wasUploaded = true;
                        break;
                    }
                }

                if (!wasUploaded) {
                    Log.d(TAG, "Uploading new application file " + file.getAbsolutePath());
                    Uri.Builder builder = getPreparedUriBuilder()
                            .appendQueryParameter("action", "uploadApplicationFile")
                            .appendQueryParameter("data[folder]", folderName)
                            .appendQueryParameter("data[fileName]", fileName)
                            .appendQueryParameter("data[fileLength]", Long.toString(fileLength))
                            .appendQueryParameter("data[overwrite]", Boolean.toString(true));

                    try {
                        server.sendFile(builder.build().getEncodedQuery(), file, file.getName());
                    } catch(IOException e) {
                        Log.e(TAG, "Failed to upload file " + file, e);
                    }
                }
            }

            // Cancellation is checked once per subfolder, so a folder that has started uploading
            // is finished first.
            if (isCancelled()) return;
        }
    }

    /**
     * Pulling before pushing lets server copies replace local runs that are already synced, while
     * runs with local changes are kept and then sent by sendTrainingRuns.
     */
    private void syncTrainingRuns() throws JSONException, ParseException, IOException {
        Log.d(TAG, "Syncing training runs");
        updateTrainingRuns();
        sendTrainingRuns();
    }

    private void updateTrainingRuns() throws IOException, JSONException, ParseException {
        Log.d(TAG, "Querying TrainingRuns from server");
        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getActivities");
        server.send(builder.build().getEncodedQuery());

        JSONObject json = new JSONObject(server.receive());
        if (json.getBoolean("result")) {
            // Here "data" holds a JSON array encoded as a string, so it is read with getString and
            // parsed again.
            JSONArray trainingRunsJson = new JSONArray(json.getString("data"));
            Log.d(TAG, "Got " + trainingRunsJson.length() + " TrainingRuns");
            List<TrainingRun> trainingRunsLocal = user.getTrainingRuns();
            // Locks on the user's list object itself, so other code that changes the list must
            // synchronize on the same object to be excluded during this merge.
            synchronized (trainingRunsLocal) {
                for (int i = 0; i < trainingRunsJson.length(); i++) {
                    TrainingRun trainingRunServer = new TrainingRun(trainingRunsJson.getJSONObject(i));
                    // Matching depends on TrainingRun equality; a server run with no equal local
                    // run is appended.
                    int j = trainingRunsLocal.indexOf(trainingRunServer);
                    if (j == -1) {
                        // This is a new run we weren't aware of => add to local list
                        Log.d(TAG, "Adding new TrainingRun with id " + trainingRunServer.getId());
                        trainingRunsLocal.add(trainingRunServer);
                    } else {
                        // This is an existing run, update it
                        TrainingRun trainingRunLocal = trainingRunsLocal.get(j);
                        // A synced local run is replaced by the server copy; an unsynced one is
                        // left alone so that its changes are not lost before they are pushed.
                        if (trainingRunLocal.isSynced()) {
                            Log.d(TAG, "Replacing TrainingRun with id " + trainingRunServer.getId());
                            trainingRunsLocal.set(j, trainingRunServer);
                        } else {
                            Log.w(TAG, "Got TrainingRun with id " + trainingRunServer.getId()
                                    + " from server, but we have unsynced local changes... "
                                    + "ignoring server response");
                        }

                    }
                }
            }
        }
    }

    private void sendTrainingRuns() {
        final List<TrainingRun> trainingRuns = user.getTrainingRuns();

        final List<TrainingRun> trainingRunsCopy;
        // A copy is taken under the lock so the network calls below run without holding the list's
        // lock.
        synchronized (trainingRuns) {
            trainingRunsCopy = new ArrayList<>(trainingRuns);
        }

        List<TrainingRun> trainingRunsModified = new ArrayList<>();

        for (final TrainingRun trainingRun : trainingRunsCopy) {
            if (trainingRun == null) {
                Log.w(TAG, "Skipping null TrainingRun");
                continue;
            }

            if (trainingRun.isActive()) {
                // Ongoing exercise => skip
                Log.d(TAG, "Skipping active TrainingRun");
                continue;
            }

            boolean wasModified = false;

            // The order matters: syncRun stores the server id first, and syncFiles and
            // syncIsDeletedState both skip a run that has no valid id.
            if (!trainingRun.isRunSynced()) {
                syncRun(trainingRun);
                // The run counts as modified even if its sync attempt failed, because the sync
                // methods catch their own errors; the flags on the run decide whether it is tried
                // again later.
                wasModified = true;
            }

            if (!trainingRun.isAreFilesSynced()) {
                syncFiles(trainingRun);
                wasModified = true;
            }

            if (!trainingRun.isDeletedSynced()) {
                syncIsDeletedState(trainingRun);
                wasModified = true;
            }

            if (wasModified) {
                trainingRunsModified.add(trainingRun);
            }
        }

        // The runs were changed in place, so each one is set back at the position of an equal
        // entry in the current list; a run that is no longer in the list is only logged.
        synchronized (trainingRuns) {
            Log.d(TAG, "Synced " + trainingRunsModified.size() + "/" + trainingRuns.size()
                    + " TrainingRuns");

            for (TrainingRun modifiedRun : trainingRunsModified) {
                int i = trainingRuns.indexOf(modifiedRun);
                if (i != -1) {
                    Log.d(TAG, "Replacing TrainingRun " + modifiedRun.getId()
                            + " with updated data");
                    trainingRuns.set(i, modifiedRun);
                } else {
                    Log.w(TAG, "Unable to update data for TrainingRun " + modifiedRun.getId());
                }
            }
        }
    }

    private void syncIsDeletedState(TrainingRun trainingRun) {
        // Returning leaves the deleted flag unsynced, so the run is tried again after syncRun has
        // obtained an id.
        if (!trainingRun.hasValidId()) {
            Log.d(TAG, "Skipped sync of deleted state for run with invalid ID");
            return;
        }

        if (!trainingRun.isDeleted()) {
            // Nothing to mark as deleted, so flag the deleted state as synced
            Log.d(TAG, "Requested to sync deleted state, but run " + trainingRun.getId()
                    + " is not deleted");
            trainingRun.setDeletedSynced(true);
            return;
        }

        String fileName = trainingRun.getFileName();
        // The literal text "null" is treated the same as a missing name.
        if (fileName == null || fileName.isEmpty() || fileName.equalsIgnoreCase("null")) {
            // See if we can find a fileName
            Log.w(TAG, "TrainingRun " + trainingRun.getId() + " does not have a valid fileName while"
                    + " trying to sync deleted state");
            String pathToSession = SystemPaths.getUserSessionsPath(user)
                    + "/" + trainingRun.getFolder();
            File session = new File(pathToSession);
            // Exactly one file ending in training_performance_log.txt must exist; with none or
            // several, the run is skipped and its deleted flag stays unsynced.
            File[] performanceLogFiles = session.listFiles((dir, name) -> {
                return name.endsWith("training_performance_log.txt");
            });

            if (performanceLogFiles == null || performanceLogFiles.length != 1) {
                Log.e(TAG, "Skipping TrainingRun: could not find performance log file in "
                        + pathToSession);
                return;
            }

            // We'll assume that's the file that needs to be uploaded to the server
            fileName = performanceLogFiles[0].getName();
            Log.w(TAG, "Overwriting TrainingRun fileName with " + fileName);
            trainingRun.setFileName(fileName);
        }

        // Errors are caught here so one run cannot stop the loop in sendTrainingRuns; the flag is
        // only set inside tryMarkTrainingRunAsDeleted on success.
        try {
            tryMarkTrainingRunAsDeleted(trainingRun);
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark TrainingRun " + trainingRun.getId() + " as deleted", e);
        }
    }

    private void tryMarkTrainingRunAsDeleted(TrainingRun trainingRun) throws IOException, JSONException, ServerConnection.ServerErrorException {
        Log.d(TAG, "Marking TrainingRun " + trainingRun.getId() + " with "
                + trainingRun.getFolder() + "/" + trainingRun.getFileName()
                + " as deleted on server");

        String pathToSession = SystemPaths.getUserSessionsPath(user)
                + "/" + trainingRun.getFolder();
        File runFile = new File(pathToSession + "/" + trainingRun.getFileName());
        // File.length is 0 for a missing file, and the cast to int limits the reported length to
        // the int range.
        int size = (int) runFile.length();

        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "markActivityAsDeletedGui")
                .appendQueryParameter("data[activityId]", Integer.toString(trainingRun.getId()))
                .appendQueryParameter("data[deleted]",
                        Integer.toString(trainingRun.isDeleted() ? 1 : 0))
                .appendQueryParameter("data[folder]", trainingRun.getFolder())
                .appendQueryParameter("data[fileName]", trainingRun.getFileName())
                .appendQueryParameter("data[fileLength]", Integer.toString(size));

        // sendFile returns the reply directly, so no separate receive is needed here.
        String result = server.sendFile(builder.build().getEncodedQuery(),
                runFile, trainingRun.getFileName());

        JSONObject reader = new JSONObject(result);
        // optBoolean turns a missing "result" into false, so a reply without it is treated as an
        // error and the flag stays unset.
        if (reader.optBoolean("result")) {
            trainingRun.setDeletedSynced(true);
        } else {
            throw new ServerConnection.ServerErrorException(reader.optString("error", "Unknown error"));
        }
    }

    /**
     * On failure the id stays as it was; this method sets no sync flag itself.
     */
    private void syncRun(TrainingRun trainingRun) {
        try {
            int id = tryUploadTrainingRun(trainingRun);
            trainingRun.setId(id);
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload TrainingRun " + trainingRun.getId(), e);
        }
    }

    private int tryUploadTrainingRun(TrainingRun trainingRun) throws IOException, JSONException, ServerConnection.ServerErrorException {
        Log.d(TAG, "Sending TrainingRun started @" + trainingRun.getTimeStart());

        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "addActivity")
                .appendQueryParameter("data[userId]", Integer.toString(trainingRun.getUserId()))
                .appendQueryParameter("data[userWorkoutId]", Integer.toString(trainingRun.getId()))
                .appendQueryParameter("data[timeStart]", sdf.format(trainingRun.getTimeStart()))
                .appendQueryParameter("data[timeEnd]", sdf.format(trainingRun.getTimeEnd()))
                .appendQueryParameter("data[duration]",
                        Double.toString(trainingRun.getEffectiveDuration()))
                .appendQueryParameter("data[distance]", Double.toString(trainingRun.getDistance()))
                .appendQueryParameter("data[folder]", trainingRun.getFolder())
                .appendQueryParameter("data[deleted]",
                        Integer.toString(trainingRun.isDeleted() ? 1 : 0))
                .appendQueryParameter("data[elevationGain]",
                        Integer.toString(trainingRun.getPositiveAltitude()))
                .appendQueryParameter("data[avgPace]", Double.toString(trainingRun.getAvgPace()))
                .appendQueryParameter("data[avgSpeed]",
                        Double.toString(trainingRun.getAvgVelocity()))
                .appendQueryParameter("data[maxSpeed]",
                        Double.toString(trainingRun.getMaxVelocity()))
                .appendQueryParameter("data[avgHeartRate]", Integer.toString(trainingRun.getHr()))
                .appendQueryParameter("data[maxHeartRate]", Integer.toString(trainingRun.getMaxHR()))
                .appendQueryParameter("data[consummedEnergy]",
                        Double.toString(trainingRun.getCaloriesBurned()))
                .appendQueryParameter("data[hrMonitorActive]",
                        Integer.toString(trainingRun.getHrMonitorActive()))
                .appendQueryParameter("data[heartbeatsPerKm]",
                        Double.toString(trainingRun.getHrPerKm()))
                .appendQueryParameter("data[controlMode]", trainingRun.getControlMode())
                .appendQueryParameter("data[bestPace]", Double.toString(trainingRun.getBestPace()))
                .appendQueryParameter("data[deviceSerialNumber]", trainingRun.getSerialNumber())
                .appendQueryParameter("data[numberOfFiles]", Integer.toString(trainingRun.getNumFiles()));
        server.send(builder.build().getEncodedQuery());

        String response = server.receive();
        JSONObject reader = new JSONObject(response);

        boolean result = reader.optBoolean("result");
        // A missing or non-numeric "data" gives -1, so {"result":true} without an id still raises
        // an error, while {"result":true,"data":17} returns 17.
        int id = reader.optInt("data", -1);

        if (result && id != -1) {
            Log.d(TAG, "Successfully sent TrainingRun, got ID " + id);
            return id;
        } else {
            throw new ServerConnection.ServerErrorException(reader.optString("error", "Unknown error"));
        }
    }

    /**
     * Immutable from outside: the constructor is private and the fields are set only through
     * Builder. Fields that were never set stay null or false.
     */
    public static class SyncTaskResult {
        private User user;
        private boolean wasSyncSuccessful;
        private String errorMsg;

        private SyncTaskResult() {}

        public User getUser() {
            return user;
        }

        public boolean isWasSyncSuccessful() {
            return wasSyncSuccessful;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public static class Builder {
            /**
             * The builder fills in one instance and build returns that same object, so calling a
             * with-method after build changes a result that was already handed out.
             */
            private final SyncTaskResult syncTaskResult = new SyncTaskResult();

            public Builder withUser(User user) {
                syncTaskResult.user = user;
                return this;
            }

            public Builder withSyncSuccess(boolean success) {
                syncTaskResult.wasSyncSuccessful = success;
                return this;
            }

            public Builder withErrorMsg(String errorMsg) {
                syncTaskResult.errorMsg = errorMsg;
                return this;
            }

            public SyncTaskResult build() {
                return syncTaskResult;
            }
        }
    }

    private void syncFiles(TrainingRun trainingRun) {
        String folderName = trainingRun.getFolder();

        // Only -1 is rejected here, unlike the hasValidId check used for the deleted state.
        if (trainingRun.getId() == -1) {
            Log.e(TAG, "Skipping file sync: invalid ID");
            return;
        }

        // Find the files of the run
        File trainingRunFolder = new File(SystemPaths.getUserSessionsPath(user)
                + "/" + folderName);
        File[] files = trainingRunFolder.listFiles();

        if (files != null) {
            Log.d(TAG, "Synchronizing " + files.length + " TrainingRun files");
            boolean uploadOK = true;
            // Every file in the folder is sent on each attempt, with no comparison against the
            // server's copies.
            for (int k = 0; k < files.length; k++) {
                File file = files[k];
                Log.d(TAG, "Uploading " + (k + 1) + "/" + files.length + ": " + file);
                try {
                    tryUploadTrainingRunFile(trainingRun, file, file.getName());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to upload " + file, e);
                    uploadOK = false;
                }
            }

            // The flag is set only if every file succeeded. An empty folder also sets it, with no
            // upload; a folder that cannot be listed leaves it unset.
            if (uploadOK) {
                Log.d(TAG, "Successfully sent all files for TrainingRun " + trainingRun.getId());
                trainingRun.setAreFilesSynced(true);
            } else {
                Log.e(TAG, "Failed to upload all files for TrainingRun " + trainingRun.getId());
            }
        } else {
            Log.w(TAG, "Could not find folder with files to synchronize for TrainingRun "
                    + trainingRun.getId());
        }
    }

    private void tryUploadTrainingRunFile(TrainingRun run, File file, String fileName) throws IOException, JSONException, ServerConnection.ServerErrorException {
        Log.d(TAG, "Uploading TrainingRun file " + fileName + " belonging to Id " + run.getId());
        int size = (int) file.length();

        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "addActivityFile")
                .appendQueryParameter("data[activityId]", Integer.toString(run.getId()))
                .appendQueryParameter("data[deleted]", Integer.toString(run.isDeleted() ? 1 : 0))
                .appendQueryParameter("data[folder]", run.getFolder())
                .appendQueryParameter("data[fileName]", fileName)
                .appendQueryParameter("data[fileLength]", Integer.toString(size));

        String data = server.sendFile(builder.build().getEncodedQuery(), file, fileName);

        JSONObject reader = new JSONObject(data);
        // Like the deleted-state request, a missing "result" counts as an error and the message
        // comes from "error" when it is present.
        if (!reader.optBoolean("result")) {
            throw new ServerConnection.ServerErrorException(reader.optString("error", "Unknown error"));
        }
    }

    private void syncTrainingUnits() throws IOException, JSONException {
        Log.d(TAG, "Syncing TrainingUnits");

        List<TrainingUnit> trainingUnits = getTrainingUnits();
        // A null list means the server reported failure, so the user's units are kept; an empty
        // list replaces them with nothing. Programs are updated before the list is stored on the
        // user.
        if (trainingUnits != null) {
            updateTrainingPrograms(trainingUnits);
            user.setTrainingUnits(trainingUnits);
        }
    }

    private List<TrainingUnit> getTrainingUnits() throws IOException, JSONException {
        Log.d(TAG, "Querying TrainingUnits from server");
        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getPlanWorkouts");
        server.send(builder.build().getEncodedQuery());
        
        List<TrainingUnit> trainingUnits = null;

        String response = server.receive();
        JSONObject json = new JSONObject(response);
        if (json.getBoolean("result")) {
            JSONArray dataArray = new JSONArray(json.getString("data"));
            Log.d(TAG, "Got " + dataArray.length() + " TrainingUnits");
            trainingUnits = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                TrainingUnit trainingUnit = new TrainingUnit(dataArray.getJSONObject(i));
                // Must come before the exists check, because getProgramFile relies on the path set
                // here.
                setProgramFile(trainingUnit);

                if (!trainingUnit.getProgramFile().exists()) {
                    Log.d(TAG, "Downloading missing training program for TrainingUnit "
                            + trainingUnit.getId());
                    // A unit with a missing program file gets it here, and updateTrainingPrograms
                    // may download it again if the server reports a newer version.
                    downloadTrainingProgram(trainingUnit);
                }
                Log.d(TAG, "Adding TrainingUnit " + trainingUnit.getId() + " to list");
                trainingUnits.add(trainingUnit);
            }
        }

        return trainingUnits;
    }

    private void syncTrainingPlans() throws IOException, JSONException {
        Log.d(TAG, "Syncing TrainingPlans");

        List<TrainingPlan> trainingPlans = getTrainingPlans();
        // Same null rule as for units: null keeps the user's plans, and an empty list clears them.
        if (trainingPlans != null) {
            Log.d(TAG, "Got " + trainingPlans.size() + " TrainingPlans");
            user.setTrainingPlans(trainingPlans);
        }
    }

    private List<TrainingPlan> getTrainingPlans() throws IOException, JSONException {
        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getTrainingPlans");
        server.send(builder.build().getEncodedQuery());

        List<TrainingPlan> trainingPlans = null;

        String response = server.receive();
        JSONObject json = new JSONObject(response);
        if (json.getBoolean("result")) {
            // Unlike runs and units, this "data" is read directly as a JSON array.
            JSONArray trainingPlansJson = json.getJSONArray("data");
            trainingPlans = new ArrayList<>();
            for (int i = 0; i < trainingPlansJson.length(); i++) {
                TrainingPlan trainingPlan = new TrainingPlan(trainingPlansJson.getJSONObject(i));
                trainingPlans.add(trainingPlan);
            }
        }

        return trainingPlans;
    }

    private void updateTrainingPrograms(List<TrainingUnit> trainingUnits) throws IOException, JSONException {
        Log.d(TAG, "Updating TrainingPrograms associated with TrainingUnits");
        for (TrainingUnit trainingUnit : trainingUnits) {
            Log.d(TAG, "Querying update status of TrainingProgram for TrainingUnit "
                    + trainingUnit.getId() + " (" + trainingUnit.getName() + ")");
            // Sends one request per unit, using the plan id and the unit's last modified date; the
            // boolean "data" says whether a newer program should be downloaded.
            Uri.Builder builder = getPreparedUriBuilder()
                    .appendQueryParameter("action", "canUpdateTrainingPlan")
                    .appendQueryParameter("planId", Integer.toString(trainingUnit.getPlanId()))
                    .appendQueryParameter("lastModifiedDate", trainingUnit.getLastModifiedDate());
            server.send(builder.build().getEncodedQuery());

            String response = server.receive();
            JSONObject json = new JSONObject(response);

            // A false "result" skips the unit silently, while a JSONException from one reply ends
            // the loop for all remaining units.
            if (json.getBoolean("result")) {
                if (json.getBoolean("data")) {
                    Log.d(TAG, "Updating TrainingProgram of TrainingUnit " + trainingUnit.getPlanId());
                    downloadTrainingProgram(trainingUnit);
                } else {
                    Log.d(TAG, "TrainingProgram up to date");
                }
            }
        }
    }

    private void downloadUserPerformanceData() throws IOException, JSONException {
        Log.d(TAG, "Downloading UserPerformanceData");
        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getSummaryColumnData");
        server.send(builder.build().getEncodedQuery());

        String data = server.receive();
        JSONObject json = new JSONObject(data);
        if (json.getBoolean("result")) {
            Log.d(TAG, "Successfully received TrainingPerformanceData");
            JSONObject performanceData = json.getJSONObject("data");
            UserPerformanceHistory userPerformanceHistory = parseUserPerformanceData(performanceData);
            // The history is set only after all seven parts have parsed, so a missing key leaves
            // the previous history in place.
            user.setUserPerformanceHistory(userPerformanceHistory);
        }
    }

    private UserPerformanceHistory parseUserPerformanceData(JSONObject json) throws JSONException {
        UserPerformanceHistory userPerformanceHistory = new UserPerformanceHistory();
        // Each key holds a JSON object encoded as a string, so it is read with getString and
        // parsed again; the keys are used exactly as they are written.
        userPerformanceHistory.setLatestRun(new UserPerformance(new JSONObject(json.getString("lastWO"))));
        userPerformanceHistory.setThisWeekRun(new UserPerformance(new JSONObject(json.getString("thisWeek"))));
        userPerformanceHistory.setLastWeekRun(new UserPerformance(new JSONObject(json.getString("lastWeeK"))));
        userPerformanceHistory.setThisMonthRun(new UserPerformance(new JSONObject(json.getString("thisMonth"))));
        userPerformanceHistory.setLastMonthRun(new UserPerformance(new JSONObject(json.getString("lastMonth"))));
        userPerformanceHistory.setLastSixMonthsRun(new UserPerformance(new JSONObject(json.getString("last6Months"))));
        userPerformanceHistory.setTrend(new UserPerformance(new JSONObject(json.getString("trend"))));

        return userPerformanceHistory;
    }

    private void downloadTrainingRoutes() throws IOException, JSONException {
        Log.d(TAG, "Downloading training routes");
        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getRoutes");
        server.send(builder.build().getEncodedQuery());

        // Starting with an empty array makes a failed list request run the loop zero times instead
        // of throwing.
        String routes = "[]";

        String dataRoutes = server.receive();
        JSONObject jsonRoutes = new JSONObject(dataRoutes);
        if (jsonRoutes.getBoolean("result")) {
            routes = jsonRoutes.getString("data");
        }

        JSONArray jarray = new JSONArray(routes);
        for (int i = 0; i < jarray.length(); i++) {

            // A missing id falls back to "0", which is still sent as a route request.
            String id = jarray.getJSONObject(i).optString("id", "0");

            Uri.Builder builder2 = getPreparedUriBuilder()
                    .appendQueryParameter("action", "getRoute")
                    .appendQueryParameter("routeId", id);

            server.send(builder2.build().getEncodedQuery());
            JSONObject jsonRoute = new JSONObject(server.receive());

            // A route whose reply has a false result is skipped; a malformed route throws and ends
            // the whole step, so later routes are not saved.
            if (jsonRoute.getBoolean("result")) {
                JSONObject jsonRouteData = jsonRoute.getJSONObject("data");
                JSONObject jsonRouteMetaData = jsonRouteData.getJSONObject("routeMetadata");
                JSONArray jsonRouteWaypoints = jsonRouteData.getJSONArray("routeWaypoints");

                WaypointRoute route = new WaypointRoute();
                route.setID(jsonRouteMetaData.getInt("id"));
                route.setName(jsonRouteMetaData.getString("name"));
                route.setStart(jsonRouteMetaData.getString("start"));
                route.setEnd(jsonRouteMetaData.getString("end"));
                route.setLenth(jsonRouteMetaData.getDouble("length"));
                route.setMaxElevation(jsonRouteMetaData.getDouble("maxElevation"));
                route.setMinElevation(jsonRouteMetaData.getDouble("minElevation"));
                route.setElevationGain(jsonRouteMetaData.getDouble("elevationGain"));
                route.setMaxSlope(jsonRouteMetaData.getDouble("maxSlope"));
                route.setAverageSlope(jsonRouteMetaData.getDouble("averageSlope"));
                route.setRoutePrecision(jsonRouteMetaData.getInt("routePrecision"));
                route.setRouteStatus(jsonRouteMetaData.getInt("status"));

                for (int j = 0; j < jsonRouteWaypoints.length(); j++) {
                    JSONArray jsonWaypoint = jsonRouteWaypoints.getJSONArray(j);
                    // Each waypoint is an array: the first three numbers are passed as doubles,
                    // the fourth and fifth are cast to float and wrapped in Optional, and the last
                    // argument is always empty.
                    route.addWaypoint(jsonWaypoint.getDouble(0), jsonWaypoint.getDouble(1), jsonWaypoint.getDouble(2), Optional.of((float) jsonWaypoint.getDouble(3)), Optional.of((float) jsonWaypoint.getDouble(4)), Optional.empty());
                }

                // The routes are only written as GPX files and are not attached to the user
                // object.
                route.generateFilepath();
                route.saveAsGPXFile();
            }

        }

    }

    /**
     * Builds TrainingRoute objects from the same getRoutes and getRoute requests and returns null
     * if the list request fails; unlike downloadTrainingRoutes, a missing "id" throws here.
     */
    private List<TrainingRoute> getTrainingRoutes() throws JSONException, IOException {
        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "getRoutes");
        server.send(builder.build().getEncodedQuery());

        List<TrainingRoute> trainingRoutes = null;

        String response = server.receive();
        JSONObject json = new JSONObject(response);
        if (json.getBoolean("result")) {
            JSONArray jsonArray = new JSONArray(json.getString("data"));
            trainingRoutes = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String id = jsonArray.getJSONObject(i).getString("id");
                Uri.Builder builder2 = getPreparedUriBuilder()
                        .appendQueryParameter("action", "getRoute")
                        .appendQueryParameter("routeId", id);

                server.send(builder2.build().getEncodedQuery());
                String dataRoute = server.receive();
                JSONObject jsonRoute = new JSONObject(dataRoute);

                if (jsonRoute.getBoolean("result")) {
                    TrainingRoute trainingRoute = new TrainingRoute(jsonRoute.getJSONObject("data"));
                    trainingRoutes.add(trainingRoute);
                }
            }
        }

        return trainingRoutes;
    }

    private void setProgramFile(TrainingUnit unit) {
        String fileName;

        // The program name is appended to the path as it stands, so a name containing ".." can
        // resolve outside the folder; downloadTrainingProgram checks for this before writing.
        fileName = SystemPaths.getUserTrainingProgramsPath(user) + "/"
                + unit.getProgramName();

        File file = new File(fileName);
        unit.setProgramFile(file);
    }

    private void downloadTrainingProgram(TrainingUnit trainingUnit) throws IOException, JSONException {
        File programFile = trainingUnit.getProgramFile(); // represents the download location
        if (programFile == null) {
            Log.e(TAG, "Failed to download TrainingProgram: no program file set");
            return;
        }

        // Nothing is sent to the server for a file outside the programs folder, so the step goes
        // on without a download.
        if (!isInsideTrainingProgramsDir(programFile)) {
            Log.e(TAG, "Failed to download TrainingProgram: program file " + programFile
                    + " is outside the training programs folder");
            return;
        }

        File programDir = programFile.getParentFile();
        if (programDir == null) {
            Log.e(TAG, "Could not find parentFile for training unit " + trainingUnit.getId());
            return;
        }

        // A directory that is missing and cannot be created ends the download with only a log
        // message.
        if (!programDir.exists() && !programDir.mkdirs()) {
            Log.e(TAG, "Failed to download TrainingProgram: could not create dir " + programDir);
            return;
        }

        Uri.Builder builder = getPreparedUriBuilder()
                .appendQueryParameter("action", "downloadUserWorkoutExecutable")
                .appendQueryParameter("data[userWorkoutId]",
                        Integer.toString(trainingUnit.getId()))
                .appendQueryParameter("data[trainingPlanId]",
                        Integer.toString(trainingUnit.getPlanId()));
        String encodedQuery = builder.build().getEncodedQuery();
        server.send(encodedQuery);

        String data = server.receive();
        JSONObject json = new JSONObject(data);
        if (json.getBoolean("result")) {
            // Base64.decode throws IllegalArgumentException on malformed input, which fails the
            // whole step that called this method.
            byte[] byteData = Base64.decode(json.getString("data"), Base64.DEFAULT);
            try (FileOutputStream out = new FileOutputStream(programFile)) {
                out.write(byteData);
                out.flush();
            } catch (IOException e) {
                // A failed write removes the partial file, so the exists check in getTrainingUnits
                // triggers a new download next time; the exception is then rethrown so the step is
                // marked as failed.
                programFile.delete();
                throw e;
            }
            trainingUnit.setProgramFile(programFile);
        } else {
            String errorMsg = json.optString("error", "unknown error");
            Log.e(TAG, "Failed to download TrainingProgram: " + errorMsg);
        }
    }

    private boolean isInsideTrainingProgramsDir(File file) throws IOException {
        // getCanonicalPath resolves ".." and links on both sides, and because it drops a trailing
        // separator, one is added back.
        String basePath = new File(SystemPaths.getUserTrainingProgramsPath(user) + "/")
                .getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // With the separator included, a base of /a/programs/ accepts /a/programs/x but rejects
        // the sibling /a/programs2/x, which a plain prefix check would accept.
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Called on the main thread from onPostExecute, once per completed run and never after
     * cancellation.
     */
    public interface IAdditionalUserDataSyncResultListener {
        void onAdditionalUserDataSyncTaskResult(SyncTaskResult syncResult);
    }
}
