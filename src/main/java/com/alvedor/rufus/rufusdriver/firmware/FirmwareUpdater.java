/*
 * Coordinates firmware updates for one branch. It builds the requests that FirmwareQueryTask runs,
 * works out which files of a RemoteFirmwareUpdate still need downloading, and turns cached files
 * into SendFileRequests. Files live in a FileCache under the firmware update base path, with the
 * current branch name as bucket, so setBranch changes both the updates query URL and where cached
 * files are looked up. Files are matched by name alone, so remote and local updates with the same
 * file names share cache entries.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.alvedor.rufus.common.DownloadRequest;
import com.alvedor.rufus.common.Log;
import com.alvedor.rufus.common.SendFileRequest;
import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FirmwareUpdater {

    public static final String TAG = "FirmwareUpdater";

    /**
     * The branch name is appended to the end of the updates URL as given, without URL encoding.
     */
    public static final String QUERY_FIRMWARE_BRANCHES_URL = "https://updates.example/rufusserver/action4.php?action=getUpdateBranches&session=foo";
    public static final String QUERY_FIRMWARE_UPDATES_BASE_URL = "https://updates.example/rufusserver/action4.php?action=getUpdates&session=foo&params[branch]=";

    /**
     * Shared empty array, so the uncached case returns length zero instead of null.
     */
    private static final SendFileRequest[] NO_REQUESTS = {};
    private PowerManager pm;
    private ConnectivityManager cm;
    private URL queryBranchesURL;
    private URL queryUpdatesURL;
    private FileCache fileCache;
    private String currentBranch;

    /**
     * Both the update file and its hash file get this same crypto type; forcedUpdate only chooses
     * between the two firmware transfer types.
     */
    public static SendFileRequest getFirmwareSendFileRequest(File file, boolean forcedUpdate) {
        SendFileRequest sendFileRequest = new SendFileRequest();
        sendFileRequest.setFile(file);
        sendFileRequest.setCryptoType(RufusProtocol.CryptoType.SIGNED_AND_ENCRYPTED);
        sendFileRequest.setFileTransferType(forcedUpdate
                ? RufusProtocol.RufusFileTransfer.FileTransferType.FORCED_FIRMWARE_UPDATE
                : RufusProtocol.RufusFileTransfer.FileTransferType.FIRMWARE_UPDATE);
        return sendFileRequest;
    }

    /**
     * branch becomes both the cache bucket and the suffix of the updates query URL.
     */
    public FirmwareUpdater(Context context, String branch) {
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        fileCache = new FileCache(new File(com.alvedor.rufus.environment.System.SystemPaths.FIRMWARE_UPDATE_BASE_PATH));
        setQueryBranchesURL(QUERY_FIRMWARE_BRANCHES_URL);
        setBranch(branch);
    }

    /**
     * True whenever Android reports an active network; isConnected is not consulted.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        return isConnected;
    }

    public PowerManager getPowerManager() {
        return pm;
    }

    /**
     * Both files must exist in the current branch bucket; one alone counts as not cached.
     */
    public boolean isCached(FirmwareUpdate firmwareUpdate) {
        return fileCache.has(currentBranch, firmwareUpdate.getUpdateFileName()) &&
                fileCache.has(currentBranch, firmwareUpdate.getHashFileName());
    }

    public void deleteCached(FirmwareUpdate update) {
        Log.d(TAG, "Deleting update with version " + update.getVersion() + " from cache");
        fileCache.delete(currentBranch, update.getUpdateFileName());
        fileCache.delete(currentBranch, update.getHashFileName());
    }

    /**
     * Holds cache paths only; its version stays the default Version, and a path is null if the
     * bucket cannot be created.
     */
    public LocalFirmwareUpdate getCachedUpdate(FirmwareUpdate firmwareUpdate) {
        LocalFirmwareUpdate localFirmwareUpdate = new LocalFirmwareUpdate();
        localFirmwareUpdate.setUpdateFile(fileCache.getFile(currentBranch, firmwareUpdate.getUpdateFileName()));
        localFirmwareUpdate.setHashFile(fileCache.getFile(currentBranch, firmwareUpdate.getHashFileName()));
        return localFirmwareUpdate;
    }

    public URL getQueryBranchesURL() {
        return queryBranchesURL;
    }

    /**
     * On a malformed string the previous URL is kept and only a log line is written.
     */
    public void setQueryBranchesURL(String queryBranchesURL) {
        try {
            this.queryBranchesURL = new URL(queryBranchesURL);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid URL for firmware branches query: " + e.getMessage());
        }
    }

    public URL getQueryUpdatesURL() {
        return queryUpdatesURL;
    }

    public void setQueryUpdatesURL(String queryUpdatesURL) {
        try {
            this.queryUpdatesURL = new URL(queryUpdatesURL);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid URL for update query: " + e.getMessage());
        }
    }

    /**
     * For example, branch "stable" makes the updates URL end in "stable", and later cache lookups
     * use the "stable" bucket.
     */
    public void setBranch(String newBranch) {
        setQueryUpdatesURL(QUERY_FIRMWARE_UPDATES_BASE_URL + newBranch);
        currentBranch = newBranch;
    }

    public String getBranch() {
        return currentBranch;
    }

    /**
     * Returns zero, one or two requests, one for each of the update and hash files missing from
     * the current branch bucket, each from its URL to its cache path. For example, with only the
     * hash file cached, a single request for the update file comes back.
     */
    public DownloadRequest[] getDownloadUpdateRequests(RemoteFirmwareUpdate remoteFirmwareUpdate) {

        ArrayList<DownloadRequest> downloadRequests = new ArrayList<>();

        String updateFileName = remoteFirmwareUpdate.getUpdateFileName();
        if (!fileCache.has(currentBranch, updateFileName)) {
            DownloadRequest updateDownloadRequest = new DownloadRequest();
            updateDownloadRequest.setDownloadFrom(remoteFirmwareUpdate.getUpdateFileURL());
            updateDownloadRequest.setDownloadTo(fileCache.getFile(currentBranch, updateFileName));
            downloadRequests.add(updateDownloadRequest);
        }

        String hashFileName = remoteFirmwareUpdate.getHashFileName();
        if (!fileCache.has(currentBranch, hashFileName)) {
            DownloadRequest hashDownloadRequest = new DownloadRequest();
            hashDownloadRequest.setDownloadFrom(remoteFirmwareUpdate.getHashFileURL());
            hashDownloadRequest.setDownloadTo(fileCache.getFile(currentBranch, hashFileName));
            downloadRequests.add(hashDownloadRequest);
        }

        DownloadRequest[] temp = new DownloadRequest[downloadRequests.size()];

        return  downloadRequests.toArray(temp);

    }

    /**
     * Empty unless both files are cached; otherwise exactly two requests, update file first, then
     * hash file.
     */
    public SendFileRequest[] getSendUpdateFilesRequests(FirmwareUpdate firmwareUpdate, boolean forcedUpdate) {

        if (!isCached(firmwareUpdate)) {
            return NO_REQUESTS;
        }

        LocalFirmwareUpdate localFirmwareUpdate = getCachedUpdate(firmwareUpdate);

        return new SendFileRequest[] {
                getFirmwareSendFileRequest(localFirmwareUpdate.getUpdateFile(), forcedUpdate),
                getFirmwareSendFileRequest(localFirmwareUpdate.getHashFile(), forcedUpdate)
        };

    }

    private FirmwareQueryRequest getQueryRequest(URL u, FirmwareQueryRequest.QUERY_TYPE queryType) {
        FirmwareQueryRequest request = new FirmwareQueryRequest(queryType);
        request.setQueryFrom(u);
        return request;
    }

    /**
     * Uses the URL stored at call time, so a later setBranch does not change a request already
     * built.
     */
    public FirmwareQueryRequest getQueryBranchesRequest() {
        return getQueryRequest(queryBranchesURL, FirmwareQueryRequest.QUERY_TYPE.QUERY_BRANCHES);
    }

    public FirmwareQueryRequest getQueryUpdatesRequest() {
        return getQueryRequest(queryUpdatesURL, FirmwareQueryRequest.QUERY_TYPE.QUERY_UPDATES);
    }
}
