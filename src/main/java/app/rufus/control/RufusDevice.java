package app.rufus.control;

import android.hardware.usb.UsbAccessory;
import android.os.Handler;

import com.alvedor.rufus.protocol.RufusProtocol;

/**
 * Commands and queries for a device reached through a USB accessory. The set...Handler methods
 * take android Handlers, and a Handler delivers its messages on the thread of the Looper it was
 * built with, so the caller decides which thread receives each kind of callback.
 */
public interface RufusDevice {

    void setTarget(float distance, float speed, float acceleration);

    void setLimit(float speedLimit);

    void setSpeed(float speed);

    float getSpeed();

    void setAcceleration(float acceleration);

    void setPosition(float speed, float acceleration);

    void setMode(int mode);

    void initialize2();

    /**
     * Acknowledges the safety rope stop (error 300) at the device, the same confirmation as initialize2.
     */
    void resumeAfterSafetyStop();

    void calibrate();

    void start2();

    void stop();

    void pause();

    void rewind();

    void zero();

    void halt();

    void reset();

    void shutdown2();

    void enable();

    void disable();

    void release();

    void unlock();

    void flush();

    void sync();

    void sendFile(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType, RufusProtocol.CryptoType cryptoType,
                  final byte[] bytes, final int bytesHandled, final String targetPath, final int bytesChecksum,
                  final int MDChecksum);

    void authenticate(String name, String password);

    void setName(String name);

    void disconnect();
    void close();

    void setInitHandler(Handler handler);

    void setResultHandler(Handler handler);

    void setTransferHandler(Handler handler);

    void setProgressHandler(Handler handler);

    void setStatusHandler(Handler handler);

    void setEventHandler(Handler handler);

    void setConfigHandler(Handler handler);

    void setCommandHandler(Handler handler);

    void setDataHandler(Handler handler);

    void setConnectionHandler(Handler handler);

    void setMotorHandler(Handler handler);

    void setSteeringHandler(Handler handler);

    void setHarnessHandler(Handler handler);

    void setSafetyHandler(Handler handler);

    void setPositionHandler(Handler handler);

    void setErrorHandler(Handler handler);

    void setDoneHandler(Handler handler);

    void setRetryHandler(Handler handler);

    void setTimeoutHandler(Handler handler);

    void setCommandAckHandler(Handler handler);

    void setRopeHandler(Handler handler);

    void setPulseHandler(Handler handler);

    void setSpeedHandler(Handler handler);

    /**
     * Receives the training execution status (module code 12).
     */
    void setFeatureNotAvailableHandler(Handler handler);

    /**
     * Receives the current route position from the autopilot.
     */
    void setRouteHandler(Handler handler);

    Handler getTransferHandler();

    Handler getCommandHandler();

    Handler getConfigHandler();

    /**
     * The returned int can be passed to StatusCodes.errorMessage for text, which is null for
     * unlisted codes.
     */
    int getErrorCode();

    /**
     * The returned int can be passed to StatusCodes.stateName for a name, which is null outside
     * 1000 to 1004.
     */
    int getState();

    boolean isConnected();

    void setLogHandler(Handler handler);

    Handler getLogHandler();

    void writeFile(byte[] bytes, String path);

    void attachAccessory(UsbAccessory accessory);
}
