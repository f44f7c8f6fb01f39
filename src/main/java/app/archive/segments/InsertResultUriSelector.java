/*
 * Pairs an operation result with its operation and returns the operation's URI only when exactly
 * one row was affected. Any other count, including zero, yields null.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import com.annimon.stream.function.BiFunction;

public final class InsertResultUriSelector implements BiFunction {
   public static final InsertResultUriSelector INSTANCE = new InsertResultUriSelector();

   @Override
   public final Object apply(Object result, Object operation) {
      return ((ContentProviderResult)result).count == 1?((ContentProviderOperation)operation).getUri():null;
   }
}
