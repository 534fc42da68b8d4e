/*
 * Shows the active user's past training sessions as a list, lets the user mark entries for
 * deletion, and starts a server sync with a progress display. ActivitiesListLoader scans each
 * session folder in the background and parses the first line of its performance log into an
 * ActivityItem; the fragment passes the result to ActivitiesListAdapter through the loader
 * callbacks. Check marks live in the ActivityItem objects. The delete button makes the adapter
 * rewrite each marked log with a deleted flag, update the matching TrainingRun, save the run list
 * and then reload. The sync button starts an upload task and a poller thread that counts unsynced
 * runs and posts progress to the UI through a Handler.
 */
package com.alvedor.rufus.gui.tab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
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
import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.dao.DaoException;
import com.alvedor.rufus.dao.shared_preferences.TrainingRunsDao;
import com.alvedor.rufus.environment.TrainingRun;
import com.alvedor.rufus.environment.User;
import com.alvedor.rufus.server.UserSessionManager;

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

public class UserActivitiesFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<UserActivitiesFragment.ActivityItem>>,
            View.OnClickListener{

    /**
     * Shared by the static nested loader and adapter classes as well as the fragment.
     */
    private static final String TAG = UserActivitiesFragment.class.getSimpleName();
    private com.alvedor.rufus.environment.System system;
    private ProgressBar progressBar = null;
    private TextView progressBarText = null;
    /**
     * Bound to the thread that constructs the fragment; the poller thread posts every progress-bar
     * change through it.
     */
    private Handler mHandler = new Handler();
    /**
     * The most recently started poller, interrupted when a new sync starts or the fragment is
     * destroyed.
     */
    private Thread progressPoller;
    /**
     * Unsynced run count taken once in onCreateView; it sets the bar's maximum and decides whether
     * a sync click starts a poller.
     */
    int pendingRuns;
    /**
     * Static so the static adapter class can read them in getView; they are set in onCreateView
     * before the list is populated.
     */
    private static int oddBgColor;
    private static int evenBgColor;
    private ActivitiesListAdapter mAdapter;

    /**
     * Background loader that turns each session folder of one user into an ActivityItem, dropping
     * unreadable and deleted ones, newest first.
     */
    public static class ActivitiesListLoader extends AsyncTaskLoader<List<ActivityItem>> {

        /**
         * Last delivered list, handed out again at once when loading restarts.
         */
        List<ActivityItem> mActivities;
        User user;

        public ActivitiesListLoader(Context context, User user) {
            super(context);
            this.user = user;
        }

        @Override
        public List<ActivityItem> loadInBackground() {
            // Stays empty when the sessions folder is missing or holds nothing.
            List<ActivityItem> activities = new ArrayList<>();
            File rootFolder = new File(com.alvedor.rufus.environment.System.SystemPaths.getUserSessionsPath(user));
            // listFiles returns null when the folder does not exist or is not a directory, so both
            // cases take the "not found" branch.
            File[] sessions = rootFolder.listFiles();
            if (sessions == null || sessions.length == 0) {
                Log.d(TAG, "Did not find sessions in " + rootFolder);
            } else {
                for (File session : sessions) {
                    // Plain files at this level are ignored; only session folders are searched.
                    if (session.isDirectory()) {
                        File[] performanceLogFiles =
                                session.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        // A suffix match, so a log with any prefix before this
                                        // name is accepted.
                                        return name.endsWith("training_performance_log.txt");
                                    }
                                });
                        if (performanceLogFiles == null || performanceLogFiles.length < 1) {
                            Log.w(TAG, "No activity / performance data in " + session);
                        } else {
                            // Only the first match is used, and listFiles gives no guaranteed
                            // order, so which log wins is not defined.
                            if (performanceLogFiles.length > 1) {
                                Log.w(TAG, "Multiple activity / performance data in " + session);
                            }
                            File performanceLogFile = performanceLogFiles[0];
                            ActivityItem activityItem = readActivityFile(performanceLogFile);
                            if (activityItem == null) {
                                Log.e(TAG, "Skipping invalid file " + performanceLogFile);
                            } else {
                                if (activities.contains(activityItem)) {
                                    Log.e(TAG, "Skipping duplicate file " + performanceLogFile);
                                } else if (activityItem.mIsMarked) {
                                    Log.d(TAG, "Skipping deleted activity " + performanceLogFile);
                                } else {
                                    activities.add(activityItem);
                                }
                            }
                        }
                    }
                }
                // Dates are compared as strings and the order is reversed, giving newest first for
                // zero-padded year.month.day strings; the sort is stable, so equal dates keep
                // their folder-listing order.
                Collections.sort(activities, Collections.reverseOrder(new CustomComparator()));
            }
            return activities;
        }

        @Override
        public void deliverResult(List<ActivityItem> activityList) {
            // The list is always stored, but it is pushed to the fragment only while the loader is
            // started.
            if (isReset()) {
                // The Loader has been reset; clean up.
                mActivities = null;
            }
            mActivities = activityList;
            if (isStarted()) {
                super.deliverResult(activityList);
            }
        }

        @Override
        protected void onStartLoading() {
            // The cached list shows at once, and a fresh scan is still forced on every start, so
            // the files on disk are reread.
            if (mActivities != null)
                deliverResult(mActivities);
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
            super.onStopLoading();
        }
        /**
         * Ascending string order on the date field; loadInBackground reverses it.
         */
        static public class CustomComparator implements Comparator<ActivityItem> {
            @Override
            public int compare(ActivityItem activity1, ActivityItem activity2) {
                return (activity1.getDate().compareTo(activity2.getDate()));
            }
        }

        /** Read an activity file and parse its contents.
         * Adds a "markedAsDeleted" field to the file if it is missing.
         * Returns null if the file is empty or invalid. */
        private ActivityItem readActivityFile(File activityLog) {
            // Stays null for a blank first line, which makes activityFromJSON return null so the
            // caller skips the file.
            JSONObject jsonActivity = null;
            String rawString;
            try {
                final BufferedReader reader = new BufferedReader(new FileReader(activityLog));
                // Only the first line is read; the whole activity is expected as one JSON object
                // on that line.
                rawString = reader.readLine();
                reader.close();
                if (rawString == null) {
                    // Empty File
                    return null;
                } else {
                    if (!rawString.equals("")) {
                        try {
                            // Any text before the first '{' is treated as a prefix and not parsed;
                            // with no '{', indexOf gives -1 and substring throws, which the catch
                            // below turns into a skip.
                            jsonActivity = new JSONObject(rawString.substring(
                                    rawString.indexOf('{')));
                            // Backfills the flag so that every parsed file carries it; the prefix
                            // is written back ahead of the new JSON text.
                            if (!jsonActivity.has(ActivityItem.MARKED_AS_DELETED_KEY)) {
                                jsonActivity.put(ActivityItem.MARKED_AS_DELETED_KEY, false);
                                BufferedWriter w = new BufferedWriter(new FileWriter(activityLog));
                                String rawStringPartial = rawString.substring(0, rawString.indexOf('{'));
                                w.write(rawStringPartial + jsonActivity.toString());
                                w.close();
                            }
                        } catch (JSONException | StringIndexOutOfBoundsException e) { // no '{' on the line
                            Log.e(TAG, "Error parsing activity file to JSON object!", e);
                            return null;
                        } catch (IOException ioe) {
                            Log.e(TAG, "Error creating marked as deleted field in activity file!", ioe);
                            return null;
                        }
                    }
                }
            } catch (IOException ioException) {
                Log.e(TAG, "Error reading activity file " + activityLog.getAbsolutePath(),
                        ioException);
                return null;
            }
            // The session folder's name is stored so that deletion can later find the matching
            // TrainingRun by folder.
            return ActivityItem.activityFromJSON(jsonActivity, this, activityLog.getAbsolutePath(),
                    activityLog.getParentFile().getName());
        }
    }

    /**
     * One parsed activity row. Every field is fixed at construction except the mark flag, which
     * the list check boxes toggle.
     */
    public static class ActivityItem {
        public static final String MARKED_AS_DELETED_KEY = "markedAsDeleted";
        private final ActivitiesListLoader mLoader;
        /**
         * On load it mirrors the file's deleted flag; afterwards it records the user's check mark,
         * which markActivitiesAsDeleted acts on.
         */
        private boolean mIsMarked;
        private final String mName;
        private final String mType;
        private final String mDate;
        private final String mTime;
        private final float mDuration;
        private final float mDistance;
        private final int mAltitude;
        private final float mAvgPace;
        private final float mAvgVelocity;
        private final float mMaxVelocity;
        /**
         * Heart rates and calories are kept as text so getView can show them without formatting.
         */
        private final String mAvgHeartRate;
        private final String mMaxHeartRate;
        private final String mCalories;
        private final String mAssociatedFilePath;
        /**
         * Session folder name, compared with TrainingRun.getFolder when marking a deletion.
         */
        private final String mParentDirectory;
        private final float mBestPace;

        /**
         * Shared by all items and incremented once for each parsed file, including files the
         * loader then drops as deleted.
         */
        private static int mActivitiesCounter;

        public ActivityItem(ActivitiesListLoader loader, boolean isMarked, String name, String type, String date, String time, float duration, float distance, int altitude, float avgPace, float bestPace, float avgVelocity, float maxVelocity, String avgHeartRate, String maxHeartRate, String calories, String associatedFilePath, String parentDirectory) {
            mLoader = loader;
            mIsMarked = isMarked;
            mName = name;
            mType = type;
            mDate = date;
            mTime = time;
            mDuration = duration;
            mDistance = distance;
            mAltitude = altitude;
            mAvgPace = avgPace;
            mAvgVelocity = avgVelocity;
            mMaxVelocity = maxVelocity;
            mAvgHeartRate = avgHeartRate;
            mMaxHeartRate = maxHeartRate;
            mCalories = calories;
            mAssociatedFilePath = associatedFilePath;
            mParentDirectory = parentDirectory;
            mBestPace = bestPace;
        }

        public boolean isMarked() {
            return mIsMarked;
        }

        public void setIsMarked(boolean isMarked) {
            mIsMarked = isMarked;
        }

        public String getName() {
            return mName;
        }

        public String getType() {
            return mType;
        }

        public String getDate() {
            return mDate;
        }

        public String getTime() {
            return mTime;
        }

        public float getDuration() {
            return mDuration;
        }

        public float getDistance() {
            return mDistance;
        }

        public int getAltitude() {
            return mAltitude;
        }

        public float getAvgPace() {
            return mAvgPace;
        }

        public float getAvgVelocity() {
            return mAvgVelocity;
        }

        public float getMaxVelocity() {
            return mMaxVelocity;
        }

        public String getAvgHeartRate() {
            return mAvgHeartRate;
        }

        public String getMaxHeartRate() {
            return mMaxHeartRate;
        }

        public String getCalories() {
            return mCalories;
        }

        public String getAssociatedFilePath() {
            return mAssociatedFilePath;
        }

        public static void resetActivitiesCounter() {
            ActivityItem.mActivitiesCounter = 0;
        }

        public String getmParentDirectory() {
            return mParentDirectory;
        }

        public float getBestPace() {
            return mBestPace;
        }

        /**
         * Create an ActivityItem from the given JSON Object.
         *
         * Currently supports the following keys:
         * "markedAsDeleted": bool --> ActivityItem.mIsMarked
         * "Type": String --> ActivityItem.mType
         * "AvgHR": int --> ActivityItem.mAvgHeartRate
         * "Date": String --> ActivityItem.mDate
         * "Time": String --> ActivityItem.mTime
         * "Duration": float --> ActivityItem.mDuration
         * "Distance": float --> ActivityItem.mDistance
         * "Calories": int --> ActivityItem.mCalories
         * "AvgVelocity": float --> ActivityItem.mAvgVelocity
         * "MaxVelocity": float --> ActivityItem.mMaxVelocity
         * "MaxHR": int --> ActivityItem.mMaxHeartRate
         * "MaxAltitude": float --> ActivityItem.mAltitude (int)
         * "BestPace": float --> ActivityItem.mBestPace
         * "AvgPace": float --> ActivityItem.mAvgPace
         *
         * @param jsonObject Activity file as a JSONObject.
         * @param loader The loader for the activities.
         * @param associatedFilePath Path to the associated file.
         * @return An ActivityItem if the JSONObject is not null.
         */
        public static ActivityItem activityFromJSON(JSONObject jsonObject, ActivitiesListLoader loader, String associatedFilePath, String parentDirectory) {
            ActivityItem item = null;
            if (jsonObject != null) {
                boolean isMarked = jsonObject.optBoolean(MARKED_AS_DELETED_KEY);
                // Pre-increment, so the first item after a reset is named "1", the next "2", and
                // so on.
                String name = String.valueOf(++ActivityItem.mActivitiesCounter);
                String type = jsonObject.optString("Type", "unknown");
                // A missing Date falls back to the current day from Clock.now, in the same
                // year.month.day form the sort relies on.
                String date = jsonObject.optString("Date",
                        new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(Clock.now())));
                String time = jsonObject.optString("Time", "00:00:00");
                float duration = (float) jsonObject.optDouble("Duration", 0);
                float distance = (float) jsonObject.optDouble("Distance", 0);
                // Missing keys give 0, so calories and heart rates show as "0" rather than empty.
                String calories = String.valueOf(jsonObject.optInt("Calories", 0));
                String avgHR = String.valueOf(jsonObject.optInt("AvgHR", 0));
                String maxHR = String.valueOf(jsonObject.optInt("MaxHR", 0));
                // The cast truncates toward zero, so an altitude of 12.9 becomes 12.
                int maxAltitude = (int) jsonObject.optDouble("MaxAltitude", 0);
                float avgVelocity = (float) jsonObject.optDouble("AvgVelocity", 0);
                float maxVelocity = (float) jsonObject.optDouble("MaxVelocity", 0);
                float avgPace = (float) jsonObject.optDouble("AvgPace", 0);
                float bestPace = (float) jsonObject.optDouble("BestPace", 0);
                item = new ActivityItem(loader, isMarked, name, type, date, time, duration,
                        distance, maxAltitude, avgPace, bestPace, avgVelocity, maxVelocity,
                        avgHR, maxHR, calories, associatedFilePath, parentDirectory);
            }
            return item;
        }
    }

    /**
     * Binds ActivityItems to list rows, keeps check marks in the items, and applies deletions to
     * the files and the user's training-run list.
     */
    public static class ActivitiesListAdapter extends ArrayAdapter<ActivityItem> {
        private final LayoutInflater mInflater;
        /**
         * User whose training-run list markAsDeleted searches and saves.
         */
        private User user;

        public ActivitiesListAdapter (Context context, User user) {
            super(context, R.layout.user_activities_list_item);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.user = user;
        }

        /**
         * A null list simply empties the adapter, which is what onLoaderReset relies on.
         */
        public void setData(List<ActivityItem> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        /**
         * Populate new items in the list.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            // A recycled row view is reused, so every field below is overwritten on each call.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.user_activities_list_item, parent, false);
            } else {
                view = convertView;
            }

            ActivityItem item = getItem(position);
            CheckBox checkBox = ((CheckBox) view.findViewById(R.id.activityItemCheckbox));
            checkBox.setChecked(item.isMarked());
            // A new listener is set on every bind because a recycled row can now show a different
            // position; it writes the box's state into the item so the mark survives scrolling.
            checkBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((ActivityItem) getItem(position))
                            .setIsMarked(((CheckBox)v.findViewById(R.id.activityItemCheckbox)).isChecked());
                }
            });

            ((TextView) view.findViewById(R.id.activityItemName)).setText(Integer.toString(position + 1));
            ((TextView) view.findViewById(R.id.activityItemType)).setText(item.getTime());
            ((TextView) view.findViewById(R.id.activityItemDate)).setText(item.getDate());

            // get hours, minutes and seconds (duration is given in minutes)
            int min = (int) item.getDuration();
            // Example: a duration of 125.5 minutes gives min 125, hrs 2, then min 5, and the
            // fraction 0.5 gives sec 30, shown as "2:05:30".
            int hrs = min / 60;
            min -= hrs * 60;
            int sec = (int) ((item.getDuration() - ((int) item.getDuration()))*60);
            // get minutes and seconds for pace
            float avgPace = item.getAvgPace();
            // Pace is split the same way: 5.75 gives paceSec 45 and then floor 5, shown as "5:45".
            int paceSec = (int) ((avgPace - (float) Math.floor(avgPace)) * 60);
            avgPace = (float) Math.floor(avgPace);
            // get minutes and seconds for best pace
            float bestPace = item.getBestPace();
            int bestPaceSec = (int) ((bestPace - (float) Math.floor(bestPace)) * 60);
            bestPace = (float) Math.floor(bestPace);

            ((TextView) view.findViewById(R.id.activityItemDuration)).setText(String.format(Locale.getDefault(), "%d:%02d:%02d", hrs, min, sec));
            ((TextView) view.findViewById(R.id.activityItemDistance)).setText(String.format(Locale.getDefault(), "%.2f", item.getDistance()));
            ((TextView) view.findViewById(R.id.activityItemBestPace)).setText(String.format(Locale.getDefault(), "%.0f:%02d", bestPace, bestPaceSec));
            ((TextView) view.findViewById(R.id.activityItemAvgPace)).setText(String.format(Locale.getDefault(), "%.0f:%02d", avgPace, paceSec));
            ((TextView) view.findViewById(R.id.activityItemAvgVelocity)).setText(String.format(Locale.getDefault(), "%.2f", item.getAvgVelocity()));
            ((TextView) view.findViewById(R.id.activityItemMaxVelocity)).setText(String.format(Locale.getDefault(), "%.2f", item.getMaxVelocity()));
            ((TextView) view.findViewById(R.id.activityItemAvgHeartRate)).setText(item.getAvgHeartRate());
            ((TextView) view.findViewById(R.id.activityItemMaxHeartRate)).setText(item.getMaxHeartRate());
            ((TextView) view.findViewById(R.id.activityItemCalories)).setText(item.getCalories());

            int color;

            // alternating rows have different colors
            if (position % 2 == 1) {
                color = UserActivitiesFragment.oddBgColor;
            }
            else {
                color = UserActivitiesFragment.evenBgColor;
            }

            View rowView = view.findViewById(R.id.activityRow);
            ((LinearLayout) rowView).setBackgroundColor(color);

            return view;
        }

        /**
         * Each marked item is processed on its own; a failure is only logged inside markAsDeleted,
         * and the loop continues with the rest.
         */
        public void markActivitiesAsDeleted() {
            for (int index = 0; index < getCount(); index++) {
                ActivityItem activity = this.getItem(index);
                if (activity == null) {
                    Log.w(TAG, "Skipping null ActivityItem");
                } else if (activity.isMarked()) {
                    markAsDeleted(activity);
                }
            }
        }

        /**
         * Close errors are logged and swallowed, so the finally blocks below cannot throw.
         */
        private static void close(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to close file: " + ex);
                }
            }
        }

        /**
         * Steps run in order: find the TrainingRun by folder, read the log, set the flag, rewrite
         * the log, flag the run, save the list. It returns false at the first failing step, and
         * steps already done are not undone.
         */
        private boolean markAsDeleted(ActivityItem activityItem) {
            if (activityItem == null) {
                return false;
            }

            String parentDirectory = activityItem.getmParentDirectory();
            TrainingRun trainingRunToMark = null;

            List<TrainingRun> synchronizedTrainingRunList = user.getTrainingRuns();
            // Locked because the poller thread iterates the same list in getTrainingRunsForUpload.
            synchronized (synchronizedTrainingRunList) {
                for (TrainingRun r : synchronizedTrainingRunList) {
                    if (parentDirectory.equals(r.getFolder())) {
                        trainingRunToMark = r;
                        break;
                    }
                }
                // With no matching run, the file is left untouched.
                if (trainingRunToMark == null) {
                    Log.e(TAG, "Failed to mark training run as deleted in list: " +
                            "could not find run in " + parentDirectory);
                    return false;
                }
            }
            File activityFile = new File(activityItem.getAssociatedFilePath());
            Log.d(TAG, "Marking activity as deleted! " + activityFile);

            String lineContents;

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(activityFile));
                lineContents = reader.readLine();
            } catch (IOException ioException) {
                Log.e(TAG, "Error reading file to mark activity deleted!" + ioException);
                return false;
            } finally {
                close(reader);
            }

            JSONObject jsonObject;
            try {
                // The same '{' split as in readActivityFile, so the file's prefix survives the
                // rewrite.
                jsonObject = new JSONObject(lineContents.substring(lineContents.indexOf('{')));
                jsonObject.put(ActivityItem.MARKED_AS_DELETED_KEY, true);
            } catch (JSONException jsonException) {
                Log.e(TAG, "Error parsing activity JSONObject from file to mark activity deleted!" + jsonException);
                return false;
            }

            BufferedWriter f = null;
            try {
                f = new BufferedWriter(new FileWriter(activityFile));
                f.write(lineContents.substring(0, lineContents.indexOf('{')) + jsonObject.toString());
            } catch (IOException ioException) {
                Log.e(TAG, "Error writing file to mark activity as deleted!" + ioException);
                return false;
            } finally {
                close(f);
            }

            // The run is marked deleted locally, and its deletion is flagged as not yet synced.
            trainingRunToMark.setDeleted(true);
            trainingRunToMark.setDeletedSynced(false);

            TrainingRunsDao trainingRunsDao = new TrainingRunsDao(RufusRegistry.getContext(), user.getUserId());
            try {
                // The whole list is saved, not just the changed run.
                trainingRunsDao.save(synchronizedTrainingRunList);
            } catch (DaoException e) {
                Log.e(TAG, "Failed to save TrainingRuns: " + e.getMessage());
                return false;
            }

            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root.
        rootView = inflater.inflate(R.layout.mainscreen_tab_useractivities, null);

        LinearLayout syncButton, deleteButton;

        deleteButton = (LinearLayout) rootView.findViewById(R.id.activitiesDeleteButton);
        syncButton = (LinearLayout) rootView.findViewById(R.id.activitiesSyncButton);

        deleteButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);

        // Restarts item naming at 1 before the first load.
        ActivityItem.resetActivitiesCounter();

        oddBgColor = ContextCompat.getColor(getActivity(), R.color.rufus_table_odd_row);
        evenBgColor = ContextCompat.getColor(getActivity(), R.color.rufus_table_even_row);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBarText = (TextView) rootView.findViewById(R.id.progress_bar_text);

        system = RufusRegistry.getInstance().getSystem();


        // Counted before the sync button can be pressed; the progress bar keeps this maximum even
        // if later syncs change the count.
        pendingRuns = getTrainingRunsForUpload();

        if (pendingRuns > 0)
            progressBar.setMax(pendingRuns);

        mAdapter = new ActivitiesListAdapter(getActivity(), system.getActiveUser());
        setListAdapter(mAdapter);

        // Loader id 0 is reused across recreations of the fragment; the delete handler looks it up
        // by the same id.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    private static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)RufusRegistry.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A connection still being set up also counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A tap anywhere on the row flips the box and copies its new state into the item, matching
        // a direct tap on the box.
        ActivityItem activityItem = (ActivityItem) mAdapter.getItem(position);
        if (activityItem != null) {
            CheckBox cb = (CheckBox) v.findViewById(R.id.activityItemCheckbox);
            if (cb != null) {
                cb.setChecked(!cb.isChecked());
                activityItem.setIsMarked(cb.isChecked());
            }
        }
    }

    @Override
    public Loader<List<ActivityItem>> onCreateLoader(int id, Bundle args) {
        // The loader is bound to whichever user is active when it is created.
        return new ActivitiesListLoader(getActivity(), system.getActiveUser());
    }

    @Override
    public void onLoadFinished(Loader<List<ActivityItem>> loader, List<ActivityItem> data) {
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ActivityItem>> loader) {
        mAdapter.setData(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Marks first, then resets the counter and forces loader 0 to rescan, so the deleted
            // entries disappear from the list.
            case R.id.activitiesDeleteButton:
                mAdapter.markActivitiesAsDeleted();
                UserActivitiesFragment.ActivityItem.resetActivitiesCounter();
                getLoaderManager().getLoader(0).forceLoad();
                // The state logger may not exist yet, so logging is skipped when it is null.
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui USER_ACTIVITIES null delete_button_clicked");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
                break;
            case R.id.activitiesSyncButton:
                if (RunFragment.getUsbAndRufusStateLogger() != null) {
                    RunFragment.getUsbAndRufusStateLogger().logValues("gui USER_ACTIVITIES null sync_button_clicked");
                    RunFragment.getUsbAndRufusStateLogger().flush();
                }
                // Offline, only a toast is shown; no task or poller starts.
                if (UserActivitiesFragment.isOnline()) {
                    UserSessionManager.AdditionalUserDataSyncTask additionalUserDataSyncTask;
                    additionalUserDataSyncTask = new UserSessionManager.AdditionalUserDataSyncTask(system.getActiveUser());
                    // Arguments are passed in the order callback URL, session id, then user id as
                    // text.
                    additionalUserDataSyncTask.execute(system.getServerCallBackURL(),
                            system.getServerSessionId(),
                            Integer.toString(system.getActiveUser().getUserId()));
                    // No poller starts when there were no pending runs at creation time.
                    if (pendingRuns > 0) {
                        updateProgressBar();
                    }
                }
                else {
                    Toast.makeText(getContext(), R.string.activityNoNetworkConnectionToast,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Polls every 100 ms on a new thread and stops when no unsynced runs remain or the network
     * drops, then hides the bar; an interrupt ends it at once. UI changes go through mHandler, which belongs to the thread that
     * created the fragment, never to the poller.
     */
    private void updateProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBarText.setVisibility(View.VISIBLE);

        // start a new thread that polls the number of pending training runs
        // and updates the progress bar's status; a second sync click ends the first poller

        if (progressPoller != null) {
            progressPoller.interrupt();
        }
        progressPoller = new Thread(new Runnable() {

            public void run() {
                // Baseline for progress; for example, 5 at start and 2 now shows 3 of 5 uploaded.
                final int numTrainingRunsForUploadAtStart = getTrainingRunsForUpload();
                while (true) {
                    final int numTrainingRunsForUpload = getTrainingRunsForUpload();
                    if (numTrainingRunsForUpload == 0) {
                        break;
                    }
                    if (UserActivitiesFragment.isOnline()) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                // The post may run after the fragment has left the screen, so the
                                // update is dropped then.
                                if (!isAdded()) {
                                    return; // the screen was left; getString needs it attached
                                }
                                final int numTrainingRunsUploaded = (numTrainingRunsForUploadAtStart -
                                        numTrainingRunsForUpload);
                                progressBarText.setText(getString(R.string.activitySyncMessage,
                                        numTrainingRunsUploaded, numTrainingRunsForUploadAtStart));
                                progressBar.setProgress(numTrainingRunsUploaded);
                            }
                        });
                    } else {
                        // Losing the network ends polling and falls through to hiding the bar.
                        break;
                    }

                    // The loop ends at zero pending runs, when offline, or when interrupted by a
                    // newer poller or the screen's destroy.
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e){
                        // An interrupt returns without the hide step; a replacing poller has
                        // already made the bar visible again.
                        return;
                    }
                }


                // Runs after zero pending runs or going offline, through the Handler because views
                // may only change on their own thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBarText.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        progressPoller.start();
    }

    @Override
    public void onDestroy() {
        // Stops a running poller so it does not keep posting to this fragment's views.
        if (progressPoller != null) {
            progressPoller.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Called from both the UI thread and the poller, so the list is read under its own lock.
     */
    private int getTrainingRunsForUpload() {
        // Determine how many training runs actually need to be uploaded
        int numTrainingRunsForUpload = 0;
        final User user = system.getActiveUser();

        List<TrainingRun> synchronizedTrainingRunList = user.getTrainingRuns();
        synchronized (synchronizedTrainingRunList) {
            for (TrainingRun t : synchronizedTrainingRunList) {
                if (!t.isRunSynced()) {
                    numTrainingRunsForUpload++;
                }
            }
        }
        return numTrainingRunsForUpload;
    }



}
