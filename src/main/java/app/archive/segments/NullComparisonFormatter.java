package app.archive.segments;

import android.util.Pair;

public final class NullComparisonFormatter implements w1.i_2 {
   public static final NullComparisonFormatter INSTANCE = new NullComparisonFormatter();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      return String.format("%s IS NOT %s", pair.first, pair.second == null?"NULL":"?");
   }
}
