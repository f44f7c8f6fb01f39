package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

/**
 * Returns a new String array of exactly the requested length.
 */
public final class StringArrayFactory implements w1.o_2
{
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public Object a(int value)
    {
        final String tag = PlayerMediaBrowserService.TAG;
        return new String[value];
    }
}
