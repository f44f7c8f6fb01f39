/*
 * Accepts a string only when it is neither null nor empty, as TextUtils.isEmpty defines it.
 */
package app.archive.segments;

import android.text.TextUtils;

import com.annimon.stream.function.Predicate;

public final class NonEmptyStringPredicate implements Predicate<String> {

    public static final NonEmptyStringPredicate INSTANCE = new NonEmptyStringPredicate();

    @Override
    public boolean test(String s) {
        return !TextUtils.isEmpty(s);
    }
}
