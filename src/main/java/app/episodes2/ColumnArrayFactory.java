package app.episodes2;

import com.annimon.stream.function.IntFunction;

import data.provider.EpisodeBookmarkColumns;

public final  class ColumnArrayFactory implements IntFunction<EpisodeBookmarkColumns[]> {

    public static final  ColumnArrayFactory INSTANCE = new ColumnArrayFactory();

    /**
     * Applies this function to the given argument.
     *
     * @param value the function argument
     * @return the function result
     */
    @Override
    public final  EpisodeBookmarkColumns[] apply(int value) {
        int i = FavoriteEpisodesFragment.LOADER_ID;
        // Sized array of bookmark columns: a value of 3 yields three null slots for the caller to
        // fill.
        return new EpisodeBookmarkColumns[value];
    }
}
