/*
 * Array generator for stream toArray: returns a new String array of the requested length, and a
 * negative length throws NegativeArraySizeException.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.IntFunction;

public final class LocalStringArrayFactory implements IntFunction
{
    public static final LocalStringArrayFactory INSTANCE = new LocalStringArrayFactory();

    public LocalStringArrayFactory() {
        super();
    }

    @Override
    public Object apply(final int size) {
        final String tag = PlayerMediaBrowserService.TAG;
        return new String[size];
    }
}
