/*
 * Reads the uri field of each operation result. It is set for inserts and null for results that
 * hold only a count.
 */
package app.archive.segments;

import android.content.ContentProviderResult;
import com.annimon.stream.function.Function;

public final class ResultUriExtractor2 implements Function {
   public static final ResultUriExtractor2 INSTANCE = new ResultUriExtractor2();

   @Override
   public final Object apply(Object result) {
      return ((ContentProviderResult)result).uri;
   }
}
