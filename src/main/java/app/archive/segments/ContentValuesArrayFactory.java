/*
 * Allocates a ContentValues array of the requested size, letting Stream.toArray return
 * ContentValues[] rather than Object[].
 */
package app.archive.segments;

import android.content.ContentValues;
import com.annimon.stream.function.IntFunction;

public final class ContentValuesArrayFactory implements IntFunction {
   public static final ContentValuesArrayFactory INSTANCE = new ContentValuesArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new ContentValues[flags];
   }
}
