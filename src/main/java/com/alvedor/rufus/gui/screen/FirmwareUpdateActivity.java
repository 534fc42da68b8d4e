package com.alvedor.rufus.gui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvedor.rufus.R;

import activities.RunTabFragment;

import app.rufus.control.RufusDevice;

import firmware.FirmwareManager;
import firmware.FirmwareQuery;
import firmware.FirmwareQueryTask;
import firmware.FirmwareRelease;
import firmware.FirmwareVersion;

import app.registry.RufusRegistry;

import app.settings.DeviceConnection.StoragePaths;

import app.download.DownloadRequest;
import app.download.DownloadTask;
import app.download.FileSendTask;
import app.download.FileTransferRequest;
import app.download.FileLogger;
import app.download.TaskListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the firmware releases of the selected branch, downloads them into the cache and sends them
 * to the robot. Robot messages drive version display and install state.
 */
public class FirmwareUpdateActivity extends Activity {
	private InstallStatusHandler installHandler;
	private ParameterHandler parameterHandler;
	private app.logging.FileLogger logFile;
	// Load available updates from cache and server 
	private FirmwareManager firmwareRepository;
	// List of updates, displayed in screen, sorted by version
	private TreeMap<FirmwareVersion, FirmwareUpdateEntry> updatesByVersion;
	// ListView adapter for updates
	private UpdateListAdapter updateAdapter;
	// Current firmware version
	private FirmwareVersion currentVersion;
	
	private FirmwareVersion pendingVersion;
	
	// Indicate if list of updates is outdated
	private int cacheGeneration;
	
	// Screen elements
	private TextView currentVersionView;
	private ListView listUpdates;
	private ImageView refreshIcon;
	private Spinner branchSpinner;
	private CheckBox forcedUpdateCheckBox;
	
	/**
	 * The map is in reverse order, so firstKey is the newest release. The check stays false while
	 * currentVersion is still the 0.0.0 placeholder. Example: current 1.2.0, newest 1.3.0 gives
	 * true; newest 1.2.0 gives false.
	 */
	private boolean hasNewerUpdate() {
		// Returns true if the server contains a release newer than current firmware version
		return (updatesByVersion != null && !updatesByVersion.isEmpty()) &&
			   (currentVersion != null && !currentVersion.equals(new FirmwareVersion("0.0.0"))) &&
			   (updatesByVersion.firstKey().compareTo(currentVersion) > 0);
	}
	
	private void loadBranches() {
		final FirmwareQueryTask task = new FirmwareQueryTask(firmwareRepository.getContext());
		task.addListener(new TaskListener() {
			@Override
			public void onFinished() {
				// List of available branches received, populate spinner with branches
				List<String> values = task.getBranches();
				
				if (values == null || values.isEmpty()) {
					FileLogger.warn(FirmwareUpdateActivity.class.getSimpleName(), "Did not receive any branches");
					Toast.makeText(
							getApplicationContext(),
							R.string.updateQueryBranchesError,
							Toast.LENGTH_LONG
					).show();
				} else {
					ArrayAdapter<String> ad = new ArrayAdapter<String>(
							FirmwareUpdateActivity.this,
							android.R.layout.simple_spinner_item,
							values
					);
					
					ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					branchSpinner.setAdapter(ad);
					// Preselects the branch named develop. The spinner listener ignores a
					// selection equal to its last position (initially 0), so only a change of
					// position triggers a refresh.
					branchSpinner.setSelection(ad.getPosition("develop"));

					// Task is finished, detach event handler
					task.removeListener(this);
				}
			}
			
			@Override
			public void onProgress() {}
			
			@Override
			public void onCancelled() {
				task.removeListener(this);
			}
		});

		// Send request
		FirmwareQuery q = firmwareRepository.getBranchesQuery();
		// The thread-pool executor lets the branch query and the update query run concurrently
		// instead of queuing on AsyncTask's default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, q);
	}
	
	private void refreshUpdates() {
		// Execute animation
		final Animation a = AnimationUtils.loadAnimation(
				getApplicationContext(),
				R.anim.rotate_around_center_point);
		refreshIcon.startAnimation(a);
		
		// Create task for loading available updates
		final FirmwareQueryTask task = new FirmwareQueryTask(firmwareRepository.getContext());
		task.addListener(new TaskListener() {
			@Override
			public void onFinished() {
				List<FirmwareRelease> values = task.getResults();
				
				// Received a list of available firmware updates
				if (values == null || values.isEmpty()) {
					FileLogger.warn(FirmwareUpdateActivity.class.getSimpleName(), "Did not receive any firmware updates");
					Toast.makeText(
							getApplicationContext(),
							R.string.updateQueryError,
							Toast.LENGTH_LONG
					).show();
				} else {
					FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
									 "Server has " + values.size() + " updates");
					
					// Loop through all updates received from firmware server
					for (FirmwareRelease fr : values) {
						FirmwareUpdateEntry fue;
						
						// Reusing the same entry object keeps its running download or send task
						// and its progress. The listeners of those tasks captured this object, so
						// they keep updating the row that is displayed.
						if (updatesByVersion.containsKey(fr.getVersion())) {
							// Reuse this firmware update entry
							FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
											 "Reusing update entry for " + fr.getVersion());
							fue = updatesByVersion.get(fr.getVersion());
						} else {
							// Create new firmware update entry
							FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
											 "Creating new update entry for " + fr.getVersion());
							fue = new FirmwareUpdateEntry();
						}
						
						// Check if this update is cached
						FirmwareUpdateEntry.UpdateStatus status;
						
						if (firmwareRepository.isDownloaded(fr)) {
							// Update is cached
							FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
											 "This update is in cache");
							status = FirmwareUpdateEntry.UpdateStatus.STATUS_INSTALLABLE;
						} else {
							// Update is not cached
							FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
											 "This update is not cached");
							status = FirmwareUpdateEntry.UpdateStatus.STATUS_DOWNLOADABLE;
						}
						
						// Save this entry to updates cache
						if (!fue.isDownloading() && !fue.isSending()) {
							fue.setStatus(status);
						}
						fue.setUpdateInfo(fr);
						// Tag every entry the server still lists with the current generation.
						// Entries that are not tagged are swept out below, so a release that
						// disappears from the server also disappears from the list.
						fue.setSeenGeneration(cacheGeneration);
						updatesByVersion.put(fr.getVersion(), fue);
					}
					
					// Remove outdated updates
					Iterator<Map.Entry<FirmwareVersion, FirmwareUpdateEntry>> iter = updatesByVersion.entrySet().iterator();
					
					while (iter.hasNext()) {
						Map.Entry<FirmwareVersion, FirmwareUpdateEntry> entry = iter.next();
						
						// Entries from earlier refreshes hold an older generation, and new entries
						// start at -1. Example: on the third refresh (generation 2), an entry last
						// seen at generation 1 is removed.
						if (entry.getValue().getSeenGeneration() != cacheGeneration) {
							FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
											 "Removing old update from list: " + entry.getValue().getUpdateInfo().getVersion());
							// Removing through the iterator is required here. Calling
							// updatesByVersion.remove while iterating would throw
							// ConcurrentModificationException.
							iter.remove();
						}
					}
					
					// firstKey throws on an empty map, but values was non-empty and every release
					// was just put, so at least one key exists.
					FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
									 "Newest update on server: " + updatesByVersion.firstKey());

					// Advance the generation for the next refresh
					++cacheGeneration;
					
					// Update screen
					updateAdapter.clear();
					// values() iterates in the map's reverse order, so the list shows the newest
					// release at the top.
					Collection<FirmwareUpdateEntry> col = updatesByVersion.values();
					updateAdapter.addAll(col);
					updateAdapter.notifyDataSetChanged();
					
					// If the received updates from the server include a version that is newer
					// than the current firmware version, show a message
					if (hasNewerUpdate()) {
						showUpdateAvailableMessage();
					}

					// Task is finished, detach event handler
					task.removeListener(this);
				}
			}
			
			@Override
			public void onProgress() {}
			
			@Override
			public void onCancelled() {
				task.removeListener(this);
			}
		});
		
		// Receive list of updates
		FirmwareQuery q = firmwareRepository.getQuery();
		// Same executor as the branch query, so a refresh is not blocked behind it.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, q);
	}
	
	private void showInstalledMessage() {
		showToast(getString(R.string.updateSuccessfullyInstalled));
	}
	
	private void showUpdateAvailableMessage() {
		showToast(getString(R.string.updateAvailable));
	}
	
	/**
	 * Displays a custom Toast message on screen
	 * @param message Toast's text
	 */
	private void showToast(final String message) {
		// Posting to the UI thread lets showToast be called from any thread, including task
		// callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FirmwareUpdateActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * No pending version means there is nothing to confirm. Versions are compared by compareTo,
	 * not equals.
	 */
	private boolean isPendingVersionCurrent() {
		if (pendingVersion == null) {
			return false;
		}
		return pendingVersion.compareTo(currentVersion) == 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.firmwareupdate_screen);
		
		logFile = new app.logging.FileLogger("fw_update_module_status_log.txt");
		logFile.openLogFile(
				StoragePaths.applicationDir(RufusRegistry.getInstance().getConnection().getUser()), true
		);
		
		// Instantiate firmware manager
		firmwareRepository = new FirmwareManager(this, "develop");
		
		// Set default current firmware version, until the robot informs
		// us about its version
		currentVersion = new FirmwareVersion("0.0.0");
		
		// Initialize list of firmware updates sorted by version (newest updates are at top)
		updatesByVersion = new TreeMap<FirmwareVersion, FirmwareUpdateEntry>(Collections.reverseOrder());
		// Generations start at 0 and rise by one after each successful refresh. Entries start at
		// -1 so they never match.
		cacheGeneration = 0;
		
		// Initialize list view adapter for firmware updates
		List<FirmwareUpdateEntry> list = new ArrayList<FirmwareUpdateEntry>();
		// The adapter is backed by this list. Its clear and addAll in refreshUpdates replace the
		// list's contents with the map's values.
		updateAdapter = new UpdateListAdapter(this, (ArrayList<FirmwareUpdateEntry>) list);
		
		// Initialize screen elements
		currentVersionView = findViewById(R.id.txtCurrentVersion);
		forcedUpdateCheckBox = findViewById(R.id.checkBoxForcedUpdate);
		listUpdates = findViewById(R.id.listUpdates);
		listUpdates.setAdapter(updateAdapter);
		
		// Register spinner event handler
		branchSpinner = findViewById(R.id.branch);
		// previousPosition starts at 0 and is updated after every callback. Reselecting the same
		// item therefore never queries the server again.
		branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Keep previous item position to prevent item reselection
			int previousPosition = 0;

			@Override
			public void onItemSelected(AdapterView<?> av, View view,
					int position, long id) {
				// Only react if the selection changed
				if (previousPosition != position) {
					// User selected a new branch in spinner, display available updates
					firmwareRepository.setBranch(
							av.getItemAtPosition(position).toString());
					refreshUpdates();
				}
				
				previousPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
			}
		});
		
		// Set refresh onclick handler
		refreshIcon = findViewById(R.id.imgRefreshIcon);
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshUpdates();
			}
		});
		
		// Parameter updates listener
		parameterHandler = new ParameterHandler();

		// Install status listener
		installHandler = new InstallStatusHandler();
		// Both handlers are created on the UI thread in onCreate and bound to its looper, so their
		// handleMessage runs there and may touch views.
		RufusDevice rufusDevice = RufusRegistry.getInstance().getSession();
		rufusDevice.setDynamicReconfiguration(parameterHandler);
		rufusDevice.getParameter("*");
		rufusDevice.setModuleStatusHandler(installHandler);
		
		// Load available branches from server
		loadBranches();
		
		// Query and display updates for current branch
		refreshUpdates();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only this screen's handlers are cleared: the screen it returns to may have set its own
		// already.
		RufusDevice rufusDevice = RufusRegistry.getInstance().getSession();
		if (rufusDevice.getDynamicReconfigurationHandler() == parameterHandler) {
			rufusDevice.setDynamicReconfiguration(null);
		}
		if (rufusDevice.getModuleStatusHandler() == installHandler) {
			rufusDevice.setModuleStatusHandler(null);
		}
		parameterHandler.removeCallbacksAndMessages(null);
		installHandler.removeCallbacksAndMessages(null);

		// Nulling logFile makes InstallStatusHandler skip logging for messages that arrive after
		// destruction.
		if(logFile  != null) {
			logFile.closeWriter();
			logFile = null;
		}
		if(RunTabFragment.getStateLog() != null) {
			RunTabFragment.getStateLog().flush();
		}
	}
	
	/**
	 * Handler for responses to rufus commands
	 */
	private class InstallStatusHandler extends Handler {
		/**
		 * Holds the entry of the most recent install. It is null until the first install starts,
		 * and the acknowledge, failure and reboot paths dereference it.
		 */
		FirmwareUpdateEntry entry;
		
		void setEntry(FirmwareUpdateEntry e) {
			entry = e;
		}
		
		public void onRebootRequired() {
			if (entry == null) {
				return;
			}
			entry.setProgress(100);
			entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_WAIT_REBOOT);
			updateAdapter.notifyDataSetChanged();
		}
		
		public void onInstallFailed() {
			if (entry == null) {
				return;
			}
			entry.setProgress(0);
			entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_INSTALLABLE);
			updateAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void handleMessage(Message msg) {
			final Bundle bundle = msg.getData();
			
			final int currentModuleCode = bundle.getInt("currentModuleCode");
			final int currentStatusCode = bundle.getInt("currentStatusCode");
			// Combines both codes for the log line only. Example: module 8, status 4 gives 804.
			final int currentCode = currentModuleCode * 100 + currentStatusCode;
			
			// Log message
			if (logFile != null) {
				String message = currentModuleCode + " " + currentStatusCode + " " + currentCode;
				logFile.writeTimestampedLine(message);
			}
			
			// Module and status codes not listed below are only written to the log file.
			switch (currentModuleCode) {
			case 8: // File transfer module
				switch (currentStatusCode) {
				case 1: // Acknowledge
					FileSendTask st = entry.getSendTask();
					
					if (st != null) {
						// Set ack flag in FileSendTask
						st.setAckReceived(true);
					} else {
						FileLogger.error(FirmwareUpdateActivity.class.getSimpleName(),
										 "SendFileTask not active: unable to set ACK");
					}
					break;
				// Statuses 2, 3 and 5 share one generic send-error message. The row goes back to
				// installable.
				case 2:
				case 3:
				case 5:
					// Notify user that the transfer was aborted
					showToast(getResources().getString(R.string.fileTransferSendError));
					onInstallFailed();
					
					if (RunTabFragment.getStateLog() != null) {
						RunTabFragment.getStateLog().writeTimestampedLine("rufus:core null null FILE_TRANSFER_ERROR");
					}
					
					break;
				case 4: // Missing sequence number
					// Notify user that the transfer was aborted
					showToast(getResources().getString(R.string.fileTransferMissingSequenceNumber));
					onInstallFailed();
					
					if (RunTabFragment.getStateLog() != null) {
						RunTabFragment.getStateLog().writeTimestampedLine("rufus:core null null FILE_TRANSFER_MISSING_SEQUENCE_NUMBER_VALUE");
					}
					
					break;
				case 6: // No space left on device
					// Notify user that the transfer was aborted
					showToast(getResources().getString(R.string.fileTransferNotEnoughSpace));
					onInstallFailed();
					
					if (RunTabFragment.getStateLog() != null) {
						RunTabFragment.getStateLog().writeTimestampedLine("rufus:core null null FILE_TRANSFER_NO_SPACE_LEFT_ON_DEVICE_VALUE");
					}
					
					break;
				}
				
				break;
			case 10: // Firmware update module
				switch (currentStatusCode) {
				case 3: // Reboot needed
					showToast(getResources().getString(R.string.pleaseReboot));
					onRebootRequired();
					
					if (RunTabFragment.getStateLog() != null) {
						RunTabFragment.getStateLog().writeTimestampedLine("rufus:core null null FIRMWARE_UPDATE_NEEDS_REBOOT_VALUE");
					}
					
					break;
				case 2: // Update failed
					showToast(getResources().getString(R.string.updateError));
					onInstallFailed();
					
					if (RunTabFragment.getStateLog() != null) {
						RunTabFragment.getStateLog().writeTimestampedLine("rufus:core null null FIRMWARE_UPDATE_FAILED_VALUE");
					}
					
					break;
				}
				
				break;
			}
		}
	}
	
	/**
	 * Handler for Rufus status/parameter updates
	 */
	private class ParameterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String parameterKey;
			Bundle bundle = msg.getData();

			// Messages without a parameter key are ignored. Only daemon.version.current is acted
			// on.
			if ((parameterKey = bundle.getString("rufusParameterKey")) != null) {
				try {
					if (parameterKey.equals("daemon.version.current")) {
						// The robot has updated us on its version
						currentVersion = new FirmwareVersion(bundle.getString("rufusParameterValue"));
						currentVersionView.setText(getString(R.string.currentVersion, currentVersion.toString()));
						// Rows recolor against the new version, because getView compares each
						// release with currentVersion.
						updateAdapter.notifyDataSetChanged();
						
						// If the received updates from the server include a version that is newer
						// than the current firmware version, show a message
						if (hasNewerUpdate()) {
							showUpdateAvailableMessage();
						}

						if (isPendingVersionCurrent()) {
							showInstalledMessage();
							pendingVersion = null;
						}
					}
				} catch (Exception e) {
					FileLogger.error(FirmwareUpdateActivity.class.getSimpleName(), e.toString());
				}
			}
		}
	}

	/**
	 * Represents a firmware update entry for a ListView
	 */
	private static class FirmwareUpdateEntry {

		enum UpdateStatus {
			STATUS_DOWNLOADABLE,	// Not yet downloaded or was deleted
			STATUS_DOWNLOADING,		// Is currently downloading
			STATUS_INSTALLABLE,		// Was downloaded and is ready to be installed
			STATUS_SENDING,			// Is currently installing
			STATUS_WAIT_REBOOT,		// Needs reboot
			STATUS_INSTALLED		// Was installed
		}
		
		private FirmwareRelease updateInfo;		// Firmware release
		private UpdateStatus status;			// Release status
		private DownloadTask downloadTask;		// Currently executed download task
		private FileSendTask sendTask;			// Currently executed install task
		private int progress;					// Current progress (progress bar)
		private int seenGeneration;				// Update cache generation for this update
		
		/**
		 * seenGeneration starts at -1, which never equals cacheGeneration (starting at 0). An
		 * entry that is never tagged in a refresh is therefore swept.
		 */
		public FirmwareUpdateEntry() {
			status = UpdateStatus.STATUS_DOWNLOADABLE;
			progress = 0;
			seenGeneration = -1;
		}
		
		public DownloadTask getDownloadTask() {
			return downloadTask;
		}
		
		public int getProgress() {
			return progress;
		}
		
		public int getSeenGeneration() {
			return seenGeneration;
		}
		
		public FirmwareRelease getUpdateInfo() {
			return updateInfo;
		}
		
		public FileSendTask getSendTask() {
			return sendTask;
		}
		
		public UpdateStatus getStatus() {
			return status;
		}
		
		/**
		 * Busy state is derived from the task field, not from status. These fields stay non-null
		 * until a finish() clears them, and the click handler uses them to decide between cancel
		 * and start.
		 */
		public boolean isDownloading() {
			return downloadTask != null;
		}
		
		public boolean isSending() {
			return sendTask != null;
		}
		
		public void setDownloadTask(DownloadTask task) {
			downloadTask = task;
		}
		
		public void setProgress(int progressPercent) {
			progress = progressPercent;
		}
		
		public void setSeenGeneration(int generation) {
			seenGeneration = generation;
		}
		
		public void setUpdateInfo(FirmwareRelease info) {
			updateInfo = info;
		}
		
		public void setSendTask(FileSendTask task) {
			sendTask = task;
		}
		
		public void setStatus(UpdateStatus status) {
			this.status = status;
		}
		
	}
	
	/**
	 * ListView adapter for firmware updates
	 */
	private class UpdateListAdapter extends ArrayAdapter<FirmwareUpdateEntry> {
		// true if installing
		boolean installing = false;
		
		/**
		 * Rows are inflated from firmware_item and bound in getView through UpdateItemViewHolder.
		 */
		UpdateListAdapter(Context context, ArrayList<FirmwareUpdateEntry> updates) {
			super(context, R.layout.firmware_item, updates);
		}
		
		class UpdateItemViewHolder {
			TextView versionView;
			TextView fileNameView;
			ImageView iconView;
			ProgressBar progressBar;
			
			void showDownloadIcon() {
				iconView.setImageResource(R.drawable.btn_download);
			}
			
			void showAbortDownloadIcon() {
				iconView.setImageResource(R.drawable.btn_download_abort);
			}
			
			void showInstallIcon() {
				iconView.setImageResource(R.drawable.btn_install);
			}
			
			void showAbortInstallIcon() {
				iconView.setImageResource(R.drawable.btn_install_abort);
			}
			
			void showInstalledIcon() {
				iconView.setImageResource(R.drawable.btn_install_done);
			}
		}
		
		/**
		 * Listeners are set on every bind, not only on inflate. A recycled view may have shown a
		 * different entry, and each listener must capture this position's entry.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get data item
			final FirmwareUpdateEntry entry = getItem(position);
		    UpdateItemViewHolder vh;
		    
		    // Check if an existing view is being reused, otherwise inflate the view
		    if (convertView == null) {
		        vh = new UpdateItemViewHolder();
		        convertView = LayoutInflater.from(getContext()).inflate(R.layout.firmware_item, parent, false);
		        vh.versionView = convertView.findViewById(R.id.txtVersion);
		        vh.fileNameView = convertView.findViewById(R.id.txtFileName);
		        vh.iconView = convertView.findViewById(R.id.imgUpdateIcon);
		        vh.progressBar = convertView.findViewById(R.id.progProgress);
		        convertView.setTag(vh);
		    } else {
		        vh = (UpdateItemViewHolder) convertView.getTag();
		    }
		    
		    // If updates is currently in cache, allow user to delete update
		    convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (entry.isDownloading()) {
						// Downloading update, ignore
						FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
										 "Unable to delete update: download is running");
						// Returning false leaves the long click unconsumed while a download runs.
						return false;
					} else {
						if (firmwareRepository.isDownloaded(entry.getUpdateInfo())) {
							AlertDialog dialog = new AlertDialog.Builder(FirmwareUpdateActivity.this)
							.setTitle(getString(R.string.deleteUpdate))
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												            int which) {
											firmwareRepository.removeFromCache(entry.getUpdateInfo());
											entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_DOWNLOADABLE);
											notifyDataSetChanged();
										}
							}).setNegativeButton(android.R.string.cancel, null).create();
							dialog.show();
						}
						
						// The long click is consumed even when nothing is cached and no dialog is
						// shown.
						return true;
					}
				}
		    });

			// Schedule install/uninstall task and display proper message
		    vh.iconView.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		// Order matters: a running download or send is cancelled first, and only an
		    		// idle row starts a new transfer.
		    		if (entry.isDownloading()) {
		    			// User wants to cancel the running download
			    		FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
			    				         "Cancelling download");
			    		entry.getDownloadTask().cancel(true);
			    		notifyDataSetChanged();
			    		if(RunTabFragment.getStateLog() != null) {
			    			RunTabFragment.getStateLog().writeTimestampedLine("gui FIRMWARE_UPDATE null abort_download");
		    				RunTabFragment.getStateLog().flush();
			    		}
			    		return;
		    		}
		    		
		    		if (entry.isSending()) {
		    			// User wants to cancel the running install
			    		FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
								         "Cancelling send file");
			    		entry.getSendTask().cancel(true);
			    		notifyDataSetChanged();
			    		if(RunTabFragment.getStateLog() != null) {
		    				RunTabFragment.getStateLog().writeTimestampedLine("gui FIRMWARE_UPDATE null abort_sendfile");
		    				RunTabFragment.getStateLog().flush();
		    			}
			    		return;
		    		}
		    		
					// Only one install may run at a time across all rows. installing is shared by
					// the whole adapter, set just before the send starts and cleared in finish().
					if (firmwareRepository.isDownloaded(entry.getUpdateInfo())) {
						// Update is cached
						if (installing) {
							// Installing already
							FileLogger.debug(FirmwareUpdateActivity.class.getSimpleName(),
							         "Ignoring send update: another one is currently active");
							return;
						} else {
			    			if(RunTabFragment.getStateLog() != null) {
			    				RunTabFragment.getStateLog().writeTimestampedLine("gui FIRMWARE_UPDATE null install");
			    				RunTabFragment.getStateLog().flush();
			    			}
			    			
							// Create SendFileTask
							FileSendTask st = new FileSendTask(firmwareRepository.getContext());
							st.setStopOnMissingFile(true);
							st.addListener(new TaskListener() {
								// Every end of a send, whether success, error or cancel, returns
								// the row to INSTALLABLE and clears the global installing flag.
								// Later states such as WAIT_REBOOT arrive through
								// InstallStatusHandler instead.
								private void finish() {
									entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_INSTALLABLE);
									entry.setProgress(0);
									// Detach the listener while getSendTask still returns the
									// task. After setSendTask(null), this call would dereference
									// null.
									entry.getSendTask().removeListener(this);
									entry.setSendTask(null);
									installing = false;
									notifyDataSetChanged();
								}
								
								@Override
								public void onFinished() {
									// Install finished
									String error = entry.getSendTask().getResult();
									
									if (error != null) {
										// A problem occured during install
										showToast(getString(R.string.sendFileError) + error);
									} else {
										showToast(getString(R.string.updateSendSuccess));
									}
									
									finish();
								}

								@Override
								public void onProgress() {
									// Update progress bar
									entry.setProgress(entry.getSendTask().getProgress());
									notifyDataSetChanged();
								}

								@Override
								public void onCancelled() {
									// User aborted install
									showToast(getString(R.string.sendFirmwareAborted));
									finish();
								}
							});
							
							// Get file transfer requests (files to send, files already on robot will be skipped)
							FileTransferRequest[] requests = firmwareRepository.getTransferRequests(
									firmwareRepository.getImage(entry.getUpdateInfo()),
									forcedUpdateCheckBox.isChecked());
							
							// Start task, display message, refresh screen
							installing = true;
							pendingVersion = entry.getUpdateInfo().getVersion();
							entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_SENDING);
							entry.setSendTask(st);
							// The robot's transfer and update status messages are applied to
							// whichever entry was handed over last. The handler needs this before
							// any such message arrives.
							installHandler.setEntry(entry);
							entry.getSendTask().execute(requests);
						}
					} else {
						// Update is not cached, download and cache it
						if(RunTabFragment.getStateLog() != null) {
							RunTabFragment.getStateLog().writeTimestampedLine("gui FIRMWARE_UPDATE null download");
							RunTabFragment.getStateLog().flush();
						}
						DownloadTask dt = new DownloadTask(firmwareRepository.getContext());
						dt.addListener(new TaskListener() {
							private void finish() {
								entry.setProgress(0);
								// Must come before setDownloadTask(null) for the same reason: the
								// task reference is needed to remove the listener.
								entry.getDownloadTask().removeListener(this);
								entry.setDownloadTask(null);
								notifyDataSetChanged();
							}
							
							@Override
							public void onFinished() {
								// Download finished
								String error = entry.getDownloadTask().getErrorMessage();
								
								if (error != null) {
									showToast(getString(R.string.updateDownloadError) + ": " + error);
									entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_DOWNLOADABLE);
								} else {
									showToast(getString(R.string.updateDownloadSuccess));
									entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_INSTALLABLE);
								}
								
								finish();
							}

							@Override
							public void onProgress() {
								// Update progress bar
								entry.setProgress(entry.getDownloadTask().getProgress());
								notifyDataSetChanged();
							}

							@Override
							public void onCancelled() {
								// User aborted download
								showToast(getString(R.string.updateDownloadCancelled));
								// Drop what is cached for this release, so that isCached matches
								// the DOWNLOADABLE status set next and the row offers a download
								// again.
								firmwareRepository.removeFromCache(entry.getUpdateInfo());
								entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_DOWNLOADABLE);
								
								finish();
							}
						});
						
						// Get all the necessary download requests for this update
						DownloadRequest[] downloadRequests = firmwareRepository.getDownloadRequests(entry.getUpdateInfo());
						
						// Start download task
						entry.setStatus(FirmwareUpdateEntry.UpdateStatus.STATUS_DOWNLOADING);
						entry.setDownloadTask(dt);
						dt.execute(downloadRequests);
					}
		    		// Redraw so the icon switches to the abort variant for the status just set.
		    		notifyDataSetChanged();
		    	}
		    });

		    // Set version and change its color (green if newest, red if old)
		    vh.versionView.setText(entry.getUpdateInfo().getVersion().toString());
		    
		    // Green only for releases strictly newer than the robot's version; equal or older
		    // shows red. While the version is still 0.0.0, every release above it is green.
		    if (entry.getUpdateInfo().getVersion().compareTo(currentVersion) > 0) {
		    	vh.versionView.setBackgroundColor(Color.GREEN);
			} else {
		    	vh.versionView.setBackgroundColor(Color.RED);
			}
		    
		    // Set filename
		    vh.fileNameView.setText(entry.getUpdateInfo().getFileName());

		    // Set progress
		    vh.progressBar.setProgress(entry.getProgress());
		    
		    // Set update status (display download/install/reboot icon) and icon
		    switch (entry.getStatus()) {
			case STATUS_DOWNLOADABLE:
		    	vh.showDownloadIcon();
				break;
			case STATUS_DOWNLOADING:
				vh.showAbortDownloadIcon();
				break;
			case STATUS_INSTALLABLE:
		    	vh.showInstallIcon();
				break;
			case STATUS_SENDING:
				vh.showAbortInstallIcon();
		    	break;
			// Waiting for reboot and installed share the same done icon.
			case STATUS_WAIT_REBOOT:
			case STATUS_INSTALLED:
				vh.showInstalledIcon();
				break;
		    }
		    
		    return convertView;
		}
	}
}
