/*
 * Value extractor returning a pair's second integer; it is the value function for the column map
 * that DownloadStatusTask builds.
 */
package app.playlist4;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class PairSecondExtractor implements Function<Pair<?, Integer>, Integer> {
    public static final PairSecondExtractor INSTANCE = new PairSecondExtractor();

    @Override
    public final Integer apply(final Pair<?, Integer> p) {
        return p.second;
    }
}
