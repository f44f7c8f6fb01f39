/*
 * Builds one playlist item from the cursor's current row by copying the named columns into content
 * values. The position argument is ignored, so the caller must move the cursor to the row first.
 */
package app.playlist2;

import android.content.ContentValues;
import android.database.Cursor;

import app.util2.CursorUtils;

import com.annimon.stream.function.IntFunction;

public final class CursorItemFactory implements IntFunction {

    public final PlaylistAdapter adapter;
    public final Cursor cursor;
    public final String[] columns;

    public CursorItemFactory(PlaylistAdapter adapter, Cursor cursor, String[] columns) {
        this.adapter = adapter;
        this.cursor = cursor;
        this.columns = columns;
    }

    @Override
    public final Object apply(int position) {
        PlaylistAdapter adapter = this.adapter;
        Cursor cursor = this.cursor;
        String[] columns = this.columns;
        ContentValues values = CursorUtils.cursorToContentValues(cursor, columns);
        PlaylistItem item = new PlaylistItem(null, values);
        // Example: with breaks enabled, a row with no start offset gives a disabled item; with
        // breaks off, every item is enabled.
        item.setEnabled(!adapter.breaksEnabled || item.getStartOffset() != null);
        return item;
    }
}
