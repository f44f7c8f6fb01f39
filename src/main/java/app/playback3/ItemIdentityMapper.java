package app.playback3;

import java.util.EnumSet;

import data.provider.HistorySegmentColumns;

import v1.u_2;

import util.function.i_2;

/**
 * Identity function.
 */
public final class ItemIdentityMapper implements i_2 {
    public static final ItemIdentityMapper INSTANCE = new ItemIdentityMapper();

    /**
     * Returns the stream unchanged. HistoryEpisodeItem passes it when it flattens its per-group
     * column streams.
     */
    @Override
    public final Object apply(Object obj) {
        u_2 stream = (u_2) obj;
        EnumSet<HistorySegmentColumns> columns = HistoryEpisodeItem.identityColumns;
        return stream;
    }
}
