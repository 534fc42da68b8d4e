/*
 * Connects to one Bluetooth Low Energy heart rate monitor by address, enables heart rate
 * notifications once its services are discovered, and turns incoming characteristic values into
 * heart rate, battery and RSSI events for the base service's listeners. Control runs from connect
 * through connectDevice into the GATT callbacks. onConnectionStateChange starts service discovery.
 * onServicesDiscovered writes the notification descriptor and records the device address in user
 * preferences. Each received value then goes through processCharacteristic. The gatt field is
 * shared between the caller, the GATT callbacks and a background RSSI polling thread, and
 * disconnectDevice is where polling stops and the gatt is released.
 */
package com.alvedor.rufus.sensor.biosensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Map;
import java.util.UUID;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.io.Saver;
import app.prefs.UserPreferencesStore;
import app.registry.RufusRegistry;
import app.settings.SettingsModel;
import app.settings.UserProfile;

/**
 * Bio sensor service connecting to a Bluetooth Smart heart rate monitor.
 */
public class BTSmartHRMConnectionManager extends BioSensorService {
    
    /** The Constant TAG. */
    private static final String TAG = BTSmartHRMConnectionManager.class
                                             .getSimpleName();
    
    /**
     * Standard Heart Rate service UUID, looked up in onServicesDiscovered; the measurement,
     * battery service and battery level UUIDs below are the matching standard assigned numbers.
     */
    public static final UUID heartRateServiceUuid = UUID
                                                          .fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID heartRateMeasurementUuid = UUID
                                                               .fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    
    /**
     * Static, so it is shared by every instance and is non-null only after an onCreate has run;
     * connect uses it without a check.
     */
    private static BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    
    /**
     * Static and written from the GATT callback and disconnectDevice: true after STATE_CONNECTED,
     * false otherwise. Because it is shared across instances, isConnected reports the last state
     * any instance set.
     */
    private static boolean connected = false;
    
    private UserProfile settings; 
    /**
     * Volatile because it is written on callback and caller threads but read in the polling
     * thread's loop condition; setting it false ends that loop after its current sleep.
     */
    private volatile boolean polling = false;
    /**
     * The polling thread sleeps 1000 / 3 = 333 ms (integer division) between RSSI reads, so there
     * are about three reads per second.
     */
    private int rssiRequestsPerSecond = 3;
    
    @SuppressWarnings("deprecation")
	private void processCharacteristic(String action,
            BluetoothGattCharacteristic characteristic) {
    	
    	// A new thread object is built on every call but is started only in the heart rate branch
    	// below, and only while polling is false. Each RSSI read is answered asynchronously in
    	// onReadRemoteRssi, which forwards it to notifyRssi.
    	final Thread thread = new Thread() {
			public void run() {
				
				while (polling) {
					try {

						Thread.sleep(1000 / rssiRequestsPerSecond);

					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps running while polling stays
						// true.
						FileLogger.error(TAG,
								"Error in thread requesting RSSI!", e);
						e.printStackTrace();
					}

					// The gatt field is re-read on each pass, so once disconnectDevice nulls it,
					// no further reads are issued even before the loop sees polling turn false.
					if (gatt != null) {
						gatt.readRemoteRssi();
					}

				}
			}
		};
    	
    	
        if (heartRateMeasurementUuid.equals(characteristic.getUuid())) {
            // The first byte of a Heart Rate Measurement value is its flags field; bit 0 selects
            // the width of the rate that follows at offset 1.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
         
            // Start with asynchronous RSSI polling if GPS is used based on settings.
            if (settings.getPreferences().isRssiMeasurementEnabled() && !polling) {
            	polling = true;
            	thread.start();
            }
            
            // Initiate reading battery power, response will be received in characteristic callback
            BluetoothGattService batteryService = gatt.getService(batteryServiceUuid);
            // Every heart rate notification triggers a battery read. Its answer arrives through
            // onCharacteristicRead and lands in the battery branch below. A device without a
            // battery service gets no battery events.
            if (batteryService != null) {
                gatt.readCharacteristic(batteryService.getCharacteristic(batteryLevelUuid));
            }
            
            // Passing value to listeners
            int hr;
            // Example: flags 0x16 has bit 0 clear, so the rate is the single unsigned byte at
            // offset 1. Flags 0x17 reads an unsigned 16-bit little-endian value from offsets 1 and
            // 2. hr holds the format constant, not the rate.
            if ((flag & 0x01) != 0) {
                hr = BluetoothGattCharacteristic.FORMAT_UINT16;
                FileLogger.debug(TAG, "Heart rate format UINT16.");
            } else {
                hr = BluetoothGattCharacteristic.FORMAT_UINT8;
                FileLogger.debug(TAG, "Heart rate format UINT8.");
            }
            notifyHeartRate(characteristic.getIntValue(hr, 1));
        } else if (batteryLevelUuid.equals(characteristic.getUuid())){
            // Battery Level is one unsigned byte at offset 0, a percentage under the standard
            // battery service.
            notifyBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));       
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Any other characteristic is only logged, both as the raw bytes read as a string
                // and as a hex dump; for example, bytes 0x0A and 0xFF become "0A FF ".
                final StringBuilder stringBuilder = new StringBuilder(
                        data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                FileLogger.debug(
                        TAG,
                        "Other received BTSmart data: "
                                + new String(data) + "\n"
                                + stringBuilder.toString());
            }
        }
    }
    
    /**
	 * Connects to the GATT server of the set device.
	 * 
	 * @return True, if a device was set
	 */
    @SuppressWarnings("deprecation")
	private boolean connectDevice() {
        if (device == null) {
            FileLogger.error(TAG, "Unable to connect device!");
			return false;
        } else {
            // autoConnect false requests a direct connection attempt; every later connection,
            // discovery and read event for this gatt goes to gattCallback.
            gatt = device.connectGatt(this, false, gattCallback);
            return true;
        }
    }

    @SuppressWarnings("deprecation")
	private void disconnectDevice() {
        polling = false;
        
        BluetoothGatt current = gatt;
        if (current != null) {
            // Nulled first: disconnect() may report STATE_DISCONNECTED at once, and that callback
            // must not clean up this gatt again.
            gatt = null;
            current.disconnect();
            current.close();
            connected = false;
        }
        FileLogger.info(TAG, "Device disconnected!");
    }
    
    @Override
    protected void connect(String address) {
        // bluetoothAdapter is only set in onCreate, so this must run after onCreate. The boolean
        // from connectDevice is ignored.
        device = bluetoothAdapter.getRemoteDevice(address);
        FileLogger.info(TAG, "Device set: " + device.getName() + " " + device.getAddress());
        connectDevice();
    }

    @Override
    protected void disconnect() {
        // Does nothing while not connected, so a connection attempt that is still pending is not
        // cancelled here; onDestroy covers that case by also checking gatt.
        if (!isConnected()) return;
        disconnectDevice();
        device = null;
    }
    
    @Override
    public boolean isConnected() {
        return connected;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate() {
        super.onCreate();
        
        // Access settings
        settings = RufusRegistry.getInstance().getConnection().getUser();

        // Stored in the static field that connect uses later. A disabled adapter is only logged,
        // not rejected, so connect can still be called afterwards.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is enabled.
        if (!bluetoothAdapter.isEnabled()) {
            FileLogger.error(TAG, "Bluetooth is not enabled");
        }
    }

    @Override
    public void onDestroy() {
        // Also while a connection attempt is still in progress.
        if (isConnected() || gatt != null) disconnectDevice();

        FileLogger.info(TAG, "Shutdown(), Receiver unregistered");
        super.onDestroy();
    }
    
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                FileLogger.info(TAG,
                        "Bluetooth smart device connected!");
                // Reports status 0 to the session on each successful connection; this class sends
                // no other status value.
                RufusRegistry.getInstance().getSession()
                        .sendRufusBiosensorStatus(0);
                FileLogger.info(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                FileLogger.info(
                        TAG,
                        "Attempting to start service discovery:"
                                + BTSmartHRMConnectionManager.this.gatt
                                        .discoverServices());
                // The discovery result arrives in onServicesDiscovered; connected becomes true
                // only here.
                BTSmartHRMConnectionManager.connected = true;
                break;
            case BluetoothProfile.STATE_CONNECTING:
                FileLogger.info(TAG,
                        "Device not connected STATE_CONNECTING");
                BTSmartHRMConnectionManager.connected = false;
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                FileLogger.info(TAG,
                        "Bluetooth smart device disconnected");
                BTSmartHRMConnectionManager.connected = false;
                // Only the current gatt is cleaned up; a late report from a replaced one is ignored.
                if (gatt == BTSmartHRMConnectionManager.this.gatt) {
                    disconnectDevice();
                }
                break;
            default:
                break;  
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            notifyRssi(rssi);
        }

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped, so a failed battery read produces no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processCharacteristic("com.alvedor.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
		
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Notifications enabled in onServicesDiscovered arrive here, one per measurement the
            // monitor pushes.
            processCharacteristic("com.alvedor.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }
            
		@SuppressWarnings("deprecation")
		@Override
        public void onServicesDiscovered(BluetoothGatt gatt,
                int status) {
            FileLogger.info(TAG, "onServicesDiscovered");
            
            if (status == BluetoothGatt.GATT_SUCCESS){
                FileLogger.debug(TAG, "Found heart rate");
            
                BluetoothGattCharacteristic characteristic = gatt
                        .getService(heartRateServiceUuid).getCharacteristic(
                                heartRateMeasurementUuid);
                // This enables local delivery to onCharacteristicChanged; the monitor itself
                // starts sending only after the descriptor write below.
                BTSmartHRMConnectionManager.this.gatt.setCharacteristicNotification(characteristic, true);

                try {      
                    if (heartRateMeasurementUuid.equals(characteristic.getUuid())) {
                        // 0x2902 is the standard Client Characteristic Configuration descriptor;
                        // writing ENABLE_NOTIFICATION_VALUE to it switches on pushes from the
                        // monitor.
                        @SuppressWarnings("deprecation")
                        BluetoothGattDescriptor descriptor = characteristic
                                .getDescriptor(UUID
                                        .fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Turn on notification...
                        BTSmartHRMConnectionManager.this.gatt.writeDescriptor(descriptor);
                        
                        // Store this device as configured BT Smart device if it changed
                        SettingsModel preferences = settings.getPreferences();
                        preferences.getBioSensorConnectionType();
                        Map<BioSensorType, String> deviceNames = settings.getPreferences().getDeviceNames();
                        
                        BioSensorType type = BioSensorType.BT_SMART;
                        // The address is saved only when it differs from the configured one, so
                        // reconnecting to the same monitor writes nothing.
                        String configuredDevice = deviceNames.get(type);
                        String address = device.getAddress();
                        
                        // Check if BT Smart device address is new and not already configured; then update settings
                        if (configuredDevice == null || !configuredDevice.equals(address)) {
                            deviceNames.put(type, address);
                            FileLogger.info(TAG, "Changed BT_SMART configured device to " + address);
                        	Saver<SettingsModel> saver =  new UserPreferencesStore(BTSmartHRMConnectionManager.this.getApplicationContext(), 
                            		                                               settings.getUserId());
                        	try {
								saver.save(preferences);
							} catch (PreferencesException e) {
								FileLogger.error(TAG, "Failed to save UserPreferences: " + e.getMessage());
							}
                        }
                    }
                } catch (Exception e) {
                    FileLogger.debug(
                            TAG,
                            "Exception while setting up notification for heartrate.",
                            e);
                }
            } else {
                FileLogger.debug(TAG, "onServicesDiscovered received: " + status);
            }
        }

    }; // end of callback class
    
}
