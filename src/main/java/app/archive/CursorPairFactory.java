/*
 * Maps a row position to a pair of integers read from two fixed columns of a shared cursor, so it
 * can act as an index-to-value function in a stream.
 */
package app.archive;

import android.database.Cursor;
import android.util.Pair;

import com.annimon.stream.function.IntFunction;

public final class CursorPairFactory implements IntFunction<Pair<Integer,Integer>> {
    public final Cursor cursor;
    public final int idColumn;
    public final int valueColumn;

    public CursorPairFactory(Cursor cursor, int idColumn, int valueColumn) {
        this.cursor = cursor;
        this.idColumn = idColumn;
        this.valueColumn = valueColumn;
    }

    @Override
    public Pair<Integer, Integer> apply(int index) {
        Cursor c = cursor;
        // moveToPosition moves the shared cursor as a side effect, and a position outside the
        // result set yields null rather than a pair.
        return c.moveToPosition(index) ?
                Pair.create(c.getInt(idColumn), c.getInt(valueColumn)) : null;
    }
}
