/*
 * apply casts its argument to ContentValues and reads the key column; getAsLong yields null when
 * the column is missing or cannot be converted.
 */
package app.detail;

import android.content.ContentValues;

import com.annimon.stream.function.Function;

// Reads a Long column from a ContentValues row
public final class ContentValueLookup
        implements Function {

    public final String key;

    public ContentValueLookup(final String key_) {
        key = key_;
    }

    @Override
    public final Object apply(final Object o_) {
        return ((ContentValues) o_).getAsLong(key);
    }
}
