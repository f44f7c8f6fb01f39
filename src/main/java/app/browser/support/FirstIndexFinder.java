/*
 * Reduces a stream of integers to one index. Each element goes through a FirstMatchIndexFinder
 * built from values, -1 results are dropped, and the first surviving int is returned, or -1. The
 * chain is lazy, so nothing past the first hit is mapped.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;
import com.annimon.stream.internal.Params;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.operator.IntFilter;

/**
 * Returns the int mapped from the first stream entry accepted by
 * {@link FirstMatchIndexFinder}, else -1.
 */
public final class FirstIndexFinder implements ToIntFunction<Stream<Integer>> {
    public final Object[] values;

    public FirstIndexFinder(Object[] values) {
        this.values = values;
    }

    @Override
    public int applyAsInt(Stream<Integer> self) {
        final Object[] values = this.values;
        final String TAG = PlayerMediaBrowserService.TAG;

        final FirstMatchIndexFinder matcher = new FirstMatchIndexFinder(values);
        // Wraps the iterator without consuming it; mapping happens only as the filter pulls
        // elements.
        final ObjMapToInt filtered = new ObjMapToInt<>(self.iterator(), matcher);
        final IntFilter indices = new IntFilter(filtered, HasValidIndexPredicate.INSTANCE);
        final OptionalInt first;
        // Pulls at most one surviving index, so later stream entries are never mapped.
        if (indices.hasNext()) {
            first = OptionalInt.of(indices.nextInt());
        } else {
            first = OptionalInt.empty();
        }
        // An empty stream, or one where every mapping gives -1 (for example two elements both
        // mapping to -1), returns -1.
        return first.orElse(-1);
    }
}
