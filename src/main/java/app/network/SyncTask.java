package app.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.GpxRoute;
import app.download.FileLogger;
import app.settings.TrainingRun;
import app.settings.DeviceConnection;
import app.settings.ScheduledWorkout;
import app.settings.StatsSummary;
import app.settings.TrainingPlan;
import app.settings.UserProfile;
import app.settings.WorkoutStats;

/**
 * Syncs the user's data besides profile and settings over one HttpConnection, in this order: app
 * logs, training runs, training units, training plans, routes, then the stats summary. Each step
 * has its own catch, so one failing step does not stop the others. The String result is null on
 * success, otherwise an error message.
 */
public class SyncTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = SyncTask.class.getSimpleName();

    private final UserProfile user;
    private final Listener listener;
    private String session;
    private HttpConnection connection;
    /**
     * Not thread-safe: belongs to this task and is used only from doInBackground.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public interface Listener {
        void onSyncComplete(Result result);
    }

    public static class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public SyncTask(UserProfile user, Listener listener) {
        this.user = user;
        this.listener = listener;
        this.connection = null;
    }

    /**
     * params[0] is the callback URL and params[1] the session; a third (the user id) is ignored.
     */
    @Override
    protected String doInBackground(String... params) {
        if (user == null) {
            return "Invalid user: null";
        }
        if (params.length < 2) {
            return "Invalid length: " + params.length;
        }
        if (!user.isRegistered()) {
            return "Invalid user id: " + user.getUserId();
        }
        String url = params[0];
        session = params[1];
        if (url == null) {
            return "callbackURL null";
        }
        if (session == null) {
            return "session null";
        }

        String errorMsg = null;
        boolean wasSyncOK = true;
        FileLogger.info(TAG, "Synchronizing additional user data with " + url);
        try {
            connection = new HttpConnection(url);

            try {
                uploadAppLogsFolder();
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to upload app logs folder", e);
                wasSyncOK = false;
            }
            if (isCancelled()) return null;
            try {
                updateTrainingRuns();
                sendTrainingRuns();
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to sync training runs", e);
                wasSyncOK = false;
            }
            if (isCancelled()) return null;
            try {
                syncTrainingUnits();
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to sync training units", e);
                wasSyncOK = false;
            }
            if (isCancelled()) return null;
            try {
                syncTrainingPlans();
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to sync training plans", e);
                wasSyncOK = false;
            }
            if (isCancelled()) return null;
            try {
                downloadRoutes();
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to download training routes", e);
                wasSyncOK = false;
            }
            if (isCancelled()) return null;
            try {
                downloadStats();
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to download user performance data", e);
                wasSyncOK = false;
            }
        } catch (MalformedURLException e) {
            errorMsg = "Unable to open URL: " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return !wasSyncOK ? "At least one sync step failed" : errorMsg;
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        super.onPostExecute(errorMsg);
        if (errorMsg != null) {
            FileLogger.error(TAG, "Failed to sync additional user data: " + errorMsg);
        }
        if (listener != null) {
            listener.onSyncComplete(new Result(errorMsg == null));
        }
    }

    @Override
    protected void onCancelled(String errorMsg) {
        super.onCancelled(errorMsg);
        FileLogger.warn(TAG, "Sync cancelled");
    }

    private Uri.Builder query(String action) {
        return new Uri.Builder()
                .appendQueryParameter("session", session)
                .appendQueryParameter("login", Integer.toString(user.getUserId()))
                .appendQueryParameter("userId", Integer.toString(user.getUserId()))
                .appendQueryParameter("action", action);
    }

    private JSONObject request(Uri.Builder query) throws IOException, JSONException {
        connection.sendRequest(query.build().getEncodedQuery());
        return new JSONObject(connection.readResponse());
    }

    /**
     * Uploads the files of the app logs folder that the server does not list with the same
     * folder, name and length.
     */
    private void uploadAppLogsFolder() throws IOException, JSONException {
        FileLogger.debug(TAG, "Uploading app logs folder");
        JSONObject response = request(query("getApplicationFolderFiles"));
        if (!response.getBoolean("result")) {
            FileLogger.error(TAG, "Unable to upload App logs folder: could not query server state");
            return;
        }
        JSONArray uploaded = response.getJSONArray("data");
        // The log files on disk then include the latest lines.
        FileLogger.flush();

        File[] subdirs = new File(DeviceConnection.StoragePaths.applicationDir(user)).listFiles(File::isDirectory);
        if (subdirs == null) {
            FileLogger.error(TAG, "Unable to list subfolders in app logs folder");
            return;
        }
        for (File subdir : subdirs) {
            String folderName = subdir.getName();
            File[] files = subdir.listFiles();
            if (files == null) {
                FileLogger.warn(TAG, "Unable to list files in app logs subfolder " + subdir.getAbsolutePath());
                continue;
            }
            for (File file : files) {
                boolean wasUploaded = false;
                for (int i = 0; i < uploaded.length(); i++) {
                    JSONObject json = uploaded.getJSONObject(i);
                    if (folderName.equals(json.getString("folder"))
                            && file.getName().equals(json.getString("file"))
                            && Long.parseLong(json.getString("fileLength")) == file.length()) {
                        wasUploaded = true;
                        break;
                    }
                }
                if (!wasUploaded) {
                    FileLogger.debug(TAG, "Uploading new application file " + file.getAbsolutePath());
                    Uri.Builder builder = query("uploadApplicationFile")
                            .appendQueryParameter("data[folder]", folderName)
                            .appendQueryParameter("data[fileName]", file.getName())
                            .appendQueryParameter("data[fileLength]", Long.toString(file.length()))
                            .appendQueryParameter("data[overwrite]", Boolean.toString(true));
                    connection.uploadFile(builder.build().getEncodedQuery(), file, file.getName());
                }
            }
            if (isCancelled()) return;
        }
    }

    /**
     * Merges the server's runs into the local list. A local run with unsynced changes wins over
     * the server copy; a synced one is replaced.
     */
    private void updateTrainingRuns() throws IOException, JSONException, ParseException {
        JSONObject json = request(query("getActivities"));
        if (json.getBoolean("result")) {
            JSONArray runsJson = new JSONArray(json.getString("data"));
            FileLogger.debug(TAG, "Got " + runsJson.length() + " TrainingRuns");
            List<TrainingRun> runs = user.getActivities();
            synchronized (runs) {
                for (int i = 0; i < runsJson.length(); i++) {
                    TrainingRun serverRun = new TrainingRun(runsJson.getJSONObject(i));
                    int j = runs.indexOf(serverRun);
                    if (j == -1) {
                        runs.add(serverRun);
                    } else if (runs.get(j).isReady()) {
                        runs.set(j, serverRun);
                    } else {
                        FileLogger.warn(TAG, "Got TrainingRun with id " + serverRun.getActivityId()
                                + " from server, but we have unsynced local changes... ignoring server response");
                    }
                }
            }
        }
    }

    /**
     * Uploads each finished run's data, files and deleted state that are not yet synced. The
     * server id from addActivity is needed by the two later steps.
     */
    private void sendTrainingRuns() {
        final List<TrainingRun> runs = user.getActivities();
        final List<TrainingRun> runsCopy;
        synchronized (runs) {
            runsCopy = new ArrayList<>(runs);
        }
        for (final TrainingRun run : runsCopy) {
            if (run == null || run.isSelected()) {
                // Ongoing exercise => skip
                continue;
            }
            if (!run.isValid()) {
                try {
                    run.setActivityId(uploadTrainingRun(run));
                } catch (Exception e) {
                    FileLogger.error(TAG, "Failed to upload TrainingRun " + run.getActivityId(), e);
                }
            }
            if (!run.isComplete()) {
                syncFiles(run);
            }
            if (!run.isEnabled()) {
                syncDeletedState(run);
            }
        }
    }

    private int uploadTrainingRun(TrainingRun run) throws IOException, JSONException, HttpConnection.HttpException {
        Uri.Builder builder = query("addActivity")
                .appendQueryParameter("data[userId]", Integer.toString(run.getUserId()))
                .appendQueryParameter("data[userWorkoutId]", Integer.toString(run.getActivityId()))
                .appendQueryParameter("data[timeStart]", dateTimeFormat.format(run.getTimeStart()))
                .appendQueryParameter("data[timeEnd]", dateTimeFormat.format(run.getTimeEnd()))
                .appendQueryParameter("data[duration]", Double.toString(run.getDuration()))
                .appendQueryParameter("data[distance]", Double.toString(run.getDistance()))
                .appendQueryParameter("data[folder]", run.getFolder())
                .appendQueryParameter("data[deleted]", Integer.toString(run.isDeleted() ? 1 : 0))
                .appendQueryParameter("data[elevationGain]", Integer.toString(run.getElevationGain()))
                .appendQueryParameter("data[avgPace]", Double.toString(run.getAvgPace()))
                .appendQueryParameter("data[avgSpeed]", Double.toString(run.getAvgSpeed()))
                .appendQueryParameter("data[maxSpeed]", Double.toString(run.getMaxSpeed()))
                .appendQueryParameter("data[avgHeartRate]", Integer.toString(run.getAvgHeartRate()))
                .appendQueryParameter("data[maxHeartRate]", Integer.toString(run.getMaxHeartRate()))
                .appendQueryParameter("data[consummedEnergy]", Double.toString(run.getCaloriesBurned()))
                .appendQueryParameter("data[hrMonitorActive]", Integer.toString(run.getHrMonitorActive()))
                .appendQueryParameter("data[heartbeatsPerKm]", Double.toString(run.getHeartbeatsPerKm()))
                .appendQueryParameter("data[controlMode]", run.getControlMode())
                .appendQueryParameter("data[bestPace]", Double.toString(run.getBestPace()))
                .appendQueryParameter("data[deviceSerialNumber]", run.getSerialNumber())
                .appendQueryParameter("data[numberOfFiles]", Integer.toString(run.getNumberOfFiles()));
        JSONObject reader = request(builder);
        int id = reader.optInt("data", -1);
        if (reader.optBoolean("result") && id != -1) {
            FileLogger.debug(TAG, "Successfully sent TrainingRun, got ID " + id);
            return id;
        }
        throw new HttpConnection.HttpException(reader.optString("error", "Unknown error"));
    }

    private File sessionDir(TrainingRun run) {
        return new File(DeviceConnection.StoragePaths.sessionsDir(user) + "/" + run.getFolder());
    }

    /**
     * The files-synced flag is set only when every file of the run was accepted.
     */
    private void syncFiles(TrainingRun run) {
        if (!run.hasActivityId()) {
            FileLogger.error(TAG, "Skipping file sync: invalid ID");
            return;
        }
        File[] files = sessionDir(run).listFiles();
        if (files == null) {
            FileLogger.warn(TAG, "Could not find folder with files to synchronize for TrainingRun " + run.getActivityId());
            return;
        }
        boolean uploadOK = true;
        for (File file : files) {
            try {
                Uri.Builder builder = query("addActivityFile")
                        .appendQueryParameter("data[activityId]", Integer.toString(run.getActivityId()))
                        .appendQueryParameter("data[deleted]", Integer.toString(run.isDeleted() ? 1 : 0))
                        .appendQueryParameter("data[folder]", run.getFolder())
                        .appendQueryParameter("data[fileName]", file.getName())
                        .appendQueryParameter("data[fileLength]", Integer.toString((int) file.length()));
                JSONObject reader = new JSONObject(connection.uploadFile(builder.build().getEncodedQuery(), file, file.getName()));
                if (!reader.optBoolean("result")) {
                    throw new HttpConnection.HttpException(reader.optString("error", "Unknown error"));
                }
            } catch (Exception e) {
                FileLogger.error(TAG, "Failed to upload " + file, e);
                uploadOK = false;
            }
        }
        if (uploadOK) {
            run.setComplete(true);
        }
    }

    private void syncDeletedState(TrainingRun run) {
        if (!run.hasActivityId()) {
            FileLogger.debug(TAG, "Skipped sync of deleted state for run with invalid ID");
            return;
        }
        if (!run.isDeleted()) {
            // Nothing to mark as deleted
            run.setEnabled(true);
            return;
        }
        String fileName = run.getFileName();
        if (fileName == null || fileName.isEmpty() || fileName.equalsIgnoreCase("null")) {
            File[] logFiles = sessionDir(run).listFiles((dir, name) -> name.endsWith("training_performance_log.txt"));
            if (logFiles == null || logFiles.length != 1) {
                FileLogger.error(TAG, "Skipping TrainingRun: could not find performance log file in " + sessionDir(run));
                return;
            }
            fileName = logFiles[0].getName();
            run.setFileName(fileName);
        }
        try {
            File runFile = new File(sessionDir(run), fileName);
            Uri.Builder builder = query("markActivityAsDeletedGui")
                    .appendQueryParameter("data[activityId]", Integer.toString(run.getActivityId()))
                    .appendQueryParameter("data[deleted]", Integer.toString(run.isDeleted() ? 1 : 0))
                    .appendQueryParameter("data[folder]", run.getFolder())
                    .appendQueryParameter("data[fileName]", fileName)
                    .appendQueryParameter("data[fileLength]", Integer.toString((int) runFile.length()));
            JSONObject reader = new JSONObject(connection.uploadFile(builder.build().getEncodedQuery(), runFile, fileName));
            if (reader.optBoolean("result")) {
                run.setEnabled(true);
            } else {
                throw new HttpConnection.HttpException(reader.optString("error", "Unknown error"));
            }
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to mark TrainingRun " + run.getActivityId() + " as deleted", e);
        }
    }

    /**
     * A failed reply keeps the current units; the programs are fetched before the list is
     * replaced.
     */
    private void syncTrainingUnits() throws IOException, JSONException {
        JSONObject json = request(query("getPlanWorkouts"));
        if (!json.getBoolean("result")) {
            return;
        }
        JSONArray dataArray = new JSONArray(json.getString("data"));
        FileLogger.debug(TAG, "Got " + dataArray.length() + " TrainingUnits");
        List<ScheduledWorkout> units = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            ScheduledWorkout unit = new ScheduledWorkout(dataArray.getJSONObject(i));
            unit.setFile(new File(DeviceConnection.StoragePaths.trainingProgramsDir(user) + "/" + unit.getFileName()));
            if (!unit.getFile().exists()) {
                downloadTrainingProgram(unit);
            }
            units.add(unit);
        }
        for (ScheduledWorkout unit : units) {
            Uri.Builder builder = query("canUpdateTrainingPlan")
                    .appendQueryParameter("planId", Integer.toString(unit.getTrainingPlanId()))
                    .appendQueryParameter("lastModifiedDate", unit.getLastModifiedDate());
            JSONObject update = request(builder);
            if (update.getBoolean("result") && update.getBoolean("data")) {
                downloadTrainingProgram(unit);
            }
        }
        user.setScheduledWorkouts(units);
    }

    private void syncTrainingPlans() throws IOException, JSONException {
        JSONObject json = request(query("getTrainingPlans"));
        if (json.getBoolean("result")) {
            JSONArray plansJson = json.getJSONArray("data");
            List<TrainingPlan> plans = new ArrayList<>();
            for (int i = 0; i < plansJson.length(); i++) {
                plans.add(new TrainingPlan(plansJson.getJSONObject(i)));
            }
            FileLogger.debug(TAG, "Got " + plans.size() + " TrainingPlans");
            user.setGoals(plans);
        }
    }

    private void downloadTrainingProgram(ScheduledWorkout unit) throws IOException, JSONException {
        File programFile = unit.getFile();
        // The name comes from the server: a name with ".." must not leave the programs folder.
        String basePath = new File(DeviceConnection.StoragePaths.trainingProgramsDir(user)).getCanonicalPath() + File.separator;
        if (!programFile.getCanonicalPath().startsWith(basePath)) {
            FileLogger.error(TAG, "Failed to download TrainingProgram: " + programFile + " is outside the training programs folder");
            return;
        }
        File programDir = programFile.getParentFile();
        if (!programDir.exists() && !programDir.mkdirs()) {
            FileLogger.error(TAG, "Failed to download TrainingProgram: could not create dir " + programDir);
            return;
        }
        Uri.Builder builder = query("downloadUserWorkoutExecutable")
                .appendQueryParameter("data[userWorkoutId]", Integer.toString(unit.getUserWorkoutId()))
                .appendQueryParameter("data[trainingPlanId]", Integer.toString(unit.getTrainingPlanId()));
        JSONObject json = request(builder);
        if (json.getBoolean("result")) {
            byte[] bytes = Base64.decode(json.getString("data"), Base64.DEFAULT);
            try (FileOutputStream out = new FileOutputStream(programFile)) {
                out.write(bytes);
            } catch (IOException e) {
                programFile.delete();
                throw e;
            }
        } else {
            FileLogger.error(TAG, "Failed to download TrainingProgram: " + json.optString("error", "unknown error"));
        }
    }

    /**
     * Saves each route the server lists as routes/route&lt;id&gt;.gpx.
     */
    private void downloadRoutes() throws IOException, JSONException {
        JSONObject jsonRoutes = request(query("getRoutes"));
        JSONArray routes = new JSONArray(jsonRoutes.getBoolean("result") ? jsonRoutes.getString("data") : "[]");
        for (int i = 0; i < routes.length(); i++) {
            String id = routes.getJSONObject(i).optString("id", "0");
            JSONObject jsonRoute = request(query("getRoute").appendQueryParameter("routeId", id));
            if (jsonRoute.getBoolean("result")) {
                JSONObject data = jsonRoute.getJSONObject("data");
                JSONObject meta = data.getJSONObject("routeMetadata");
                JSONArray waypoints = data.getJSONArray("routeWaypoints");

                GpxRoute route = new GpxRoute();
                route.setRouteId(meta.getInt("id"));
                route.setName(meta.getString("name"));
                route.setStart(meta.getString("start"));
                route.setEnd(meta.getString("end"));
                route.setLength(meta.getDouble("length"));
                route.setMaxElevation(meta.getDouble("maxElevation"));
                route.setMinElevation(meta.getDouble("minElevation"));
                route.setElevationGain(meta.getDouble("elevationGain"));
                route.setMaxSlope(meta.getDouble("maxSlope"));
                route.setAverageSlope(meta.getDouble("averageSlope"));
                route.setRoutePrecision(meta.getInt("routePrecision"));
                route.setRouteStatus(meta.getInt("status"));
                for (int j = 0; j < waypoints.length(); j++) {
                    JSONArray waypoint = waypoints.getJSONArray(j);
                    route.addWaypoint(waypoint.getDouble(0), waypoint.getDouble(1), waypoint.getDouble(2));
                }
                route.computeFilePath();
                route.writeToFile();
            }
        }
    }

    /**
     * Each column of the reply is text holding a JSON object; a missing one keeps the previous
     * summary.
     */
    private void downloadStats() throws IOException, JSONException {
        JSONObject json = request(query("getSummaryColumnData"));
        if (json.getBoolean("result")) {
            JSONObject data = json.getJSONObject("data");
            StatsSummary stats = new StatsSummary();
            stats.setLatest(new WorkoutStats(new JSONObject(data.getString("lastWO"))));
            stats.setThisWeek(new WorkoutStats(new JSONObject(data.getString("thisWeek"))));
            stats.setLastWeek(new WorkoutStats(new JSONObject(data.getString("lastWeeK"))));
            stats.setThisMonth(new WorkoutStats(new JSONObject(data.getString("thisMonth"))));
            stats.setLastMonth(new WorkoutStats(new JSONObject(data.getString("lastMonth"))));
            stats.setLastSixMonths(new WorkoutStats(new JSONObject(data.getString("last6Months"))));
            stats.setTrend(new WorkoutStats(new JSONObject(data.getString("trend"))));
            user.setStats(stats);
        }
    }
}
