package com.alvedor.rufus.monitor;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.alvedor.rufus.protocol.RufusProtocol.MachineState;

import activities.GuestLogin;
import app.download.ServerClock;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import device.StandInDevice;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Crash dump, the watchdog service, the time-change receiver. */
@RunWith(RobolectricTestRunner.class)
public class SafeguardsTest {

    @Test
    public void uncaughtExceptionIsDumpedWithItsThreadAndStack() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("sensor thread failed");
        }, "worker-7");
        worker.start();
        worker.join();
        String dump = new String(Files.readAllBytes(Paths.get(DeviceConnection.StoragePaths.applicationDir(null),
                DeviceConnection.StoragePaths.getSessionStamp(), "uncaught_exception_dump.txt")));
        assertTrue(dump, dump.contains("worker-7") && dump.contains("IllegalStateException: sensor thread failed"));
    }

    @Test
    public void removingTheTaskStopsTheWatchdogWhichClosesTheAccessory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GuestLogin.mainScreen();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(AppKillWatchdogService.class.getName(), started.getComponent().getClassName());
        ServiceController<AppKillWatchdogService> watchdog = Robolectric.buildService(AppKillWatchdogService.class, started).create().startCommand(0, 1);
        StandInDevice rufus = StandInDevice.attach();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE && rufus.keepAlives() > 0));

        watchdog.get().onTaskRemoved(new Intent());
        assertTrue(Shadows.shadowOf(watchdog.get()).isStoppedBySelf());
        watchdog.destroy();
        Thread.sleep(300); // a keep-alive already on the link is still counted
        int keepAlives = rufus.keepAlives();
        Thread.sleep(1500);
        assertEquals(keepAlives, rufus.keepAlives());
    }

    @Test
    public void timeChangeMakesTheClockTakeTheMachinesTimeAgain() {
        DeviceConnection connection = RufusRegistry.getInstance().getConnection();
        connection.setConnectionType(DeviceConnection.ConnectionType.FTDI);
        connection.notifyObservers();
        GuestLogin.mainScreen();
        StandInDevice rufus = StandInDevice.attachFtdi();
        assertTrue(StandInDevice.idleUntil(() -> rufus.state() == MachineState.IDLE));

        // the tablet's clock jumps an hour: the offset taken from the machine is stale
        ServerClock.setOffset(System.currentTimeMillis() + 3600000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(StandInDevice.idleUntil(() -> Math.abs(ServerClock.getOffset()) < 2000));
    }
}
