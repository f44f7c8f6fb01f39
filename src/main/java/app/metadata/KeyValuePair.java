/*
 * An immutable pair of strings carried as an ExoPlayer metadata entry. Two pairs are equal when
 * both fields match, and the pair can be sent through an Android Parcel. writeToParcel writes the
 * key and then the value, and the private Parcel constructor reads them back in that same order,
 * so the two methods must change together.
 */
package app.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import com.google.android.exoplayer2.metadata.Metadata;

public final class KeyValuePair implements Metadata.Entry {
    
    public final String key;
    public final String value;
    
    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || KeyValuePair.class != o.getClass()) return false;
        final KeyValuePair that = (KeyValuePair) o;
        // Either field may be null. Objects.equals treats two nulls as equal, and Objects.hash in
        // hashCode accepts nulls, so equal pairs always hash alike.
        return Objects.equals(this.key, that.key)
                && Objects.equals(this.value, that.value);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.key);
        parcel.writeString(this.value);
    }

    /**
     * The Parcelable contract requires this static field; the Android framework looks it up by
     * name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {
        @Override
        public KeyValuePair createFromParcel(Parcel in) {
            return new KeyValuePair(in);
        }

        @Override
        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };

    private KeyValuePair(Parcel in) {
        this.key = in.readString();
        this.value = in.readString();
    }

}
