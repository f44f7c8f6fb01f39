/*
 * Pulls the id stored under PlaylistEntryLoader.idAlias out of a ContentValues row as a primitive
 * long.
 */
package app.browser.support;

import android.content.ContentValues;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.ToLongFunction;

public final class IdColumnReader implements ToLongFunction
{
    public static final IdColumnReader INSTANCE = new IdColumnReader();

    public IdColumnReader() {
        super();
    }

    @Override
    public long applyAsLong(final Object row) {
        final String tag = PlayerMediaBrowserService.TAG;
        // getAsLong gives null when the key is absent or cannot be converted, and unboxing that
        // null throws NullPointerException.
        return ((ContentValues) row).getAsLong(PlaylistEntryLoader.idAlias);
    }
}
