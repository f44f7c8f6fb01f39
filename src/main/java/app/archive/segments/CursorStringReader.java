package app.archive.segments;

import android.database.Cursor;

public final class CursorStringReader implements w1.o_2 {
   public final Cursor cursor;
   public final int columnIndex;

   public CursorStringReader(Cursor cursor, int columnIndex) {
      this.cursor = cursor;
      this.columnIndex = columnIndex;
   }

   @Override
   public final Object a(int position) {
      return this.cursor.moveToPosition(position)?this.cursor.getString(this.columnIndex):null;
   }
}
