/*
 * A stream array factory that allocates a String array of the requested length, so toArray results
 * can be cast to String[]; one shared instance serves all callers.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction
{
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public Object apply(int value)
    {
        final String tag = PlayerMediaBrowserService.TAG;
        return new String[value];
    }
}
