/*
 * Turns an indexed candidate into its index when it matches a target, or into -1 when it does not;
 * FirstMatchIndexFinder feeds it (index, item) pairs. A candidate is either a long flag mask or a
 * playback custom action, and the target's type decides which kind can match.
 */
package app.browser.support;

import android.support.v4.media.session.PlaybackStateCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.ToIntFunction;

public final class CustomActionMatcher implements ToIntFunction
{
    public final Object target;

    public CustomActionMatcher(Object targetId)
    {
        target = targetId;
    }

    @Override
    public int applyAsInt(final Object optionalObj) {
        final Object universalTarget = target;
        final IntPair option = (IntPair) optionalObj;
        final String tag = PlayerMediaBrowserService.TAG;
        final int index = option.getFirst();
        final Object item = option.getSecond();
        if (item instanceof Long) {
            // A Long target matches a Long item when they share a bit: target 4 with item 6 at
            // index 2 gives 2, and target 4 with item 8 gives -1. A String target never matches a
            // Long item.
            if (universalTarget instanceof Long && 0L != ((long) universalTarget & (long) item)) {
                return index;
            }
        }
        else {
            if (!(item instanceof PlaybackStateCompat.CustomAction)) {
                // Items that are neither Long nor CustomAction throw.
                throw new IllegalStateException();
            }
            if (universalTarget instanceof String && ((PlaybackStateCompat.CustomAction) item).getAction().equals(universalTarget)) {
                return index;
            }
        }
        return -1;
    }
}
