/*
 * Returns the value half of a (column, value) pair, such as those CriterionFactory produces; the
 * column half is dropped.
 */
package app.archive.segments;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class CriterionArgumentExtractor implements Function {
   public static final CriterionArgumentExtractor INSTANCE = new CriterionArgumentExtractor();

   @Override
   public final Object apply(Object value) {
      // A null value is compared inline as NULL and binds no argument.
      return ((Pair)value).second;
   }
}
