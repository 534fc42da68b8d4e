package com.alvedor.rufus.rufusdriver.usb;

import java.io.IOException;

/**
 * This interface abstracts a general USB communication port.<p>
 *
 * The ICommunicationPort interface abstracts a simple byte-based USB
 * communication port.<p>
 *
 * The sendMessage method allows to send data to the port, while the
 * receiveMessage method allows to receive data coming from the port.<p>
 *
 * The accessory has to be set before the connection can be opened.
 */
public interface ICommunicationPort {

    /**
     * Opens the connection of the port.
     *
     * @return
     *          true if it correctly opened the connection, false otherwise
     */
    public boolean open();

    /**
     * Closes the connection of the port.
     *
     * @return
     *          true if it correctly closed the connection, false otherwise
     */
    public boolean close();

    /**
     * Sends data over the port.
     *
     * @param data
     *          array of bytes to be sent over the USB connection
     *
     * @return
     *          status of the send operation
     */
    public int sendMessage(byte[] data);

    /**
     * Receives a message from the port.
     *
     * @param data
     *          byte array where the data will be stored
     *
     * @return
     *          number of bytes stored in data, -1 if no message was found
     */
    public int receiveMesssage(byte[] data) throws IOException;

    /**
     * Sets the USB accessory used by the port.
     *
     * @param accessory
     *          the accessory to use
     *
     * @return if it correctly sets the accessory or not
     */
    public boolean setAccessory(Object accessory);

}
