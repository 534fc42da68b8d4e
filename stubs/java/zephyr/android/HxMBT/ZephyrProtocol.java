/*
 * Stand-in for the Zephyr HxM Bluetooth SDK (a vendor jar served by no registry): only the members
 * that com.alvedor.rufus.sensor.biosensor.ZephyrConnectionListener uses.
 */
package zephyr.android.HxMBT;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads packets from the device's stream on its own thread once a listener is added: STX (0x02),
 * message id, payload length, payload, CRC-8 of the payload (reflected polynomial 0x8C), ETX (0x03).
 */
public class ZephyrProtocol {

    private final DataInputStream comms;

    public ZephyrProtocol(InputStream comms) {
        this.comms = new DataInputStream(comms);
    }

    public void addZephyrPacketEventListener(final ZephyrPacketListener listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        while (comms.readUnsignedByte() != 0x02) {
                        }
                        int id = comms.readUnsignedByte();
                        byte[] payload = new byte[comms.readUnsignedByte()];
                        comms.readFully(payload);
                        int crc = comms.readUnsignedByte();
                        comms.readUnsignedByte();
                        listener.ReceivedPacket(new ZephyrPacketEvent(new ZephyrPacketArgs(id, payload, crc == crc8(payload) ? 0 : 1)));
                    }
                } catch (IOException e) {
                    // the link is closed
                }
            }
        }, "ZephyrProtocol").start();
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
