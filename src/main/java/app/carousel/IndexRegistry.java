/*
 * Records each status token's stream position into the fragment's shared static token cache, so a
 * token can later be mapped back to its index.
 */
package app.carousel;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.IndexedConsumer;

public final class IndexRegistry implements IndexedConsumer {

    public static final IndexRegistry instance = new IndexRegistry();

    public IndexRegistry() {}

    @Override
    public final void accept(final int index, final Object param) {
        final StatusToken token = (StatusToken) param;
        LiveSegmentFragment.tokenCache.put(token, index);
    }
}
