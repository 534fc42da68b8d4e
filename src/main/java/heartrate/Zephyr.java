package heartrate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.alvedor.rufus.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

import app.download.FileLogger;

/**
 * Serial (RFCOMM) link to a Zephyr HxM heart rate monitor. The handler gets the message codes
 * BTHeartMonitorConnectionManager reads: HXM_SERVICE_MSG_STATE with arg1 HXM_SERVICE_CONNECTING,
 * HXM_SERVICE_CONNECTED or HXM_SERVICE_RESTING; HXM_SERVICE_MSG_READ with each whole frame in obj;
 * HXM_SERVICE_MSG_TOAST when the link fails or is lost.
 */
public class Zephyr {

    private static final String TAG = Zephyr.class.getSimpleName();
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private BluetoothSocket socket = null;
    private Thread reader = null;

    public Zephyr(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized void connect(final BluetoothDevice device) {
        disconnect();
        handler.obtainMessage(R.string.HXM_SERVICE_MSG_STATE, R.string.HXM_SERVICE_CONNECTING, -1).sendToTarget();
        reader = new Thread(new Runnable() {
            public void run() {
                read(device);
            }
        }, TAG);
        reader.start();
    }

    public synchronized void disconnect() {
        if (reader == null) {
            return;
        }
        reader = null;
        close();
        handler.obtainMessage(R.string.HXM_SERVICE_MSG_STATE, R.string.HXM_SERVICE_RESTING, -1).sendToTarget();
    }

    private void read(BluetoothDevice device) {
        try {
            BluetoothSocket link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            synchronized (this) {
                if (reader != Thread.currentThread()) {
                    return;
                }
                socket = link;
            }
            link.connect();
            handler.obtainMessage(R.string.HXM_SERVICE_MSG_STATE, R.string.HXM_SERVICE_CONNECTED, -1).sendToTarget();
            DataInputStream in = new DataInputStream(link.getInputStream());
            while (reader == Thread.currentThread()) {
                byte[] frame = readFrame(in);
                handler.obtainMessage(R.string.HXM_SERVICE_MSG_READ, frame.length, -1, frame).sendToTarget();
            }
        } catch (IOException e) {
            FileLogger.warn(TAG, "Link to " + device.getAddress() + " failed: " + e.getMessage());
        }
        synchronized (this) {
            // A link that failed or was lost, not one closed by disconnect()
            if (reader == Thread.currentThread()) {
                close();
                handler.obtainMessage(R.string.HXM_SERVICE_MSG_TOAST).sendToTarget();
            }
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                FileLogger.warn(TAG, "Closing the link failed: " + e.getMessage());
            }
            socket = null;
        }
    }

    /**
     * HxM frame: STX (0x02), message id, payload length, payload, CRC, ETX (0x03). Bytes before an
     * STX are skipped.
     */
    protected byte[] readFrame(DataInputStream in) throws IOException {
        while (in.readUnsignedByte() != 0x02) {
        }
        int id = in.readUnsignedByte();
        int length = in.readUnsignedByte();
        byte[] frame = new byte[length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) id;
        frame[2] = (byte) length;
        in.readFully(frame, 3, length + 2);
        return frame;
    }
}
