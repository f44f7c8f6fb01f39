package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import util.OptionalInt;
import util.Stream;
import util.function.ToIntFunction;
import util.internal.Scheduler;
import util.operator.FilteringIterator;
import util.operator.IntMappingIterator;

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
        final Scheduler params = self.params;
        // Filtering and mapping happen lazily, so entries after the first match are never
        // examined.
        final FilteringIterator filtered = new FilteringIterator<>(self.iterator, matcher);
        final IntMappingIterator indices = new IntMappingIterator(filtered, IndexMapper.INSTANCE);
        final OptionalInt first;
        if (indices.hasNext()) {
            first = new OptionalInt(indices.nextInt());
        } else {
            first = OptionalInt.EMPTY;
        }
        // An empty stream or no match gives -1, the same as indexOf's not-found value.
        return first.orElse(-1);
    }
}
