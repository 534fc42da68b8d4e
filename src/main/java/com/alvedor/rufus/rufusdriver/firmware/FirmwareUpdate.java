/*
 * Base for firmware updates identified by a Version. Subclasses supply the update and hash file
 * names, and updates sort by version through compareTo.
 */
package com.alvedor.rufus.rufusdriver.firmware;

import android.support.annotation.NonNull;

public abstract class FirmwareUpdate implements Comparable {

    private Version version_;

    public FirmwareUpdate() {
        version_ = new Version();
    }

    public Version getVersion() {
        return version_;
    }

    public void setVersion(Version version) {
        this.version_ = version;
    }

    @Override
    public int compareTo(@NonNull Object other) {
        FirmwareUpdate otherFirmwareUpdate = (FirmwareUpdate) other;
        return this.version_.compareTo(otherFirmwareUpdate.version_);
    }

    abstract String getUpdateFileName();
    abstract String getHashFileName();

}
