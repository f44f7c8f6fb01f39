package app.detail;

import android.content.ContentValues;

import util.function.i_2;

// Reads a Long column from a ContentValues row
public final class ContentValueLookup
        implements i_2 {

    public final String key;

    public ContentValueLookup(final String key_) {
        key = key_;
    }

    @Override
    public final Object apply(final Object o_) {
        // Returns null when the key is absent or its value cannot be read as a Long.
        return ((ContentValues) o_).getAsLong(key);
    }
}
