/*
 * Wraps an Android USB accessory as a byte port. Open gets a file descriptor from the system USB
 * service for the accessory given earlier through setAccessory, builds input and output streams
 * over it, and sends an eight-byte UART configuration packet. Sending copies bytes into one shared
 * 16 KB buffer and writes them as a single packet, except that a 64-byte message goes out as 63 +
 * 1. Receiving reads up to 64 bytes per call, feeds them to a MessageStateMachine, and returns at
 * most one complete frame. Close, also triggered by a read error, clears the accessory, so
 * setAccessory must be called again before the next open.
 */
package com.alvedor.rufus.rufusdriver.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.alvedor.rufus.RufusRegistry;
import com.alvedor.rufus.common.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A wrapper for the FTDI USB-Chip, abstracting a communication port.<p>
 *
 * The FTDIAccessory class provides an abstraction for connecting to the
 * FTDI chip via the Android Accessory USB API. The whole API is hidden
 * behind the simple interface of the ICommunicationPort.
 */
public class FTDIAccessory implements ICommunicationPort {

    private final String TAG = FTDIAccessory.class.getSimpleName();

    private final String ACTION_USB_PERMISSION = "com.alvedor.rufus.USB_PERMISSION";
    private final int FTDI_BAUDRATE = 921600;
    private final byte FTDI_DATABITS = 8;
    private final byte FTDI_STOPBITS = 1;
    private final byte FTDI_PARITY = FTDIParity.NONE.getNumVal();
    private final byte FTDI_FLOWCONTROL = FTDIFlowControl.NONE.getNumVal();
    /**
     * Keeps partial frames between calls, so one frame may arrive over several reads before
     * receiveMesssage returns it.
     */
    private MessageStateMachine messageStateMachine;

    private UsbManager usbManager;
    private UsbAccessory usbAccessory;
    private ParcelFileDescriptor fileDescriptor = null;

    private FileInputStream inputStream = null;
    private FileOutputStream outputStream = null;

    /**
     * 0x4000 is 16384 bytes; longer messages are cut to this length.
     */
    private int TX_BUFSIZE = 0x4000;
    /**
     * Shared by sendMessage and setConfig; setConfig overwrites its first eight bytes.
     */
    private byte[] writeusbdata;

    /**
     * Set by sendPacket on an IOException and reset at the start of each sendMessage, so the
     * result reflects only that call's packets.
     */
    private boolean writeFailed = false;

    public FTDIAccessory() {
        Log.d(TAG, "Constructor");
        writeusbdata = new byte[TX_BUFSIZE];
        inputStream = null;
        outputStream = null;
        messageStateMachine = new MessageStateMachine();
    }

    @Override
    public boolean open() {
        Log.d(TAG, "Trying to open a new port.");
        usbManager = (UsbManager) RufusRegistry.getContext().getSystemService(RufusRegistry.getContext().USB_SERVICE);

        if (usbAccessory == null) {
            Log.e(TAG, "Accessory handle is null.");
            return false;
        }
        // Reopening closes the earlier descriptor before asking the USB service for a new one.
        if (fileDescriptor != null) {
            Log.d(TAG, "Previous file descriptor still open. Cleaning and opening new connection...");
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing previous file descriptor.", e);
            }
        }

        fileDescriptor = usbManager.openAccessory(usbAccessory);

        if (fileDescriptor != null) {
            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);

            if (inputStream == null || outputStream == null) {
                return false;
            };
        }
        else {
            return false;
        }

        // Runs only after the streams exist, because sendPacket writes nothing while outputStream
        // is null.
        setConfig(FTDI_BAUDRATE, FTDI_DATABITS, FTDI_STOPBITS, FTDI_PARITY, FTDI_FLOWCONTROL);
        Log.d(TAG, "Opening a port succeeded.");

        return true;
    }

    @Override
    public boolean close(){
        try {
            if(inputStream != null) {
                inputStream.close();
            }
            if(outputStream != null) {
                outputStream.close();
            }
            if(fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing connection!", e);
            return false;
        } finally {
            inputStream = null;
            outputStream = null;
            fileDescriptor = null;
            usbAccessory = null;
        }
        return true;
    }

    public synchronized int sendMessage(byte[] data) {
        int numBytes = data.length;

        // Counts the length as passed in, before the empty check and before truncation.
        EncodedCommunicationPort.statisticsNumberOfMessagesSent++;
        EncodedCommunicationPort.statisticsNumberOfBytesSent += numBytes;
        Log.d(TAG, "port[OUT] Trying to send " + numBytes + " bytes.");
        logMessage(data);

        // Returns 0, or -1 if a write to the stream failed.
        int status = 0;
        if (numBytes < 1) return 0;

        // For example, 20000 bytes send only the first 16384, and the call still returns 0 if the
        // write succeeds.
        if (numBytes > TX_BUFSIZE)  {
            numBytes = TX_BUFSIZE;
            Log.e(TAG, "Requested to write too many bytes.");
        }

        writeFailed = false;
        // copy data to buffer
        for (int i = 0; i < numBytes; i++) {
            writeusbdata[i] = data[i];
        }

        // a packet of exactly 64 bytes is sent as 63 + 1 bytes
        if (numBytes != 64) {
            sendPacket(numBytes);
        } else{
            // Bytes 0 to 62 go first; byte 63 is then moved to index 0 and sent alone.
            sendPacket(63);
            writeusbdata[0] = writeusbdata[63];
            sendPacket(1);
        }

        return writeFailed ? -1 : status;
    }

    public int receiveMesssage(byte[] data) throws IOException {
        Log.d(TAG, "Trying to receive a message.");
        int numOfReceivedBytes = -1;
        if(inputStream != null) {

            int numOfReadBytes = 0;

            try {
                // read at most 64 bytes from the usb
                byte[] readBuffer = new byte[256];
                // A return of -1 at end of stream skips the loop, so only frames already queued
                // can be returned.
                numOfReadBytes = inputStream.read(readBuffer, 0, 64);

                // use a state machine to receive and identify messages
                for (int i = 0; i < numOfReadBytes; i++) {
                    messageStateMachine.writeByte(readBuffer[i]);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error reading from accessory, closing port.", e);
                close();
                throw e;
            }

            // Only one frame is handed out per call; any further frames stay queued for later
            // calls.
            if (messageStateMachine.hasMessage()) {
                byte[] message = messageStateMachine.getMessage();
                // An oversized frame is dropped and counted as discarded, and the call returns -1.
                if (message.length > data.length) {
                    Log.e(TAG, "Received message of " + message.length + " bytes does not fit into buffer of " + data.length + " bytes.");
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += message.length;
                } else {
                    System.arraycopy(message, 0, data, 0, message.length);
                    numOfReceivedBytes = message.length;
                }
            }
        }
        return numOfReceivedBytes;
    }

    @Override
    public boolean setAccessory(Object accessory) {
        try {
            usbAccessory = (UsbAccessory) accessory;
        } catch (ClassCastException e) {
            Log.e(TAG, "Error when casting UsbAccessory", e);
            return false;
        }
        return true;
    }

    /**
     * Packet layout: bytes 0 to 3 hold the baud rate low byte first (921600 = 0x000E1000 gives 00
     * 10 0E 00), then data bits, stop bits, parity and flow control.
     */
    public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        // Prepare the baud rate buffer
        writeusbdata[0] = (byte) baud;
        writeusbdata[1] = (byte) (baud >> 8);
        writeusbdata[2] = (byte) (baud >> 16);
        writeusbdata[3] = (byte) (baud >> 24);

        // data
        writeusbdata[4] = dataBits;

        // stop bits
        writeusbdata[5] = stopBits;

        // parity
        writeusbdata[6] = parity;

        // flow control
        writeusbdata[7] = flowControl;

        // Send the UART configuration packet
        sendPacket(8);
    }

    /**
     * Writes the first numBytes of writeusbdata and flushes; an IOException only sets writeFailed
     * and is not rethrown.
     */
    private void sendPacket(int numBytes)
    {
        try {
            if (outputStream != null) {
                Log.d(TAG, "Before write!");
                outputStream.write(writeusbdata, 0, numBytes);
                outputStream.flush();
                Log.d(TAG, "After write!");
            }
        }
        catch(IOException e) {
            writeFailed = true;
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * numVal is sent as byte 6 of the configuration packet.
     */
    private enum FTDIParity {
        NONE((byte) 0x00), ODD((byte) 0x01), EVEN((byte) 0x02), MARK((byte) 0x03), SPACE((byte) 0x04);

        private byte numVal;
        FTDIParity(byte numVal) {
            this.numVal = numVal;
        }

        byte getNumVal() {
            return numVal;
        }
    }

    /**
     * numVal is sent as byte 7 of the configuration packet.
     */
    private enum FTDIFlowControl {
        NONE((byte) 0x00), CTSRTS((byte) 0x01);

        private byte numVal;
        FTDIFlowControl(byte numVal) {
            this.numVal = numVal;
        }

        byte getNumVal() {
            return numVal;
        }
    }

    private void logMessage(byte[] data) {
        String prefix = "";
        logMessage(data, prefix);
    }

    /**
     * Logs every byte as two hex digits followed by a space at debug level.
     */
    private void logMessage(byte[] data, String prefix) {
        StringBuilder message = new StringBuilder();
        for (byte b : data)
        {
            message.append(String.format("%02x ", b));
        }
        Log.d(TAG, prefix + "Message is " + message.toString());
    }
}
