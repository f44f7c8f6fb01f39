package app.media;

public final class LongArrayFactory implements w1.o_2 {

    public static final LongArrayFactory instance = new LongArrayFactory();

    @Override
    public final Object a(int arg0) {
        // Returns a boxed Long array, so every entry starts as null, not 0.
        return new Long[arg0];
    }
}
