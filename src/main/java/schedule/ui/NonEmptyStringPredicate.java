/*
 * Accepts strings that are neither null nor empty; SlotItem uses it to drop blank DJ names before
 * joining them.
 */
package schedule.ui;

import android.text.TextUtils;
import com.annimon.stream.function.Predicate;

public final class NonEmptyStringPredicate implements Predicate<String> {
  public static final NonEmptyStringPredicate INSTANCE = new NonEmptyStringPredicate();
  
  @Override
  public final boolean test(String s) {
    return !TextUtils.isEmpty(s);
  }
}
