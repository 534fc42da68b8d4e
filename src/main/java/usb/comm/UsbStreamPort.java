/*
 * Passes bytes straight between the caller and an Android USB accessory, with no frame assembly
 * and no configuration block. open uses UsbManager to open the accessory stored by setAccessory,
 * and it wraps the descriptor in input and output streams. read and write use these streams
 * directly. close clears the streams, the descriptor and the accessory, so setAccessory must come
 * before each open.
 */
package usb.comm;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import app.download.FileLogger;
import app.registry.RufusRegistry;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbStreamPort implements Port {
    private final String TAG = UsbStreamPort.class.getSimpleName();
    private UsbManager usbManager;

    UsbAccessory accessory = null;
    ParcelFileDescriptor descriptor = null;
    FileInputStream input = null;
    FileOutputStream output = null;

    public UsbStreamPort() {
    }

    /**
     * Closes input, output and descriptor in that order; if one throws, the rest are skipped, but
     * every field, including the accessory, is still set to null.
     */
    private boolean closeStreams() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
            return true;
        } catch (IOException e) {
            FileLogger.error(TAG, "Error closing connection!", e);
            return false;
        } finally {
            input = null;
            output = null;
            descriptor = null;
            accessory = null;
        }
    }

    /**
     * Needs an accessory set beforehand, and it closes a descriptor left from an earlier open
     * before opening a new one.
     */
    private boolean openAccessory() {
        usbManager = (UsbManager) RufusRegistry.getContext().getSystemService(Context.USB_SERVICE);
        if (accessory == null) {
            FileLogger.error(TAG, "accessory hande is null");
            return false;
        } else {
            if (descriptor != null) {
                FileLogger.debug(TAG, "Previous file descriptor still open. Cleaning and openning new connection...");
                try {
                    descriptor.close();
                } catch (IOException e) {
                    FileLogger.error(TAG, "Error closing previous file descriptor!", e);
                }
            }
        }
        descriptor = usbManager.openAccessory(accessory);
        if (descriptor != null) {
            FileDescriptor fd = descriptor.getFileDescriptor();
            input = new FileInputStream(fd);
            output = new FileOutputStream(fd);
            FileLogger.debug(TAG, "accessory opened");
            return true;
        }

        FileLogger.error(TAG, "accessory open fail");
        return false;
    }


    @Override
    public int write(byte[] buffer) {
        FileLogger.debug(TAG, "port[OUT] Trying to send a new message.");

        // Empty messages are not sent, and no error is reported.
        if (output != null && buffer.length > 0) {
            try {
                // The whole array is written in one call, with no size limit or splitting.
                output.write(buffer);
            } catch (IOException e) {
                FileLogger.error(TAG, "port[OUT] write failed", e);
                try {
                    output.close();
                } catch (IOException e1) {
                    FileLogger.error(TAG, "Error closing outputStream!", e1);
                } catch (NullPointerException e1) {
                    FileLogger.error(TAG, "Null Pointer exception ", e1);
                }
                // With output cleared, later writes send nothing and return 0 until the port is
                // reopened.
                output = null;
                return -1;
            }
        }

        // Returns 0 also when nothing was written, and -1 when the write failed.
        return 0;
    }

    @Override
    public boolean open() {
        FileLogger.debug(TAG, "Trying to open a new port");
        return openAccessory();
    }

    /**
     * Unlike UsbAccessoryPort, the bytes come back exactly as read, so one call may return part of
     * a frame or several frames.
     */
    @Override
    public int read(byte[] message) throws IOException {
        int len = -1;
        if (input != null) {

            // Returns the byte count from the stream, or -1 at end of stream; an IOException goes
            // to the caller without closing the port.
            len = input.read(message);

            FileLogger.debug(TAG, "port[IN] received: " + len + "bytes");
        }
        // Also -1 when the port is not open.
        return len;
    }

    @Override
    public boolean close() {
        FileLogger.debug(TAG, "Closing port");
        return closeStreams();
    }

    @Override
    public boolean setAccessory(Object accessory) {
        try {
            this.accessory = (UsbAccessory) accessory;
            return true;
        } catch (ClassCastException e) {
            FileLogger.error(TAG, "Error when casting UsbAccessory", e);
            return false;
        }
    }
}
