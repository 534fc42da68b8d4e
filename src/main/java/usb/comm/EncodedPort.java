package usb.comm;

import app.download.FileLogger;
import app.download.ServerClock;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps another Port in a DLE-framed protocol. On the wire a frame is 0x10 0x02, the id byte 1,
 * the message, a big-endian CRC-16 of the id and message, then 0x10 0x03. Every 0x10 between the
 * markers is sent twice.
 */
public class EncodedPort implements Port {

    // debug variables
    public static int decodeCount = 0;
    /**
     * These counters are static, so they add up over every instance. UsbAccessoryPort and
     * FrameReader also update them directly.
     */
    public static int crcErrorCount = 0;
    public static int decodeFailCount = 0;
    public static long bytesParsed = 0;
    public static int discardedBytes = 0;
    public static int sentMessages = 0;
    public static long sentBytes = 0;
    public static long lastDecodeTime = 0;
    /**
     * Running totals of how far the payload falls short of, or exceeds, the 4-byte length field. A
     * mismatch is only counted, never rejected.
     */
    public static long lengthDeficit = 0;
    public static long lengthExcess = 0;

    // Port that gives the possibility of sending a stream of bytes and receiving an stream of bytes
    private Port inner;

    public EncodedPort(Port port) {
        inner = port;
    }

    /***
     * Calculates CRC-16 with polynomial 0x1021 and initial value 0xFFFF
     * @param b byte array for which is CRC calculated
     * @param length defines how much bytes of ArrayByte will be used for CRC calculation
     * @return calculated CRC
     */
    private int crc16(byte[] b, int length) {
        int crc = 0xFFFF; // initial value
        int polynomial = 0x1021; // 0001 0000 0010 0001 (0, 5, 12)

        // Bits are taken most significant first, with no reflection and no final XOR. This is the
        // CRC-16/CCITT-FALSE variant.
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < 8; j++) {
                // The right shift sign-extends negative bytes, but masking with 1 keeps only the
                // wanted bit.
                boolean bit = ((b[i] >> (7 - j)) & 1) == 1; // shifts current byte by 7-j to the right and masks all except last bit
                // now looks for last bit of crc
                boolean c15 = ((crc >> 15) & 1) == 1; // shifts value on right place and masks all except last bit
                crc <<= 1; // shift by 1 to the left because of next bit
                // Feedback is the old bit 15 XOR the input bit. Bits above 15 build up in the int
                // but are never read.
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        // Drops the bits that were shifted past bit 15.
        crc &= 0xffff;
        FileLogger.debug("EncodedCommPort", "CRC = " + Integer.toHexString(crc));
        return crc;
    }

    /***
     * Compares CRC given by calculated CRC for given ArrayByte
     * @param b byte array
     * @param crc given value of crc
     * @param length length used for calculation of crc in b
     * @return whether crc is == the calculated one
     */
    private boolean crcMatches(byte[] b, int crc, int length) {
        int crcCalc = crc16(b, length);
        return crc == crcCalc;
    }

    /***
     * Decodes received ArrayByte frame according to the defined protocol
     * Uneven number of DLE in the frame means that it was corrupted on transport and hence is not decoded
     * @param frame from port
     * @param decodedFrame array to which is stored decoded information
     * @param frameLength how much bytes were actually received on the frame in byte[] frame
     */
    private int decodeFrame(byte[] frame, byte[] decodedFrame, int frameLength) {
        // Returns the number of bytes written to decodedFrame, or -1 on any rejection.
        // decodedFrame receives the 4-byte length field and the payload, without the id and the
        // CRC.
        if (frameLength < 10) return -1;
        decodeCount++;

        // The start and end markers give two DLEs and each stuffed DLE adds a pair, so a whole
        // frame always has an even count.
        int dles = 0;

        // cycle checks number of DLE on received frame
        for (int i = 0; i < frameLength; i++) {
            if ((frame[i]) == 0x10) {
                dles++;
            }
        }

        // even number of DLE is a key to decoding and ensuring that the frame was not corrupted
        if (dles % 2 != 0) {
            FileLogger.warn("EncodedCommPort", "Decoding of the message is not possible! Uneven number of DLEs.");
            decodeFailCount++;
            return -1;
        }

        // cycle checks first two bytes. This needs to be in specified structure in order to decode
        // structure is 0x1002
        if (frame[0] != 0x10 || frame[1] != 0x02) {
            FileLogger.warn("EncodedCommPort", "Decoding of the message is not possible! No start condition found.");
            decodeFailCount++;
            return -1;
        }


        // Drops the four marker bytes and one byte per stuffed pair. Example: 14 raw bytes with
        // one 0x10 in the data have dles = 4, so the result is 14 - 4 - 1 = 9 bytes.
        int decodedSize = frameLength - 4 - ((dles - 2) / 2);
        // Id, four length bytes and two CRC bytes are the minimum; shorter frames are rejected.
        if (decodedSize < 1 + 4 + 2) {
            FileLogger.warn("EncodedCommPort", "Decoding of the message is not possible! Message too short.");
            decodeFailCount++;
            return -1;
        }
        byte[] decodedData = new byte[decodedSize];

        // cycle decodes the whole frame according to specified protocol
        for (int j = 0, i = 2; j < decodedSize; i++, j++) {
            decodedData[j] = frame[i];
            // The duplicate after a 0x10 is skipped. The loop stops before the end marker because
            // decodedSize excludes it.
            if (frame[i] == 0x10) {
                i++;
            }
        }

        // A wrong id is only logged, and decoding goes on.
        if (decodedData[0] != 1) {
            FileLogger.error("EncodedCommPort", "Invalid id: " + decodedData[0]);
        }

        byte[] lengthB = new byte[4];
        for (int i = 0; i < 4; i++) {
            lengthB[i] = decodedData[i + 1];
        }

        // Big-endian length field, held in decoded bytes 1 to 4.
        int length = ByteBuffer.wrap(lengthB).getInt();
        // Payload bytes actually present: the total minus the id, the CRC and the length field.
        int lengthActual = decodedSize - 3 - 4;

        if (lengthActual > length) {
            FileLogger.debug("EncodedCommPort", "Length " + lengthActual + " is greater than " + length);
            lengthExcess += lengthActual - length;
        }

        if (lengthActual < length) {
            FileLogger.debug("EncodedCommPort", "Length " + lengthActual + " is smaller than " + length);
            lengthDeficit += length - lengthActual;
        }

        // The CRC sits in the last two decoded bytes, high byte first, in the same order
        // encodeFrame writes it.
        int crc = decodedData[decodedSize - 1] & 0xff;
        crc = crc | ((decodedData[decodedSize - 2] << 8) & 0xff00);
        FileLogger.debug("EncodedCommPort", "CRC found = " + Integer.toHexString(crc));

        // CRC is checked in order to ensure that the frame was not corrupted during transport
        // Wrong CRC means that the frame was corrupted during transport
        if (!crcMatches(decodedData, crc, decodedSize - 2)) {
            FileLogger.warn("EncodedCommPort", "Decoding of the message failed! Wrong CRC.");
            crcErrorCount++;
            return -1;
        }


        // cycle copies decoded byte[] to the destination byte[]
        for (int i = 0; i < decodedSize - 3; i++) {
            decodedFrame[i] = decodedData[i + 1];
        }

        // some time statistics
        lastDecodeTime = ServerClock.getCurrentTime();

        return decodedSize - 3;
    }

    /***
     * Encodes frame to the defined protocol
     * @param message original message
     * @return encoded message
     */
    private byte[] encodeFrame(byte[] message) {
        int crc;
        byte[] preData = new byte[message.length + 1];
        preData[0] = 1;
        int i;
        for (i = 1; i < preData.length; i++) {
            preData[i] = message[i - 1];
        }
        // The CRC covers the id byte and the message, which is what decodeFrame checks.
        crc = crc16(preData, preData.length);
        byte[] frame = new byte[preData.length + 2];


        for (i = 0; i < preData.length; i++) {
            frame[i] = preData[i];
        }
        // The CRC is written high byte first.
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) (crc >> 0);

        int dlenum = 0;
        for (int b : frame) {
            if (b == 0x10) {
                dlenum++;
            }
        }

        // Two start bytes, two end bytes and one extra byte per 0x10. Example: a 5-byte message
        // with no 0x10 in it or in its CRC gives 8 framed bytes and 12 encoded bytes.
        byte[] framed = new byte[frame.length + 4 + dlenum];
        framed[0] = 0x10;
        framed[1] = (byte) 0x02;
        int j = 2;
        for (i = 0; i < frame.length; i++, j++) {
            if (frame[i] == 0x10) {
                framed[j] = (byte) 0x10;
                j++;
            }
            framed[j] = frame[i];
        }
        // The end marker follows the last escaped byte, and here j equals framed.length - 2.
        framed[j] = (byte) 0x10;
        framed[j + 1] = (byte) 0x03;
        return framed;
    }

    /***
     * Writes to inner port encoded message
     * @param message what is to be written
     * @return result of the inner port's write
     */
    @Override
    public int write(byte[] message) {
        return inner.write(encodeFrame(message));
    }

    /***
     * Opens inner port
     */
    @Override
    public boolean open() {
        return inner.open();
    }

    /***
     * Decodes and copies what was received on port to byte[] given as a parameter
     * @param buffer destination for the decoded message
     * @return number of useful bytes decoded and received from the port
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        // A raw frame is always longer than its decoded form. A read buffer the size of the
        // caller's buffer therefore keeps the decoded copy within bounds.
        byte[] readBuffer = new byte[buffer.length];
        int readBytes = inner.read(readBuffer);

        if (readBytes < 1) {
            FileLogger.debug("EncodedCommPort", "No message found!");
            return -1;
        }

        // Each inner read is decoded as a single frame.
        int decodedSize = decodeFrame(readBuffer, buffer, readBytes);
        if (decodedSize == -1) {
            FileLogger.error("EncodedCommPort", "Decoding failed!");
            return -1;
        } else {
            FileLogger.debug("EncodedCommPort", "Decode size = " + decodedSize);
            return decodedSize;
        }
    }

    /***
     * Closes inner port
     */
    @Override
    public boolean close() {
        return inner.close();
    }

    /***
     * Sets accessory that will inner port use
     * @param accessory given accessory
     */
    @Override
    public boolean setAccessory(Object accessory) {
        return inner.setAccessory(accessory);
    }
}
