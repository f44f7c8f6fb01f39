/*
 * Used as a BiFunction over batch results and their operations, taken pairwise in the same order.
 * Example: a count of 2 gives the operation's URI; a count of 0, or a result with no count, gives
 * null.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import com.annimon.stream.function.BiFunction;

public final class ChangedUriSelector implements BiFunction {
   public static final ChangedUriSelector INSTANCE = new ChangedUriSelector();

   @Override
   public final Object apply(Object result, Object operation) {
      // The operation's uri when it changed at least one row, otherwise null.
      final Integer count = ((ContentProviderResult)result).count;
      return count != null && count > 0 ? ((ContentProviderOperation)operation).getUri() : null;
   }
}
