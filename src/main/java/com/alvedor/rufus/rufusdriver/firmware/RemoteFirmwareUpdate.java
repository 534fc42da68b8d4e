/*
 * A firmware update offered by the server, holding the update and hash file URLs that
 * FirmwareQueryTask reads from an "updates" entry. File names come from the last URL path segment,
 * which is the key FirmwareUpdater uses in the cache.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import android.net.Uri;

import java.net.URL;

public class RemoteFirmwareUpdate extends FirmwareUpdate implements Comparable {

    private URL updateFileURL_;
    private URL hashFileURL_;

    public RemoteFirmwareUpdate() {
        super();
    }

    public URL getUpdateFileURL() {
        return updateFileURL_;
    }

    public void setUpdateFileURL(URL updateFileURL) {
        this.updateFileURL_ = updateFileURL;
    }

    public URL getHashFileURL() {
        return hashFileURL_;
    }

    public void setHashFileURL(URL hashFileURL) {
        this.hashFileURL_ = hashFileURL;
    }

    @Override
    public String getUpdateFileName() {
        return Uri.parse(updateFileURL_.toString()).getLastPathSegment();
    }

    @Override
    public String getHashFileName() {
        return Uri.parse(hashFileURL_.toString()).getLastPathSegment();
    }

}
