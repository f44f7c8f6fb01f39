package app.playlist4;

import android.util.Pair;

import util.function.i_2;

public final class PairSecondExtractor implements i_2<Pair<?, Integer>, Integer> {
    public static final PairSecondExtractor INSTANCE = new PairSecondExtractor();

    /**
     * Returns the pair's second element unchanged; a null passes through.
     */
    @Override
    public final Integer apply(final Pair<?, Integer> p) {
        return p.second;
    }
}
