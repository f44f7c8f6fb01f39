package app.episodes2;

import com.annimon.stream.function.Function;

public final  class ColumnLikeMapper implements Function<String, String> {

    public static final  ColumnLikeMapper INSTANCE = new ColumnLikeMapper();

    /**
     * Applies this function to the given argument.
     *
     * @param column the function argument
     * @return the function result
     */
    @Override
    public final  String apply(String column) {
        int i = FavoriteEpisodesFragment.LOADER_ID;
        // Builds a parameterised SQL LIKE clause, so "title" becomes "title LIKE ?"; the pattern
        // is bound separately.
        return String.format("%s LIKE ?", column);
    }
}
