package schedule.ui;

import android.text.TextUtils;

public final class NonEmptyStringPredicate implements w1.a0_2<String> {
  public static final NonEmptyStringPredicate INSTANCE = new NonEmptyStringPredicate();
  
  @Override
  public final boolean test(String s) {
    // Rejects both null and empty strings.
    return !TextUtils.isEmpty(s);
  }
}
