/*
 * A predicate over indexed pairs that keeps a pair only when its second element is a non-null Long
 * of zero or more.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.IntPair;
import com.annimon.stream.function.Predicate;

public final class NonNegativeIdPredicate implements Predicate
{
    public static final NonNegativeIdPredicate INSTANCE = new NonNegativeIdPredicate();

    @Override
    public boolean test(Object o)
    {
        final IntPair item = (IntPair) o;
        final String tag = PlayerMediaBrowserService.TAG;
        // The second element must be a Long or null; any other type throws ClassCastException.
        final Long itemValue = (Long) item.getSecond();
        return itemValue != null && itemValue >= 0L;
    }
}
