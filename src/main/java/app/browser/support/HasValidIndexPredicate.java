/*
 * Stateless int predicate that treats -1 as the "not found" marker. It is shared through INSTANCE.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.IntPredicate;

/**
 * Evaluates if an index found in a collection is valid.
 */
public final class HasValidIndexPredicate implements IntPredicate {

    public static final HasValidIndexPredicate INSTANCE = new HasValidIndexPredicate();

    public HasValidIndexPredicate() {
    }

    @Override
    public boolean test(int index) {
        final String TAG = PlayerMediaBrowserService.TAG;

        // Only -1 is rejected. Any other value passes, including other negative numbers such as
        // -2.
        return index != -1;
    }
}
