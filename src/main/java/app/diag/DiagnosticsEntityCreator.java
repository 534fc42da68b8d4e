/*
 * Rebuilds a FavaDiagnosticsEntity from a SafeParcel-encoded Parcel by reading tagged fields up to
 * the object's end position and then passing them to the constructor. newArray supplies the typed
 * array that Parcelable needs.
 */
package app.diag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class DiagnosticsEntityCreator implements Parcelable.Creator<FavaDiagnosticsEntity> {

    @Override
    public final FavaDiagnosticsEntity createFromParcel(Parcel parcel) {
        FavaDiagnosticsEntity favaDiagnosticsEntity;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        int i = 0;
        int i2 = 0;
        // Fields may arrive in any order. Fields 1 and 3 are ints and field 2 is a String, passed
        // to the constructor in that order. Absent fields keep 0 or null, and unknown ids are
        // skipped.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    i = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    i2 = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the declared end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        favaDiagnosticsEntity = new FavaDiagnosticsEntity(i, str, i2);
        return favaDiagnosticsEntity;
    }

    @Override
    public final FavaDiagnosticsEntity[] newArray(int i) {
        FavaDiagnosticsEntity[] favaDiagnosticsEntityArr;
        favaDiagnosticsEntityArr = new FavaDiagnosticsEntity[i];
        return favaDiagnosticsEntityArr;
    }
}
