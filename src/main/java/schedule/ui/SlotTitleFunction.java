package schedule.ui;

import com.annimon.stream.function.Function;

/**
 * Returns the entry's key unchanged. It holds no state, so the single INSTANCE is shared.
 */
public final class SlotTitleFunction implements Function<ListEntry, String> {
  public static final SlotTitleFunction INSTANCE = new SlotTitleFunction();
  
  @Override
  public final String apply(ListEntry entry) {
    return entry.key;
  }
}
