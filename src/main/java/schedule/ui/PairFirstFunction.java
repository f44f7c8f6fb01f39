/*
 * Extracts the Integer first element of a pair; ScheduleAdapter.setTokenValues uses it to turn
 * pairs into item positions.
 */
package schedule.ui;

import android.util.Pair;
import com.annimon.stream.function.Function;

public final class PairFirstFunction implements Function<Pair<Integer, ?>, Integer> {
  public static final PairFirstFunction INSTANCE = new PairFirstFunction();
  
  @Override
  public final Integer apply(Pair<Integer, ?> pair) {
    return pair.first;
  }
}
