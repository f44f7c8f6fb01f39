/*
 * Maps a ContentValues to the string form of one key's value, or to null when the key is absent.
 */
package app.archive.segments;

import android.content.ContentValues;

import com.annimon.stream.function.Function;

public final class ColumnStringMapper implements Function {
   public final String key;

   public ColumnStringMapper(String key) {
      this.key = key;
   }

   @Override
   public final Object apply(Object values) {
      return ((ContentValues)values).getAsString(this.key);
   }
}
