package device;

import com.alvedor.rufus.protocol.RufusProtocol.FirmwareUpdateStatus;
import com.alvedor.rufus.protocol.RufusProtocol.MachineState;
import com.alvedor.rufus.protocol.RufusProtocol.ModuleStatus;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer.FileTransferType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Rufus machine's firmware installer (not the real one), a file hook of
 * StandInDevice. The app sends a release as two files: the image, then "<image>.hash" holding the
 * SHA-256 of the image in hex (sha256sum format). When the hash file is in, the machine checks what
 * it received and answers FIRMWARE_UPDATE:
 * - FAILED: no image of that name, the hash does not match, the image lacks its first line
 *   "RUFUS-FW <version>", or the version is not newer than daemon.version.current and the
 *   transfer is not FORCED_FIRMWARE_UPDATE;
 * - otherwise the version is installed and reported (daemon.version.current), then SUCCESS, or
 *   NEEDS_REBOOT when the machine is not idle (the motor controller is not restarted under way).
 */
public final class StandInFirmware {

    private StandInFirmware() {
    }

    /** Fits the installer to a machine for both update types. */
    public static void fit(StandInDevice device) {
        device.onFile(FileTransferType.FIRMWARE_UPDATE, (d, name, file) -> install(d, name, file, false));
        device.onFile(FileTransferType.FORCED_FIRMWARE_UPDATE, (d, name, file) -> install(d, name, file, true));
    }

    private static void install(StandInDevice device, String name, byte[] file, boolean forced) {
        if (!name.endsWith(".hash")) {
            return; // the image: kept until its hash file is in
        }
        byte[] image = device.file(name.substring(0, name.length() - 5));
        String version = image == null ? null : version(image);
        String[] hash = new String(file, StandardCharsets.US_ASCII).trim().split("\\s+");
        boolean ok = version != null && hash[0].equalsIgnoreCase(sha256(image))
                && (forced || newer(version, device.parameter("daemon.version.current")));
        if (ok) {
            device.setParameter("daemon.version.current", version);
        }
        device.sendStatus(ModuleStatus.newBuilder().setType(ModuleStatus.StatusType.FIRMWARE_UPDATE_STATUS_TYPE)
                .setFirmwareUpdate(!ok ? FirmwareUpdateStatus.FIRMWARE_UPDATE_FAILED
                        : device.state() == MachineState.IDLE ? FirmwareUpdateStatus.FIRMWARE_UPDATE_SUCCESS
                        : FirmwareUpdateStatus.FIRMWARE_UPDATE_NEEDS_REBOOT));
    }

    private static String version(byte[] image) {
        String head = new String(image, 0, Math.min(image.length, 64), StandardCharsets.US_ASCII);
        int end = head.indexOf('\n');
        return head.startsWith("RUFUS-FW ") && end > 9 ? head.substring(9, end).trim() : null;
    }

    /** Dotted numbers compared from the left, a missing part counting 0. */
    private static boolean newer(String version, String current) {
        String[] a = version.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = part(a, i), y = part(b, i);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
