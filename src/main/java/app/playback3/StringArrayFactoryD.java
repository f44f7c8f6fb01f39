package app.playback3;

import util.function.o_2;

public final class StringArrayFactoryD implements o_2 {
    public static final StringArrayFactoryD INSTANCE = new StringArrayFactoryD();

    /**
     * New String[] of the requested length, for typed array collection.
     */
    @Override
    public final Object a(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
