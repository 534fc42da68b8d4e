/*
 * Reads the int length prefix written by LengthPrefixWriter and records where the blob ends, so
 * skipToEnd can jump past fields left unread.
 */
package app.parcel;

import android.os.Parcel;

public class LengthPrefixReader {
    private final Parcel parcel;
    private final int endPosition;

    public LengthPrefixReader(Parcel parcel) {
        this.parcel = parcel;
        // dataPosition() is taken before readInt, matching the writer, whose length counts from
        // the start of the prefix.
        this.endPosition = this.parcel.dataPosition() + this.parcel.readInt();
    }

    /**
     * Skip to the end of this data blob.
     */
    public void skipToEnd() {
        this.parcel.setDataPosition(this.endPosition);
    }
}
