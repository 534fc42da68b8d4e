package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import app.data.TrainingProgramLoader;
import app.download.FileSendTask;
import app.download.FileTransferRequest;
import app.download.TaskListener;
import app.protocol.RufusMessageCodec;
import app.registry.RufusRegistry;
import app.rufus.control.RufusDevice;
import app.settings.DeviceConnection;
import com.alvedor.rufus.protocol.RufusProtocol.CommandID;
import com.alvedor.rufus.protocol.RufusProtocol.CryptoType;
import com.alvedor.rufus.protocol.RufusProtocol.RufusMessage;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer.FileTransferType;
import com.alvedor.rufus.protocol.RufusProtocol.RufusTrainingData;
import com.alvedor.rufus.protocol.RufusProtocol.SetpointData;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingExecutable;
import com.alvedor.rufus.protocol.RufusProtocol.TrainingExecutableSetPoint;
import com.alvedor.rufus.usersession.TrainingProgramSeries;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules programs and transfers rest on: program files, and FileSendTask's chunks, acks and retries. */
@RunWith(RobolectricTestRunner.class)
public class ProgramRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String program(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    private static List<Number> xy(TrainingProgramSeries s) {
        List<Number> points = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) {
            points.add(s.getRoundedX(i));
            points.add(s.getY(i));
        }
        return points;
    }

    @Test
    public void programFileIsReadAsStepsInSecondsOrMetresAndAnyFaultLeavesItToTheMachine() throws Exception {
        TrainingProgramSeries p = TrainingProgramLoader.loadTrainingProgram(program(
                "{\"setpointType\": \"pulse_in_bpm\", \"intervalType\": \"elapsed_time_in_minutes\", \"setPoints\": [[2.5, 120], [1, 150]]}\n"));
        assertEquals(DeviceConnection.ControlMode.PULSE_MODE, p.getValueType());
        assertEquals(TrainingProgramSeries.XAxisUnit.ELAPSED_TIME_IN_SECONDS, p.getUnit());
        assertEquals(Arrays.asList(0, 120f, 150, 120f, 150, 150f, 210, 150f), xy(p));

        p = TrainingProgramLoader.loadTrainingProgram(program(
                "{\"setpointType\": \"speed_in_km/h\", \"intervalType\": \"traveled_distance_in_meters\", \"setPoints\": [[400, 10.5], [200, 8]]}"));
        assertEquals(DeviceConnection.ControlMode.SPEED_MODE, p.getValueType());
        assertEquals(TrainingProgramSeries.XAxisUnit.TRAVELED_DISTANCE_IN_METERS, p.getUnit());
        assertEquals(Arrays.asList(0, 10.5f, 400, 10.5f, 400, 8f, 600, 8f), xy(p));

        for (String notPlain : new String[] {
                "{\"setpointType\": \"speed_in_km/h\", \"intervalType\": \"elapsed_time_in_seconds\", \"setPoints\": [[60, 8], [60, 300]]}",
                "{\"setpointType\": \"speed_in_km/h\", \"intervalType\": \"elapsed_time_in_seconds\", \"setPoints\": [[0, 8]]}",
                "{\n \"setpointType\": \"speed_in_km/h\", \"intervalType\": \"elapsed_time_in_seconds\", \"setPoints\": [[60, 8]]\n}",
                "RTE\u0001\u00ff signed", ""}) {
            assertNull(notPlain, TrainingProgramLoader.loadTrainingProgram(program(notPlain)));
        }
        assertNull(TrainingProgramLoader.loadTrainingProgram(new File(tmp.getRoot(), "missing.rte").getPath()));
    }

    @Test
    public void machineExecutableInMinutesKeepsFractionalIntervals() {
        RufusRegistry.setContext(RuntimeEnvironment.getApplication());
        RufusMessage m = RufusMessage.newBuilder().setCommandId(CommandID.RUFUS_TRAINING_EXECUTABLE)
                .setTrainingData(RufusTrainingData.newBuilder().setType(RufusTrainingData.TrainingDataType.EXECUTABLE).setName("p")
                        .setExecutable(TrainingExecutable.newBuilder().setName("p").setSetpointType(SetpointData.SetpointType.PULSE)
                                .setIntervalType(TrainingExecutable.IntervalType.ELAPSED_TIME_IN_MIN)
                                .addSetPoints(TrainingExecutableSetPoint.newBuilder().setIntervalValue(2.5f).setSetpointValue(120))
                                .addSetPoints(TrainingExecutableSetPoint.newBuilder().setIntervalValue(1).setSetpointValue(150)))).build();
        List<TrainingProgramSeries> got = new ArrayList<>();
        new RufusMessageCodec().parseMessages(RufusMessageCodec.frameMessage(m.toByteArray()), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.getData().getParcelable("trainingProgramSeries"));
            }
        });
        ShadowLooper.idleMainLooper();
        // the same program as the file above, as the machine sends it back: 2.5 min are 150 s
        assertEquals(Arrays.asList(0, 120f, 150, 120f, 150, 150f, 210, 150f), xy(got.get(0)));
    }

    /** Sends a file through FileSendTask to a session that acks each chunk ackMs later (0: within sendRufusFileChunk), except the sends numbered in unanswered. */
    private static List<Integer> send(byte[] content, boolean stopOnMissingFile, Set<Integer> unanswered, long ackMs, ByteArrayOutputStream received, String[] result) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "update.rcf");
        Files.write(file.toPath(), content);
        FileSendTask task = new FileSendTask((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        List<Integer> sequence = new ArrayList<>();
        ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor();
        RufusRegistry.getInstance().setSession((RufusDevice) Proxy.newProxyInstance(RufusDevice.class.getClassLoader(), new Class<?>[] {RufusDevice.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendRufusFileChunk")) {
                assertEquals(FileTransferType.CONFIGURATION_UPDATE, args[0]);
                assertEquals(CryptoType.SIGNED_AND_ENCRYPTED, args[1]);
                assertEquals("update.rcf", args[4]);
                sequence.add((Integer) args[5]);
                sequence.add((Integer) args[6]);
                if (!unanswered.contains(sequence.size() / 2)) {
                    received.write((byte[]) args[2], 0, (Integer) args[3]);
                    if (ackMs == 0) {
                        task.setAckReceived(true);
                    } else {
                        device.schedule(() -> task.setAckReceived(true), ackMs, TimeUnit.MILLISECONDS);
                    }
                }
            }
            return null;
        }));
        task.setStopOnMissingFile(stopOnMissingFile);
        task.addListener(new TaskListener() {
            public void onProgress() {
            }
            public void onFinished() {
                result[0] = task.getResult() == null ? "sent, progress " + task.getProgress() : task.getResult();
            }
            public void onCancelled() {
            }
        });
        FileTransferRequest request = new FileTransferRequest();
        request.setFile(file);
        request.setTransferType(FileTransferType.CONFIGURATION_UPDATE);
        request.setCryptoType(CryptoType.SIGNED_AND_ENCRYPTED);
        task.execute(request);
        AccountJobsTest.waitFor(() -> result[0] != null);
        device.shutdown();
        return sequence;
    }

    @Test
    public void fileGoesInAckedChunksAndAChunkWithoutAckIsResentThreeTimesAtMost() throws Exception {
        byte[] content = new byte[20000];
        new Random(7).nextBytes(content);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        String[] result = new String[1];
        // 8192 + 8192 + 3616 bytes; the second chunk's first send gets no ack and is sent again
        assertEquals(Arrays.asList(1, 3, 2, 3, 2, 3, 3, 3), send(content, true, Set.of(2), 20, received, result));
        assertEquals("sent, progress 100", result[0]);
        assertArrayEquals(content, received.toByteArray());

        result[0] = null;
        assertEquals(Arrays.asList(1, 2, 1, 2, 1, 2), send(Arrays.copyOf(content, 9000), true, Set.of(1, 2, 3), 20, new ByteArrayOutputStream(), result));
        assertEquals("Reached MAX_TRIES for update.rcf", result[0]);
    }

    @Test
    public void ackThatComesBeforeTheWaitIsNotWaitedOut() throws Exception {
        byte[] content = new byte[20000];
        new Random(7).nextBytes(content);
        String[] result = new String[1];
        long start = System.nanoTime();
        // the session acks each chunk before sendRufusFileChunk returns; waiting out 2 s + 2 s + 10 s would lose the ack
        assertEquals(Arrays.asList(1, 3, 2, 3, 3, 3), send(content, true, Set.of(), 0, new ByteArrayOutputStream(), result));
        assertEquals("sent, progress 100", result[0]);
        long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue("sent in " + ms + " ms", ms < 3000);
    }
}
