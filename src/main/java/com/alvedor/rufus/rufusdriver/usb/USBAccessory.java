/*
 * Wraps an Android USB accessory connection as a communication port. The caller first hands over
 * the UsbAccessory with setAccessory. open then asks the UsbManager for a file descriptor and
 * builds one input and one output stream on it, which sendMessage and receiveMesssage use. close
 * shuts the streams and the descriptor and also clears the accessory, so setAccessory must be
 * called again before the next open.
 */
package com.alvedor.rufus.rufusdriver.usb;

import android.app.PendingIntent;
import android.content.Context;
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
 *  Communication port over a USB accessory connection.
 */
public class USBAccessory implements ICommunicationPort {

    private final String TAG = USBAccessory.class.getSimpleName();

    private PendingIntent mPermissionIntent;
    private String ACTION_USB_PERMISSION = "com.google.android.DemoKit.action.USB_PERMISSION";
    private boolean mPermissionRequestPending;
    private boolean isConnected = false;

    private UsbManager mUsbManager;
	/**
	 * Set only through setAccessory and cleared by closeAccessory; openAccessory fails while it is
	 * null.
	 */
	UsbAccessory mAccessory = null;
    ParcelFileDescriptor mFileDescriptor = null;
    /**
     * Both streams wrap the one descriptor held in mFileDescriptor, and each stays null until an
     * open succeeds.
     */
    FileInputStream mInputStream = null;
    FileOutputStream mOutputStream = null;

    @Override
    public boolean open(){
        Log.d(TAG, "Trying to open a new port");
        return openAccessory();
    }

    @Override
    public boolean close(){
        Log.d(TAG, "Closing port");
        return closeAccessory();
    }

    @Override
    public boolean setAccessory(Object accessory){
        boolean isSuccessfullySet = false;
        try {
            mAccessory = (UsbAccessory)accessory;
            isSuccessfullySet = true;
        } catch (ClassCastException cce) {
            Log.e(TAG, "Error when casting UsbAccessory", cce);
        }
        return isSuccessfullySet;
    }

	@Override
	public int sendMessage(byte[] packet) {
		Log.d(TAG, "port[OUT] Trying to send a new message.");
		// Empty packets, and calls while no stream is open, are dropped without notice. The
		// result is 0, or -1 if the write failed.
		if (mOutputStream != null && packet.length > 0) {
			try {
				mOutputStream.write(packet);
			} catch (IOException e) {
				Log.e(TAG, "port[OUT] write failed", e);
				// After a failed write the output stream is closed and set to null, so later calls
				// return 0 without writing until open builds new streams.
				try {
					mOutputStream.close();
				} catch (IOException ioe) {
					Log.e(TAG, "Error closing outputStream!", ioe);
				} catch (NullPointerException npe) {
					Log.e(TAG, "Null Pointer exception ", npe);
				}
				mOutputStream = null;
				return -1;
			}
		}
		return 0;
	}

	@Override
	public int receiveMesssage(byte[] packet) throws IOException 	 {
		// Returns -1 when no stream is open; otherwise returns what FileInputStream.read gives,
		// the byte count or -1 at end of stream. Read errors reach the caller.
		int len = -1;
		if (mInputStream != null) {
			len = mInputStream.read(packet);
			Log.d(TAG, "port[IN] received: " + len + "bytes");
		}
		return len;
	}

	private boolean openAccessory() {
        mUsbManager = (UsbManager)RufusRegistry.getContext().getSystemService(Context.USB_SERVICE);

        boolean sucessfullyOpened = false;

		if (mAccessory == null) {
			Log.e(TAG, "accessory hande is null");
			sucessfullyOpened = false;

		} else {
            if (mFileDescriptor != null) {
                Log.d(TAG, "Previous file descriptor still open. Cleaning and openning new connection...");
                // Close open file descriptor before opening a new one
                try {
                    mFileDescriptor.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "Error closing previous file descriptor!", ioe);
                }
            }
			// openAccessory returns null when the accessory cannot be opened, and then false is
			// returned.
			mFileDescriptor = mUsbManager.openAccessory(mAccessory);
			if (mFileDescriptor != null) {
				FileDescriptor fd = mFileDescriptor.getFileDescriptor();
				mInputStream = new FileInputStream(fd);
				mOutputStream = new FileOutputStream(fd);
				Log.d(TAG, "accessory opened");
                sucessfullyOpened = true;
                isConnected = true;
			} else {
				Log.e(TAG, "accessory open fail");
            }
        }
        return sucessfullyOpened;
	}

	private boolean closeAccessory() {
        boolean hasSuccesfullyTerminated = false;
		// An IOException from any close skips the closes after it and makes the result false, but
		// finally still sets every field to null.
		try {
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
            hasSuccesfullyTerminated = true;
        } catch (IOException ioe) {
            Log.e(TAG, "Error closing connection!", ioe);
        } finally {
            mInputStream = null;
            mOutputStream = null;
            mFileDescriptor = null;
            mAccessory = null;
        }
		return hasSuccesfullyTerminated;
	}

}
