package app.channels;

import android.text.TextUtils;

public final class NonEmptyTextPredicate implements w1.a0_2<CharSequence> {
  public static final NonEmptyTextPredicate INSTANCE = new NonEmptyTextPredicate();

  @Override
  public final boolean test(final CharSequence charSequence) {
    return !TextUtils.isEmpty(charSequence);
  }
}
