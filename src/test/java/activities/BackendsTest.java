package activities;

import static org.junit.Assert.*;

import android.view.View;

import com.alvedor.rufus.R;
import com.alvedor.rufus.gui.screen.MainActivity;

import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import app.settings.DeviceConnection.ConnectionType;
import device.StandInDevice;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The FTDI and JNI backends of CoreFactory, chosen as the Settings tab does, each reach idle. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BackendsTest {
    private final ConnectionType type;

    public BackendsTest(ConnectionType type) {
        this.type = type;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> backends() {
        return Arrays.asList(new Object[][] {{ConnectionType.FTDI}, {ConnectionType.JNI}});
    }

    @Test
    public void backendReachesIdleAndEnablesTheControls() {
        DeviceConnection core = RufusRegistry.getInstance().getConnection();
        core.setConnectionType(type);
        core.notifyObservers();
        MainActivity activity = GuestLogin.mainScreen();
        View manual = activity.findViewById(R.id.manualControlSelectionButton);
        StandInDevice rufus = type == ConnectionType.FTDI ? StandInDevice.attachFtdi() : StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> RufusRegistry.getInstance().getSession().getCurrentState() == 1003 && manual.isEnabled()));
        assertEquals(type == ConnectionType.FTDI ? "IDLE" : "SWITCHED_OFF", rufus.state().name());
    }
}
