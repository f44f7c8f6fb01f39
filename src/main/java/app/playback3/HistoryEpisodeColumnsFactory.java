package app.playback3;

import data.provider.HistoryEpisodeColumns;

import util.function.o_2;

public final class HistoryEpisodeColumnsFactory implements o_2 {
    public static final HistoryEpisodeColumnsFactory INSTANCE = new HistoryEpisodeColumnsFactory();

    /**
     * A typed array constructor, so collected columns end up in a HistoryEpisodeColumns[] rather
     * than an Object[].
     */
    @Override
    public final Object a(int size) {
        HistoryEpisodeColumns[] result;
        result = new HistoryEpisodeColumns[size];
        return result;
    }
}
