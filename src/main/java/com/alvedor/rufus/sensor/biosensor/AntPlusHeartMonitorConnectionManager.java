/*
 * Connects to an ANT+ heart rate sensor through the ANT+ plugin's asynchronous access request and
 * forwards its readings to the BioSensorService notify methods. connect releases any previous
 * handle, parses the device id and requests access. resultListener, on SUCCESS, stores the device
 * object, marks it connected and subscribes to heart rate and, if enabled, RSSI events.
 * stateListener clears the connected flag when the device reports DEAD. onCreate must have run
 * first, because subscribeEvents reads the preferences through appSession.
 */
package com.alvedor.rufus.sensor.biosensor;

import java.math.BigDecimal;
import java.util.EnumSet;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import app.download.FileLogger;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.UserProfile;

/**
 * Provides the heart monitor data obtained over an ANT+ connection<p>
 */
public class AntPlusHeartMonitorConnectionManager extends BioSensorService {

    private static final String LOG_TAG = AntPlusHeartMonitorConnectionManager.class.getSimpleName();
    private DeviceConnection appContainer;
    private UserProfile appSession;
    private int antDeviceId;
    private AntPlusHeartRatePcc antPlusPcc = null;
    /**
     * Static, so the flag is shared by every instance of this service: a release or DEAD state in
     * one clears it for all.
     */
    private static boolean deviceConnected = false;

    /**
     * Handle returned by requestAccess; closing it gives up access to the plugin.
     */
    private PccReleaseHandle<AntPlusHeartRatePcc> pccReleaseHandle = null;

    /**
     * Does nothing to the handle when no request has been made yet, but always resets the
     * connected flag.
     */
    private void releaseConnection() {
        if (pccReleaseHandle != null) {
            pccReleaseHandle.close();
        }

        deviceConnected = false;
    }

    @Override
    protected void connect(String deviceID) {
        // release all possible connections
        releaseConnection();

        // A null id keeps the previous antDeviceId, which is 0 for a new instance. "123" becomes
        // 123, while "abc" is logged and the method returns without requesting access, leaving the
        // service released.
        try {
            if (deviceID != null) {
                antDeviceId = Integer.parseInt(deviceID);
            }
        } catch (NumberFormatException e) {
            FileLogger.error(LOG_TAG, "Error while parsing ant+ device id to integer!", e);
            return;
        }
        FileLogger.debug(LOG_TAG, "device id in service: " + deviceID);
        // The result arrives later through resultListener, and state changes arrive through
        // stateListener; this call only starts the request.
        pccReleaseHandle = AntPlusHeartRatePcc.requestAccess(this, antDeviceId, 0,
                resultListener, stateListener);
    }

    @Override
    protected void disconnect() {
        releaseConnection();
    }

    @Override
    public boolean isConnected() {
        return deviceConnected;
    }

    ////////////////////////////////// LISTENERS //////////////////////////////////

    /**
     * Receives the results of our access request and does appropriate things
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultListener =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

                @Override
                public void onResultReceived(AntPlusHeartRatePcc result,
                              RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    FileLogger.debug(LOG_TAG, "result code: " + resultCode);
                    // Only SUCCESS is handled, so any other result code leaves deviceConnected
                    // false and nothing subscribed.
                    switch (resultCode) {
                        case SUCCESS:
                            // Must be stored before subscribeEvents, which dereferences
                            // antPlusPcc.
                            antPlusPcc = result;

                            deviceConnected = true;
                            subscribeEvents();

                            break;
                    }
                }
            };


    /**
     * Requires antPlusPcc to be set, as it is on SUCCESS, and appSession to be set by onCreate.
     */
    public void subscribeEvents() {
        antPlusPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> enumSet, int computedHeartRate, long heartBeatCounter, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
                // Only the computed heart rate is forwarded; the timestamp, counters and data
                // state are ignored.
                notifyHeartRate(computedHeartRate);

            }
        });

        // The second subscription is made only when the GPS preference is on and supportsRssi() returns true.
        if (appSession.getPreferences().isRssiMeasurementEnabled()) {
            // Both this capability check and the preference check above must pass before the RSSI
            // subscription is made.
            if (antPlusPcc.supportsRssi()) {
                antPlusPcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver() {
                    @Override
                    public void onRssiData(long estTimestamp, EnumSet<EventFlag> enumSet, int computedMets) {
                        // The value the library delivers here is forwarded as the RSSI reading.
                        notifyRssi(computedMets);
                    }
                });
            }
        }
    }

    /**
     * Receives state changes and marks the device as disconnected once it is dead
     */
    private AntPluginPcc.IDeviceStateChangeReceiver stateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(DeviceState newState) {
            // Only DEAD changes anything; every other state leaves the flag as it is.
            switch (newState) {
                case DEAD:
                    deviceConnected = false;
                    break;
                default:
                    break;
            }
        }
    };

    ////////////////////////////////// LIFECYCLE //////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // The user profile is resolved once here and reused by subscribeEvents.
        appContainer = RufusRegistry.getInstance().getConnection();
        appSession = appContainer.getUser();
    }

    @Override
    public void onDestroy() {
        // Closes the plugin handle before the service itself is torn down.
        releaseConnection();
        super.onDestroy();
    }
}
