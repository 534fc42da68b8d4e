package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;
import app.data.HistorySeries;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.TrainingSession;
import app.settings.UserProfile;
import com.alvedor.rufus.gui.dialog.BluetoothMockupDialogActivity;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.google.android.material.tabs.TabLayout;
import device.StandInDevice;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import com.alvedor.rufus.sensor.biosensor.BluetoothMockupConnectionManager;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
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

/** The rules the training screen rests on, with a session whose machine is not connected yet. */
@RunWith(RobolectricTestRunner.class)
public class TrainingRulesTest {
    private UserProfile user;
    private ActivityController<TrainingActivity> screen;

    @Before
    public void user() {
        Application ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        user = UserProfile.create(5);
        user.setWeight(70f);
        user.setMaxHeartRate(190);
        RufusRegistry.getInstance().getConnection().setUser(user);
        mockupStrap(user);
    }

    /** The user's heart-rate sensor is the mock-up strap; Robolectric binds its service as Android does. */
    static void mockupStrap(UserProfile user) {
        Application ctx = RuntimeEnvironment.getApplication();
        BluetoothMockupConnectionManager.configure(100, 100, true); // static: its defaults again, whatever an earlier test chose
        user.getPreferences().setBioSensorConnectionType(BioSensorService.BioSensorType.MOCKUP);
        user.getPreferences().getDeviceNames().put(BioSensorService.BioSensorType.MOCKUP, "mockup");
        Intent si = new Intent(ctx, BluetoothMockupConnectionManager.class);
        IBinder binder = Robolectric.buildService(BluetoothMockupConnectionManager.class, si).create().get().onBind(si);
        Shadows.shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(si, si.getComponent(), binder);
    }

    /** Opens the screen with the extras RunTabFragment.startTrainingActivity gives; mode null: a program that did not load. */
    private TrainingActivity open(DeviceConnection.ControlMode mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingActivity.class)
                .putExtra("isTrainingProgramMode", mode == null).putExtra("hasFineLocationPermission", true);
        if (mode != null) {
            intent.putExtra("manualControlMode", mode);
        }
        screen = Robolectric.buildActivity(TrainingActivity.class, intent).setup();
        return show(screen.get());
    }

    /** Robolectric's window manager leaves a window hidden, which stops the chronometers: shows it as the system does. */
    static TrainingActivity show(TrainingActivity t) {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(t.getWindow().getDecorView(), "getViewRootImpl"),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
        return t;
    }

    static String text(Object root, int id) {
        TextView v = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return v.getText().toString().trim();
    }

    /** A device message as RufusController forwards it to the handler registered in the given slot. */
    static void deliver(String slot, String key, Number value) {
        Handler h = ReflectionHelpers.getField(RufusRegistry.getInstance().getSession(), slot);
        Bundle b = new Bundle();
        if (value instanceof Integer) b.putInt(key, (Integer) value); else b.putFloat(key, value.floatValue());
        Message m = Message.obtain(h);
        m.setData(b);
        m.sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void modeComesFromTheLaunchExtras() {
        TrainingActivity pulse = open(DeviceConnection.ControlMode.PULSE_MODE);
        assertEquals(DeviceConnection.ControlMode.PULSE_MODE, pulse.getControlMode());
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.setPointInfoText).startsWith("125 bpm"));
        assertTrue(new File((String) ReflectionHelpers.getField(pulse, "sessionFolder"), "manual_pulse_mode_pulse_log.txt").exists());

        // a program that did not load: the error dialog, manual speed mode, and the panel only after OK
        TrainingActivity none = open(null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error loading training file!", Shadows.shadowOf(error).getTitle().toString());
        assertEquals(DeviceConnection.ControlMode.SPEED_MODE, none.getControlMode());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.setPointInfoText).startsWith("1.0 km/h"));
    }

    @Test
    public void pulseFromTheRunTabFirstConnectsTheHeartRateSensor() {
        MainActivity main = activities.GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attach();
        ((TabLayout) main.findViewById(R.id.tabsBar)).getTabAt(1).select();
        assertTrue(StandInDevice.idleUntil(() -> main.findViewById(R.id.manualControlSelectionButton).isEnabled()));
        mockupStrap(RufusRegistry.getInstance().getConnection().getUser());
        main.findViewById(R.id.manualControlSelectionButton).performClick();
        main.findViewById(R.id.manualPulseSelectionButton).performClick();
        ShadowLooper.idleMainLooper();
        // no sensor yet: the "configure heart rate" dialog, then the sensor's own dialog
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pulseControlTextDialog), Shadows.shadowOf(ask).getTitle().toString());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // "configure"
        ShadowLooper.idleMainLooper();
        Intent picker = Shadows.shadowOf(main).getNextStartedActivity();
        android.app.Activity dialog = Robolectric.buildActivity(BluetoothMockupDialogActivity.class, picker).setup().get();
        ((TextView) dialog.findViewById(R.id.heartRateField)).setText("130");
        ((TextView) dialog.findViewById(R.id.rssiField)).setText("-40");
        dialog.findViewById(R.id.confirmButton).performClick();
        Shadows.shadowOf(main).receiveResult(picker, Shadows.shadowOf(dialog).getResultCode(), Shadows.shadowOf(dialog).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(StandInDevice.idleUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null));
        Intent start = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceConnection.ControlMode.PULSE_MODE, start.getSerializableExtra("manualControlMode"));
        TrainingActivity t = Robolectric.buildActivity(TrainingActivity.class, start).setup().get();
        assertTrue(StandInDevice.idleUntil(() -> rufus.count(CommandID.RUFUS_SET_TO_PULSE_CTRL_MODE) == 1));
        // the strap's 130 bpm go to the machine, which echoes them to the screen
        assertTrue(StandInDevice.idleUntil(() -> text(t, R.id.heartRateInfoText).equals("130")));
    }

    @Test
    public void inPaceDisplayTheRemoteStepsFasterAndSlowerByPositiveSteps() {
        MainActivity main = activities.GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attach();
        ((TabLayout) main.findViewById(R.id.tabsBar)).getTabAt(1).select();
        assertTrue(StandInDevice.idleUntil(() -> main.findViewById(R.id.manualControlSelectionButton).isEnabled()));
        UserProfile guest = RufusRegistry.getInstance().getConnection().getUser();
        mockupStrap(guest);
        guest.getPreferences().setPaceDisplay(SettingsModel.PaceDisplay.PACE);
        main.findViewById(R.id.manualControlSelectionButton).performClick();
        main.findViewById(R.id.manualSpeedSelectionButton).performClick();
        show(Robolectric.buildActivity(TrainingActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonUp).performClick();
        // the screen first gives the remote 0.1 km/h steps, then, on the machine's echo of the new setpoint, steps of 0.1 s of pace
        assertTrue(StandInDevice.idleUntil(() -> rufus.parameter("config.remote.deccelerate.speed") != null
                && !rufus.parameter("config.remote.deccelerate.speed").equals("0.1")));
        assertTrue(rufus.parameter("config.remote.accelerate.speed"), Float.parseFloat(rufus.parameter("config.remote.accelerate.speed")) > 0);
        assertTrue(rufus.parameter("config.remote.deccelerate.speed"), Float.parseFloat(rufus.parameter("config.remote.deccelerate.speed")) > 0);
    }

    @Test
    public void setpointStepsStopAtZeroAndAHeldButtonSendsOnRelease() {
        TrainingActivity t = open(DeviceConnection.ControlMode.SPEED_MODE);
        Dialog panel = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 12; i++) panel.findViewById(R.id.buttonDown).performClick();
        assertTrue(text(panel, R.id.setPointInfoText).startsWith("0.0 km/h"));
        assertEquals(0f, t.getPerformanceData().getSpeedSetpoint(), 0f);
        for (int i = 0; i < 3; i++) panel.findViewById(R.id.buttonUp).performClick();
        assertTrue(text(panel, R.id.setPointInfoText).startsWith("0.3 km/h"));

        // held: +0.1 every 50 ms on the panel, sent once on release
        panel.findViewById(R.id.buttonUp).performLongClick();
        ShadowLooper.idleMainLooper(475, TimeUnit.MILLISECONDS);
        assertTrue(text(panel, R.id.setPointInfoText).startsWith("1.3 km/h"));
        assertEquals(0.3f, t.getPerformanceData().getSpeedSetpoint(), 1e-6);
        panel.findViewById(R.id.buttonUp).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1.3f, t.getPerformanceData().getSpeedSetpoint(), 1e-6);
        assertTrue(text(panel, R.id.setPointInfoText).startsWith("1.3 km/h"));

        // heading: Left/Right step 0.1
        panel.findViewById(R.id.buttonRight).performClick();
        assertTrue(text(panel, R.id.setPointInfoText).endsWith("-0.1" + t.getString(R.string.headingCalibrationUnit)));
        panel.findViewById(R.id.buttonHome).performClick();              // Home: the exit dialog
        ShadowLooper.idleMainLooper();
        assertEquals(t.getString(R.string.saveActivityDialogHeaderText), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void speedIsSmoothedAndPaceShownEverySixthMessage() {
        user.getPreferences().getPlotParameters().setSpeedSmoothingFactor(20);
        TrainingActivity t = open(DeviceConnection.ControlMode.SPEED_MODE);
        deliver("speedHandler", "currentSpeed", 10f);
        assertEquals("2.0", text(t, R.id.speedInfoText));
        deliver("speedHandler", "currentSpeed", 10f);
        assertEquals("3.6", text(t, R.id.speedInfoText));
        deliver("speedHandler", "currentSpeed", -4f);
        assertEquals("2.9", text(t, R.id.speedInfoText));
        deliver("positionHandler", "currentPosition", 1234f);
        assertEquals("1.23", text(t, R.id.distanceInfoText));

        user.getPreferences().setPaceDisplay(SettingsModel.PaceDisplay.PACE);
        user.getPreferences().getPlotParameters().setSpeedSmoothingFactor(100);
        t = open(DeviceConnection.ControlMode.SPEED_MODE);
        for (int i = 0; i < 6; i++) deliver("speedHandler", "currentSpeed", 10f);
        assertEquals("--:--", text(t, R.id.speedInfoText));
        deliver("speedHandler", "currentSpeed", 10f);
        assertEquals("6:00", text(t, R.id.speedInfoText));
        for (int i = 0; i < 5; i++) deliver("speedHandler", "currentSpeed", 8f);
        assertEquals("6:00", text(t, R.id.speedInfoText));
        deliver("speedHandler", "currentSpeed", 8f);
        assertEquals("7:30", text(t, R.id.speedInfoText));
    }

    @Test
    public void histogramCountsPulseReadingsInFiveZones() {
        TrainingActivity t = open(DeviceConnection.ControlMode.SPEED_MODE);   // maximum heart rate 190
        t.onMotionStarted();
        deliver("pulseHandler", "currentPulse", 100f);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        deliver("pulseHandler", "currentPulse", 160f);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // one reading each 2 s, in the bar of its bpm; bars from 50 % (95) to the maximum + 10 (200)
        HistorySeries h = t.getHeartRateHistogram();
        assertEquals(106, h.size());
        assertEquals(2, (int) h.getY(100 - 95));
        assertEquals(2, (int) h.getY(160 - 95));
        assertEquals(4, (int) java.util.stream.IntStream.range(0, h.size()).map(h::getY).sum());

        BarRenderer<?> bars = (BarRenderer<?>) ((XYPlot) t.findViewById(R.id.hr_histogram)).getRendererList().get(0);
        int[] bpm = {95, 114, 115, 133, 134, 152, 153, 171, 172, 200};
        String[] zone = {"#a9a9aa", "#a9a9aa", "#79deff", "#79deff", "#76dd93", "#76dd93", "#ffce64", "#ffce64", "#f95858", "#f95858"};
        for (int i = 0; i < bpm.length; i++) {
            assertEquals("bpm " + bpm[i], Color.parseColor(zone[i]), bars.getFormatter(bpm[i] - 95, h).getFillPaint().getColor());
        }
    }

    @Test
    public void batterySafetyRopeAndDetachDialogs() throws Exception {
        TrainingActivity t = open(DeviceConnection.ControlMode.SPEED_MODE);
        deliver("batteryHandler", "stateOfCharge", 0.5f);
        assertEquals("50%", text(t, R.id.rufusBatteryStatusPercentage));
        deliver("batteryHandler", "stateOfCharge", 0.14f);   // below the low threshold (15 %): warned once
        AlertDialog low = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(t.getString(R.string.batteryLowMessage), Shadows.shadowOf(low).getMessage().toString());
        low.dismiss();
        deliver("batteryHandler", "stateOfCharge", 0.13f);
        assertSame(low, ShadowDialog.getLatestDialog());
        deliver("batteryHandler", "stateOfCharge", 0.04f);   // below very low (5 %): again at each further 1 %
        AlertDialog veryLow = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(t.getString(R.string.batteryVeryLowMessage, 4), Shadows.shadowOf(veryLow).getMessage().toString());
        veryLow.dismiss();
        deliver("batteryHandler", "stateOfCharge", 0.04f);
        assertSame(veryLow, ShadowDialog.getLatestDialog());
        deliver("batteryHandler", "stateOfCharge", 0.03f);
        assertNotSame(veryLow, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        t.onMotionStarted();
        deliver("errorHandler", "currentError", 300);        // safety rope released: recording stops, one alert
        assertFalse(t.getPerformanceData().isRecording());
        AlertDialog rope = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Shadows.shadowOf(rope).getMessage().toString().contains(t.getString(R.string.safetyRopeReleasedAlertText)));
        deliver("errorHandler", "currentError", 300);
        assertSame(rope, ShadowDialog.getLatestDialog());
        rope.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        t.onMotionStarted();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        ShadowLooper.idleMainLooper();
        assertFalse(t.getPerformanceData().isRecording());
        AlertDialog detached = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("USB accessory detached!", Shadows.shadowOf(detached).getTitle().toString());
        detached.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // Quit: the exit dialog
        ShadowLooper.idleMainLooper();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(t.getString(R.string.saveActivityDialogHeaderText), Shadows.shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();        // discard: saved as deleted
        ShadowLooper.idleMainLooper();
        screen.pause().stop().destroy();                                  // the panel was still open
        String folder = ReflectionHelpers.getField(t, "sessionFolder");
        String line = new String(java.nio.file.Files.readAllBytes(new File(folder, "manual_speed_mode_training_performance_log.txt").toPath()));
        assertTrue(new JSONObject(line.substring(line.indexOf('{'))).getBoolean("markedAsDeleted"));
        assertTrue(user.getActivities().get(user.getActivities().size() - 1).isDeleted());
    }

    @Test
    public void summaryLeavesPausesOutOfDistanceAndTime() throws Exception {
        TrainingSession s = new TrainingSession(70f);
        s.recordDistance(0.2f);           // before the start: not counted
        s.recordTotalSeconds(30);
        s.setRecording(true);
        s.recordTotalSeconds(210);
        s.recordDistance(0.8f);           // 0.6 km in 180 s: pace 5.0
        s.setRecording(false);
        s.recordTotalSeconds(300);
        s.recordDistance(0.9f);           // paused: not counted
        s.setRecording(true);
        s.recordTotalSeconds(480);
        s.recordDistance(1.3f);           // 1.0 km in 360 s
        assertEquals(1.0f, s.getDistance(), 1e-5);
        assertEquals(360, s.getElapsedSeconds());
        assertEquals(10f, s.getAvgVelocity(), 1e-3);
        assertEquals(6f, s.getAvgPace(), 1e-3);
        assertEquals(5f, s.getBestPace(), 1e-3);
        // calories: MET 12.5 (average 12 km/h when the last 180 s were counted) x 70 kg x 0.05 h
        assertEquals(43.75, s.getCalories(), 1e-3);
        s.recordVelocity(12f);            // the power tile: MET 12.5 x 70 kg = 875 kcal/h = 1016.75 W
        assertEquals(1016.75, s.estimateMetabolicPower(), 1e-3);
        s.recordPosition(48, 11, 500, 3);
        s.recordPosition(48, 11, 504, 3);
        s.recordPosition(48, 11, 502, 9);   // inaccurate fix: no gain
        s.recordPosition(48, 11, 507, 3);
        assertEquals(7, s.getElevationGain());
        JSONObject json = s.toJson();
        assertEquals(6.0, json.getDouble("Duration"), 1e-6);
        assertEquals(1.0, json.getDouble("Distance"), 1e-5);
        assertEquals(507, json.getInt("MaxAltitude"));
    }
}
