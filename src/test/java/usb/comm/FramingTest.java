package usb.comm;

import static org.junit.Assert.*;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;

import app.protocol.RufusMessageCodec;
import app.registry.RufusRegistry;
import device.StandInDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** How the ports cut the byte stream from the machine into messages. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    private final byte[] buffer = new byte[16 * 1024];

    @Before
    public void context() {
        RufusRegistry.setContext(RuntimeEnvironment.getApplication());
    }

    private static RufusMessage.Builder state(MachineState state) {
        return RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE)
                .setStatusUpdate(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.MACHINE_STATE_TYPE).setState(state));
    }

    private Port open(Port port) {
        port.setAccessory(((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).getAccessoryList()[0]);
        assertTrue(port.open());
        return port;
    }

    private MachineState read(Port port) throws Exception {
        int n = port.read(buffer);
        return n < 0 ? null : RufusMessage.parseFrom(Arrays.copyOfRange(buffer, 4, n)).getStatusUpdate().getState();
    }

    @Test
    public void ftdiPortJoinsASplitFrameSeparatesJoinedFramesAndDropsAShortOne() throws Exception {
        StandInDevice rufus = StandInDevice.attachFtdi();
        Port port = open(new EncodedPort(new UsbAccessoryPort()));
        byte[] first = rufus.wire(state(MachineState.INITIALIZATION));
        rufus.write(Arrays.copyOf(first, 7));
        assertNull(read(port));
        rufus.write(Arrays.copyOfRange(first, 7, first.length));
        assertEquals(MachineState.INITIALIZATION, read(port));

        rufus.write(new byte[] {0x10, 0x02, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x03});
        assertNull(read(port));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.writeBytes(rufus.wire(state(MachineState.IDLE)));
        joined.writeBytes(rufus.wire(state(MachineState.MOVING)));
        rufus.write(joined.toByteArray());
        assertEquals(MachineState.IDLE, read(port));
        rufus.write(rufus.wire(state(MachineState.SWITCHED_OFF)));
        assertEquals(MachineState.MOVING, read(port));
    }

    @Test
    public void usbReadDispatchesEachJoinedFrame() throws Exception {
        StandInDevice rufus = StandInDevice.attach();
        Port port = open(new UsbStreamPort());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.writeBytes(rufus.wire(state(MachineState.INITIALIZATION)));
        joined.writeBytes(rufus.wire(state(MachineState.IDLE)));
        rufus.write(joined.toByteArray());
        int n = port.read(buffer);
        List<Integer> states = new ArrayList<>();
        new RufusMessageCodec().parseMessages(Arrays.copyOf(buffer, n), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.getData().getInt("currentState"));
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(1002, 1003), states);
    }
}
