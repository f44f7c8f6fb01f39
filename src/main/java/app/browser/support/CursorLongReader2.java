/*
 * Reads one long column of a cursor row by row, so a query result can be streamed by position.
 */
package app.browser.support;

import android.database.Cursor;

import com.annimon.stream.function.IntFunction;

// Lazy map from index to long
public final class CursorLongReader2 implements IntFunction
{
    public final Cursor cursor;
    public final int columnIndex;

    public CursorLongReader2(Cursor result, int columnIndex)
    {
        cursor = result;
        this.columnIndex = columnIndex;
    }

    @Override
    public Object apply(final int position)
    {
        final Cursor result = cursor;
        final int colIndex = columnIndex;
        // moveToPosition fails for positions before the first row or past the last, giving null; a
        // success also leaves the shared cursor on that row.
        if (!result.moveToPosition(position)) {
            return null;
        } else {
            return Long.valueOf(result.getLong(colIndex));
        }
    }
}
