package app.archive.segments;

import android.text.TextUtils;

import util.function.a0_2;

public final class NonEmptyStringPredicate implements a0_2<String> {

    public static final NonEmptyStringPredicate INSTANCE = new NonEmptyStringPredicate();

    @Override
    public boolean test(String s) {
        // Null and empty strings both fail this test.
        return !TextUtils.isEmpty(s);
    }
}
