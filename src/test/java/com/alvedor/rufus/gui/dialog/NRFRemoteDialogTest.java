package com.alvedor.rufus.gui.dialog;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.google.android.material.tabs.TabLayout;

import activities.GuestLogin;
import device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NRFRemoteDialogTest {

    @Test
    public void pairingListsTheMachinesRemotesAndPairsTheChosenOne() {
        MainActivity activity = GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE));
        ((TabLayout) activity.findViewById(R.id.tabsBar)).getTabAt(6).select();
        StandInDevice.idleUntil(() -> settingsTab(activity) != null);
        settingsTab(activity).findPreference("prefNRFRemote").performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        ActivityController<NRFRemoteDialogActivity> dialog = Robolectric.buildActivity(NRFRemoteDialogActivity.class, intent).setup();
        ListView list = dialog.get().findViewById(R.id.nrfList);
        assertTrue(StandInDevice.idleUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals("true", rufus.parameter("config.remote.nrf.startRemotePairing"));

        Shadows.shadowOf(list).performItemClick(1);
        dialog.pause().stop().destroy();
        assertTrue(StandInDevice.idleUntil(() -> "nrf-7F3C".equals(rufus.parameter("config.remote.nrf.remoteIdPaired"))
                && "false".equals(rufus.parameter("config.remote.nrf.startRemotePairing"))));
    }

    private static PreferenceFragmentCompat settingsTab(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat && f.isResumed()) {
                return (PreferenceFragmentCompat) f;
            }
        }
        return null;
    }
}
