package com.alvedor.rufus;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.alvedor.rufus.gui.screen.MainActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): opens the app in its host, Robolectric, as a user would, logs in
 * (-Dstart.user, default "guest"; -Dstart.password), prints the screen's visible texts and saves
 * target/start-login.png and target/start.png.
 * Run: mvn -B test -Dtest=AppStart -Dredirect.output=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // the stand-in server (stubs/host/standin) on a copy of its sample data; the app's connect URL points at it
        standin.AppServer.startCopy(new java.io.File("stubs/host/standin/server-data"), new java.io.File("target/start-server"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        System.out.println("== Login dialog");
        show(login.getWindow().getDecorView(), "target/start-login.png");
        ((EditText) login.findViewById(R.id.usercustomerIdEditText)).setText(System.getProperty("start.user", "guest"));
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
        login.findViewById(R.id.buttonLogin).performClick();
        for (int i = 0; i < 200 && login.isShowing(); i++) {
            idle();
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }
        // the stand-in machine is plugged in (stubs/host/device): the Run tab connects and calibrates it to idle
        device.StandInDevice rufus = device.StandInDevice.attach();
        device.StandInDevice.idleUntil(() -> rufus.state() == com.alvedor.rufus.protocol.RufusProtocol.MachineState.IDLE);
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabsBar)).getTabAt(1).select();
        idle();
        System.out.println("== Main screen (machine " + rufus.state() + ")");
        show(activity.getWindow().getDecorView(), "target/start.png");
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }

    private static void show(View root, String png) throws Exception {
        printTexts(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + png + ")");
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
