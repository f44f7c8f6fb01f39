package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import v1.k_2;

/**
 * Accepts an item only when its b field holds a non-null Long of zero or more. Zero passes.
 */
public final class NonNegativeIdPredicate implements w1.a0_2
{
    public static final NonNegativeIdPredicate INSTANCE = new NonNegativeIdPredicate();

    @Override
    public boolean test(Object o)
    {
        final k_2 item = (k_2) o;
        final String tag = PlayerMediaBrowserService.TAG;
        final Long itemValue = (Long) item.b;
        return itemValue != null && itemValue >= 0L;
    }
}
