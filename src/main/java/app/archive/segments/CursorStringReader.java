/*
 * Reads one String column at a given row position by moving the held cursor there first. The
 * cursor is shared and is left at that row afterwards.
 */
package app.archive.segments;

import android.database.Cursor;
import com.annimon.stream.function.IntFunction;

public final class CursorStringReader implements IntFunction {
   public final Cursor cursor;
   public final int columnIndex;

   public CursorStringReader(Cursor cursor, int columnIndex) {
      this.cursor = cursor;
      this.columnIndex = columnIndex;
   }

   @Override
   public final Object apply(int position) {
      // moveToPosition returns false for positions before the first row or past the last. Those
      // positions yield null instead of throwing.
      return this.cursor.moveToPosition(position)?this.cursor.getString(this.columnIndex):null;
   }
}
