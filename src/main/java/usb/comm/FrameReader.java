/*
 * Rebuilds DLE-framed messages from bytes fed in one at a time. Each byte is stored in a shared
 * buffer and then handed to the current state, which returns the next state and either keeps the
 * buffered bytes, drops them (adding their count to EncodedPort.discardedBytes) or, on an end
 * marker, copies them into the queue. Queued frames keep their 0x10 0x02 start, doubled 0x10 bytes
 * and 0x10 0x03 end.
 */
package usb.comm;

import java.util.ArrayList;
import java.util.List;

public class FrameReader {

    private ParserState state = new IdleState();
    /**
     * Holds the frame being built; length is the next free index, and the states set it to 0
     * whenever they drop a partial frame.
     */
    private byte[] buffer = new byte[0x8000];
    int length = 0;
    private List<byte[]> frames = new ArrayList<>();

    /***
     * Feeds parser with one byte received from the port
     */
    public void feed(byte b) {

        // A frame longer than 32768 bytes is dropped, and the current byte is then parsed from the
        // idle state.
        if (length >= buffer.length) {
            // frame does not fit into the buffer - reset the buffer
            EncodedPort.discardedBytes += length;
            length = 0;
            state = new IdleState();
        }

        buffer[length++] = b;
        state = state.next(b);

        EncodedPort.bytesParsed++;

    }

    public byte[] nextFrame() {
        if (frames.size() > 0) {
            // Frames are returned oldest first; null means none is queued.
            return frames.remove(0);
        }
        return null;
    }

    public boolean hasFrame() {
        return frames.size() > 0;
    }


    private interface ParserState {
        ParserState next(byte b);
    }

    private class IdleState implements ParserState {

        @Override
        public ParserState next(byte b) {
            // Only a 0x10 byte is kept, as the possible first byte of a frame; any other byte is
            // dropped at once.
            if (b == 0x10) {
                return new StartState();
            } else if (b == 0x02 || b == 0x03) {

            } else {
                // something went wrong - reset the buffer
                EncodedPort.discardedBytes += length;
                length = 0;
            }

            // something went wrong - reset the buffer
            EncodedPort.discardedBytes += length;
            length = 0;
            return this;
        }
    }

    private class StartState implements ParserState {

        @Override
        public ParserState next(byte b) {
            // A 0x10 that is not followed by 0x02 drops both bytes instead of starting over.
            if (b == 0x02) {
                return new EscapeState();
            } else if (b == 0x10) {
                EncodedPort.discardedBytes += length;
                length = 0;
                return new IdleState();
            } else if (b == 0x03) {
                EncodedPort.discardedBytes += length;
                length = 0;
                return new IdleState();
            } else {
                // something went wrong - reset the buffer
                EncodedPort.discardedBytes += length;
                length = 0;
                return new IdleState();
            }
        }
    }

    private class EscapeState implements ParserState {
        @Override
        public ParserState next(byte b) {
            // Inside a frame, a 0x10 is either half of an escaped data byte or the start of the
            // end marker; the next byte decides.
            if (b == 0x10) {
                return new DataState();
            } else {
                // okay
                return this;
            }
        }
    }

    private class DataState implements ParserState {
        @Override
        public ParserState next(byte b) {
            // Example: 10 02 01 10 10 05 10 03 passes through here twice; the doubled 0x10 goes
            // back to frame data, and the final 03 queues all 8 bytes.
            if (b == 0x10) {
                return new EscapeState();
            } else if (b == 0x02) {
                EncodedPort.discardedBytes += length;
                length = 0;
                return new IdleState();
            } else if (b == 0x03) {
                byte[] frame = new byte[length];
                System.arraycopy(buffer, 0, frame, 0, length);
                length = 0;
                frames.add(frame);
                return new IdleState();
            } else {
                EncodedPort.discardedBytes += length;
                length = 0;
                return new IdleState();
            }
        }
    }

}
