package firmware;

import java.io.File;

/**
 * A release as cached on this device: its update file and its hash file. The files need not
 * exist yet.
 */
public class FirmwareImage {

    private final File updateFile_;
    private final File hashFile_;

    FirmwareImage(File updateFile, File hashFile) {
        updateFile_ = updateFile;
        hashFile_ = hashFile;
    }

    File getUpdateFile() {
        return updateFile_;
    }

    File getHashFile() {
        return hashFile_;
    }
}
