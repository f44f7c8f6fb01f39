/*
 * IntFunction that returns a new LastFmUtil.Scrobble array of the requested length with every slot
 * null; the single INSTANCE holds no state, so callers share it.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.json.LastFmUtil;

import com.annimon.stream.function.IntFunction;

public final class ItemArrayFactory implements IntFunction {

    public static final ItemArrayFactory INSTANCE = new ItemArrayFactory();

    @Override
    public final Object apply(int i) {
        String tag = PlayerMediaBrowserService.TAG;
        return new LastFmUtil.Scrobble[i];
    }

    public ItemArrayFactory() {}
}
