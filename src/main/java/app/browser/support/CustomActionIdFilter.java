/*
 * Predicate that FlagOrKeyResolver uses to pick, from a set of playback custom actions, the one
 * whose action string equals the given id.
 */
package app.browser.support;

import android.support.v4.media.session.PlaybackStateCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.Predicate;

// Matches a custom action by its id
public final class CustomActionIdFilter implements Predicate
{
    public final Object expectedId;

    public CustomActionIdFilter(Object key)
    {
        expectedId = key;
    }

    @Override
    public boolean test(final Object action) {
        final PlaybackStateCompat.CustomAction customAction = (PlaybackStateCompat.CustomAction) action;
        final String tag = PlayerMediaBrowserService.TAG;
        // equals is called on the expected id, so a null key throws NullPointerException, while a
        // null action string simply fails to match.
        return expectedId.equals
        (
            customAction.getAction()
        );
    }
}
