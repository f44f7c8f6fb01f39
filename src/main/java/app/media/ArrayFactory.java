package app.media;

public final class ArrayFactory implements w1.o_2 {

    public static final ArrayFactory instance = new ArrayFactory();

    @Override
    public final Object a(int arg0) {
        // Same as ObjectArrayFactory: a new Object array of the given length with every entry
        // null.
        return new Object[arg0];
    }
}
