package app.playlist3;

import android.database.Cursor;

import com.annimon.stream.function.IntFunction;

/**
 * Wraps a {@link android.database.Cursor} and reads the long value of a column at a given
 * position, or {@code null} if the cursor cannot move there.
 */
public final class CursorLongSupplier implements IntFunction {

    public final Cursor cursor;

    public final int columnIndex;


    public CursorLongSupplier(Cursor cursor, int columnIndex) {
        this.cursor = cursor;
        this.columnIndex = columnIndex;
    }


    @Override
    public final Object apply(int position) {
        final Cursor cursor = this.cursor;
        final int columnIndex = this.columnIndex;

        // Moves the cursor as a side effect. A position below zero, or at or past the row count,
        // gives null instead of throwing.
        if (!cursor.moveToPosition(position)) {
            return null;
        } else {
            return Long.valueOf(cursor.getLong(columnIndex));
        }
    }

}
