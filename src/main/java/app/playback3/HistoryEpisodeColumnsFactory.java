/*
 * Generates empty HistoryEpisodeColumns arrays of the requested length through a shared
 * IntFunction INSTANCE; a negative length throws NegativeArraySizeException.
 */
package app.playback3;

import data.provider.HistoryEpisodeColumns;

import com.annimon.stream.function.IntFunction;

public final class HistoryEpisodeColumnsFactory implements IntFunction {
    public static final HistoryEpisodeColumnsFactory INSTANCE = new HistoryEpisodeColumnsFactory();

    @Override
    public final Object apply(int size) {
        HistoryEpisodeColumns[] result;
        result = new HistoryEpisodeColumns[size];
        return result;
    }
}
