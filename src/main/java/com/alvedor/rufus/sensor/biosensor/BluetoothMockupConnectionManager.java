/*
 * Simulates a heart rate monitor. Once connected, a Handler task emits heart rate, RSSI and
 * battery level every second, using static base values that configure can change at any time.
 * connect and disconnect only post or remove that task, and onCreate must run first because it
 * creates both the handler and the task.
 */
package com.alvedor.rufus.sensor.biosensor;

import android.os.Handler;

import com.alvedor.rufus.gui.dialog.BluetoothMockupDialogActivity;

import java.util.Random;

import app.download.FileLogger;

public class BluetoothMockupConnectionManager extends BioSensorService {
    
    /** The Constant TAG. */
    private static final String TAG = BluetoothMockupDialogActivity.class
								.getSimpleName();
    
    /**
     * Static, so configure affects every instance, and the running task picks up new values on its
     * next tick.
     */
    private static int heartRateBase = 100;
    private static int rssiBase = 100;
    private static int batteryLevel = 100;
    private static boolean addNoise = true;
    private boolean running = false;
    private Handler handler;
    private Runnable simulationTask;
    
    public static void configure(int heartRate, int rssi, boolean addNoise) {
    	BluetoothMockupConnectionManager.heartRateBase = heartRate; 
    	BluetoothMockupConnectionManager.rssiBase = rssi;
    	BluetoothMockupConnectionManager.addNoise = addNoise;
    }
    
    @Override
    protected void connect(String address) {
        FileLogger.debug(TAG, "Connecting to Mockup HRM.");
        // The running guard stops repeated connects from posting a second copy of the task, which
        // would double the event rate; the first tick comes after 500 ms.
        if (running) return;
        handler.postDelayed(simulationTask, 500);
        running = true;
    }

    @Override
    protected void disconnect() {
        FileLogger.debug(TAG, "Disconnecting Mockup HRM.");
        handler.removeCallbacks(simulationTask);
        running = false;
    }
    
    @Override
    protected boolean isConnected() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        simulationTask = new Runnable() {
        	private final Random random = new Random();
        	
			@Override
			public void run() {
				int errorHR = 0;
				int errorRSSI = 0;
				if (addNoise) {
					// nextInt(5) gives 0 to 4, so the error ranges from -3 to 1; with base 100,
					// the heart rate ranges from 97 to 101.
					errorHR = random.nextInt(5) - 3;
					errorRSSI = random.nextInt(5) - 3;
				}
				notifyHeartRate(heartRateBase + errorHR);
                notifyRssi(rssiBase + errorRSSI);
                notifyBatteryLevel(batteryLevel);
                // Battery drops one percent per tick and wraps from 0 back to 100, so a full cycle
                // takes 101 seconds.
                batteryLevel--;
                if (batteryLevel == -1) batteryLevel = 100;

                // Reposting itself keeps the one-second loop going until disconnect removes it.
                handler.postDelayed(this, 1000);
			}
        	
        }; // end of simulation task
		
    } // end of onCreate
    
    
}
