/*
 * Extracts the Integer first element of an android.util.Pair and ignores the second. A null first
 * element passes through as null.
 */
package app.playlist4;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class PairFirstFunction implements Function<Pair<Integer, ?>, Integer> {

    public static final PairFirstFunction INSTANCE = new PairFirstFunction();

    @Override
    public final Integer apply(Pair<Integer, ?> input) {
        return input.first;
    }
}
