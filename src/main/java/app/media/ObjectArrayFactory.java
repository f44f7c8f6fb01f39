package app.media;

public final class ObjectArrayFactory implements w1.o_2 {

    public static final ObjectArrayFactory instance = new ObjectArrayFactory();

    @Override
    public final Object a(int arg0) {
        // Returns a new array of the given length with every entry null. A negative length throws.
        return new Object[arg0];
    }
}
