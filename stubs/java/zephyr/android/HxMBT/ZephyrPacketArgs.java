/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

/** One received packet: message id, payload, whether its CRC matched (0) or not (1). */
public class ZephyrPacketArgs {

    private final int msgId;
    private final byte[] payload;
    private final int crcStatus;

    ZephyrPacketArgs(int msgId, byte[] payload, int crcStatus) {
        this.msgId = msgId;
        this.payload = payload;
        this.crcStatus = crcStatus;
    }

    public int getMsgID() {
        return msgId;
    }

    public byte[] getBytes() {
        return payload;
    }

    public int getCRCStatus() {
        return crcStatus;
    }

    public int getNumRvcdBytes() {
        return payload.length;
    }
}
