package app.archive.segments;

import android.content.ContentValues;

public final class ContentValuesLongGetter implements w1.i_2 {
   public final String key;

   public ContentValuesLongGetter(String key) {
      this.key = key;
   }

   @Override
   public final Object apply(Object values) {
      return ((ContentValues)values).getAsLong(this.key);
   }
}
