package app.media.queue;

/**
 * Creates a String array of the given length; a negative length throws.
 */
public final class StringArrayFactory implements w1.o_2 {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public Object a(int length) {
        return new String[length];
    }
}
