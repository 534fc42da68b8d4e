/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {

    private final ZephyrPacketArgs packet;

    ZephyrPacketEvent(ZephyrPacketArgs packet) {
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
