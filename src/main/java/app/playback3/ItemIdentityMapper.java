/*
 * Passes each element through unchanged after a cast to Stream; HistoryEpisodeItem uses it as the
 * flatMap mapper, so its stream of column-name streams flattens to the names in order.
 */
package app.playback3;

import java.util.EnumSet;

import data.provider.HistorySegmentColumns;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

/**
 * Identity function.
 */
public final class ItemIdentityMapper implements Function {
    public static final ItemIdentityMapper INSTANCE = new ItemIdentityMapper();

    @Override
    public final Object apply(Object obj) {
        Stream stream = (Stream) obj;
        EnumSet<HistorySegmentColumns> columns = HistoryEpisodeItem.identityColumns;
        return stream;
    }
}
