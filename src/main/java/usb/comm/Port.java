/*
 * Byte port contract implemented by the framing wrapper and both USB ports.
 */
package usb.comm;

import java.io.IOException;

public interface Port {
    int write(byte[] message);

    boolean open();

    int read(byte[] message) throws IOException;

    boolean close();

    boolean setAccessory(Object accessory);
}
