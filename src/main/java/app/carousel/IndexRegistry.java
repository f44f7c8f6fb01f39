package app.carousel;

import ui.statustoken.StatusToken;

import util.function.j_2;

public final class IndexRegistry implements j_2 {

    public static final IndexRegistry instance = new IndexRegistry();

    public IndexRegistry() {}

    @Override
    public final void a(final int index, final Object param) {
        final StatusToken token = (StatusToken) param;
        LiveSegmentFragment.tokenCache.put(token, index);
    }
}
