/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {

    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
