/*
 * Array generator for a stream's toArray: the shared INSTANCE returns a String array of the
 * requested length, so collected elements come back typed as String[].
 */
package app.episode;

import com.annimon.stream.function.IntFunction;

public final class SearchStringArrayFactory implements IntFunction {
    public static final SearchStringArrayFactory INSTANCE = new SearchStringArrayFactory();

    private SearchStringArrayFactory() {

    }

    @Override
    public final Object apply(final int count) {
        final String action = MediaSessionCallback.SKIP_TO_SEGMENT_BY_ID;
        // A zero count yields an empty array.
        return new String[count];
    }
}
