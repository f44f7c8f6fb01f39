package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import id3.Id3Payload;

import com.annimon.stream.function.Predicate;

/**
 * Keeps payloads with at least one data byte; null and zero-length data are both rejected.
 */
public final class HasDataFilter implements Predicate
{
    public static final HasDataFilter INSTANCE = new HasDataFilter();

    public HasDataFilter() {
        super();
    }

    @Override
    public boolean test(final Object item) {
        final Id3Payload payload = (Id3Payload) item;
        final String tag = PlayerMediaBrowserService.TAG;
        return payload.data != null && payload.data.length > 0;
    }
}
