/*
 * Matches ContentValues rows whose named column reads as 0.
 */
package app.favorites3;

import android.content.ContentValues;

import com.annimon.stream.function.Predicate;

public final class ColumnIsZeroPredicate implements Predicate<ContentValues> {

    public final String column;

    public ColumnIsZeroPredicate(String column) {
        this.column = column;
    }

    @Override
    public final boolean test(ContentValues values) {
        // getAsLong returns a Long, which is unboxed for the comparison with 0L.
        return values.getAsLong(column) == 0L;
    }

}
