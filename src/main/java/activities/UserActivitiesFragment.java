/*
 * Shows the user's recorded training runs as a list, lets the user tick runs and delete them, and
 * starts an upload of runs that are not yet synced. onCreateView wires both buttons, counts
 * pending runs for the progress bar, builds the adapter and starts loader 0. ActivityLoader then
 * reads the first line of each session's performance log file on a background thread and turns it
 * into an ActivityItem. It sorts the items newest first and hands them to onLoadFinished, which
 * fills the adapter. The delete button makes the adapter write the deletion mark to disk for each
 * ticked item, then resets the item id counter and forces loader 0 to reload. The sync button
 * starts a SyncTask that saves the user profile when it finishes, plus a poller thread that drives
 * the progress bar from the count of still-invalid runs.
 */
package activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvedor.rufus.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.core.content.ContextCompat;

import app.registry.RufusRegistry;
import app.download.ServerClock;
import app.download.FileLogger;
import app.io.Saver;
import app.io.PreferencesException;
import app.prefs.TrainingRunStore;
import app.prefs.UserProfilePrefs;
import app.network.SyncTask;
import app.settings.DeviceConnection;
import app.settings.UserProfile;
import app.settings.TrainingRun;

/**
 * The fragment is its own loader callback and its own click listener for both buttons. Loader id 0
 * is used both by initLoader and by the forceLoad after a deletion, so the two ids must stay
 * equal.
 */
public class UserActivitiesFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<UserActivitiesFragment.ActivityItem>>, View.OnClickListener {
    /**
     * Shared with the static nested classes, which log through FileLogger with the same tag.
     */
    private static final String TAG = UserActivitiesFragment.class.getSimpleName();
    private ActivityAdapter adapter;
    /**
     * Static so that the static ActivityAdapter.getView can read the colors. Both are set in
     * onCreateView before the adapter exists; a row bound earlier would get 0.
     */
    private static int oddRowColor;
    private static int evenRowColor;
    /**
     * Taken from the registry in onCreateView and null before that, so pendingRunCount,
     * onCreateLoader and the sync path may only run after the view is created.
     */
    private DeviceConnection session;
    private ProgressBar progressBar = null;
    private TextView progressText = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the poller thread posts
     * every view change through it instead of touching the views itself.
     */
    private Handler handler = new Handler();
    /**
     * Holds the only poller that is kept; a newer sync click or onDestroy interrupts it.
     */
    private Thread syncProgressThread;
    /**
     * Pending-run count taken once in onCreateView; it sets the progress maximum and decides
     * whether a sync click shows progress at all.
     */
    int activityCount;

    /**
     * Uses the registry's context rather than the fragment's, so the poller thread can call it
     * while the fragment is detached; a connection that is still connecting counts as available.
     */
    private static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RufusRegistry.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Polls pendingRunCount every 100 ms on a background thread and shows how many runs have left
     * the pending state since polling began. Polling stops when the count reaches 0 or the network
     * goes away, and the views are then hidden. An interrupt during the sleep returns without
     * hiding them.
     */
    private void showSyncProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        // One poller at a time: a second sync click ends the first.
        if (syncProgressThread != null) {
            syncProgressThread.interrupt();
        }
        syncProgressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once, so progress is measured against the count at the start of this poll
                // and not against activityCount.
                int total = pendingRunCount();
                int remaining;
                while ( (remaining = pendingRunCount()) != 0) {
                    if (isNetworkAvailable()) {
                        // Copied into a final local because the posted runnable can only capture
                        // an effectively final value, and remaining changes on every pass.
                        final int pending = remaining;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return; // the screen was left; getString needs it attached
                                }
                                // Example: total 5 and pending 2 give uploaded 3, so the text
                                // shows 3 of 5 and the bar moves to 3 out of the maximum set in
                                // onCreateView.
                                int uploaded = total - pending;
                                progressText.setText(getString(R.string.activitySyncMessage, uploaded, total));
                                progressBar.setProgress(uploaded);
                            }
                        });
                        try {
                            // An interrupt that arrives outside the sleep leaves the thread's flag
                            // set, so the next sleep throws at once and the poller still ends
                            // here.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return; // a newer poller or the screen's destroy ended this one
                        }
                    } else {
                        // Losing the network only stops the polling and hides the views; the
                        // running SyncTask is left alone.
                        break;
                    }
                }
                // Reached after the count hits 0 or after a network loss; it hides both views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        progressText.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        syncProgressThread.start();
    }

    @Override
    public void onDestroy() {
        // Stops a poller that would otherwise keep reading the user's runs and posting to the
        // handler after the fragment is gone. A post already queued is caught by the isAdded
        // check.
        if (syncProgressThread != null) {
            syncProgressThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * A run whose isValid is false counts as awaiting sync. The run list object itself is the
     * lock, the same one markActivityDeleted takes, so the poller thread and a deletion do not
     * walk the list at the same time.
     */
    private int pendingRunCount() {
        UserProfile user = this.session.getUser();
        int count = 0;
        synchronized (user.getActivities()) {
            for (TrainingRun run : user.getActivities()) {
                if (!run.isValid()) {
                    // Sync pending
                    count++;
                }
            }
        }
        return count;
    }

    // This is where data from asynchronous query comes back
    public void onLoadFinished(Loader<List<UserActivitiesFragment.ActivityItem>> loader, List<ActivityItem> data) {
        // Replaces the whole adapter content with the loader's sorted result; there is no merging
        // with earlier rows.
        this.adapter.setActivities(data);
    }

    // Called when a previously created loader is being reset
    public void onLoaderReset(Loader<List<UserActivitiesFragment.ActivityItem>> loader) {
        // remove all reference to the data (that is about to be freed)
        this.adapter.setActivities(null);
    }

    /**
     * Both the id and the args are ignored; every loader reads the session directory of the
     * current session user.
     */
    public Loader<List<UserActivitiesFragment.ActivityItem>> onCreateLoader(int id, Bundle args) {
        return new ActivityLoader(getActivity(), session.getUser());
    }

    /**
     * Toggles the row's checkbox and copies the new state into the item. The mark lives in the
     * item, so getView can restore it when the row view is recycled.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        UserActivitiesFragment.ActivityItem item = this.adapter.getItem(position);
        // ArrayAdapter returns whatever was stored at the position, so a null entry in the loaded
        // list ends the click here.
        if (item == null) {
            return;
        }
        CheckBox cb = v.findViewById(R.id.activityItemCheckbox);
        if (cb != null) {
            cb.setChecked(!cb.isChecked());
            item.setMarkedAsDeleted(cb.isChecked());
        }
    }

    @Override
    public void onClick(View v) {
        // Both cases log the click to the run tab's state log only when that log exists, and flush
        // it at once.
        switch (v.getId()) {
            case R.id.activitiesDeleteButton:
                // Writes the marks to disk, then resets the counter so the reloaded items are
                // numbered from 1 again. The forced reload then drops the deleted runs, because
                // loadInBackground skips items whose file says markedAsDeleted. A failure on any
                // single item is only logged by the adapter.
                this.adapter.deleteMarkedActivities();
                ActivityItem.resetIdCounter();
                this.getLoaderManager().getLoader(0).forceLoad();
                if (RunTabFragment.getStateLog() != null) {
                    RunTabFragment.getStateLog().writeTimestampedLine("gui USER_ACTIVITIES null delete_button_clicked");
                    RunTabFragment.getStateLog().flush();
                }
                break;
            case R.id.activitiesSyncButton:
                if (RunTabFragment.getStateLog() != null) {
                    RunTabFragment.getStateLog().writeTimestampedLine("gui USER_ACTIVITIES null sync_button_clicked");
                    RunTabFragment.getStateLog().flush();
                }
                // SyncTask gets the server URL, the session id and the user id as a decimal
                // string. Its callback saveUser persists what the sync changed. The progress
                // poller starts only if runs were pending when the view was created.
                if (isNetworkAvailable()) {
                    new SyncTask(session.getUser(), result -> saveUser()).execute(session.getServerUrl(),
                            session.getServerSessionId(), Integer.toString(session.getUser().getUserId()));
                    if (activityCount > 0) {
                        this.showSyncProgress();
                    }
                } else {
                    Toast.makeText(this.getContext(), R.string.activityNoNetworkConnectionToast, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Keeps what the sync changed (server ids and synced flags of the runs, plans, units, stats).
    private void saveUser() {
        // The profile is rewritten with the flag set to true. A failure is only logged, so the
        // sync results then stay in memory only.
        try {
            new UserProfilePrefs(RufusRegistry.getContext(), session.getUser().getUserId()).write(session.getUser(), true);
        } catch (PreferencesException e) {
            FileLogger.error(TAG, "Failed to save user after sync: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the XML root are not applied.
        View rootView = inflater.inflate(
                R.layout.mainscreen_tab_useractivities, null);
        LinearLayout deleteButton = rootView.findViewById(R.id.activitiesDeleteButton);
        LinearLayout syncButton = rootView.findViewById(R.id.activitiesSyncButton);
        deleteButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        // Reset before initLoader so the items of the first load are numbered from 1.
        ActivityItem.resetIdCounter();
        // Resolved once per view creation into the static fields that getView reads.
        UserActivitiesFragment.oddRowColor = ContextCompat.getColor(this.getActivity(), R.color.rufus_table_odd_row);
        UserActivitiesFragment.evenRowColor = ContextCompat.getColor(this.getActivity(), R.color.rufus_table_even_row);
        progressBar = rootView.findViewById(R.id.progress_bar);
        progressText = rootView.findViewById(R.id.progress_bar_text);


        // Must come before pendingRunCount and the adapter, both of which read the session user.
        this.session = RufusRegistry.getInstance().getConnection();
        this.activityCount = this.pendingRunCount();
        // With no pending runs the bar keeps its layout maximum; showSyncProgress is then not
        // called by onClick.
        if (this.activityCount > 0) {
            progressBar.setMax(this.activityCount);
        }

        // The adapter starts empty. initLoader on the next line reconnects to an existing loader 0
        // or creates one through onCreateLoader, and its result arrives in onLoadFinished.
        this.adapter = new ActivityAdapter(this.getActivity(), this.session.getUser());
        this.setListAdapter(this.adapter);

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        this.getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    /**
     * Adapter class for populating the list view.
     */
    public static class ActivityAdapter extends ArrayAdapter<UserActivitiesFragment.ActivityItem> {

        /**
         * Taken from the context passed in, which is the hosting activity.
         */
        private final LayoutInflater inflater;
        /**
         * The user profile whose run list markActivityDeleted searches, edits and saves.
         */
        private UserProfile trainingLog;

        public ActivityAdapter(Context context, UserProfile trainingLog) {
            super(context, R.layout.user_activities_list_item);
            this.inflater = (LayoutInflater) context.getSystemService(
                    context.LAYOUT_INFLATER_SERVICE);
            this.trainingLog = trainingLog;
        }

        /**
         * Logs close errors instead of throwing, so a failing close inside a finally block cannot
         * replace the result the caller already chose.
         */
        private static void closeQuietly(Closeable closeable) {
            if (closeable == null) {
                return;
            }

            try {
                closeable.close();
            } catch (IOException e) {
                FileLogger.error(TAG, "Failed to close file: " + e);
            }
        }

        /**
         * Marks one activity deleted in three places, in this order: its performance file, its
         * TrainingRun entry, and the saved run list. Returns false at the first step that fails.
         * Earlier steps are not undone.
         */
        private boolean markActivityDeleted(ActivityItem activityItem) {
            if (activityItem == null) {
                return false;
            }

            // runId is the name of the session folder that holds the performance file, set by the
            // loader; it is matched against each TrainingRun's folder.
            String runId = activityItem.getRunId();
            List<TrainingRun> trainingRuns = this.trainingLog.getActivities();
            TrainingRun oldRun = null;

            // Locks the same list object that pendingRunCount locks on the poller thread.
            synchronized (trainingRuns) {
                for (TrainingRun run : trainingRuns) {
                    if (runId.equals(run.getFolder())) {
                        oldRun = run;
                        break;
                    }
                }
            }

            if (oldRun == null) {
                FileLogger.error(TAG, "Failed to mark training run as deleted in list: could not find run in " + runId);
                return false;
            }

            // The same performance file the loader parsed, taken from the item's stored absolute
            // path.
            File file = new File(activityItem.getFilePath());

            FileLogger.debug(TAG, "Marking activity as deleted! " + file);

            BufferedReader in = null;
            // Only the first line is read, matching what the loader parses.
            String content = null;
            try {
                in = new BufferedReader(new FileReader(file));
                // Only the first line will be parsed
                content = in.readLine();
            } catch (IOException e) {
                FileLogger.error(TAG, "Error reading file to mark activity deleted!" + e);
                return false;
            } finally {
                closeQuietly(in);
            }

            JSONObject runJson = null;
            try {
                // The JSON starts at the first '{'. Any text before it is kept and written back
                // unchanged in front of the updated object, so a line of the form prefix{...}
                // becomes prefix{...,"markedAsDeleted":true}.
                runJson = new JSONObject(content.substring(content.indexOf('{')));
                runJson.put("markedAsDeleted", true);
            } catch (JSONException e) {
                FileLogger.error(TAG, "Error parsing activity JSONObject from file to mark activity deleted!" + e);
                return false;
            }

            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(file));
                out.write(content.substring(0, content.indexOf('{')) + runJson.toString());
            } catch (IOException e) {
                FileLogger.error(TAG, "Error writing file to mark activity as deleted!" + e);
                return false;
            } finally {
                closeQuietly(out);
            }

            // Only after the file write succeeds is the in-memory run flagged and disabled, and
            // then the whole run list is saved for this user id.
            oldRun.setDeleted(true);
            oldRun.setEnabled(false);
            Saver<List<TrainingRun>> saver = new TrainingRunStore(RufusRegistry.getContext(), this.trainingLog.getUserId());
            try {
                saver.save(trainingRuns);
            } catch (PreferencesException e) {
                FileLogger.error(TAG, "Failed to save TrainingRuns: " + e.getMessage());
                return false;
            }

            return true;
        }

        /**
         * Walks every row and handles only the ticked ones; the boolean result of
         * markActivityDeleted is not checked. The rows stay in the adapter until the reload that
         * onClick forces.
         */
        public void deleteMarkedActivities() {
            for (int i = 0; i < this.getCount(); i++) {
                ActivityItem activityItem = this.getItem(i);
                if (activityItem == null) {
                    FileLogger.warn(TAG, "Skipping null ActivityItem");
                    continue;
                }

                if (!activityItem.isMarkedAsDeleted()) {
                    continue;
                }
                this.markActivityDeleted(activityItem);
            }
        }

        /**
         * Shared by onLoadFinished and onLoaderReset; null leaves the list empty.
         */
        public void setActivities(List<ActivityItem> data) {
            this.clear();
            if (data != null) {
                this.addAll(data);
            }
        }


        /**
         * Binds one row. Every field is set on each call because a recycled view still shows the
         * values of its previous row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuse an old view if we can, otherwise create a new one.
            if (convertView == null) {
                convertView = this.inflater.inflate(
                        R.layout.user_activities_list_item, parent, false);
            }
            ActivityItem item = this.getItem(position);
            CheckBox activityDeletedCB = convertView.findViewById(R.id.activityItemCheckbox);
            // Restores the tick from the item, since a recycled checkbox keeps the state of the
            // row it last showed.
            activityDeletedCB.setChecked(item.isMarkedAsDeleted());
            // A new listener is set on each bind and captures this bind's position. v is the
            // checkbox itself, and findViewById on a view returns the view when its own id
            // matches.
            activityDeletedCB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ActivityItem activityItem = ActivityAdapter.this.getItem(position);
                    CheckBox cb = v.findViewById(R.id.activityItemCheckbox);
                    activityItem.setMarkedAsDeleted(cb.isChecked());
                }
            });;
            ((TextView) convertView.findViewById(R.id.activityItemName)).setText(Integer.toString(position+1));
            ((TextView) convertView.findViewById(R.id.activityItemType)).setText(item.getType());
            ((TextView) convertView.findViewById(R.id.activityItemDate)).setText(item.getDate());
            // Duration is in minutes with a fraction. hrs is the whole hours, min the total whole
            // minutes, and sek the seconds from the fraction. Example: 75.5 gives hrs 1, min 75
            // and sek 30, printed below as 1:15:30.
            int hrs = (int) item.getDuration() / 60;
            int min = (int) item.getDuration();
            int sek = (int) ((item.getDuration() - min) * 60);
            // Paces are minutes with a fraction. Example: 5.25 floors to 5 with 15 seconds left
            // over, printed as 5:15. Flooring first keeps "%.0f" from rounding the minutes up.
            float avgPFloat = item.getAvgPace();
            float avgPInt = (float) Math.floor(avgPFloat);
            int avgPSec = (int) ((avgPFloat - avgPInt) * 60);
            float bestPFloat = item.getBestPace();
            float bestPInt = (float) Math.floor(bestPFloat);
            int bestPSec = (int) ((bestPFloat - bestPInt) * 60);
            ((TextView) convertView.findViewById(R.id.activityItemDuration)).setText(String.format(Locale.getDefault(), "%d:%02d:%02d", hrs, min - hrs * 60, sek));
            ((TextView) convertView.findViewById(R.id.activityItemDistance)).setText(String.format(Locale.getDefault(), "%.2f", item.getDistance()));
            ((TextView) convertView.findViewById(R.id.activityItemBestPace)).setText(String.format(Locale.getDefault(), "%.0f:%02d", bestPInt, bestPSec));
            ((TextView) convertView.findViewById(R.id.activityItemAvgPace)).setText(String.format(Locale.getDefault(), "%.0f:%02d", avgPInt, avgPSec));
            ((TextView) convertView.findViewById(R.id.activityItemAvgVelocity)).setText(String.format(Locale.getDefault(), "%.2f", item.getAvgVelocity()));
            ((TextView) convertView.findViewById(R.id.activityItemMaxVelocity)).setText(String.format(Locale.getDefault(), "%.2f", item.getMaxVelocity()));
            ((TextView) convertView.findViewById(R.id.activityItemAvgHeartRate)).setText(item.getAvgHeartRate());
            ((TextView) convertView.findViewById(R.id.activityItemMaxHeartRate)).setText(item.getMaxHeartRate());
            ((TextView) convertView.findViewById(R.id.activityItemCalories)).setText(item.getCalories());
            // Row 0 counts as even, so the list starts with the even-row color and then
            // alternates.
            int bgColor = (position % 2 == 1) ? UserActivitiesFragment.oddRowColor : UserActivitiesFragment.evenRowColor;
            ((LinearLayout) convertView.findViewById(R.id.activityRow)).setBackgroundColor(bgColor);
            return convertView;
        }

    }

    /**
     * Builds the item list off the UI thread and keeps the last result in loadedItems so a
     * restarted loader can show it at once while it reloads.
     */
    public static class ActivityLoader extends AsyncTaskLoader<List<ActivityItem>> {

        /**
         * Compares the date strings as text. For dates in the yyyy.MM.dd form that fromJson uses
         * as its fallback, text order equals calendar order.
         */
        public static class ActivityDateComparator implements Comparator<ActivityItem> {

            public int compare(ActivityItem arg0, ActivityItem arg1) {
                return arg0.getDate().compareTo(arg1.getDate());
            }
        }
        /**
         * The last delivered result, handed out again in onStartLoading.
         */
        List<ActivityItem> loadedItems;
        UserProfile trainingLog;

        public ActivityLoader(Context context, UserProfile trainingLog) {
            super(context);
            this.trainingLog = trainingLog;
        }

        /* Takes a performance file path.
        * Parses that file and returns an ActivityItem object.
        * */
        private ActivityItem parseActivityFile(File filePath) {
            // Returns null for a file that cannot be read, is empty, or has no parsable JSON on
            // its first line. If the markedAsDeleted key is missing it is added as false and the
            // file is rewritten, so parsing can change the file on disk.
            String content = null;
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(filePath));
                // Only the first line will be parsed
                content = in.readLine();
                // Closed only on success; an exception thrown by readLine skips this close.
                in.close();
            } catch (IOException e) {
                FileLogger.error(TAG, "Error reading activity file " + filePath.getAbsolutePath(), e);
                return null;
            }
            if (content == null) {
                // Empty file, skip it
                return null;
            }
            JSONObject activityJson = null;
            // A blank first line leaves activityJson null, so fromJson returns null and
            // loadInBackground skips the file as invalid.
            if (!content.equals("")) {
                try {
                    // With no '{' on the line, indexOf gives -1 and substring(-1) throws
                    // StringIndexOutOfBoundsException, which is caught below.
                    activityJson = new JSONObject(content.substring(content.indexOf('{')));
                    if (!activityJson.has("markedAsDeleted")) {
                        // If this field is missing, add it at this point.
                        activityJson.put("markedAsDeleted", false);
                        BufferedWriter out = new BufferedWriter(new FileWriter(filePath));
                        out.write(content.substring(0, content.indexOf('{')) + activityJson.toString());
                        out.close();
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) { // no '{' on the line: not an activity
                    FileLogger.error(TAG, "Error parsing activity file to JSON object!", e);
                    return null;
                } catch (IOException e) {
                    FileLogger.error(TAG, "Error creating marked as deleted field in activity file!", e);
                    return null;
                }
            }
            // The name of the parent folder becomes the item's runId, which markActivityDeleted
            // matches against TrainingRun folders.
            return ActivityItem.fromJson(activityJson, this, filePath.getAbsolutePath(), filePath.getParentFile().getName());
        }

        @Override
        public void deliverResult(List<ActivityItem> data) {
            if (this.isReset()) {
                // An async query came in while the loader is reset,
                // the data will never be used.
                this.loadedItems = null;
            }
            this.loadedItems = data;   // remember the data, if any

            if (this.isStarted()) {
                // this gets the data displayed on the proper place
                super.deliverResult(data);
            }
        }

        @Override
        public List<ActivityItem> loadInBackground() {
            List<ActivityItem> activities = new ArrayList<ActivityItem>();
            File sessionsDirectoryPath = new File(DeviceConnection.StoragePaths.sessionsDir(this.trainingLog));
            File[] sessionsDirectories = sessionsDirectoryPath.listFiles();
            if ((sessionsDirectories == null) || (sessionsDirectories.length == 0)) {
                FileLogger.debug(TAG, "Did not find sessions in " + sessionsDirectoryPath);
                return activities;
            }
            for (File sessionPath : sessionsDirectories) {
                if (!sessionPath.isDirectory()) {
                    continue;
                }
                File[] files = sessionPath.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith("training_performance_log.txt");
                    }
                });
                if ((files == null) || (files.length < 1)) {
                    FileLogger.warn(TAG, "No activity / performance data in " + sessionPath);
                    continue;
                }
                if (files.length > 1) {
                    FileLogger.warn(TAG, "Multiple activity / performance data in " + sessionPath);
                }
                ActivityItem activityItem = this.parseActivityFile(files[0]);
                if (activityItem == null) {
                    FileLogger.error(TAG, "Skipping invalid file " + files[0]);
                }
                else if (activities.contains(activityItem)) {
                    FileLogger.error(TAG, "Skipping duplicate file " + files[0]);
                } else if (activityItem.markedAsDeleted) {
                    // It should be noted that the activityItem might store information about more than the path to the file
                    // i.e. It caches basic information about the activity
                    FileLogger.debug(TAG, "Skipping deleted activity " + files[0]);
                } else {
                    // new valid activity discovered!
                    activities.add(activityItem);
                }
            }
            // The reversed comparator puts the newest date first.
            Collections.sort(activities, Collections.reverseOrder(new ActivityDateComparator()));
            return activities;
        }

        /*
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            // A cached result is shown right away and a fresh load is still forced on every start,
            // so files changed while the screen was stopped are picked up.
            if (this.loadedItems != null) {
                // If we currently have a result available, deliver it immediately.
                this.deliverResult(this.loadedItems);
            }

            if (true) {
                // Always start a load.
                this.forceLoad();
            }
        }

        /*
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            this.cancelLoad();
            // Any running load is cancelled before the base class marks the loader stopped.
            super.onStopLoading();
        }
    }

    /**
     * Display values for one list row, read from a performance file's JSON line. markedAsDeleted
     * is the only field that changes after construction; the checkboxes toggle it.
     */
    public static class ActivityItem {
        /**
         * Static and shared by all loads. fromJson increments it once per parsed item, and the
         * fragment resets it to 0 at view creation and after each deletion.
         */
        private static int idCounter = 0;
        private final float avgPace;
        private final String date;
        private final String type;
        private final float duration;
        private final float distance;
        private final String avgHeartRate;
        private final String maxHeartRate;
        private final float avgVelocity;
        private final float maxVelocity;
        private final String calories;
        private boolean markedAsDeleted;
        private final String runId;
        private final float bestPace;
        private final String filePath;

        /**
         * Stores the given values; the session folder name is kept as runId.
         */
        public ActivityItem(ActivityLoader loader, boolean markedAsDeleted, String id, String trainingName, String date, String time, float duration, float distance, int altitude, float avgPace, float bestPace, float avgVelocity, float maxVelocity, String avgHeartRate, String maxHeartRate, String calories, String filePath, String trainings_folder) {
            this.markedAsDeleted = markedAsDeleted;
            this.date = date;
            this.type = trainingName;
            this.duration = duration;
            this.distance = distance;
            this.avgPace = avgPace;
            this.avgVelocity = avgVelocity;
            this.maxVelocity = maxVelocity;
            this.avgHeartRate = avgHeartRate;
            this.maxHeartRate = maxHeartRate;
            this.calories = calories;
            this.filePath = filePath;
            this.runId = trainings_folder;
            this.bestPace = bestPace;
        }

        /**
         * Returns null for null JSON. Missing keys fall back to defaults: Type becomes "unknown",
         * Date becomes the current ServerClock time formatted as yyyy.MM.dd, and numbers become 0.
         * Calories and heart rates are read as ints and kept as strings for direct display, so a
         * stored 312.7 shows as "312".
         */
        public static ActivityItem fromJson(JSONObject activityJson, ActivityLoader fetcher, String filePath, String trainings_folder) {
            ActivityItem activityItem = null;
            if (activityJson != null) {
                boolean markedAsDeleted = activityJson.optBoolean("markedAsDeleted");
                // Pre-increment, so after a reset the first item gets "1".
                String id = String.valueOf(++ActivityItem.idCounter);
                String activity = activityJson.optString("Type", "unknown");
                String date = activityJson.optString("Date", new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(ServerClock.getCurrentTime())));
                String time = activityJson.optString("Time", "00:00:00");
                float duration = (float) activityJson.optDouble("Duration", 0d);
                float distance = (float) activityJson.optDouble("Distance", 0d);
                String calories = String.valueOf(activityJson.optInt("Calories", 0));
                String avgHR = String.valueOf(activityJson.optInt("AvgHR", 0));
                String maxHR = String.valueOf(activityJson.optInt("MaxHR", 0));
                int altitude = (int) activityJson.optDouble("MaxAltitude", 0d);
                float avgVel = (float) activityJson.optDouble("AvgVelocity", 0d);
                float maxVel = (float) activityJson.optDouble("MaxVelocity", 0d);
                float avgPace = (float) activityJson.optDouble("AvgPace", 0d);
                float bestPace = (float) activityJson.optDouble("BestPace", 0d);
                activityItem = new ActivityItem(fetcher, markedAsDeleted, id, activity, date, time, duration, distance, altitude, avgPace, bestPace, avgVel, maxVel, avgHR, maxHR, calories, filePath, trainings_folder);
            }
            return activityItem;
        }

        /**
         * Called by the fragment before the first load and before the reload that follows a
         * deletion.
         */
        public static void resetIdCounter() {
            ActivityItem.idCounter = 0;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getAvgHeartRate() {
            return this.avgHeartRate;
        }

        public float getAvgPace() {
            return this.avgPace;
        }

        public float getAvgVelocity() {
            return this.avgVelocity;
        }

        public float getBestPace() {
            return this.bestPace;
        }

        public String getCalories() {
            return this.calories;
        }

        public String getDate() {
            return this.date;
        }

        public float getDistance() {
            return this.distance;
        }

        public float getDuration() {
            return this.duration;
        }

        public String getMaxHeartRate() {
            return this.maxHeartRate;
        }

        public float getMaxVelocity() {
            return this.maxVelocity;
        }

        public String getType() {
            return this.type;
        }

        public String getRunId() {
            return this.runId;
        }

        public boolean isMarkedAsDeleted() {
            return this.markedAsDeleted;
        }

        /**
         * Changes only the in-memory item; the file and the saved run list change only when
         * markActivityDeleted runs.
         */
        public void setMarkedAsDeleted(boolean markedAsDeleted) {
            this.markedAsDeleted = markedAsDeleted;
        }

    }
}
