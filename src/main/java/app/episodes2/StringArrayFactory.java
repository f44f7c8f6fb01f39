package app.episodes2;

import util.function.o_2;

public final  class StringArrayFactory implements o_2<String[]> {

    public static final  StringArrayFactory INSTANCE = new StringArrayFactory();

    /**
     * Applies this function to the given argument.
     *
     * @param value the function argument
     * @return the function result
     */
    @Override
    public final  String[] a(int value) {
        int i = FavoriteEpisodesFragment.LOADER_ID;
        // Allocates a String array of the requested length; every slot stays null until filled.
        return new String[value];
    }
}
