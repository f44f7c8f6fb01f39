/*
 * Reads the held key from each ContentValues as a Long. The result is null when that key is absent
 * or its value cannot be converted.
 */
package app.archive.segments;

import android.content.ContentValues;
import com.annimon.stream.function.Function;

public final class ContentValuesLongGetter implements Function {
   public final String key;

   public ContentValuesLongGetter(String key) {
      this.key = key;
   }

   @Override
   public final Object apply(Object values) {
      return ((ContentValues)values).getAsLong(this.key);
   }
}
