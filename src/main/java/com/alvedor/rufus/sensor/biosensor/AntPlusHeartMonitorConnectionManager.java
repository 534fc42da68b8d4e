package com.alvedor.rufus.sensor.biosensor;

import java.math.BigDecimal;
import java.util.EnumSet;

import antplus.AccessResult;
import antplus.SensorState;
import antplus.StatusFlag;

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
    private com.dsi.ant.plugins.antplus.pcc.a_2 antPlusPcc = null;
    /**
     * Static, so the flag is shared by all instances; releaseConnection and the DEAD state clear
     * it.
     */
    private static boolean deviceConnected = false;

    private com.dsi.ant.plugins.antplus.pccbase.d_2<com.dsi.ant.plugins.antplus.pcc.a_2> pccReleaseHandle = null;

    /**
     * When no handle is held, the handle is left alone, but deviceConnected is always cleared.
     */
    private void releaseConnection() {
        if (pccReleaseHandle != null) {
            pccReleaseHandle.e();
        }

        deviceConnected = false;
    }

    @Override
    protected void startSensor(String deviceID) {
        // release all possible connections
        releaseConnection();

        try {
            // A null deviceID keeps the previous antDeviceId.
            if (deviceID != null) {
                antDeviceId = Integer.parseInt(deviceID);
            }
        } catch (NumberFormatException e) {
            FileLogger.error(LOG_TAG, "Error while parsing ant+ device id to integer!", e);
            // On an unparsable id no access request is made, and the earlier connection stays
            // released.
            return;
        }
        FileLogger.debug(LOG_TAG, "device id in service: " + deviceID);
        // The result arrives later: deviceConnected becomes true only when resultListener receives
        // SUCCESS.
        pccReleaseHandle = com.dsi.ant.plugins.antplus.pcc.a_2.N(this, antDeviceId, 0,
                resultListener, stateListener);
    }

    @Override
    protected void stopSensor() {
        pccReleaseHandle.e();
        pccReleaseHandle = null;
    }

    @Override
    public boolean isConnected() {
        return deviceConnected;
    }

    ////////////////////////////////// LISTENERS //////////////////////////////////

    /**
     * Receives the results of our access request and does appropriate things
     */
    private com.dsi.ant.plugins.antplus.pccbase.a_2.f_2<com.dsi.ant.plugins.antplus.pcc.a_2> resultListener =
            new com.dsi.ant.plugins.antplus.pccbase.a_2.f_2<com.dsi.ant.plugins.antplus.pcc.a_2>() {

                @Override
                public void a(com.dsi.ant.plugins.antplus.pcc.a_2 result,
                              AccessResult resultCode, SensorState initialDeviceState) {
                    FileLogger.debug(LOG_TAG, "result code: " + resultCode);
                    // Any code other than SUCCESS leaves deviceConnected at the false set by
                    // releaseConnection.
                    switch (resultCode) {
                        case SUCCESS:
                            antPlusPcc = result;

                            deviceConnected = true;
                            // This must come after antPlusPcc is assigned, because subscribeEvents
                            // calls methods on it.
                            subscribeEvents();

                            break;
                    }
                }
            };


    public void subscribeEvents() {
        antPlusPcc.P(new com.dsi.ant.plugins.antplus.pcc.a_2.c_2() {
            @Override
            public void a(long estTimestamp, EnumSet<StatusFlag> enumSet, int computedHeartRate, long heartBeatCounter, BigDecimal heartBeatEventTime, com.dsi.ant.plugins.antplus.pcc.a_2.a_3 dataState) {
                updateHeartRate(computedHeartRate);

            }
        });

        // The second subscription is made only when the GPS preference is on and M() returns true.
        if (appSession.getPreferences().isGpsEnabled()) {
            if (antPlusPcc.M()) {
                antPlusPcc.L(new com.dsi.ant.plugins.antplus.pccbase.b_2.a_2() {
                    @Override
                    public void a(long estTimestamp, EnumSet<StatusFlag> enumSet, int computedMets) {
                        updateMets(computedMets);
                    }
                });
            }
        }
    }

    /**
     * Receives state changes and marks the device as disconnected once it is dead
     */
    private com.dsi.ant.plugins.antplus.pccbase.a_2.e_2 stateListener = new com.dsi.ant.plugins.antplus.pccbase.a_2.e_2() {
        @Override
        public void a(SensorState newState) {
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
        appContainer = RufusRegistry.getInstance().getListener();
        // appSession must be set before subscribeEvents runs, because subscribeEvents reads its
        // preferences.
        appSession = appContainer.getUser();
    }

    @Override
    public void onDestroy() {
        // Clears the connection before the service is torn down.
        releaseConnection();
        super.onDestroy();
    }
}
