/*
 * Returns the operation's URI when its matching result reports exactly one affected row. Any other
 * count, zero included, gives null.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import com.annimon.stream.function.BiFunction;

public final class ResultOperationUriSelector implements BiFunction {
   public static final ResultOperationUriSelector INSTANCE = new ResultOperationUriSelector();

   @Override
   public final Object apply(Object result, Object operation) {
      return ((ContentProviderResult)result).count == 1?((ContentProviderOperation)operation).getUri():null;
   }
}
