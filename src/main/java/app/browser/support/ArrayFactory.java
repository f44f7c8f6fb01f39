/*
 * Allocates typed Scrobble arrays of a requested length for stream collection, filled with nulls.
 * The shared INSTANCE holds no state, so one object serves every caller.
 */
package app.browser.support;

import app.json.LastFmUtil;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.IntFunction;

public final class ArrayFactory implements IntFunction<LastFmUtil.Scrobble[]> {

    public static final ArrayFactory INSTANCE = new ArrayFactory();

    public ArrayFactory() {
    }

    @Override
    public LastFmUtil.Scrobble[] apply(int length) {
        final String TAG = PlayerMediaBrowserService.TAG;

        return new LastFmUtil.Scrobble[length];
    }
}
