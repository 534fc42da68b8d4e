/*
 * Shows the remote devices reported through the shared session and lets the user pick one to pair.
 * While the activity is in the foreground, it installs a handler for configuration updates and
 * asks the device to start remote pairing. Updates for the remote device list key arrive on that
 * handler as comma-separated text and replace the list shown. Tapping an entry sends its text as
 * the paired remote id and closes the activity. Leaving the foreground stops pairing and then
 * removes the handler.
 */
package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvedor.rufus.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.rufus.control.RufusDevice;
import app.download.FileLogger;
import app.registry.RufusRegistry;

import static app.download.FileLogger.debug;

public class NRFRemoteDialogActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = NRFRemoteDialogActivity.class.getSimpleName();
    /**
     * Set from the registry in onCreate. Every pairing and handler call below goes through it, so
     * none of them may run before onCreate.
     */
    RufusDevice configClient;

    protected ListView remoteDeviceList;
    private ArrayAdapter<String> deviceAdapter;

    private ConfigUpdateHandler updateHandler = new ConfigUpdateHandler(this);

    /**
     * A static nested class, so it holds no implicit reference to the enclosing activity.
     */
    private static class ConfigUpdateHandler extends Handler {
        private final WeakReference<NRFRemoteDialogActivity> activityRef;

        ConfigUpdateHandler(NRFRemoteDialogActivity activity) {
            activityRef = new WeakReference<NRFRemoteDialogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // after statement implicitly checks if activityRef.get() is null - if the object is null, then the message is not handled since the containing activity has been destroyed
            NRFRemoteDialogActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                String key = bundle.getString("rufusParameterKey");
                String value = bundle.getString("rufusParameterValue");
                String type = bundle.getString("rufusParameterType");
                if(key != null) {
                    if(value != null) {
                        // Updates for any other key are ignored.
                        if(key.equals("config.remote.nrf.remoteDevicesList")) {
                            List<String> devices = new LinkedList<>();
                            // This check makes an empty value give an empty list rather than one
                            // blank entry, because "".split(",") returns a single empty string.
                            // For example, "A1,B2" gives two entries.
                            if(!value.isEmpty()) {
                                Collections.addAll(devices, value.split(","));
                            }
                            activity.showDevices(devices);
                        }
                    } else {
                        FileLogger.error(TAG, "Unable to process config update: value is null");
                    }
                } else {
                    FileLogger.error(TAG, "Unable to process config update: key is null");
                }
            }
        }
    }

    private void showDevices(List<String> devices) {
        // The whole list is replaced on each update, so the shown list always mirrors the latest
        // update.
        deviceAdapter.clear();
        deviceAdapter.addAll(devices);
        deviceAdapter.notifyDataSetChanged();
    }

    private void registerHandlers() {
        debug(TAG, "Registering handlers");
        // Installs updateHandler on the session; unregisterHandlers removes it by passing null.
        configClient.setDynamicReconfiguration(updateHandler);
    }

    private void startRemotePairing() {
        // The flag is sent as the string "true"; stopRemotePairing sends "false".
        configClient.setParameter("config.remote.nrf.startRemotePairing", String.valueOf(true));
    }

    private void stopRemotePairing() {
        configClient.setParameter("config.remote.nrf.startRemotePairing", String.valueOf(false));
    }

    private void unregisterHandlers() {
        debug(TAG, "Unregistering handlers");
        configClient.setDynamicReconfiguration(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configClient = RufusRegistry.getInstance().getSession();

        setContentView(R.layout.dialog_nrf_remote);

        remoteDeviceList = findViewById(R.id.nrfList);
        remoteDeviceList.setOnItemClickListener(this);
        deviceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.nrf_device_list_item, R.id.nrf_device, new ArrayList<String>());
        remoteDeviceList.setAdapter(deviceAdapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        String selected = parent.getItemAtPosition(position).toString();
        debug(TAG, "Clicked " + selected);
        // This reads the session from the registry again rather than using configClient. The value
        // sent is the device text exactly as split from the update.
        RufusRegistry.getInstance().getSession().setParameter("config.remote.nrf.remoteIdPaired", selected);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairing stops before the handler is removed, mirroring onResume in reverse, so pairing
        // only runs while list updates can be received.
        stopRemotePairing();
        unregisterHandlers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerHandlers();
        startRemotePairing();
    }
}
