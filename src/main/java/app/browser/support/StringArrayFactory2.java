/*
 * IntFunction that creates a String array of the requested length with all elements null; a
 * negative length throws NegativeArraySizeException, and the stateless INSTANCE is shared.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory2 implements IntFunction {

    public static final StringArrayFactory2 INSTANCE = new StringArrayFactory2();

    @Override
    public final Object apply(int i) {
        String tag = PlayerMediaBrowserService.TAG;
        return new String[i];
    }

    public StringArrayFactory2() {}
}
