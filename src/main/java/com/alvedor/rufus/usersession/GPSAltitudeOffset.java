package com.alvedor.rufus.usersession;

import android.content.res.Resources;

import com.alvedor.rufus.R;
import com.alvedor.rufus.common.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Geoid offset lookup in the WW15MGH grid resource, which stores big-endian 16-bit samples.
 */
public class GPSAltitudeOffset {

    private static final String TAG = GPSAltitudeOffset.class.getSimpleName();

    private InputStream ww15mghFile;
    private final int fileRows = 1440;
    private final int latitudeOffset = 90;
    private final int longitudeOffset = 360;

    public GPSAltitudeOffset(Resources resources) {
        ww15mghFile = resources.openRawResource(R.raw.ww15mgh);
    }

    /**
     * Looks up the geoid offset for the given position in the WW15MGH grid, which has a
     * sampling density of 4 samples per degree. Returns 0 if the grid file is not available.
     */
    public int getOffset(double latitude, double longitude) {
        if (ww15mghFile != null) {
            // Calculate nearest pixel: row index IROW
            int IROW = (int) Math.floor((latitudeOffset - latitude) * 4);
            // Calculate nearest pixel: column index ICOL
            int ICOL;
            // Normalize 0 - 360
            if (longitude >= 0.0) {
                // Negative longitudes wrap into 0..360. Example: -10 becomes 350, which is column
                // 1400.
                ICOL = (int) Math.floor(longitude * 4);
            } else {
                ICOL = (int) Math.floor((longitude + longitudeOffset) * 4);
            }
            // Calculate byte position in file
            int ind = ((IROW * fileRows) + ICOL) * 2;
            // Read byte from file
            short offset = 0;
            try {
                offset = getOffsetFromFileWW15MGH(ind);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            // Integer division truncates toward zero: 1234 gives 12 and -1234 gives -12. A failed
            // read returns 0.
            return offset / 100;
        } else {
            return 0;
        }
    }

    /**
     * Most significant first convention
     */
    private short getOffsetFromFileWW15MGH(int ind) throws IOException {
        // Each lookup rewinds the shared stream and skips from its start, so calls must not run
        // concurrently.
        ww15mghFile.reset();
        ww15mghFile.skip(ind);
        byte[] bytes = new byte[2];
        ww15mghFile.read(bytes);

        // Bytes are made unsigned before being combined, so 0x12, 0x34 gives 0x1234. The cast back
        // to short restores the sign, so 0xFF, 0x38 gives -200.
        return (short) (((bytes[0] < 0 ? bytes[0] + 256 : bytes[0]) << 8)
                + (bytes[1] < 0 ? bytes[1] + 256 : bytes[1]));
    }
}
