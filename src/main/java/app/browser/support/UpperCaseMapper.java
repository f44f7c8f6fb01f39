/*
 * Maps each string to upper case.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseMapper implements Function
{
    public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

    @Override
    public Object apply(Object o)
    {
        final String item = (String) o;
        final String tag = PlayerMediaBrowserService.TAG;
        // Locale.ENGLISH gives the same result on every device and avoids locale-specific rules
        // such as the Turkish dotted i.
        return item.toUpperCase(Locale.ENGLISH);
    }
}
