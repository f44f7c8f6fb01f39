/*
 * Allocates a ContentProviderResult array of the requested size, so results collect as
 * ContentProviderResult[].
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import com.annimon.stream.function.IntFunction;

public final class ResultArrayFactory implements IntFunction {
   public static final ResultArrayFactory INSTANCE = new ResultArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new ContentProviderResult[flags];
   }
}
