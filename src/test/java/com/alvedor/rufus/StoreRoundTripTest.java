package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.os.AsyncTask;
import app.network.LoginTask;
import app.network.SyncTask;
import app.network.UserSyncTask;
import app.prefs.UserProfilePrefs;
import app.settings.ItemMap;
import app.settings.SettingsModel;
import app.settings.TrainingGoal;
import app.settings.UserProfile;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.AppServer;

/** What the server sends survives the stores' write and load (UserProfilePrefs and the stores it saves recursively). */
@RunWith(RobolectricTestRunner.class)
public class StoreRoundTripTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadedProfileSettingsAndDataLoadBackAsSent() throws Exception {
        AppServer server = AppServer.startCopy(new File("stubs/host/standin/server-data"), tmp.getRoot());
        UserProfile user;
        try {
            LoginTask.LoginResult login = new LoginTask(new ItemMap(), null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "runner@example.com", "rufus-run").get();
            user = UserProfile.create(login.getUserId());
            assertNull(new UserSyncTask(user, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    login.getCallbackUrl(), login.getSessionId(), "2").get());
            assertNull(new SyncTask(user, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    login.getCallbackUrl(), login.getSessionId()).get());
        } finally {
            server.stop();
        }
        UserProfilePrefs store = new UserProfilePrefs(RuntimeEnvironment.getApplication(), 101);
        store.write(user, true);
        UserProfile loaded = store.loadUser(true);

        assertEquals("Anna", loaded.getFirstName());
        assertEquals(UserProfile.Gender.FEMALE, loaded.getGender());
        assertEquals(185, loaded.getMaxHeartRate()); // max HR
        assertEquals(52, loaded.getRestingHeartRate()); // resting HR
        assertEquals(61.5f, loaded.getWeight(), 0); // weight
        assertEquals(22, loaded.getBodyMassIndex()); // body mass index
        SettingsModel settings = loaded.getPreferences();
        assertEquals(SettingsModel.DateFormat.DDMMYYYY, settings.getDateFormat());
        assertEquals(BioSensorService.BioSensorType.BT_SMART, settings.getBioSensorConnectionType());
        TrainingGoal plot = settings.getPlotParameters();
        assertEquals(2000, plot.getDistance(), 0);
        assertEquals(190, plot.getMaxHeartRate(), 0);
        assertEquals(14, plot.getMaxSpeed(), 0);
        assertEquals(1, loaded.getActivities().get(0).getActivityId());
        assertEquals("10 km in 8 weeks", loaded.getGoals().get(0).getName());
        assertEquals("3-1-easy-run.rte", loaded.getScheduledWorkouts().get(0).getFile().getName());
        assertEquals(1, loaded.getStats().getLatest().getWorkoutCount());
        assertEquals(7.5, loaded.getStats().getLatest().getDistance(), 0);
    }

    @Test
    public void profileWithNullTextFieldsLoadsBack() throws Exception {
        // a new profile not yet synced: no addresses filled in, no Skype id
        UserProfile user = UserProfile.create(102);
        user.setSkypeId(null);
        UserProfilePrefs store = new UserProfilePrefs(RuntimeEnvironment.getApplication(), 102);
        store.write(user, false);
        UserProfile loaded = store.loadUser(false);
        assertNull(loaded.getSkypeId());
        assertNull(loaded.getInvoiceAddress().getCompany());
        assertEquals(UserProfile.Gender.MALE, loaded.getGender());
    }
}
