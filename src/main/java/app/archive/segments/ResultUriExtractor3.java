/*
 * Extracts the uri field from an operation result, which is null when the result reports a count
 * instead.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import com.annimon.stream.function.Function;

public final class ResultUriExtractor3 implements Function {
   public static final ResultUriExtractor3 INSTANCE = new ResultUriExtractor3();

   @Override
   public final Object apply(Object result) {
      return ((ContentProviderResult)result).uri;
   }
}
