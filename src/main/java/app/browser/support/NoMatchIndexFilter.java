/*
 * Predicate on android.util.Pair entries that keeps those whose first element is -1, the same
 * value CustomActionMatcher and FirstMatchIndexFinder use for no match.
 */
package app.browser.support;

import android.util.Pair;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.Predicate;

public final class NoMatchIndexFilter implements Predicate
{
    public static final NoMatchIndexFilter INSTANCE = new NoMatchIndexFilter();

    public NoMatchIndexFilter() {
        super();
    }

    @Override
    public boolean test(final Object pairObj) {
        final Pair indexedItem = (Pair) pairObj;
        final String tag = PlayerMediaBrowserService.TAG;
        // first is cast and unboxed, so a null throws NullPointerException and a value that is not
        // an Integer throws ClassCastException.
        return (int) indexedItem.first == -1;
    }
}
