package com.alvedor.rufus.rufusdriver.usb;

import java.util.ArrayList;
import java.util.List;

/**
 * A small state machine used to identify the received messages.
 */
public class MessageStateMachine {

    private final byte DLE = 0x10;          // 0x10 is the ASCII code for Data Link Escape
    private final byte STX = 0x02;          // 0x02 is the ASCII code for Start of Text
    private final byte ETX = 0x03;          // 0x03 is the ASCII code for End of Text

    private final String TAG = MessageStateMachine.class.getSimpleName();

    private State stateMachine = new IdleState();
    /**
     * A frame not finished within 32768 bytes is dropped, and reception restarts in Idle.
     */
    private byte[] buffer = new byte[0x8000];       // 32 KB
    private List<byte[]> messageList = new ArrayList<byte[]>();

    int bufferPointer = 0;

    public void writeByte(byte b) {
        if (bufferPointer >= buffer.length) {
            EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
            bufferPointer = 0;
            stateMachine = new IdleState();
        }
        // Each byte is stored before the state sees it, so a state that resets bufferPointer drops
        // the current byte too. Complete messages keep DLE STX, DLE ETX and doubled DLEs, as
        // decodeMessage expects.
        buffer[bufferPointer] = b;
        bufferPointer++;
        stateMachine = stateMachine.apply(b);

        EncodedCommunicationPort.statisticsNumberOfBytesReceived++;
    }

    public boolean hasMessage() {
        return messageList.size() > 0;
    }

    /**
     *
     * @return Message, which was read from the buffer
     */
    public byte[] getMessage() {
        if (messageList.size() > 0) {
            // Messages come out in arrival order.
            return messageList.remove(0);
        } else {
            return null;
        }
    }

    /**
     * We use a state machine with four states to receive data:
     *  - IDLE: nothing received, or old message already read. Drop all chars until DLE.
     *  - DLE: we got a DLE. If the next is an STX, go to MSG, else drop the buffer and go to IDLE.
     *  - MSG: Read into buffer until DLE, then go to MSG_DLE.
     *  - MSG_DLE: next is ETX? The message is complete. If next is DLE, we got one valid DLE
     *    and go back to MSG. Else, drop the buffer and go to IDLE.
     */
    private interface State {

        public State apply(byte c);

    }


    /**
     * Every byte except DLE is discarded here. A DLE stays at index 0 as the start of a possible
     * frame.
     */
    private class IdleState implements State {
        public State apply(byte c) {
            State state = this;
            switch (c) {
                case DLE:
                    state = new DleState();
                    break;
                case STX:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    break;
                case ETX:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    break;
                default:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
            }
            return state;
        }
    }

    /**
     * Only STX continues a frame. A second DLE does not start a new one; it is dropped along with
     * the first.
     */
    private class DleState implements  State {
        @Override
        public State apply(byte c) {
            State state;
            switch (c) {
                case STX:
                    state = new MessageState();
                    break;
                case DLE:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    state = new IdleState();
                    break;
                case ETX:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    state = new IdleState();
                    break;
                default:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    state = new IdleState();
            }
            return state;
        }
    }

    /**
     * STX and ETX bytes inside a frame are kept as data, and only DLE changes state.
     */
    private class MessageState implements State {
        public State apply(byte c) {
            State state = this;
            switch (c) {
                case DLE:
                    state = new MessageDleState();
                    break;
                default:
                    break;
            }
            return state;
        }
    }

    /**
     * Both bytes of an escaped DLE stay in the buffer. After DLE STX the partial frame is dropped
     * and Idle waits for another DLE, so the frame DLE STX would start is not picked up.
     */
    private class MessageDleState implements State {
        public State apply(byte b) {
            State state;
            switch (b) {
                case ETX:
                    byte[] message = new byte[bufferPointer];
                    System.arraycopy(buffer, 0, message, 0, bufferPointer);
                    bufferPointer = 0;
                    messageList.add(message);
                    state = new IdleState();
                    break;
                case DLE:
                    state = new MessageState();
                    break;
                case STX:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    state = new IdleState();
                    break;
                default:
                    EncodedCommunicationPort.statisticsNumberOfBytesDiscarded += bufferPointer;
                    bufferPointer = 0;
                    state = new IdleState();
            }
            return state;
        }
    }

}
