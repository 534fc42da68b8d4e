package firmware;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.alvedor.rufus.protocol.RufusProtocol;

import app.download.DownloadRequest;
import app.download.FileLogger;
import app.download.FileTransferRequest;
import app.registry.RufusRegistry;
import app.settings.DeviceConnection;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Builds the query, download and transfer requests for one firmware branch. The queries go to the
 * server callback URL of the current login with its session; cached files live under
 * firmware_updates/<branch>.
 */
public class FirmwareManager {

    public static final String TAG = "FirmwareManager";

    private PowerManager pm;
    private String currentBranch;

    public FirmwareManager(Context context, String branch) {
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        setBranch(branch);
    }

    /**
     * The power manager the query, download and send tasks take their wake locks from.
     */
    public PowerManager getContext() {
        return pm;
    }

    /**
     * The branch also selects the cache folder, so it applies to every later call.
     */
    public void setBranch(String branch) {
        currentBranch = branch;
    }

    public FirmwareQuery getBranchesQuery() {
        return new FirmwareQuery(FirmwareQuery.Type.BRANCHES, getQueryURL("getUpdateBranches", null));
    }

    /**
     * Queries the releases of the current branch.
     */
    public FirmwareQuery getQuery() {
        return new FirmwareQuery(FirmwareQuery.Type.UPDATES, getQueryURL("getUpdates", currentBranch));
    }

    /**
     * Null when there is no server callback URL (guest or offline login).
     */
    private URL getQueryURL(String action, String branch) {
        DeviceConnection connection = RufusRegistry.getInstance().getConnection();
        if (connection == null || connection.getServerUrl() == null || connection.getServerUrl().isEmpty()) {
            FileLogger.warn(TAG, "No server URL for the firmware query " + action);
            return null;
        }
        Uri.Builder builder = Uri.parse(connection.getServerUrl()).buildUpon()
                .appendQueryParameter("action", action)
                .appendQueryParameter("session", String.valueOf(connection.getServerSessionId()));
        if (branch != null) {
            builder.appendQueryParameter("params[branch]", branch);
        }
        try {
            return new URL(builder.build().toString());
        } catch (MalformedURLException e) {
            FileLogger.error(TAG, "Invalid URL for the firmware query " + action + ": " + e.getMessage());
            return null;
        }
    }

    private File getFile(String fileName) {
        return new File(new File(DeviceConnection.StoragePaths.firmwareDir, currentBranch), fileName);
    }

    /**
     * Both the update file and the hash file must be in the current branch's folder.
     */
    public boolean isDownloaded(FirmwareRelease release) {
        return getFile(release.getFileName()).exists() && getFile(release.getHashFileName()).exists();
    }

    /**
     * The cached files of the release; they may not exist yet.
     */
    public FirmwareImage getImage(FirmwareRelease release) {
        return new FirmwareImage(getFile(release.getFileName()), getFile(release.getHashFileName()));
    }

    /**
     * A missing file is ignored.
     */
    public void removeFromCache(FirmwareRelease release) {
        FileLogger.debug(TAG, "Deleting update with version " + release.getVersion() + " from cache");
        getFile(release.getFileName()).delete();
        getFile(release.getHashFileName()).delete();
    }

    /**
     * Requests only the files missing from the cache, so the result has 0, 1 or 2 entries.
     * DownloadTask creates the branch folder.
     */
    public DownloadRequest[] getDownloadRequests(FirmwareRelease release) {
        ArrayList<DownloadRequest> requests = new ArrayList<>();

        File updateFile = getFile(release.getFileName());
        if (!updateFile.exists()) {
            DownloadRequest request = new DownloadRequest();
            request.setUrl(release.getUpdateFileURL());
            request.setFile(updateFile);
            requests.add(request);
        }

        File hashFile = getFile(release.getHashFileName());
        if (!hashFile.exists()) {
            DownloadRequest request = new DownloadRequest();
            request.setUrl(release.getHashFileURL());
            request.setFile(hashFile);
            requests.add(request);
        }

        return requests.toArray(new DownloadRequest[0]);
    }

    /**
     * The update file first, then the hash file, both signed and encrypted. forced selects
     * FORCED_FIRMWARE_UPDATE instead of FIRMWARE_UPDATE.
     */
    public FileTransferRequest[] getTransferRequests(FirmwareImage image, boolean forced) {
        return new FileTransferRequest[] {
                getTransferRequest(image.getUpdateFile(), forced),
                getTransferRequest(image.getHashFile(), forced)
        };
    }

    private static FileTransferRequest getTransferRequest(File file, boolean forced) {
        FileTransferRequest request = new FileTransferRequest();
        request.setFile(file);
        request.setCryptoType(RufusProtocol.CryptoType.SIGNED_AND_ENCRYPTED);
        request.setTransferType(forced
                ? RufusProtocol.RufusFileTransfer.FileTransferType.FORCED_FIRMWARE_UPDATE
                : RufusProtocol.RufusFileTransfer.FileTransferType.FIRMWARE_UPDATE);
        return request;
    }
}
