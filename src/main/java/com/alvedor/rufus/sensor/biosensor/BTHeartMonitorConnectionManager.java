/*
 * Lets the user connect an older Bluetooth heart monitor whose name starts with "HXM" or "Polar
 * iWL". onCreate reads the saved Bluetooth address and the auto-connect preference, lists the
 * matching bonded devices, auto-connects to the saved one and then shows a chooser dialog of all
 * of them. A chosen device is connected through a Zephyr or Polar helper that is given
 * messageHandler. MessageHandler turns state messages into the connected flag and session
 * biosensor status, and saves a newly connected address to the user's preferences. It also parses
 * read packets into a heart rate and a second value, which are passed to notifyHeartRate and
 * notifyBatteryLevel. connect and disconnect are intentionally empty here. Device choice happens
 * in onCreate and the dialog instead.
 */
package com.alvedor.rufus.sensor.biosensor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alvedor.rufus.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import heartrate.Polar;
import heartrate.Zephyr;
import app.io.PreferencesException;
import app.io.Saver;
import app.download.FileLogger;
import app.prefs.UserPreferencesStore;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.SettingsModel;
import app.settings.UserProfile;

/**
 * Provides the heart monitor data obtained over a Bluetooth connection<p>
 */
@Deprecated
public class BTHeartMonitorConnectionManager extends BioSensorService {

    private static final String LOG_TAG = BTHeartMonitorConnectionManager.class.getSimpleName();
    /**
     * Address loaded from preferences in onCreate; the handler compares against it to decide
     * whether a newly connected address must be saved.
     */
    private static String savedDeviceAddress = null;

    /**
     * Static context from the registry, used for the dialog, toasts, the helper constructors and
     * the preferences store.
     */
    private static Context appContext;
    private DeviceConnection appContainer;
    private static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Order matches the deviceNames array built in onCreate, so a dialog position indexes straight
     * into this list.
     */
    private ArrayList<BluetoothDevice> pairedDevices;


    /**
     * Set by auto-connect or by the chooser; the handler reads its address and name, so it must be
     * set before any helper messages arrive.
     */
    private BluetoothDevice selectedDevice;

    private Zephyr zephyrConnection = null;
    private Polar polarConnection = null;
    /**
     * Changed only by MessageHandler in response to helper messages.
     */
    private boolean connected = false;

    // Handle messages from Bluetooth connection service
    private final Handler messageHandler = new MessageHandler(this);


    @Override
    protected void connect(String deviceID) {
        // There is no single sensor. This is BT device list
    }

    @Override
    protected void disconnect() {
        // There is no single sensor. This is BT device list.
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Collects the paired HXM and Polar iWL devices
     */
    private void loadPairedDevices() {
        // Rebuilt from scratch on each call, so repeated loads do not duplicate entries.
        pairedDevices = new ArrayList<>();

        Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
        BluetoothDevice[] strArray = pairedDevicesSet.toArray(new BluetoothDevice[0]);
        if (strArray.length > 0) {
            for (BluetoothDevice device : strArray) {
                // Filters by name prefix only: "HXM1234" and "Polar iWL" devices are kept, while
                // any other bonded device is left out of the chooser.
                if (device.getName().startsWith("HXM") || device.getName().startsWith("Polar iWL")) {
                    pairedDevices.add(device);
                }
            }
        }
    }

    /**
     * Reuses an existing Zephyr helper. It returns false only when no device is selected; true
     * means connect was called, not that a link exists, since connected is set only once the
     * handler gets a connected state.
     */
    private boolean connectZephyr() {
        if (null == selectedDevice) {
            FileLogger.error(LOG_TAG, "Unable to connect device!");
            return false;
        }

        if (null == zephyrConnection) {
            zephyrConnection = new Zephyr(appContext, messageHandler);
        }

        // Attempt to connect to the device
        if ((null != zephyrConnection) && (null != selectedDevice)) {
            zephyrConnection.connect(selectedDevice);
            FileLogger.info(LOG_TAG, "Connected to Device");
        } else {
            FileLogger.error(LOG_TAG, "Unable to connect to a device");
        }

        return true;
    }

    /**
     * Same pattern as connectZephyr, but with the Polar helper.
     */
    private boolean connectPolar() {
        if (null == selectedDevice) {
            FileLogger.error(LOG_TAG, "Unable to connect device!");
            return false;
        }
        if (null == polarConnection) {
            polarConnection = new Polar(appContext, messageHandler);
        }

        // Attempt to connect to the device
        if ((null != polarConnection) && (null != selectedDevice)) {
            polarConnection.connect(selectedDevice);
            FileLogger.info(LOG_TAG, "Connected to Device");
        } else {
            FileLogger.error(LOG_TAG, "Unable to connect to a device");
        }
        return true;

    }

    /**
     * Disconnect from the devices
     */
    private void disconnectDevices() {
        // Stop the Bluetooth connection
        if ((null != zephyrConnection)) {
            // Helpers are disconnected and set to null so the next connect builds fresh ones. The
            // connected flag is left for the handler or the caller to change.
            zephyrConnection.disconnect();
            zephyrConnection = null;
        }

        if (null != polarConnection) {
            polarConnection.disconnect();
            polarConnection = null;
        }
        FileLogger.info(LOG_TAG, "Device disconnected!");
    }

    /**
     * Each click replaces the current connection with the chosen device.
     */
    private void showDeviceChooser(String[] deviceNames) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        alertDialog.setTitle(alertDialog.getContext().getResources().getString(R.string.selectDeviceInfoText))
                .setItems(deviceNames,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int deviceNumber) {
                                // Tears down any existing link first, so at most one helper is
                                // active after a choice.
                                disconnectDevices();
                                selectDevice(deviceNumber);
                                // Chooses the helper by the same name prefixes used when loading
                                // the list.
                                if (selectedDevice.getName().startsWith("HXM")) {
                                    connectZephyr();
                                } else if (selectedDevice.getName().startsWith("Polar iWL")) {
                                    connectPolar();
                                } else {
                                    FileLogger.error(LOG_TAG, "Device not compatible. Only compatible with HXM or Polar iWL. Aborting connection!");
                                }
                            }
                        }
                );

        alertDialog.create().show();
    }

    /**
     * deviceNumber is the clicked position, which equals the index in pairedDevices because
     * deviceNames was built in the same order.
     */
    private void selectDevice(int deviceNumber) {
        selectedDevice = pairedDevices.get(deviceNumber);
        FileLogger.info(LOG_TAG, "Device set: " + selectedDevice.getName() + " " + selectedDevice.getAddress());
    }


    /**
     * The Handler that gets information back from the Connection Services
     */
    private static class MessageHandler extends Handler {
        /**
         * Weak reference so queued messages do not keep a destroyed service in memory.
         */
        private final WeakReference<BTHeartMonitorConnectionManager> receiver;

        public MessageHandler(BTHeartMonitorConnectionManager receiver) {
            this.receiver = new WeakReference<>(receiver);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the service has already been collected, the message is dropped.
            BTHeartMonitorConnectionManager recv = receiver.get();

            if (null != recv) {
                // Message codes are string resource ids shared with the helpers.
                switch (msg.what) {
                    // Handle changes in Bluetooth state.
                    case R.string.HXM_SERVICE_MSG_STATE:
                        FileLogger.debug(LOG_TAG, "handleMessage():  MESSAGE_STATE_CHANGE: " + msg.arg1);
                        switch (msg.arg1) {
                            case R.string.HXM_SERVICE_CONNECTED:
                                FileLogger.info(LOG_TAG, "Device Connected HXM_SERVICE_CONNECTED");
                                // The session gets status 0 on connect, and status 100 on resting
                                // or connection failure.
                                RufusRegistry.getInstance().getSession().sendRufusBiosensorStatus(0);

                                // Save this Bluetooth device's address to the userPreferences for auto connect to HR Monitor
                                String deviceToAdd = recv.selectedDevice.getAddress();
                                // Saves only when the address differs from the one loaded at
                                // start. For example, with nothing saved (null), the first connect
                                // writes the address.
                                if (null == savedDeviceAddress || !savedDeviceAddress.equals(deviceToAdd)) {
                                    UserProfile user = recv.appContainer.getUser();
                                    SettingsModel modifiedPreferences = user.getPreferences();
                                    // Updates the BLUETOOTH entry in the preferences map, then
                                    // writes the whole settings object to the store for this user.
                                    modifiedPreferences.getDeviceNames().put(BioSensorType.BLUETOOTH, deviceToAdd);
                                    Saver<SettingsModel> prefWriter =
                                            new UserPreferencesStore(appContext, user.getUserId());

                                    // Persist the preferences.
                                    try {
                                        prefWriter.save(modifiedPreferences);
                                        FileLogger.info(LOG_TAG, "Set preference default Bluetooth device id: " + deviceToAdd);
                                    } catch (PreferencesException pex) {
                                        // A save failure is only logged; the device is still
                                        // marked connected below.
                                        FileLogger.error(LOG_TAG, "Failed to save Bluetooth device ID In UserPreferences: " + pex.getMessage());
                                    }
                                }
                                recv.connected = true;
                                break;
                            case R.string.HXM_SERVICE_CONNECTING:
                                FileLogger.info(LOG_TAG, "Device not connected HXM_SERVICE_CONNECTING");
                                // A connecting state clears the flag but sends no status to the
                                // session.
                                recv.connected = false;
                                break;
                            case R.string.HXM_SERVICE_RESTING:
                                FileLogger.info(LOG_TAG, "Device not connected HXM_SERVICE_RESTING");
                                RufusRegistry.getInstance().getSession().sendRufusBiosensorStatus(100);
                                recv.connected = false;
                                break;
                        }
                        break;

                    // Handle connection errors.
                    case R.string.HXM_SERVICE_MSG_TOAST:
                        // Any error message clears the flag, tears down both helpers and reports
                        // status 100, so the user must choose again or the service must be
                        // recreated.
                        FileLogger.error(LOG_TAG, "Connection Failed");
                        recv.connected = false;
                        recv.disconnectDevices();
                        RufusRegistry.getInstance().getSession().sendRufusBiosensorStatus(100);
                        break;

                    // Handle incoming data.
                    case R.string.HXM_SERVICE_MSG_READ:
                        FileLogger.info(LOG_TAG, "Reading Active");
                        int userPulse = 0;
                        int userBreathRate = 0;
                        // The packet bytes arrive in msg.obj; their layout depends on which device
                        // type is selected.
                        byte[] readBuf = (byte[]) msg.obj;
                        if (recv.selectedDevice.getName().startsWith("HXM")) {
                            int mPacketType = readBuf[0];
                            int mHeartBeatCount = readBuf[1];
                            int mHeartBeatNumber = readBuf[2];
                            int mBreathingMSB = readBuf[3];
                            int mBreathingLSB = readBuf[4];
                            int mBreathingStatus = readBuf[5];
                            int mDistanceMSB = readBuf[6];
                            int mDistanceLSB = readBuf[7];
                            int mDistanceStatus = readBuf[8];
                            int mStrideCount = readBuf[9];
                            int mInstantSpeed = readBuf[10];

                            // Masking with 0xFF turns the signed byte into 0..255; for example,
                            // byte -76 becomes 180. The HXM path takes byte 11 as userBreathRate
                            // and byte 12 as userPulse.
                            userBreathRate = (readBuf[11] & 0xFF);

                            // Calculate Heart Rate
                            userPulse = (readBuf[12] & 0xFF);

                            FileLogger.info("ZephyrHrmReading", "... heartRate " + userPulse);
                        } else if (recv.selectedDevice.getName().startsWith("Polar")) {
                            // Here the prefix checked is only "Polar", and bytes 4 and 5 are read
                            // instead.
                            userBreathRate = (readBuf[4] & 0xFF);
                            userPulse = (readBuf[5] & 0xFF);
                            FileLogger.info("PolarHrmReading", "... heartRate " + userPulse);
                        }
                        // If the name matches neither prefix, both values stay 0 and zeros are
                        // forwarded.
                        recv.notifyHeartRate(userPulse);
                        // The value stored in userBreathRate is passed on through
                        // notifyBatteryLevel.
                        recv.notifyBatteryLevel(userBreathRate);
                        break;
                }
            }
        }
    }

    /*
     *  Lifecycle methods
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The registry connection and context must be available before any Bluetooth work, as both
        // the handler and the dialog use them.
        appContainer = RufusRegistry.getInstance().getConnection();
        SettingsModel modifiedPreferences = appContainer.getUser().getPreferences();
        appContext = RufusRegistry.getContext();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // May be null when no Bluetooth device has been saved yet.
        savedDeviceAddress = modifiedPreferences.getDeviceNames().get(BioSensorType.BLUETOOTH);
        // If Bluetooth is not enabled, issue a warning, otherwise display the list of paired devices
        if (!bluetoothAdapter.isEnabled()) {
            FileLogger.error(LOG_TAG, "Bluetooth is not enabled");
        } else {
            FileLogger.info(LOG_TAG, "Bluetooth enabled");
            loadPairedDevices();
            // If default BT device has been set, try to auto-connect to that
            if (savedDeviceAddress != null && modifiedPreferences.isAutoConnectBioSensor()) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(savedDeviceAddress)) {
                        selectedDevice = device;
                        if (selectedDevice.getName().startsWith("HXM")) {
                            connectZephyr();
                        } else if (selectedDevice.getName().startsWith("Polar iWL")) {
                            connectPolar();
                        }
                    }
                }
                // selectedDevice starts null in a new instance, so it is still null here only if
                // no paired device had the saved address.
                if (null == selectedDevice) {
                    Toast.makeText(appContext, "Default bluetooth device not in the paired list", Toast.LENGTH_LONG).show();
                }
            }
            // The chooser is shown even after an auto-connect; picking a device there first
            // disconnects the auto-connected one.
            if (pairedDevices.size() > 0) {
                String[] deviceNames = new String[pairedDevices.size()];
                int num = 0;
                for (final BluetoothDevice device : pairedDevices) {
                    deviceNames[num] = (device.getName());
                    num++;
                }
                showDeviceChooser(deviceNames);
            } else {
                Toast.makeText(appContext, "No Paired bluetooth devices found", Toast.LENGTH_LONG).show();
                FileLogger.info(LOG_TAG, "No paired Bluetooth devices found");
            }
        }

    }

    @Override
    public void onDestroy() {
        // Disconnects when connected or when a connection attempt may still be in progress.
        if (isConnected() || null != zephyrConnection || null != polarConnection) {
            disconnectDevices();
        }
        // Logged whether or not a disconnect was needed.
        FileLogger.info(LOG_TAG, "Shutdown(), Receiver unregistered");
        super.onDestroy();
    }
}
