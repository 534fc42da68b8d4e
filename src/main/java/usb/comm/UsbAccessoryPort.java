/*
 * Talks to an Android USB accessory through the file descriptor opened by UsbManager, with input
 * and output streams over it. open needs an accessory from setAccessory, and it sends an 8-byte
 * line configuration block once the streams exist. write copies each message into a shared staging
 * buffer before sending it. read pulls up to 64 bytes per call into a FrameReader that persists
 * between calls, and it returns at most one completed frame, still in its raw framed form. close
 * clears the accessory, so setAccessory must be called again before the next open.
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

public class UsbAccessoryPort implements Port {
    private final String TAG = UsbAccessoryPort.class.getSimpleName();

    private static final int READ_BUFFER_SIZE = 256;
    private final byte parity = Parity.NONE.getValue();
    private final byte flowControl = FlowControl.NONE.getValue();
    private ParcelFileDescriptor descriptor = null;
    private FileInputStream input = null;
    private FileOutputStream output = null;
    /**
     * Staging buffer shared by write and configure; configure overwrites its first 8 bytes.
     */
    private byte[] buffer;
    /**
     * Kept across reads, so a frame split over several reads is completed by later calls.
     */
    private FrameReader parser;
    private UsbManager usbManager;

    private UsbAccessory accessory;

    /**
     * Upper limit for one write; longer messages are cut to this size.
     */
    private int bufferSize = 16384;

    /**
     * Set by writeBuffer on an IOException and cleared at the start of each write, so write
     * reports only failures of its own call.
     */
    private boolean writeFailed = false;

    public UsbAccessoryPort() {
        FileLogger.debug(TAG, "Constructor");
        this.buffer = new byte[bufferSize];

        input = null;
        output = null;
        parser = new FrameReader();
    }



    private void logMessage(byte[] bytes) {
        logHex(bytes, "");
    }

    /**
     * Each byte becomes two lower-case hex digits and a space; for example 0x10, 0x02 gives "10 02
     * ".
     */
    private void logHex(byte[] bytes, String prefix) {
        StringBuilder sb = new StringBuilder(); // holds hex digits while message is parsed
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        FileLogger.debug(TAG, prefix + "Message is " + sb.toString());
    }

    /***
     * Sends message through opened stream
     * @param len identifies number of bytes that is to be send
     */
    private void writeBuffer(int len) {
        try {
            // Without an open stream nothing is sent, and writeFailed stays unchanged.
            if (output != null) {
                FileLogger.debug(TAG, "Before write!");
                output.write(buffer, 0, len);
                output.flush();
                FileLogger.debug(TAG, "After write!");
            }
        } catch (IOException e) {
            writeFailed = true;
            FileLogger.error(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public synchronized int write(byte[] message) {
        int len = message.length;
        // The counters are updated before the length check, so empty and truncated messages are
        // counted at their full length.
        EncodedPort.sentMessages++;
        EncodedPort.sentBytes += len;

        FileLogger.debug(TAG, "port[OUT] Trying to send " + len + " bytes.");
        logMessage(message);

        if (len < 1) return 0;

        if (len > bufferSize) {
            FileLogger.error(TAG, "Requested to write too many bytes.");
            len = bufferSize;
        }

        writeFailed = false;
        /* copy information to buffer */
        for (int i = 0; i < len; i++) {
            buffer[i] = message[i];
        }

        // a message of exactly 64 bytes is sent as 63 bytes followed by the last byte
        if (len != 64) {
            writeBuffer(len);
        } else {
            writeBuffer(63);
            // Index 0 can be reused here because the first 63 bytes have already been written and
            // flushed.
            buffer[0] = buffer[63];
            writeBuffer(1);
        }
        // Returns 0, or -1 if a write to the stream failed.
        return writeFailed ? -1 : 0;
    }

    @Override
    public boolean open() {
        FileLogger.debug(TAG, "Trying to open a new port.");
        // The manager is fetched again on every open from the registry's context.
        usbManager = (UsbManager) RufusRegistry.getContext().getSystemService(Context.USB_SERVICE);

        if (accessory == null) {
            FileLogger.error(TAG, "Accessory handle is null.");
            return false;
        }
        if (descriptor != null) {
            FileLogger.debug(TAG, "Previous file descriptor still open. Cleaning and opening new connection...");

            try {
                descriptor.close();
            } catch (IOException e) {
                FileLogger.error(TAG, "Error closing previous file descriptor.", e);
            }
        }

        // A null descriptor means the accessory could not be opened, and open returns false with
        // no streams created.
        descriptor = usbManager.openAccessory(accessory);

        if (descriptor != null) {
            FileDescriptor fd = descriptor.getFileDescriptor();
            input = new FileInputStream(fd);
            output = new FileOutputStream(fd);
        } else {
            return false;
        }

        if (input != null) {
            /* configure communication protocol */
            configure(921600, (byte) 8, (byte) 1, parity, flowControl);
            FileLogger.debug(TAG, "Opening a port succeeded.");
            return true;
        } else {
            return false;
        }
    }


    @Override
    public int read(byte[] message) throws IOException {
        int offset = 0;

        FileLogger.debug(TAG, "Trying to receive a message.");
        // read messages and write it to the frame parser
        if (input != null) {
            try {
                byte[] readBuffer = new byte[READ_BUFFER_SIZE];
                // At most 64 bytes are taken per call, though the array holds 256; a return of -1
                // at end of stream feeds nothing.
                int len = input.read(readBuffer, 0, 64);

                for (int i = 0; i < len; i++) {
                    parser.feed(readBuffer[i]);
                }

            } catch (IOException e) {
                // A failed read, e.g. a detached device, closes the port and is passed to the
                // caller, which stops reading.
                FileLogger.error(TAG, "Error reading from accessory, closing port.", e);
                close();
                throw e;
            }

            // Only one frame is returned per call; any others stay queued for later reads, and -1
            // also means no frame is complete yet.
            if (parser.hasFrame()) {
                byte[] frame = parser.nextFrame();
                // The frame has already been removed from the queue, so a frame that is too large
                // is lost.
                if (frame.length > message.length - offset) {
                    FileLogger.error(TAG, "Received frame does not fit into the message buffer.");
                    return -1;
                }
                // The frame is copied raw, with its start and end markers and doubled 0x10 bytes,
                // which is the layout EncodedPort.decodeFrame checks.
                System.arraycopy(frame, 0, message, offset, frame.length);
                return frame.length;
            } else {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public boolean close() {
        try {
            // If one close throws, the later closes are skipped, but the finally block still
            // clears every handle.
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
            // Clearing the accessory makes the next open fail until setAccessory is called again.
            accessory = null;
        }
    }

    @Override
    public boolean setAccessory(Object accessory) {
        try {
            // A null argument passes the cast and is stored, so the next open returns false.
            this.accessory = (UsbAccessory) accessory;
            return true;
        } catch (ClassCastException e) {
            FileLogger.error(TAG, "Error when casting UsbAccessory", e);
            return false;
        }
    }

    /**
     * Bypasses write, so the block is sent unframed and is not counted in the EncodedPort
     * statistics. The baud rate goes out little-endian: 921600 is 0x000E1000, sent as 00 10 0E 00,
     * followed by data bits, stop bits, parity and flow control.
     */
    public void configure(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        buffer[0] = (byte) baudRate;
        buffer[1] = (byte) (baudRate >> 8);
        buffer[2] = (byte) (baudRate >> 16);
        buffer[3] = (byte) (baudRate >> 24);
        buffer[4] = dataBits;
        buffer[5] = stopBits;
        buffer[6] = parity;
        buffer[7] = flowControl;
        writeBuffer(8);
    }


    /**
     * Line-setting codes sent in configure's seventh and eighth bytes; of both enums, only NONE is
     * used here.
     */
    private enum Parity {
        NONE((byte) 0x00),
        ODD((byte) 0x01),
        EVEN((byte) 0x02),
        MARK((byte) 0x03),
        SPACE((byte) 0x04);

        private byte value;

        Parity(byte value) {
            this.value = value;
        }

        byte getValue() {
            return value;
        }
    }

    private enum FlowControl {
        NONE((byte) 0x00),
        CTSRTS((byte) 0x01);

        private byte value;

        FlowControl(byte value) {
            this.value = value;
        }

        byte getValue() {
            return value;
        }
    }
}
