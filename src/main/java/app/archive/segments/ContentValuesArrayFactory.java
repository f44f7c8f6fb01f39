package app.archive.segments;

import android.content.ContentValues;

public final class ContentValuesArrayFactory implements w1.o_2 {
   public static final ContentValuesArrayFactory INSTANCE = new ContentValuesArrayFactory();

   @Override
   public final Object a(int flags) {
      return new ContentValues[flags];
   }
}
