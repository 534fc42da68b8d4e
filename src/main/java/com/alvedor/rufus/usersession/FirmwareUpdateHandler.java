/*
 * Activity that runs a firmware update for the robot's main board while showing a progress dialog.
 * onCreate opens a status log, registers a status listener on the shared robot connection, builds
 * a non-cancelable progress dialog and starts the robot context task. Package-level final methods,
 * reachable from the helper classes that are built with this activity, move the update on: start
 * the transmit thread, run the update task on board 0's two firmware images, cancel, or reset the
 * shared update flags in RobotSettings.
 */
package com.alvedor.rufus.usersession;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import com.alvedor.rufus.R;
import com.alvedor.rufus.connection.RobotContext;
import com.alvedor.rufus.monitor.log.StatusLog;
import com.alvedor.rufus.robot.control.RobotManager;
import com.alvedor.rufus.settings.RobotSettings;
import com.alvedor.rufus.update.UpdateTask;

/**
 * Activity that governs the firmware update
 */
public class FirmwareUpdateHandler extends Activity {
	
	final static String TAG = FirmwareUpdateHandler.class.getSimpleName();
	
	private StatusListener statusListener;
	
	private PowerManager powerManager;
	
	UpdateTask updateTask;
	
	ProgressDialog progressDialog;

    StatusLog statusLog;
	
	/**
	 * Built with the activity when the field is initialized but only run in onCreate; startUpdate
	 * later reads its boards field.
	 */
	final RobotContext robotContext = new UpdateRobotContext(this);
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        statusLog = new StatusLog("fw_update_module_status_log.txt");
        statusLog.open();
    	// Power manager instance
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Register status listener with the robot manager
        statusListener = new StatusListener(this);
        // The listener is added to the connection held by the RobotManager singleton, so it
        // receives status from the same connection other code uses.
        RobotManager.getInstance().getConnection().addStatusListener(statusListener);        
        // Create progress dialog which reports status of firmware update
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setTitle(getString(R.string.firmware_update));
    	progressDialog.setMessage(getString(R.string.connecting_to_main_board) + " ...");
    	progressDialog.setProgress(0);
    	// Non-cancelable stops the user from dismissing the dialog, but onDestroy's call to
    	// cancel() still fires the cancel listener set on the next line.
    	progressDialog.setCancelable(false);
    	progressDialog.setOnCancelListener(new ProgressCancelListener(this));
    	// Start the robot context task
    	robotContext.execute();    	
    }
	
	final void beginUpdateThread() {		
		// The pending flag is cleared before the worker thread starts; firmwareUpdateRequested is
		// left as it is, unlike in resetUpdateFlags.
		RobotSettings.firmwareUpdatePending = false;
		progressDialog.setMessage(getString(R.string.transmitting_firmware_to_main_board));
		new Thread(new UpdateRunnable(this)).start();
	}
	
	final void cancelUpdate() {
		// updateTask stays null until startUpdate runs, so a cancel before then only finishes the
		// activity; true lets a running task be interrupted.
		if (updateTask != null) updateTask.cancel(true);
		finish();
	}
	
	final void startUpdate() {
		updateTask = new FirmwareUpdateTask(this, powerManager);
		updateTask.setListener(new UpdateTaskListener(this));
		// Requires robotContext.boards to already hold board 0 with its firmware loaded, or the
		// chained calls fail; both images go into one execute call.
		updateTask.execute(robotContext.boards.getBoard(0).getFirmware().getFirstImage(), 
				robotContext.boards.getBoard(0).getFirmware().getSecondImage());
	}
	
	final void resetUpdateFlags() {
		RobotSettings.firmwareUpdatePending = false;
		RobotSettings.firmwareUpdateRequested = false;
	}	
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		progressDialog.cancel();
        if (statusLog != null) { 
        	statusLog.close();
        	// Nulling the log after closing makes a repeated onDestroy skip the close.
        	statusLog = null;
        }		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}
	
}
