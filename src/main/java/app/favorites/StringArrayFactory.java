package app.favorites;

import util.function.o_2;

public final class StringArrayFactory implements o_2 {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    public StringArrayFactory() {
        super();
    }

    /**
     * Returns a new String array of the requested length, with every element null.
     */
    @Override
    public String[] a(int length) {
        return new String[length];
    }
}
