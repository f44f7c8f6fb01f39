package app.archive.segments;

import android.content.ContentValues;

public final class IndexedValuesMapper implements w1.i_2 {
   public final int position;
   public final long timestamp;

   public IndexedValuesMapper(int position, long timestamp) {
      this.position = position;
      this.timestamp = timestamp;
   }

   @Override
   public final Object apply(Object value) {
      v1.k_2 indexed = (v1.k_2)value;
      return InsertOperations.newInsertOperation((ContentValues)indexed.b, this.timestamp, this.position != -1?this.position + indexed.a_4:-1);
   }
}
