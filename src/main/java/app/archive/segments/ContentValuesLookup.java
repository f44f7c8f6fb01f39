/*
 * Maps a key to a pair of that key and its value in the held ContentValues; a missing key is
 * paired with null.
 */
package app.archive.segments;

import android.content.ContentValues;
import android.util.Pair;

import com.annimon.stream.function.Function;

public final class ContentValuesLookup implements Function<String, Pair<String, Object>> {

    public final ContentValues values;

    public ContentValuesLookup(ContentValues values) {
        this.values = values;
    }

    @Override
    public Pair<String, Object> apply(String s) {
        return Pair.create(s, values.get(s));
    }
}
