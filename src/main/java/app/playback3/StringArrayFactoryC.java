package app.playback3;

import util.function.o_2;

public final class StringArrayFactoryC implements o_2 {
    public static final StringArrayFactoryC INSTANCE = new StringArrayFactoryC();

    /**
     * Returns new String[size]. A negative size throws NegativeArraySizeException.
     */
    @Override
    public final Object a(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
