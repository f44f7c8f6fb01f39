/*
 * Maps a bundle to the difference between the start offset stored in it and a fixed position, for
 * use as a stream mapping function.
 */
package app.browser.support;

import android.os.Bundle;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.episode.MediaSessionCallback;

import app.util.AppHelpers;

import com.annimon.stream.function.Function;

public final class BundlePositionMapper implements Function
{
    public final long position;

    public BundlePositionMapper(long position)
    {
        this.position = position;
    }

    @Override
    public Object apply(Object o)
    {
        final Bundle bundle = (Bundle) o;
        final String tag = PlayerMediaBrowserService.TAG;
        final Long offset = AppHelpers.getBundleLong(bundle, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
        // A missing offset gives null instead of a number; otherwise an offset of 5000 and a
        // position of 2000 give 3000.
        return offset == null ? null : offset - position;
    }
}
