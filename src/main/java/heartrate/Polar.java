package heartrate;

import android.content.Context;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Serial (RFCOMM) link to a Polar iWL heart rate monitor; the handler gets the same messages as
 * from Zephyr, with Polar frames in HXM_SERVICE_MSG_READ.
 */
public class Polar extends Zephyr {

    public Polar(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Polar frame: 0xFE, frame length, 0xFF minus the length, sequence, status, heart rate, beat
     * intervals. A header whose check byte does not match is skipped.
     */
    @Override
    protected byte[] readFrame(DataInputStream in) throws IOException {
        int length;
        int check;
        do {
            while (in.readUnsignedByte() != 0xFE) {
            }
            length = in.readUnsignedByte();
            check = in.readUnsignedByte();
        } while (length < 6 || check != 0xFF - length);
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) length;
        frame[2] = (byte) check;
        in.readFully(frame, 3, length - 3);
        return frame;
    }
}
