package com.alvedor.rufus;

import static com.alvedor.rufus.TrainingRulesTest.text;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import activities.UserActivitiesFragment;
import app.data.HistorySeries;
import app.prefs.TrainingRunStore;
import app.registry.RufusRegistry;
import app.settings.TrainingRun;
import app.settings.DeviceConnection;
import app.settings.UserProfile;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.HandlesData;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.RemoteControlData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData.RufusSensorDataType;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import device.StandInDevice;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import standin.AppServer;

/** Manual speed training from the Run tab with the stand-in machine, to the kept session on the Activities tab. */
@RunWith(RobolectricTestRunner.class)
public class TrainingJobTest {
    private StandInDevice rufus;

    /** The app's clock and the machine's clock run side by side. */
    static void run(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** A data message of a stream the stand-in machine does not produce itself. */
    private void data(RufusSensorDataType type, RufusSensorData.Builder data) {
        rufus.send(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE).setStatusUpdate(RufusStatusUpdate.newBuilder()
                .setType(RufusStatusUpdate.StatusType.DATA_TYPE).setData(data.setType(type))));
    }

    private static int dataLines(File folder, String log) throws Exception {
        return (int) Files.readAllLines(new File(folder, log).toPath()).stream().filter(l -> !l.startsWith("#")).count();
    }

    @Test
    public void speedSessionFromRunTabRunsOnTheMachineAndIsKept() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) ctx.getSystemService(LocationManager.class);
        Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppServer server = AppServer.startCopy(new File("stubs/host/standin/server-data"), new File("target/training-server"));
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = home.get();
            Dialog login = ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.usercustomerIdEditText)).setText("runner@example.com");
            ((EditText) login.findViewById(R.id.passwordEditText)).setText("rufus-run");
            login.findViewById(R.id.buttonLogin).performClick();
            assertTrue(StandInDevice.idleUntil(() -> !login.isShowing()));
            UserProfile user = RufusRegistry.getInstance().getConnection().getUser();
            // the login's sync with the server has brought the user's runs and routes (the routes list then reloads)
            assertTrue(StandInDevice.idleUntil(() -> AccountJobsTest.synced(main)));
            assertTrue(user.getActivities().stream().anyMatch(r -> r.getActivityId() == 1));
            TrainingRulesTest.mockupStrap(user);
            TabLayout tabs = main.findViewById(R.id.tabsBar);
            rufus = StandInDevice.attach();

            // Routes tab: apply the user's route to the machine; Run tab: engage the autopilot
            tabs.getTabAt(3).select();
            ListFragment routesTab = ReflectionHelpers.getField(main, "routesFragment");
            ListView routes = routesTab.getListView();
            // a mark set before the reload is delivered would be lost with the old rows
            assertTrue(StandInDevice.idleUntil(() -> routes.getAdapter().getCount() >= 1 && rufus.state() == MachineState.IDLE
                    && ReflectionHelpers.getField(LoaderManager.getInstance(routesTab).getLoader(1), "mTask") == null));
            routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
            main.findViewById(R.id.routesApplyButton).performClick();
            assertTrue(StandInDevice.idleUntil(() -> tabs.getSelectedTabPosition() == 1));
            main.findViewById(R.id.autopilotEngangeButton).performClick();

            // Run tab: manual control -> Speed
            assertTrue(StandInDevice.idleUntil(() -> main.findViewById(R.id.manualControlSelectionButton).isEnabled()));
            main.findViewById(R.id.manualControlSelectionButton).performClick();
            main.findViewById(R.id.manualSpeedSelectionButton).performClick();
            Intent start = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(DeviceConnection.ControlMode.SPEED_MODE, start.getSerializableExtra("manualControlMode"));
            home.pause();
            ActivityController<TrainingActivity> screen = Robolectric.buildActivity(TrainingActivity.class, start).setup();
            home.stop();
            TrainingActivity t = TrainingRulesTest.show(screen.get());
            run(500);

            // the panel: hold Up (1.0 km/h + 0.1 each 50 ms, sent on release), Start: the machine moves at the setpoint
            Dialog panel = ShadowDialog.getLatestDialog();
            panel.findViewById(R.id.buttonUp).performLongClick();
            ShadowLooper.idleMainLooper(1975, TimeUnit.MILLISECONDS);
            panel.findViewById(R.id.buttonUp).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
            float setpoint = Float.parseFloat(text(panel, R.id.setPointInfoText).split(" ")[0]);
            assertTrue(setpoint >= 4.5f);
            panel.findViewById(R.id.buttonStart).performClick();
            assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.MOVING));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.5201); fix.setLongitude(13.4052); fix.setAltitude(90); fix.setAccuracy(4);
            Shadows.shadowOf(gps).simulateLocation(fix);
            data(RufusSensorDataType.HANDLES_DATA, RufusSensorData.newBuilder().setHandlesData(HandlesData.newBuilder().setSensorValue(3.3f)));
            data(RufusSensorDataType.DEBUG_LOG_DATA, RufusSensorData.newBuilder().setDebugLogData("[INFO] belt ok"));
            data(RufusSensorDataType.REMOTE_CONTROL_DATA, RufusSensorData.newBuilder().setRemoteControlData(RemoteControlData.newBuilder().setVoltage(3.7f).setStateOfCharge(0.6f)));
            run(6000);

            // live values from the machine: side panel and dashboard
            assertEquals(setpoint, rufus.velocity(), 0.01f);
            assertEquals(rufus.odometer() / 1000, Double.parseDouble(text(t, R.id.distanceInfoText)), 0.01);   // km, 2 decimals, a message behind
            int pulse = Integer.parseInt(text(t, R.id.heartRateInfoText));   // the strap's 97..101 bpm, echoed by the machine
            assertTrue(pulse >= 97 && pulse <= 101);
            assertEquals(text(t, R.id.heartRateInfoText), text(t, R.id.dashboard_hr_text));
            assertEquals(setpoint, Float.parseFloat(text(t, R.id.dashboard_speed_text)), 0.6f);   // smoothed: approaches it
            assertTrue(text(t, R.id.dashboard_pace_text).matches("1[23]:[0-5][0-9]"));
            assertTrue(text(t, R.id.dashboard_duration_text).matches("00:00:0[5-7]"));
            assertEquals("60%", text(t, R.id.nrfBatteryStatusPercentage));
            // the other tabs: plots, histogram, map (tablet track and the route), autopilot
            assertTrue(t.getSpeedSession().size() >= 3 && t.getHrmSession().size() >= 3 && t.getManualSetpointSession().size() == 2);
            HistorySeries bars = t.getHeartRateHistogram();
            assertTrue(java.util.stream.IntStream.range(0, bars.size()).map(bars::getY).sum() >= 2);
            ViewPager pager = t.findViewById(R.id.tabsViewpager);
            assertEquals(5, pager.getAdapter().getCount());
            MapView map = t.findViewById(R.id.map_layer);
            assertEquals(52.5201, ReflectionHelpers.<com.google.android.gms.maps.GoogleMap>getField(map, "map").getCameraPosition().target.latitude, 1e-9);
            List<Polyline> lines = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "map"), "polylines");
            assertTrue(lines.stream().anyMatch(l -> l.getColor() == 0xffff0000 && l.getPoints().size() >= 2));
            assertTrue(lines.stream().anyMatch(l -> l.getPoints().size() == 1 && l.getPoints().get(0).latitude == 52.5201));
            pager.setCurrentItem(4);
            run(1100);
            assertEquals("3D-FIX", text(t, R.id.autopilot_status_text));
            assertTrue(text(t, R.id.autopilot_position_latitude_text).startsWith("52.520"));   // the machine's GNSS: a few metres from its start
            assertEquals("52.520000", text(t, R.id.autopilot_goal_latitude_text));               // its goal: the applied route's first point
            assertTrue(Double.parseDouble(text(t, R.id.autopilot_goal_distance_text)) > 0);
            TextView autopilot = t.findViewById(R.id.autopilot_button);   // follows the machine's autopilot status
            assertEquals("Start: Inactive", autopilot.getText().toString());
            autopilot.performClick();
            for (int i = 0; i < 50 && !autopilot.getText().toString().equals("Stop: Running"); i++) run(100);
            assertEquals(1, rufus.count(CommandID.RUFUS_AUTOPILOT_START));
            assertEquals("Stop: Running", autopilot.getText().toString());
            autopilot.performClick();
            assertTrue(StandInDevice.idleUntil(() -> rufus.count(CommandID.RUFUS_AUTOPILOT_STOP) == 1));
            pager.setCurrentItem(0);

            // a tap opens the panel, whose buttons follow the machine: heading, Stop, Brake, Start again
            t.findViewById(R.id.layout_dashboard).performClick();
            run(300);
            Dialog again = ShadowDialog.getLatestDialog();
            assertFalse(again.findViewById(R.id.buttonStart).isEnabled());
            again.findViewById(R.id.buttonLeft).performClick();
            again.findViewById(R.id.buttonStop).performClick();
            assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE && again.findViewById(R.id.buttonStart).isEnabled()));
            again.findViewById(R.id.buttonBrake).performClick();
            assertTrue(StandInDevice.idleUntil(() -> rufus.count(CommandID.RUFUS_RELAESE_BREAKS) == 1 && rufus.count(CommandID.RUFUS_SET_TARGET_ANGLE_RAD) == 1));
            again.findViewById(R.id.buttonStart).performClick();
            assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.MOVING));
            run(1000);

            // Back while moving stops the belt; the exit dialog keeps the session
            t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE && ShadowDialog.getLatestDialog() != again));
            float odometer = rufus.odometer();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(t.isFinishing());
            screen.pause();
            home.restart().resume();
            screen.stop().destroy();

            // the session folder: one log per stream, the activity CSV and the summary; the finished run
            File folder = new File((String) ReflectionHelpers.getField(t, "sessionFolder"));
            for (String log : new String[] {"state", "speed", "traveled_distance", "pulse", "battery_charge", "parameters", "gnss", "pose", "imu",
                    "motor_voltage", "motor_current", "motor_temperature", "handle_bar_voltage", "debug_data"}) {
                assertTrue(log, dataLines(folder, "manual_speed_mode_" + log + "_log.txt") > 0);
            }
            assertTrue(dataLines(folder, "activity_data_log.csv") >= 6);
            String line = new String(Files.readAllBytes(new File(folder, "manual_speed_mode_training_performance_log.txt").toPath()));
            JSONObject summary = new JSONObject(line.substring(line.indexOf('{')));
            TrainingRun run = new TrainingRunStore(ctx, user.getUserId()).loadTrainingRuns(false).stream()
                    .filter(r -> r.getFolder().equals(folder.getName())).findFirst().get();
            assertEquals(odometer / 1000, run.getDistance(), 1e-4);
            assertEquals(odometer / 1000, summary.getDouble("Distance"), 0.002);
            assertEquals(run.getDuration() / 60, summary.getDouble("Duration"), 1.0 / 60);
            assertEquals(51, summary.getInt("MaxAltitude"), 2);   // the tablet's 90 m above the ellipsoid, less the geoid (about 39 m here)
            assertTrue(run.getDuration() >= 6);

            // the Activities tab lists the kept session
            tabs.getTabAt(4).select();
            ListView activities = ReflectionHelpers.<ListFragment>getField(main, "activitiesFragment").getListView();
            int[] at = {-1};
            assertTrue(StandInDevice.idleUntil(() -> {
                for (int i = 0; activities.getAdapter() != null && i < activities.getAdapter().getCount(); i++) {
                    if (((UserActivitiesFragment.ActivityItem) activities.getAdapter().getItem(i)).getRunId().equals(folder.getName())) at[0] = i;
                }
                return at[0] >= 0;
            }));
            android.view.View row = activities.getAdapter().getView(at[0], null, activities);
            assertEquals(String.format(Locale.getDefault(), "%.2f", summary.getDouble("Distance")), ((TextView) row.findViewById(R.id.activityItemDistance)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.activityItemDuration)).getText().toString().matches("0:00:(0[5-9]|[1-5][0-9])"));
        } finally {
            AccountJobsTest.stop(server);
        }
    }
}
