/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

import java.io.InputStream;

/** A connected HxM: getComms() is the byte stream the device sends. */
public class BTClient {

    private final InputStream comms;

    public BTClient(InputStream comms) {
        this.comms = comms;
    }

    public InputStream getComms() {
        return comms;
    }
}
