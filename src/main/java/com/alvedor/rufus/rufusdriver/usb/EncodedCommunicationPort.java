package com.alvedor.rufus.rufusdriver.usb;

import com.alvedor.rufus.common.Clock;
import com.alvedor.rufus.common.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class abstracts the physical communication port to add an encoding mechanism using CRC and special delimiters.<p>
 *
 * Each outgoing message is prefixed with an id byte flagging it as tablet payload. Incoming messages are
 * checked for their start condition, their id, their announced length and their CRC checksum.
 */
public class EncodedCommunicationPort implements ICommunicationPort {

    /**
     * The counters are static and shared by every instance. FTDIAccessory and MessageStateMachine
     * update them too, so they total all traffic in the process.
     */
    public static int statisticsNumberOfMessagesReceived = 0;
    public static int statisticsNumberOfCRCErrors = 0;
    public static int statisticsNumberOfDLEErrors = 0;
    public static long statisticsNumberOfBytesReceived = 0;
    public static int statisticsNumberOfBytesDiscarded = 0;

    public static int statisticsNumberOfMessagesSent = 0;
    public static long statisticsNumberOfBytesSent = 0;

    public static long statisticsLastReceivedMessageTimestamp = 0;

    public static long statisticsNumberOfBytesLost = 0;
    public static long statisticsNumberOfBytesFound = 0;

    private final String TAG = "EncodedCommPort";

    private final int SOF_BYTES = 2;          // Start of Frame
    private final int LENGTH_BYTES = 4;       // Length of the data stored in the frame
    private final int HEADER_BYTES = SOF_BYTES + LENGTH_BYTES;

    private final int CRC_BYTES = 2;          // CRC-16 checksum

    private final int EOF_BYTES = 2;          // End of Frame
    private final int FOOTER_BYTES = CRC_BYTES + EOF_BYTES;

    private final byte DLE = 0x10;          // 0x10 is the ASCII code for Data Link Escape
    private final byte STX = 0x02;          // 0x02 is the ASCII code for Start of Text
    private final byte ETX = 0x03;          // 0x03 is the ASCII code for End of Text

    private final byte ID_TABLET_PAYLOAD = 0x01;       // ID byte to flag the payload as coming from the tablet

    private ICommunicationPort communicationPort;

    public EncodedCommunicationPort(ICommunicationPort communicationPort) {
        this.communicationPort = communicationPort;
    }

    public boolean open() {
        return communicationPort.open();
    }

    public boolean close() {
        return communicationPort.close();
    }

    /**
     * @param data
     *          byte array to send 
     *
     * Method to send messages between Tablet and Driver Board. <p> 
     * Messages are encoded in the following way:<p>
     * 
     * <i>Tablet -> DriverBoard</i> <br>
     * 2 bytes   - DLE + STX                - (set up handshake) <br>
     * 1 byte    - DataID                   - (to identify what comes next) 
     *             1 = payload data 
     * n bytes   - DataPayload              - (data to send) <br>
     * 2 bytes   - CRC16                    - (computed from the DataID and DataPayload)<br>
     * 2 bytes   - DLE + ETX                - (message end symbols) <p>
     * 
     * In case a DLE appears in the id, payload or CRC bytes, a second DLE is inserted
     * immediately in front of it so that the receiver can properly parse the message.
     */
    public int sendMessage(byte[] data) {
        return communicationPort.sendMessage(encodeMessage(data));
    }

    public int receiveMesssage(byte[] data) throws IOException {
        // The raw frame is read into a buffer of the caller's size. Decoding only removes bytes,
        // so the result always fits back into data.
        byte[] inputData = new byte[data.length];
        int numOfBytesRead = communicationPort.receiveMesssage(inputData);
        int numOfDecodedBytes;

        // Both 0 and -1 from the wrapped port come back as -1, so callers cannot tell "nothing
        // yet" from an error.
        if(numOfBytesRead < 1) { // == 0 no new data, == -1 receive from USB get an error
            Log.d(TAG, "No message found!");
            return -1;
        } else if ((numOfDecodedBytes = decodeMessage(inputData, data, numOfBytesRead)) == -1) {
            Log.e(TAG, "Decoding failed!");
            return -1;
        } else {
            Log.d(TAG, "Decode size = " + numOfDecodedBytes);
        }

        return numOfDecodedBytes;
    }

    @Override
    public boolean setAccessory(Object accessory) {
        return communicationPort.setAccessory(accessory);
    }

    /**
     * This method takes an input byte array and encodes it using the protocol described in the method sendMessage.
     * The id byte is prepended to the data before calculating the CRC and adding the correct prefix and suffix.
     *
     * @param data
     *          input byte array
     * @return encodedMessage
     *          message with checksum, special delimiters for start and end of sequence and DLE escape symbols
     */
    private byte[] encodeMessage(byte[] data) {
        // This must equal ID_TABLET_PAYLOAD. The id is covered by the CRC and is escaped like
        // payload bytes.
        byte ID = 1;
        // Insert ID into the data
        byte[] dataWithID = new byte[data.length + 1];
        dataWithID[0] = ID;
        for (int i = 1; i < dataWithID.length; i++) {
            dataWithID[i] = data[i - 1];
        }

        // calc CRC of the payload + 1 byte for ID
        int crc = calcCRC(dataWithID, dataWithID.length);

        // append 2 byte CRC to original message
        byte[] dataWithCRC = new byte[dataWithID.length + 2];
        for (int i = 0; i < dataWithID.length; i++) {
            dataWithCRC[i] = dataWithID[i];
        }
        // The CRC goes high byte first, the order decodeMessage reads it back in.
        dataWithCRC[dataWithCRC.length - 2] = (byte) (crc >> 8);
        dataWithCRC[dataWithCRC.length - 1] = (byte) (crc >> 0);

        // count number of DLEs
        int counter = 0;
        // The CRC bytes are counted too, since they can be 0x10 and need escaping like data.
        for (int i = 0; i < dataWithCRC.length; i++) {
            if (dataWithCRC[i] == DLE)
                counter++;
        }

        // Add prefix and suffix ChR
        byte[] encodedMessage = new byte[dataWithCRC.length + 2 + 2 + counter];

        // insert first 2 bytes
        int index = 0;
        encodedMessage[index++] = DLE;
        encodedMessage[index++] = STX;

        // replace DLE characters
        for (int i = 0; i < dataWithCRC.length; i++) {
            if (dataWithCRC[i] == DLE) {
                encodedMessage[index++] = DLE;
            }
            encodedMessage[index++] = dataWithCRC[i];
        }

        // append ending
        encodedMessage[index++] = DLE;
        encodedMessage[index++] = ETX;

        return encodedMessage;
    }

    /**
     * This method takes an input byte array and decodes it using the protocol
     * described in the method sendMessage. The decoded data is written to the output array.
     *
     * @param input
     *          byte array of the encoded message
     * @return
     *          number of decoded bytes written to the output (without id and CRC bytes), -1 on failure
     **/
    private int decodeMessage(byte[] input, byte[] output, int numOfBytes) {
        // Ten bytes are the least a frame with SOF, length, CRC and EOF can take. Shorter reads
        // are not counted as received messages.
        if (numOfBytes < HEADER_BYTES + FOOTER_BYTES) {
            return -1;
        }
        statisticsNumberOfMessagesReceived++;

        // count number of DLEs
        int counter = 0;
        for (int i = 0; i < numOfBytes; i++) {
            if (input[i] == DLE)
                counter++;
        }
        // The start and end markers add two DLEs and every escaped DLE is doubled, so a valid
        // frame has an even count.
        if (counter % 2 != 0) {
            Log.w(TAG, "Decoding of the message is not possible! Uneven number of DLEs.");
            statisticsNumberOfDLEErrors++;
            return -1;
        }

        // check the prefix
        if (input[0] != DLE || input[1] != STX) {
            Log.w(TAG, "Decoding of the message is not possible! No start condition found.");
            statisticsNumberOfDLEErrors++;
            return -1;
        }

        // replace DLE escape characters in the input
        int decodedLength = numOfBytes - 2 - 2 - (counter - 2) / 2;
        // Id, four length bytes and two CRC bytes are the minimum. This keeps the length and CRC
        // reads below in bounds.
        if (decodedLength < 1 + LENGTH_BYTES + CRC_BYTES) {
            Log.w(TAG, "Decoding of the message is not possible! Message too short.");
            statisticsNumberOfDLEErrors++;
            return -1;
        }
        byte[] decodedMessage = new byte[decodedLength];
        // Reading starts past DLE STX, and after a DLE its doubled copy is skipped. The loop ends
        // before the closing DLE ETX.
        int index = 2;
        for (int i = 0; i < decodedMessage.length; i++) {
            byte value = input[index++];
            if (value == DLE) {
                index++;
            }
            decodedMessage[i] = value;
        }

        // Verify the ID
        if (decodedMessage[0] != ID_TABLET_PAYLOAD) {
            Log.e(TAG, "Invalid id: " + decodedMessage[0]);
        }

        // Read the length
        byte[] buffer = new byte[LENGTH_BYTES];
        for (int i = 0; i < LENGTH_BYTES; i++) {
            buffer[i] = decodedMessage[i + 1];
        }
        // ByteBuffer reads big-endian, so the first length byte is the most significant.
        ByteBuffer wrapppedBuffer = ByteBuffer.wrap(buffer);
        int messageLength = wrapppedBuffer.getInt();
        // Check message length
        // we have +1 because we have the extra ID byte, send to the module-interface
        int realLength = decodedMessage.length - HEADER_BYTES - CRC_BYTES + 1;
        // A mismatch with the announced length is only counted in the statistics. The frame is not
        // rejected.
        if (realLength > messageLength) {
            Log.d(TAG, "Length " + realLength + " is greater than " + messageLength);
            statisticsNumberOfBytesFound += realLength - messageLength;
        }
        if (realLength < messageLength)  {
            Log.d(TAG, "Length " + realLength + " is smaller than " + messageLength);
            statisticsNumberOfBytesLost += messageLength - realLength;
        }

        // verify CRC
        int crc = (decodedMessage[decodedMessage.length - 2] << 8) & 0x0000FF00;
        crc = crc | (decodedMessage[decodedMessage.length - 1] & 0x000000FF);
        Log.d(TAG, "CRC found = " + Integer.toHexString(crc));
        // The CRC covers id, length field and payload, which is everything before the last two
        // bytes.
        if (!checkCRC(decodedMessage, crc, decodedMessage.length - 2)) {
            Log.w(TAG, "Decoding of the message failed! Wrong CRC.");
            statisticsNumberOfCRCErrors++;
            return -1;
        }

        // set the output data
        for (int i = 0; i < decodedMessage.length - 3; i++) {
            output[i] = decodedMessage[i + 1];
        }

        statisticsLastReceivedMessageTimestamp = Clock.now();

        return decodedMessage.length - 3;   // remove 3 bytes: CRC + id bytes
    }

    /**
     * This method calculates the CRC-16 (CCITT, polynomial 0x1021, initial value 0xFFFF) of
     * a byte array.
     *
     * @param input
     *          byte array from which the CRC has to be calculated
     * @return crc
     *          CRC-16
     */
    private int calcCRC(byte[] input, int length) {
        // The int grows past 16 bits while shifting. Only bit 15 feeds back, and the final mask
        // keeps the low 16 bits.
        int crc = 0xFFFF;
        int polynomial = 0x1021;

        for (int i = 0; i < length; i++) {
            byte b = input[i];
            for (int j = 0; j < 8; j++) {
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        Log.d(TAG, "CRC = " + Integer.toHexString(crc));

        return crc;
    }

    private boolean checkCRC(byte[] data, int crc, int length) {
        int calculatedCRC = calcCRC(data, length);
        return (crc == calculatedCRC);
    }

    private void logMessage(byte[] data) {
        String prefix = "";
        logMessage(data, prefix);
    }

    private void logMessage(byte[] data, String prefix) {
        StringBuilder message = new StringBuilder();
        for (byte b : data)
        {
            message.append(String.format("%02x ", b));
        }
        Log.d(TAG, prefix + "Message is " + message.toString());
    }
}
