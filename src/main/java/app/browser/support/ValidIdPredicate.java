/*
 * An int predicate that rejects only -1 and accepts every other value, including other negative
 * numbers; one shared instance serves all stream filters.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.IntPredicate;

public final class ValidIdPredicate implements IntPredicate
{
    public static final ValidIdPredicate INSTANCE = new ValidIdPredicate();

    @Override
    public boolean test(int i)
    {
        final String tag = PlayerMediaBrowserService.TAG;
        return i != -1;
    }
}
