package app.playlist4;

import android.util.Pair;

import util.function.i_2;

public final class PairFirstExtractor implements i_2<Pair<String, ?>, String> {
    public static final PairFirstExtractor INSTANCE = new PairFirstExtractor();

    /**
     * Returns the pair's first element, a String key, unchanged.
     */
    @Override
    public final String apply(final Pair<String, ?> p) {
        return p.first;
    }
}
