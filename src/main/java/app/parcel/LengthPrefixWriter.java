/*
 * Reserves a zero int where the blob starts; writeLength, called after the blob is written,
 * overwrites it with the byte count from that int's start to the current position, then moves back
 * to the end.
 */
package app.parcel;

import android.os.Parcel;

public class LengthPrefixWriter {
    private final Parcel parcel;
    private final int lengthPosition;

    public LengthPrefixWriter(Parcel parcel) {
        this.parcel = parcel;
        this.lengthPosition = this.parcel.dataPosition();
        this.parcel.writeInt(0);
    }

    public void writeLength() {
        final int end = this.parcel.dataPosition();
        this.parcel.setDataPosition(this.lengthPosition);
        this.parcel.writeInt(end - this.lengthPosition);
        this.parcel.setDataPosition(end);
    }
}
