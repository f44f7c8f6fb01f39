/*
 * Builds an insert for each indexed ContentValues, stamping it with the held timestamp. The row's
 * position is the base position plus the pair's index. For example, base 5 and index 2 give 7,
 * while a base of -1 stays -1 for every row.
 */
package app.archive.segments;

import android.content.ContentValues;
import com.annimon.stream.function.Function;
import com.annimon.stream.IntPair;

public final class IndexedValuesMapper implements Function {
   public final int position;
   public final long timestamp;

   public IndexedValuesMapper(int position, long timestamp) {
      this.position = position;
      this.timestamp = timestamp;
   }

   @Override
   public final Object apply(Object value) {
      IntPair indexed = (IntPair)value;
      return ContentOperations.newInsertOperation((ContentValues)indexed.getSecond(), this.timestamp, this.position != -1?this.position + indexed.getFirst():-1);
   }
}
