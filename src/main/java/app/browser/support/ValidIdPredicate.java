package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import util.function.q_2;

/**
 * Rejects only -1. Every other value passes, including other negative numbers.
 */
public final class ValidIdPredicate implements q_2
{
    public static final ValidIdPredicate INSTANCE = new ValidIdPredicate();

    @Override
    public boolean a(int i)
    {
        final String tag = PlayerMediaBrowserService.TAG;
        return i != -1;
    }
}
