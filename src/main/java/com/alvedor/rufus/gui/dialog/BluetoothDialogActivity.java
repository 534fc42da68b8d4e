package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvedor.rufus.R;
import com.alvedor.rufus.sensor.biosensor.BTSmartHRMConnectionManager;

import java.util.ArrayList;
import java.util.UUID;

import app.download.FileLogger;

/**
 * Lets the user pick a Bluetooth Smart heart rate monitor. It scans for devices offering the heart
 * rate service and returns the chosen address as the extra "device_id".
 */
public class BluetoothDialogActivity extends Activity {

	private String tag = BluetoothDialogActivity.class.getSimpleName();

	private BluetoothAdapter bluetoothAdapter;
	private DeviceListAdapter deviceAdapter;
	private boolean scanning = false;

	/**
	 * Receives scan results on a Bluetooth thread and hands them to the list on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					deviceAdapter.addDevice(device);
				}
			});
		}
	};

	/**
	 * Starts scan for Bluetooth Smart devices offering the heart rate service
	 */
	@SuppressWarnings("deprecation")
	private void startScan() {
		this.scanning = this.bluetoothAdapter.startLeScan(new UUID[] { BTSmartHRMConnectionManager.heartRateServiceUuid }, this.scanCallback);
		if (!this.scanning) {
			FileLogger.error(tag, "Failed to start Bluetooth LE scan");
		}
	}

	@SuppressWarnings("deprecation")
	private void stopScan() {
		if (this.scanning) {
			this.bluetoothAdapter.stopLeScan(this.scanCallback);
			this.scanning = false;
		}
	}

	/**
	 * *******************************************************
	 * LIFECYCLE
	 * ********************************************************
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_bluetooth_scan);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			this.bluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
			Toast.makeText(this, R.string.bluetoothEnableAdapterToastText, Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		Button dismissButton = (Button) findViewById(R.id.dismissButton);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopScan();
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.bluetoothAdapter != null) {
			stopScan();
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.bluetoothAdapter == null || isFinishing()) {
			return;
		}

		ListView list = (ListView) findViewById(R.id.list);
		// The adapter must exist before scanning starts, because scan results are added to it.
		this.deviceAdapter = new DeviceListAdapter();
		list.setAdapter(this.deviceAdapter);
		startScan();
	}

	/**
	 * List adapter for the found Bluetooth devices
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<BluetoothDevice> devices;
		private LayoutInflater inflater;

		public DeviceListAdapter() {
			this.devices = new ArrayList<BluetoothDevice>();
			this.inflater = BluetoothDialogActivity.this.getLayoutInflater();
		}

		public void addDevice(BluetoothDevice device) {
			// A device is reported with every advertisement it sends; it is listed once.
			if (!this.devices.contains(device)) {
				this.devices.add(device);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return this.devices.size();
		}

		@Override
		public Object getItem(int i) {
			return this.devices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = this.inflater.inflate(R.layout.bluetooth_device_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
				viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			final BluetoothDevice device = this.devices.get(i);
			final String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.nameView.setText(deviceName);
			else
				viewHolder.nameView.setText(R.string.bluetoothUnknownDeviceToastText);
			viewHolder.addressView.setText(device.getAddress());

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("device_id", device.getAddress());
					setResult(Activity.RESULT_OK, resultIntent);
					FileLogger.debug(BluetoothDialogActivity.this.tag, "onClick " + device.getAddress());
					stopScan();
					finish();
				}
			});
			return view;
		}
	}

	/**
	 * Generic class to optimize the ListView action
	 */
	static class ViewHolder {
		TextView nameView;
		TextView addressView;
	}
}
