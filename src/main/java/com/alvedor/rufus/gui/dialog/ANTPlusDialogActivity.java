/*
 * Lets the user pick an ANT+ heart-rate sensor and hands it back to the caller as the activity
 * result. On resume it may first request access to the saved default device, and it always starts
 * an async scan that fills a list of found sensors. The sensor is chosen either by accessCallback
 * reporting SUCCESS or by a tap on a list row; both save the device number as the user's ANT
 * default and return its name and number as extras. Each exit path goes through releaseHandles
 * before finish, so the access request and the scan controller are closed.
 */
package com.alvedor.rufus.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.alvedor.rufus.R;
import com.alvedor.rufus.sensor.biosensor.BioSensorService;

import java.util.ArrayList;

import app.download.FileLogger;
import app.io.PreferencesException;
import app.io.Saver;
import app.prefs.UserPreferencesStore;
import app.registry.RufusRegistry;
import app.settings.SettingsModel;
import app.settings.UserProfile;

public class ANTPlusDialogActivity extends Activity {

	private String tag = ANTPlusDialogActivity.class.getSimpleName();

	private TextView titleView;
	private DeviceListAdapter deviceAdapter;
	private UserProfile settings;

	private AsyncScanController<AntPlusHeartRatePcc> scanController;
	private AntPlusHeartRatePcc device;
	/**
	 * Devices already seen in this scan session, compared by ANT device number, so repeated scan
	 * results for one sensor add only one row.
	 */
	private ArrayList<AsyncScanResultDeviceInfo> foundDevices;

	/**
	 * Handle of the pending access request made in requestDevice; it is closed in releaseHandles
	 * and onDestroy.
	 */
	private PccReleaseHandle<AntPlusHeartRatePcc> requestHandle = null;
	private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> accessCallback = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
		@Override
		public void onResultReceived(final AntPlusHeartRatePcc device, RequestAccessResult resultCode, final DeviceState initialDeviceState) {
			FileLogger.error(tag, "result code: " + resultCode);
			// Resolve the result code.
			boolean shouldFinishActivity = true;
			// Each result sets the activity result, and only SUCCESS returns RESULT_OK.
			// DEPENDENCY_NOT_INSTALLED and SEARCH_TIMEOUT clear shouldFinishActivity so the
			// activity stays open; all other codes close it below.
			switch (resultCode) {
			case SUCCESS:
				ANTPlusDialogActivity.this.device = device;
				// The number is stored as the default before the result is built, so a later
				// auto-connect in onResume requests this sensor.
				saveDefaultDevice(ANTPlusDialogActivity.this.device.getAntDeviceNumber());
				FileLogger.error(tag, "Set preference default ANT+ device id: " + ANTPlusDialogActivity.this.device.getAntDeviceNumber());
				Intent resultIntent = new Intent();
				FileLogger.error(tag, "device name " + device.getDeviceName() + " device number: " + device.getAntDeviceNumber());
				// The number is sent as its decimal String, the same digits a list-row tap sends
				// from its address text under this key.
				resultIntent.putExtra("device_id_ant", Integer.toString(device.getAntDeviceNumber()));
				resultIntent.putExtra("device_name_ant", device.getDeviceName());
				setResult(Activity.RESULT_OK, resultIntent);
				break;

			case CHANNEL_NOT_AVAILABLE:
				String channelNotAvailable = "Channel Not Available";
				Toast.makeText(ANTPlusDialogActivity.this, channelNotAvailable, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				break;

			case ADAPTER_NOT_DETECTED:
				String adapterNotDetected = "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.";
				Toast.makeText(ANTPlusDialogActivity.this, adapterNotDetected, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				break;

			case BAD_PARAMS:
				String badParams = "Bad request parameters.";
				Toast.makeText(ANTPlusDialogActivity.this, badParams, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				break;

			case OTHER_FAILURE:
				String otherFailure = "RequestAccess failed. See logcat for details.";
				Toast.makeText(ANTPlusDialogActivity.this, otherFailure, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				break;

			// The activity is kept open here so the dialog, which belongs to it, stays on screen.
			// The positive button opens the Play Store page of the missing plugin package in a new
			// task.
			case DEPENDENCY_NOT_INSTALLED:
				// Inform the user and ask if they want to download the service from Google Play
				AlertDialog.Builder adlgBldr = new AlertDialog.Builder(ANTPlusDialogActivity.this);
				adlgBldr.setTitle("Missing Dependency");
				adlgBldr.setMessage("The required service\n\"" + AntPluginPcc.getMissingDependencyName()
						+ "\"\n" + " was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
				adlgBldr.setCancelable(true);
				adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPluginPcc.getMissingDependencyPackageName()));
						startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ANTPlusDialogActivity.this.startActivity(startStore);
					}
				});
				adlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});

				final AlertDialog waitDialog = adlgBldr.create();
				waitDialog.show();
				setResult(Activity.RESULT_CANCELED);
				shouldFinishActivity = false;
				break;

			case USER_CANCELLED:
				setResult(Activity.RESULT_CANCELED);
				break;

			// startScan closes and replaces the scan controller already started in onResume, and
			// the activity stays open for the user to pick a device from the list.
			case SEARCH_TIMEOUT:
				// On timeout fall back to scanning for devices.
				shouldFinishActivity = false;
				startScan();
				break;

			case UNRECOGNIZED:
				String unrecognized = "Failed: UNRECOGNIZED. PluginLib Upgrade Required?";
				Toast.makeText(ANTPlusDialogActivity.this, unrecognized, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				break;

			default:
				String unrecognizedResultCode = "Unrecognized result: " + resultCode;
				Toast.makeText(ANTPlusDialogActivity.this, unrecognizedResultCode, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				break;
			}

			if (shouldFinishActivity) {
				releaseHandles();
				finish();
			}
		}
	};

	/**
	 * Receives device state updates; the states are not used.
	 */
	private AntPluginPcc.IDeviceStateChangeReceiver stateCallback = new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState newDeviceState) {
			newDeviceState.ordinal();
		}
	};

	/**
	 * Shared teardown for the paths that finish the activity. The scan controller is set to null
	 * after closing, so a later call, such as onDestroy after finish, skips closing it again.
	 */
	private void releaseHandles() {
		if (this.requestHandle != null) {
			this.requestHandle.close();
		}

		if (this.scanController != null) {
			this.scanController.closeScanController();
			this.scanController = null;
		}
	}

	/**
	 * Requests access to a device.
	 *
	 * @param deviceNumber number of device to connect with
	 */
	private void requestDevice(int deviceNumber) {
		this.titleView.setText(R.string.antPlusDefaultDeviceConnectionText);
		// The outcome arrives asynchronously in accessCallback and state changes go to
		// stateCallback; the returned handle is kept so it can be closed later.
		this.requestHandle = AntPlusHeartRatePcc.requestAccess(this, deviceNumber, 0, this.accessCallback, this.stateCallback);
	}

	private void saveDefaultDevice(int id) {
		// Writes the number as a string under the ANT sensor type in the user's device-name map,
		// then persists all preferences for that user id. A failed save is only logged, so the
		// in-memory map still holds the new id.
		this.settings.getPreferences().getDeviceNames().put(BioSensorService.BioSensorType.ANT, Integer.toString(id));
		Saver<SettingsModel> saver = new UserPreferencesStore(this, this.settings.getUserId());

		try {
			saver.save(this.settings.getPreferences());
		} catch (PreferencesException e) {
			FileLogger.error(tag, "Failed to save default ANTPlus default device: " + e.getMessage());
		}
	}

	/**
	 * Starts scan for ANT+ Device of specific type
	 */
	private void startScan() {
		this.titleView.setText(R.string.antPlusAvailableDevicesText);
		// Closing the previous controller first means at most one scan runs, for example when
		// SEARCH_TIMEOUT restarts the scan begun in onResume.
		if (this.scanController != null) {
			this.scanController.closeScanController();
		}
		this.scanController = AntPlusHeartRatePcc.requestAsyncScanController(this, 0, new AsyncScanController.IAsyncScanResultReceiver() {

			@Override
			public void onSearchStopped(RequestAccessResult resultCode) {
			}

			@Override
			public void onSearchResult(AsyncScanResultDeviceInfo deviceFound) {
				boolean isNew = true;
				for (AsyncScanResultDeviceInfo device : foundDevices) {
					if (device.getAntDeviceNumber() == deviceFound.getAntDeviceNumber()) {
						isNew = false;
						break;
					}
				}
				// Sensors already connected are left out of the list, as are device numbers seen
				// before in foundDevices.
				if (isNew && !deviceFound.isAlreadyConnected()) {
					foundDevices.add(deviceFound);
					deviceAdapter.addDevice(deviceFound);
				}
			}

		});
	}

	/**
	 * *******************************************************
	 * LIFECYCLE
	 * ********************************************************
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the user from the connection held in RufusRegistry, so a connection must be
		// registered there before this activity starts.
		this.settings = RufusRegistry.getInstance().getConnection().getUser();

		setContentView(R.layout.dialog_antplus_scan);

		// The second setContentView replaces the first, so the title, list and dismiss button are
		// looked up in the dialog_bluetooth_scan layout.
		setContentView(R.layout.dialog_bluetooth_scan);

		this.titleView = findViewById(R.id.title);
		this.titleView.setText(R.string.antPlusAvailableDevicesText);

		Button dismissButton = findViewById(R.id.dismissButton);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				releaseHandles();
				finish();
			}
		});

		// Created before onResume starts the first scan, whose callback adds to this list.
		this.foundDevices = new ArrayList<AsyncScanResultDeviceInfo>();
	}

	@Override
	protected void onDestroy() {
		if (this.requestHandle != null) {
			this.requestHandle.close();
		}

		if (this.scanController != null) {
			this.scanController.closeScanController();
			this.scanController = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Any pause ends the dialog: handles are released and the activity finishes, so scanning
		// stops once the screen is left.
		super.onPause();
		releaseHandles();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh adapter is attached on each resume, so the visible list starts empty and fills
		// from new scan results.
		ListView list = findViewById(R.id.list);
		this.deviceAdapter = new DeviceListAdapter();
		list.setAdapter(this.deviceAdapter);

		// With auto-connect on and a saved ANT id, access to that device is requested, and the
		// scan below still starts in either case. The id was saved with Integer.toString, so
		// valueOf parses it back to the same number, for example "12345" to 12345.
		if (this.settings.getPreferences().isAutoConnectBioSensor()) {
			String devId = this.settings.getPreferences().getDeviceNames().get(BioSensorService.BioSensorType.ANT);
			if (devId != null) {
				requestDevice(Integer.valueOf(devId));
			}
		}
		startScan();
	}

	/**
	 * List adapter for the found ANT+ devices
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<AsyncScanResultDeviceInfo> devices;
		private LayoutInflater inflater;

		public DeviceListAdapter() {
			this.devices = new ArrayList<AsyncScanResultDeviceInfo>();
			this.inflater = ANTPlusDialogActivity.this.getLayoutInflater();
		}

		public void addDevice(AsyncScanResultDeviceInfo device) {
			// contains compares with equals, while the activity's foundDevices check already
			// filters repeats by device number.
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

			final AsyncScanResultDeviceInfo device = this.devices.get(i);
			final String deviceName = device.getDeviceDisplayName();
			// A null or empty display name shows the unknown-device text instead.
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.nameView.setText(deviceName);
			else
				viewHolder.nameView.setText(R.string.bluetoothUnknownDeviceToastText);
			viewHolder.addressView.setText(Integer.toString(device.getAntDeviceNumber()));

			// A new listener is set each time the row is bound, so a recycled view returns the
			// device now at position i.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Name and number are read back from the row's text views, so a nameless
					// device returns the unknown-device text as its name.
					TextView name = v.findViewById(R.id.device_name);
					TextView address = v.findViewById(R.id.device_address);

					Intent resultIntent = new Intent();
					resultIntent.putExtra("device_name_ant", name.getText());
					resultIntent.putExtra("device_id_ant", address.getText());

					saveDefaultDevice(device.getAntDeviceNumber());
					setResult(Activity.RESULT_OK, resultIntent);
					FileLogger.error(ANTPlusDialogActivity.this.tag, "onClick" + name.getText());
					releaseHandles();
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
