/*
 * Pulls the uri field from an operation result, such as an inserted row's URI. The value is null
 * when the result carries only a count.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import com.annimon.stream.function.Function;

public final class ResultUriExtractor implements Function {
   public static final ResultUriExtractor INSTANCE = new ResultUriExtractor();

   @Override
   public final Object apply(Object result) {
      return ((ContentProviderResult)result).uri;
   }
}
