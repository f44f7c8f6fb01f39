/*
 * Shared stateless predicate for dropping blank entries: null and "" pass, while " " does not,
 * because TextUtils.isEmpty does not trim.
 */
package text;

import android.text.TextUtils;

import com.annimon.stream.function.Predicate;

/**
 * True for a null or empty string.
 */
public final class EmptyStringPredicate implements Predicate<String> {
    public static final EmptyStringPredicate INSTANCE = new EmptyStringPredicate();

    @Override
    public boolean test(String value) {
        return TextUtils.isEmpty(value);
    }
}
