package com.alvedor.rufus;

import static org.junit.Assert.*;

import activities.RoutesTabFragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import androidx.loader.app.LoaderManager;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;
import com.alvedor.rufus.gui.screen.FileSelectionActivity;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.sensor.biosensor.BioSensorService.BioSensorType;
import com.alvedor.rufus.sensor.biosensor.BluetoothMockupConnectionManager;
import com.alvedor.rufus.usersession.FileTransferHandler;
import com.alvedor.rufus.usersession.TrainingProgramHandler;
import com.alvedor.rufus.usersession.TrainingProgramSeries;
import com.google.android.material.tabs.TabLayout;
import device.StandInDevice;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.AppServer;

/** Plans and programs, routes, file selection: through MainActivity with the server and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProgramJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("server");
        server = AppServer.startCopy(new File("stubs/host/standin/server-data"), data);
    }

    @After
    public void tearDown() {
        AccountJobsTest.stop(server);
    }

    /** Runs the main looper until the condition holds (30 s at most: the sync and the machine run on their own threads). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MainActivity loginWithMachine(StandInDevice[] rufus) throws InterruptedException {
        MainActivity a = AccountJobsTest.login("runner@example.com", "rufus-run");
        UserProfile user = RufusRegistry.getInstance().getConnection().getUser();
        // the sync of plans, workouts, programs and routes runs on after the login (MainActivity's SyncTask)
        until(() -> AccountJobsTest.synced(a));
        // the user's heart-rate strap: the mock-up (Robolectric binds its service)
        user.getPreferences().setBioSensorConnectionType(BioSensorType.MOCKUP);
        Intent si = new Intent(a, BluetoothMockupConnectionManager.class);
        Shadows.shadowOf(a.getApplication()).setComponentNameAndServiceForBindServiceForIntent(si, si.getComponent(),
                Robolectric.buildService(BluetoothMockupConnectionManager.class, si).create().get().onBind(si));
        rufus[0] = StandInDevice.attach();
        until(() -> rufus[0].state() == MachineState.IDLE && a.findViewById(R.id.manualControlSelectionButton).isEnabled());
        return a;
    }

    @Test
    public void planWorkoutRunsOnTheMachineInProgramModeToItsEnd() throws Exception {
        StandInDevice[] r = new StandInDevice[1];
        MainActivity main = loginWithMachine(r);
        StandInDevice rufus = r[0];
        ((TabLayout) main.findViewById(R.id.tabsBar)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        GridView plans = main.findViewById(R.id.fileBrowserGridView);
        assertEquals(1, plans.getAdapter().getCount()); // "10 km in 8 weeks", synced after the tab was made
        plans.performItemClick(null, 0, 0);
        GridView days = main.findViewById(R.id.unitsBrowserGridView);
        assertEquals(8 * 7, days.getAdapter().getCount());
        days.performItemClick(null, 0, 0); // week 1, Monday: "easy-run", 5 min 7 km/h, 20 min 9 km/h, 5 min 7 km/h
        // no heart-rate sensor bound yet: "Ignore" starts it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TrainingProgramHandler loader = Robolectric.buildActivity(TrainingProgramHandler.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        Intent start = Shadows.shadowOf(loader).getNextStartedActivity();
        assertFalse(start.getBooleanExtra("isTrainingProgramEncrypted", true));
        assertEquals(31, start.getIntExtra("userWorkoutId", 0));
        TrainingActivity t = Robolectric.buildActivity(TrainingActivity.class, start).setup().get();
        // Robolectric leaves the window app-invisible, which keeps the Chronometer from ticking
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(t.getWindow().getDecorView(), "getViewRootImpl"),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStart).performClick();
        until(() -> rufus.state() == MachineState.MOVING && rufus.velocity() == 7f);
        assertEquals(1, rufus.count(CommandID.RUFUS_SET_TO_PROGRAM_MODE));
        int sent = rufus.count(CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR);
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(sent, rufus.count(CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        until(() -> rufus.velocity() == 9f);
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        until(() -> rufus.velocity() == 7f);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        until(() -> rufus.state() == MachineState.IDLE);
        assertEquals(sent + 2, rufus.count(CommandID.RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR));
        assertFalse(t.isTrainingProgramModeActive());
    }

    @Test
    public void markedRouteIsAppliedToTheMachineAndDeletedHereAndOnTheServer() throws Exception {
        StandInDevice[] r = new StandInDevice[1];
        MainActivity main = loginWithMachine(r);
        StandInDevice rufus = r[0];
        ((TabLayout) main.findViewById(R.id.tabsBar)).getTabAt(3).select();
        RoutesTabFragment routes = (RoutesTabFragment) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RoutesTabFragment).findFirst().get();
        ListView list = routes.getListView();
        // the reload after the sync is delivered (a mark set before it would be lost with the old rows)
        until(() -> list.getAdapter().getCount() == 1 && ReflectionHelpers.getField(LoaderManager.getInstance(routes).getLoader(1), "mTask") == null);
        File gpx = new File(DeviceConnection.StoragePaths.routesDir(RufusRegistry.getInstance().getConnection().getUser()), "route7.gpx");
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(list).performItemClick(0);
        main.findViewById(R.id.routesApplyButton).performClick();
        until(() -> "Park loop".equals(rufus.parameter("config.angularvelocitycontroller.waypointnavigation.routename")));
        assertArrayEquals(Files.readAllBytes(gpx.toPath()), rufus.file("route7.gpx"));
        assertEquals("route7.gpx", rufus.parameter("config.angularvelocitycontroller.waypointnavigation.routefile"));
        assertTrue(RufusRegistry.getInstance().getConnection().getTelemetry().isActive());
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabsBar)).getSelectedTabPosition());

        ((TabLayout) main.findViewById(R.id.tabsBar)).getTabAt(3).select();
        main.findViewById(R.id.routesDeleteButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(gpx.exists());
        until(() -> !new File(data, "users/101/routes/7.json").exists());
    }

    @Test
    public void fileSelectionSendsAConfigurationWithItsAcksAndHandsARawProgramToTheMachine() throws Exception {
        StandInDevice[] r = new StandInDevice[1];
        loginWithMachine(r);
        StandInDevice rufus = r[0];
        UserProfile user = RufusRegistry.getInstance().getConnection().getUser();
        user.getPreferences().setDeveloperSettingsEnabled(true); // developer settings
        File dir = new File(DeviceConnection.StoragePaths.trainingProgramsDir(user));
        byte[] config = new byte[20000];
        new Random(1).nextBytes(config);
        Files.write(new File(dir, "machine.rcf").toPath(), config);
        // written over several lines: the tablet reads a program's first line only, so this one goes to the machine raw
        Files.write(new File(dir, "intervals.rte").toPath(),
                "{\n  \"setpointType\": \"pulse_in_bpm\",\n  \"intervalType\": \"elapsed_time_in_minutes\",\n  \"setPoints\": [[10, 120], [5, 150]]\n}\n".getBytes());
        Files.write(new File(dir, "broken.rte").toPath(), "RTE\u0001 not a program".getBytes());
        FileSelectionActivity files = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        GridView grid = files.findViewById(R.id.fileBrowserGridView);
        assertEquals(4, grid.getAdapter().getCount()); // 3-1-easy-run, broken, intervals, machine.rcf

        grid.performItemClick(null, 3, 3);
        FileTransferHandler transfer = Robolectric.buildActivity(FileTransferHandler.class, Shadows.shadowOf(files).getNextStartedActivity()).setup().get();
        until(transfer::isFinishing);
        assertArrayEquals(config, rufus.file("machine.rcf"));
        assertEquals(3, rufus.count(CommandID.RUFUS_FILE_TRANSFER)); // 8192 + 8192 + 3616 bytes, each acked at once

        grid.performItemClick(null, 2, 2);
        TrainingProgramHandler loader;
        synchronized (rufus) { // the machine answers once the loader is up, so its messages are run one at a time below
            loader = Robolectric.buildActivity(TrainingProgramHandler.class, Shadows.shadowOf(files).getNextStartedActivity()).setup().get();
        }
        // the machine's executable is stored by one message and the training started by its READY, a later one
        boolean storedBefore = false;
        for (int i = 0; i < 3000 && Shadows.shadowOf(loader).peekNextStartedActivity() == null; i++) {
            storedBefore = ReflectionHelpers.getField(loader, "trainingProgramSeries") != null;
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(storedBefore);
        Intent start = Shadows.shadowOf(loader).getNextStartedActivity();
        assertEquals("101", rufus.parameter("config.user.userId"));
        assertTrue(start.getBooleanExtra("isTrainingProgramEncrypted", false));
        TrainingProgramSeries program = start.getParcelableExtra("trainingProgramSeries");
        assertEquals(DeviceConnection.ControlMode.PULSE_MODE, program.getValueType());
        assertEquals(List.of(0, 600, 600, 900), List.of(program.getRoundedX(0), program.getRoundedX(1), program.getRoundedX(2), program.getRoundedX(3)));
        assertEquals(150f, program.getY(3).floatValue(), 0f);

        // one the machine cannot read either: it reports an invalid executable and the loader closes
        grid.performItemClick(null, 1, 1);
        TrainingProgramHandler refused = Robolectric.buildActivity(TrainingProgramHandler.class, Shadows.shadowOf(files).getNextStartedActivity()).setup().get();
        until(refused::isFinishing);
        assertNull(Shadows.shadowOf(refused).getNextStartedActivity());
        assertEquals("Training program not available (status 4)", ShadowToast.getTextOfLatestToast());
    }
}
