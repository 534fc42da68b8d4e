/*
 * Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus), which no registry
 * serves; it plays the ANT+ plugin service and one heart-rate strap. A scan finds the strap, an
 * access request for it (or for any device, number 0) succeeds, and its heart-rate and RSSI events
 * follow once a second while access is held. A request for another device number ends in
 * SEARCH_TIMEOUT. Results and events arrive on the main thread. Only the members the app uses.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;
import java.util.Random;

/**
 * Access to an ANT+ heart-rate monitor.
 */
public class AntPlusHeartRatePcc extends AntPlusCommonPcc {

    /** ANT device number and name of the simulated strap. */
    private static final int STRAP_DEVICE_NUMBER = 24680;
    private static final String STRAP_NAME = "Heart Rate Strap " + STRAP_DEVICE_NUMBER;
    /** Time the search takes to find the strap, and to give up on any other device. */
    private static final long SEARCH_MILLIS = 500;
    private static final long SEARCH_TIMEOUT_MILLIS = 5000;
    private static final long EVENT_PERIOD_MILLIS = 1000;
    private static final int RESTING_HEART_RATE = 70;
    private static final int RSSI_DBM = -60;

    /** Number of granted accesses that hold the strap. */
    private static int strapClients = 0;

    public enum DataState {
        LIVE_DATA
    }

    /**
     * Receives each heart-rate page: the computed rate in bpm, the running beat count and the time
     * of the last beat in seconds.
     */
    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private final Handler handler;
    private final Random random = new Random();
    private IHeartRateDataReceiver heartRateReceiver;
    private AntPlusCommonPcc.IRssiReceiver rssiReceiver;
    private double beats = 0;
    private double lastBeatSeconds = 0;
    private long elapsedMillis = 0;

    /** Sends one heart-rate and one RSSI event to the subscribed receivers, then comes again. */
    private final Runnable eventTask = new Runnable() {
        @Override
        public void run() {
            elapsedMillis += EVENT_PERIOD_MILLIS;
            int heartRate = RESTING_HEART_RATE + random.nextInt(7) - 3;
            double beatsBefore = beats;
            beats += heartRate * EVENT_PERIOD_MILLIS / 60000.0;
            // A whole beat fell in this period: its time is where the count crossed the integer.
            if ((long) beats > (long) beatsBefore) {
                double fraction = (beats - (long) beats) / (beats - beatsBefore);
                lastBeatSeconds = (elapsedMillis - fraction * EVENT_PERIOD_MILLIS) / 1000.0;
            }
            long now = System.currentTimeMillis();
            if (heartRateReceiver != null) {
                heartRateReceiver.onNewHeartRateData(now, EnumSet.noneOf(EventFlag.class), heartRate, (long) beats,
                        BigDecimal.valueOf(lastBeatSeconds).setScale(3, RoundingMode.HALF_UP), DataState.LIVE_DATA);
            }
            if (rssiReceiver != null) {
                rssiReceiver.onRssiData(now, EnumSet.noneOf(EventFlag.class), RSSI_DBM + random.nextInt(7) - 3);
            }
            handler.postDelayed(this, EVENT_PERIOD_MILLIS);
        }
    };

    private AntPlusHeartRatePcc(Handler handler) {
        super(STRAP_DEVICE_NUMBER, STRAP_NAME);
        this.handler = handler;
    }

    private void start() {
        strapClients++;
        handler.postDelayed(eventTask, EVENT_PERIOD_MILLIS);
    }

    private void stop() {
        handler.removeCallbacks(eventTask);
        strapClients--;
    }

    /**
     * Requests access to the heart-rate monitor with the given ANT device number, or to the first
     * one found for 0. The outcome arrives at resultReceiver.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, final int antDeviceNumber,
            int searchProximityThreshold, final IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final AntPlusHeartRatePcc[] granted = new AntPlusHeartRatePcc[1];
        // The simulated strap never drops out, so stateReceiver sees no change after TRACKING.
        final Runnable search = new Runnable() {
            @Override
            public void run() {
                if (antDeviceNumber < 0 || antDeviceNumber > 0xFFFF) {
                    resultReceiver.onResultReceived(null, RequestAccessResult.BAD_PARAMS, DeviceState.DEAD);
                } else if (antDeviceNumber != 0 && antDeviceNumber != STRAP_DEVICE_NUMBER) {
                    resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
                } else {
                    granted[0] = new AntPlusHeartRatePcc(handler);
                    granted[0].start();
                    resultReceiver.onResultReceived(granted[0], RequestAccessResult.SUCCESS, DeviceState.TRACKING);
                }
            }
        };
        boolean found = antDeviceNumber == 0 || antDeviceNumber == STRAP_DEVICE_NUMBER;
        handler.postDelayed(search, found ? SEARCH_MILLIS : SEARCH_TIMEOUT_MILLIS);
        return new PccReleaseHandle<AntPlusHeartRatePcc>() {
            @Override
            protected void release() {
                handler.removeCallbacks(search);
                if (granted[0] != null) {
                    granted[0].stop();
                }
            }
        };
    }

    /**
     * Starts a scan for heart-rate monitors; each one found arrives at resultReceiver.
     */
    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver resultReceiver) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new AsyncScanController<AntPlusHeartRatePcc>(resultReceiver) {
            {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportDevice(STRAP_DEVICE_NUMBER, STRAP_NAME, strapClients > 0);
                    }
                }, SEARCH_MILLIS);
            }

            @Override
            protected void stopScan() {
                handler.removeCallbacksAndMessages(null);
            }
        };
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver heartRateDataReceiver) {
        this.heartRateReceiver = heartRateDataReceiver;
    }

    /** True if the device reports its signal strength. */
    public boolean supportsRssi() {
        return true;
    }

    public void subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver rssiReceiver) {
        this.rssiReceiver = rssiReceiver;
    }
}
