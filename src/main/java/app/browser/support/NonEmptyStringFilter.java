/*
 * Stateless predicate that keeps strings that are neither null nor zero length.
 */
package app.browser.support;

import android.content.UriMatcher;
import android.text.TextUtils;

import com.annimon.stream.function.Predicate;

public final class NonEmptyStringFilter implements Predicate<String> {
    public static final NonEmptyStringFilter INSTANCE = new NonEmptyStringFilter();

    public NonEmptyStringFilter() {
    }

    @Override
    public boolean test(String string) {
        final UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;

        // TextUtils.isEmpty is true for null and "", so whitespace-only strings still pass.
        return !TextUtils.isEmpty(string);
    }
}
