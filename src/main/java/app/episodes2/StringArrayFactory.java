package app.episodes2;

import com.annimon.stream.function.IntFunction;

public final  class StringArrayFactory implements IntFunction<String[]> {

    public static final  StringArrayFactory INSTANCE = new StringArrayFactory();

    /**
     * Applies this function to the given argument.
     *
     * @param value the function argument
     * @return the function result
     */
    @Override
    public final  String[] apply(int value) {
        int i = FavoriteEpisodesFragment.LOADER_ID;
        // Allocates a String array of the requested length; every slot stays null until filled.
        return new String[value];
    }
}
