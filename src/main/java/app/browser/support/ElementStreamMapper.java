package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import tracks.FrameTable;

import util.function.Function;

import stream.IntRange;
import stream.Stream;

import operator.FlatMapIterator;

public final class ElementStreamMapper implements Function
{
    public static final ElementStreamMapper INSTANCE = new ElementStreamMapper();

    public ElementStreamMapper() {
        super();
    }

    @Override
    public Object apply(final Object group) {
        final FrameTable table = (FrameTable) group;
        final String tag = PlayerMediaBrowserService.TAG;
        // Bounded by count, not by the array length, so slots past count are skipped; a count of 0
        // yields an empty stream.
        final IntRange range = IntRange.of(0, table.count);
        return
            new Stream<>
            (
                range.indices,
                new FlatMapIterator<>
                (
                    range.size,
                    new GroupElementAccessor(table)
                )
            );
    }
}
