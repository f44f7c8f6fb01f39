package app.browser.support;

import android.graphics.drawable.Icon;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import util.function.k_2;

/**
 * Joins the number and the icon's string form with " - ". Example: 3 gives "3 - " followed by the
 * icon's toString().
 */
public final class IconLabelFormatter implements k_2
{
    public static final IconLabelFormatter INSTANCE = new IconLabelFormatter();

    @Override
    public Object a(int value, Object o)
    {
        final Icon imageIcon = (Icon) o;
        final String tag = PlayerMediaBrowserService.TAG;
        return value + " - " + imageIcon;
    }
}
