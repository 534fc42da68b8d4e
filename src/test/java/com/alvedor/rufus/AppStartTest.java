package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.app.Dialog;
import com.alvedor.rufus.gui.screen.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsToLoginDialog() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        assertNotNull(d);
    }
}
