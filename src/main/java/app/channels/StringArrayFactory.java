package app.channels;

public final class StringArrayFactory implements w1.o_2<String[]> {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();
    @Override
    public final String[] a(final int x) {
        // Returns a new String array of exactly the requested size.
        return new String[x];
    }
}
