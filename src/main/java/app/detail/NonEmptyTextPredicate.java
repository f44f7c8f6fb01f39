/*
 * Shared predicate keeping text that TextUtils sees as non-empty, so null and zero-length values
 * are rejected.
 */
package app.detail;

import android.text.TextUtils;

import com.annimon.stream.function.Predicate;

public final class NonEmptyTextPredicate
        implements Predicate {

    public static final NonEmptyTextPredicate INSTANCE = new NonEmptyTextPredicate();

    @Override
    public final boolean test(final Object o_) {
        return !TextUtils.isEmpty((CharSequence) o_);
    }
}
