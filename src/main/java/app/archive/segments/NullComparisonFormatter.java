/*
 * Formats a pair of column and value as an IS NOT comparison. For example, ("title", null) gives
 * "title IS NOT NULL", while ("title", "x") gives "title IS NOT ?", leaving the value to be bound
 * separately.
 */
package app.archive.segments;

import android.util.Pair;
import com.annimon.stream.function.Function;

public final class NullComparisonFormatter implements Function {
   public static final NullComparisonFormatter INSTANCE = new NullComparisonFormatter();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      return String.format("%s IS NOT %s", pair.first, pair.second == null?"NULL":"?");
   }
}
