/*
 * SparseIntArray that can travel in a Parcel or Bundle. writeToParcel emits the pair count, then
 * all keys, then all values. CREATOR reads them back in exactly that order and re-inserts each
 * pair.
 */
package app.util2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public final class ParcelableSparseIntArray extends SparseIntArray implements Parcelable {
    public ParcelableSparseIntArray() {}
    public ParcelableSparseIntArray(final int initialCapacity) {
        super(initialCapacity);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ParcelableSparseIntArray> CREATOR = new Parcelable.Creator<ParcelableSparseIntArray>() {
        public ParcelableSparseIntArray createFromParcel(final Parcel in) {
            final ParcelableSparseIntArray sparseArray = new ParcelableSparseIntArray();
            final int numPairs = in.readInt();
            final int[] keys = new int[numPairs];
            final int[] values = new int[numPairs];
            // readIntArray expects the length written by writeIntArray to equal numPairs, so the
            // three fields must stay in the writer's order.
            in.readIntArray(keys);
            in.readIntArray(values);
            for(int i = 0; i < numPairs; ++i) {
                sparseArray.put(keys[i], values[i]);
            }
            return sparseArray;
        }

        public ParcelableSparseIntArray[] newArray(final int size) {
            return new ParcelableSparseIntArray[size];
        }
    };

    public void writeToParcel(final Parcel dest, final int flags) {
        final int[] keys = new int[size()];
        final int[] values = new int[size()];
        // Example: entries 3→7 and 1→5 sit in ascending key order, so the parcel holds 2, keys [1,
        // 3] and values [5, 7].
        for (int i = 0; i < size(); ++i) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }
        dest.writeInt(size());
        dest.writeIntArray(keys);
        dest.writeIntArray(values);
    }
}
