/*
 * Tests whether a string contains a fixed needle, case-sensitively; SlotItem.filter lowercases
 * both sides before calling it.
 */
package schedule.ui;

import com.annimon.stream.function.Predicate;

public final class ContainsPredicate implements Predicate<String> {
  public final String needle;
  
  public ContainsPredicate(String needle) {
    this.needle = needle;
  }
  
  @Override
  public final boolean test(String text) {
    return text.contains(needle);
  }
}
