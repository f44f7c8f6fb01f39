/*
 * An indexed mapping function that labels each Icon with its position, for example "3 - " followed
 * by the icon's toString text.
 */
package app.browser.support;

import android.graphics.drawable.Icon;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.IndexedFunction;

public final class IconLabelFormatter implements IndexedFunction
{
    public static final IconLabelFormatter INSTANCE = new IconLabelFormatter();

    @Override
    public Object apply(int value, Object o)
    {
        final Icon imageIcon = (Icon) o;
        final String tag = PlayerMediaBrowserService.TAG;
        // String concatenation calls toString on the icon and gives "null" for a null element.
        return value + " - " + imageIcon;
    }
}
