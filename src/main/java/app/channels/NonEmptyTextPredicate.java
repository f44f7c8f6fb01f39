/*
 * Predicate that passes text that is neither null nor zero-length; bindViewHolder uses it to
 * enable the segment info button.
 */
package app.channels;

import android.text.TextUtils;
import com.annimon.stream.function.Predicate;

public final class NonEmptyTextPredicate implements Predicate<CharSequence> {
  public static final NonEmptyTextPredicate INSTANCE = new NonEmptyTextPredicate();

  @Override
  public final boolean test(final CharSequence charSequence) {
    // Whitespace-only text counts as non-empty here.
    return !TextUtils.isEmpty(charSequence);
  }
}
