package schedule.ui;

import android.util.Pair;

public final class PairFirstFunction implements w1.i_2<Pair<Integer, ?>, Integer> {
  public static final PairFirstFunction INSTANCE = new PairFirstFunction();
  
  @Override
  public final Integer apply(Pair<Integer, ?> pair) {
    // Keeps only the first element and ignores the second.
    return pair.first;
  }
}
