package device;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.alvedor.rufus.protocol.RufusProtocol.AutopilotData;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.EulerAngles;
import com.alvedor.rufus.protocol.RufusProtocol.FileTransferStatus;
import com.alvedor.rufus.protocol.RufusProtocol.GpsData;
import com.alvedor.rufus.protocol.RufusProtocol.ImuData;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.ModuleStatus;
import com.alvedor.rufus.protocol.RufusProtocol.PoseData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusParameter;
import com.alvedor.rufus.protocol.RufusProtocol.RufusSensorData;
import com.alvedor.rufus.protocol.RufusProtocol.RufusStatusUpdate;
import com.alvedor.rufus.protocol.RufusProtocol.SafetySwitchStatus;
import com.alvedor.rufus.protocol.RufusProtocol.SetpointData;
import com.alvedor.rufus.protocol.RufusProtocol.TimeStamp;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingExecutable;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingExecutableSetPoint;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingExecutionStatus;
import com.alvedor.rufus.protocol.RufusProtocol.RufusTrainingData;
import com.alvedor.rufus.protocol.RufusProtocol.Vector3D;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the Rufus machine (a simulated device, not the real one), for the tests and the
 * start command. It is reached through UsbManager.openAccessory (see StandInUsbManager): the app's
 * port gets one end of a Unix socket pair, this class serves the other. Each answer comes from its
 * own state and the request: machine state SWITCHED_OFF -> INITIALIZATION -> IDLE <-> MOVING, a
 * parameter table, odometer and velocity following the setpoints while moving, battery, echoes of
 * the setpoints and of the app's pulse, safety rope, and file transfer with an ack per chunk and a
 * hook per FileTransferType for the whole file, a raw training program answered with its
 * executable; once a second its GNSS fix, pose and IMU (position in metres from where it was
 * switched on, heading = the angle setpoint) and the autopilot (status after AUTOPILOT_START/STOP,
 * goal = first point of the route file it holds). Framing: 4-byte big-endian length + RufusMessage on
 * the USB accessory link; on the FTDI link the 8 configuration bytes, then DLE frames
 * (10 02 | 01 | length | message | CRC-16/CCITT-FALSE | 10 03, each 10 doubled).
 */
public class StandInDevice {
    /** What the machine does with a whole received file of one FileTransferType. */
    public interface FileHook {
        void onFile(StandInDevice device, String name, byte[] file);
    }

    private static final UsbAccessory ACCESSORY = new UsbAccessory("stand-in", "Rufus", "Rufus stand-in machine", "9", null, "RS-0001");
    private static StandInDevice current;

    private final boolean ftdi;
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, RufusParameter> parameters = new LinkedHashMap<>();
    private final Map<CommandID, Integer> counts = new EnumMap<>(CommandID.class);
    private final Map<RufusFileTransfer.FileTransferType, FileHook> fileHooks = new EnumMap<>(RufusFileTransfer.FileTransferType.class);
    private final Map<String, byte[]> files = new HashMap<>();
    private final ByteArrayOutputStream incomingFile = new ByteArrayOutputStream();
    private int nextSequence = 1;
    private volatile boolean plugged = true;
    private volatile MachineState state = MachineState.SWITCHED_OFF;
    private volatile boolean ropePulled;
    private volatile float targetVelocity, velocity, odometer, lastPulse = -1, charge = 0.87f, heading;
    private volatile double north, east; // metres from where it was switched on (GNSS 52.5202 N, 13.4055 E)
    private volatile boolean autopilot;
    private int ticks;
    private SocketChannel link;
    private ScheduledExecutorService ticker;
    // receive state: USB bytes not yet framed; FTDI configuration bytes left, frame being read, DLE seen
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private int configBytes = 8;
    private ByteArrayOutputStream frame;
    private boolean dle;

    private StandInDevice(boolean ftdi) {
        this.ftdi = ftdi;
        put(RufusParameter.ParameterType.STRING, "daemon.version.current", "0.9.4");
        put(RufusParameter.ParameterType.STRING, "daemon.version.commit", "4f2c9e1");
        put(RufusParameter.ParameterType.STRING, "config.motorcontroller.version", "RUDRIVE-HW-2.1");
        put(RufusParameter.ParameterType.STRING, "rufus.serialNumber", "RS-0001");
        put(RufusParameter.ParameterType.FLOAT, "rufus.milage.operatingTimeInH", "12.5");
        put(RufusParameter.ParameterType.FLOAT, "rufus.milage.traveledKm", "143.2");
        put(RufusParameter.ParameterType.FLOAT, "config.motorcontroller.maxVelocityKmh", "16.0", "0", "25");
        put(RufusParameter.ParameterType.BOOLEAN, "config.remote.nrf.startRemotePairing", "false");
        put(RufusParameter.ParameterType.STRING, "config.remote.nrf.remoteDevicesList", "");
        put(RufusParameter.ParameterType.STRING, "config.remote.nrf.remoteIdPaired", "");
        put(RufusParameter.ParameterType.INTEGER, "config.battery.thresholds.low", "15", "0", "100");
        put(RufusParameter.ParameterType.INTEGER, "config.battery.thresholds.veryLow", "5", "0", "100");
        StandInFirmware.fit(this);
    }

    /** Stores a parameter; limits, where given, are its lower and upper limit. */
    private RufusParameter.Builder put(RufusParameter.ParameterType type, String key, String value, String... limits) {
        RufusParameter.Builder p = RufusParameter.newBuilder().setType(type).setKey(key).setValue(value);
        if (limits.length == 2) {
            p.setLowerLimit(limits[0]).setUpperLimit(limits[1]);
        }
        parameters.put(key, p.build());
        return p;
    }

    /** Plugs a machine with a USB accessory link in (the app's USB backend). Call it once the main screen is up. */
    public static StandInDevice attach() {
        return plugIn(false);
    }

    /** Plugs a machine behind an FTDI serial bridge in (the app's FTDI backend). */
    public static StandInDevice attachFtdi() {
        return plugIn(true);
    }

    private static StandInDevice plugIn(boolean ftdi) {
        unplugCurrent();
        current = new StandInDevice(ftdi);
        Shadows.shadowOf(usbManager()).setAttachedUsbAccessory(ACCESSORY);
        usbState(true);
        return current;
    }

    /** Unplugs the cable: the app hears USB_STATE off and ACCESSORY_DETACHED, then the link closes. */
    public void detach() {
        Shadows.shadowOf(usbManager()).setAttachedUsbAccessory(null);
        Shadows.shadowOf(usbManager()).revokePermission(ACCESSORY, RuntimeEnvironment.getApplication().getPackageName());
        usbState(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));
        ShadowLooper.idleMainLooper();
        plugged = false;
        closeLink();
    }

    static StandInDevice current() {
        return current;
    }

    /** A new machine, or a new test: the old one stops answering; its link stays open so the old app's reader stays blocked. */
    private static void unplugCurrent() {
        if (current != null) {
            current.plugged = false;
            current.stopTicker();
        }
        current = null;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void usbState(boolean connected) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", connected));
    }

    /** Runs the main looper (50 ms steps) until the condition holds; false after 10 s. */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** openAccessory: a new link, one end for the app, the other served here. */
    synchronized ParcelFileDescriptor open() {
        try {
            Path path = Files.createTempDirectory("rufus").resolve("link");
            SocketChannel appEnd;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
                link = server.accept();
            }
            Files.delete(path);
            Files.delete(path.getParent());
            // the app's end is handed over as a descriptor and closed by the app (never here)
            Method getFd = appEnd.getClass().getMethod("getFD");
            getFd.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) getFd.invoke(appEnd);
            rx.reset();
            configBytes = 8;
            frame = null;
            SocketChannel served = link;
            Thread server = new Thread(() -> serve(served), "stand-in device");
            server.setDaemon(true);
            server.start();
            stopTicker();
            ticker = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread t = new Thread(task, "stand-in device clock");
                t.setDaemon(true);
                return t;
            });
            ticker.scheduleAtFixedRate(this::tick, 200, 200, TimeUnit.MILLISECONDS);
            return new ParcelFileDescriptor(fd);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in device: cannot open the link", e);
        }
    }

    private void serve(SocketChannel channel) {
        ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
        try {
            int n;
            while ((n = channel.read(buffer)) >= 0) {
                if (plugged && channel == link) {
                    receive(buffer.array(), n);
                }
                buffer.clear();
            }
        } catch (IOException e) {
            // link closed
        }
        if (channel == link) {
            stopTicker();
        }
    }

    private synchronized void receive(byte[] bytes, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            byte b = bytes[i];
            if (!ftdi) {
                rx.write(b);
            } else if (configBytes > 0) {
                configBytes--; // baud rate (LE), data bits, stop bits, parity, flow control
            } else if (dle) {
                dle = false;
                if (b == 0x02) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 0x03 && frame != null) {
                    unframe(frame.toByteArray());
                    frame = null;
                } else if (b == 0x10 && frame != null) {
                    frame.write(b);
                }
            } else if (b == 0x10) {
                dle = true;
            } else if (frame != null) {
                frame.write(b);
            }
        }
        byte[] data = rx.toByteArray();
        int offset = 0;
        while (data.length - offset >= 4 && data.length - offset - 4 >= ByteBuffer.wrap(data, offset, 4).getInt()) {
            int length = ByteBuffer.wrap(data, offset, 4).getInt();
            handle(RufusMessage.parseFrom(ByteBuffer.wrap(data, offset + 4, length)));
            offset += 4 + length;
        }
        rx.reset();
        rx.write(data, offset, data.length - offset);
    }

    private void unframe(byte[] f) throws IOException {
        if (f.length >= 7 && f[0] == 1 && (((f[f.length - 2] & 0xff) << 8) | (f[f.length - 1] & 0xff)) == crc16(f, f.length - 2)) {
            rx.write(f, 1, f.length - 3);
        }
    }

    private static int crc16(byte[] b, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    private synchronized void handle(RufusMessage m) {
        counts.merge(m.getCommandId(), 1, Integer::sum);
        switch (m.getCommandId()) {
            case RUFUS_INITIALIZE:
                setState(MachineState.INITIALIZATION);
                setState(MachineState.IDLE);
                // once up, the machine reports its configuration
                report(parameters.values());
                break;
            case RUFUS_SHUTDOWN:
                velocity = 0;
                setState(MachineState.SWITCHED_OFF);
                break;
            case RUFUS_START_MOTION:
                if (state == MachineState.IDLE && !ropePulled) {
                    setState(MachineState.MOVING);
                }
                break;
            case RUFUS_STOP_MOTION:
                if (state == MachineState.MOVING) {
                    velocity = 0;
                    setState(MachineState.IDLE);
                }
                break;
            case RUFUS_RESET_ODOMETRY:
                odometer = 0;
                break;
            case RUFUS_GET_PARAMETER:
                for (RufusParameter p : m.getParameterList()) {
                    if (p.getKey().equals("*")) {
                        report(parameters.values());
                    } else if (parameters.containsKey(p.getKey())) {
                        report(List.of(parameters.get(p.getKey())));
                    }
                }
                break;
            case RUFUS_SET_PARAMETER:
                for (RufusParameter p : m.getParameterList()) {
                    setParameter(p.getKey(), p.getValue());
                }
                break;
            case RUFUS_SET_TARGET_VELOCITY_KM_PER_HOUR:
                targetVelocity = m.getTargetVelocity();
                sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.SETPOINT_DATA)
                        .setSetpointData(SetpointData.newBuilder().setType(SetpointData.SetpointType.VELOCITY).setTargetVelocity(targetVelocity)));
                break;
            case RUFUS_SET_TARGET_PULSE_BEAT_PER_MINUTE:
                sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.SETPOINT_DATA)
                        .setSetpointData(SetpointData.newBuilder().setType(SetpointData.SetpointType.PULSE).setTargetPulse(m.getTargetPulse())));
                break;
            case RUFUS_SET_TARGET_ANGLE_RAD:
                heading = m.getTargetAngle();
                sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.SETPOINT_DATA)
                        .setSetpointData(SetpointData.newBuilder().setType(SetpointData.SetpointType.ANGLE).setTargetAngle(m.getTargetAngle())));
                break;
            case RUFUS_SENSOR_INPUT:
                if (m.getSensorDataInput().hasBioSensorData()) {
                    if (m.getSensorDataInput().getBioSensorData().getHeartBeat() != -1) { // -1: a battery-only reading
                        lastPulse = m.getSensorDataInput().getBioSensorData().getHeartBeat();
                    }
                    sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.BIO_SENSOR_DATA)
                            .setBioSensorData(m.getSensorDataInput().getBioSensorData()));
                }
                break;
            case RUFUS_USER_CONFIRM_OPERATION:
                if (ropePulled) {
                    ropePulled = false;
                    sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.SAFETY_SWITCH_STATUS_TYPE).setSafetySwitch(SafetySwitchStatus.SWITCH_NO_ERROR));
                }
                break;
            case RUFUS_FILE_TRANSFER:
                receiveFile(m.getFile());
                break;
            case RUFUS_AUTOPILOT_START:
            case RUFUS_AUTOPILOT_STOP:
                autopilot = m.getCommandId() == CommandID.RUFUS_AUTOPILOT_START;
                break;
            case RUFUS_TRAINING_EXECUTABLE:
                if (m.getTrainingData().getType() == RufusTrainingData.TrainingDataType.RAW) {
                    executable(m.getTrainingData());
                }
                break;
            default:
                // keep-alive, modes, brakes, RTC: counted only
                break;
        }
    }

    private void receiveFile(RufusFileTransfer chunk) {
        if (chunk.getSequenceNumber() == 1) {
            incomingFile.reset();
            nextSequence = 1;
        }
        boolean fresh = chunk.getSequenceNumber() == nextSequence;
        if (fresh) {
            incomingFile.writeBytes(chunk.getFile().toByteArray());
            nextSequence++;
        } else if (chunk.getSequenceNumber() != nextSequence - 1) { // a resent chunk is acked again
            sendStatus(fileStatus(FileTransferStatus.FILE_TRANSFER_MISSING_SEQUENCE_NUMBER));
            return;
        }
        sendStatus(fileStatus(FileTransferStatus.FILE_TRANSFER_NO_ERROR));
        if (fresh && chunk.getSequenceNumber() == chunk.getLastSequenceNumber()) {
            byte[] file = incomingFile.toByteArray();
            files.put(chunk.getName(), file);
            FileHook hook = fileHooks.get(chunk.getType());
            if (hook != null) {
                hook.onFile(this, chunk.getName(), file);
            }
        }
    }

    /**
     * A raw training program is read as the app's program files are (JSON: setpointType
     * speed_in_km/h | pulse_in_bpm, intervalType elapsed_time_in_seconds | elapsed_time_in_minutes |
     * traveled_distance_in_meters, setPoints [[interval, setpoint]...]) and answered with its
     * executable, then training execution READY; one that does not parse or holds a pair out of
     * range -> training execution INVALID_EXECUTABLE (the machine does not run the program itself).
     */
    private void executable(RufusTrainingData raw) {
        try {
            JSONObject program = new JSONObject(raw.getRawExecutable().toStringUtf8());
            String interval = program.getString("intervalType");
            TrainingExecutable.Builder executable = TrainingExecutable.newBuilder().setName(raw.getName())
                    .setSetpointType(program.getString("setpointType").equals("pulse_in_bpm") ? SetpointData.SetpointType.PULSE : SetpointData.SetpointType.VELOCITY)
                    .setIntervalType(interval.equals("elapsed_time_in_minutes") ? TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN
                            : interval.equals("traveled_distance_in_meters") ? TrainingExecutable.IntervalType.TRAVELED_DISTANCE : TrainingExecutable.IntervalType.ELAPSED_TIME_IN_S);
            JSONArray points = program.getJSONArray("setPoints");
            for (int i = 0; i < points.length(); i++) {
                float length = (float) points.getJSONArray(i).getDouble(0), setpoint = (float) points.getJSONArray(i).getDouble(1);
                if (length <= 0 || setpoint <= 0 || setpoint >= 300) {
                    throw new JSONException("setpoint pair out of range");
                }
                executable.addSetPoints(TrainingExecutableSetPoint.newBuilder().setIntervalValue(length).setSetpointValue(setpoint));
            }
            send(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_TRAINING_EXECUTABLE).setTrainingData(RufusTrainingData.newBuilder()
                    .setType(RufusTrainingData.TrainingDataType.EXECUTABLE).setName(raw.getName()).setExecutable(executable)));
            sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.TRAINING_EXECUTION_STATUS_TYPE)
                    .setTrainingExecution(TrainingExecutionStatus.EXECUTION_READY));
        } catch (JSONException e) {
            sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.TRAINING_EXECUTION_STATUS_TYPE)
                    .setTrainingExecution(TrainingExecutionStatus.EXECUTION_INVALID_EXECUTABLE));
        }
    }

    private static ModuleStatus.Builder fileStatus(FileTransferStatus status) {
        return ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.FILE_TRANSFER_STATUS_TYPE).setFileTransfer(status);
    }

    /** Every 200 ms while up: the belt follows the velocity setpoint, then motor and battery data; once a second navigation. */
    private synchronized void tick() {
        if (RuntimeEnvironment.getApplication() != app) {
            plugged = false; // the test that plugged it in is over
            stopTicker();
        }
        if (!plugged || state == MachineState.SWITCHED_OFF) {
            return;
        }
        if (state == MachineState.MOVING) {
            velocity += Math.max(-1f, Math.min(1f, targetVelocity - velocity));
            float metres = velocity / 3.6f * 0.2f;
            odometer += metres;
            north += metres * Math.cos(heading);
            east += metres * Math.sin(heading);
            charge = Math.max(0f, charge - 0.0005f); // 0.25 % a second
            addTo("rufus.milage.traveledKm", metres / 1000f);
            addTo("rufus.milage.operatingTimeInH", 0.2f / 3600f);
        }
        sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.MOTOR_CONTROLLER_DATA)
                .setMotorControllerData(com.alvedor.rufus.protocol.RufusProtocol.MotorControllerData.newBuilder()
                        .setVoltage(42f + charge * 10f).setCurrent(velocity * 0.8f).setTemperature(30f + velocity)
                        .setVelocity(velocity).setAngularVelocity(0f).setTraveledDistance(odometer)));
        sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.BATTERY_DATA)
                .setBatteryData(com.alvedor.rufus.protocol.RufusProtocol.BatteryData.newBuilder()
                        .setStateOfCharge(charge).setVoltage(42f + charge * 10f).setAmpereHoursCounter((1f - charge) * 20f)));
        if (++ticks % 5 == 0) {
            navigation();
        }
    }

    private void navigation() {
        double lat = 52.5202 + north / 111195, lon = 13.4055 + east / (111195 * Math.cos(Math.toRadians(52.5202)));
        sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.GPS_DATA).setGpsData(GpsData.newBuilder().setLatitude(lat).setLongitude(lon)
                .setHAccuracy(0.02).setVelocity(velocity / 3.6).setCourse(Math.toDegrees(heading)).setFix(GpsData.FixType.FIX_3D).setDiff(GpsData.DiffType.RTK_FIX).setFixOK(true)));
        sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.POSE_DATA).setPoseData(PoseData.newBuilder()
                .setPosition(Vector3D.newBuilder().setX((float) north).setY((float) east)).setOrientation(EulerAngles.newBuilder().setYaw(heading))));
        sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.IMU_DATA).setImuData(ImuData.newBuilder().setOrientation(EulerAngles.newBuilder().setYaw(heading))));
        AutopilotData.Builder goal = AutopilotData.newBuilder().setAutopilotStatus(autopilot ? AutopilotData.AutopilotStatus.AUTOPILOT_RUNNING : AutopilotData.AutopilotStatus.AUTOPILOT_INACTIVE);
        byte[] route = files.get(parameter("config.angularvelocitycontroller.waypointnavigation.routefile"));
        Matcher point = Pattern.compile("lat=\"([^\"]+)\" lon=\"([^\"]+)\"").matcher(route == null ? "" : new String(route));
        if (point.find()) {
            double wayLat = Double.parseDouble(point.group(1)), wayLon = Double.parseDouble(point.group(2));
            goal.setWayLatitude(wayLat).setWayLongitude(wayLon)
                    .setWayDistance(Math.hypot(wayLat - lat, (wayLon - lon) * Math.cos(Math.toRadians(lat))) * 111195);
        }
        sendData(RufusSensorData.newBuilder().setType(RufusSensorData.RufusSensorDataType.AUTOPILOT_DATA).setAutopilotData(goal));
    }

    private void addTo(String key, float amount) {
        RufusParameter p = parameters.get(key);
        parameters.put(key, p.toBuilder().setValue(String.valueOf(Float.parseFloat(p.getValue()) + amount)).build());
    }

    /**
     * Sets a parameter as the machine does for a SET_PARAMETER (a value its type and limits refuse
     * keeps the old one), and reports the result. Starting the nRF pairing fills the list of remotes
     * in range.
     */
    public synchronized void setParameter(String key, String value) {
        RufusParameter p = parameters.get(key);
        if (p == null) {
            p = put(RufusParameter.ParameterType.STRING, key, value).build();
        } else if (accepts(p, value)) {
            p = p.toBuilder().setValue(value).build();
            parameters.put(key, p);
        }
        report(List.of(p));
        if (key.equals("config.remote.nrf.startRemotePairing") && p.getValue().equals("true")) {
            setParameter("config.remote.nrf.remoteDevicesList", "nrf-0A1B,nrf-7F3C");
        }
    }

    private static boolean accepts(RufusParameter p, String value) {
        try {
            switch (p.getType()) {
                case FLOAT:
                case INTEGER:
                    double v = p.getType() == RufusParameter.ParameterType.FLOAT ? Double.parseDouble(value) : Long.parseLong(value);
                    return (!p.hasLowerLimit() || v >= Double.parseDouble(p.getLowerLimit()))
                            && (!p.hasUpperLimit() || v <= Double.parseDouble(p.getUpperLimit()));
                case BOOLEAN:
                    return value.equals("true") || value.equals("false");
                default:
                    return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void report(Iterable<RufusParameter> list) {
        send(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_SET_PARAMETER).addAllParameter(list));
    }

    private void setState(MachineState newState) {
        state = newState;
        send(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE)
                .setStatusUpdate(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.MACHINE_STATE_TYPE).setState(newState)));
    }

    /** Sends a module status (e.g. a firmware update outcome from a FileHook). */
    public void sendStatus(ModuleStatus.Builder status) {
        send(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE)
                .setStatusUpdate(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.STATUS_TYPE).setStatus(status)));
    }

    private void sendData(RufusSensorData.Builder data) {
        send(RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_STATUS_UPDATE)
                .setStatusUpdate(RufusStatusUpdate.newBuilder().setType(RufusStatusUpdate.StatusType.DATA_TYPE).setData(data)));
    }

    /** Sends one message, stamped with the machine's clock, in the link's framing. */
    public void send(RufusMessage.Builder message) {
        write(wire(message));
    }

    /** The bytes of one message on this machine's link. */
    public byte[] wire(RufusMessage.Builder message) {
        long now = System.currentTimeMillis();
        byte[] payload = message.setTimeStamp(TimeStamp.newBuilder().setSeconds(now / 1000).setNanoseconds(now % 1000 * 1000000)).build().toByteArray();
        byte[] bytes = ByteBuffer.allocate(payload.length + 4).putInt(payload.length).put(payload).array();
        if (!ftdi) {
            return bytes;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1);
        body.writeBytes(bytes);
        int crc = crc16(body.toByteArray(), body.size());
        body.write(crc >> 8);
        body.write(crc);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(0x10);
        wire.write(0x02);
        for (byte b : body.toByteArray()) {
            if (b == 0x10) {
                wire.write(0x10);
            }
            wire.write(b);
        }
        wire.write(0x10);
        wire.write(0x03);
        return wire.toByteArray();
    }

    /** Writes raw bytes to the link in one go. */
    public synchronized void write(byte[] bytes) {
        try {
            if (plugged && link != null) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) {
                    link.write(buffer);
                }
            }
        } catch (IOException e) {
            stopTicker();
        }
    }

    private void stopTicker() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    private synchronized void closeLink() {
        stopTicker();
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            // already closed
        }
        link = null;
    }

    // Test controls

    /** The machine is switched off at its own switch: it reports SWITCHED_OFF. */
    public synchronized void switchOff() {
        velocity = 0;
        setState(MachineState.SWITCHED_OFF);
    }

    /** The safety rope is pulled: the belt stops and the machine reports SWITCH_OFF (app code 300). */
    public synchronized void pullSafetyRope() {
        ropePulled = true;
        if (state == MachineState.MOVING) {
            velocity = 0;
            setState(MachineState.IDLE);
        }
        sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.SAFETY_SWITCH_STATUS_TYPE).setSafetySwitch(SafetySwitchStatus.SWITCH_OFF));
    }

    public synchronized void onFile(RufusFileTransfer.FileTransferType type, FileHook hook) {
        fileHooks.put(type, hook);
    }

    public MachineState state() {
        return state;
    }

    public boolean ropePulled() {
        return ropePulled;
    }

    public synchronized String parameter(String key) {
        return parameters.containsKey(key) ? parameters.get(key).getValue() : null;
    }

    public synchronized Set<String> parameterKeys() {
        return new HashSet<>(parameters.keySet());
    }

    public synchronized int count(CommandID command) {
        return counts.getOrDefault(command, 0);
    }

    public int keepAlives() {
        return count(CommandID.COMM_KEEP_ALIVE);
    }

    public float odometer() {
        return odometer;
    }

    public float velocity() {
        return velocity;
    }

    public float lastPulse() {
        return lastPulse;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }
}
