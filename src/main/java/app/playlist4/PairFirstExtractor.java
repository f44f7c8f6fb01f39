/*
 * Key extractor returning a pair's first string; DownloadStatusTask uses it as the key function
 * when collecting column pairs into a map.
 */
package app.playlist4;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class PairFirstExtractor implements Function<Pair<String, ?>, String> {
    public static final PairFirstExtractor INSTANCE = new PairFirstExtractor();

    @Override
    public final String apply(final Pair<String, ?> p) {
        return p.first;
    }
}
