/*
 * Turns one TrackGroup into a lazy Stream of its track Formats, so a stream of groups can be
 * flattened into every format they hold.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.source.TrackGroup;

import com.annimon.stream.function.Function;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.IntMapToObj;

public final class ElementStreamMapper implements Function
{
    public static final ElementStreamMapper INSTANCE = new ElementStreamMapper();

    public ElementStreamMapper() {
        super();
    }

    @Override
    public Object apply(final Object group) {
        final TrackGroup table = (TrackGroup) group;
        final String tag = PlayerMediaBrowserService.TAG;
        // The range runs from zero to length minus one, the indexes GroupElementAccessor accepts;
        // an empty group gives an empty stream.
        final IntStream range = IntStream.range(0, table.length);
        return
            range.mapToObj
                (
                    new GroupElementAccessor(table)
                );
    }
}
