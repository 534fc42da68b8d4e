/*
 * A firmware update as files on disk, built by FirmwareUpdater.getCachedUpdate; its file names
 * come from the File objects themselves.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import java.io.File;

public class LocalFirmwareUpdate extends FirmwareUpdate {

    private File updateFile_;
    private File hashFile_;

    public LocalFirmwareUpdate () {
    }

    public File getUpdateFile() {
        return updateFile_;
    }

    public void setUpdateFile(File updateFile) {
        this.updateFile_ = updateFile;
    }

    public File getHashFile() {
        return hashFile_;
    }

    public void setHashFile(File hashFile) {
        this.hashFile_ = hashFile;
    }

    @Override
    public String getUpdateFileName() {
        return updateFile_.getName();
    }

    @Override
    public String getHashFileName() {
        return hashFile_.getName();
    }

}
