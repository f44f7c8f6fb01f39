/*
 * Maps each pair of Integer and RecentEpisodeItem to its Integer first element, which is returned
 * as is even when null.
 */
package app.archive;

import android.util.Pair;

import androidx.annotation.Nullable;
import com.annimon.stream.function.Function;

 public final
class PairFirstIdMapper implements Function<Pair<Integer, RecentEpisodeItem>, Integer> {

    public static final PairFirstIdMapper INSTANCE = new PairFirstIdMapper();

    @Nullable
    @Override
    public Integer apply(Pair<Integer, RecentEpisodeItem> pair) {
        return pair.first;
    }
}
