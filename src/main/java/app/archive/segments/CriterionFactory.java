/*
 * Makes a new pair only for Boolean values; every other pair, including one with a null value, is
 * returned as it came. Example: (column, true) gives (column, 1) and (column, false) gives
 * (column, 0).
 */
package app.archive.segments;

import android.util.Pair;

import com.annimon.stream.function.Function;

/**
 * Turns a (column, value) pair into the criterion that compares the stored value. Booleans are
 * compared as 1 or 0, the way they are stored.
 */
public final class CriterionFactory implements Function {
   public static final CriterionFactory INSTANCE = new CriterionFactory();

   @Override
   public final Object apply(Object value) {
      final Pair pair = (Pair)value;
      if (pair.second instanceof Boolean) {
         return Pair.create(pair.first, (Boolean)pair.second ? 1 : 0);
      }
      return pair;
   }
}
