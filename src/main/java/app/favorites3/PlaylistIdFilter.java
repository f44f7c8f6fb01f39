/*
 * Matches an indexed ContentValues pair whose named column equals a given playlist id. The handler
 * uses it to find the preselected playlist's position.
 */
package app.favorites3;

import android.content.ContentValues;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Predicate;

public final class PlaylistIdFilter implements Predicate<IntPair> {
    public final String column;
    public final long id;

    public PlaylistIdFilter(String column, long id) {
        this.column = column;
        this.id = id;
    }

    @Override
    public final boolean test(IntPair indexedValue) {
        // The second element of the pair is the ContentValues, and its Long is unboxed for the
        // equality check.
        return ((ContentValues) indexedValue.getSecond()).getAsLong(column) == id;
    }
}
