/*
 * Stateless function that upper-cases strings using Locale.ENGLISH, so the result does not change
 * with the device locale. A null input throws NullPointerException.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseMapper2 implements Function<String, String> {

    /** Stateless singleton */
    public static final UpperCaseMapper2 INSTANCE = new UpperCaseMapper2();

    public UpperCaseMapper2() {
    }

    @Override
    public String apply(String string) {
        final String TAG = PlayerMediaBrowserService.TAG;

        return string.toUpperCase(Locale.ENGLISH);
    }
}
