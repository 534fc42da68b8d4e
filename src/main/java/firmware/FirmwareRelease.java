package firmware;

import android.net.Uri;

import java.net.URL;

/**
 * A release announced by the server: its version, its update file and the hash file that is sent
 * with it. The cache file names are the last path segments of the URLs, so a path ending in
 * /fw/1.2.bin gives 1.2.bin. Releases are ordered by version.
 */
public class FirmwareRelease implements Comparable<FirmwareRelease> {

    private final FirmwareVersion version_;
    private final URL updateFileURL_;
    private final URL hashFileURL_;

    FirmwareRelease(FirmwareVersion version, URL updateFileURL, URL hashFileURL) {
        version_ = version;
        updateFileURL_ = updateFileURL;
        hashFileURL_ = hashFileURL;
    }

    public FirmwareVersion getVersion() {
        return version_;
    }

    /**
     * The name of the update file; the query string is not part of it.
     */
    public String getFileName() {
        return Uri.parse(updateFileURL_.toString()).getLastPathSegment();
    }

    String getHashFileName() {
        return Uri.parse(hashFileURL_.toString()).getLastPathSegment();
    }

    URL getUpdateFileURL() {
        return updateFileURL_;
    }

    URL getHashFileURL() {
        return hashFileURL_;
    }

    @Override
    public int compareTo(FirmwareRelease other) {
        return version_.compareTo(other.version_);
    }
}
