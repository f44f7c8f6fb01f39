package app.playback3;

import util.function.o_2;

public final class StringArrayFactoryB implements o_2 {
    public static final StringArrayFactoryB INSTANCE = new StringArrayFactoryB();

    /**
     * Gives a String[] of length size, with no elements filled in.
     */
    @Override
    public final Object a(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
