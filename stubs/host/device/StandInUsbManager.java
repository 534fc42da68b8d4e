package device;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB service (Robolectric shadow, registered for all tests in
 * robolectric.properties): openAccessory leads to the attached StandInDevice, and the permission
 * dialog is answered "OK" by the user. Without an attached stand-in it is Robolectric's own.
 */
@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        StandInDevice device = StandInDevice.current();
        return device != null ? device.open() : super.openAccessory(accessory);
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        grantPermission(accessory);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
