/*
 * Shared predicate that passes only non-null, non-empty CharSequences; null counts as empty, and
 * other types fail the cast.
 */
package app.detail;

import android.text.TextUtils;

import com.annimon.stream.function.Predicate;

public final class NonEmptyCharSequencePredicate
        implements Predicate {

    public static final NonEmptyCharSequencePredicate INSTANCE = new NonEmptyCharSequencePredicate();

    @Override
    public final boolean test(final Object o_) {
        return !TextUtils.isEmpty((CharSequence) o_);
    }
}
