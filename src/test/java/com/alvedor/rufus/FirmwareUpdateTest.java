package com.alvedor.rufus;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.alvedor.rufus.gui.screen.FirmwareUpdateActivity;
import com.alvedor.rufus.gui.screen.MainActivity;
import com.alvedor.rufus.protocol.RufusProtocol.FirmwareUpdateStatus;
import com.alvedor.rufus.protocol.RufusProtocol.FileTransferStatus;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer.FileTransferType;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.ModuleStatus;
import activities.AboutFragment;
import androidx.fragment.app.Fragment;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;
import com.google.android.material.tabs.TabLayout;
import device.StandInDevice;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AppServer;

/** Firmware update: the stand-in server's releases, the cache, the stand-in machine's installer. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File data;
    private ActivityController<MainActivity> main;
    private StandInDevice rufus;

    @Before
    public void setUp() throws Exception {
        // the cache folder's path is fixed once per test JVM: empty it
        try (Stream<Path> cached = Files.walk(Paths.get(DeviceConnection.StoragePaths.firmwareDir))) {
            cached.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (NoSuchFileException e) {
            // nothing cached yet
        }
        data = tmp.newFolder("server");
        server = AppServer.startCopy(new File("stubs/host/standin/server-data"), data);
    }

    @After
    public void tearDown() {
        AccountJobsTest.stop(server);
    }

    @Test
    public void releaseIsListedDownloadedAndInstalledAndTheAboutTabShowsTheNewVersion() {
        ActivityController<FirmwareUpdateActivity> firmware = firmwareScreen();
        FirmwareUpdateActivity screen = firmware.get();
        ListView list = screen.findViewById(R.id.listUpdates);
        until(() -> list.getAdapter().getCount() == 1 && text(screen, R.id.txtCurrentVersion).endsWith("0.9.4"));
        assertEquals("1.1.0", text(row(list, 0), R.id.txtVersion));
        assertEquals("rufus-fw-1.1.0.bin", text(row(list, 0), R.id.txtFileName));

        row(list, 0).findViewById(R.id.imgUpdateIcon).performClick();
        until(() -> icon(list, 0) == R.drawable.btn_install);
        assertTrue(new File(DeviceConnection.StoragePaths.firmwareDir, "develop/rufus-fw-1.1.0.bin.hash").exists());
        row(list, 0).findViewById(R.id.imgUpdateIcon).performClick();
        until(() -> text(screen, R.id.txtCurrentVersion).endsWith("1.1.0"));
        assertEquals("1.1.0", rufus.parameter("daemon.version.current"));
        until(() -> ShadowToast.showedToast(screen.getString(R.string.updateSuccessfullyInstalled))
                && ShadowToast.showedToast(screen.getString(R.string.updateSendSuccess)));

        firmware.pause().stop().destroy();
        main.restart().resume(); // the Run tab asks for the parameters again
        until(() -> "1.1.0".equals(RufusRegistry.getInstance().getConnection().getCoreVersion()));
        ((TabLayout) main.get().findViewById(R.id.tabsBar)).getTabAt(7).select();
        until(() -> aboutTab() != null && text(aboutTab().getView(), R.id.coreVersionText).equals("1.1.0"));
    }

    @Test
    public void runTabOffersTheNewestReleaseWhenTheMachineReportsAnOlderVersionAndInstallsIt() throws Exception {
        release("master", "1.0.0", ""); // the server's master holds the machine's 0.9.4 so far
        loginAndAttach();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(offer).getMessage().toString().contains(" 1.0.0. "));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "1.0.0".equals(RufusRegistry.getInstance().getConnection().getCoreVersion()));
        assertTrue(new File(DeviceConnection.StoragePaths.firmwareDir, "master/rufus-fw-1.0.0.bin").exists());
        assertEquals("1.0.0", rufus.parameter("daemon.version.current"));
    }

    @Test
    public void fileTransferErrorFromTheMachineCancelsTheRunTabsSend() throws Exception {
        release("master", "1.0.0", "");
        loginAndAttach();
        CountDownLatch reading = new CountDownLatch(1);
        rufus.onFile(FileTransferType.FIRMWARE_UPDATE, (d, name, file) -> { // the image is in: the machine reports an error and reads on later
            d.sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.FILE_TRANSFER_STATUS_TYPE).setFileTransfer(FileTransferStatus.FILE_TRANSFER_CANT_WRITE_TO_FILE));
            try {
                reading.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            until(() -> "Sending update cancelled".equals(ShadowToast.getTextOfLatestToast())); // not left waiting for the hash file's ack
        } finally {
            reading.countDown();
        }
    }

    @Test
    public void releasesAreListedNewestFirstAndAnotherBranchReplacesThem() throws Exception {
        for (String version : new String[] {"0.10.0", "0.9.10", "0.9.4"}) {
            release("develop", version, "");
        }
        FirmwareUpdateActivity screen = firmwareScreen().get();
        ListView list = screen.findViewById(R.id.listUpdates);
        until(() -> list.getAdapter().getCount() == 4 && text(screen, R.id.txtCurrentVersion).endsWith("0.9.4"));
        String[] newestFirst = {"1.1.0", "0.10.0", "0.9.10", "0.9.4"};
        for (int i = 0; i < 4; i++) {
            TextView version = row(list, i).findViewById(R.id.txtVersion);
            assertEquals(newestFirst[i], version.getText().toString());
            assertEquals(i < 3 ? Color.GREEN : Color.RED, ((ColorDrawable) version.getBackground()).getColor());
        }
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.updateAvailable)));

        Spinner branch = screen.findViewById(R.id.branch);
        assertEquals("develop", branch.getSelectedItem());
        branch.setSelection(1);
        until(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.txtVersion).equals("0.9.4"));
    }

    @Test
    public void downloadedReleaseIsCachedUntilLongPressDeletesIt() {
        ActivityController<FirmwareUpdateActivity> firmware = firmwareScreen();
        ListView list = firmware.get().findViewById(R.id.listUpdates);
        until(() -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.imgUpdateIcon).performClick();
        until(() -> icon(list, 0) == R.drawable.btn_install);
        firmware.pause().stop().destroy();

        FirmwareUpdateActivity again = Robolectric.buildActivity(FirmwareUpdateActivity.class, firmware.getIntent()).setup().get();
        ListView list2 = again.findViewById(R.id.listUpdates);
        until(() -> list2.getAdapter().getCount() == 1);
        assertEquals(R.drawable.btn_install, icon(list2, 0));
        row(list2, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> icon(list2, 0) == R.drawable.btn_download);
        assertFalse(new File(DeviceConnection.StoragePaths.firmwareDir, "develop/rufus-fw-1.1.0.bin").exists());
        assertFalse(new File(DeviceConnection.StoragePaths.firmwareDir, "develop/rufus-fw-1.1.0.bin.hash").exists());
    }

    @Test
    public void failedDownloadOrRefusedImageLeavesTheVersionAndForcedUpdateInstallsAnOlderRelease() throws Exception {
        release("develop", "1.2.0", "no hash");
        release("develop", "1.1.0", "damaged");
        release("develop", "0.9.0", "");
        FirmwareUpdateActivity screen = firmwareScreen().get();
        ListView list = screen.findViewById(R.id.listUpdates);
        until(() -> list.getAdapter().getCount() == 3);

        row(list, 0).findViewById(R.id.imgUpdateIcon).performClick(); // 1.2.0: its hash file is missing on the server
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(screen.getString(R.string.updateDownloadError)));
        assertEquals(R.drawable.btn_download, icon(list, 0));

        for (int i = 1; i < 3; i++) { // 1.1.0 (damaged) and 0.9.0 (older): the machine refuses both
            row(list, i).findViewById(R.id.imgUpdateIcon).performClick();
            int row = i;
            until(() -> icon(list, row) == R.drawable.btn_install);
            ShadowToast.reset();
            row(list, i).findViewById(R.id.imgUpdateIcon).performClick();
            until(() -> ShadowToast.showedToast(screen.getString(R.string.updateError)) && ShadowToast.showedToast(screen.getString(R.string.updateSendSuccess)));
            assertEquals(R.drawable.btn_install, icon(list, row));
            assertEquals("0.9.4", rufus.parameter("daemon.version.current"));
        }

        ((CheckBox) screen.findViewById(R.id.checkBoxForcedUpdate)).setChecked(true);
        row(list, 2).findViewById(R.id.imgUpdateIcon).performClick();
        until(() -> text(screen, R.id.txtCurrentVersion).endsWith("0.9.0"));
    }

    @Test
    public void installOutcomeFromTheMachineWhileNoInstallRunsLeavesTheListAsItIs() {
        FirmwareUpdateActivity screen = firmwareScreen().get();
        ListView list = screen.findViewById(R.id.listUpdates);
        until(() -> list.getAdapter().getCount() == 1);
        for (FirmwareUpdateStatus status : new FirmwareUpdateStatus[] {FirmwareUpdateStatus.FIRMWARE_UPDATE_FAILED, FirmwareUpdateStatus.FIRMWARE_UPDATE_NEEDS_REBOOT}) {
            ShadowToast.reset();
            rufus.sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.FIRMWARE_UPDATE_STATUS_TYPE).setFirmwareUpdate(status));
            until(() -> ShadowToast.showedToast(screen.getString(status == FirmwareUpdateStatus.FIRMWARE_UPDATE_FAILED ? R.string.updateError : R.string.pleaseReboot)));
            assertEquals(R.drawable.btn_download, icon(list, 0));
        }
    }

    /** Puts a release on the server: the image, and its hash file unless {@code fault} is "no hash"; "damaged" changes the image after hashing. */
    private void release(String branch, String version, String fault) throws Exception {
        File folder = new File(data, "firmware/" + branch + "/" + version);
        folder.mkdirs();
        byte[] image = ("RUFUS-FW " + version + "\nrufus daemon " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) {
            hash.append(String.format("%02x", b));
        }
        if (fault.equals("damaged")) {
            image[image.length - 2] ^= 1;
        }
        Files.write(new File(folder, "rufus-fw-" + version + ".bin").toPath(), image);
        if (!fault.equals("no hash")) {
            Files.write(new File(folder, "rufus-fw-" + version + ".bin.hash").toPath(), hash.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    private Fragment aboutTab() {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutFragment && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private ActivityController<FirmwareUpdateActivity> firmwareScreen() {
        loginAndAttach();
        main.get().findViewById(R.id.firmwareButton).performClick();
        Intent intent = Shadows.shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup();
    }

    private void loginAndAttach() {
        AccountJobsTest.grant();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.usercustomerIdEditText)).setText("runner@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("rufus-run");
        login.findViewById(R.id.buttonLogin).performClick();
        until(() -> !login.isShowing());
        rufus = StandInDevice.attach();
        until(() -> rufus.state() == MachineState.IDLE);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int icon(ListView list, int position) {
        return Shadows.shadowOf(((ImageView) row(list, position).findViewById(R.id.imgUpdateIcon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Object parent, int id) {
        View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void until(BooleanSupplier condition) {
        assertTrue(StandInDevice.idleUntil(condition));
    }
}
