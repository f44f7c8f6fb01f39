/*
 * Rebuilds a DeviceStatus from a Parcel in a tagged-field layout. ParcelReader.readHeader yields
 * the end position, and each field starts with an int header that selects how it is read. Ids 2 to
 * 8 fill volume, mute, active input state, application metadata, standby state, the zzav value and
 * heartbeat. Other ids are skipped, and fields absent from the Parcel keep their defaults of 0,
 * false or null.
 */
package cast.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.zzav;
import app.cast2.ParcelReader;

public final class DeviceStatusCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        zzav volumeState = null;
        ApplicationMetadata applicationMetadata = null;
        boolean mute = false;
        int activeInputState = 0;
        int standbyState = 0;
        double heartbeat = 0.0;
        double volume = 0.0;

        // Fields may come in any order; a repeated id overwrites the value read earlier.
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((char) header) {
                // Example: header 0x00080002 casts to char 2, so the field is read as the volume
                // double.
                case 2:
                    volume = ParcelReader.readDouble(parcel, header);
                    break;
                case 3:
                    mute = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    activeInputState = ParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    applicationMetadata = ParcelReader.readParcelable(parcel, header, ApplicationMetadata.CREATOR);
                    break;
                case 6:
                    standbyState = ParcelReader.readInt(parcel, header);
                    break;
                case 7:
                    volumeState = ParcelReader.readParcelable(parcel, header, zzav.CREATOR);
                    break;
                case 8:
                    heartbeat = ParcelReader.readDouble(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped rather than rejected, so extra fields do not break
                    // decoding.
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        ParcelReader.validateEnd(parcel, end);
        // Constructor order differs from id order: metadata (id 5) comes before standby (id 6),
        // and the zzav value (id 7) before heartbeat (id 8).
        return new DeviceStatus(volume, mute, activeInputState, applicationMetadata, standbyState, volumeState, heartbeat);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceStatus[size];
    }
}
