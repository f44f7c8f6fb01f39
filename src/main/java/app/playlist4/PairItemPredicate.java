/*
 * Shared predicate that passes a Pair whose second element is a PlaylistEntryItem. A null second
 * fails the test, and an input that is not a Pair throws ClassCastException.
 */
package app.playlist4;

import android.util.Pair;
import com.annimon.stream.function.Predicate;

public final class PairItemPredicate implements Predicate {

    public static final PairItemPredicate INSTANCE =
            new PairItemPredicate();

    @Override
    public boolean test(final Object item) {
        return ((Pair<?, ?>) item).second instanceof PlaylistEntryItem;

    }
}
