/*
 * Pairs a column name with -1; DownloadStatusTask uses it to give every queried column except the
 * reason column the same value.
 */
package app.playlist4;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class StringToPairMapper implements Function<String, Pair<String, Integer>> {
    public static final StringToPairMapper INSTANCE = new StringToPairMapper();

    @Override
    public final Pair<String, Integer> apply(final String t) {
        return Pair.create(t, -1);
    }
}
