/*
 * Turns a row index into the long held in one column of a cursor, so that the cursor rows can be
 * read as an indexed sequence of longs.
 */
package app.media.queue;

import android.database.Cursor;
import com.annimon.stream.function.IntToLongFunction;

public final class CursorLongReader implements IntToLongFunction {

    public final Cursor cursor;
    public final int columnIndex;

    public CursorLongReader(Cursor cursor, int columnIndex) {
        this.cursor = cursor;
        this.columnIndex = columnIndex;
    }

    @Override
    public long applyAsLong(int index) {
        final Cursor cursor = this.cursor;
        final int columnIndex = this.columnIndex;
        // The cursor passed in is repositioned on each call, so any other reader of the same
        // cursor afterwards sees the last index read.
        cursor.moveToPosition(index);
        return cursor.getLong(columnIndex);
    }
}
