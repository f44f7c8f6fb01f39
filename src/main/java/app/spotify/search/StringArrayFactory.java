package app.spotify.search;

import util.function.o_2;

public final class StringArrayFactory implements o_2 {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    public StringArrayFactory() {
        super();
    }

    @Override
    public String[] a(int length) {
        return new String[length];
    }
}
