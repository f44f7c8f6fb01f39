package app.playlist4;

import android.util.Pair;

/**
 * True when the pair's second value is an entry item. A non-Pair input throws.
 */
public final class PairItemPredicate implements w1.a0_2 {

    public static final PairItemPredicate INSTANCE =
            new PairItemPredicate();

    @Override
    public boolean test(final Object item) {
        return ((Pair<?, ?>) item).second instanceof PlaylistEntryItem;

    }
}
