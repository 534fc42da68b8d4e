/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

import android.os.Handler;

/** Listener told when a BTClient connects; subclasses override Connected. */
public class ConnectListenerImpl {

    public ConnectListenerImpl(Handler handler, Handler dataHandler) {
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }

    /**
     * Fields of the heart rate / speed / distance packet (message id 0x26), read from its payload:
     * battery charge in % at byte 8, heart rate in bpm at byte 9, instant speed in 1/256 m/s at
     * bytes 46-47 (low byte first).
     */
    public static class HRSpeedDistPacketInfo {

        public int GetBatteryChargeInd(byte[] payload) {
            return payload[8] & 0xFF;
        }

        public int GetHeartRate(byte[] payload) {
            return payload[9] & 0xFF;
        }

        public double GetInstantSpeed(byte[] payload) {
            return ((payload[46] & 0xFF) | (payload[47] & 0xFF) << 8) / 256.0;
        }
    }
}
