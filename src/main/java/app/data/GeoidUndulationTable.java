/*
 * Returns a signed 16-bit grid value from a raw resource, divided by 100, for a latitude and
 * longitude. getUndulation maps the position to a byte offset, and readShortAt rewinds the one
 * stream opened in the constructor, skips to that offset and decodes two bytes, so each lookup
 * relies on reset() going back to the start.
 */
package app.data;

import android.content.res.Resources;

import com.alvedor.rufus.R;

import java.io.IOException;
import java.io.InputStream;

import app.download.FileLogger;

public class GeoidUndulationTable {
    private static final String TAG = "a";
    private InputStream stream;

    public GeoidUndulationTable(Resources res) {
        stream = res.openRawResource(R.raw.ww15mgh);
    }

    /**
     * Decodes big-endian: bytes 0xFF and 0x38 become 255 and 56, giving 65336, which the short
     * cast turns into -200.
     */
    private short readShortAt(int index) throws IOException {
        stream.reset();
        stream.skip(index);
        byte[] buffer = new byte[2];
        stream.read(buffer);
        int high = buffer[0];
        int low = buffer[1];
        if( high < 0 ) high = 256 + high; else high = buffer[0];
        if( low < 0 ) low = 256 + low; else low = buffer[1];
        return (short) (((high) << 8) + low);
    }

    public int getUndulation(double latitude, double longitude) {
        if( stream == null ) {
            return 0;
        }

        int blocksPerRow = 1440;
        // 90 -(+/-) -> 0-180
        int y = (int) Math.floor(4 * (90.0 - latitude));
        // 0-360
        longitude = (longitude >= 0.0 ? longitude : 360.0 + longitude);
        int x = (int) Math.floor(4 * longitude);
        // Rows of 1440 cells of 0.25 degrees run down from latitude 90; e.g. latitude 45,
        // longitude -90 gives y 180, x 1080, block 260280 and byte offset 520560.
        int blockNumber = blocksPerRow * y + x;
        int filePosition = blockNumber * 2;
        // undulation is stored as short (2 octets, -32,768 to 32,767)
        // Each block covers 0.25 x 0.25 degrees
        // Divide by 100 (integer division)
        short undulation = 0;
        try {
            undulation = readShortAt(filePosition);
        } catch (IOException ex) {
            FileLogger.error(TAG, ex.toString());
        }
        // Integer division truncates toward zero, so -250 gives -2; a failed read returns 0.
        return undulation/100;
    }
}
