package activities;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.google.android.material.tabs.TabLayout;

import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.timing.TimeFormat;
import device.StandInDevice;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RunTabDeviceTest {

    @Test
    public void attachedMachineIsCalibratedToIdleDetachDisablesTheControlsAndPluggingInAgainEnablesThem() throws Exception {
        MainActivity activity = GuestLogin.mainScreen();
        View manual = activity.findViewById(R.id.manualControlSelectionButton);
        assertFalse(manual.isEnabled());
        StandInDevice rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE && manual.isEnabled()));
        assertEquals(1, rufus.count(CommandID.RUFUS_INITIALIZE));
        assertTrue(StandInDevice.idleUntil(() -> rufus.keepAlives() > 0));
        RunTabFragment.getStateLog().flush();
        String log = new String(Files.readAllBytes(Paths.get(DeviceConnection.StoragePaths.applicationDir(RufusRegistry.getInstance().getConnection().getUser()),
                DeviceConnection.StoragePaths.getSessionStamp(), RunTabFragment.getStateLog().getFileName())));
        assertTrue(log, log.contains("usb null null usb_permission_granted") && log.contains("rufus:core IDLE null null"));
        rufus.detach();
        assertTrue(StandInDevice.idleUntil(() -> !manual.isEnabled()));

        // plugged in again: a new keep-alive watchdog runs
        StandInDevice again = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> again.state() == MachineState.IDLE && manual.isEnabled() && again.keepAlives() > 0));
    }

    @Test
    public void switchedOffMachineIsInitializedAgainAndTheSafetyRopeAlertIsAcknowledged() {
        GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE));
        rufus.switchOff();
        assertTrue(StandInDevice.idleUntil(() -> rufus.count(CommandID.RUFUS_INITIALIZE) == 2 && rufus.state() == MachineState.IDLE));
        rufus.pullSafetyRope();
        assertTrue(StandInDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog rope = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rope.getContext().getString(R.string.safetyRopeInitiallyReleasedAlertText), Shadows.shadowOf(rope).getMessage().toString());
        rope.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandInDevice.idleUntil(() -> !rufus.ropePulled()));
    }

    @Test
    public void aboutTabShowsWhatTheMachineReported() {
        MainActivity activity = GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE && "RS-0001".equals(RufusRegistry.getInstance().getConnection().getSerialNumber())));
        ((TabLayout) activity.findViewById(R.id.tabsBar)).getTabAt(7).select();
        assertTrue(StandInDevice.idleUntil(() -> aboutTab(activity) != null));
        View about = aboutTab(activity).getView();
        assertEquals("RS-0001", text(about, R.id.serialNumberText));
        assertEquals("0.9.4", text(about, R.id.coreVersionText));
        assertEquals("2.1", text(about, R.id.controllerVersionText));
        assertEquals(TimeFormat.formatMinutesSeconds(12.5f), text(about, R.id.operatingHoursText));
        assertEquals("143.20", text(about, R.id.traveledDistanceText));
    }

    private static Fragment aboutTab(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutFragment && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
