package activities;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.location.LocationManager;
import android.widget.EditText;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;

import device.StandInDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: opens the app as a user does and logs in as guest, so the 8 tabs are up. */
public final class GuestLogin {
    public static MainActivity mainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.usercustomerIdEditText)).setText("guest");
        login.findViewById(R.id.buttonLogin).performClick();
        assertTrue(StandInDevice.idleUntil(() -> !login.isShowing()));
        return activity;
    }
}
