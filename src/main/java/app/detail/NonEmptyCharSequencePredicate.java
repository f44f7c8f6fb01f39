package app.detail;

import android.text.TextUtils;

import util.function.a0_2;

public final class NonEmptyCharSequencePredicate
        implements a0_2 {

    public static final NonEmptyCharSequencePredicate INSTANCE = new NonEmptyCharSequencePredicate();

    @Override
    public final boolean test(final Object o_) {
        return !TextUtils.isEmpty((CharSequence) o_);
    }
}
