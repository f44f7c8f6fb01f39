package schedule.ui;

/**
 * Returns the entry's key unchanged. It holds no state, so the single INSTANCE is shared.
 */
public final class SlotTitleFunction implements w1.i_2<ListEntry, String> {
  public static final SlotTitleFunction INSTANCE = new SlotTitleFunction();
  
  @Override
  public final String apply(ListEntry entry) {
    return entry.key;
  }
}
