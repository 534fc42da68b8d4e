/*
 * Runs a dialog-style screen that either connects straight to a saved ANT+ device or starts a
 * device search, and shows progress in a status text. onCreate builds the view and reads the saved
 * device number from AppSettings. onResume attaches a fresh list adapter and picks connect or
 * scan. onPause releases any controllers and finishes the activity, so each visit starts over. The
 * listener and receiver classes are handed this activity, and saveDefaultDevice writes the chosen
 * serial to both shared preferences and the in-memory AppSettings array.
 */
package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.at;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.ac;
import com.alvedor.rufus.R;
import com.alvedor.rufus.config.AppSettings;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.sensor.biosensor.BiosensorType;

import java.util.ArrayList;

/**
 * Class to handle ant dialog activity
 *
 */
public class ANTPlusDialogAcitivity extends Activity {
    TextView statusText;
    at antPlusPcc;
    DeviceListAdapter deviceAdapter;
    ArrayList foundDevices;
    String tag = ANTPlusDialogAcitivity.class.getSimpleName();
    Context context;
    /**
     * -1 means no saved device. It stays -1 when the stored value is missing or not a number,
     * which makes onResume scan instead of connect.
     */
    private int selectedDeviceIndex = -1;
    private ac pccController = null;
    private AsyncScanController scanController;
    private com.dsi.ant.plugins.antplus.pccbase.g resultReceiver = new AntPluginStateReceiver(this);
    private com.dsi.ant.plugins.antplus.pccbase.f stateReceiver = new AntPluginResultReceiver(this);

    private void loadSavedDeviceIndex() {
        try {
            // Any exception, such as NumberFormatException for a non-numeric string, is logged and
            // leaves the index unchanged.
            selectedDeviceIndex = Integer.valueOf(AppSettings.defaultSensorDevices[BiosensorType.ANT.ordinal()]);
        } catch (Exception e) {
            Log.e(tag, "Could not parse value");
        }
    }

    final void saveDefaultDevice(String serial) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefDefaultAntDevice", serial);
        // commit writes synchronously. The AppSettings copy is updated as well, so code reading
        // that array sees the new serial without reloading preferences.
        editor.commit();
        AppSettings.defaultSensorDevices[BiosensorType.ANT.ordinal()] = serial;
    }

    final void releaseControllers() {
        if (pccController != null) {
            pccController.b();
        }
        if (null != scanController) {
            scanController.a();
            // Nulling the scan controller keeps onDestroy, which runs after onPause, from acting
            // on it a second time.
            scanController = null;
        }
    }

    private void connectToPcc() {
        statusText.setText(R.string.results_connecting);
        // Passes the saved index along with the two receivers, and keeps the returned handle so
        // releaseControllers can act on it.
        pccController = at.a(this, selectedDeviceIndex, 0, resultReceiver, stateReceiver);
    }

    final void startScan() {
        statusText.setText(R.string.results_searching);
        scanController = at.a(this, 0, new ScanResultListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ant_loading_dialog);
        this.context = this;
        setContentView(R.layout.ant_discover_dialog);
        statusText = (TextView) findViewById(R.id.status);
        statusText.setText(R.string.results_searching);
        Button mAddSensorButton = (Button) findViewById(R.id.button_add_sensor);
        mAddSensorButton.setOnClickListener(new ScanButtonClickListener(this));
        loadSavedDeviceIndex();

        foundDevices = new ArrayList<>();
    }

    @Override
    protected void onDestroy() {
        if (pccController != null) {
            pccController.b();
        }
        if (null != scanController) {
            scanController.a();
            scanController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseControllers();
        // Finishing on pause means that leaving the screen discards it rather than resuming a
        // half-done scan.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ListView deviceList = (ListView) findViewById(R.id.device_list);
        deviceAdapter = new DeviceListAdapter(this);
        deviceList.setAdapter(deviceAdapter);

        // Connects directly only when the default-device setting is on and the index is positive.
        // For example, an index of 0 or -1 falls through to a scan.
        if (AppSettings.useDefaultSensorDevice && selectedDeviceIndex > 0)
            connectToPcc();
        else
            startScan();
    }
}
