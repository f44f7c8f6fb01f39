package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.Locale;

import util.function.i_2;

/**
 * Upper-cases with Locale.ENGLISH so the result does not depend on the device locale.
 */
public final class UpperCaseMapper implements i_2
{
    public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

    @Override
    public Object apply(Object o)
    {
        final String item = (String) o;
        final String tag = PlayerMediaBrowserService.TAG;
        return item.toUpperCase(Locale.ENGLISH);
    }
}
