/*
 * Predicate on one key of a ContentValues. getAsLong also gives null for a value it cannot read as
 * a long, so such values pass as well.
 */
package app.archive.segments;

import android.content.ContentValues;

import com.annimon.stream.function.Predicate;

/**
 * Accepts values that have no value, or a null one, for the column.
 */
public final class ColumnFilter implements Predicate {
   public final String key;

   public ColumnFilter(String key) {
      this.key = key;
   }

   @Override
   public final boolean test(Object values) {
      return ((ContentValues)values).getAsLong(this.key) == null;
   }
}
