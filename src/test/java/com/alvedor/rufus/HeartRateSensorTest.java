package com.alvedor.rufus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.ListPreference;
import activities.GuestLogin;
import activities.SettingsFragment;
import app.download.ServerClock;
import app.prefs.UserProfilePrefs;
import app.registry.RufusRegistry;
import app.settings.SettingsModel;
import com.alvedor.rufus.gui.dialog.ANTPlusDialogActivity;
import com.alvedor.rufus.gui.dialog.BluetoothDialogActivity;
import com.alvedor.rufus.gui.dialog.BluetoothMockupDialogActivity;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.gui.screen.TrainingActivity;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.sensor.biosensor.AntPlusHeartMonitorConnectionManager;
import com.alvedor.rufus.sensor.biosensor.BTSmartHRMConnectionManager;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;
import com.alvedor.rufus.sensor.biosensor.BluetoothMockupConnectionManager;
import device.StandInDevice;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import standin.AppServer;

/** The heart-rate sensor job: a sensor picked on the Run tab delivers its readings through the app's own service. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateSensorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static final String STRAP = "00:11:22:33:44:55";
    private MainActivity main;
    private StandInDevice rufus;

    @Test
    public void mockupValuesReachRunTabAndTrainingScreenThenBatteryGreysOut() {
        confirmMockup(pressHrToggle(BioSensorService.BioSensorType.MOCKUP));
        idle(600);
        assertEquals("120", text(R.id.heartRateDebugValue));
        assertEquals("-40", text(R.id.bioSensorRSSIDebugValue));
        TrainingActivity training = openTraining();
        TextView battery = training.findViewById(R.id.heartrateBatteryStatusPercentage);
        // the pulse comes back through the machine, the strap's battery from the screen's own listener (its next sample)
        assertTrue(until(() -> text(training, R.id.heartRateInfoText).equals("120") && battery.getText().toString().matches("\\d+%")));
        main.getBioSensorBinder().disconnect();
        idle(1000);
        assertTrue(battery.getText().toString().matches("\\d+%"));
        ServerClock.setOffset(ServerClock.getCurrentTime() + 10500); // the app's clock (wall time): 10.5 s on
        idle(500);
        ServerClock.setOffset(System.currentTimeMillis());
        assertEquals("----%", battery.getText().toString());
    }

    @Test
    public void antPlusStrapPickedFromTheScanDeliversItsHeartRate() {
        Intent request = pressHrToggle(BioSensorService.BioSensorType.ANT);
        Activity dialog = Robolectric.buildActivity(ANTPlusDialogActivity.class, request).setup().get();
        idle(600);
        pickRow(dialog, "24680");
        returnResult(request, dialog, AntPlusHeartMonitorConnectionManager.class);
        idle(1600);
        int heartRate = Integer.parseInt(text(R.id.heartRateDebugValue));
        assertTrue(heartRate >= 67 && heartRate <= 73);
        TrainingActivity training = openTraining();
        assertTrue(until(() -> text(training, R.id.heartRateInfoText).matches("6[7-9]|7[0-3]")));
    }

    @Test
    public void bluetoothSmartStrapFoundByTheScanDeliversHeartRateAndBattery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice strap = adapter.getRemoteDevice(STRAP);
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        // the radio: advertisements of the strap (heart-rate service 0x180D) and of a device without it
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(strap, ScanRecord.parseFromBytes(new byte[] {3, 3, 0x0D, 0x18}), -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, ScanRecord.parseFromBytes(new byte[] {3, 3, 0x0F, 0x18}), -50, 0));
        Intent request = pressHrToggle(BioSensorService.BioSensorType.BT_SMART);
        Activity dialog = Robolectric.buildActivity(BluetoothDialogActivity.class, request).setup().get();
        idle(0);
        assertEquals(1, ((ListView) dialog.findViewById(R.id.list)).getAdapter().getCount());
        pickRow(dialog, STRAP);
        returnResult(request, dialog, BTSmartHRMConnectionManager.class);
        BluetoothGattCharacteristic measurement = answerAsStrap(strap, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notifyMeasurement(strap, measurement, 0x00, 72);
        idle(0);
        assertEquals("72", text(R.id.heartRateDebugValue));
        assertEquals("85", text(R.id.bioSensorBatteryDebugValue));
        TrainingActivity training = openTraining();
        notifyMeasurement(strap, measurement, 0x00, 75);
        assertTrue(until(() -> text(training, R.id.heartRateInfoText).equals("75")));
        assertEquals("85%", text(training, R.id.heartrateBatteryStatusPercentage));
    }

    @Test
    public void heartRateFormatIsReadFromTheFlagsByte() {
        GuestLogin.mainScreen();
        BTSmartHRMConnectionManager service = Robolectric.buildService(BTSmartHRMConnectionManager.class).create().get();
        final List<Integer> rates = new ArrayList<>();
        ((BioSensorService.ServiceBinder) service.onBind(null)).registerListener(new BioSensorService.BioSensorListener() {
            public void onHeartRate(int heartRate) { rates.add(heartRate); }
            public void onBatteryLevel(int batteryLevel) { }
            public void onRssi(int rssi) { }
        });
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STRAP);
        ((BioSensorService.ServiceBinder) service.onBind(null)).connect(STRAP);
        // property bit 0 (broadcast) set: only the measurement's own flags byte may choose the format
        BluetoothGattCharacteristic measurement = answerAsStrap(strap, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_BROADCAST);
        notifyMeasurement(strap, measurement, 0x00, 72, 0x01);
        notifyMeasurement(strap, measurement, 0x01, 0x2C, 0x01);
        assertEquals(Arrays.asList(72, 300), rates);
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyDisconnection(STRAP); // the strap goes out of range
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(((BioSensorService.ServiceBinder) service.onBind(null)).isConnected());
    }

    @Test
    public void chosenSensorAndDeviceAreRestoredAtTheNextStart() throws Exception {
        AppServer server = AppServer.startCopy(new File("stubs/host/standin/server-data"), tmp.newFolder());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            main = AccountJobsTest.login("runner@example.com", "rufus-run");
            ((ListPreference) AccountJobsTest.fragment(main, SettingsFragment.class).findPreference("prefBioSensorConnectionType")).setValue("MOCKUP");
            confirmMockup(pressHrToggle(null));
            // what the next start loads for the user
            SettingsModel restored = new UserProfilePrefs(main, RufusRegistry.getInstance().getConnection().getUser().getUserId()).loadUser(true).getPreferences();
            assertEquals(BioSensorService.BioSensorType.MOCKUP, restored.getBioSensorConnectionType());
            assertEquals("Mockup-0", restored.getDeviceNames().get(BioSensorService.BioSensorType.MOCKUP));
        } finally {
            AccountJobsTest.stop(server);
        }
    }

    /** Enters 120 bpm, -40 dBm, no noise in the mock-up dialog. */
    private void confirmMockup(Intent request) {
        assertEquals(BluetoothMockupDialogActivity.class.getName(), request.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(BluetoothMockupDialogActivity.class, request).setup().get();
        ((EditText) dialog.findViewById(R.id.heartRateField)).setText("120");
        ((EditText) dialog.findViewById(R.id.rssiField)).setText("-40");
        ((CheckBox) dialog.findViewById(R.id.noiseCheckBox)).setChecked(false);
        dialog.findViewById(R.id.confirmButton).performClick();
        returnResult(request, dialog, BluetoothMockupConnectionManager.class);
    }

    /** Starts a manual speed training from the Run tab. */
    private TrainingActivity openTraining() {
        main.findViewById(R.id.manualSpeedSelectionButton).performClick();
        return Robolectric.buildActivity(TrainingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Chooses the sensor type (a setting) and presses the Run tab's HR toggle; returns the picker it opens. */
    private Intent pressHrToggle(BioSensorService.BioSensorType type) {
        if (main == null) {
            main = GuestLogin.mainScreen();
        }
        rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE));
        if (type != null) {
            RufusRegistry.getInstance().getConnection().getUser().getPreferences().setBioSensorConnectionType(type);
        }
        main.findViewById(R.id.hrConnectButton).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Hands the picker's result back to MainActivity; the system's part, binding the service, is played here. */
    private void returnResult(Intent request, Activity dialog, Class<? extends BioSensorService> type) {
        ShadowActivity picker = shadowOf(dialog);
        assertTrue(dialog.isFinishing());
        BioSensorService service = Robolectric.buildService(type).create().get();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(main, type),
                new ComponentName(main, type), service.onBind(null));
        shadowOf(main).receiveResult(request, picker.getResultCode(), picker.getResultIntent());
        idle(0);
    }

    /** Clicks the picker's list row that shows the given id. */
    private static void pickRow(Activity dialog, String id) {
        ListView list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (id.equals(((TextView) row.findViewById(R.id.device_address)).getText().toString())) {
                row.performClick();
            }
        }
    }

    /** The strap: a GATT server with the heart-rate and battery (85 %) services; connects it. */
    private static BluetoothGattCharacteristic answerAsStrap(BluetoothDevice strap, int properties) {
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        BluetoothGattService heartRate = new BluetoothGattService(BTSmartHRMConnectionManager.heartRateServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid(0x2A37), properties, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        heartRate.addCharacteristic(measurement);
        BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[] {85});
        battery.addCharacteristic(level);
        shadowOf(gatt).addDiscoverableService(heartRate);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).notifyConnection(strap.getAddress());
        return measurement;
    }

    private static void notifyMeasurement(BluetoothDevice strap, BluetoothGattCharacteristic measurement, int... bytes) {
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        measurement.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private String text(int id) {
        return text(main, id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** Runs the main looper, 100 ms of its time each step, until the condition holds (10 s at most). */
    private static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        return condition.getAsBoolean();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        try { Thread.sleep(ms == 0 ? 10 : 50); } catch (InterruptedException e) { }
    }
}
