package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.fragment.app.Fragment;
import activities.SettingsFragment;
import activities.UserActivitiesFragment;
import app.download.FileLogger;
import app.io.PreferencesException;
import app.prefs.SettingsStore;
import app.prefs.TrainingRunStore;
import app.prefs.UserProfilePrefs;
import app.registry.RufusRegistry;
import app.settings.TrainingRun;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.UserProfile;
import com.alvedor.rufus.gui.screen.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.AppServer;

/** Log in, profile and settings, activities: through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        grant();
        data = tmp.newFolder("server");
        server = AppServer.startCopy(new File("stubs/host/standin/server-data"), data);
    }

    @After
    public void tearDown() {
        stop(server);
    }

    /** Stops the server once the app's tasks (a login's sync...) have ended: a result posted after the test would reach the next one. */
    static void stop(AppServer server) {
        for (int i = 0; i < 200 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0; i++) {
            LockSupport.parkNanos(50_000_000L);
        }
        server.stop();
    }

    /** The sync that follows an online login (plans, workouts, routes...) has ended and reported. */
    static boolean synced(MainActivity a) {
        AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(a, "additionalDataSyncTask");
        return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void onlineLoginShowsTheServersProfileSaveUploadsAndSyncDownloads() throws Exception {
        MainActivity a = login("runner@example.com", "rufus-run");
        EditText firstName = a.findViewById(R.id.firstNameEditText);
        waitFor(() -> "Anna".contentEquals(firstName.getText()));
        assertEquals("185", ((TextView) a.findViewById(R.id.maximumHeartRateEditText)).getText().toString());

        firstName.setText("Anne");
        a.findViewById(R.id.profileSaveButton).performClick();
        waitFor(() -> "Anne".equals(stored("profile.json").optString("firstName")));

        // Edited on the server later: Sync brings it.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        Files.write(new File(data, "users/101/profile.json").toPath(),
                stored("profile.json").put("lastName", "Miller").put("lastModifiedDate", later).toString().getBytes());
        a.findViewById(R.id.profileSyncButton).performClick();
        TextView lastName = a.findViewById(R.id.lastNameEditText);
        waitFor(() -> "Miller".contentEquals(lastName.getText()));
    }

    @Test
    public void eachChangedSettingIsStoredTakesEffectAndReachesTheServer() throws Exception {
        MainActivity a = login("runner@example.com", "rufus-run");
        SettingsFragment tab = fragment(a, SettingsFragment.class);
        SettingsModel settings = RufusRegistry.getInstance().getConnection().getUser().getPreferences();
        ((ListPreference) tab.findPreference("prefUnits")).setValue("IMPERIAL");
        ((EditTextPreference) tab.findPreference("prefHeartRatePlotMax")).setText("175.0");
        ((CheckBoxPreference) tab.findPreference("prefEnableDebugOutput")).setChecked(true);
        ((CheckBoxPreference) tab.findPreference("prefIsDryRun")).setChecked(true);

        assertEquals(SettingsModel.UnitSystem.IMPERIAL, settings.getUnits());
        assertEquals(175.0, settings.getPlotParameters().getMaxHeartRate(), 0);
        assertTrue(FileLogger.isOpen());
        assertEquals("IMPERIAL", new UserProfilePrefs(a, 101).getPrefs().getString("prefUnits", null));
        assertTrue(SettingsStore.getPreferences(a).getBoolean("prefIsDryRun", false));
        assertTrue(RufusRegistry.getInstance().getConnection().isDryRunEnabled());

        a.findViewById(R.id.profileSaveButton).performClick(); // uploads the profile and the settings
        waitFor(() -> "2".equals(stored("settings.json").optString("meassurmentSystem")));
        assertEquals(175.0, stored("settings.json").getDouble("plotMaxHr"), 0);

        // Last and without idling: the recreation it posts would also reach activities left by other tests.
        ((ListPreference) tab.findPreference("prefNightMode")).setValue("YES");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) tab.findPreference("prefNightMode")).setValue("AUTO");
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersTextAndRegisterOpensTheBrowser() {
        login("runner@example.com", "wrong");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Wrong e-mail address or password", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.buttonRegister).performClick();
        Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.register.example/", browser.getDataString());
    }

    @Test
    public void autoLoginAtTheNextStartFallsBackToTheLoginCacheWhenOffline() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.autoLoginCheckbox)).setChecked(true);
        submit(d, "runner@example.com", "rufus-run");
        MainActivity first = a;
        waitFor(() -> synced(first)); // its result would otherwise reach this start's screens after the next start
        server.stop();

        RuntimeEnvironment.getApplication().onCreate(); // the next start reads the stored settings and login cache
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> RufusRegistry.getInstance().getConnection().getUser() != null);
        assertEquals(101, RufusRegistry.getInstance().getConnection().getUser().getUserId());
        assertEquals("Anna", ((TextView) a.findViewById(R.id.firstNameEditText)).getText().toString());
    }

    @Test
    public void activitiesTabListsSessionsNewestFirstAndSyncUploadsAndDownloads() throws Exception {
        String[] folders = {"2025-01-05_10-00-00", "2025-01-06_18-30-00"};
        File sessions = new File(DeviceConnection.StoragePaths.userDir(101), "sessions");
        // the storage folder is the first test's for the whole JVM: sessions that other tests recorded for this user go first
        if (sessions.exists()) try (Stream<Path> old = Files.walk(sessions.toPath())) { old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        for (String folder : folders) {
            File dir = new File(sessions, folder);
            dir.mkdirs();
            Files.write(new File(dir, "manual_speed_mode_training_performance_log.txt").toPath(),
                    ("{\"Type\":\"Velocity control\",\"Date\":\"" + folder.substring(0, 10).replace('-', '.') + "\",\"Distance\":5.0}").getBytes());
            Files.write(new File(dir, "activity_data_log.csv").toPath(), "# speed, distance\n".getBytes());
        }
        File notes = new File(sessions, "2025-01-04_08-00-00"); // a log whose first line holds no JSON is not listed
        notes.mkdirs();
        Files.write(new File(notes, "manual_speed_mode_training_performance_log.txt").toPath(), "speed log\n".getBytes());
        MainActivity a = login("runner@example.com", "rufus-run");
        UserProfile user = RufusRegistry.getInstance().getConnection().getUser();
        // The sync after login brings the plans, workouts and their programs, routes and statistics; tab 0 shows them.
        TextView latest = a.findViewById(R.id.overviewLatest).findViewById(R.id.overviewWorkouts);
        waitFor(() -> "1".contentEquals(latest.getText()));
        assertEquals("3-1-easy-run.rte", user.getScheduledWorkouts().get(0).getFileName());
        assertTrue(new File(DeviceConnection.StoragePaths.trainingProgramsDir(user), "3-1-easy-run.rte").exists());
        assertEquals("10 km in 8 weeks", user.getGoals().get(0).getName());
        assertTrue(new File(DeviceConnection.StoragePaths.routesDir(user)).list().length > 0);

        for (String folder : folders) { // as TrainingActivity records a session
            TrainingRun run = new TrainingRun();
            run.setUserId(101);
            run.setTimeStart(new Date());
            run.setTimeEnd(new Date());
            run.setFolder(folder);
            run.setFileName("manual_speed_mode_training_performance_log.txt");
            run.setNumberOfFiles(2);
            run.setFinished(true);
            user.getActivities().add(run);
        }
        UserActivitiesFragment tab = fragment(a, UserActivitiesFragment.class);
        ListAdapter list = tab.getListAdapter();
        waitFor(() -> list.getCount() == 2);
        assertEquals("2025.01.06", ((UserActivitiesFragment.ActivityItem) list.getItem(0)).getDate());
        assertEquals("Velocity control", ((TextView) list.getView(0, null, tab.getListView()).findViewById(R.id.activityItemType)).getText().toString());

        a.findViewById(R.id.activitiesSyncButton).performClick();
        waitFor(() -> stored("activities.json", 2).optInt("complete") == 1);
        assertEquals(folders[1], stored("activities.json", 2).getString("folder"));
        assertTrue(new File(data, "users/101/sessions/" + folders[1] + "/activity_data_log.csv").exists());
        waitFor(() -> savedRunIds(a).equals("[1, 2, 3]")); // the tab keeps what the sync changed

        ((UserActivitiesFragment.ActivityItem) list.getItem(1)).setMarkedAsDeleted(true);
        a.findViewById(R.id.activitiesDeleteButton).performClick();
        waitFor(() -> list.getCount() == 1);
        a.findViewById(R.id.activitiesSyncButton).performClick();
        waitFor(() -> stored("activities.json", 1).optInt("deleted") == 1);
        assertEquals(0, stored("activities.json", 2).optInt("deleted"));
    }

    @Test
    public void leavingTheActivitiesTabWhileARunAwaitsUploadEndsItsProgressPoller() throws Exception {
        MainActivity a = login("runner@example.com", "rufus-run");
        waitFor(() -> synced(a));
        TrainingRun run = new TrainingRun(); // recorded, no server id yet: pending
        run.setUserId(101);
        run.setTimeStart(new Date());
        run.setTimeEnd(new Date());
        run.setFolder("2025-01-07_07-00-00");
        RufusRegistry.getInstance().getConnection().getUser().getActivities().add(run);
        stop(server); // the upload cannot get through, so the run stays pending
        UserActivitiesFragment tab = fragment(a, UserActivitiesFragment.class);
        a.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(tab).commitNow(); // its view counts the pending run
        a.findViewById(R.id.activitiesSyncButton).performClick();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        a.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(); // progress posted after the tab left is not shown
        Thread poller = ReflectionHelpers.getField(tab, "syncProgressThread");
        poller.join(2000);
        assertFalse(poller.isAlive());
    }

    private static String savedRunIds(MainActivity a) {
        try {
            return new TrainingRunStore(a, 101).loadTrainingRuns(false).stream().map(TrainingRun::getActivityId).collect(Collectors.toList()).toString();
        } catch (PreferencesException e) {
            return e.getMessage();
        }
    }

    private JSONObject stored(String name, int i) {
        try {
            return new JSONArray(new String(Files.readAllBytes(new File(data, "users/101/" + name).toPath()))).getJSONObject(i);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static <T extends Fragment> T fragment(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private JSONObject stored(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(data, "users/101/" + name).toPath())));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the app and logs in with the login dialog (storage and location permissions granted, GPS on). */
    static MainActivity login(String user, String password) {
        grant();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText pw = submit(d, user, password);
        waitFor(() -> !d.isShowing() || pw.getError() != null);
        return a;
    }

    private static EditText submit(Dialog d, String user, String password) {
        EditText pw = d.findViewById(R.id.passwordEditText);
        ((EditText) d.findViewById(R.id.usercustomerIdEditText)).setText(user);
        pw.setText(password);
        d.findViewById(R.id.buttonLogin).performClick();
        return pw;
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
