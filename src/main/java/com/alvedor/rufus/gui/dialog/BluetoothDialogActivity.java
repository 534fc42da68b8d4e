package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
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
import java.util.Collections;

import app.download.FileLogger;

/**
 * Lets the user pick a Bluetooth Smart heart rate monitor. It scans for devices offering the heart
 * rate service and returns the chosen address as the extra "device_id".
 */
public class BluetoothDialogActivity extends Activity {

	private String tag = BluetoothDialogActivity.class.getSimpleName();

	private BluetoothAdapter bluetoothAdapter;
	private DeviceListAdapter deviceAdapter;
	private BluetoothLeScanner scanner;

	/**
	 * Receives scan results on a Bluetooth thread and hands them to the list on the UI thread.
	 */
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					deviceAdapter.addDevice(result.getDevice());
				}
			});
		}

		@Override
		public void onScanFailed(int errorCode) {
			FileLogger.error(tag, "Bluetooth LE scan failed: " + errorCode);
		}
	};

	/**
	 * Starts scan for Bluetooth Smart devices offering the heart rate service
	 */
	private void startScan() {
		this.scanner = this.bluetoothAdapter.getBluetoothLeScanner();
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BTSmartHRMConnectionManager.heartRateServiceUuid)).build();
		this.scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), this.scanCallback);
	}

	private void stopScan() {
		if (this.scanner != null) {
			this.scanner.stopScan(this.scanCallback);
			this.scanner = null;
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

		Button dismissButton = findViewById(R.id.dismissButton);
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
		stopScan();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.bluetoothAdapter == null || isFinishing()) {
			return;
		}

		ListView list = findViewById(R.id.list);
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
				viewHolder.addressView = view.findViewById(R.id.device_address);
				viewHolder.nameView = view.findViewById(R.id.device_name);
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
