package com.alvedor.rufus.sensor.biosensor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

import app.download.FileLogger;
import app.registry.RufusRegistry;

/**
 * Bound service of bio sensors manager allowing to connect/disconnect to sensor devices. Class 
 * is abstract and will exist in several child classes, one per sensor type to be supported.
 */
public abstract class BioSensorService extends Service {

	/** The Constant TAG. */
	private static final String TAG = BioSensorService.class.getSimpleName();

	/** 
	 * Binder interface implementing connect function for connecting sensor and disconnect for disconnecting sensor. 
	 * Sensor status events are passed to listening clients used in the methods of the Binder interface.
	 */
	private final IBinder binder = new ServiceBinder();

	/** List of listeners for events of sensor status */
	private ArrayList<BioSensorListener> listeners = new ArrayList<BioSensorListener>();

	/**
	 * Notifies all listeners about received heart rate.
	 * 
	 * @param heartRate
	 *            Heart rate value in bpm
	 */
	protected void notifyHeartRate(int heartRate) {
		// Only the heart rate is a reading here; the other argument is passed as -1.
		RufusRegistry.getInstance().getSession().sendRufusBiosensorData(heartRate, -1.0f);

		// Listeners run on whichever thread delivered the reading, such as the Bluetooth callback
		// thread or the mockup Handler's thread.
		for (BioSensorListener listener : snapshotListeners()) {
			listener.onHeartRate(heartRate);
		}
	}

	/**
	 * Notifies all listeners about received battery level.
	 * 
	 * @param batteryLevel
	 *            Battery level in %
	 */
	protected void notifyBatteryLevel(int batteryLevel) {
		// Only the battery level is a reading here; the other argument is passed as -1.
		RufusRegistry.getInstance().getSession().sendRufusBiosensorData(-1.0f, batteryLevel);

		for (BioSensorListener listener : snapshotListeners()) {
			listener.onBatteryLevel(batteryLevel);
		}
	}

	/**
	 * Notifies all listeners about received RSSI.
	 * 
	 * @param rssi
	 *            RSSI
	 */
	protected void notifyRssi(int rssi) {
		for (BioSensorListener listener : snapshotListeners()) {
			listener.onRssi(rssi);
		}
	}

	/** Returns a copy of the listener list taken under its lock. */
	private ArrayList<BioSensorListener> snapshotListeners() {
		synchronized (listeners) {
			return new ArrayList<BioSensorListener>(listeners);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder, so all clients share one listener list.
		return binder;
	}

	/**
	 * Connects the BioSensorService to a specific device.
	 * 
	 * @param address
	 *            String containing the MAC address of the BT device formatted
	 *            like XX:XX:XX:XX:XX:XX
	 */
	protected abstract void connect(String address);

	/**
	 * Disconnects BioSensorService from connected device.
	 */
	protected abstract void disconnect();

	/**
	 * Returns if a device is connected
	 * 
	 * @return boolean true if a device is connected
	 */
	protected abstract boolean isConnected();


	/**
	 * The listener interface definition for receiving bio sensor callbacks when the
	 * BioSensor receives sensor data.
	 */
	public interface BioSensorListener {

		/** Callback function for received heart rate */
		void onHeartRate(int heartRate);

		/** Callback function for received battery level */
		void onBatteryLevel(int batteryLevel);

		/** Callback function for received RSSI */
		void onRssi(int rssi);

	}// end of listener interface

	/**
	 * The connector Binder is a local service interface for a local Activity
	 * bound to the respective Service
	 */
	public class ServiceBinder extends Binder {

		/**
		 * Connects BioSensorService to a specific device by MAC address.
		 * 
		 * @param address
		 *            String containing the MAC address of the BT device
		 *            formatted like XX:XX:XX:XX:XX:XX
		 */
		public void connect(String address) {
			BioSensorService.this.connect(address);
		}

		/**
		 * Disconnects device from BioSensorService.
		 */
		public void disconnect() {
			BioSensorService.this.disconnect();
		}

		/**
		 * Checks if the BioSensorService is connected
		 * 
		 * @return boolean true if BioSensorService is connected
		 */
		public boolean isConnected() {
			return BioSensorService.this.isConnected();
		}

		/**
		 * Adds a listener for BioSensorService status events.
		 * 
		 * @param listener
		 *            BioSensorListener
		 */
		public void registerListener(BioSensorListener listener) {
			// A duplicate registration is ignored, so each listener is notified once per reading.
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				} else {
					FileLogger
							.warn(TAG,
									"registerListener() warning: Listener already registered");
				}
			}
		}

		/**
		 * Removes the listener for events of BioSensorService status.
		 * 
		 * @param listener
		 *            BioSensorListener
		 */
		public void unregisterListener(BioSensorListener listener) {
			// Removing a listener that is not registered only logs a warning.
			synchronized (listeners) {
				if (listeners.contains(listener)) {
					listeners.remove(listener);
				} else {
					FileLogger
							.warn(TAG,
									"unregisterListener() warning: Listener not registered");
				}
			}
		}

	} // end of ServiceBinder

	/**
	 * BT_SMART is the key under which the configured Bluetooth Smart address is stored in the
	 * device names map.
	 */
	public enum BioSensorType {
		ANT, BT_SMART, BLUETOOTH, MOCKUP
	}

} // end of sensor service class
