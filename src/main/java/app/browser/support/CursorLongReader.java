/*
 * IntFunction that reads the long in columnIndex from the cursor row at a given position, moving
 * the held cursor on every call.
 */
package app.browser.support;

import android.database.Cursor;

import com.annimon.stream.function.IntFunction;

public final class CursorLongReader implements IntFunction {

    public final Cursor cursor;

    public final int columnIndex;

    @Override
    public final Object apply(int i) {
        Cursor cursor = this.cursor;
        int columnIndex = this.columnIndex;
        // A position outside the cursor's rows makes moveToPosition fail, so null comes back
        // instead of an exception.
        return cursor.moveToPosition(i) ? Long.valueOf(cursor.getLong(columnIndex)) : null;
    }

    public CursorLongReader(Cursor cursor, int columnIndex) {
        this.cursor = cursor;
        this.columnIndex = columnIndex;
    }
}
